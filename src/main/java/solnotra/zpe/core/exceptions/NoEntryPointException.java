package solnotra.zpe.core.exceptions;

/**
 * Raised when a program to be run as an application has no main function.
 */
public class NoEntryPointException extends ZPERuntimeException {
  public NoEntryPointException() {
    // This is unchecked, since it extends ZPERuntimeException.
    super("No entry point (main function) was found.");
  }
}
