/*
 * Reads the properties file into ZPEInstance's static settings and then adds the named constants,
 * and writes a properties file holding every key in DEFAULTS. loadSettings passes each setting's
 * current ZPEInstance value as the fallback, so any key missing from the file, or a numeric key
 * whose value is not a number, leaves that setting as it was. The loaded flag makes later calls
 * return at once. The URL settings are trimmed, but SERVER_MESSAGE and QUICK_COMMAND_COLOR are
 * kept exactly as written.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/**
 * Loads ZPE's settings into ZPEInstance from the properties file (INSTALL_PATH/zpe.properties) and
 * the constants file (INSTALL_PATH/constants.properties), and writes the default properties file.
 * Settings are loaded once, so the command line options applied after loading stay in force.
 */
public class ZPEStartup {

  /**
   * Set before anything is read, so a call whose file is missing or unreadable still counts as the
   * one load and is not tried again.
   */
  private static boolean loaded = false;

  /**
   * Each setting with its default value, written by writeDefaultProperties.
   */
  private static final String[][] DEFAULTS = {
      {"ERROR_LEVEL", "1"},
      {"SUPPRESS_ERRORS", "true"},
      {"OPTION_BASE_1", "false"},
      {"USER_DEFINED_PERMISSION_LEVEL", "5"},
      {"PERMISSION_LEVEL_LOCKED", "false"},
      {"LOCKED_DOWN", "false"},
      {"USE_SANDBOX", "false"},
      {"USE_COLOR", "false"},
      {"CASE_INSENSITIVE", "false"},
      {"EXPERIMENTAL", "false"},
      {"SHOW_COMPILE_COMPLETE_MESSAGE", "false"},
      {"OPTIMISE_COMPILES", "false"},
      {"USE_ZPEC", "false"},
      {"USE_ZPE_EVENTS", "false"},
      {"USE_FILE_CACHE", "true"},
      {"FILE_CACHE_MAX_COUNT", "64"},
      {"FILE_CACHE_MAX_MEMORY", "16777216"},
      {"GUI_START", "0"},
      {"SERVER_MESSAGE", ""},
      {"ALLOW_SERVER_COMMANDS", "false"},
      {"SERVER_AUTO_UPDATE", "false"},
      {"QUICK_COMMAND_COLOR", "#0099FF"},
      {"DISABLED_FUNCTIONS", ""},
      {"DISABLED_MODULES", ""},
      {"DISABLED_OBJECTS", ""},
      {"HAS_INSTALLED_LIBRARY", "false"},
      {"UPDATE_SERVER_URL", ""},
      {"ZPE_ONLINE_URL", ""},
      {"ZULE_REPOSITORY_URL", ""},
      {"CHATGPT_API_URL", ""},
      {"CHATGPT_API_KEY", ""},
      {"CHATGPT_MODEL", ""},
  };

  /**
   * Reads the properties file.
   *
   * @return the properties, null if there is no properties file
   */
  public static Properties loadProperties() {
    // A missing file is not an error here; loadSettings treats a null result as an empty set of
    // properties.
    if (!new File(ZPEInstance.CONFIGURATION_PATH).exists()) {
      return null;
    }
    try {
      return HelperFunctions.readProperties(ZPEInstance.CONFIGURATION_PATH);
    } catch (IOException e) {
      ZPECore.log("The properties file could not be read. " + e.getMessage());
      return null;
    }
  }

  /**
   * Fills ZPEInstance from the properties and constants files. Only the first call reads them.
   */
  public static void loadSettings() {
    if (loaded) {
      return;
    }
    // Marking the load first keeps a second call from reading the files again and undoing options
    // set after the first load.
    loaded = true;
    Properties p = loadProperties();
    if (p == null) {
      p = new Properties();
    }
    ZPEInstance.ERROR_LEVEL = integer(p, "ERROR_LEVEL", ZPEInstance.ERROR_LEVEL);
    ZPEInstance.SUPPRESS_ERRORS = bool(p, "SUPPRESS_ERRORS", ZPEInstance.SUPPRESS_ERRORS);
    ZPEInstance.OPTION_BASE_1 = bool(p, "OPTION_BASE_1", ZPEInstance.OPTION_BASE_1);
    ZPEInstance.USER_DEFINED_PERMISSION_LEVEL = integer(p, "USER_DEFINED_PERMISSION_LEVEL", ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);
    ZPEInstance.PERMISSION_LEVEL_LOCKED = bool(p, "PERMISSION_LEVEL_LOCKED", ZPEInstance.PERMISSION_LEVEL_LOCKED);
    ZPEInstance.LOCKED_DOWN = bool(p, "LOCKED_DOWN", ZPEInstance.LOCKED_DOWN);
    ZPEInstance.USE_SANDBOX = bool(p, "USE_SANDBOX", ZPEInstance.USE_SANDBOX);
    ZPEInstance.USE_COLOR = bool(p, "USE_COLOR", ZPEInstance.USE_COLOR);
    ZPEInstance.CASE_INSENSITIVE = bool(p, "CASE_INSENSITIVE", ZPEInstance.CASE_INSENSITIVE);
    ZPEInstance.EXPERIMENTAL = bool(p, "EXPERIMENTAL", ZPEInstance.EXPERIMENTAL);
    ZPEInstance.SHOW_COMPILE_COMPLETE_MESSAGE = bool(p, "SHOW_COMPILE_COMPLETE_MESSAGE", ZPEInstance.SHOW_COMPILE_COMPLETE_MESSAGE);
    ZPEInstance.OPTIMISE_COMPILES = bool(p, "OPTIMISE_COMPILES", ZPEInstance.OPTIMISE_COMPILES);
    ZPEInstance.USE_ZPEC = bool(p, "USE_ZPEC", ZPEInstance.USE_ZPEC);
    ZPEInstance.USE_ZPE_EVENTS = bool(p, "USE_ZPE_EVENTS", ZPEInstance.USE_ZPE_EVENTS);
    ZPEInstance.USE_FILE_CACHE = bool(p, "USE_FILE_CACHE", ZPEInstance.USE_FILE_CACHE);
    ZPEInstance.FILE_CACHE_MAX_COUNT = integer(p, "FILE_CACHE_MAX_COUNT", ZPEInstance.FILE_CACHE_MAX_COUNT);
    // Unlike the int settings, this value gets no numeric check before it is converted.
    ZPEInstance.FILE_CACHE_MAX_MEMORY = HelperFunctions.stringToLong(p.getProperty("FILE_CACHE_MAX_MEMORY", "" + ZPEInstance.FILE_CACHE_MAX_MEMORY));
    ZPEInstance.GUI_START = integer(p, "GUI_START", ZPEInstance.GUI_START);
    ZPEInstance.SERVER_MESSAGE = p.getProperty("SERVER_MESSAGE", ZPEInstance.SERVER_MESSAGE);
    ZPEInstance.ALLOW_SERVER_COMMANDS = bool(p, "ALLOW_SERVER_COMMANDS", ZPEInstance.ALLOW_SERVER_COMMANDS);
    ZPEInstance.SERVER_AUTO_UPDATE = bool(p, "SERVER_AUTO_UPDATE", ZPEInstance.SERVER_AUTO_UPDATE);
    ZPEInstance.QUICK_COMMAND_COLOR = p.getProperty("QUICK_COMMAND_COLOR", ZPEInstance.QUICK_COMMAND_COLOR);
    ZPEInstance.UPDATE_SERVER_URL = p.getProperty("UPDATE_SERVER_URL", ZPEInstance.UPDATE_SERVER_URL).trim();
    ZPEInstance.ZPE_ONLINE_URL = p.getProperty("ZPE_ONLINE_URL", ZPEInstance.ZPE_ONLINE_URL).trim();
    ZPEInstance.ZULE_REPOSITORY_URL = p.getProperty("ZULE_REPOSITORY_URL", ZPEInstance.ZULE_REPOSITORY_URL).trim();
    // The lists are added to the collections ZPEInstance already holds and are not cleared first,
    // so names that were already there stay.
    list(p, "DISABLED_FUNCTIONS", ZPEInstance.DISABLED_FUNCTIONS);
    list(p, "DISABLED_MODULES", ZPEInstance.DISABLED_MODULES);
    list(p, "DISABLED_OBJECTS", ZPEInstance.DISABLED_OBJECTS);
    // Constants are loaded even when there is no properties file, since only their own file's
    // presence is checked.
    loadConstants();
  }

  /**
   * Constants are name=value lines; a numeric value is a number, anything else a string.
   */
  private static void loadConstants() {
    String path = ZPEInstance.INSTALL_PATH + "constants.properties";
    if (!new File(path).exists()) {
      return;
    }
    try {
      for (Map.Entry<Object, Object> e : HelperFunctions.readProperties(path).entrySet()) {
        String name = e.getKey().toString();
        String value = e.getValue().toString();
        // Numeric text becomes a number, for example "2.5" gives 2.5, and any other text becomes a
        // string.
        ZPEVariable v = new ZPEVariable(name, HelperFunctions.isNumeric(value) ? new ZPENumber(HelperFunctions.stringToDouble(value)) : new ZPEString(value), null);
        ZPEInstance.CONSTANTS.put(name, v);
      }
    } catch (IOException e) {
      ZPECore.log("The constants file could not be read. " + e.getMessage());
    }
  }

  private static boolean bool(Properties p, String key, boolean def) {
    // parseBoolean gives true only for "true" in any letter case, so a value such as "yes" sets
    // the setting to false even if it was true before.
    return Boolean.parseBoolean(p.getProperty(key, "" + def).trim());
  }

  private static int integer(Properties p, String key, int def) {
    String v = p.getProperty(key);
    // The value is trimmed before both the check and the conversion, so " 3 " gives 3, while
    // "high" keeps def.
    return v != null && HelperFunctions.isNumeric(v.trim()) ? HelperFunctions.stringToInteger(v.trim()) : def;
  }

  private static void list(Properties p, String key, Collection<String> into) {
    // With no key, the value "" splits into one empty item, which the blank check skips. For "a,
    // b,,a" only a and b are added.
    for (String s : p.getProperty(key, "").split(",")) {
      if (!s.trim().isEmpty() && !into.contains(s.trim())) {
        into.add(s.trim());
      }
    }
  }

  /**
   * Writes the properties file with every setting at its default value, making the install
   * folder and its library, plugin and transpiler folders.
   */
  public static void writeDefaultProperties() {
    // The folders are made before the file is saved so that the configuration path has a folder to
    // go into; the log folder is made as well.
    for (String dir : new String[]{ZPEInstance.INSTALL_PATH, ZPEInstance.LIBRARY_IMPORT_DIRECTORY, ZPEInstance.PLUGIN_DIRECTORY,
        ZPEInstance.TRANSPILERS_DIRECTORY, ZPEInstance.getLogPath()}) {
      new File(dir).mkdirs();
    }
    Properties p = new Properties();
    // Every key in DEFAULTS is written, including keys that loadSettings does not read, such as
    // the CHATGPT settings.
    for (String[] d : DEFAULTS) {
      p.setProperty(d[0], d[1]);
    }
    try {
      HelperFunctions.saveProperties(p, ZPEInstance.CONFIGURATION_PATH, "This is a list of ZPE properties and can be modified to change ZPE settings.");
      System.out.println("The default properties have been written to " + ZPEInstance.CONFIGURATION_PATH + ".");
    } catch (IOException e) {
      System.err.println("Failed to write the properties file. Please ensure that " + ZPEInstance.CONFIGURATION_PATH + " is writeable by ZPE.");
    }
  }
}
