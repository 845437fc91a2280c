/*
 * Keeps a static name-to-function table, filled with three built-ins when the class loads, and
 * routes script calls by name. runFunction first tries that table, skipping names disabled while
 * DISABLE_COMMANDS is set. It then tries the plugin manager's imported custom commands, and
 * otherwise returns UNDEFINED_PATH. Both paths check the caller's permission level before
 * evaluating any argument expression, and check the argument count only after evaluation. Plugin
 * functions receive their arguments keyed by their declared parameter names. help lists functions
 * through getCommands, so the listing omits the same disabled names that runFunction refuses.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPECustomFunction;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of built-in functions, and the dispatch of calls to them and to plugin functions.
 */
public class YASSPredefinedFunctions {

  /**
   * When true (the default), the functions named in ZPEInstance.DISABLED_FUNCTIONS are unavailable;
   * <code>--enable_all_commands</code> clears it.
   */
  public static boolean DISABLE_COMMANDS = true;

  /** Every built-in function by name, in the order they were registered. */
  public static final Map<String, ZPEPredefinedFunction> instantiatedCommands = new LinkedHashMap<>();

  static {
    // The LinkedHashMap keeps this insertion order, and getCommands uses it as the order within a
    // category.
    instantiatedCommands.put("print", new PrintCommand());
    instantiatedCommands.put("exit", new ExitCommand());
    instantiatedCommands.put("help", new HelpCommand());
  }

  public YASSPredefinedFunctions() {
  }

  private static boolean isDisabled(String name) {
    // A name counts as disabled only while the switch is on and the shared list exists; a null
    // list disables nothing.
    return DISABLE_COMMANDS && ZPEInstance.DISABLED_FUNCTIONS != null && ZPEInstance.DISABLED_FUNCTIONS.contains(name);
  }

  /**
   * The names of the available built-in functions, grouped by category.
   */
  public static ArrayList<String> getCommands() {
    ArrayList<String> out = new ArrayList<>();
    for (String name : instantiatedCommands.keySet()) {
      if (!isDisabled(name)) {
        out.add(name);
      }
    }
    // List.sort is stable, so names in one category keep their registration order, and categories
    // follow String order: "Help" < "Input and output" < "System" gives help, print, exit.
    out.sort(Comparator.comparing(n -> instantiatedCommands.get(n).category()));
    return out;
  }

  /**
   * The built-in function with the given name, or null if there is none.
   */
  public static ZPEPredefinedFunction getInternalFunctionInstance(String name) {
    // This lookup ignores the disabled list; code that needs to know whether a function may be
    // called should use hasInternalMethod.
    return instantiatedCommands.get(name);
  }

  /**
   * Whether a built-in function of this name exists and is not disabled.
   */
  public static boolean hasInternalMethod(String name) {
    return instantiatedCommands.containsKey(name) && !isDisabled(name);
  }

  public int getCommandCount() {
    // Rebuilds the filtered list on each call, so the count excludes disabled names and follows
    // DISABLE_COMMANDS as it changes.
    return getCommands().size();
  }

  /**
   * Calls a built-in or plugin function with the call's unevaluated arguments, after checking the
   * permission level and the number of arguments.
   *
   * @return the result, or ZPECore.UNDEFINED_PATH if no such function is available
   */
  public ZPEType runFunction(String name, IAST arguments, ZPERuntimeEnvironment runtime)
      throws ZPEException, ExitHalt, BreakPointHalt, IOException {
    // Built-ins are tried first, so a plugin command with the same name as an available built-in
    // is never reached here.
    if (hasInternalMethod(name)) {
      ZPEPredefinedFunction f = instantiatedCommands.get(name);
      // Permission is compared before generateArguments, so a denied call is rejected before any
      // of its argument expressions are evaluated.
      if (f.permissionLevel() > runtime.getPermissionLevel()) {
        ExceptionObject.ThrowPermissionError(name, "" + f.permissionLevel());
      }
      ZPEType[] values = runtime.generateArguments(arguments);
      // Only a lower bound is checked; extra arguments are passed on to call unchanged.
      if (values.length < f.minimumParameters()) {
        ExceptionObject.ThrowArgumentError(name, "" + f.minimumParameters());
      }
      return f.call(values, runtime);
    }
    ZPECustomFunction custom = ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.get(name);
    if (custom != null) {
      if (custom.getRequiredPermissionLevel() > runtime.getPermissionLevel()) {
        ExceptionObject.ThrowPermissionError(name, "" + custom.getRequiredPermissionLevel());
      }
      ZPEType[] values = runtime.generateArguments(arguments);
      if (values.length < custom.getMinimumParameters()) {
        ExceptionObject.ThrowArgumentError(name, "" + custom.getMinimumParameters());
      }
      String[] names = custom.getParameterNames();
      HashMap<String, Object> byName = new HashMap<>();
      // Pairs values with names up to the shorter of the two: with 3 values and 2 names only the
      // first two are mapped, and a null name array leaves the map empty.
      for (int i = 0; i < values.length && names != null && i < names.length; i++) {
        byName.put(names[i], values[i]);
      }
      // The plugin also receives the function currently executing in the runtime, alongside the
      // named arguments.
      return custom.MainMethod(byName, runtime, runtime.getCurrentFunction());
    }
    // An unknown or disabled name yields the UNDEFINED_PATH sentinel instead of an exception,
    // leaving the caller to decide what it means.
    return ZPECore.UNDEFINED_PATH;
  }

  private static PrintStream out(ZPERuntimeEnvironment runtime) {
    // Without a runtime, output goes to System.out; print and help both write through here.
    return runtime != null ? runtime.getOut() : System.out;
  }

  /** print: writes its arguments, joined, and a line break to the runtime's output. */
  static class PrintCommand implements ZPEPredefinedFunction {
    @Override
    public String manualHeader() {
      return "print ({mixed} value[, {mixed} ...])";
    }

    @Override
    public String manualEntry() {
      return "Prints the values given, one after another, followed by a new line. Values that are not text are printed as they would be converted to text.";
    }

    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment runtime) {
      StringBuilder text = new StringBuilder();
      if (parameters != null) {
        // StringBuilder.append(Object) writes "null" for a null element, and values are joined
        // with no separator, so print(1, "a") writes "1a".
        for (ZPEType p : parameters) {
          text.append(p);
        }
      }
      out(runtime).println(text);
      // Always reports success; with no arguments an empty line is printed.
      return new ZPEBoolean(true);
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte returnType() {
      return YASSByteCodes.BOOLEAN_TYPE;
    }

    @Override
    public int minimumParameters() {
      return 0;
    }

    @Override
    public int mode() {
      return 0;
    }

    @Override
    public String category() {
      return "Input and output";
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  /** exit: stops the program with an exit code (0 unless one is given). */
  static class ExitCommand implements ZPEPredefinedFunction {
    @Override
    public String manualHeader() {
      return "exit ([{number} code])";
    }

    @Override
    public String manualEntry() {
      return "Stops the program at once. The exit code given, or 0, becomes the status the program ends with.";
    }

    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment runtime) throws ExitHalt {
      int code = 0;
      // Only a numeric first argument sets the code; a missing or non-numeric one leaves 0, so
      // exit(3) throws ExitHalt(3) and exit("x") throws ExitHalt(0).
      if (parameters != null && parameters.length > 0 && parameters[0] instanceof ZPENumber) {
        code = ((ZPENumber) parameters[0]).intValue();
      }
      // The call always ends by throwing, so the declared MIXED return type is never produced.
      throw new ExitHalt(code);
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte returnType() {
      return YASSByteCodes.MIXED_TYPE;
    }

    @Override
    public int minimumParameters() {
      return 0;
    }

    @Override
    public int mode() {
      return 0;
    }

    @Override
    public String category() {
      return "System";
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  /** help: lists the built-in functions, or shows the manual entry of the one named. */
  static class HelpCommand implements ZPEPredefinedFunction {
    @Override
    public String manualHeader() {
      return "help ([{string} function])";
    }

    @Override
    public String manualEntry() {
      return "Lists the built-in functions with their parameters. Given the name of a function, prints its manual entry instead.";
    }

    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment runtime) {
      PrintStream out = out(runtime);
      if (parameters != null && parameters.length > 0 && parameters[0] != null) {
        // The first argument's text form is used as the function name to look up.
        ZPEPredefinedFunction f = getInternalFunctionInstance(parameters[0].toString());
        if (f == null) {
          out.println("There is no built-in function called " + parameters[0] + ".");
          // An unknown name prints a message and returns false rather than raising an error.
          return new ZPEBoolean(false);
        }
        out.println(f.manualHeader());
        out.println(f.manualEntry());
        return new ZPEBoolean(true);
      }
      out.println("Built-in functions:");
      // Starting from "" makes the first function print its category heading; later headings print
      // only when the category changes, which groups correctly because getCommands returns names
      // sorted by category.
      String category = "";
      for (String name : getCommands()) {
        ZPEPredefinedFunction f = getInternalFunctionInstance(name);
        if (!category.equals(f.category())) {
          category = f.category();
          out.println("  " + category);
        }
        out.println("    " + f.manualHeader());
      }
      out.println("Type help(\"name\") for the manual entry of a function.");
      return new ZPEBoolean(true);
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte returnType() {
      return YASSByteCodes.BOOLEAN_TYPE;
    }

    @Override
    public int minimumParameters() {
      return 0;
    }

    @Override
    public int mode() {
      return 0;
    }

    @Override
    public String category() {
      return "Help";
    }

    @Override
    public String version() {
      return "1.0";
    }
  }
}
