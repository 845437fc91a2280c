package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The client of the ZPE update site, whose base address is the UPDATE_SERVER_URL setting. The site
 * answers base/version.json with the latest release as {number, major_version, minor_version,
 * build_version, name} and base/zpe.jar with its jar; nightly builds are under base/nightly/.
 */
public class ZPEUpdater {

  /**
   * Created in getInstance, which is synchronized, so all callers share one updater.
   */
  private static ZPEUpdater instance;

  private boolean checked = false;
  private boolean available = false;
  private String number = "";
  private String name = "";

  public static synchronized ZPEUpdater getInstance() {
    if (instance == null) {
      instance = new ZPEUpdater();
    }
    return instance;
  }

  /**
   * Checks for a newer version on a daemon thread, so it never holds up or ends a run. When a newer
   * version exists, INSTALL_PATH/zpe.update is left as a marker; when the site says there is none
   * the marker goes. Any failure is ignored.
   */
  public static void checkForUpdateInBackground(boolean nightly) {
    Thread t = new Thread(() -> {
      try {
        ZPEUpdater u = getInstance();
        u.check(nightly);
        File marker = new File(ZPEInstance.INSTALL_PATH + "zpe.update");
        // A failed check throws before this point, so the marker is left as it was.
        if (u.available) {
          marker.createNewFile();
        } else {
          marker.delete();
        }
      } catch (Exception ignored) {
      }
    }, "ZPE update check");
    // A daemon thread never keeps the JVM alive at exit.
    t.setDaemon(true);
    t.start();
  }

  /**
   * Asks the update site for its latest version. When the site can't be reached this is said on
   * the error stream and no update is available.
   */
  public synchronized void checkForUpdate(boolean nightly) {
    try {
      check(nightly);
    } catch (IOException | MalformedJSONException e) {
      System.err.println(e.getMessage());
    }
  }

  private synchronized void check(boolean nightly) throws IOException, MalformedJSONException {
    // checked is set before the request, so after a failure isUpdateAvailable gives false without
    // retrying. available is cleared so a failure reads as no update.
    checked = true;
    available = false;
    ZPEType out = new ZenithJSONParser().jsonDecode(new String(request("The ZPE update site", "UPDATE_SERVER_URL",
        ZPEInstance.UPDATE_SERVER_URL, (nightly ? "/nightly" : "") + "/version.json"), StandardCharsets.UTF_8), false);
    if (!(out instanceof ZPEMap) || !((ZPEMap) out).containsKey("number")) {
      throw new MalformedJSONException("The ZPE update site's version information holds no version number.");
    }
    ZPEMap v = (ZPEMap) out;
    number = v.get("number").toString();
    name = v.containsKey("name") ? v.get("name").toString() : "";
    // The versions are compared numerically, not as text: "1.10.2" against "1.9.7" is newer
    // because 10 > 9.
    available = compare(v.get("major_version") + "." + v.get("minor_version") + "." + v.get("build_version"),
        ZPECore.VERSION_NUMBER_MAJOR + "." + ZPECore.VERSION_NUMBER_MINOR + "." + ZPECore.getBuildVersion()) > 0;
  }

  /**
   * Compares two dotted version numbers part by part as numbers.
   */
  static int compare(String a, String b) {
    String[] x = a.split("\\.");
    String[] y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      // A missing or non-numeric part counts as 0, so "1.2" equals "1.2.0".
      double d = (i < x.length ? part(x[i]) : 0) - (i < y.length ? part(y[i]) : 0);
      if (d != 0) {
        return d > 0 ? 1 : -1;
      }
    }
    return 0;
  }

  private static double part(String s) {
    return HelperFunctions.isNumeric(s.trim()) ? HelperFunctions.stringToDouble(s.trim()) : 0;
  }

  /**
   * Whether the last check found a newer version. With no check made yet, one is made now without
   * saying anything if it fails.
   */
  public synchronized boolean isUpdateAvailable() {
    if (!checked) {
      try {
        check(false);
      } catch (Exception ignored) {
      }
    }
    return available;
  }

  public String getUpdateVersionNumber() {
    return number;
  }

  public String getUpdateVersionName() {
    return name;
  }

  /**
   * Downloads the zpe.jar of the latest version and puts it in place of the installed one: the jar
   * ZPE runs from, or INSTALL_PATH/zpe.jar when it does not run from a jar.
   */
  public void runUpdate(boolean nightly) throws Exception {
    byte[] jar = request("The ZPE update site", "UPDATE_SERVER_URL", ZPEInstance.UPDATE_SERVER_URL, (nightly ? "/nightly" : "") + "/zpe.jar");
    String installed = ZPEInstance.getJarExecPath();
    // An empty exec path means ZPE is not running from a jar.
    Path target = Path.of(installed.isEmpty() ? ZPEInstance.INSTALL_PATH + "zpe.jar" : installed).toAbsolutePath();
    Files.createDirectories(target.getParent());
    // The download is written beside the target in the same folder and then moved over it
    // atomically, so the jar is either the old one or the new one. If the file system cannot move
    // atomically, Files.move throws and the old jar stays.
    Path download = target.resolveSibling(target.getFileName() + ".download");
    Files.write(download, jar);
    Files.move(download, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    // The marker goes only after the jar has been replaced.
    new File(ZPEInstance.INSTALL_PATH + "zpe.update").delete();
    // Locked because check and isUpdateAvailable read and write available under the same lock.
    synchronized (this) {
      available = false;
    }
  }

  /**
   * Gets address + path from one of ZPE's services with a plain HTTP GET.
   *
   * @param service the service's name, for messages
   * @param setting the setting that holds the service's address, for messages
   * @throws IOException saying that the service can't be reached, or what it answered instead
   */
  static byte[] request(String service, String setting, String address, String path) throws IOException {
    if (address == null || address.isBlank()) {
      throw new IOException(service + " can't be reached: no address is set for it. Set " + setting + " in " + ZPEInstance.CONFIGURATION_PATH + ".");
    }
    String base = address.trim().endsWith("/") ? address.trim().substring(0, address.trim().length() - 1) : address.trim();
    HttpURLConnection connection;
    int status;
    try {
      connection = (HttpURLConnection) new URL(base + path).openConnection();
      // 10 seconds to connect and 60 to read.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(60000);
      status = connection.getResponseCode();
    } catch (IOException | ClassCastException e) {
      throw new IOException(service + " can't be reached at " + base + " (" + e + ").", e);
    }
    // Not found gets its own message. Any other non-2xx status is reported with its code.
    if (status == 404) {
      throw new IOException(service + " at " + base + " has nothing at " + path + ".");
    }
    if (status / 100 != 2) {
      throw new IOException(service + " at " + base + " answered " + path + " with status " + status + ".");
    }
    try (InputStream in = connection.getInputStream()) {
      return in.readAllBytes();
    }
  }
}
