package solnotra.zpe.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * The settings and shared state of ZPE. ZPEStartup fills the settings from the properties file;
 * until then, and for any setting the file leaves out, the defaults below apply.
 * <p>
 * The folders end with a separator. The install folder is ~/zpe/ unless the system property
 * zpe.home names another.
 */
public class ZPEInstance {

  /**
   * Every path below is built by appending to this one, so it must end with a separator, and it
   * must stay above them because static fields are set in order.
   */
  public static String INSTALL_PATH = withSeparator(System.getProperty("zpe.home", System.getProperty("user.home") + File.separator + "zpe"));
  /**
   * These are worked out once, from the install path as it was when the class loaded; changing
   * INSTALL_PATH later does not update them.
   */
  public static String BASE_SETTINGS_PATH = INSTALL_PATH;
  public static String CONFIGURATION_PATH = INSTALL_PATH + "zpe.properties";
  public static String LIBRARY_IMPORT_DIRECTORY = INSTALL_PATH + "libraries" + File.separator;
  public static String ZPE_LIBRARY_IMPORT_DIRECTORY = LIBRARY_IMPORT_DIRECTORY;
  public static String PLUGIN_DIRECTORY = INSTALL_PATH + "plugins" + File.separator;
  public static String TRANSPILERS_DIRECTORY = INSTALL_PATH + "transpilers" + File.separator;

  public static String EXECUTABLE_PATH = new File("").getAbsolutePath();
  public static String CWD = System.getProperty("user.dir");
  public static String DOCUMENT_ROOT = CWD;
  /**
   * The script being run; the working directory until one is given.
   */
  public static File SCRIPT_PATH = new File(CWD);
  public static String SCRIPT_DIRECTORY = CWD;
  public static Date StartTime = new Date();

  public static int ERROR_LEVEL = 1;
  public static int USER_DEFINED_PERMISSION_LEVEL = 5;
  /**
   * What starts when ZPE is opened with a display: 0 the editor, 1 the command window.
   */
  public static int GUI_START = 0;
  public static boolean PERMISSION_LEVEL_LOCKED = false;
  public static boolean EXPERIMENTAL = false;
  public static boolean SILENT = false;
  public static boolean USE_COLOR = false;
  public static boolean CASE_INSENSITIVE = false;
  public static boolean SHOW_COMPILE_COMPLETE_MESSAGE = false;
  public static boolean OPTIMISE_COMPILES = false;
  public static boolean USE_SANDBOX = false;
  public static boolean USE_ZPEC = false;
  public static boolean USE_ZPE_EVENTS = false;
  public static boolean SERVER_AUTO_UPDATE = false;
  public static boolean IS_ZPE_PM = false;

  /**
   * The base addresses of the update site, ZPE Online and the ZULE repository; empty when not set,
   * in which case the service can't be reached.
   */
  public static String UPDATE_SERVER_URL = "";
  public static String ZPE_ONLINE_URL = "";
  public static String ZULE_REPOSITORY_URL = "";

  public static boolean USE_FILE_CACHE = true;
  public static boolean DISABLE_FILE_CACHE = false;
  public static int FILE_CACHE_MAX_COUNT = 64;
  /**
   * 16 * 1024 * 1024 = 16,777,216 bytes.
   */
  public static long FILE_CACHE_MAX_MEMORY = 16L * 1024 * 1024;

  public static Collection<String> DISABLED_FUNCTIONS = new ArrayList<>();
  public static Collection<String> DISABLED_MODULES = new ArrayList<>();
  public static Collection<String> DISABLED_OBJECTS = new ArrayList<>();
  public static Collection<String> IMPORTED_YASS_LIBRARIES = new ArrayList<>();
  /**
   * The constants of the constants file, by name.
   */
  public static Map<String, ZPEVariable> CONSTANTS = new HashMap<>();

  /**
   * Code put in front of every program that is compiled; null for none.
   */
  public static IAST AUTO_PREPEND = null;
  public static YASSPredefinedFunctions BUILT_IN_COMMANDS = null;
  public static Map<String, Class<? extends ZPEStructure>> BUILT_IN_STRUCTURES = null;

  /**
   * These are package-private and read from outside through the getters below.
   */
  static boolean SUPPRESS_ERRORS = true;
  static boolean OPTION_BASE_1 = false;
  static boolean LOCKED_DOWN = false;
  static boolean ALLOW_SERVER_COMMANDS = false;
  static String SERVER_MESSAGE = "";
  static String QUICK_COMMAND_COLOR = "#0099FF";
  static boolean INTERACTIVE = false;

  static String withSeparator(String path) {
    // A path ending in '/' is accepted on Windows too, so "C:/zpe/" doesn't get a second
    // separator; "/home/u/zpe" becomes "/home/u/zpe/".
    return path.endsWith("/") || path.endsWith(File.separator) ? path : path + File.separator;
  }

  public static String getInstallPath() {
    return INSTALL_PATH;
  }

  public static String getLogPath() {
    // Unlike the fields above, this is built on each call, so it follows changes to INSTALL_PATH.
    return INSTALL_PATH + "logs" + File.separator;
  }

  public static String getExecutablePath() {
    return EXECUTABLE_PATH;
  }

  /**
   * The path of the jar ZPE runs from, empty when it does not run from a jar.
   */
  public static String getJarExecPath() {
    try {
      // The code source is the jar when ZPE runs from one and a class folder otherwise; a folder,
      // a null source or a bad URI all give "".
      File f = new File(ZPECore.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      return f.isFile() && f.getName().endsWith(".jar") ? f.getAbsolutePath() : "";
    } catch (Exception e) {
      return "";
    }
  }

  public static String[] getBuiltInStructuresNames() {
    if (BUILT_IN_STRUCTURES == null) {
      return new String[0];
    }
    // The TreeSet sorts the names alphabetically; a new array is returned each time.
    return new TreeSet<>(BUILT_IN_STRUCTURES.keySet()).toArray(new String[0]);
  }

  public static int getErrorLevelProperty() {
    return ERROR_LEVEL;
  }

  /**
   * Whether errors are printed rather than thrown.
   */
  public static boolean getSuppressErrorsProperty() {
    return SUPPRESS_ERRORS;
  }

  /**
   * Whether indexes of strings and lists start at 1.
   */
  public static boolean getOptionBase1Property() {
    return OPTION_BASE_1;
  }

  public static int getUserDefinedPermissionLevelProperty() {
    return USER_DEFINED_PERMISSION_LEVEL;
  }

  /**
   * The message a ZEN server sends to each client that connects; empty for none.
   */
  public static String getServerMessageProperty() {
    return SERVER_MESSAGE;
  }

  /**
   * Whether a ZEN server runs system commands sent by its clients.
   */
  public static boolean getAllowServerCommandsProperty() {
    return ALLOW_SERVER_COMMANDS;
  }

  /**
   * The colour of the quick command window's border, as #RRGGBB.
   */
  public static String getQuickComamndColor() {
    return QUICK_COMMAND_COLOR;
  }

  /**
   * Whether plugins are kept from loading.
   */
  public static boolean isLockedDown() {
    return LOCKED_DOWN;
  }

  public static boolean useSandbox() {
    return USE_SANDBOX;
  }

  /**
   * Marks ZPE as serving other programs (a ZEN server or web pages) rather than a user at a
   * console.
   */
  public static void setToInteractive(boolean interactive) {
    INTERACTIVE = interactive;
  }
}
