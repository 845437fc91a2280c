package solnotra.zpe.core.variables;

import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The ZPEFunctionVariable is a special kind of ZPEVariable used to store a ZPEFunction.
 *
 */
public class ZPEFunctionVariable extends ZPEVariable {

  private static final long serialVersionUID = -585874420407833921L;
  /**
   * Stays null until a constructor assigns t. A null t keeps it null, and getValue then returns
   * null.
   */
  private ZPEFunction functionValue = null;

  /**
   * To create a ZPEFunctionVariable.
   *
   * @param identifier The identifier key for the variable.
   * @param t The ZPEFunction value to assign in the variable.
   * @param pw A pointer to the encapsulating class.
   * @throws ZPERuntimeException When the variable could not be created.
   */
  public ZPEFunctionVariable(String identifier, ZPEFunction t, ZPEPropertyWrapper pw)
      throws ZPERuntimeException {
    super(identifier, t, pw);
    functionValue = t;
  }

  /**
   * To create a ZPEFunctionVariable.
   *
   * @param identifier The identifier key for the variable.
   * @param t The ZPEFunction value to assign in the variable.
   * @param scopeIn The scope of the variable.
   * @param pw A pointer to the encapsulating class.
   * @param isLocal Whether the variable is local or global.
   * @throws ZPERuntimeException When the variable could not be created.
   */
  public ZPEFunctionVariable(String identifier, ZPEFunction t, int scopeIn, ZPEPropertyWrapper pw,
      byte isLocal) throws ZPERuntimeException {
    super(identifier, t, scopeIn, pw, isLocal);
    functionValue = t;
  }

  /**
   * Get the ZPEFunction.
   *
   * @return The ZPEFunction.
   */
  @Override
  public ZPEType getValue() {
    return functionValue;
  }

  /**
   * Set the value. Note: unchecked object cast performed.
   *
   * @param v The value to be assigned.
   */
  @Override
  public void setValue(ZPEType v) {
    // The parent gets v first. A value that is not a ZPEFunction then fails the cast with
    // ClassCastException, while null is accepted.
    super.setValue(v);
    this.functionValue = (ZPEFunction) v;
  }

  /**
   * Type code 124 identifies function variables. The other variable classes use 119 to 125, so
   * codes must not collide.
   */
  @Override
  public byte getAssignedType() {
    return FUNCTION_TYPE;
  }
}
