/*
 * Supplies the Tokeniser rules for JBML text: delimiters, quote characters, and the byte code for
 * each word. stringToByteCode first checks single punctuation characters exactly, then tests
 * regular expressions for numbers, booleans, strings and identifiers in a fixed order, and returns
 * -1 if nothing matches. symbolToString maps each code back to its name. Unlike the INI rules,
 * space, tab, comma, colon, braces and "+" all split words, and quoted text is recognised, so one
 * value line yields several tokens.
 */
package solnotra.parsers.jbml;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;

/**
 * The tokens of a JBML file: INI-like [group] headers and key = value lines whose values are
 * strings, numbers, booleans, [a, b] lists, {k: v} maps, references to earlier keys and values
 * joined with +.
 */
class ZenithJBMLParserByteCodes implements Tokeniser {
    /**
     * The same bracket codes serve both group headers and lists.
     */
    public static final byte OPEN_BRACKET = 1;
    public static final byte CLOSE_BRACKET = 2;
    public static final byte EQUALS = 3;
    public static final byte NEWLINE = 4;
    public static final byte IDENTIFIER = 5;
    public static final byte INT = 6;
    public static final byte DOUBLE = 7;
    public static final byte STRING = 8;
    public static final byte BOOL = 9;
    public static final byte COMMA = 10;
    public static final byte COLON = 11;
    public static final byte OPEN_BRACE = 12;
    public static final byte CLOSE_BRACE = 13;
    public static final byte CONCAT = 14;

    /**
     * String.matches tests the whole word, so "12a" is not an INT.
     */
    static final String VAR_INT = "-?[0-9]+";
    /**
     * Digits are needed on both sides of the point, with an optional exponent: "1.5" and "-2.0e-3"
     * match, while ".5", "1." and "1e5" do not.
     */
    static final String VAR_DOUBLE = "-?[0-9]+\\.[0-9]+([eE]-?[0-9]+)?";
    /**
     * Any word that starts and ends with a double quote counts as a string.
     */
    static final String VAR_STRING = "(\".*\")";
    static final String VAR_BOOLEAN = "(true|false)";
    static final String VAR_IDENTIFIER = "[A-Za-z_][A-Za-z0-9_]*";

    @Override
    public byte stringToByteCode(String w) {
        switch (w) {
            case "[" -> {
                return OPEN_BRACKET;
            }
            case "]" -> {
                return CLOSE_BRACKET;
            }
            case "=" -> {
                return EQUALS;
            }
            case "\n", "\r" -> {
                return NEWLINE;
            }
            case "," -> {
                return COMMA;
            }
            case ":" -> {
                return COLON;
            }
            case "{" -> {
                return OPEN_BRACE;
            }
            case "}" -> {
                return CLOSE_BRACE;
            }
            case "+" -> {
                return CONCAT;
            }
            // An empty default falls through to the pattern checks below.
            default -> {
            }
        }
        if (w.matches(VAR_INT)) {
            return INT;
        }
        if (w.matches(VAR_DOUBLE)) {
            return DOUBLE;
        }
        // BOOL must be tested before IDENTIFIER because "true" and "false" also match the
        // identifier pattern; "trueish" still becomes IDENTIFIER.
        if (w.matches(VAR_BOOLEAN)) {
            return BOOL;
        }
        if (w.matches(VAR_STRING)) {
            return STRING;
        }
        if (w.matches(VAR_IDENTIFIER)) {
            return IDENTIFIER;
        }
        // Words like "1.", "-x" or "a-b" match no pattern; "-" is not a delimiter, so "a-b" stays
        // one word.
        return -1;
    }

    @Override
    public String symbolToString(int i) {
        switch (i) {
            case OPEN_BRACKET -> {
                return "OPEN_BRACKET";
            }
            case CLOSE_BRACKET -> {
                return "CLOSE_BRACKET";
            }
            case EQUALS -> {
                return "EQUALS";
            }
            case NEWLINE -> {
                return "NEWLINE";
            }
            case IDENTIFIER -> {
                return "IDENTIFIER";
            }
            case INT -> {
                return "INT";
            }
            case DOUBLE -> {
                return "DOUBLE";
            }
            case STRING -> {
                return "STRING";
            }
            case BOOL -> {
                return "BOOL";
            }
            case COMMA -> {
                return "COMMA";
            }
            case COLON -> {
                return "COLON";
            }
            case OPEN_BRACE -> {
                return "OPEN_BRACE";
            }
            case CLOSE_BRACE -> {
                return "CLOSE_BRACE";
            }
            case CONCAT -> {
                return "CONCAT";
            }
            default -> {
                return "!UNKNOWN!";
            }
        }
    }

    @Override
    public String delimiterCharacters() {
        // Because "+" is a delimiter, "a+b" splits into a, +, b, the parts of a concatenation.
        return "[]={},:+ \t\r\n";
    }

    @Override
    public String[] listOfSubsequentCharacters() {
        return new String[0];
    }

    @Override
    public String quoteTypes() {
        // Both double and single quotes keep quoted text, spaces included, together as one word.
        return "\"'";
    }

    @Override
    public String[] listOfWhitespaces() {
        return new String[]{" ", "\t"};
    }

    @Override
    public String[] listOfBoundWords() {
        return new String[0];
    }

    @Override
    public ArrayList<ZPEComment> listOfComments() {
        // JBML defines no comment syntax.
        return new ArrayList<>();
    }
}
