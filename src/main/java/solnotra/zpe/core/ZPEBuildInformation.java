package solnotra.zpe.core;

import java.io.InputStream;
import java.util.Properties;

/**
 * Build stamp values read by ZPE's version getters; build must stay parseable as an integer.
 */
class ZPEBuildInformation {

  static String date = "";

  static String time = "";

  static String build = "1";

  static {
    // Maven writes the date and time of the build, "dd-MM-yyyy HH:mm:ss", into this resource.
    try (InputStream in = ZPEBuildInformation.class.getResourceAsStream("/files/build.properties")) {
      Properties p = new Properties();
      p.load(in);
      // Splits on the space into date, then time. If the resource is missing or malformed, the
      // exception is swallowed and the starting values above stay.
      String[] built = p.getProperty("built").split(" ");
      date = built[0];
      time = built[1];
    } catch (Exception ignored) {
    }
  }
}
