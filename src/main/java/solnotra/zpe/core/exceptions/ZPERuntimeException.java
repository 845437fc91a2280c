package solnotra.zpe.core.exceptions;

/**
 * An error raised while a YASS program runs. Unchecked, so any part of the runtime may throw it.
 */
public class ZPERuntimeException extends RuntimeException {
  public ZPERuntimeException() {
    // Without a message, getMessage returns null.
    super();
  }

  public ZPERuntimeException(String msg) {
    super(msg);
  }
}
