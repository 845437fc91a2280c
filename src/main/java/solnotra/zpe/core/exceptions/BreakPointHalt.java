package solnotra.zpe.core.exceptions;

/**
 * Stops a YASS program at a breakpoint.
 */
public class BreakPointHalt extends Exception {
  /**
   * This extends Exception, so it is checked and is not a ZPERuntimeException.
   */
  public BreakPointHalt() {
    super("Breakpoint reached.");
  }

  public BreakPointHalt(String msg) {
    super(msg);
  }
}
