package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * Raised when a ZEN server refuses the client's password.
 */
public class ZENAuthenticationException extends ZPEException {
  public ZENAuthenticationException(String msg) {
    // The message is the caller's text and is passed on unchanged.
    super(msg);
  }
}
