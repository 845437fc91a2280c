package solnotra.zpe.core.exceptions;

/**
 * Raised when a value is not of the type an operation expects.
 */
public class IncorrectDataTypeException extends ZPERuntimeException {
  /**
   * Gives, for example, "Incorrect data type: expected number in Math~sqrt.".
   */
  public IncorrectDataTypeException(String expected, String where) {
    super("Incorrect data type: expected " + expected + " in " + where + ".");
  }

  public IncorrectDataTypeException(String expected, String where, String argument) {
    super("Incorrect data type: expected " + expected + " for argument " + argument + " of " + where + ".");
  }
}
