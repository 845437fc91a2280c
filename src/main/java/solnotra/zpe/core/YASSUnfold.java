/*
 * Compiles YASS source into an IAST chain and turns it into English by recursive descent.
 * statement covers node kinds that stand as statements, and expression covers node kinds that
 * yield values. body, list and arguments join child chains into a single clause, calling back into
 * statement or expression for each node. The html flag is instance state set by explain(String,
 * boolean) and read by name, so explain(IAST) uses whatever mode an earlier call left. Node kinds
 * without their own wording fall back to a phrase built from the symbol's name.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * Explains a YASS program in plain English: one sentence per top-level statement, each describing
 * the statement's tree (nested bodies are described inside the sentence).
 */
public class YASSUnfold {

  /**
   * Read by name and escape-wrapping only; false until explain(String, boolean) sets it, and it
   * stays set for later calls on the same instance.
   */
  private boolean html = false;

  public YASSUnfold() {
  }

  /**
   * Compiles code and explains it.
   *
   * @param code the source
   * @param html whether names and values are set in bold HTML
   * @return one sentence per top-level statement, without closing full stops
   */
  public ArrayList<String> explain(String code, boolean html) throws CompileException {
    this.html = html;
    IAST root = new YASSCompiler().compile(code);
    // The compiled root node itself is not described; the statements start at root.next.
    return sentences(root.next);
  }

  /**
   * Explains a tree: a chain of statements, or a function definition, whose body is explained.
   */
  public Collection<String> explain(IAST code) {
    // A FUNCTION or STATIC node with nothing after it is described as one sentence; any other tree
    // is walked as a chain starting at the node given.
    if (code != null && (code.type == FUNCTION || code.type == STATIC) && code.next == null) {
      ArrayList<String> out = new ArrayList<>();
      out.add(statement(code));
      return out;
    }
    return sentences(code);
  }

  private ArrayList<String> sentences(IAST chain) {
    ArrayList<String> out = new ArrayList<>();
    for (IAST n = chain; n != null; n = n.next) {
      String s = statement(n);
      // RESERVED nodes produce an empty string and are dropped here, so they add neither a
      // sentence nor a stray ", then " join.
      if (!s.isEmpty()) {
        out.add(s);
      }
    }
    return out;
  }

  private String name(String s) {
    return html ? "<strong>" + escape(s) + "</strong>" : s;
  }

  private static String escape(String s) {
    // String.valueOf turns null into "null", and "&" is replaced first so the entities added by
    // the later replacements are not escaped again: "a<b" becomes "a&lt;b".
    return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /** The statements of a body joined into one clause. */
  private String body(IAST chain) {
    // Two statements "sets x to 1" and "returns x" become "sets x to 1, then returns x"; an empty
    // chain reads "does nothing".
    List<String> parts = sentences(chain);
    if (parts.isEmpty()) {
      return "does nothing";
    }
    return String.join(", then ", parts);
  }

  private String list(IAST chain) {
    List<String> parts = new ArrayList<>();
    for (IAST n = chain; n != null; n = n.next) {
      // ARGUMENTS marker nodes are skipped; three items 1, 2 and 3 read "1, 2 and 3", one item
      // stands alone, and none reads "nothing".
      if (n.type != ARGUMENTS) {
        parts.add(expression(n));
      }
    }
    if (parts.isEmpty()) {
      return "nothing";
    }
    if (parts.size() == 1) {
      return parts.get(0);
    }
    return String.join(", ", parts.subList(0, parts.size() - 1)) + " and " + parts.get(parts.size() - 1);
  }

  private String arguments(Object args) {
    IAST a = (IAST) args;
    // A leading ARGUMENTS header is stepped over, and a call with no arguments adds nothing, so it
    // reads "calls f" rather than "calls f with nothing".
    if (a != null && a.type == ARGUMENTS) {
      a = a.next;
    }
    return a == null ? "" : " with " + list(a);
  }

  private String parameters(Object params) {
    // The whole parameter text from the compiler is set in bold as one name.
    String p = YASSCompiler.parameterList((IAST) params);
    return p.isEmpty() ? "no parameters" : "the parameters " + name(p);
  }

  private String statement(IAST n) {
    switch (n.type) {
      case RESERVED:
      case LABEL:
        // Only LABEL produces text; RESERVED returns "" so that sentences drops it.
        return n.type == LABEL ? "marks the label " + name(n.id) : "";
      case FUNCTION:
      case STATIC:
        return "defines " + (n.type == STATIC ? "a static" : "a") + " function called " + name(n.id)
            + " taking " + parameters(n.value) + ", which " + body(n.left);
      case STRUCTURE:
        return "defines a structure called " + name(n.id)
            + (n.middle != null ? " that inherits from " + name(n.middle.id) : "")
            + " whose members are set up as follows: it " + body((IAST) n.value);
      case RECORD:
        return "defines a record called " + name(n.id) + " with the fields " + fields((IAST) n.value);
      case MODULE:
        return "defines a module called " + name(n.id) + " which " + body((IAST) n.value);
      case ASSIGN:
      case LET:
        return "sets " + target(n.middle) + " to " + expression((IAST) n.value);
      case IF: {
        // An IF with neither a body nor branches is a bare expression statement.
        if (n.left == null && n.middle == null) {
          return "works out " + expression((IAST) n.value);
        }
        StringBuilder s = new StringBuilder("checks whether " + expression((IAST) n.value) + " and if so " + body(n.left));
        // The n.middle chain holds the branches: ELSEIF nodes carry their own condition, and any
        // other node is worded as the final otherwise.
        for (IAST b = n.middle; b != null; b = b.next) {
          if (b.type == ELSEIF) {
            s.append("; otherwise, if ").append(expression((IAST) b.value)).append(", it ").append(body(b.left));
          } else {
            s.append("; otherwise it ").append(body(b.left));
          }
        }
        return s.toString();
      }
      case WHEN: {
        StringBuilder s = new StringBuilder("compares " + name(n.id));
        // Each case node holds its match value in value and its body in left, and n.middle holds
        // the default body.
        for (IAST c = (IAST) n.value; c != null; c = c.next) {
          s.append("; when it is ").append(name(String.valueOf(c.value))).append(" it ").append(body(c.left));
        }
        if (n.middle != null) {
          s.append("; in any other case it ").append(body(n.middle));
        }
        return s.toString();
      }
      case WHILE:
        return "repeats, while " + expression((IAST) n.value) + ", the following: it " + body(n.left);
      case UNTIL:
        return "repeats, until " + expression((IAST) n.value) + ", the following: it " + body(n.left);
      case DO:
        return "does the following and repeats it while " + expression((IAST) n.value) + ": it " + body(n.left);
      case FOR:
        // FOR layout: n.middle.left is the initialiser, n.value the condition, n.left.next the
        // body and n.middle.value the step.
        return "starts a loop that " + statement(n.middle.left) + " and, while " + expression((IAST) n.value)
            + ", " + body(n.left.next) + ", then moves on by " + step((IAST) n.middle.value);
      case FOR_TO: {
        // The limit is either an IAST whose value is the bound expression or a plain value written
        // out as text.
        Object limit = n.value instanceof IAST ? expression((IAST) ((IAST) n.value).value) : String.valueOf(n.value);
        return "counts " + target(n.middle.left.middle) + " from " + expression((IAST) n.middle.left.value)
            + " up to (but not including) " + limit + " and each time " + body(n.left.next);
      }
      case EACH: {
        IAST v = n.left.middle;
        // An ASSOCIATION target means a key and value pair, so both names are joined with " and "
        // and set in bold together.
        String vars = v.type == ASSOCIATION ? name(v.left.value + " and " + v.middle.value) : name(String.valueOf(v.value));
        return "goes through each item of " + expression(n.left.left) + " as " + vars + " and " + body(n.middle);
      }
      case TRY:
        return "tries to " + body(n.left) + (n.middle != null ? ", and if that fails, "
            + (n.value != null ? "with the error in " + name(n.value.toString()) + ", " : "") + "it " + body(n.middle) : "");
      case RETURN:
        // A null value is a bare return; otherwise every returned expression is listed.
        return n.value == null ? "returns" : "returns " + list((IAST) n.value);
      case BREAK:
        return "leaves the loop";
      case IDENTIFIER:
        return "calls " + name(n.id) + arguments(n.value);
      case LAMBDA_CALL:
        return "calls the function in " + name(n.left.id) + arguments(n.value);
      case ARROW_OPERATOR:
        // When the right-hand side is an identifier this is a method call on the left operand; any
        // other shape is worded as an expression.
        return n.value instanceof IAST && ((IAST) n.value).type == IDENTIFIER
            ? "calls " + name(((IAST) n.value).id) + " on " + expression(n.middle) + arguments(((IAST) n.value).value)
            : "works out " + expression(n);
      case GOTO:
        return "jumps to the label " + name(n.id);
      case BREAKPOINT:
        return "pauses at a breakpoint";
      case ASSERT:
        return "makes sure that " + expression((IAST) n.value);
      case IMPORT:
        return "imports " + name(n.id) + (n.value != null ? " as " + name(n.value.toString()) : "");
      case GLOBAL:
        return "makes " + name(n.id) + " a global variable";
      case BLOCK:
        return "in a block of its own, " + body((IAST) n.value);
      case UNSET:
        return "removes " + target(n.left);
      case POST_INCREMENT:
      case PRE_INCREMENT:
        return "adds one to " + name(n.id);
      case POST_DECREMENT:
      case PRE_DECREMENT:
        return "takes one from " + name(n.id);
      case INCREMENT:
        return "adds " + expression((IAST) n.value) + " to " + name(n.id);
      case DECREMENT:
        return "takes " + expression((IAST) n.value) + " from " + name(n.id);
      case MULTI_ASSIGN:
        return "multiplies " + name(n.id) + " by " + expression((IAST) n.value);
      case DIVIDE_ASSIGN:
        return "divides " + name(n.id) + " by " + expression((IAST) n.value);
      case POWER_ASSIGN:
        return "raises " + name(n.id) + " to the power of " + expression((IAST) n.value);
      case DECONSTRUCTING_ASSIGNMENT: {
        List<String> ids = new ArrayList<>();
        // The target names form a chain under n.left, joined with commas in one bold name.
        for (IAST t = n.left; t != null; t = t.next) {
          ids.add(t.id);
        }
        return "unpacks " + expression((IAST) n.value) + " into " + name(String.join(", ", ids));
      }
      default:
        return "works out " + expression(n);
    }
  }

  private String step(IAST mid) {
    if (mid == null) {
      return "one";
    }
    // A null step reads "one", a numeric literal reads as its number (a step of INT 2 reads "2"),
    // and any other step is described as a statement.
    IAST v = (IAST) mid.value;
    if (v != null && (v.type == INT || v.type == DOUBLE)) {
      return name(String.valueOf(v.value));
    }
    return v == null ? "one" : "doing this: it " + statement(v);
  }

  private String fields(IAST f) {
    List<String> out = new ArrayList<>();
    for (; f != null; f = f.next) {
      // A field with an initial value gets "(starting as …)"; a record without fields reads
      // "none".
      out.add(name(f.id) + (f.value != null ? " (starting as " + expression((IAST) f.value) + ")" : ""));
    }
    return out.isEmpty() ? "none" : String.join(", ", out);
  }

  private String target(IAST t) {
    if (t == null) {
      // A null target reads as "a variable"; a plain VAR reads "the variable x"; any other target
      // is described as an expression.
      return "a variable";
    }
    if (t.type == VAR) {
      return "the variable " + name(t.id);
    }
    return expression(t);
  }

  private String binary(IAST n, String word) {
    return expression(n.left) + " " + word + " " + expression(n.middle);
  }

  private String expression(IAST n) {
    // A null node reads "nothing", so absent children never cause a failure here.
    if (n == null) {
      return "nothing";
    }
    switch (n.type) {
      case EXPRESSION:
      case LOGICAL_EXPRESSION:
        // Wrapper nodes contribute no words of their own; only their inner value is described.
        return n.value instanceof IAST ? expression((IAST) n.value) : "nothing";
      case INT:
      case DOUBLE:
        return name(String.valueOf(n.value));
      case STRING:
        return "the text " + name("\"" + n.value + "\"");
      case BOOL:
        return name(String.valueOf(n.value));
      case NULL:
        return name("null");
      case UNDEFINED:
        return name("undefined");
      case VAR:
      case VAR_BY_REF:
        return name(n.id);
      case THIS:
        return "this object";
      case IDENTIFIER:
        return "the result of " + name(n.id) + arguments(n.value);
      case LAMBDA_CALL:
        return "the result of calling the function in " + name(n.left.id) + arguments(n.value);
      case SCOPE_RESOLUTION:
        return "the result of " + name(n.id + "::" + n.left.id) + arguments(n.left.value);
      case LIST:
        return n.value == null ? "an empty list" : "a list of " + list((IAST) n.value);
      case ASSOCIATION:
        return n.value == null ? "an empty map" : "a map of " + list((IAST) n.value);
      case OBJECT:
        return "an object";
      case FUNCTION:
        return "a function taking " + parameters(n.value) + " which " + body(n.left);
      case ARROW_EXPRESSION:
        return "a function of " + name(YASSCompiler.parameterList(n.left)) + " giving " + expression((IAST) n.value);
      case NEW:
        return "a new " + name(n.id) + arguments(n.value);
      case ARROW_OPERATOR:
        // A right-hand side that is not an IAST leaves the name empty.
        return "the " + name(n.value instanceof IAST ? ((IAST) n.value).id : "") + " of " + expression(n.middle);
      case DOT:
        return "the " + name(((IAST) n.value).id) + " of " + expression(n.left);
      case INDEX_ACCESSOR: {
        IAST i = (IAST) n.value;
        // A COLON index is a slice with a start in left and an end in middle; any other index is a
        // single item.
        if (i != null && i.type == COLON) {
          return "the items of " + expression(n.left) + " from " + expression(i.left) + " to " + expression(i.middle);
        }
        return "item " + expression(i) + " of " + expression(n.left);
      }
      case COUNT:
        return "the size of " + list(n.left);
      case EMPTY:
        return "whether " + list(n.left) + " is empty";
      case IS_SET:
        return "whether " + target(n.left) + " is set";
      case TYPE:
        return "the type of " + expression((IAST) n.value);
      case CAST:
        // The target type comes from the symbol name of the node held in n.middle.
        return expression(n.left) + " as " + new YASSByteCodes().symbolToString(n.middle.type);
      case FUNCTION_TYPE:
        return "the function " + name(n.id);
      case MATCH:
        return "the match of " + expression((IAST) n.value);
      case FROM:
        return "the numbers from " + expression(n.left.left) + " to " + expression(n.left.middle);
      case TEMPLATE:
      case OPEN_HEREDOC:
        return "the text built from " + list((IAST) n.value);
      case NEGATION:
        return "not " + list((IAST) n.value);
      case NEGATIVE:
        return "minus " + expression((IAST) n.value);
      case PLUS:
        return binary(n, "plus");
      case MINUS:
        return binary(n, "minus");
      case MULT:
        return binary(n, "times");
      case DIVIDE:
        return binary(n, "divided by");
      case MODULO:
        return binary(n, "modulo");
      case CIRCUMFLEX:
        return binary(n, "to the power of");
      case CONCAT:
        return binary(n, "followed by");
      case EQUAL:
        return binary(n, "equals");
      case NEQUAL:
        return binary(n, "does not equal");
      case EXACTLY_EQUAL:
        return binary(n, "is exactly");
      case EXACTLY_NEQUAL:
        return binary(n, "is not exactly");
      case LT:
        return binary(n, "is less than");
      case GT:
        return binary(n, "is greater than");
      case LTE:
        return binary(n, "is at most");
      case GTE:
        return binary(n, "is at least");
      case LAND:
        return binary(n, "and");
      case LOR:
        return binary(n, "or");
      case ALT_VALUE:
        return binary(n, "or else, if that is not set,");
      case PIPE:
        return expression(n.left) + " passed to " + expression(n.middle);
      case TERNARY:
        // Reordered for English: n.middle is the value when true, n.left the condition and n.value
        // the value otherwise.
        return expression(n.middle) + " if " + expression(n.left) + ", otherwise " + expression((IAST) n.value);
      case ASSIGN:
      case LET:
        // An assignment used as a value reads as the assigned value, noting where it is also
        // stored.
        return expression((IAST) n.value) + " (also stored in " + target(n.middle) + ")";
      default:
        // Falls back to the symbol's name in lower case, with underscores turned into spaces so
        // the words read apart.
        return "a " + new YASSByteCodes().symbolToString(n.type).toLowerCase().replace('_', ' ');
    }
  }
}
