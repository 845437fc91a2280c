package solnotra.zpe.parser.v5;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Zenith parser class.
 * Handles the interaction with the token database (the tokeniser) bound to the instance of the ZPE.
 * <p>
 * The zenith parsing engine helps developers write programming languages
 * and sits on top of the token database.
 */
public class ZenithParsingEngine {

  /**
   * The version of this engine
   */
  public static final String VERSION = "1.5";
  /**
   * The carriage character (CR)
   */
  public static final char CR = '\r';

  /**
   * The line feed character (LF)
   */
  public static final char LF = '\n';

  /**
   * The string of the CRLF pair of line ending characters.
   */
  public static final String CRLF = CR + "" + LF;

  private final Tokeniser tokens;

  /**
   * Translates the backslash escape sequences in a string into the characters they stand for.
   * @param input The string containing escape sequences
   * @return The string with the escape sequences translated
   */
  public static String translateEscapes(String input) {
    StringBuilder output = new StringBuilder();
    boolean escaping = false;

    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      if (escaping) {
        switch (c) {
          case '\\':
            output.append('\\');
            break;
          case '\'':
            output.append('\'');
            break;
          case '"':
            output.append('"');
            break;
          case 'n':
            output.append('\n');
            break; // newline
          case 'r':
            output.append('\r');
            break; // carriage return
          case 't':
            output.append('\t');
            break; // tab
          case 'b':
            output.append('\b');
            break; // backspace
          case 'f':
            output.append('\f');
            break; // form feed
          default:
            // Unknown escape sequence, kept as it is
            output.append('\\').append(c);
            break;
        }
        // Exactly one character follows a backslash, so backslash, backslash, n gives a backslash
        // and then 'n', not a newline.
        escaping = false;
      } else {
        if (c == '\\') {
          escaping = true;
        } else {
          output.append(c);
        }
      }
    }

    if (escaping) {
      // A trailing backslash is appended as it is
      output.append('\\');
    }

    return output.toString();
  }

  private final ArrayList<String> word_list = new ArrayList<>();

  private final ArrayList<Byte> byte_list = new ArrayList<>();

  private final Map<String, String> replaceables = new HashMap<>();

  private String program;

  private byte current_symbol = (byte) -128;

  private String current_word = "";

  private int current_line = 0;

  private byte previous_symbol;

  private int program_counter = 0;

  private final boolean case_insensitive;

  private String whitespaces = "";

  private ArrayList<ZPEComment> comments = new ArrayList<>();

  private boolean ignore_quotes = false;

  private boolean ignoreEscapes = false;

  private static char TAB;
  private static char NL;
  private static char CRR;

  private static int ASCII_ZERO = 0;

  private static int ASCII_NINE = 0;

  /**
   * The Zenith Parsing Engine's constructor
   *
   * @param program_code      The code to parse
   * @param caseInsensitive   Whether to treat the code in a case-insensitive manner
   * @param t                 The tokeniser supplying the token database
   */
  public ZenithParsingEngine(String program_code, boolean caseInsensitive, Tokeniser t) {

    // These are static but set only here, so until an instance exists isNumeric(char) compares
    // against 0 for both bounds.
    TAB = translateEscapes("\t").charAt(0);
    NL = translateEscapes("\n").charAt(0);
    CRR = translateEscapes("\r").charAt(0);

    // The character codes of '0' and '9'.
    ASCII_ZERO = 48;
    ASCII_NINE = 57;

    case_insensitive = caseInsensitive;

    tokens = t;

    // Without a list from the tokeniser the empty default stays and no comments are recognised.
    if(tokens.listOfComments() != null){
      comments = tokens.listOfComments();
    }

    program = program_code;
  }

  /**
   * The main method for the ZPE. Prints the version of the engine.
   * @param args  Unused args listing
   */
  public static void main(String[] args) {
    System.out.println("Zenith Parsing Engine version " + VERSION + " copyright (c) Sam Placeholder 2017 - 2024");
  }

  private static boolean isNumeric(char c_s) {
    if (c_s >= ASCII_ZERO && c_s <= ASCII_NINE) {
      return true;
    }
    return false;
  }

  private static boolean isNumeric(Object s) {
    if (s == null) {
      return false;
    }
    // Matches "-2", "3.14" and "1.5E-3"; ".5", "+1" and "1e3" do not match.
    return s.toString().matches("(-)?[0-9]+(\\.[0-9]+)?(E(-?)[0-9]+)?");
  }

  /**
   * Instructs the parser to ignore quotes, thereby enabling them to be returned
   *
   * @param v Whether to ignore quotes
   */
  public void ignoreQuotes(boolean v) {
    ignore_quotes = v;
  }

  /**
   * Skips the current symbol if it matches the given symbol
   *
   * @param s The symbol to check for and skip
   */
  public void skipSymbol(byte s) {
    // Advances only on a match; otherwise nothing changes.
    if (getCurrentSymbol() == s) {
      getNextSymbol();
    }
  }

  /**
   * Snapshot of one token read ahead, with the counter just past it and the whitespace before it,
   * so getNextSymbol can commit it without reading it again.
   */
  private static class PeekToken {
    final String word;
    final byte symbol;
    final int nextProgramCounter;
    final byte previousSymbol;
    final int currentLine;
    final String whitespaces;

    PeekToken(String word, byte symbol, int nextPc, byte prev, int line, String ws) {
      this.word = word;
      this.symbol = symbol;
      this.nextProgramCounter = nextPc;
      this.previousSymbol = prev;
      this.currentLine = line;
      this.whitespaces = ws;
    }
  }

  private final LinkedList<PeekToken> lookaheadBuffer = new LinkedList<>();

  /**
   * Gets the program up to the current program counter and returns it.
   *
   * @param point Unused; the program counter is used instead
   * @return The string of the program up to the program counter
   */
  public String getProgramTo(int point) throws IndexOutOfBoundsException {
    try {
      // point is ignored; the exception is rethrown with the same message.
      return program.substring(0, program_counter);
    } catch (IndexOutOfBoundsException e) {
      throw new IndexOutOfBoundsException(e.getMessage());
    }
  }

  /**
   * Gets the value of a byte code by passing in a string containing the word to match the code to
   *
   * @param s The word to look for
   * @return The byte code of the word
   */
  public byte stringToByte(String s) {
    return tokens.stringToByteCode(s);
  }

  /**
   * Inserts a program into the the program that is pending to be read (that is, from the current point in the program)
   *
   * @param p The program text to insert into the program at the point of the program counter
   */

  public void insertProgramAtCounter(String p) {
    String start = program.substring(0, program_counter);
    String end = program.substring(program_counter);
    // Buffered peeks were read from the old text, so they are dropped.
    lookaheadBuffer.clear();
    peekProgramCounter = -1;
    program = start + p + end;

  }

  /**
   * Gets the program so far
   *
   * @return The program up to the program counter
   */

  public String getProgram_so_far() {
    return program.substring(0, program_counter);
  }

  /**
   * Returns the array list of byte codes encountered by the parser
   *
   * @return The byte codes encountered so far
   */

  public ArrayList<Byte> getByteList() {
    return byte_list;
  }

  /**
   * Returns the array list of words encountered by the parser.
   *
   * @return The words encountered so far
   */
  public ArrayList<String> getWordList() {
    return word_list;
  }

  /**
   * Returns the program being parsed by the parser instance.
   *
   * @return The program being parsed
   */
  public String getProgram() {
    return program;
  }

  /**
   * Sets the program to be parsed
   *
   * @param p The program to parse
   */
  public void setProgram(String p) {
    program = p;
  }

  /**
   * Returns the program counter. The program counter is the value representing
   * the current point in the string that is being parsed.
   */
  public int getProgramCounter() {
    return program_counter;
  }

  /**
   * Returns the current symbol.
   */
  public byte getCurrentSymbol() {
    return current_symbol;
  }

  /**
   * Sets the current symbol. Typically used for replacing a NEW or UNKNOWN symbol with a known one.
   */
  public void setCurrentSymbol(byte s) {
    current_symbol = s;
  }

  /**
   * Returns the current line number. The current line number is calculated
   * based on the number of line termination characters the current program has
   */
  public int getCurrentLine() {
    // Counting starts at 1, and split drops trailing empty strings, so a newline counts only once
    // text follows it: after "a\n" this gives 1, after "a\nb" it gives 2.
    return program.substring(0, program_counter).split("\n").length;
  }

  /**
   * This method adds a word to be replaced when encountered by the parser.
   *
   * @param n The name of the constant to add
   * @param v The value of the constant
   */
  public void addConstant(String n, String v) {
    replaceables.put(n, v);
  }

  /**
   * Returns a <tt>String</tt> containing only the whitespaces that surrounded
   * the previously encountered word
   */
  public String getWhitespace() {
    return whitespaces;
  }

  /**
   * Return the next character in the string being examined. It is advised to
   * use this with caution as it only looks at the next character from the
   * program counter.
   * This increases the program counter by one.
   *
   * @return The next character in the program
   */
  public char getNextChar() {
    // Moves first, so this returns the character after the current one; charAt throws past the
    // end.
    program_counter++;
    return program.charAt(program_counter);
  }

  /**
   * Parse the current program up to the byte code specified in the method and
   * return a String containing the code
   *
   * @param symb The byte code to stop at
   * @return A String containing the program up to the byte code
   */
  public String parseTo(byte symb) {
    StringBuilder output = new StringBuilder();
    // Reads with next directly, so the words gathered here are not added to word_list or
    // byte_list. The stop symbol is consumed but not included.
    while ((current_symbol = next(false)) != -2) {
      if (current_symbol == symb) {
        break;
      } else {
        output.append(whitespaces).append(current_word);
      }
    }
    return output.toString();
  }

  /**
   * Returns a <tt>String</tt> containing the last word encountered by the
   * parser. Quotes are stripped from the program text.
   *
   * @return the last word encountered by the parser
   */
  public String getCurrentWord() {
    return getCurrentWord(true);
  }

  /**
   * Sets the last word encountered by the parser.
   * @param s   The string to set the current word as.
   */
  public void setCurrentWord(String s) {
    current_word = s;
  }

  /**
   * Returns a <tt>String</tt> containing the last word encountered by the
   * parser. If strip_quotes is <tt>true</tt>, it strip the quotation mark symbols
   * from the current word.
   *
   * @param strip_quotes whether to remove quotation symbols from the current word
   * @return the last word encountered by the parser
   */

  public String getCurrentWord(boolean strip_quotes) {
    String s = current_word;
    if (strip_quotes && s != null && !s.isEmpty()) {
      char currChar = s.charAt(0);
      if (tokens.quoteTypes() != null && tokens.quoteTypes().contains(currChar + "")) {
        s = s.substring(1);
        if (s.charAt(s.length() - 1) == currChar) {
          s = s.substring(0, s.length() - 1);
        }
      }
    }
    // The lookup uses the word after quotes are removed, and a hit overwrites current_word so
    // later calls return the value directly.
    if (replaceables.containsKey(s)) {
      current_word = replaceables.get(s);
      s = current_word;
    }
    return s;
  }

  /**
   * Check whether the parser can continue parsing, that is, whether the current symbol is set to
   * -2 (TERM)
   *
   * @return true if there is a symbol to parse; false if there isn't
   */
  public boolean hasNext() {
    // The starting value of -128 keeps this true before the first read.
    return current_symbol != -2;
  }

  /**
   * This method adds symbols to the array of symbols to be used for lookahead operations and debugging.
   */
  private void addSymbolsToArray() {
    word_list.add(current_word);
    byte_list.add(current_symbol);
  }

  int peekProgramCounter = 0;

  // Reads tokens ahead into the lookahead buffer until it holds n, restoring the parser state after each read
  private void fillLookahead(int n) {
    // -1 means no peek since the last commit, so reading ahead starts from the real counter;
    // otherwise it continues where the last peeked token ended, so each pass adds exactly the next
    // unread token.
    if(peekProgramCounter == -1){
      peekProgramCounter = program_counter;
    }
    while (lookaheadBuffer.size() < n) {
      int tempPc = program_counter;
      byte curSymb = current_symbol;
      byte curPrevSymb = previous_symbol;
      int cline = current_line;
      String curWord = current_word;
      String cWhitespace = whitespaces;
      program_counter = peekProgramCounter;
      byte sym = next(true);
      int afterPeekPc = program_counter;
      lookaheadBuffer.add(new PeekToken(current_word,sym,afterPeekPc,curSymb,cline,whitespaces));
      peekProgramCounter = afterPeekPc;
      // Every field next() overwrites is put back, which is what keeps peeking free of side
      // effects on the parser's visible state.
      program_counter = tempPc;
      current_symbol = curSymb;
      previous_symbol = curPrevSymb;
      current_word = curWord;
      current_line = cline;
      whitespaces = cWhitespace;
    }
  }

  /**
   * Returns the next byte code the parser will encounter. Does not change the
   * state of the parser
   *
   * @return The next symbol found
   */
  public byte peekAhead() {
    return peekAhead(1);
  }

  /**
   * Returns the nth next symbol the parser will encounter. Does not change the state of the parser.
   *
   * @param n     the number of steps ahead to peek
   * @return      the value of the nth symbol ahead
   */
  public byte peekAhead(int n) {
    // n counts from 1; peekAhead(0) reaches get(-1), which LinkedList rejects. Peeking 3 after
    // peeking 1 reuses the first buffered token and reads two more.
    fillLookahead(n);
    return lookaheadBuffer.get(n - 1).symbol;
  }

  public String peekAheadWord(int n) {
    fillLookahead(n);
    return lookaheadBuffer.get(n - 1).word;
  }

  /**
   * This method returns the next found symbol in a string.
   *
   * @return the next found symbol in the string
   */
  public byte getNextSymbol() {
    if (!lookaheadBuffer.isEmpty()) {
      PeekToken pt = lookaheadBuffer.removeFirst();
      program_counter = pt.nextProgramCounter;
      previous_symbol = current_symbol;
      current_word = pt.word;
      current_symbol = pt.symbol;
      current_line = pt.currentLine;
      whitespaces = pt.whitespaces;
    } else {
      // normal non-cached next
      current_symbol = next(false);
    }

    // Only the first buffered token is consumed; the rest are dropped and read again on the next
    // peek, starting from the new counter.
    lookaheadBuffer.clear(); // commit and clear peeks
    peekProgramCounter = -1;
    // Only committed tokens reach word_list and byte_list; peeked tokens never do.
    addSymbolsToArray();
    return current_symbol;
  }

  /**
   * Get the previous symbol.
   *
   * @return the previous symbol.
   */
  public int getPreviousSymbol() { // returns the previous symbol
    return previous_symbol;
  }

  /**
   * Check whether the program counter is pointing at the end of the program.
   *
   * @return true if there is still code left to parse.
   */
  public boolean checkProgramCounter() {
    if (program_counter < program.length()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns -2 at the end of the program or when no word can be read; current_symbol and
   * current_word keep their earlier values in both cases.
   */
  private byte next(boolean peeking) {

    whitespaces = "";

    if (program_counter >= program.length()) {
      return (byte) -2;
    }

    // previous_symbol moves before reading, so it holds the earlier symbol even when this read
    // then finds nothing.
    previous_symbol = current_symbol;

    String word = "";

    word = getNextWord(peeking);

    if (word == null || word.isEmpty()) {
      return (byte) -2;
    }

    current_word = word;

    if (case_insensitive) {
      // Case folding applies only to the lookup; current_word keeps the text as written.
      current_symbol = tokens.stringToByteCode(word.toLowerCase());
    } else {
      current_symbol = tokens.stringToByteCode(word);
    }

    return current_symbol;

  }

  /**
   * Checks whether a word is one of the tokeniser's bound words.
   *
   * @param s The word to check
   * @return true if the word is a bound word
   */
  private boolean isBoundWord(String s) {
    for (String q : tokens.listOfBoundWords()) {
      if (q.equals(s)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only writes to standard error and returns; reading continues with the word.
   */
  private void throwBoundWordError() {
    System.err.println("Zenith Parsing Engine: Bound word exception found at " + program_counter);
  }

  private String getNextWord(boolean peeking) {

    StringBuilder word = new StringBuilder();

    // CHECK FOR COMMENTS
    ZPEComment in_comment = parserIsCommentStart();

    if (in_comment != null) {
      parserEatComments(in_comment);
    }

    // Comments are checked before whitespace because parser_eat_whitespace only looks for a
    // comment after the whitespace it has eaten.
    whitespaces += parser_eat_whitespace();

    if (program_counter >= program.length()) // end of code
    {
      return null;
    }

    char ch = program.charAt(program_counter);
    // A NUL character ends the input just like the end of the program.
    if (ch == '\0') {
      return null;
    }

    while (program_counter < program.length()) {
      ch = program.charAt(program_counter);

      // checks for subsequent character sequences
      for (String s : tokens.listOfSubsequentCharacters()) {
        int end = program_counter + s.length();
        if (end < program.length() && end > program_counter) {
          if (program.substring(program_counter, end).equals(s)) {
            if (!word.toString().isEmpty()) {
              return word.toString();
            }
            program_counter += s.length();

            // A bound word is reported when whitespace directly follows it; the counter is already
            // past the word when isWhitespace looks.
            if (isBoundWord(s) && isWhitespace() != null) {
              throwBoundWordError();
            }
            return s;
          }
        }
      }

      // checks for multi-characters, such as symbols or boolean

      if (program_counter + 1 < program.length()) {
        String double_char = String.valueOf(ch) + program.charAt(program_counter + 1);

        for (String s : tokens.listOfSubsequentCharacters()) {
          if (s.startsWith(double_char)) {
            StringBuilder new_word = new StringBuilder(double_char);
            if (s.length() <= 2) {
              // A pending word is returned first with the counter left on the operator, so the
              // operator becomes the next word.
              if (!word.toString().isEmpty()) {
                return word.toString();
              }
              program_counter += 2;
              return double_char;
            } else {
              int count = 2;
              while (program_counter + count < program.length() && count < s.length()) {
                new_word.append(program.charAt(program_counter + count));
                count++;
                if (new_word.toString().equals(s)) {
                  program_counter += new_word.length();
                  if (!word.toString().isEmpty()) {
                    return word.toString();
                  }
                  return new_word.toString();
                }
              }

              if (isBoundWord(new_word.toString()) && isWhitespace() != null) {
                throwBoundWordError();
              }

              if (new_word.toString().equals(s)) {
                program_counter += new_word.length();
                if (!word.toString().isEmpty()) {
                  return word.toString();
                }
                return new_word.toString();
              }
            }
          }

        }
      }

      // A dot after an all-digit word continues a number: "3.14" is one word, while after "x" the
      // dot goes to the checks below.
      if (ch == '.') { //Handles floating numbers
        boolean allNumeric = word.toString().matches("[0-9]+");
        if (allNumeric) {
          word.append(".");
          program_counter++;
          while (program_counter < program.length()) {
            ch = program.charAt(program_counter);
            if (isNumeric(ch)) {
              word.append(ch);
              program_counter++;
            } else if (ch == 'E') {
              if (program_counter + 1 < program.length()) {
                char chnext = program.charAt(program_counter + 1);
                // E is taken only when E and the next character complete the numeric pattern:
                // "1.5E3" keeps going, "1.5Ex" ends at "1.5". Only E is appended here; the next
                // pass reads the digit.
                if (isNumeric(word.toString() + 'E' + chnext)) {
                  word.append('E');
                  program_counter++;
                } else {
                  return word.toString();
                }
              } else {
                return word.toString();
              }
            } else {
              return word.toString();
            }
          }
          return word.toString();
        }
      }

      // An integer followed by E reads an exponent with an optional minus, so "12E-3" is one word.
      // The first non-digit ends it without being consumed.
      if (ch == 'E' && word.toString().matches("[0-9]+")) { //Handles scientific notation
        word.append("E");
        program_counter++;
        while (program_counter < program.length()) {
          ch = program.charAt(program_counter);
          if (ch == '-') {
            word.append("-");
            if (program_counter + 1 < program.length()) {
              program_counter++;
              ch = program.charAt(program_counter);
            }
          }
          if (isNumeric(ch + "")) {
            word.append(ch);
          } else {
            return word.toString();
          }
          program_counter++;
        }
        return word.toString();
      }

      if (parserIsDelimiterCharacter(ch)) {
        ch = program.charAt(program_counter);
        // A delimiter on its own is a one-character word; after a pending word it is left unread
        // so the next call returns it.
        if (word.toString().isEmpty()) {
          program_counter++;

          if (isBoundWord(ch + "") && isWhitespace() != null) {
            throwBoundWordError();
          }

          return ch + "";
        } else {
          if (isBoundWord(word.toString()) && isWhitespace() != null) {
            throwBoundWordError();
          }

          return word.toString();
        }
      } else if (ignore_quotes == false && parserIsQuote(ch)) {
        if (!word.toString().isEmpty()) {
          return word.toString();
        }
        char firstSymbol = ch;
        // readString stops on the closing quote; the increment below steps over it.
        word = new StringBuilder(readString(firstSymbol));
      } else {
        word.append(ch);
      }
      program_counter++;
    }

    return word.toString();

  }

  /**
   * Sets whether escape characters are ignored when reading strings.
   *
   * @param b Whether to ignore escape characters
   * @return the new setting
   */
  public boolean disableEscapeCharacters(boolean b) {
    ignoreEscapes = b;
    return ignoreEscapes;
  }

  /**
   * The result is always wrapped in double quotes whatever quote opened it, so 'ab' becomes "ab".
   * An unterminated string runs to the end of the program and is still closed.
   */
  private String readString(char quoteSymbol) {

    StringBuilder word = new StringBuilder();
    word.append("\"");

    program_counter++;

    boolean keepReading = true;

    while (program_counter < program.length() && keepReading) {
      if (program.charAt(program_counter) == quoteSymbol) {
        // A quote after one backslash becomes part of the text and reading goes on; after two
        // backslashes one is dropped and the quote ends the string.
        if (word.toString().endsWith("\\") && !ignoreEscapes) {
          if (word.toString().endsWith("\\\\")) {
            word = new StringBuilder(word.substring(0, word.length() - 1));
            keepReading = false;
          } else {
            word = new StringBuilder(word.substring(0, word.length() - 1));
          }
        } else {
          keepReading = false;
        }
      }

      if (keepReading) {
        // n, t and r after a backslash are translated whatever ignoreEscapes holds; any other
        // character is kept along with its backslash.
        if (word.toString().endsWith("\\")) {
          if (program.charAt(program_counter) == 'n') {
            word = new StringBuilder(word.substring(0, word.length() - 1) + NL);
            program_counter++;
          } else if (program.charAt(program_counter) == 't') {
            word = new StringBuilder(word.substring(0, word.length() - 1) + TAB);
            program_counter++;
          } else if (program.charAt(program_counter) == 'r') {
            word = new StringBuilder(word.substring(0, word.length() - 1) + CRR);
            program_counter++;
          } else {
            word.append(program.charAt(program_counter));
            program_counter++;
          }
          continue;
        }

        word.append(program.charAt(program_counter));
        program_counter++;
      }

    }

    word.append("\"");
    return word.toString();
  }

  /**
   * Returns only the whitespace in front of a following comment; the comment and anything eaten
   * after it are consumed but not part of the result.
   */
  private String parser_eat_whitespace() {

    StringBuilder output = new StringBuilder();
    boolean terminate = false;

    while ((program_counter < program.length()) && !terminate) {
      String ws = isWhitespace();

      if (ws == null) {
        terminate = true;
      } else {
        program_counter += ws.length();
        output.append(ws);
      }
    }

    ZPEComment in_comment = parserIsCommentStart();

    if (in_comment != null) {
      parserEatComments(in_comment);
    }

    return output.toString();
  }

  /*
   * This method checks for whitespace characters and returns a string if found
   */
  private String isWhitespace() {

    // The first listed entry that matches is taken, so the order of the whitespace list decides
    // which sequence is eaten in one step.
    for (String t : tokens.listOfWhitespaces()) {
      if (nextWordMatches(t)) {
        return t;
      }
    }

    return null;
  }

  private boolean parserIsQuote(char comp) {
    String c = comp + "";
    if (tokens.quoteTypes() != null && tokens.quoteTypes().contains(c)) {
      return true;
    }
    return false;
  }

  private ZPEComment parserIsCommentStart() {

    for (ZPEComment s : comments) {
      if (program_counter < program.length()) {
        // The first entry whose start matches wins, so a shorter start listed ahead of a longer
        // one with the same prefix hides it. The first-character test avoids a full match at most
        // positions.
        if (program.charAt(program_counter) == s.getStart().charAt(0) && nextWordMatches(s.getStart())) {
          return s;
        }
      }
    }

    return null;
  }

  /**
   * Skips to just past the end marker, then past any whitespace and further comments. With no end
   * marker the rest of the program is consumed.
   */
  private void parserEatComments(ZPEComment comment_type) {

    char searchChar = comment_type.getEnd().charAt(0);

    while (program_counter < program.length()) {

      if ((program.charAt(program_counter) == searchChar)) {
        if (nextWordMatches(comment_type.getEnd())) {
          program_counter += comment_type.getEnd().length();
          parser_eat_whitespace();

          ZPEComment in_comment = parserIsCommentStart();

          if (in_comment != null) {
            parserEatComments(in_comment);
          }
          return;
        }
      }
      program_counter++;
    }

  }

  /**
   * Only characters inside the program are compared, so a match that runs off the end counts: with
   * "ab" left and comp "abc" this returns true, and an empty comp always matches.
   */
  private boolean nextWordMatches(String comp) {
    for (int t = 0; (t + program_counter < program.length()) && (t < comp.length()); t++) {
      if (program.charAt(t + program_counter) != comp.charAt(t)) {
        return false;
      }
    }

    return true;
  }

  private boolean parserIsDelimiterCharacter(char comp) {
    String c = comp + "";
    return tokens.delimiterCharacters().contains(c);
  }

  @Override
  public String toString() {
    return current_symbol + " : " + current_word + " : " + program_counter;
  }

  /**
   * Gets the words encountered so far. All words are stored in an
   * <tt>ArrayList</tt> but this method turns them into a
   * <tt>String</tt> array
   *
   * @return the words encountered so far
   */
  public String[] getWordsSoFar() {

    String[] l = new String[word_list.size()];
    for (int i = 0; i < word_list.size(); i++) {
      l[i] = word_list.get(i);
    }
    return l;
  }
}
