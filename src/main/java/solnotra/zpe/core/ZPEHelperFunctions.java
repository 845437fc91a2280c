package solnotra.zpe.core;

import org.jline.reader.LineReader;

import solnotra.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.core.types.ZPETuple;
import solnotra.zpe.core.variables.ZPEBooleanVariable;
import solnotra.zpe.core.variables.ZPEFunctionVariable;
import solnotra.zpe.core.variables.ZPEListVariable;
import solnotra.zpe.core.variables.ZPEMapVariable;
import solnotra.zpe.core.variables.ZPENumberVariable;
import solnotra.zpe.core.variables.ZPEObjectVariable;
import solnotra.zpe.core.variables.ZPEStringVariable;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * Helper functions of the ZPE core: truthiness, types and casts, console colours, the environment
 * ZPE runs in, and text formatting.
 */
public class ZPEHelperFunctions {

  /**
   * The variables in scope at a breakpoint: the function that holds each one and its value.
   */
  public static class VariableInformation {
    /**
     * The function whose variable map held this name, so a name found in several scopes shows
     * where the reported value came from.
     */
    public ZPEFunction func;
    public ZPEType value;

    VariableInformation(ZPEFunction func, ZPEType value) {
      this.func = func;
      this.value = value;
    }
  }

  /**
   * Whether a value counts as true: true booleans, the text "true", numbers other than 0, and
   * non-empty lists and maps. Null and undefined are false.
   */
  public static boolean ToBoolean(Object o) {
    // Null and undefined are checked first, so no later branch has to handle them.
    if (o == null || o instanceof Undefined) {
      return false;
    }
    if (o instanceof ZPEBoolean) {
      return ((ZPEBoolean) o).getValue();
    }
    if (o instanceof Boolean) {
      return (Boolean) o;
    }
    if (o instanceof ZPENumber) {
      return ((ZPENumber) o).doubleValue() != 0;
    }
    if (o instanceof Number) {
      return ((Number) o).doubleValue() != 0;
    }
    if (o instanceof ZPEList) {
      return !((ZPEList) o).isEmpty();
    }
    if (o instanceof ZPEMap) {
      return !((ZPEMap) o).isEmpty();
    }
    // Numeric text goes by its number, so "0" and " 0 " are false and "2" is true; other text is
    // true only for "true" in any case, so "yes" is false.
    if (o instanceof String || o instanceof ZPEString) {
      String s = o.toString().trim();
      if (HelperFunctions.isNumeric(s)) {
        return HelperFunctions.stringToDouble(s) != 0;
      }
      return s.equalsIgnoreCase("true");
    }
    // Functions, objects, records, tuples and anything else not matched above count as true.
    return true;
  }

  public static boolean isUndefined(ZPEType value) {
    return value instanceof Undefined;
  }

  /**
   * The type code of a value: 119 to 125 for string, number, boolean, list, map, function and
   * object, 110 for a record, 90 for a tuple, -4 for null, -3 for undefined and 118 otherwise.
   */
  public static byte getDataType(ZPEType value) {
    if (value == null) {
      return NULL;
    }
    if (value instanceof Undefined) {
      return UNDEFINED;
    }
    if (value instanceof ZPEString) {
      return STRING_TYPE;
    }
    if (value instanceof ZPENumber) {
      return NUMBER_TYPE;
    }
    if (value instanceof ZPEBoolean) {
      return BOOLEAN_TYPE;
    }
    if (value instanceof ZPEList) {
      return LIST_TYPE;
    }
    if (value instanceof ZPEMap) {
      return MAP_TYPE;
    }
    // Function references and arrow expressions report the same code as functions, so callers
    // can't tell them apart by type.
    if (value instanceof ZPEFunction || value instanceof FunctionReference || value instanceof ZPEArrowExpression) {
      return FUNCTION_TYPE;
    }
    if (value instanceof ZPEObject) {
      return OBJECT_TYPE;
    }
    if (value instanceof ZPERecord) {
      return RECORD;
    }
    if (value instanceof ZPETuple) {
      return TUPLE;
    }
    return MIXED_TYPE;
  }

  /**
   * The name of a type code, such as "number" for 120.
   */
  public static String typeByteToString(byte type) {
    return new YASSByteCodes().symbolToString(type);
  }

  /**
   * The type name of a value, or of a type code given as a number.
   */
  public static String getTypeString(Object o) {
    // A number is read as a type code, not as a value: 120 gives "number", while 5 gives the name
    // of code 5.
    if (o instanceof ZPENumber) {
      // The cast to byte wraps, so 300 is read as code 44.
      return typeByteToString((byte) ((ZPENumber) o).intValue());
    }
    if (o instanceof Number) {
      return typeByteToString(((Number) o).byteValue());
    }
    // Null goes through getDataType and gives the name of the null code.
    if (o instanceof ZPEType || o == null) {
      return typeByteToString(getDataType((ZPEType) o));
    }
    return o.toString();
  }

  /**
   * Converts a value to the type with the given code.
   */
  public static ZPEType typeCast(ZPEType value, byte type) {
    switch (type) {
      case STRING_TYPE:
        // String.valueOf turns a null value into the text "null".
        return new ZPEString(String.valueOf(value));
      case NUMBER_TYPE:
        if (value instanceof ZPENumber) {
          return ((ZPENumber) value).copyOfMe();
        }
        if (value instanceof ZPEBoolean) {
          return new ZPENumber(((ZPEBoolean) value).getValue() ? 1 : 0);
        }
        if (value != null && HelperFunctions.isNumeric(value.toString().trim())) {
          return new ZPENumber(HelperFunctions.stringToDouble(value.toString()));
        }
        // Null, lists, maps and other text that isn't numeric can't become a number.
        throw new IncorrectDataTypeException("a value that can be a number", "cast");
      case BOOLEAN_TYPE:
        return new ZPEBoolean(ToBoolean(value));
      case LIST_TYPE: {
        if (value instanceof ZPEList) {
          // The list itself is returned, not a copy, so changes to the result reach the original.
          return value;
        }
        ZPEList list = new ZPEList();
        if (value instanceof ZPEMap) {
          // Only the values are kept; the keys are dropped.
          for (Object v : ((ZPEMap) value).values()) {
            list.add((ZPEType) v);
          }
        } else if (value instanceof Iterable) {
          for (Object v : (Iterable<?>) value) {
            list.add((ZPEType) v);
          }
        } else {
          // Any other single value becomes a one-element list.
          list.add(value);
        }
        return list;
      }
      case MAP_TYPE: {
        if (value instanceof ZPEMap) {
          return value;
        }
        if (value instanceof ZPEList) {
          ZPEMap map = new ZPEMap();
          ZPEList list = (ZPEList) value;
          for (int i = 0; i < list.size(); i++) {
            // Indexes become number keys from 0, so [a, b] becomes {0: a, 1: b}.
            map.put(new ZPENumber(i), list.get(i));
          }
          return map;
        }
        throw new IncorrectDataTypeException("list or map", "cast");
      }
      default:
        // Codes without a case, such as function or object, return the value unchanged.
        return value;
    }
  }

  /**
   * Makes the variable class for a type code: ZPEStringVariable for 119 up to ZPEObjectVariable
   * for 125, and a plain ZPEVariable for mixed values, for a value not yet set and for an arrow
   * expression or a function reference given for a fn type.
   */
  public static ZPEVariable createTypedVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper owner, byte type) throws ZPERuntimeException {
    // A plain variable keeps the type code given, so a typed but unset variable still carries its
    // type.
    if (value == null || type < STRING_TYPE || type > OBJECT_TYPE) {
      return new ZPEVariable(id, value, scope, owner, type);
    }
    try {
      switch (type) {
        case STRING_TYPE:
          return new ZPEStringVariable(id, (ZPEString) value, scope, owner, type);
        case NUMBER_TYPE:
          return new ZPENumberVariable(id, (ZPENumber) value, scope, owner, type);
        case BOOLEAN_TYPE:
          return new ZPEBooleanVariable(id, (ZPEBoolean) value, scope, owner, type);
        case LIST_TYPE:
          return new ZPEListVariable(id, (ZPEList) value, scope, owner, type);
        case MAP_TYPE:
          return new ZPEMapVariable(id, (ZPEMap) value, scope, owner, type);
        case FUNCTION_TYPE:
          // These are not ZPEFunction instances, so the cast below would fail for them.
          if (value instanceof ZPEArrowExpression || value instanceof FunctionReference) {
            return new ZPEVariable(id, value, scope, owner, type);
          }
          return new ZPEFunctionVariable(id, (ZPEFunction) value, scope, owner, type);
        default:
          // Only OBJECT_TYPE reaches here, because the range check above keeps out every other
          // code.
          return new ZPEObjectVariable(id, (ZPEObject) value, scope, owner, type);
      }
    } catch (ClassCastException e) {
      throw new IncorrectDataTypeException(typeByteToString(type), "the assignment to " + id);
    }
  }

  /**
   * Every variable in scope: the global ones, then those of each function being run, the latest
   * call last.
   */
  public static Map<String, VariableInformation> listAllVariables(ZPERuntimeEnvironment runtime) {
    // LinkedHashMap keeps first-seen order; a later scope with the same name replaces the value
    // and function but keeps the earlier position.
    Map<String, VariableInformation> out = new LinkedHashMap<>();
    addVariables(out, runtime.globalFunction);
    for (ZPEFunction f : runtime.callStack) {
      addVariables(out, f);
    }
    return out;
  }

  private static void addVariables(Map<String, VariableInformation> out, ZPEFunction f) {
    for (Map.Entry<String, ZPEVariable> e : f.variableMap.entrySet()) {
      // The value is read now, so later changes to the variable don't show in this map.
      out.put(e.getKey(), new VariableInformation(f, e.getValue().getValue()));
    }
  }

  /**
   * Prints the breakpoint banner and the variables in scope.
   */
  public static void throwBreakPointException(ZPERuntimeEnvironment runtime) {
    ZPE.ThrowBreakPointException(runtime);
  }

  public static boolean isNativeImage() {
    // GraalVM sets this property inside a native image; on a JVM it is absent.
    return System.getProperty("org.graalvm.nativeimage.imagecode") != null;
  }

  public static boolean isHeadless() {
    return GraphicsEnvironment.isHeadless();
  }

  /**
   * Whether ZPE was started from a console, rather than opened as an application.
   */
  public static boolean isTrulyCommandLine() {
    // System.console() is also null when input or output is redirected, so piped runs count as not
    // from a console.
    return System.console() != null;
  }

  /**
   * The path of the native ZPE binary in the install folder.
   */
  public static String getBinaryPath() {
    // The install path already ends with a separator, so the name is appended directly.
    return ZPEInstance.getInstallPath() + (HelperFunctions.isWindows() ? "zpe.exe" : "zpe");
  }

  /**
   * The ZPE logo, /files/ZPELogo.png; a blank image if it is missing.
   */
  public static ImageIcon getLogo() {
    URL url = ZPEHelperFunctions.class.getResource("/files/ZPELogo.png");
    if (url == null) {
      // A transparent 64 by 64 image is returned, so callers never get null.
      return new ImageIcon(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB));
    }
    return new ImageIcon(url);
  }

  private static String effect(String code, String s) {
    // The reset code 0 after the text stops the effect spilling onto later output; with colour off
    // the text is returned unchanged.
    return ZPEInstance.USE_COLOR ? "\u001B[" + code + "m" + s + "\u001B[0m" : s;
  }

  public static String setConsoleEffectToRed(String s) {
    return effect("31", s);
  }

  public static String setConsoleEffectToGreen(String s) {
    return effect("32", s);
  }

  public static String setConsoleEffectToYellow(String s) {
    return effect("33", s);
  }

  public static String setConsoleEffectToMagenta(String s) {
    return effect("35", s);
  }

  public static String setConsoleEffectToCyan(String s) {
    return effect("36", s);
  }

  public static String setConsoleEffectToItalic(String s) {
    return effect("3", s);
  }

  public static String generateRandomWord(int length) {
    StringBuilder out = new StringBuilder();
    // A length of 0 or less gives an empty string.
    for (int i = 0; i < length; i++) {
      out.append((char) ('a' + ZPERandomizer.generate(0, 25)));
    }
    return out.toString();
  }

  /**
   * Reads a query string such as a=1&amp;b=two into a map of strings.
   */
  public static ZPEMap queryToMap(String query) {
    ZPEMap out = new ZPEMap();
    if (query == null || query.isEmpty()) {
      return out;
    }
    // Empty pairs, as from "a=1&&b=2", are skipped.
    for (String pair : query.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      // A pair with no '=' becomes a key with an empty value; decoding turns '+' into a space, and
      // a bad % sequence makes URLDecoder throw.
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      out.put(key, value);
    }
    return out;
  }

  /**
   * Fetches JSON from a URL.
   */
  public static ZPEType urlToJson(String url) throws IOException, MalformedJSONException {
    return new ZenithJSONParser().jsonDecode(HelperFunctions.readString(url), true);
  }

  /**
   * Keeps the line history of a reader in a file of the install folder.
   */
  public static void readHistory(LineReader reader, String file) throws IOException {
    // The history file has to be set before load or save, because the history reads its path from
    // this variable.
    reader.setVariable(LineReader.HISTORY_FILE, Paths.get(ZPEInstance.getInstallPath() + file));
    reader.getHistory().load();
  }

  public static void saveHistory(LineReader reader, String file) throws IOException {
    reader.setVariable(LineReader.HISTORY_FILE, Paths.get(ZPEInstance.getInstallPath() + file));
    reader.getHistory().save();
  }

  /**
   * Lays out JSON text with one member or element a line, indented by two spaces a level.
   *
   * @param json   the JSON text
   * @param indent the level the text starts at
   */
  public static String beautify(ZPEString json, int indent) throws BreakPointHalt {
    String s = json.toString();
    StringBuilder out = new StringBuilder();
    int level = indent;
    // Inside a string, braces, commas and colons are copied as they are.
    boolean inString = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (inString) {
        out.append(c);
        // The escaped character is copied with its backslash, so \" doesn't end the string.
        if (c == '\\' && i + 1 < s.length()) {
          out.append(s.charAt(++i));
        } else if (c == '"') {
          inString = false;
        }
        continue;
      }
      switch (c) {
        case '"':
          inString = true;
          out.append(c);
          break;
        case '{':
        case '[':
          // The level goes up before the indent is written, so members sit one level deeper:
          // {"a":[1,2]} lays out "a" at two spaces, and 1 and 2 at four.
          out.append(c).append('\n').append("  ".repeat(++level));
          break;
        case '}':
        case ']':
          // The indent count is kept from going below 0 when closers outnumber openers; {} becomes
          // "{", an indented empty line, then "}".
          out.append('\n').append("  ".repeat(Math.max(--level, 0))).append(c);
          break;
        case ',':
          out.append(c).append('\n').append("  ".repeat(level));
          break;
        case ':':
          out.append(": ");
          break;
        default:
          // Whitespace outside strings is dropped, so the input's own spacing has no effect.
          if (!Character.isWhitespace(c)) {
            out.append(c);
          }
      }
    }
    return out.toString();
  }

  /**
   * The \b stops longer words from matching, so "format" is not read as "for".
   */
  private static final Pattern BLOCK_START = Pattern.compile(
      "^(function|if|while|until|for|each|loop|do|structure|struct|class|module|try|when|switch|match|record|namespace)\\b.*");
  private static final Pattern BLOCK_MIDDLE = Pattern.compile("^(else|elseif|catch|on_error|otherwise)\\b.*");

  /**
   * Lays out YASS code with each block indented by two spaces.
   */
  public static String beautifyCode(String code) {
    StringBuilder out = new StringBuilder();
    int level = 0;
    // The -1 limit keeps trailing empty lines, so the line count is unchanged.
    for (String raw : code.split("\\r?\\n", -1)) {
      String line = raw.trim();
      // Closing and middle lines lose a level before they are printed, so "}" and "else" line up
      // with the line that opened the block.
      boolean closes = line.startsWith("}") || line.matches("^end\\b.*") || BLOCK_MIDDLE.matcher(line).matches();
      if (closes) {
        level = Math.max(level - 1, 0);
      }
      // Each line is trimmed, so its own indentation is replaced; blank lines are written with no
      // indentation.
      out.append(line.isEmpty() ? "" : "  ".repeat(level) + line).append('\n');
      // A keyword line opens a block only if it has no '{' (an ending '{' is counted below) and no
      // "end" of its own, so "if x then y end" on one line doesn't indent what follows.
      boolean opens = BLOCK_MIDDLE.matcher(line).matches()
          || (BLOCK_START.matcher(line).matches() && line.indexOf('{') < 0 && !line.matches(".*\\bend\\b.*"))
          || line.endsWith("{");
      if (opens) {
        level++;
      }
    }
    // This drops the newline added after the last line; empty input gives "".
    return out.substring(0, Math.max(out.length() - 1, 0));
  }

  /**
   * Turns a manual entry into HTML: __name__ marks a parameter and becomes code, quoted text
   * becomes a string and name( a function.
   */
  public static String processDescriptionToHtml(String description) {
    // '&' is escaped first, so the entities made for '<' and '>' aren't escaped again, and all
    // escaping comes before tags are added.
    String html = description.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    // The lazy match keeps "__a__ and __b__" as two parameters.
    html = html.replaceAll("__(.+?)__", "<code>$1</code>");
    html = html.replaceAll("\"([^\"]*)\"", "<span class='string'>\"$1\"</span>");
    html = html.replaceAll("\\b([A-Za-z_][A-Za-z0-9_]*)\\(", "<span class='function'>$1</span>(");
    // Newlines are turned into <br> last, after every pattern has run on the plain text.
    return html.replace("\n", "<br>");
  }
}
