package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * Ends a YASS program with an exit code. The message is the exit code as text.
 */
public class ExitHalt extends Exception implements ZPEType {
  public ExitHalt(int code) {
    // The code is kept only as the message, so it must be parsed back from getMessage.
    super("" + code);
  }
}
