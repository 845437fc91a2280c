package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns YASS source into the token list YASSParser reads, driving ZenithParsingEngine with the
 * YASSByteCodes table. On top of the engine it records each token's source offsets and line, joins
 * the pieces the engine splits (exponents, compound assignments, <code>!==</code>, <code>...</code>)
 * and reads template (<code>`…`</code>) and heredoc (<code>&lt;&lt; … &gt;&gt;</code>) bodies as raw
 * text, blanking them in the engine's program so that it steps over them.
 */
final class YASSLexer {

  /** One token. Compound assignments keep sym ASSIGN with word "+=" and so on. */
  static final class Token {
    byte sym;
    String word;
    int start;
    int end;
    int line;
    /** A line break stands between this token and the one before it. */
    boolean nl;
    /** Raw body of a template or heredoc token, and the offset it starts at. */
    String text;
    int textStart;

    Token(byte sym, String word, int start, int end, int line, boolean nl) {
      this.sym = sym;
      this.word = word;
      this.start = start;
      this.end = end;
      this.line = line;
      this.nl = nl;
    }

    @Override
    public String toString() {
      return word;
    }
  }

  static final byte EOF = -2;

  private YASSLexer() {
  }

  /**
   * Reads every token of the parser's program, whose text starts at offset base and on line
   * firstLine of the whole source. The parser is left at the end of the program.
   */
  static List<Token> tokenise(ZenithParsingEngine parser, int base, int firstLine) throws CompileException {
    List<Token> out = new ArrayList<>();
    String program = parser.getProgram();
    int prevEnd = 0;
    int line = firstLine;
    int lineCountedTo = 0;
    parser.getNextSymbol();
    while (parser.getCurrentSymbol() != EOF) {
      byte sym = parser.getCurrentSymbol();
      String raw = parser.getCurrentWord(false);
      int end = parser.getProgramCounter();
      int start = skipTrivia(program, prevEnd);
      if (start > end - 1 || start < prevEnd) {
        start = Math.max(prevEnd, end - raw.length());
      }
      boolean nl = program.substring(Math.min(prevEnd, start), start).indexOf('\n') >= 0;
      for (; lineCountedTo < start; lineCountedTo++) {
        if (program.charAt(lineCountedTo) == '\n') {
          line++;
        }
      }
      String word = raw;
      if (sym == YASSByteCodes.STRING && raw.length() >= 2 && raw.charAt(0) == '"') {
        word = raw.substring(1, raw.length() - 1);
      }
      Token t = new Token(sym, word, base + start, base + end, line, nl);
      if (sym == YASSByteCodes.TEMPLATE || sym == YASSByteCodes.OPEN_HEREDOC) {
        String close = sym == YASSByteCodes.TEMPLATE ? "`" : ">>";
        int stop = findClose(program, end, close);
        if (stop < 0) {
          throw new CompileException(null, "Syntax error on line " + line + ": the "
              + (sym == YASSByteCodes.TEMPLATE ? "template" : "heredoc") + " is never closed.");
        }
        t.text = program.substring(end, stop);
        t.textStart = base + end;
        int after = stop + close.length();
        char[] blank = program.toCharArray();
        for (int i = end; i < after; i++) {
          if (blank[i] != '\n' && blank[i] != '\r') {
            blank[i] = ' ';
          }
        }
        program = new String(blank);
        parser.setProgram(program);
        t.end = base + after;
        end = after;
      }
      out.add(t);
      prevEnd = end;
      parser.getNextSymbol();
    }
    return join(out);
  }

  /** Skips whitespace and comments as the engine does. */
  private static int skipTrivia(String s, int i) {
    while (i < s.length()) {
      char c = s.charAt(i);
      if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u00A0') {
        i++;
      } else if (s.startsWith("/*", i)) {
        int e = s.indexOf("*/", i + 2);
        i = e < 0 ? s.length() : e + 2;
      } else if (s.startsWith("//", i)) {
        int e = s.indexOf('\n', i + 2);
        i = e < 0 ? s.length() : e + 1;
      } else {
        break;
      }
    }
    return i;
  }

  private static int findClose(String s, int from, String close) {
    for (int i = from; i < s.length(); i++) {
      if (s.charAt(i) == '\\') {
        i++;
      } else if (s.startsWith(close, i)) {
        return i;
      }
    }
    return -1;
  }

  private static boolean adjacent(Token a, Token b) {
    return a.end == b.start;
  }

  /** Joins the token pieces the engine leaves apart. */
  private static List<Token> join(List<Token> in) {
    List<Token> out = new ArrayList<>();
    for (int i = 0; i < in.size(); i++) {
      Token t = in.get(i);
      Token n = i + 1 < in.size() ? in.get(i + 1) : null;
      Token n2 = i + 2 < in.size() ? in.get(i + 2) : null;
      Token n3 = i + 3 < in.size() ? in.get(i + 3) : null;
      if (t.sym == YASSByteCodes.RESERVED && t.word.matches("\\d+(\\.\\d+)?[eE][+-]?\\d+|\\d+\\.\\d+")) {
        t.sym = YASSByteCodes.DOUBLE;
      } else if ((t.sym == YASSByteCodes.INT || t.sym == YASSByteCodes.DOUBLE) && n != null && adjacent(t, n)
          && n.sym == YASSByteCodes.IDENTIFIER) {
        if (n.word.matches("[eE]\\d+")) {
          merge(t, n, YASSByteCodes.DOUBLE);
          i++;
        } else if (n.word.matches("[eE]") && n2 != null && n3 != null && adjacent(n, n2) && adjacent(n2, n3)
            && (n2.word.equals("-") || n2.word.equals("+")) && n3.sym == YASSByteCodes.INT) {
          merge(t, n, YASSByteCodes.DOUBLE);
          merge(t, n2, YASSByteCodes.DOUBLE);
          merge(t, n3, YASSByteCodes.DOUBLE);
          i += 3;
        }
      } else if (n != null && adjacent(t, n) && n.sym == YASSByteCodes.ASSIGN
          && t.word.length() == 1 && "+-*/^%&".contains(t.word)) {
        merge(t, n, YASSByteCodes.ASSIGN);
        i++;
      } else if (n != null && adjacent(t, n) && t.sym == YASSByteCodes.NEQUAL && n.sym == YASSByteCodes.ASSIGN) {
        merge(t, n, YASSByteCodes.EXACTLY_NEQUAL);
        i++;
      } else if (n != null && n2 != null && t.sym == YASSByteCodes.DOT && adjacent(t, n) && adjacent(n, n2)
          && n.sym == YASSByteCodes.DOT && n2.sym == YASSByteCodes.DOT) {
        merge(t, n, YASSByteCodes.RESERVED);
        merge(t, n2, YASSByteCodes.RESERVED);
        i += 2;
      } else if (t.word.equals("**")) {
        t.sym = YASSByteCodes.CIRCUMFLEX;
      }
      out.add(t);
    }
    return out;
  }

  private static void merge(Token t, Token n, byte sym) {
    t.word = t.word + n.word;
    t.end = n.end;
    t.sym = sym;
  }
}
