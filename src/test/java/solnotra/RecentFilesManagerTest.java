/*
 * Checks that recent paths come back newest first and without repeats, that seven are kept, that a
 * second manager reads the same list, and that other properties survive.
 */
package solnotra;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * eTraxion's File > Recent files list.
 */
class RecentFilesManagerTest {

  @Test
  void newestFirstWithoutRepeatsKeptToSevenAndReadBack(@TempDir Path dir) throws Exception {
    String store = dir.resolve("etraxion.props").toString();
    Properties other = new Properties();
    other.setProperty("THEME", "dark");
    // An unrelated property is stored first, so the test can show the manager keeps it.
    HelperFunctions.saveProperties(other, store, null);

    RecentFilesManager recent = new RecentFilesManager(store, "eTraxion");
    assertEquals(List.of(), recent.getRecentFiles());
    for (int i = 1; i <= 8; i++) {
      recent.addRecentFile("/r/" + i + ".db");
    }
    recent.addRecentFile("/r/5.db");
    // After 1 to 8 are added, the oldest, 1, has dropped out, and adding 5 again moves it to the
    // front.
    assertEquals(List.of("/r/5.db", "/r/8.db", "/r/7.db", "/r/6.db", "/r/4.db", "/r/3.db", "/r/2.db"),
        recent.getRecentFiles());

    assertEquals(recent.getRecentFiles(), new RecentFilesManager(store, "eTraxion").getRecentFiles());
    assertEquals("dark", HelperFunctions.readProperties(store).getProperty("THEME"));
  }
}
