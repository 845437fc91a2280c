/*
 * Evaluates expression trees by recursive descent over IAST nodes, holding no state beyond the
 * runtime it is given. evaluate branches on the node type and recurses into left and middle (value
 * for unary operands and the ternary's else branch), and it passes any node it does not handle to
 * runtime.evaluateExpression within the current function. Small helpers coerce the results to
 * truth values, numbers, text and orderings. Arithmetic first tries exact long maths and falls
 * back to doubles. Pipes pass their value through a temporary property on the current function,
 * which is removed once the call returns or fails.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.List;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * LAMEX3, the expression engine: evaluates the operator trees YASSCompiler builds (the operator's
 * byte code as node type, left and middle as operands, the TERNARY's else branch in value; see
 * YASSParser) and hands any other node back to the runtime. Precedence is fixed by the shape of the
 * tree, so evaluation is a plain recursive walk; and and or short-circuit.
 */
public class LAMEX3 {

  public static String VERSION = "3.0";

  /**
   * Supplies the current function, the fallback evaluator and function calls; every call made from
   * this class goes through it.
   */
  private final ZPERuntimeEnvironment runtime;

  public LAMEX3(ZPERuntimeEnvironment runtime) {
    this.runtime = runtime;
  }

  /**
   * Evaluates an expression node (an EXPRESSION wrapper, an operator, or any node the runtime
   * evaluates) in the function running now. The node's next is not followed.
   */
  ZPEType evaluateExpressions(IAST node) throws ZPEException, ExitHalt, BreakPointHalt {
    return evaluate(node);
  }

  private ZPEType evaluate(IAST n) throws ZPEException, ExitHalt, BreakPointHalt {
    // A missing node gives Java null rather than UNDEFINED; truth, text and the equality helpers
    // all treat null as absent.
    if (n == null) {
      return null;
    }
    switch (n.type) {
      case EXPRESSION:
      case LOGICAL_EXPRESSION:
        // The wrapped tree sits in value; a wrapper whose value is not an IAST evaluates to null.
        return n.value instanceof IAST ? evaluate((IAST) n.value) : null;
      case ARROW_EXPRESSION:
        // The body is not evaluated here; the arrow object is returned as a value and is run
        // later, as pipe does.
        return new ZPEArrowExpression(runtime, (IAST) n.value, n);
      case UNDEFINED:
        return ZPECore.UNDEFINED;
      case THIS: {
        // Gives null when the current function's parent object is not a ZPEType.
        ZPEPropertyWrapper o = runtime.getCurrentFunction().getParentObject();
        return o instanceof ZPEType ? (ZPEType) o : null;
      }
      case NEGATION: {
        IAST operand = (IAST) n.value;
        // When the operand comes as an ARGUMENTS header, the header's next is the real operand, so
        // only that first argument is negated.
        if (operand != null && operand.type == ARGUMENTS) {
          operand = operand.next;
        }
        return new ZPEBoolean(!truth(evaluate(operand)));
      }
      case NEGATIVE:
        // Numeric text is converted first, so -"3" gives the number -3.0; any other non-number
        // throws a runtime error naming "negation".
        return number(evaluate((IAST) n.value), "negation").negate();
      case LAND:
        // Java's && and || short-circuit, so middle is evaluated only when left alone does not
        // decide the result.
        return new ZPEBoolean(truth(evaluate(n.left)) && truth(evaluate(n.middle)));
      case LOR:
        return new ZPEBoolean(truth(evaluate(n.left)) || truth(evaluate(n.middle)));
      case TERNARY:
        // Only the chosen branch is evaluated.
        return truth(evaluate(n.left)) ? evaluate(n.middle) : evaluate((IAST) n.value);
      case ALT_VALUE: {
        ZPEType v = evaluate(n.left);
        // Only null and Undefined trigger the fallback, so false, 0 and "" on the left are kept.
        return v == null || v instanceof Undefined ? evaluate(n.middle) : v;
      }
      case PIPE:
        // middle is passed unevaluated because pipe may rewrite it into a call with an extra
        // argument.
        return pipe(evaluate(n.left), n.middle);
      case EQUAL:
        return new ZPEBoolean(evaluateEquality(evaluate(n.left), evaluate(n.middle)));
      case NEQUAL:
        return new ZPEBoolean(!evaluateEquality(evaluate(n.left), evaluate(n.middle)));
      case EXACTLY_EQUAL:
        return new ZPEBoolean(exactlyEqual(evaluate(n.left), evaluate(n.middle)));
      case EXACTLY_NEQUAL:
        return new ZPEBoolean(!exactlyEqual(evaluate(n.left), evaluate(n.middle)));
      case LT:
        return new ZPEBoolean(compare(evaluate(n.left), evaluate(n.middle)) < 0);
      case GT:
        return new ZPEBoolean(compare(evaluate(n.left), evaluate(n.middle)) > 0);
      case LTE:
        return new ZPEBoolean(compare(evaluate(n.left), evaluate(n.middle)) <= 0);
      case GTE:
        return new ZPEBoolean(compare(evaluate(n.left), evaluate(n.middle)) >= 0);
      case CONCAT:
        return new ZPEString(text(evaluate(n.left)) + text(evaluate(n.middle)));
      case PLUS:
      case MINUS:
      case MULT:
      case DIVIDE:
      case MODULO:
      case CIRCUMFLEX:
        return arithmetic(n.type, evaluate(n.left), evaluate(n.middle));
      default:
        return runtime.evaluateExpression(n, runtime.getCurrentFunction());
    }
  }

  /**
   * Loose equality, as <code>==</code>, <code>match</code> and <code>assert</code> use it: numbers
   * (and numeric text) by value, text by content, null equal to undefined, anything else by equals.
   */
  boolean evaluateEquality(ZPEType a, ZPEType b) throws ZPEException, ExitHalt, BreakPointHalt {
    // null and Undefined count as the same absent value: null == undefined is true, and null == 0
    // is false.
    boolean aNull = a == null || a instanceof Undefined;
    boolean bNull = b == null || b instanceof Undefined;
    if (aNull || bNull) {
      return aNull && bNull;
    }
    if (a instanceof ZPEBoolean && b instanceof ZPEBoolean) {
      return ((ZPEBoolean) a).getValue() == ((ZPEBoolean) b).getValue();
    }
    // At least one side must be a real number: 1 == "1.0" compares 1.0 with 1.0 and is true, but
    // "1" == "1.0" falls to text and is false.
    if (isNumeric(a) && isNumeric(b) && (a instanceof ZPENumber || b instanceof ZPENumber)) {
      return toDouble(a) == toDouble(b);
    }
    if (isScalar(a) && isScalar(b)) {
      // Mixed scalars compare by text, so true == "true" is true.
      return a.toString().equals(b.toString());
    }
    return a == b || a.equals(b);
  }

  private boolean exactlyEqual(ZPEType a, ZPEType b) throws ZPEException, ExitHalt, BreakPointHalt {
    if (a == null || b == null) {
      // null equals only null, so null === undefined is false.
      return a == b;
    }
    // The classes must match first, so 1 === "1" is false even though 1 == "1" is true.
    return a.getClass() == b.getClass() && evaluateEquality(a, b);
  }

  private static boolean isScalar(ZPEType v) {
    return v instanceof ZPEString || v instanceof ZPENumber || v instanceof ZPEBoolean;
  }

  private static boolean isNumeric(ZPEType v) {
    return v instanceof ZPENumber || (v instanceof ZPEString && HelperFunctions.isNumeric(v.toString()));
  }

  private static double toDouble(ZPEType v) {
    return v instanceof ZPENumber ? ((ZPENumber) v).doubleValue() : HelperFunctions.stringToDouble(v.toString());
  }

  private static boolean truth(ZPEType v) {
    return v != null && !(v instanceof Undefined) && ZPEHelperFunctions.ToBoolean(v);
  }

  private static String text(ZPEType v) {
    return v == null ? "null" : v.toString();
  }

  private static ZPENumber number(ZPEType v, String where) {
    if (v instanceof ZPENumber) {
      return (ZPENumber) v;
    }
    // Numeric text becomes a double-valued number, e.g. "2.5" gives 2.5.
    if (v instanceof ZPEString && HelperFunctions.isNumeric(v.toString())) {
      return new ZPENumber(HelperFunctions.stringToDouble(v.toString()));
    }
    throw new ZPERuntimeException("The " + where + " needs numbers, but was given " + describe(v) + ".");
  }

  private static String describe(ZPEType v) {
    if (v == null) {
      return "null";
    }
    // Text is quoted in messages, so a bad operand "abc" reads as: the text "abc".
    return v instanceof ZPEString ? "the text \"" + v + "\"" : v.toString();
  }

  private int compare(ZPEType a, ZPEType b) {
    if (isNumeric(a) && isNumeric(b)) {
      // Numeric text counts as a number here, so "10" > 9 compares 10.0 with 9.0 and is true.
      return Double.compare(toDouble(a), toDouble(b));
    }
    if (a == null || b == null) {
      throw new ZPERuntimeException("Cannot compare " + describe(a) + " with " + describe(b) + ".");
    }
    // Any other pair is ordered by its string form, e.g. "apple" < "banana" is true.
    return a.toString().compareTo(b.toString());
  }

  private static boolean integral(Number n) {
    // Only these boxed types take the exact long path; Double, Float and others go straight to
    // double arithmetic.
    return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
  }

  private static Number whole(long v) {
    // The result is narrowed to Integer when it fits, so 2 + 3 gives an int and 3000000000 stays a
    // Long.
    return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Number) (int) v : (Number) v;
  }

  private ZPEType arithmetic(byte op, ZPEType a, ZPEType b) {
    // For + with a non-numeric side: a list on the left gives a new list (a list on the right is
    // spread into it, anything else is appended), two maps merge into a copy of the left with the
    // right's entries winning, and a string on either side concatenates. Any other pairing falls
    // through to number, which throws.
    if (op == PLUS && !(isNumeric(a) && isNumeric(b))) {
      if (a instanceof ZPEList) {
        ZPEList out = new ZPEList();
        out.addAll((List) a);
        if (b instanceof ZPEList) {
          out.addAll((List) b);
        } else {
          out.add(b);
        }
        return out;
      }
      if (a instanceof ZPEMap && b instanceof ZPEMap) {
        ZPEMap out = new ZPEMap((ZPEMap) a);
        out.putAll((ZPEMap) b);
        return out;
      }
      if (a instanceof ZPEString || b instanceof ZPEString) {
        return new ZPEString(text(a) + text(b));
      }
    }
    // The operation name is used only in number's error message.
    String name = op == PLUS ? "addition" : op == MINUS ? "subtraction" : op == MULT ? "multiplication"
        : op == DIVIDE ? "division" : op == MODULO ? "modulo" : "power";
    Number x = number(a, name).currentValue();
    Number y = number(b, name).currentValue();
    // The *Exact methods throw ArithmeticException on long overflow, which the catch swallows so
    // the double path computes the result instead; e.g. the long maximum + 1 gives about
    // 9.223372036854776E18.
    if (integral(x) && integral(y)) {
      long l = x.longValue();
      long r = y.longValue();
      try {
        switch (op) {
          case PLUS:
            return new ZPENumber(whole(Math.addExact(l, r)));
          case MINUS:
            return new ZPENumber(whole(Math.subtractExact(l, r)));
          case MULT:
            return new ZPENumber(whole(Math.multiplyExact(l, r)));
          case MODULO:
            if (r == 0) {
              throw new ZPERuntimeException("Division by zero.");
            }
            return new ZPENumber(whole(l % r));
          case DIVIDE:
            if (r == 0) {
              throw new ZPERuntimeException("Division by zero.");
            }
            // Integer division stays integral only when exact: 6 / 3 gives 2, while 7 / 2 breaks
            // out to the double path and gives 3.5.
            if (l % r == 0) {
              return new ZPENumber(whole(l / r));
            }
            // Power also leaves the switch here and is always computed with doubles below.
            break;
          default:
            break;
        }
      } catch (ArithmeticException overflow) {
        // falls back to doubles below
      }
    }
    // Reached when an operand is not integral, on inexact division, on power, or after an
    // overflow.
    double l = x.doubleValue();
    double r = y.doubleValue();
    switch (op) {
      case PLUS:
        return new ZPENumber(l + r);
      case MINUS:
        return new ZPENumber(l - r);
      case MULT:
        return new ZPENumber(l * r);
      case DIVIDE:
        // Zero is rejected rather than giving Infinity or NaN, matching the integer path.
        if (r == 0) {
          throw new ZPERuntimeException("Division by zero.");
        }
        return new ZPENumber(l / r);
      case MODULO:
        if (r == 0) {
          throw new ZPERuntimeException("Division by zero.");
        }
        return new ZPENumber(l % r);
      default: {
        double v = Math.pow(l, r);
        // Power returns a whole number only for integral operands, a non-negative exponent and an
        // integral result within long range: 2^10 gives int 1024, 2^-1 gives 0.5, and 2^0.5 stays
        // a double.
        if (integral(x) && integral(y) && r >= 0 && v == Math.rint(v) && Math.abs(v) < Long.MAX_VALUE) {
          return new ZPENumber(whole((long) v));
        }
        return new ZPENumber(v);
      }
    }
  }

  /**
   * <code>value | f</code>: calls f with the value as its first argument. f is a call written with
   * or without its other arguments, or an expression giving a function.
   */
  private ZPEType pipe(ZPEType value, IAST target) throws ZPEException, ExitHalt, BreakPointHalt {
    ZPEFunction current = runtime.getCurrentFunction();
    if (target.type == IDENTIFIER || target.type == LAMBDA_CALL) {
      // The name is derived from the target node's identity hash and stored as a property of the
      // current function while the call runs.
      String temporary = "$__pipe" + System.identityHashCode(target);
      // The call is built on a copy of the target node.
      IAST call = IAST.copy(target);
      IAST argument = new IAST();
      argument.type = VAR;
      argument.id = temporary;
      IAST header = (IAST) call.value;
      // A call written with no ARGUMENTS header gets one, with the existing argument chain hung
      // from its next.
      if (header == null || header.type != ARGUMENTS) {
        IAST h = new IAST();
        h.type = ARGUMENTS;
        h.next = header;
        header = h;
      }
      // The temporary variable is spliced in as the first argument, so $x | f($y) runs as
      // f($__pipeN, $y).
      argument.next = header.next;
      header.next = argument;
      call.value = header;
      // The property is set just before the call, and the finally block removes it even when the
      // call throws.
      current.setProperty(temporary, value);
      try {
        return runtime.evaluateExpression(call, current);
      } finally {
        current.removeProperty(temporary);
      }
    }
    // Any other target is evaluated, and the result must be a function, an arrow expression or a
    // function reference.
    ZPEType f = evaluate(target);
    if (f instanceof ZPEFunction) {
      return runtime.runFunction((ZPEFunction) f, new ZPEType[]{value});
    }
    if (f instanceof ZPEArrowExpression) {
      ((ZPEArrowExpression) f).setParameter(value);
      return ((ZPEArrowExpression) f).run();
    }
    if (f instanceof FunctionReference) {
      return callReference((FunctionReference) f, value, current);
    }
    throw new ZPERuntimeException("The right of `|` is not a function.");
  }

  private ZPEType callReference(FunctionReference f, ZPEType value, ZPEFunction current)
      throws ZPEException, ExitHalt, BreakPointHalt {
    String temporary = "$__pipe" + System.identityHashCode(f);
    // A one-argument ARGUMENTS header is built whose only argument is a VAR naming the temporary,
    // which is set on current only while execute runs.
    IAST header = new IAST();
    header.type = ARGUMENTS;
    header.next = new IAST();
    header.next.type = VAR;
    header.next.id = temporary;
    current.setProperty(temporary, value);
    try {
      return f.execute(header);
    } finally {
      current.removeProperty(temporary);
    }
  }
}
