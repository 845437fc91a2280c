package solnotra.zpe.core.exceptions;

/**
 * Raised when function calls nest deeper than the runtime allows.
 */
public class StackFrameDepthExceeded extends ZPERuntimeException {
  public StackFrameDepthExceeded() {
    // The message is fixed and does not state the depth reached.
    super("Stack frame depth exceeded.");
  }
}
