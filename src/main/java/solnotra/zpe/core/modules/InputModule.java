/*
 * Reads lines typed at the console for YASS programs. Both commands go through readLine, which
 * prints an optional prompt and reads from a BufferedReader held in static fields and shared by
 * all callers. At the end of the input, or on a read error, read_line gives undefined. read_number
 * gives false in those cases and also when the line is not numeric.
 */
package solnotra.zpe.core.modules;

import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The Input module: reads lines and numbers typed at the console.
 */
public class InputModule extends ZPEModule {

  /**
   * One reader is kept for as long as System.in stays the same stream, so lines it has buffered
   * are not lost between calls.
   */
  private static InputStream source = null;
  /**
   * Replaced only together with source, and only inside the synchronized readLine.
   */
  private static BufferedReader reader = null;

  public InputModule() {
    super("Input");

    addMethod(this, "read_line", new read_line_Command());
    addMethod(this, "read_number", new read_number_Command());
  }

  @Override
  public String getModuleDescription() {
    return "Provides methods to read input typed at the console.";
  }

  /**
   * Prints the prompt, if any, on the current line and reads one line; null at the end of the
   * input.
   */
  static synchronized String readLine(ZPEType[] arguments) {
    // A prompt is shown only when an argument is given. The flush makes sure the prompt is visible
    // before readLine blocks waiting for input.
    if (arguments.length > 0) {
      ZPECore.print(arguments[0].toString(), true);
      System.out.flush();
    }
    // The check compares identity. If System.in has been replaced since the last call, a new UTF-8
    // reader is built for the new stream, and anything the old reader had buffered is dropped.
    if (reader == null || source != System.in) {
      source = System.in;
      reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    }
    // On an IOException the message is logged and null is returned, so callers treat a failed read
    // exactly like the end of the input.
    try {
      return reader.readLine();
    } catch (IOException e) {
      ZPECore.log(e.getMessage());
      return null;
    }
  }

  /**
   * Reads the line, prompt included, through the shared readLine.
   */
  static class read_line_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] arguments) throws ZPERuntimeException {
      String line = readLine(arguments);
      // Null, meaning end of input or a read error, is mapped to ZPECore.UNDEFINED rather than an
      // empty string.
      return line == null ? ZPECore.UNDEFINED : new ZPEString(line);
    }

    @Override
    public String manualHeader() {
      return "read_line ([{string} prompt])";
    }

    @Override
    public String manualEntry() {
      return "Shows __prompt__ and returns the line typed in. At the end of the input it returns undefined.";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{STRING_TYPE};
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  static class read_number_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] arguments) throws ZPERuntimeException {
      String line = readLine(arguments);
      // The null check comes first so that isNumeric never sees null. Callers must test for the
      // boolean false, because that is what they get here instead of a number.
      if (line == null || !HelperFunctions.isNumeric(line)) {
        return new ZPEBoolean(false);
      }
      // The line passed isNumeric, so it is converted with stringToDouble and wrapped as a
      // ZPENumber.
      return new ZPENumber(HelperFunctions.stringToDouble(line));
    }

    @Override
    public String manualHeader() {
      return "read_number ([{string} prompt])";
    }

    @Override
    public String manualEntry() {
      return "Shows __prompt__ and returns the number typed in. If what is typed is not a number it returns false.";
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
