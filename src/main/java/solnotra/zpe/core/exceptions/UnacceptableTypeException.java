package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * Raised when a value cannot be used in the way asked of it, such as indexing a number.
 */
public class UnacceptableTypeException extends ZPEException {
  public UnacceptableTypeException(String msg) {
    // The caller gives the whole message, including the value concerned.
    super(msg);
  }
}
