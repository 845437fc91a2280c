/*
 * Transpiler: the example ZPE transpiler, a small stand-in for the transpiler jars ZPE loads from
 * its transpilers folder (not one of them). Built into transpiler-python.jar (see the README), it
 * writes a few kinds of YASS tree nodes as Python for zpe -e file.yas -t Python: functions,
 * assignments, if/else, while, for each, return, calls and expressions over numbers, text, lists
 * and variables. Any other statement is left as a comment naming its kind.
 */

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;

public class Transpiler implements ZPESyntaxTranspiler {

  @Override
  public String transpilerName() {
    return "ExamplePythonTranspiler";
  }

  @Override
  public String getLanguageName() {
    return "Python";
  }

  @Override
  public String getFileExtension() {
    return "py";
  }

  @Override
  public String transpile(IAST code, String label) {
    StringBuilder out = new StringBuilder("# " + label + ": written from YASS by the example transpiler\n");
    block(code, 0, out);
    return out.toString();
  }

  private static void block(IAST n, int depth, StringBuilder out) {
    int before = out.length();
    for (; n != null; n = n.next) {
      statement(n, depth, out);
    }
    if (out.length() == before) {
      line(depth, "pass", out);
    }
  }

  private static void statement(IAST n, int depth, StringBuilder out) {
    switch (n.type) {
      case YASSByteCodes.FUNCTION:
        line(depth, "def " + n.id + "(" + list((IAST) n.value, "") + "):", out);
        block(n.left, depth + 1, out);
        break;
      case YASSByteCodes.ASSIGN:
        line(depth, expression(n.middle) + " = " + expression((IAST) n.value), out);
        break;
      case YASSByteCodes.IF:
        line(depth, "if " + expression((IAST) n.value) + ":", out);
        block(n.left, depth + 1, out);
        if (n.middle != null && n.middle.type == YASSByteCodes.ELSE) {
          line(depth, "else:", out);
          block(n.middle.left, depth + 1, out);
        }
        break;
      case YASSByteCodes.WHILE:
        line(depth, "while " + expression((IAST) n.value) + ":", out);
        block(n.left, depth + 1, out);
        break;
      case YASSByteCodes.EACH:
        line(depth, "for " + expression(n.left.middle) + " in " + expression(n.left.left) + ":", out);
        block(n.middle, depth + 1, out);
        break;
      case YASSByteCodes.RETURN:
        line(depth, n.value == null ? "return" : "return " + expression((IAST) n.value), out);
        break;
      case YASSByteCodes.IDENTIFIER:
        line(depth, expression(n), out);
        break;
      default:
        line(depth, "# not written: " + new YASSByteCodes().symbolToString(n.type), out);
    }
  }

  private static String expression(IAST n) {
    if (n == null) {
      return "None";
    }
    switch (n.type) {
      case YASSByteCodes.EXPRESSION:
        return expression((IAST) n.value);
      case YASSByteCodes.VAR:
        return n.id.replace("$", "");
      case YASSByteCodes.INT:
      case YASSByteCodes.DOUBLE:
        return String.valueOf(n.value);
      case YASSByteCodes.BOOL:
        return Boolean.parseBoolean(String.valueOf(n.value)) ? "True" : "False";
      case YASSByteCodes.STRING:
        return "\"" + String.valueOf(n.value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
      case YASSByteCodes.LIST:
        return "[" + list(((IAST) n.value).next, "") + "]";
      case YASSByteCodes.IDENTIFIER:
        return n.id + "(" + list(n.value == null ? null : ((IAST) n.value).next, "") + ")";
      case YASSByteCodes.ASSIGN:
        return expression(n.middle) + "=" + expression((IAST) n.value);
      case YASSByteCodes.CONCAT:
        return "str(" + expression(n.left) + ") + str(" + expression(n.middle) + ")";
      default:
        String op = operator(n.type);
        return op == null ? "None  # not written: " + new YASSByteCodes().symbolToString(n.type)
            : "(" + expression(n.left) + " " + op + " " + expression(n.middle) + ")";
    }
  }

  private static String operator(byte type) {
    switch (type) {
      case YASSByteCodes.PLUS: return "+";
      case YASSByteCodes.MINUS: return "-";
      case YASSByteCodes.MULT: return "*";
      case YASSByteCodes.DIVIDE: return "/";
      case YASSByteCodes.MODULO: return "%";
      case YASSByteCodes.EQUAL: return "==";
      case YASSByteCodes.NEQUAL: return "!=";
      case YASSByteCodes.GT: return ">";
      case YASSByteCodes.LT: return "<";
      case YASSByteCodes.GTE: return ">=";
      case YASSByteCodes.LTE: return "<=";
      case YASSByteCodes.LAND: return "and";
      case YASSByteCodes.LOR: return "or";
      default: return null;
    }
  }

  /** A chain of nodes as a comma-separated list. */
  private static String list(IAST n, String sep) {
    StringBuilder out = new StringBuilder();
    for (; n != null; n = n.next) {
      out.append(sep).append(expression(n));
      sep = ", ";
    }
    return out.toString();
  }

  private static void line(int depth, String text, StringBuilder out) {
    out.append("    ".repeat(depth)).append(text).append('\n');
  }
}
