package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * Raised when YASS source cannot be compiled. The message names the line where it failed.
 */
public class CompileException extends ZPEException {
  private final String program;

  public CompileException(Object program, String msg) {
    super(msg);
    // The source is kept as text, and a null program stays null, so getProgram may return null.
    this.program = program == null ? null : program.toString();
  }

  /**
   * The source that failed to compile, or null when it was not given.
   */
  public String getProgram() {
    return program;
  }
}
