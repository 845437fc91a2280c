package solnotra.zpe.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The ZPEC cache: the compiled tree of each script file kept on disk (INSTALL_PATH/zpec/), so a
 * script that has not changed since it was cached is run without compiling it again.
 * <p>
 * Each cache file holds the script's path, its modification time and length when it was cached,
 * and the tree in the IAST.toBytes form, without the map of labels. A tree holding values that
 * form cannot store is not cached.
 */
public class ZPEPerformanceEnhancedCache {

  /**
   * Made on first use.
   */
  private static ZPEPerformanceEnhancedCache cache;

  private ZPEPerformanceEnhancedCache() {
  }

  public static ZPEPerformanceEnhancedCache getCache() {
    if (cache == null) {
      cache = new ZPEPerformanceEnhancedCache();
    }
    return cache;
  }

  private static File folder() {
    return new File(ZPEInstance.getInstallPath() + "zpec");
  }

  private static File cacheFile(String path) {
    try {
      // The canonical path makes different spellings of one file share a cache entry.
      String key = new File(path).getCanonicalPath();
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
      StringBuilder name = new StringBuilder();
      // Only the first 16 of the 32 digest bytes are used, giving a 32-character hex name.
      for (int i = 0; i < 16; i++) {
        name.append(String.format("%02x", hash[i]));
      }
      return new File(folder(), name + ".zpec");
    } catch (Exception e) {
      // If the canonical path or the digest fails, the name comes from the hash of the path as
      // given.
      return new File(folder(), Integer.toHexString(path.hashCode()) + ".zpec");
    }
  }

  /**
   * Whether the script has a cached tree made since it last changed.
   */
  public boolean contains(String path) {
    File entry = cacheFile(path);
    File source = new File(path);
    if (!entry.exists() || !source.exists()) {
      return false;
    }
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(entry.toPath())))) {
      // The read order must match add: path, modification time, length, tree length, tree.
      in.readUTF();
      // Either a new modification time or a new length makes the entry stale.
      return in.readLong() == source.lastModified() && in.readLong() == source.length();
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * The cached tree of the script, null if it cannot be read.
   */
  public IAST get(String path) {
    // Freshness is not checked here; contains does that. A missing or short file gives null.
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(cacheFile(path).toPath())))) {
      in.readUTF();
      in.readLong();
      in.readLong();
      byte[] tree = new byte[in.readInt()];
      in.readFully(tree);
      return IAST.fromBytes(tree);
    } catch (IOException e) {
      ZPECore.log("The ZPEC cache of " + path + " could not be read. " + e.getMessage());
      return null;
    }
  }

  /**
   * Caches the tree of a script.
   */
  public void add(String path, IAST ast) {
    IAST root = ast;
    if (ast.left != null && ast.left.value instanceof Map) {
      // the label map is left out, since its nodes would come back as copies outside the program;
      // a goto then finds its label in the tree
      root = new IAST();
      root.type = ast.type;
      root.id = ast.id;
      root.value = ast.value;
      root.middle = ast.middle;
      root.next = ast.next;
      root.scope = ast.scope;
      root.returnTypes = ast.returnTypes;
    }
    File source = new File(path);
    try {
      // The tree is serialised before the folder or file is touched, so a failure leaves any
      // earlier entry as it was.
      byte[] tree = root.toBytes();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (DataOutputStream out = new DataOutputStream(bytes)) {
        out.writeUTF(source.getCanonicalPath());
        out.writeLong(source.lastModified());
        out.writeLong(source.length());
        out.writeInt(tree.length);
        out.write(tree);
      }
      folder().mkdirs();
      Files.write(cacheFile(path).toPath(), bytes.toByteArray());
    } catch (IOException e) {
      ZPECore.log("The tree of " + path + " was not cached. " + e.getMessage());
    }
  }

  /**
   * The paths of the scripts that have cached trees.
   */
  public static Iterable<String> listCaches() {
    List<String> out = new ArrayList<>();
    File[] files = folder().listFiles((dir, name) -> name.endsWith(".zpec"));
    if (files != null) {
      for (File f : files) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(f.toPath())))) {
          out.add(in.readUTF());
        } catch (IOException e) {
          // An unreadable entry is listed under its file name instead of its script path.
          out.add(f.getName());
        }
      }
    }
    return out;
  }

  /**
   * Removes every cached tree.
   */
  public static void purge() {
    File[] files = folder().listFiles((dir, name) -> name.endsWith(".zpec"));
    if (files != null) {
      for (File f : files) {
        f.delete();
      }
    }
  }
}
