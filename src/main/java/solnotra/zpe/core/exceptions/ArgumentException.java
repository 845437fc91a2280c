package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * Raised when a function is called with the wrong number of arguments.
 */
public class ArgumentException extends ZPEException {
  public ArgumentException(String name, String count) {
    // The count is text, so it can be a range rather than one number.
    super("The function " + name + " requires " + count + " arguments.");
  }
}
