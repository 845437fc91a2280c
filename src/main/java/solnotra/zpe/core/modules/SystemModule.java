/*
 * Exposes host-system operations to ZPE scripts as a module named "System". The constructor
 * registers one command object per script function and publishes OS, JVM and action-code
 * constants. Each command's call receives the script arguments as a ZPEType array and returns a
 * ZPE value, with its manual text, permission level, return types and version alongside. The mute
 * and shutdown commands pick a per-platform external program, run it, wait for it, and turn its
 * exit code or any exception into a boolean. The display commands read the first AWT screen
 * device, and the static action codes are shared between the published constants and
 * shutdown_Command.
 */
package solnotra.zpe.core.modules;

import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * This module implements system calls to allow the ZPE to do things like shutdown the system or
 * restart the system.
 */
public class SystemModule extends ZPEModule {

  /**
   * Action codes that scripts pass as the first shutdown argument; shutdown_Command compares
   * against these same fields, so they only need to stay distinct from one another.
   */
  static int RESTART = 170;
  static int SHUTDOWN = 171;
  static int ABORT_SHUTDOWN = 172;

  static int HIBERNATE = 173;
  static int SLEEP = 174;

  /**
   * The default constructor
   */
  public SystemModule() {
    // The names given to addMethod are what scripts call, independent of the Java class names; for
    // example, is_command_line has no _Command suffix.
    super("System");

    addMethod(this, "mute", new mute_Command());
    addMethod(this, "shutdown", new shutdown_Command());
    addMethod(this, "get_environment_variables", new get_environment_variables_Command());
    addMethod(this, "is_native", new is_native_Command());
    addMethod(this, "is_headless", new is_headless_Command());
    addMethod(this, "is_command_line", new is_command_line());

    addMethod(this, "get_display_width", new get_display_width_Command());
    addMethod(this, "get_display_height", new get_display_height_Command());
    addMethod(this, "get_display_refresh_rate", new get_display_refresh_rate_Command());
    addMethod(this, "get_display_bit_depth", new get_display_bit_depth_Command());

    // Constants are read once, when the module is constructed, so later changes to system
    // properties are not reflected.
    addConstant("OS_NAME", ZPEString.newStr(System.getProperty("os.name")));
    addConstant("OS_ARCH", ZPEString.newStr(System.getProperty("os.arch")));
    addConstant("OS_VERSION", ZPEString.newStr(System.getProperty("os.version")));
    addConstant("JAVA_VERSION", ZPEString.newStr(System.getProperty("java.version")));
    addConstant("JAVA_VENDOR", ZPEString.newStr(System.getProperty("java.vendor")));
    addConstant("JAVA_HOME", ZPEString.newStr(System.getProperty("java.home")));
    addConstant("USER_HOME", ZPEString.newStr(System.getProperty("user.home")));
    addConstant("USER_NAME", ZPEString.newStr(System.getProperty("user.name")));

    // Memory size and processor count are stored as strings rather than ZPENumber, so scripts
    // receive text such as "8" instead of a number.
    addConstant("MAX_MEMORY", ZPEString.newStr(String.valueOf(Runtime.getRuntime().maxMemory())));
    addConstant("AVAILABLE_PROCESSORS",
        ZPEString.newStr(String.valueOf(Runtime.getRuntime().availableProcessors())));

    // Publishes the action codes so scripts can write System::RESTART instead of the raw 170.
    addConstant("RESTART", new ZPENumber(RESTART));
    addConstant("SHUTDOWN", new ZPENumber(SHUTDOWN));
    addConstant("ABORT_SHUTDOWN", new ZPENumber(ABORT_SHUTDOWN));
    addConstant("HIBERNATE", new ZPENumber(HIBERNATE));
    addConstant("SLEEP", new ZPENumber(SLEEP));
  }

  @Override
  public String getModuleDescription() {
    return "Provides access to system-related functions.";
  }

  /**
   * Passes the whole script to osascript as a single -e argument, with no shell, and blocks until
   * it exits; a non-zero exit becomes a RuntimeException, which mute_Command turns into false.
   */
  private static void runAppleScript(String script) throws Exception {
    Process process = new ProcessBuilder("osascript", "-e", script).start();

    int exit = process.waitFor();
    if (exit != 0) {
      throw new RuntimeException("AppleScript failed with exit code " + exit);
    }
  }


  /**
   * mute, unmute and toggleMute differ only in the last pactl argument: 1, 0 or toggle.
   */
  public static void mute() throws Exception {
    // PulseAudio / PipeWire (pactl)
    run("pactl", "set-sink-mute", "@DEFAULT_SINK@", "1");
  }

  public static void unmute() throws Exception {
    run("pactl", "set-sink-mute", "@DEFAULT_SINK@", "0");
  }

  public static void toggleMute() throws Exception {
    run("pactl", "set-sink-mute", "@DEFAULT_SINK@", "toggle");
  }

  private static void run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).start();
    int exit = process.waitFor();
    if (exit != 0) {
      throw new RuntimeException("Command failed: " + String.join(" ", command));
    }
  }

  /**
   * Mutes, unmutes or toggles system audio by a per-platform route; an optional boolean sets the
   * state, and no argument toggles it.
   */
  static class mute_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] parameters) throws ZPERuntimeException {
      // On macOS the boolean's toString form is spliced into the AppleScript, so a true argument
      // gives "set volume output muted true". A non-boolean argument runs nothing yet still
      // returns true.
      if (HelperFunctions.isMac()) {
        try {
          if (parameters.length > 0) {
            if (parameters[0] instanceof ZPEBoolean) {
              runAppleScript("set volume output muted " + parameters[0]);
            }
          } else {
            // With no argument, AppleScript reads the current mute state and negates it, which
            // gives a toggle.
            runAppleScript("set volume output muted not (output muted of (get volume settings))");
          }
        } catch (Exception e) {
          return ZPEBoolean.FALSE();
        }
        return ZPEBoolean.TRUE();
      } else if (HelperFunctions.isWindows()) {
        try {
          // Windows ignores any argument, and one key press and release toggles mute, so a false
          // argument can still mute. A failure to create the Robot lands in the catch and gives
          // false.
          Robot robot = new Robot();
          // 173 is the volume mute key code
          robot.keyPress(173);
          robot.keyRelease(173);
        } catch (Exception e) {
          return ZPEBoolean.FALSE();
        }
      } else if (HelperFunctions.isUnix()) {
        try {
          if (parameters.length > 0) {
            if (parameters[0] instanceof ZPEBoolean) {
              // Unix compares the argument's text with "true", and any other boolean text unmutes.
              // A pactl failure, or pactl not being found, throws and yields false.
              if (parameters[0].toString().equals("true")) {
                mute();
              } else {
                unmute();
              }
            }
          } else {
            toggleMute();
          }
        } catch (Exception e) {
          return ZPEBoolean.FALSE();
        }
      }
      // Windows, Unix success, and platforms that match no branch all reach here and report true,
      // even when nothing was run.
      return ZPEBoolean.TRUE();
    }

    @Override
    public String manualHeader() {
      return "mute ([{boolean} setTo])";
    }

    @Override
    public String manualEntry() {
      return "Mutes the system volume.";
    }

    @Override
    public int permissionLevel() {
      // Level 4 here, compared with 5 for shutdown and 0 for the informational queries.
      return 4;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  /**
   * This class implements just the shutdown command for ZPE
   */
  public static class shutdown_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] parameters) {
      // A null argument array returns null rather than a boolean; an empty array falls through to
      // the default SHUTDOWN action.
      if (parameters == null) {
        return null;
      }

      int action = SHUTDOWN;

      if (parameters.length >= 1) {
        // The cast sits outside the try, so a non-number first argument escapes as a
        // ClassCastException instead of returning false.
        action = ((ZPENumber) parameters[0]).intValue();
      }

      // shutdown is a system program in both Windows and Linux
      // which means that it works in similar ways
      // though its syntax may be *slightly* different
      // this includes macos
      String[] cmd = new String[0];
      if (HelperFunctions.isWindows()) {
        // Windows shutdown takes seconds after /t, so minutes are multiplied by 60: an argument of
        // 2 becomes "120". With no delay given, "0" acts immediately.
        String time = "0";

        if (parameters.length > 1) {
          // The second argument is in minutes, as on the other systems.
          time = "" + 60 * HelperFunctions.stringToInteger(parameters[1].toString());
        }

        if (action == SHUTDOWN) {
          cmd = new String[] {"shutdown", "/s", "/t", time};
        } else if (action == RESTART) {
          cmd = new String[] {"shutdown", "/r", "/t", time};
        } else if (action == ABORT_SHUTDOWN) {
          // Abort takes no delay, so any second argument is ignored.
          cmd = new String[] {"shutdown", "/a"};
        } else if (action == SLEEP) {
          cmd = new String[] {"rundll32.exe", "powrprof.dll,SetSuspendState", "0,1,0"};
        } else if (action == HIBERNATE) {
          cmd = new String[] {"shutdown", "/h"};
        } else {
          // Unrecognised action codes fall back to a plain immediate or delayed shutdown.
          cmd = new String[] {"shutdown", "/s", "/t", time};
        }

      } else {
        // Other systems pass the second argument through as text, for example "+5" or "now", so
        // its format is whatever the local shutdown program accepts.
        String time = "now";

        if (parameters.length > 1) {
          time = parameters[1].toString();
        }

        if (action == SHUTDOWN) {
          cmd = new String[] {"shutdown", "-P", time};
        } else if (action == RESTART) {
          cmd = new String[] {"shutdown", "-r", time};
        } else if (action == ABORT_SHUTDOWN) {
          cmd = new String[] {"shutdown", "-c"};
        } else if (action == SLEEP) {
          // Sleep uses pmset on macOS and systemctl on other Unix. On a system matching neither,
          // cmd stays empty and the call later returns true without running anything.
          if (HelperFunctions.isMac()) {
            cmd = new String[] {"pmset", "sleepnow"};
          } else if (HelperFunctions.isUnix()) {
            cmd = new String[] {"systemctl", "suspend"};
          }
        } else if (action == HIBERNATE) {
          // Off Windows, hibernate is refused outright and reaches the script as an exception
          // rather than false.
          throw new ZPERuntimeException("Sleep/hibernate is not supported on this platform");
        } else {
          cmd = new String[] {"shutdown", "-P", time};
        }
      }

      Runtime rtime;

      try {
        // Waits for the command, so true means it succeeded.
        if (cmd.length > 0) {
          // The launched program's exit code decides the result; a missing program or an
          // interrupted wait lands in the catch and gives false.
          rtime = Runtime.getRuntime();
          return new ZPEBoolean(rtime.exec(cmd).waitFor() == 0);
        }
        // Reached only when no command was chosen, which is sleep on a platform that is neither
        // macOS nor Unix.
        return ZPEBoolean.TRUE();
      } catch (Exception e) {
        return ZPEBoolean.FALSE();
      }
    }

    @Override
    public String manualHeader() {
      return "shutdown ({number} command[, {number} minutes])";
    }

    @Override
    public String manualEntry() {
      return "Runs the shutdown command given an argument, __command__, which is a System:: "
          + "constant (e.g. System::RESTART for restart). Use the "
          + "System::SHUTDOWN/RESTART/SLEEP/HIBERNATE/ABORT_SHUTDOWN constants to specify the "
          + "command.";
    }

    @Override
    public int permissionLevel() {
      return 5;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }

    /**
     * Zero minimum parameters lets scripts call shutdown() with no arguments, which shuts down at
     * once ("0" seconds on Windows, "now" elsewhere).
     */
    public int getMinimumParameters() {
      return 0;
    }

    @Override
    public String version() {
      return "2.0";
    }
  }

  /**
   * This class implements just the get_environment_variables command for ZPE
   */
  public static class get_environment_variables_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] parameters) {
      // Copies the process environment as it stands at call time into a new map of string keys to
      // string values; an empty environment yields an empty map.
      ZPEMap vars = new ZPEMap();

      Map<String, String> env = System.getenv();
      for (String envName : env.keySet()) {
        vars.put(ZPEString.newStr(envName), ZPEString.newStr(env.get(envName)));
      }

      return vars;
    }

    @Override
    public String manualHeader() {
      return "get_environment_variables ()";
    }

    @Override
    public String manualEntry() {
      return "Returns a map of all environment variables and their values. ";
    }

    @Override
    public int permissionLevel() {
      return 4;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{MAP_TYPE};
    }

    public int MinimumParameters() {
      return 0;
    }

    public String Category() {
      return "System";
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  /**
   * Top-level ZPE class for running the is_native method
   */
  public static class is_native_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] arguments) throws ZPERuntimeException {
      // Wraps the helper's answer as a ZPE boolean; permission level 0 lets any script ask, as
      // with is_headless and is_command_line.
      return (new ZPEBoolean(ZPEHelperFunctions.isNativeImage()));
    }

    @Override
    public String manualHeader() {
      return "is_native ()";
    }

    @Override
    public String manualEntry() {
      return "Returns whether the application is running in native image (ZPEX) mode.";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }

    public int MinimumParameters() {
      return 0;
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  /**
   * Top-level ZPE class for running the is_headless method
   */
  public static class is_headless_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] arguments) throws ZPERuntimeException {
      return (new ZPEBoolean(ZPEHelperFunctions.isHeadless()));
    }

    @Override
    public String manualHeader() {
      return "is_headless ()";
    }

    @Override
    public String manualEntry() {
      return "Returns whether the application is running in headless mode.";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }

    public int MinimumParameters() {
      return 0;
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  /**
   * Top-level ZPE class for running the is_command_line method
   */
  public static class is_command_line implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] arguments) throws ZPERuntimeException {
      return (new ZPEBoolean(ZPEHelperFunctions.isTrulyCommandLine()));
    }

    @Override
    public String manualHeader() {
      return "is_command_line ()";
    }

    @Override
    public String manualEntry() {
      return "Returns whether the application is running in command line mode.";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }

    public int MinimumParameters() {
      return 0;
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  /**
   * Top-level ZPE class for running the get_display_width method
   */
  public static class get_display_width_Command implements ZPEModuleMethod {
    @Override
    public ZPEType call(ZPEType[] parameters) throws ZPERuntimeException {
      // getScreenDevices throws HeadlessException in a headless environment, and it is not caught
      // here.
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice[] screens = ge.getScreenDevices();

      // The loop returns on its first pass, so only the first screen device is measured; with no
      // devices the result is 0.
      for (GraphicsDevice screen : screens) {
        return new ZPENumber(screen.getDisplayMode().getWidth());
      }
      return new ZPENumber(0);
    }

    @Override
    public String manualHeader() {
      return "get_display_width ()";
    }

    @Override
    public String manualEntry() {
      return "Gets the width of the display.";
    }

    @Override
    public String version() {
      return "1.0";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }
  }

  /**
   * Top-level ZPE class for running the get_display_height method
   */
  public static class get_display_height_Command implements ZPEModuleMethod {
    @Override
    public ZPEType call(ZPEType[] parameters) throws ZPERuntimeException {
      // Reads only the first screen device, the same way the width command does.
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice[] screens = ge.getScreenDevices();

      for (GraphicsDevice screen : screens) {
        return new ZPENumber(screen.getDisplayMode().getHeight());
      }

      return new ZPENumber(0);
    }

    @Override
    public String manualHeader() {
      return "get_display_height ()";
    }

    @Override
    public String manualEntry() {
      return "Gets the height of the display.";
    }

    @Override
    public String version() {
      return "1.0";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }
  }

  /**
   * Top-level ZPE class for running the get_display_refresh_rate method
   */
  public static class get_display_refresh_rate_Command implements ZPEModuleMethod {
    @Override
    public ZPEType call(ZPEType[] parameters) throws ZPERuntimeException {
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice[] screens = ge.getScreenDevices();

      for (GraphicsDevice screen : screens) {
        // getRefreshRate can report DisplayMode.REFRESH_RATE_UNKNOWN, which is 0, so a result of 0
        // can mean either no screen or an unknown rate.
        return new ZPENumber(screen.getDisplayMode().getRefreshRate());
      }

      return new ZPENumber(0);
    }

    @Override
    public String manualHeader() {
      return "get_display_refresh_rate ()";
    }

    @Override
    public String manualEntry() {
      return "Gets the refresh rate of the display.";
    }

    @Override
    public String version() {
      return "1.0";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }
  }

  /**
   * Top-level ZPE class for running the get_display_bit_depth method
   */
  public static class get_display_bit_depth_Command implements ZPEModuleMethod {
    @Override
    public ZPEType call(ZPEType[] parameters) throws ZPERuntimeException {
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice[] screens = ge.getScreenDevices();

      for (GraphicsDevice screen : screens) {
        // getBitDepth returns DisplayMode.BIT_DEPTH_MULTI, which is -1, when several depths are
        // available, so a negative result is possible.
        return new ZPENumber(screen.getDisplayMode().getBitDepth());
      }

      return new ZPENumber(0);
    }

    @Override
    public String manualHeader() {
      return "get_display_bit_depth ()";
    }

    @Override
    public String manualEntry() {
      return "Gets the bit-depth of the display.";
    }

    @Override
    public String version() {
      return "1.0";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }
  }
}
