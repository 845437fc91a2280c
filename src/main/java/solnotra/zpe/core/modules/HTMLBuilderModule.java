/*
 * Turns YASS values into HTML text. escape replaces each of the five characters &, <, >, " and '
 * with its entity, and tag wraps content in an element whose attribute values pass through the
 * same escape helper, so both commands quote in the same way. Each command returns a ZPEString and
 * has permission level 0.
 */
package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The HTMLBuilder module: escapes text for HTML and builds elements, for YASS web pages.
 */
public class HTMLBuilderModule extends ZPEModule {

  public HTMLBuilderModule() {
    super("HTMLBuilder");

    addMethod(this, "escape", new escape_Command());
    addMethod(this, "tag", new tag_Command());
  }

  @Override
  public String getModuleDescription() {
    return "Provides methods to build HTML safely for web pages.";
  }

  /**
   * Replaces the characters that have a meaning in HTML with their entities.
   */
  static String escape(String text) {
    // One pass over the characters, so the entities written are never escaped again. Input "a<b"
    // gives "a&lt;b", while input "&lt;" gives "&amp;lt;". Text with none of the five characters
    // comes back unchanged, and empty text gives empty text.
    StringBuilder out = new StringBuilder();
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '"' -> out.append("&quot;");
        case '\'' -> out.append("&#39;");
        default -> out.append(c);
      }
    }
    return out.toString();
  }

  static class escape_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] arguments) throws ZPERuntimeException {
      // Only the first argument is used, through its toString, so a number or any other value is
      // escaped as its text.
      return new ZPEString(escape(arguments[0].toString()));
    }

    @Override
    public String manualHeader() {
      return "escape ({string} text)";
    }

    @Override
    public String manualEntry() {
      return "Returns __text__ with the characters & < > \" and ' replaced by HTML entities, so it shows as written in a page.";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{STRING_TYPE};
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  static class tag_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] arguments) throws ZPERuntimeException {
      // The name goes into both the opening and the closing tag exactly as given, with no
      // escaping.
      String name = arguments[0].toString();
      StringBuilder out = new StringBuilder("<").append(name);
      // Attributes are added only when a third argument exists and is a ZPEMap. Any other third
      // argument is passed over without an error, and attributes appear in the map's iteration
      // order.
      if (arguments.length > 2 && arguments[2] instanceof ZPEMap) {
        for (Map.Entry<ZPEType, ZPEType> attribute : ((ZPEMap) arguments[2]).entrySet()) {
          // The key is written as it stands, but the value is escaped. Because escape turns " into
          // &quot;, a value cannot end its own quotes: {"title": "a\"b"} gives title="a&quot;b".
          out.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue().toString())).append('"');
        }
      }
      // The content needs a second argument and is appended through its toString without escaping,
      // so the result of a nested tag call keeps its markup. For example, tag("p", "hi", {"class":
      // "x"}) gives <p class="x">hi</p>.
      out.append('>').append(arguments[1]).append("</").append(name).append('>');
      return new ZPEString(out.toString());
    }

    @Override
    public String manualHeader() {
      return "tag ({string} name, {string} content[, {map} attributes])";
    }

    @Override
    public String manualEntry() {
      return "Returns the HTML element __name__ around __content__, which is not escaped so elements can be nested, with each key of __attributes__ as an attribute whose escaped value is the key's value.";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{STRING_TYPE};
    }

    @Override
    public String version() {
      return "1.0";
    }
  }
}
