/*
 * Starts one server process for the whole class by running a Java source file with the test JDK's
 * java launcher. The process serves a prepared data folder, and its loopback port is read from the
 * first line it prints. Before each test, ZPEInstance's static paths point at a new temporary home
 * and its service URLs at that server. After all tests the saved values are put back, because
 * these static fields are shared by everything in the JVM. The tests drive the updater, ZPEOnline,
 * ZULEPackageManager and ChatGPT clients, checking files under home, printed text and exception
 * messages.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The clients of the update site, ZPE Online, the ZULE repository and the AI service, against the
 * stand-in server stubs/ServicesStandIn.java started on a free loopback port, and without it.
 */
@Timeout(120)
class ZPEServicesTest {

  /**
   * The server process, which stopStandIn ends.
   */
  static Process standIn;
  static String base;
  /**
   * The folder the server serves. Tests write version.json files into it before calling the
   * updater.
   */
  static Path data;
  /**
   * The eight ZPEInstance values in force before this class ran, restored by index in stopStandIn.
   */
  static String[] saved;

  /**
   * JUnit gives each test a new folder, so plugins, zpe.update and zpe.properties never carry over
   * between tests.
   */
  @TempDir
  Path home;

  @BeforeAll
  static void startStandIn(@TempDir Path folder) throws Exception {
    // The order here must match the indexes used in stopStandIn.
    saved = new String[]{ZPEInstance.INSTALL_PATH, ZPEInstance.CONFIGURATION_PATH, ZPEInstance.LIBRARY_IMPORT_DIRECTORY,
        ZPEInstance.ZPE_LIBRARY_IMPORT_DIRECTORY, ZPEInstance.PLUGIN_DIRECTORY, ZPEInstance.UPDATE_SERVER_URL,
        ZPEInstance.ZPE_ONLINE_URL, ZPEInstance.ZULE_REPOSITORY_URL};
    data = folder;
    // update/nightly is the folder that checkForUpdate(true) reads, as the nightly test shows.
    Files.createDirectories(data.resolve("update/nightly"));
    Files.createDirectories(data.resolve("online"));
    Files.createDirectories(data.resolve("zule"));
    Files.writeString(data.resolve("online/maths.yas"), "function add($a, $b)\n  return $a + $b\nend function\n");
    Files.write(data.resolve("zule/zpe.lib.demo.jar"), new byte[]{1, 2, 3});
    Files.write(data.resolve("zule/zpe.lib.other.jar"), new byte[]{4, 5});
    // default.txt lists only zpe.lib.demo, so installDefaultPlugins is expected to install demo
    // and not other.
    Files.writeString(data.resolve("zule/default.txt"), "zpe.lib.demo\n");

    String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    // The java launcher runs the .java file directly, with paths relative to the working
    // directory. The server's stderr goes to the test output, and its stdout is read for the
    // address.
    standIn = new ProcessBuilder(java, "stubs/ServicesStandIn.java", "0", data.toString())
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
    // The line is read on another task and waited for at most 60 seconds, so a server that never
    // prints fails with a TimeoutException instead of blocking. A read error gives null, which
    // String.valueOf turns into "null", so the assertion fails and shows it.
    String first = CompletableFuture.supplyAsync(() -> {
      try {
        return out.readLine();
      } catch (Exception e) {
        return null;
      }
    }).get(60, TimeUnit.SECONDS);
    Matcher m = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(String.valueOf(first));
    assertTrue(m.find(), "the stand-in did not start: " + first);
    base = "http://127.0.0.1:" + m.group(1);
  }

  @AfterAll
  static void stopStandIn() throws Exception {
    // destroy asks the process to stop, and destroyForcibly follows if it is still alive after 10
    // seconds.
    standIn.destroy();
    if (!standIn.waitFor(10, TimeUnit.SECONDS)) {
      standIn.destroyForcibly();
    }
    ZPEInstance.INSTALL_PATH = saved[0];
    ZPEInstance.CONFIGURATION_PATH = saved[1];
    ZPEInstance.LIBRARY_IMPORT_DIRECTORY = saved[2];
    ZPEInstance.ZPE_LIBRARY_IMPORT_DIRECTORY = saved[3];
    ZPEInstance.PLUGIN_DIRECTORY = saved[4];
    ZPEInstance.UPDATE_SERVER_URL = saved[5];
    ZPEInstance.ZPE_ONLINE_URL = saved[6];
    ZPEInstance.ZULE_REPOSITORY_URL = saved[7];
  }

  @BeforeEach
  void pointAtStandIn() {
    // The trailing separator is needed because the paths below are built by string concatenation.
    String h = home.toString() + File.separator;
    ZPEInstance.INSTALL_PATH = h;
    ZPEInstance.CONFIGURATION_PATH = h + "zpe.properties";
    ZPEInstance.LIBRARY_IMPORT_DIRECTORY = h + "libraries" + File.separator;
    ZPEInstance.ZPE_LIBRARY_IMPORT_DIRECTORY = ZPEInstance.LIBRARY_IMPORT_DIRECTORY;
    ZPEInstance.PLUGIN_DIRECTORY = h + "plugins" + File.separator;
    ZPEInstance.UPDATE_SERVER_URL = base + "/update";
    ZPEInstance.ZPE_ONLINE_URL = base + "/online";
    // Only the ZULE address ends with a slash.
    ZPEInstance.ZULE_REPOSITORY_URL = base + "/zule/";
  }

  /**
   * Writes folder/version.json with number set to "major.minor.build", each part again as its own
   * string field, and name. For example, ("update", "2", "5", 1, "Next") gives number "2.5.1".
   */
  static void version(String folder, String major, String minor, int build, String name) throws Exception {
    Files.writeString(data.resolve(folder + "/version.json"), "{\"number\": \"" + major + "." + minor + "." + build
        + "\", \"major_version\": \"" + major + "\", \"minor_version\": \"" + minor + "\", \"build_version\": \"" + build
        + "\", \"name\": \"" + name + "\"}");
  }

  @Test
  void backgroundCheckMarksANewerVersionAndRunUpdateInstallsItsJar() throws Exception {
    // One minor version ahead of the running one, at the same major, so it must count as newer.
    int minor = Integer.parseInt(ZPECore.VERSION_NUMBER_MINOR) + 1;
    version("update", ZPECore.VERSION_NUMBER_MAJOR, "" + minor, 1, "Next");
    byte[] jar = {80, 75, 3, 4, 9, 9};
    Files.write(data.resolve("update/zpe.jar"), jar);
    // A one-byte zpe.jar in home that the update must overwrite with the served bytes.
    Files.write(home.resolve("zpe.jar"), new byte[]{0});

    ZPEUpdater.checkForUpdateInBackground(false);
    File marker = home.resolve("zpe.update").toFile();
    // The background check returns before it finishes, so this polls for the zpe.update marker for
    // up to 200 × 100 ms, which is 20 seconds.
    for (int i = 0; i < 200 && !marker.exists(); i++) {
      Thread.sleep(100);
    }
    assertTrue(marker.exists());
    assertTrue(ZPEUpdater.getInstance().isUpdateAvailable());
    assertEquals(ZPECore.VERSION_NUMBER_MAJOR + "." + minor + ".1", ZPEUpdater.getInstance().getUpdateVersionNumber());
    assertEquals("Next", ZPEUpdater.getInstance().getUpdateVersionName());

    // runUpdate installs the jar and removes the marker, as the next two assertions check.
    ZPEUpdater.getInstance().runUpdate(false);
    assertArrayEquals(jar, Files.readAllBytes(home.resolve("zpe.jar")));
    assertFalse(marker.exists());
  }

  @Test
  void noUpdateForTheRunningOrAnOlderVersion() throws Exception {
    // The same version as the one running gives no update, but the name is still read from the
    // file, which shows the server was reached.
    version("update", ZPECore.VERSION_NUMBER_MAJOR, ZPECore.VERSION_NUMBER_MINOR, ZPECore.getBuildVersion(), "Same");
    ZPEUpdater.getInstance().checkForUpdate(false);
    assertFalse(ZPEUpdater.getInstance().isUpdateAvailable());
    assertEquals("Same", ZPEUpdater.getInstance().getUpdateVersionName());

    // 1.9 is older than 1.14 however high its minor version
    version("update/nightly", "1.9", "99", 99, "Nightly");
    // true selects update/nightly, whose version.json was just written.
    ZPEUpdater.getInstance().checkForUpdate(true);
    assertFalse(ZPEUpdater.getInstance().isUpdateAvailable());
    assertEquals("Nightly", ZPEUpdater.getInstance().getUpdateVersionName());
  }

  @Test
  void onlineListsPublicFilesAndCompilesOneIntoTheLibraryFolder() throws Exception {
    // The online folder holds a single file. The test expects its name without the .yas extension
    // and uses its hash to fetch it.
    ZPEList list = ZPEOnline.listAllFiles();
    assertEquals(1, list.size());
    ZPEMap file = (ZPEMap) list.get(0);
    assertEquals("maths", file.get("name").toString());
    String hash = file.get("hash").toString();

    // After the download, import "maths" resolves in a new runtime, so the compiled library landed
    // in the library folder under home.
    Map<String, String> out = ZPEOnline.downloadAndCompileLibraryFile(hash);
    assertEquals(Files.readString(data.resolve("online/maths.yas")), out.get("code"));
    ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    runtime.setOut(new PrintStream(printed, true));
    ZPEKit.runCode(runtime, "import \"maths\"\nprint(add(2, 3))", null);
    assertEquals("5", printed.toString().trim());

    // A hash changed in its first character must be refused with a "nothing at" message.
    Exception e = assertThrows(Exception.class, () -> ZPEOnline.downloadAndCompileLibraryFile("0" + hash.substring(1)));
    assertTrue(e.getMessage().contains("nothing at"), e.getMessage());
  }

  @Test
  void zuleListsInstallsByNameAndInstallsTheDefaultPlugins() throws Exception {
    // list and installDefaultPlugins print to System.out, so it is swapped here and restored in
    // finally even if they throw.
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      ZULEPackageManager.list();
      ZULEPackageManager.installDefaultPlugins(true);
    } finally {
      System.setOut(stdout);
    }
    // The default plugin is tagged "(default)", and the other appears on a line of its own with no
    // tag.
    assertTrue(printed.toString().contains("zpe.lib.demo (default)"), printed.toString());
    assertTrue(printed.toString().contains("zpe.lib.other" + System.lineSeparator()), printed.toString());
    assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(home.resolve("plugins/zpe.lib.demo.jar")));
    assertFalse(Files.exists(home.resolve("plugins/zpe.lib.other.jar")));

    // Installing by name copies that jar into plugins, and an unknown name throws.
    ZULEPackageManager.install("zpe.lib.other");
    assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(home.resolve("plugins/zpe.lib.other.jar")));
    assertThrows(Exception.class, () -> ZULEPackageManager.install("zpe.lib.missing"));
  }

  @Test
  void chatGPTRepliesFromThePrompt() throws Exception {
    // The client reads its URL and model from zpe.properties in home, and the model is left empty.
    // The reply must contain the prompt with its quotes intact.
    Files.writeString(home.resolve("zpe.properties"), "CHATGPT_API_URL=" + base + "/ai\nCHATGPT_MODEL=\n");
    String reply = ChatGPT.parseResultsToMessage(ChatGPT.getInstance().sendMessage("Write a \"hello\" program"));
    assertTrue(reply.contains("Write a \"hello\" program"), reply);
  }

  @Test
  void eachClientSaysItsServiceCannotBeReachedWhenNothingAnswers() throws Exception {
    int port;
    // Binding port 0 takes a free port, and closing the socket leaves nothing listening there.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    String nobody = "http://127.0.0.1:" + port;
    ZPEInstance.UPDATE_SERVER_URL = nobody;
    ZPEInstance.ZPE_ONLINE_URL = nobody;
    ZPEInstance.ZULE_REPOSITORY_URL = nobody;
    Files.writeString(home.resolve("zpe.properties"), "CHATGPT_API_URL=" + nobody + "\n");

    ZPEUpdater.checkForUpdateInBackground(false);
    PrintStream stderr = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // checkForUpdate reports the failure on System.err instead of throwing, so stderr is captured
    // around it.
    System.setErr(new PrintStream(printed, true));
    try {
      ZPEUpdater.getInstance().checkForUpdate(false);
    } finally {
      System.setErr(stderr);
    }
    assertTrue(printed.toString().contains("can't be reached"), printed.toString());
    assertFalse(ZPEUpdater.getInstance().isUpdateAvailable());
    assertFalse(home.resolve("zpe.update").toFile().exists());
    // The remaining calls throw, and each message must say the service can't be reached.
    assertUnreachable(assertThrows(Exception.class, () -> ZPEUpdater.getInstance().runUpdate(false)));
    assertUnreachable(assertThrows(Exception.class, ZPEOnline::listAllFiles));
    assertUnreachable(assertThrows(ZPERuntimeException.class, ZULEPackageManager::list));
    assertUnreachable(assertThrows(Exception.class, () -> ChatGPT.getInstance().sendMessage("hello")));
  }

  @Test
  void eachClientSaysItsServiceCannotBeReachedWhenNoAddressIsSet() throws Exception {
    // With empty addresses, ChatGPT.getInstance itself is expected to throw, before any message is
    // sent.
    ZPEInstance.UPDATE_SERVER_URL = "";
    ZPEInstance.ZPE_ONLINE_URL = "";
    ZPEInstance.ZULE_REPOSITORY_URL = "";
    Files.writeString(home.resolve("zpe.properties"), "CHATGPT_API_URL=\n");

    assertUnreachable(assertThrows(Exception.class, () -> ZPEUpdater.getInstance().runUpdate(true)));
    assertUnreachable(assertThrows(Exception.class, () -> ZPEOnline.downloadAndCompileLibraryFile("abc")));
    assertUnreachable(assertThrows(Exception.class, () -> ZULEPackageManager.install("zpe.lib.demo")));
    assertUnreachable(assertThrows(Exception.class, ChatGPT::getInstance));
  }

  static void assertUnreachable(Exception e) {
    assertTrue(e.getMessage().contains("can't be reached"), e.getMessage());
  }
}
