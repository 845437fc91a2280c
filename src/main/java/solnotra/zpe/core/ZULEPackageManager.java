package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The client of the ZULE (ZPE Uploaded Library Extensions) repository, whose base address is the
 * ZULE_REPOSITORY_URL setting. base/list answers with the packages as a JSON list of {name, default},
 * default marking the plugins installed with ZPE; base/NAME.jar is the plugin jar of a package.
 * Plugins are installed into PLUGIN_DIRECTORY.
 */
public class ZULEPackageManager {

  private static final String SERVICE = "The ZULE repository";
  private static final String SETTING = "ZULE_REPOSITORY_URL";

  private static ZPEList packages() throws ZPERuntimeException, MalformedJSONException {
    byte[] list;
    try {
      // An IOException is passed on as a ZPERuntimeException that keeps only its message.
      list = ZPEUpdater.request(SERVICE, SETTING, ZPEInstance.ZULE_REPOSITORY_URL, "/list");
    } catch (IOException e) {
      throw new ZPERuntimeException(e.getMessage());
    }
    // The answer is read as UTF-8 JSON, and anything other than a list is refused before an entry
    // is looked at.
    ZPEType out = new ZenithJSONParser().jsonDecode(new String(list, StandardCharsets.UTF_8), false);
    if (!(out instanceof ZPEList)) {
      throw new MalformedJSONException("The ZULE repository did not answer with a list of packages.");
    }
    return (ZPEList) out;
  }

  /**
   * Prints the repository's packages, one a line, marking the default plugins.
   */
  public static void list() throws ZPERuntimeException, MalformedJSONException {
    for (ZPEType p : packages()) {
      // Each entry must be a map, or this cast throws.
      ZPEMap m = (ZPEMap) p;
      // A package counts as default only when the text of its default key is exactly "true".
      System.out.println(m.get("name") + (m.containsKey("default") && m.get("default").toString().equals("true") ? " (default)" : ""));
    }
  }

  /**
   * Downloads the plugin jar of the package into PLUGIN_DIRECTORY as NAME.jar.
   */
  public static void install(String name) throws Exception {
    byte[] jar = ZPEUpdater.request(SERVICE, SETTING, ZPEInstance.ZULE_REPOSITORY_URL, "/" + name + ".jar");
    Path target = Path.of(ZPEInstance.PLUGIN_DIRECTORY, name + ".jar");
    // The plugin directory is created if it is missing, and an existing jar of the same name is
    // replaced.
    new File(ZPEInstance.PLUGIN_DIRECTORY).mkdirs();
    Files.write(target, jar);
    System.out.println("Installed " + name + " to " + target + ".");
  }

  /**
   * Installs every package that the repository marks as a default plugin.
   *
   * @param verbose whether to say so when the repository has no default plugins
   */
  public static void installDefaultPlugins(boolean verbose) throws Exception {
    int count = 0;
    for (ZPEType p : packages()) {
      ZPEMap m = (ZPEMap) p;
      if (m.containsKey("default") && m.get("default").toString().equals("true")) {
        // A name that holds a path separator, such as "a/b", has "b" as its getName and is refused
        // here before install is reached.
        if (!new File(m.get("name").toString()).getName().equals(m.get("name").toString())) {
          throw new MalformedJSONException("The ZULE repository did not answer with a plain package name.");
        }
        install(m.get("name").toString());
        count++;
      }
    }
    // The empty-repository message is printed only when verbose is set.
    if (count == 0 && verbose) {
      System.out.println("The ZULE repository has no default plugins.");
    }
  }
}
