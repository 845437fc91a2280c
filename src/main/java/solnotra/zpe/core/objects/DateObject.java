/*
 * Wraps one java.util.Date as a script object, with native methods that reset it, format it and
 * read it. The date field starts at the moment the object is built and is shared by the three
 * command objects, since they are inner classes. _construct and setDate replace it, while format,
 * get_time and toString only read it. Formatting goes through SimpleDateFormat, so the output
 * follows the JVM's default time zone and locale.
 */
package solnotra.zpe.core.objects;

import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.Serial;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The Date object: a point in time, the current time unless _construct is given a time in
 * milliseconds since the epoch. SYSTEM["START_TIME"] is one of these.
 */
public class DateObject extends ZPEStructure {

  @Serial private static final long serialVersionUID = 6158804318513424853L;

  /**
   * The pattern of toString, e.g. "2026-06-01 09:30:00".
   */
  static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

  /**
   * Holds the moment of construction until _construct or setDate changes it, so an object never
   * given a time reports when it was built.
   */
  Date date = new Date();

  /**
   * Registers each command under the name scripts call it by; every command reads or writes the
   * date field of this enclosing instance.
   */
  public DateObject(ZPERuntimeEnvironment rt, ZPEPropertyWrapper parent) throws ZPERuntimeException {
    super(rt, parent, "Date");
    addNativeMethod("_construct", new _construct_Command());
    addNativeMethod("format", new format_Command());
    addNativeMethod("get_time", new get_time_Command());
  }

  /**
   * Stores the given Date itself, not a copy, so a later setTime on d by the caller shows up here
   * too.
   */
  public void setDate(Date d) {
    date = d;
  }

  @Override
  public String toString() {
    // Builds a new formatter on each call; for example a date of 0 milliseconds prints as
    // 1970-01-01 00:00:00 only when the default zone is UTC.
    return new SimpleDateFormat(DEFAULT_PATTERN).format(date);
  }

  class _construct_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"millis"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"number"};
    }

    /**
     * Sets the time to the milliseconds given, or to now when none are given.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // Without an argument the time becomes now. A ZPENumber is read through longValue, and any
      // other value is read from its text by HelperFunctions.stringToLong.
      ZPEType millis = parameters.get("millis");
      if (millis == null) {
        date = new Date();
      } else if (millis instanceof ZPENumber) {
        date = new Date(((ZPENumber) millis).longValue());
      } else {
        date = new Date(HelperFunctions.stringToLong(millis.toString()));
      }
      return new ZPEBoolean(true);
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "_construct";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }
  }

  class format_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"pattern"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    /**
     * Formats the date with a SimpleDateFormat pattern such as "dd/MM/yyyy". A bad pattern gives a
     * warning and false.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // Each call builds its own formatter from the pattern. SimpleDateFormat throws
      // IllegalArgumentException for an unquoted letter it does not define, such as q, and that
      // exception is caught below; quoted text such as 'at' passes through unchanged.
      String pattern = parameters.get("pattern").toString();
      try {
        return new ZPEString(new SimpleDateFormat(pattern).format(date));
      } catch (IllegalArgumentException e) {
        ZPECore.printWarning("The date pattern " + pattern + " is not valid.");
        return new ZPEBoolean(false);
      }
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "format";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{STRING_TYPE};
    }
  }

  class get_time_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }

    /**
     * The time in milliseconds since the epoch.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // getTime gives the milliseconds since the epoch as a long, so a date set with _construct(n)
      // gives back n.
      return new ZPENumber(date.getTime());
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "get_time";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }
  }
}
