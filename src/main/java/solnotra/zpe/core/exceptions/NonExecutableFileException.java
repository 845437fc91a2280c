package solnotra.zpe.core.exceptions;

/**
 * Raised when a compiled file was built as a library and cannot be run.
 */
public class NonExecutableFileException extends ZPERuntimeException {
  public NonExecutableFileException() {
    // The message is fixed and does not name the file.
    super("The file is not executable.");
  }
}
