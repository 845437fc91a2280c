package solnotra.zpe.parser;

import java.util.ArrayList;

/**
 * The words, symbols and comment forms of a language, as the parsing engine reads them.
 */
public interface Tokeniser {
  /**
   * The byte code of a word.
   */
  byte stringToByteCode(String word);

  /**
   * The text of a byte code.
   */
  String symbolToString(int code);

  /**
   * Characters that end a word and are words of their own.
   */
  String delimiterCharacters();

  /**
   * Symbols of more than one character, such as ==.
   */
  String[] listOfSubsequentCharacters();

  /**
   * Characters that open and close a string, or null for none.
   */
  String quoteTypes();

  /**
   * The strings that separate words.
   */
  String[] listOfWhitespaces();

  /**
   * Words that are bound to the word after them.
   */
  String[] listOfBoundWords();

  /**
   * The comment forms, or null or empty for none.
   */
  ArrayList<ZPEComment> listOfComments();
}
