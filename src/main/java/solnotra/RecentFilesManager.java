package solnotra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The list of recently opened files, newest first, kept as RECENT_FILE_n entries of a properties
 * file. Other entries of that file are left as they are.
 */
public class RecentFilesManager {

  /**
   * The ZPE editor's recent files list keeps seven entries too.
   */
  private static final int MAX_FILES = 7;
  private static final String KEY = "RECENT_FILE_";

  private final String storePath;
  private final String appName;
  private final List<String> files = new ArrayList<>();

  /**
   * @param storePath the properties file the list is read from and written to
   * @param appName   the program, named in the file's comment line
   */
  public RecentFilesManager(String storePath, String appName) {
    this.storePath = storePath;
    this.appName = appName;
    Properties p = load();
    // Reads RECENT_FILE_0 upward, stopping at the first missing index or at seven entries.
    for (int i = 0; i < MAX_FILES && p.containsKey(KEY + i); i++) {
      files.add(p.getProperty(KEY + i));
    }
  }

  public List<String> getRecentFiles() {
    // A copy, so callers cannot change the list.
    return new ArrayList<>(files);
  }

  /**
   * Puts the file at the front, removing an earlier entry for it and the oldest entry beyond
   * seven, then writes the list. A list that cannot be written stays in memory.
   */
  public void addRecentFile(String path) {
    // Matched by equal text, so the same file spelt another way is a separate entry.
    files.remove(path);
    files.add(0, path);
    while (files.size() > MAX_FILES) {
      files.remove(files.size() - 1);
    }
    // Reloaded so that other entries written since construction are kept.
    Properties p = load();
    // All old recent entries are dropped first, so no stale numbered entry survives from a longer
    // list.
    p.keySet().removeIf(k -> k.toString().startsWith(KEY));
    for (int i = 0; i < files.size(); i++) {
      p.setProperty(KEY + i, files.get(i));
    }
    try {
      HelperFunctions.saveProperties(p, storePath, appName + " recent files");
    } catch (IOException ignored) {
    }
  }

  private Properties load() {
    try {
      return HelperFunctions.readProperties(storePath);
    } catch (IOException e) {
      return new Properties();
    }
  }
}
