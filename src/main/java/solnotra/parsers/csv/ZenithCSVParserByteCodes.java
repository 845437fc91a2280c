/*
 * Tokeniser rules for CSV text. Each word is classified by testing regular expressions in a fixed
 * order, so INT, DOUBLE, BOOL and STRING are tried before the literal comma and newline checks,
 * and anything unmatched returns -1. Delimiters are the comma and the platform line separator. The
 * double quote is the only quote character and a space the only whitespace. There are no comments,
 * bound words or subsequent characters.
 */
package solnotra.parsers.csv;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;

class ZenithCSVParserByteCodes implements Tokeniser {
    public static final byte INT = 0;
    public static final byte DOUBLE = 1;
    public static final byte BOOL = 2;
    public static final byte STRING = 3;

    public static final byte COMMA = 11;
    public static final byte NEWLINE = 12;

    /**
     * An integer is negative or has no leading zero, so "0" and "007" fail here and are matched as
     * DOUBLE instead.
     */
    static final String VAR_INT = "(((-[0-9]+)|[1-9][0-9]*)(E[0-9]+)?)";
    static final String VAR_DOUBLE = "(-?[0-9]+((\\.)?[0-9]*))(E(-?)[0-9]+)?";
    /**
     * Greedy .* lets a quoted word with inner quotes still count as one STRING.
     */
    static final String VAR_STRING = "(\".*\")";
    static final String VAR_TRUE = "true";
    static final String VAR_FALSE = "false";
    static final String VAR_BOOLEAN = "(" + VAR_TRUE + "|" + VAR_FALSE + ")";

    @Override
    public byte stringToByteCode(String w) {
        // INT is tested first because VAR_DOUBLE also matches every integer: "12" becomes INT,
        // "1.5" and "0" become DOUBLE.
        if (w.matches(VAR_INT)) {
            return INT;
        }
        if (w.matches(VAR_DOUBLE)) {
            return DOUBLE;
        }
        if (w.matches(VAR_BOOLEAN)) {
            return BOOL;
        }
        if (w.matches(VAR_STRING)) {
            return STRING;
        }
        if(w.equals(",")){
            return COMMA;
        }
        // Both line-end characters map to NEWLINE.
        if(w.equals("\r")){
            return NEWLINE;
        }
        if(w.equals("\n")){
            return NEWLINE;
        }
        return -1;
    }

    @Override
    public String symbolToString(int i) {
        // COMMA, NEWLINE and -1 have no name and fall to the default.
        switch (i) {
            case INT -> {
                return "INT";
            }
            case DOUBLE -> {
                return "DOUBLE";
            }
            case BOOL -> {
                return "BOOL";
            }
            case STRING -> {
                return "STRING";
            }
            default -> {
                return "!UNKNOWN!";
            }
        }
    }

    @Override
    public String delimiterCharacters() {
        return "," + System.lineSeparator();
    }

    @Override
    public String[] listOfSubsequentCharacters() {

        return new String[0];
    }

    @Override
    public String quoteTypes() {
        return "\"";
    }

    @Override
    public String[] listOfWhitespaces() {

        return new String[]{" "};
    }

    @Override
    public String[] listOfBoundWords() {

        return new String[0];
    }

    @Override
    public ArrayList<ZPEComment> listOfComments() {
        return new ArrayList<>();
    }
}
