/*
 * Gives YASS programs square roots, powers, absolute values, rounding and random numbers, plus the
 * constants PI and E. Every command reads its arguments through number(), which takes a ZPENumber
 * directly and otherwise parses the value's text. A parse failure becomes an
 * IncorrectDataTypeException naming the command. Results are Java double or long arithmetic
 * wrapped in a ZPENumber, so Java's rules for NaN and infinity apply unchanged.
 */
package solnotra.zpe.core.modules;

import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPERandomizer;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The Math module: square roots, powers, absolute values, rounding and random numbers, with the
 * constants PI and E.
 */
public class MathModule extends ZPEModule {

  public MathModule() {
    super("Math");

    addMethod(this, "sqrt", new sqrt_Command());
    addMethod(this, "pow", new pow_Command());
    addMethod(this, "abs", new abs_Command());
    addMethod(this, "round", new round_Command());
    addMethod(this, "random", new random_Command());

    // The constants hold Java's double values of Math.PI and Math.E.
    addConstant("PI", new ZPENumber(Math.PI));
    addConstant("E", new ZPENumber(Math.E));
  }

  @Override
  public String getModuleDescription() {
    return "Provides mathematical functions and constants.";
  }

  /**
   * The value of a number argument, or of text holding a number.
   */
  static double number(ZPEType value, String method) {
    // Numbers skip parsing and give their double value directly.
    if (value instanceof ZPENumber) {
      return ((ZPENumber) value).doubleValue();
    }
    // Any other value is parsed from its toString. Only a NumberFormatException from
    // stringToDouble is caught, and it is turned into the message "Incorrect data type: expected
    // number in Math~sqrt." (using the name of the command that was called).
    try {
      return HelperFunctions.stringToDouble(value.toString());
    } catch (NumberFormatException e) {
      throw new IncorrectDataTypeException("number", "Math~" + method);
    }
  }

  static class sqrt_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] arguments) throws ZPERuntimeException {
      // No check for negative input: Math.sqrt(-4) gives NaN rather than an error.
      return new ZPENumber(Math.sqrt(number(arguments[0], "sqrt")));
    }

    @Override
    public String manualHeader() {
      return "sqrt ({number} value)";
    }

    @Override
    public String manualEntry() {
      return "Returns the square root of __value__.";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  static class pow_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] arguments) throws ZPERuntimeException {
      // Needs two arguments, base then exponent. pow(2, 10) gives 1024.0 and pow(0, -1) gives
      // Infinity, following Math.pow.
      return new ZPENumber(Math.pow(number(arguments[0], "pow"), number(arguments[1], "pow")));
    }

    @Override
    public String manualHeader() {
      return "pow ({number} base, {number} exponent)";
    }

    @Override
    public String manualEntry() {
      return "Returns __base__ raised to the power of __exponent__.";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  static class abs_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] arguments) throws ZPERuntimeException {
      // Works on the double value, so abs(-3.5) gives 3.5 and abs("-2") gives 2.0 after parsing.
      return new ZPENumber(Math.abs(number(arguments[0], "abs")));
    }

    @Override
    public String manualHeader() {
      return "abs ({number} value)";
    }

    @Override
    public String manualEntry() {
      return "Returns the absolute value of __value__, that is, __value__ without its sign.";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  static class round_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] arguments) throws ZPERuntimeException {
      // Math.round(double) returns a long and rounds halves toward positive infinity: 2.5 gives 3,
      // -2.5 gives -2, and NaN gives 0.
      return new ZPENumber(Math.round(number(arguments[0], "round")));
    }

    @Override
    public String manualHeader() {
      return "round ({number} value)";
    }

    @Override
    public String manualEntry() {
      return "Returns __value__ rounded to the nearest whole number. Halves are rounded up.";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  static class random_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] arguments) throws ZPERuntimeException {
      // With two or more arguments, each bound is cast to int, which truncates toward zero:
      // random(1.9, 5.7) asks generate for 1 to 5, and NaN becomes 0. A single argument is not
      // enough for this branch, so it falls through to the 0-to-1 call below.
      if (arguments.length >= 2) {
        return new ZPENumber(ZPERandomizer.generate((int) number(arguments[0], "random"), (int) number(arguments[1], "random")));
      }
      // The double overload is used here; with no arguments the bounds are fixed at 0.0 and 1.0.
      return new ZPENumber(ZPERandomizer.generate(0.0, 1.0));
    }

    @Override
    public String manualHeader() {
      return "random ([{number} minimum, {number} maximum])";
    }

    @Override
    public String manualEntry() {
      return "Returns a random whole number from __minimum__ to __maximum__, both included. With no arguments it returns a random number of at least 0 and less than 1.";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }

    @Override
    public String version() {
      return "1.0";
    }
  }
}
