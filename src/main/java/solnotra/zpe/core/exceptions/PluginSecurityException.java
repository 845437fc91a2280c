package solnotra.zpe.core.exceptions;

/**
 * Raised when a sandboxed plugin tries to load a class it is not allowed to use.
 */
public class PluginSecurityException extends SecurityException {
  /**
   * This extends SecurityException, so handlers for ZPERuntimeException do not catch it.
   */
  public PluginSecurityException(String plugin, String className) {
    super("Plugin " + plugin + " is not allowed to load " + className + ".");
  }
}
