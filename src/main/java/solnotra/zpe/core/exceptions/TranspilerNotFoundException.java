package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * Raised when no transpiler is installed for the language asked for.
 */
public class TranspilerNotFoundException extends ZPEException {
  public TranspilerNotFoundException(String msg) {
    // The caller gives the whole message, including the language asked for.
    super(msg);
  }
}
