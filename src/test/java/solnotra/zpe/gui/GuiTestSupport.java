package solnotra.zpe.gui;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Helpers for the window tests: waiting, finding components, and the zpe.jar the console starts.
 */
public class GuiTestSupport {

  public static void waitFor(String what, BooleanSupplier condition) throws Exception {
    // Polls every 100 ms for up to 30 seconds, then fails the test.
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      boolean[] ok = new boolean[1];
      // The condition runs on the EDT because it reads Swing components.
      SwingUtilities.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
      if (ok[0]) {
        return;
      }
      Thread.sleep(100);
    }
    fail("Timed out waiting for " + what);
  }

  /**
   * Depth first through every nested container, in component order; the root itself is not
   * included.
   */
  public static <T extends Component> List<T> find(Container root, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component c : root.getComponents()) {
      if (type.isInstance(c)) {
        found.add(type.cast(c));
      }
      if (c instanceof Container) {
        found.addAll(find((Container) c, type));
      }
    }
    return found;
  }

  /**
   * The item with this text in one of the bar's menus.
   */
  public static JMenuItem menuItem(JMenuBar bar, String text) {
    for (int m = 0; m < bar.getMenuCount(); m++) {
      JMenu menu = bar.getMenu(m);
      // getMenu gives null for a bar child that is not a JMenu.
      for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
        // getItem gives null for separators.
        if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) {
          return menu.getItem(i);
        }
      }
    }
    throw new AssertionError("No menu item " + text);
  }

  /**
   * Writes INSTALL_FOLDER/zpe.jar as the console runs it: a jar holding only a manifest, whose
   * class path is this test run's, and whose main class starts ZPE with the jar's folder as
   * zpe.home, so the child process keeps to the test's install folder.
   */
  public static void writeZpeJar(Path installFolder) throws Exception {
    StringBuilder classPath = new StringBuilder();
    // Same two sources as in the core tests: a launcher's loader may hold entries java.class.path
    // lacks.
    List<String> entries = new ArrayList<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
    if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) {
      for (URL u : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
        entries.add(new File(u.toURI()).getPath());
      }
    }
    for (String entry : entries) {
      if (!entry.isEmpty()) {
        // Class-Path takes space-separated URLs; absolute file URIs keep them valid wherever the
        // jar sits.
        classPath.append(new File(entry).getAbsoluteFile().toURI()).append(' ');
      }
    }
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, GuiTestSupport.class.getName());
    manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(installFolder.resolve("zpe.jar").toFile()), manifest)) {
      // The jar has no entries: the manifest is its whole content.
      out.flush();
    }
  }

  /**
   * The main class of the jar from writeZpeJar.
   */
  public static void main(String[] args) throws Exception {
    // Started with java -jar, java.class.path is the jar itself, so its parent is the install
    // folder.
    File jar = new File(System.getProperty("java.class.path")).getAbsoluteFile();
    System.setProperty("zpe.home", jar.getParent());
    // ZPE is found through the manifest's Class-Path, not through this jar.
    Method main = Class.forName("solnotra.zpe.core.ZPE").getMethod("main", String[].class);
    main.setAccessible(true);
    main.invoke(null, (Object) args);
  }
}
