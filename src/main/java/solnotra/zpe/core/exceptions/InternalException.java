package solnotra.zpe.core.exceptions;

/**
 * An internal fault of the runtime, as opposed to a fault in the YASS program.
 */
public class InternalException extends ZPERuntimeException {
  /**
   * Without a message, getMessage returns null.
   */
  public InternalException() {
    super();
  }

  public InternalException(String msg) {
    super(msg);
  }
}
