package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs programs one after another in one runtime, such as the blocks of a web page. The variables
 * given are the program's global variables; after each run they hold its global variables, so a
 * later program sees the values an earlier one set.
 */
public class ZPEExecutor {

  private final ZPERuntimeEnvironment runtime;

  public ZPEExecutor(ZPERuntimeEnvironment runtime) {
    this.runtime = runtime;
  }

  /**
   * Sets the stream the programs print to.
   */
  public void setOut(PrintStream out) {
    runtime.setOut(out);
  }

  public ZPEType run(String code, Map<String, ZPEType> variables) throws CompileException, ExitHalt, BreakPointHalt, ZPEException {
    YASSCompiler compiler = new YASSCompiler();
    // Each given name is made known to the compiler as a global before compiling.
    for (String name : variables.keySet()) {
      compiler.addGlobalVariable(name);
    }
    return run(compiler.compile(code), variables);
  }

  public ZPEType run(IAST code, Map<String, ZPEType> variables) throws ExitHalt, BreakPointHalt, ZPEException {
    // Runs on a copy, so the caller's map changes only through the copy-back below.
    ZPEType result = runtime.runCode(code, new HashMap<>(variables));
    // Copies back every global, including ones the program created, except SYSTEM; names the
    // program removed stay in the caller's map.
    for (Map.Entry<String, ZPEVariable> e : runtime.globalFunction.variableMap.entrySet()) {
      if (!e.getKey().equals("SYSTEM")) {
        variables.put(e.getKey(), e.getValue().getValue());
      }
    }
    return result;
  }
}
