/*
 * Lets a script build and repeatedly evaluate a numeric expression over named variables.
 * add_variable registers a name with value 0, and it also adds a set_<name> property to the
 * calling object that updates that value. set_expression stores the text, and compile rewrites
 * each registered name to its $-prefixed form before compiling "return <expr>" into codeFAST.
 * Evaluate runs a copy of that tree in a private runtime, passing every variable as a $name
 * parameter, and parses the result to a double. Variables must therefore be added before compile,
 * since only names present then are rewritten, while their values can change freely between
 * evaluations.
 */
package solnotra.zpe.core.objects;

import solnotra.HelperFunctions;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;

import java.io.Serial;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The ZPE Calculator object is used for evaluating mathematical expressions.
 */
public class CalculatorObject extends ZPEStructure {

  @Serial
  private static final long serialVersionUID = 9040614377578230173L;

  /**
   * Separate runtime at permission level 0 in which the compiled expression runs, apart from the
   * runtime passed to the constructor.
   */
  ZPERuntimeEnvironment tempRuntime;
  /**
   * Null until a compile succeeds. A failed compile sets it back to null.
   */
  IAST codeFAST;
  /**
   * Current variable values keyed by bare name, without the $ prefix.
   */
  HashMap<String, ZPENumber> vars;
  String expression;

  public CalculatorObject(
      ZPERuntimeEnvironment z,
      ZPEPropertyWrapper parent
      ) throws ZPERuntimeException
  {
    super(z, parent, "ZPECalculator");
    tempRuntime = new ZPERuntimeEnvironment(0);
    vars = new HashMap<>();
    expression = "";
    addNativeMethod("add_variable", new add_variable_Command());
    addNativeMethod("set_expression", new set_expression_Command());
    addNativeMethod("compile", new compile_Command());
    addNativeMethod("evaluate", new evaluate_Command());

    new ZPERuntimeEnvironment(z.getPermissionLevel());
  }

  /**
   * Add a new variable to the calculator
   *
   * @param id The ID of the variable
   * @throws ZPERuntimeException If there was a runtime error.
   */
  private void addVariable(String id, ZPEObject owner) throws ZPERuntimeException {
    // Adding an existing id again resets its value to 0.
    vars.put(id, new ZPENumber(0.0));
    set_variable_Command m = new set_variable_Command();
    m.id = id;

    // The setter is attached to the calling script object as a property named, for example,
    // set_rate for id "rate", and bound to this id through m.id.
    owner.addPropertyByName("set_" + id);
    owner.setProperty("set_" + id, m);
  }

  /**
   * Evaluates the expression created previously and returns its value.
   *
   * @return The calculated value
   * @throws ZPERuntimeException If there was a runtime error.
   * @throws ExitHalt            When an exit command was called.
   * @throws BreakPointHalt      Invoked when a breakpoint is reached.
   */
  public double Evaluate() throws ZPERuntimeException, ExitHalt, BreakPointHalt {
    // When nothing has compiled, or the last compile failed, only a warning is printed and the
    // result is 0.
    if (codeFAST != null) {
      HashMap<String, ZPEType> parameterMap = new HashMap<>();
      for (String k : vars.keySet()) {
        // The names get the $ prefix here to match the prefix compile inserted into the code text.
        parameterMap.put("$" + k, vars.get(k));
      }

      // A copy of the tree is run, leaving codeFAST as compiled for the next evaluation.
      Object val = ZPEKit.runCode(tempRuntime, IAST.copy(codeFAST), parameterMap);

      // The result goes through its string form, so "7.5" becomes 7.5.
      return HelperFunctions.stringToDouble(val.toString());
    } else {
      ZPECore.printWarning("Code not compiled");
    }
    return 0;
  }

  class add_variable_Command implements ZPEObjectNativeMethod {

    public String[] getParameterNames() {
      return new String[] {"id"};
    }

    public String[] getParameterTypes() {
      return new String[] {"string"};
    }

    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      try {
        // Whether or not the property could be added, the command reports true.
        CalculatorObject.this.addVariable(parameters.get("id").toString(), parent);
      } catch (solnotra.zpe.core.exceptions.ZPERuntimeException e) {

      }
      return new ZPEBoolean(true);
    }

    public int getRequiredPermissionLevel() {
      return 0;
    }

    public String getName() {
      return "add_variable";
    }

    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }
  }

  class set_variable_Command implements ZPEObjectNativeMethod {

    String id = "";

    public String[] getParameterNames() {
      return new String[] {"value"};
    }

    public String[] getParameterTypes() {
      return new String[] {"number"};
    }

    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // The value is converted through its string form, so a number such as 3 is stored as 3.0.
      CalculatorObject.this.vars.put(id, new ZPENumber(HelperFunctions.stringToDouble(parameters.get("value").toString())));

      return new ZPEBoolean(true);
    }

    public int getRequiredPermissionLevel() {
      return 0;
    }

    public String getName() {
      return "set_variable";
    }

    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }
  }

  class set_expression_Command implements ZPEObjectNativeMethod {

    public String[] getParameterNames() {
      return new String[] {"expression"};
    }

    public String[] getParameterTypes() {
      return new String[] {"string"};
    }

    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // Only stores the text; nothing is compiled until compile is called.
      CalculatorObject.this.expression = parameters.get("expression").toString();

      return new ZPEBoolean(true);
    }

    public int getRequiredPermissionLevel() {
      return 0;
    }

    public String getName() {
      return "set_expression";
    }

    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }
  }

  class compile_Command implements ZPEObjectNativeMethod {

    public String[] getParameterNames() {
      return new String[0];
    }

    public String[] getParameterTypes() {
      return new String[0];
    }

    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {

      String expr = expression;

      // Whole-name text substitution. With variable x, "x*2" becomes "$x*2", and the code compiled is
      // "return $x*2".
      for (String k : CalculatorObject.this.vars.keySet()) {
        // The lookbehind skips names preceded by a word character or by $, and the lookahead skips
        // names followed by a word character. With variables x and xy, "xy+x" becomes "$xy+$x" in
        // either order. quote keeps regex characters in a name literal, and quoteReplacement stops
        // "$" from being read as a group reference.
        expr = expr.replaceAll("(?<![\\w$])" + Pattern.quote(k) + "(?!\\w)", Matcher.quoteReplacement("$" + k));
      }
      // Prefixing "return" makes the compiled code yield the expression's value to runCode.
      String code = "return " + expr;

      // A compile failure prints a warning and returns false.
      try {
        CalculatorObject.this.codeFAST = ZPEKit.compile(code);

      } catch (CompileException e) {
        ZPECore.printWarning("Code could not be compiled in Calculator object");
        CalculatorObject.this.codeFAST = null;
        return new ZPEBoolean(false);
      }

      return new ZPEBoolean(true);
    }

    public int getRequiredPermissionLevel() {
      return 0;
    }

    public String getName() {
      return "compile";
    }

    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }
  }

  class evaluate_Command implements ZPEObjectNativeMethod {

    public String[] getParameterNames() {
      return new String[0];
    }

    public String[] getParameterTypes() {
      return new String[] {"string"};
    }

    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ExitHalt {
      try {
        // An ExitHalt is wrapped in a RuntimeException; a breakpoint is reported to the runtime
        // and then ends the run with ExitHalt(0).
        return new ZPENumber(CalculatorObject.this.Evaluate());
      } catch (ZPERuntimeException e) {
        ZPECore.log("Error in Calculator object evaluation. Check the syntax.");
      } catch (ExitHalt e) {
        throw new RuntimeException(e);
      } catch (BreakPointHalt e) {
        ZPEHelperFunctions.throwBreakPointException(getRuntime());
        throw new ExitHalt(0);
      }
      // Reached only after a runtime error, which is logged without rethrowing.
      return null;
    }

    public int getRequiredPermissionLevel() {
      return 0;
    }

    public String getName() {
      return "evaluate";
    }

    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }
  }
}
