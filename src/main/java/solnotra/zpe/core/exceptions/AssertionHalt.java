package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * Raised when an assert statement does not hold.
 */
public class AssertionHalt extends ZPEException {
  public AssertionHalt(String assertion, String message) {
    // The message follows the assertion after a space, even when the message is empty.
    super("Assertion failed: " + assertion + " " + message);
  }
}
