package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.IOException;

import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

/**
 * The interactive YASS interpreter of <code>zpe -i</code>. Lines are read with jline and each runs
 * in one runtime at the user's permission level, so variables and functions persist from line to
 * line. A line that leaves a block open (such as <code>function f()</code> without its
 * <code>end function</code>) is continued on the next lines; an empty line gives up on it.
 * <code>help()</code> lists the built-in functions and <code>exit()</code>, or the end of input,
 * leaves.
 */
class YASSInteractiveInterpreter {

  /**
   * Runs the interpreter until the user leaves.
   */
  YASSInteractiveInterpreter() throws IOException {
    ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);
    try (Terminal terminal = TerminalBuilder.builder().system(true).dumb(true).build()) {
      LineReader reader = LineReaderBuilder.builder().terminal(terminal).appName("ZPE").build();
      StringBuilder code = new StringBuilder();
      while (true) {
        String line;
        try {
          line = reader.readLine(code.length() == 0 ? "> " : "... ");
        } catch (UserInterruptException e) {
          code.setLength(0);
          continue;
        } catch (EndOfFileException e) {
          return;
        }
        code.append(line).append(System.lineSeparator());
        if (code.toString().isBlank()) {
          code.setLength(0);
          continue;
        }
        try {
          ZPEType result = ZPEKit.interpret(runtime, code.toString(), new ZPEType[0], ZPEInstance.CASE_INSENSITIVE, null, true);
          if (result != null && !result.toString().isEmpty()) {
            terminal.writer().println(result);
          }
        } catch (CompileException e) {
          // An unfinished block waits for more lines; an empty line gives up on it.
          if (!line.isBlank() && e.getMessage() != null && e.getMessage().contains("reached the end of the code")) {
            continue;
          }
          report(e.getMessage(), reader);
        } catch (RuntimeException e) {
          // ZPERuntimeException, and any fault of the runtime, ends the line, not the session.
          report(e.getMessage() != null ? e.getMessage() : e.toString(), reader);
        } catch (ExitHalt e) {
          return;
        } catch (BreakPointHalt e) {
          ZPEHelperFunctions.throwBreakPointException(runtime);
        }
        terminal.flush();
        code.setLength(0);
      }
    }
  }

  /**
   * Errors go through ZPECore.printError: printed above the prompt when errors are suppressed,
   * otherwise thrown, and then shown here so the session goes on.
   */
  private static void report(String message, LineReader reader) {
    try {
      ZPECore.printError(message, reader);
    } catch (ZPERuntimeException e) {
      reader.printAbove(ZPEHelperFunctions.setConsoleEffectToRed(e.getMessage()));
    }
  }
}
