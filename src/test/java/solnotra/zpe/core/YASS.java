package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs YASS programs for the tests with their printed output captured. ZPE's home (settings, logs,
 * the AST cache) is a temporary folder, never ~/zpe.
 */
final class YASS {

  static {
    // Runs once, when a test first uses this class. Every path below is built from the same temp
    // folder.
    try {
      // Ends in a separator because the paths below are built by plain concatenation.
      String home = Files.createTempDirectory("zpe-home").toString() + File.separator;
      System.setProperty("zpe.home", home);
      ZPEInstance.INSTALL_PATH = home;
      ZPEInstance.BASE_SETTINGS_PATH = home;
      ZPEInstance.CONFIGURATION_PATH = home + "zpe.properties";
      ZPEInstance.PLUGIN_DIRECTORY = home + "plugins" + File.separator;
      ZPEInstance.LIBRARY_IMPORT_DIRECTORY = home + "libraries" + File.separator;
      ZPEInstance.ZPE_LIBRARY_IMPORT_DIRECTORY = ZPEInstance.LIBRARY_IMPORT_DIRECTORY;
    } catch (IOException e) {
      // A static initialiser can't throw a checked exception.
      throw new UncheckedIOException(e);
    }
  }

  /** What a program run with ZPEKit.runCode prints. */
  static String run(String code) throws Exception {
    return output(rt -> ZPEKit.runCode(rt, code, null));
  }

  /** What a program run with ZPEKit.interpret prints. */
  static String interpret(String code) throws Exception {
    return output(rt -> ZPEKit.interpret(rt, code, new ZPEType[0], false));
  }

  interface Job {
    Object run(ZPERuntimeEnvironment runtime) throws Exception;
  }

  /** What a job prints on a new runtime, with line ends as \n. */
  static String output(Job job) throws Exception {
    // A fresh runtime per job, so each job's printed output is captured alone.
    ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush, and UTF-8 on both writing and reading.
    runtime.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
    job.run(runtime);
    // Line ends are normalised so expected strings use \n on every platform.
    return bytes.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
  }

  private YASS() {
  }
}
