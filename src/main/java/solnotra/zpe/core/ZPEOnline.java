package solnotra.zpe.core;

import solnotra.generic.JBPair;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The client of ZPE Online's public files, whose base address is the ZPE_ONLINE_URL setting.
 * base/list answers with the public files as a JSON list of {name, hash}; base/file/HASH answers
 * with one file as {name, hash, code}, code being its YASS source.
 */
public class ZPEOnline {

  private static final String SERVICE = "ZPE Online";
  private static final String SETTING = "ZPE_ONLINE_URL";

  private static ZPEType get(String path) throws IOException, MalformedJSONException {
    // The body is decoded as UTF-8 before parsing.
    return new ZenithJSONParser().jsonDecode(new String(ZPEUpdater.request(SERVICE, SETTING, ZPEInstance.ZPE_ONLINE_URL, path), StandardCharsets.UTF_8), false);
  }

  /**
   * Lists the public files, each a map with the keys name and hash.
   */
  public static ZPEList listAllFiles() throws Exception {
    ZPEType list = get("/list");
    if (!(list instanceof ZPEList)) {
      throw new MalformedJSONException("ZPE Online did not answer with a list of files.");
    }
    return (ZPEList) list;
  }

  /**
   * Downloads the public file with the hash and compiles it as a library into
   * LIBRARY_IMPORT_DIRECTORY/name.yex, so that scripts can import it by name.
   *
   * @return the file's name, hash and code, and the path of the compiled library as file
   */
  public static Map<String, String> downloadAndCompileLibraryFile(String hash) throws Exception {
    ZPEType file = get("/file/" + hash);
    // Both code and name must be present. hash is taken from the argument, not the answer.
    if (!(file instanceof ZPEMap) || !((ZPEMap) file).containsKey("code") || !((ZPEMap) file).containsKey("name")) {
      throw new MalformedJSONException("ZPE Online did not answer with a file.");
    }
    Map<String, String> result = new HashMap<>();
    result.put("hash", hash);
    result.put("name", ((ZPEMap) file).get("name").toString());
    // The name becomes part of the output path, so it must be a single plain file name with no
    // separators.
    if (result.get("name").contains("/") || result.get("name").contains("\\") || !new File(result.get("name")).getName().equals(result.get("name"))) {
      throw new MalformedJSONException("ZPE Online did not answer with a plain file name.");
    }
    result.put("code", ((ZPEMap) file).get("code").toString());
    new File(ZPEInstance.LIBRARY_IMPORT_DIRECTORY).mkdirs();
    // Joined without a separator, so LIBRARY_IMPORT_DIRECTORY must end with one.
    String out = ZPEInstance.LIBRARY_IMPORT_DIRECTORY + result.get("name") + ".yex";
    JBPair status = new YASSCompiler().compile(result.get("code"), out, new YASSCompiler.CompileDetails(result.get("name"), SERVICE), false, null, null);
    // A status name of "0" means success. Otherwise its value, when present, is the compiler's
    // message.
    if (!status.getName().toString().equals("0")) {
      throw new IOException("The ZPE Online file " + result.get("name") + " could not be compiled" + (status.getValue() != null ? ": " + status.getValue() : "."));
    }
    result.put("file", out);
    return result;
  }
}
