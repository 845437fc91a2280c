package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * Raised when a compiled executable is opened without its passcode, or with the wrong one.
 */
public class PasswordException extends ZPEException {
  public PasswordException() {
    // The message is the same whether the passcode was missing or wrong.
    super("The password given is incorrect.");
  }
}
