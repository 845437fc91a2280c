/*
 * Exposes a script-level parser object whose native methods drive a ZenithParsingEngine over text
 * the script supplies. set_tokens stores a map from words to numeric codes, and the inner
 * SimpleTokeniser consults that map on each lookup. read builds a fresh engine over a string, and
 * load does the same over a UTF-8 file. parse then advances the engine by one symbol and wraps its
 * code and current word in a new ParseValueObject, while has_next peeks ahead. The engine and
 * token map are shared fields, so read or load must run before parse or has_next, and each call to
 * either discards the previous engine and its position.
 */
package solnotra.zpe.core.objects;

import solnotra.FileHelperFunctions;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * This is the object that handles the ZenithParser
 *
 * @see ZenithParsingEngine
 */
public class ParserObject extends ZPEStructure {

    private static final long serialVersionUID = 1194414315008940360L;
    /**
     * The parser
     */
    ZenithParsingEngine parser = null;
    /**
     * The token map from which the tokeniser pulls symbols
     */
    ZPEMap tokenMap = null;

    /**
     * The runtime environment
     */
    ZPERuntimeEnvironment runtime;

    /**
     * Creates an instance of ParserObject
     *
     * @param rt     The runtime environment
     * @param parent object
     * @throws ZPERuntimeException if something goes wrong
     */
    public ParserObject(ZPERuntimeEnvironment rt, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(rt, parent, "ParserObject");

        // Kept so that parse can hand the same runtime to every ParseValueObject it creates.
        runtime = rt;

        // These names are the ones a script calls; each maps to one inner command object that
        // reads or replaces the shared parser and tokenMap fields.
        addNativeMethod("set_tokens", new set_tokens_Command());
        addNativeMethod("load", new load_Command());
        addNativeMethod("read", new read_Command());
        addNativeMethod("parse", new parse_Command());
        addNativeMethod("has_next", new has_next_Command());
    }


    /**
     * A tokeniser that looks up byte codes in the token map
     */
    public class SimpleTokeniser implements Tokeniser {

        /**
         * Converts a string to a byte code
         * @param word The word or phrase to tokenise
         * @return The byte code
         */
        @Override
        public byte stringToByteCode(String word) {
            // tokenMap is read from the enclosing ParserObject at each call rather than copied, so
            // lookups use whatever map set_tokens stored most recently, and set_tokens must have
            // run before the first lookup.
            if(tokenMap.containsKey(new ZPEString(word))){
                // The stored number is narrowed to a byte, so values outside -128..127 wrap; for
                // example 300 becomes 44.
                return (byte) ((ZPENumber) tokenMap.get(new ZPEString(word))).intValue();
            }else{
                // Any word that is not a key in the token map gets the code -1.
                return -1;
            }
        }

        @Override
        public String symbolToString(int code) {
            // Every code maps to the empty string; no reverse lookup through tokenMap is done.
            return "";
        }

        @Override
        public String delimiterCharacters() {
            // Only space, carriage return and line feed split words here, although tab and the
            // no-break space appear in the whitespace list below.
            return " \r\n";
        }

        @Override
        public String[] listOfSubsequentCharacters() {
            return new String[0];
        }

        @Override
        public String quoteTypes() {
            return null;
        }

        @Override
        public String[] listOfBoundWords() {
            return new String[0];
        }

        @Override
        public String[] listOfWhitespaces() {
            // The platform line separator is appended, so on systems where it is "\r\n" that entry
            // appears twice.
            return new String[]{" ", "\n", "\r", "\r\n", "\t", "\u00A0", System.lineSeparator()};
        }

        @Override
        public ArrayList<ZPEComment> listOfComments() {
            // A new empty list on each call, so no comment syntax is recognised.
            return new ArrayList<>();
        }
    }


    /**
     * Sets the token map
     */
    class set_tokens_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"token_map"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"list"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // Replaces any earlier map; an argument that is not a ZPEMap fails the cast with a
            // ClassCastException.
            tokenMap = (ZPEMap) parameters.get("token_map");
            // Always reports true, since nothing about the map's contents is checked.
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "set_tokens";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    /**
     * Loads from a file on disk
     */
    class load_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"filename"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            ZPEString filename = (ZPEString) parameters.get("filename");
            try {
                // The whole file is read into one string as UTF-8 before a new engine is built
                // over it.
                parser = new ZenithParsingEngine(FileHelperFunctions.readFileAsString(filename.toString(), "utf-8"), false, new SimpleTokeniser());
            } catch (IOException e) {
                // On a read error the assignment above never happens, so any engine built by an
                // earlier read or load stays in place.
                ZPECore.printWarning("File could not be loaded into ZenithParser.");
                return new ZPEBoolean(false);
            }
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            // Needs level 4 because it reaches the file system, while every other method here
            // needs level 0.
            return 4;
        }

        @Override
        public String getName() {
            return "load";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    /**
     * The read function
     */
    class read_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"text"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            ZPEString text = (ZPEString) parameters.get("text");

            // Builds a new engine over the script's string and drops the old one, so parsing
            // restarts from the start of this text.
            parser = new ZenithParsingEngine(text.toString(), false, new SimpleTokeniser());
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "read";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    /**
     * Reads the next token into a ParseValueObject object for the program to use
     */
    class parse_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {

            // A new result object is made on each call, with the calling object as its parent, so
            // earlier results keep their own values.
            ParseValueObject parseValue = new ParseValueObject(runtime, parent);
            // Consumes one symbol; a word missing from the token map arrives here as -1 from
            // SimpleTokeniser.
            parseValue.byteCode = new ZPENumber(Byte.valueOf(parser.getNextSymbol()));
            // Read only after the parser has advanced, so the text is taken from the same step as
            // the code above.
            parseValue.text = new ZPEString(parser.getCurrentWord());

            return parseValue;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "parse";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{OBJECT_TYPE};
        }
    }

    /**
     * Checks if there are more tokens to be found from the parser
     */
    class has_next_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {

            // Needs parser to be set by read or load. Looks at the next symbol, which is -2 at the end.
            return new ZPEBoolean(parser.peekAhead() != -2);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "has_next";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    /**
     * The object for when a parse is done, gives a byte code and plain text value
     */
    static public class ParseValueObject extends ZPEStructure {


        private static final long serialVersionUID = 1194414315008940360L;
        /**
         * The byte code
         */
        ZPENumber byteCode;
        /**
         * The plain text value
         */
        ZPEString text;

        /**
         * Creates an instance of ParseValueObject
         *
         * @param rt     The runtime environment
         * @param parent The parent object
         */
        protected ParseValueObject(ZPERuntimeEnvironment rt, ZPEPropertyWrapper parent) {
            // Fields start unset; parse assigns byteCode and text directly after construction.
            super(rt, parent, "ParseValueObject");

            addNativeMethod("bytecode", new bytecode_Command());
            addNativeMethod("text", new text_Command());
        }

        @Override
        public String toString() {
            // With code 5 and text "if" this gives {bytecode : 5, text : if}.
            return "{bytecode : " + byteCode + ", text : " + text + "}";
        }

        /**
         * Gets the byte code
         */
        class bytecode_Command implements ZPEObjectNativeMethod {

            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                // Returns the same ZPENumber instance parse stored, not a copy.
                return byteCode;
            }

            @Override
            public int getRequiredPermissionLevel() {
                return 0;
            }

            @Override
            public String getName() {
                return "bytecode";
            }

            @Override
            public byte[] returnTypes() {
                return new byte[]{NUMBER_TYPE};
            }
        }

        /**
         * Gets the text
         */
        class text_Command implements ZPEObjectNativeMethod {

            @Override
            public String[] getParameterNames() {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                // Returns the ZPEString parse stored when this object was created.
                return text;
            }

            @Override
            public int getRequiredPermissionLevel() {
                return 0;
            }

            @Override
            public String getName() {
                return "text";
            }

            @Override
            public byte[] returnTypes() {
                return new byte[]{STRING_TYPE};
            }
        }
    }

}
