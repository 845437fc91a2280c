package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.List;

/**
 * An arrow expression passed as an argument, such as ($k, $v) => $v > 2. It is run by the method
 * that receives it, with its parameters set by position, and sees the variables of the code where
 * it was written.
 */
public class ZPEArrowExpression implements ZPEType {

  private final ZPERuntimeEnvironment runtime;
  private final IAST expression;
  private final ZPEFunction owner;
  private final List<String> parameterNames = new ArrayList<>();
  private final List<ZPEType> parameters = new ArrayList<>();

  /**
   * @param runtime    the runtime it runs in
   * @param expression the expression that gives the result
   * @param arrow      the arrow node, whose left (or middle) chain names the parameters
   */
  public ZPEArrowExpression(ZPERuntimeEnvironment runtime, IAST expression, IAST arrow) {
    this.runtime = runtime;
    this.expression = expression;
    // The owner is taken when the arrow is built, so the body reads the variables of the code
    // where it was written, not those of the method that runs it.
    this.owner = runtime.getCurrentFunction();
    // Parameter names come from the left chain, or from the middle chain when left is null, in
    // order.
    for (IAST p = arrow.left != null ? arrow.left : arrow.middle; p != null; p = p.next) {
      String id = p.id;
      // A parameter node without its own id takes the id of the node held in its value.
      if ((id == null || id.isEmpty()) && p.value instanceof IAST) {
        id = ((IAST) p.value).id;
      }
      parameterNames.add(id);
    }
  }

  /**
   * Sets the first parameter.
   */
  public void setParameter(ZPEType value) {
    setParameter(0, value);
  }

  public void setParameter(int position, ZPEType value) {
    // Pads with nulls so that positions can be set in any order; a gap stays null.
    while (parameters.size() <= position) {
      parameters.add(null);
    }
    parameters.set(position, value);
  }

  public ZPEType run() throws ExitHalt, BreakPointHalt {
    ZPEFunction scope = new ZPEFunction(runtime, "arrow", null, true);
    scope.setParent(owner);
    // Only positions that have both a name and a value are bound; a name with no value is not set
    // here, so reading it falls through to the owner's variables.
    for (int i = 0; i < parameterNames.size() && i < parameters.size(); i++) {
      scope.setParameter(parameterNames.get(i), parameters.get(i));
    }
    runtime.pushToCallStack(scope);
    try {
      return runtime.evaluateExpression(expression, scope);
    } catch (ZPEException e) {
      throw new ZPERuntimeException(e.getMessage());
    } finally {
      // Pops the arrow scope even when evaluation throws.
      runtime.removeFromCallStack();
    }
  }
}
