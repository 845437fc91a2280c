package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.generic.JBPair;
import solnotra.zpe.core.exceptions.CompileException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Installs ZPE into its install folder (ZPEInstance.INSTALL_PATH: ~/zpe/ unless the system
 * property zpe.home names another), for <code>zpe --install</code>.
 */
public class ZPEInstaller {

  /**
   * Compiles the standard library, the YASS source /files/stdLib.yas, into
   * LIBRARY_IMPORT_DIRECTORY/stdLib.yex, from where a script imports it with
   * <code>import "stdLib"</code>.
   *
   * @throws Exception if the library does not compile or cannot be written
   */
  public static void installStandardLibrary() throws Exception {
    String code = HelperFunctions.getResource("/files/stdLib.yas");
    new File(ZPEInstance.LIBRARY_IMPORT_DIRECTORY).mkdirs();
    String out = ZPEInstance.LIBRARY_IMPORT_DIRECTORY + "stdLib.yex";
    JBPair result = new YASSCompiler().compile(code, out, new YASSCompiler.CompileDetails("Standard Library", "ZPE"), false, null, null);
    // The compiler reports success as the name "0"; any other result counts as a failure.
    if (!result.getName().toString().equals("0")) {
      throw new CompileException(null, "The standard library did not compile.");
    }
    System.out.println("The standard library has been installed to " + out + ".");
  }

  /**
   * Copies the running zpe.jar (or, on a native image, the zpe binary) into the install folder,
   * where the editor looks for it, and tells how to run it as <code>zpe</code> from any folder.
   */
  public static void installZPE() {
    boolean nativeImage = ZPEHelperFunctions.isNativeImage();
    // In a native image the running command is the binary itself; an unknown command gives "",
    // handled like not running from a jar.
    String source = nativeImage ? ProcessHandle.current().info().command().orElse("") : ZPEInstance.getJarExecPath();
    if (source.isEmpty()) {
      System.err.println("ZPE is not running from zpe.jar, so there is nothing to install. Build it with mvn -B package and run java -jar target/zpe.jar --install.");
      return;
    }
    // The binary goes to the path getBinaryPath gives, and the jar to zpe.jar in the install
    // folder.
    Path target = Path.of(nativeImage ? ZPEHelperFunctions.getBinaryPath() : ZPEInstance.getInstallPath() + "zpe.jar");
    try {
      Files.createDirectories(target.getParent());
      // Files.isSameFile needs the target to exist, hence the check before it; running the
      // installed copy leaves it as it is.
      if (!Files.exists(target) || !Files.isSameFile(Path.of(source), target)) {
        Files.copy(Path.of(source), target, StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException e) {
      System.err.println("ZPE could not be copied to " + target + ": " + e.getMessage());
      return;
    }
    // The native binary needs the execute bit to be run directly.
    target.toFile().setExecutable(true);
    System.out.println("ZPE has been installed to " + target + ".");
    System.out.println("To run it as zpe from any folder:");
    String folder = target.getParent().toString();
    if (HelperFunctions.isWindows()) {
      System.out.println(nativeImage ? "  add " + folder + " to the PATH: setx PATH \"%PATH%;" + folder + "\""
          : "  save a file zpe.cmd holding the line  @java -jar \"" + target + "\" %*  in a folder on the PATH.");
    } else {
      System.out.println("  add this line to your shell profile (~/.bashrc or ~/.zshrc) and open a new terminal:");
      System.out.println(nativeImage ? "    export PATH=\"$PATH:" + folder + "\"" : "    alias zpe='java -jar \"" + target + "\"'");
    }
  }
}
