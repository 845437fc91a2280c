package solnotra.zpe.core.executables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The application a native binary carries: a zip of the program tree (IAST.toBytes) and a
 * manifest, a JSON object such as {"name": "app", "wait": "false"}.
 */
public class ZPEBundledAppPackage {

  static final String AST_ENTRY = "app.ast";
  static final String MANIFEST_ENTRY = "manifest.json";

  private final byte[] astBytes;
  private final String manifestJson;

  public ZPEBundledAppPackage(byte[] astBytes, String manifestJson) {
    this.astBytes = astBytes;
    this.manifestJson = manifestJson;
  }

  /**
   * Reads a package from its zip.
   *
   * @throws IOException if the zip holds no program tree
   */
  public static ZPEBundledAppPackage fromZipBytes(byte[] zip) throws IOException {
    byte[] ast = null;
    String manifest = null;
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      // Entries with other names are skipped, and when a name repeats, the last entry wins.
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
        if (e.getName().equals(AST_ENTRY)) {
          // readAllBytes stops at the end of the current entry, not at the end of the zip.
          ast = in.readAllBytes();
        } else if (e.getName().equals(MANIFEST_ENTRY)) {
          manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
    }
    // Only the program tree is required, so a package without a manifest loads with a null
    // manifest.
    if (ast == null) {
      throw new IOException("The bundled application holds no program.");
    }
    return new ZPEBundledAppPackage(ast, manifest);
  }

  /**
   * The package as a zip, the form appended to a binary.
   */
  public byte[] toZipBytes() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the stream writes the zip's directory, so toByteArray is called only after this
    // block.
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      out.putNextEntry(new ZipEntry(AST_ENTRY));
      out.write(astBytes);
      out.closeEntry();
      // A null manifest is left out, and fromZipBytes then gives null back for it.
      if (manifestJson != null) {
        out.putNextEntry(new ZipEntry(MANIFEST_ENTRY));
        out.write(manifestJson.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  /**
   * The program tree in the IAST.toBytes layout.
   */
  public byte[] getAstBytes() {
    return astBytes;
  }

  /**
   * The manifest JSON, null if the package has none.
   */
  public String getManifestJson() {
    return manifestJson;
  }
}
