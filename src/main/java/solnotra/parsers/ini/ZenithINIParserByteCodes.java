/*
 * Supplies the Tokeniser rules for INI text: which characters split words, which whitespace and
 * comment forms exist, and which byte code each word gets. stringToByteCode gives codes for
 * brackets, "=" and line breaks and -1 for every other word, and symbolToString turns codes back
 * into names.
 */
package solnotra.parsers.ini;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;

/**
 * The tokens of an INI file: group brackets, "=", line breaks and ; comments. Everything else is a
 * plain word, spaces included, so keys and values may hold spaces.
 */
class ZenithINIParserByteCodes implements Tokeniser {
    public static final byte GROUP_OPEN = 1;
    public static final byte GROUP_CLOSE = 2;
    public static final byte EQUALS = 3;
    public static final byte NEWLINE = 4;

    @Override
    public byte stringToByteCode(String w) {
        switch (w) {
            case "[" -> {
                return GROUP_OPEN;
            }
            case "]" -> {
                return GROUP_CLOSE;
            }
            case "=" -> {
                return EQUALS;
            }
            // Both line-break characters map to NEWLINE, so lines ending in either are read.
            case "\n", "\r" -> {
                return NEWLINE;
            }
            default -> {
                // -1 marks a plain word, which can be a group name, a key or a value.
                return -1;
            }
        }
    }

    @Override
    public String symbolToString(int i) {
        switch (i) {
            case GROUP_OPEN -> {
                return "GROUP_OPEN";
            }
            case GROUP_CLOSE -> {
                return "GROUP_CLOSE";
            }
            case EQUALS -> {
                return "EQUALS";
            }
            case NEWLINE -> {
                return "NEWLINE";
            }
            default -> {
                return "!UNKNOWN!";
            }
        }
    }

    @Override
    public String delimiterCharacters() {
        // Space and tab are not in this list, so "my key" stays a single word.
        return "[]=\r\n";
    }

    @Override
    public String[] listOfSubsequentCharacters() {
        return new String[0];
    }

    @Override
    public String quoteTypes() {
        // No quote characters, so quote marks stay part of a word.
        return null;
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
        ArrayList<ZPEComment> comments = new ArrayList<>();
        // A comment runs from ";" to the end of the line.
        comments.add(new ZPEComment(";", "\n"));
        return comments;
    }
}
