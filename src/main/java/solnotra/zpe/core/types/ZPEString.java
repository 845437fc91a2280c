/*
 * Holds a mutable text value for the ZPE engine and exposes it to scripts through named reference
 * methods. runNative looks up the call node's id in the static methods table and runs the matching
 * handler with this string as the caller. It leaves the handler's result in returnValue and
 * returns the string itself. Handlers such as append, prepend and cut change the shared value
 * field in place, while get, length, empty and dump only read it. Character reads through charAt
 * and getIndex shift indexes down by one when the base-1 option is on, and iteration yields one
 * single-character string per character.
 */
package solnotra.zpe.core.types;

import solnotra.HelperFunctions;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEIndexableElement;
import solnotra.zpe.core.interfaces.ZPEReferenceMethod;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The ZPEString class is a replacement for the usual Java String class for the ZPE engine.
 */
public class ZPEString extends ZPEMemberType implements Iterable, Comparable, Serializable, ZPEIndexableElement {

    private static final long serialVersionUID = -3248684484655054377L;

    /**
     * Returns this string rather than the handler's result, so callers read the outcome from
     * returnValue; nodes of any type other than IDENTIFIER leave returnValue unchanged.
     */
    @Override
    protected ZPEMemberType runNative(IAST node, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt, IncorrectDataTypeException, InternalException {
        // an IDENTIFIER node is a reference method call
        if (node.type == IDENTIFIER) {

            ZPEStaticRefMethod fn = ZPEString.methods.get(node.id);
            if (fn != null) {
                this.returnValue = fn.call(this, arguments);
            } else {
                // A name missing from the table yields UNDEFINED and a printed warning instead of
                // an exception.
                ZPECore.printWarning("The reference function call to `" + node.id + "` led to an undefined path because it is disabled by the system properties.");
                this.returnValue = ZPECore.UNDEFINED;
            }
        }
        return this;
    }



    /**
     * The actual value of the string in a Java String.
     */
    String value = "";

    /**
     * Shared by every ZPEString and filled once in the static block, so every instance offers the
     * same names, and lookup by HashMap key is case-sensitive.
     */
    private final static Map<String, ZPEStaticRefMethod> methods;


    /**
     * The reference methods available on strings, looked up by name.
     */
    static {
        methods = new HashMap<>();
        methods.put("get", ZPEString.get_Command::MainMethod);
        methods.put("append", ZPEString.append_Command::MainMethod);
        methods.put("prepend", ZPEString.prepend_Command::MainMethod);
        methods.put("cut", ZPEString.cut_Command::MainMethod);
        methods.put("length", ZPEString.length_Command::MainMethod);
        methods.put("empty", ZPEString.empty_Command::MainMethod);
        methods.put("dump", dump_Command::MainMethod);
        methods.put("to_string", ZPEString::toString_Command);
    }

    /**
     * A constructor which takes a single character and creates a string based off it.
     */
    public ZPEString(char s) {
        // Concatenating with an empty string turns the char into a one-character String.
        value = s + "";
    }

    public ZPEString(String v) {
        this.value = v;
    }

    /**
     * Shares the source's backing String; since Java Strings are immutable, a later change to
     * either object replaces only its own field and does not reach the other.
     */
    public ZPEString(ZPEString v) {
        this.value = v.value;
    }

    public ZPEType copyOfMe() {
        return new ZPEString(this);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /**
     * Returns the length of the string.
     */
    public int length() {
        return value.length();
    }

    /**
     * Returns a character at any given index.
     */
    public char charAt(int i) {
        // With the base-1 option on, position 1 is the first character: on "abc", charAt(1) gives
        // 'a', and with the option off it gives 'b'.
        if (ZPEInstance.getOptionBase1Property()) {
            i -= 1;
        }
        return value.charAt(i);
    }

    /**
     * Applies the same shift as charAt(int), to the value taken from intValue.
     */
    public char charAt(ZPENumber i) {
        int index = i.intValue();
        if (ZPEInstance.getOptionBase1Property()) {
            index -= 1;
        }
        return value.charAt(index);
    }

    /**
     * Unlike charAt, start and end are zero-based here whatever the base-1 option says.
     */
    public CharSequence subSequence(int start, int end) {
        return this.value.subSequence(start, end);
    }

    /**
     * Sets the private backing string.
     */
    public void set(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    static class get_Command implements ZPEReferenceMethod {

        public static ZPEType MainMethod(ZPEMemberType caller, ZPEType[] arguments) {

            // "any" is checked before the argument is parsed. Explicit indexes follow the base-1
            // option.
            int index;
            if (!arguments[0].toString().equalsIgnoreCase("any")) {
                index = HelperFunctions.stringToInteger(arguments[0].toString());
                // For example, get("2") on "abc" yields "b" with base-1 on and "c" with it off.
                if (ZPEInstance.getOptionBase1Property()) {
                    index--;
                }
            } else {
                int max = ((ZPEString) caller).value.length() - 1;
                int min = 0;
                Random rand = new Random();
                // nextInt(max + 1) draws 0 through length - 1, so every position is equally
                // likely; for "abc" that is 0, 1 or 2.
                index = rand.nextInt((max - min) + 1) + min;
            }

            // Wraps the char in a new one-character ZPEString and leaves the caller unchanged.
            return new ZPEString(((ZPEString) caller).value.charAt(index) + "");
        }
    }

    static class append_Command implements ZPEReferenceMethod {

        public static ZPEType MainMethod(ZPEMemberType caller, ZPEType[] arguments) {

            // Uses the argument's toString, so numbers and other types are appended in their text
            // form; the same caller object is returned and changed, so every reference to it sees
            // the new text.
            String append = arguments[0].toString();
            ((ZPEString) caller).value = ((ZPEString) caller).value + append;
            return caller;
        }
    }

    static class prepend_Command implements ZPEReferenceMethod {

        public static ZPEType MainMethod(ZPEMemberType caller, ZPEType[] arguments) {
            // Mirrors append, joining the text on the front instead.
            String prepend = arguments[0].toString();
            ((ZPEString) caller).value = prepend + ((ZPEString) caller).value;
            return caller;
        }
    }

    static class cut_Command implements ZPEReferenceMethod {

        /**
         * Removes the characters from pos1 up to but not including pos2 and returns them, with
         * zero-based positions whatever the base-1 option says; on "hello" with 1 and 3, the
         * caller becomes "hlo" and "el" is returned.
         */
        public static ZPEType MainMethod(ZPEMemberType caller, ZPEType[] arguments) {
            int pos1 = HelperFunctions.stringToInteger(arguments[0].toString());
            int pos2 = HelperFunctions.stringToInteger(arguments[1].toString());
            String nVal = ((ZPEString) caller).value.substring(0, pos1) + ((ZPEString) caller).value.substring(pos2);
            // Reads from the old value before the next line replaces it; reversing the order would
            // cut from the already-shortened text.
            String output = ((ZPEString) caller).value.substring(pos1, pos2);
            ((ZPEString) caller).value = nVal;
            return new ZPEString(output);
        }
    }

    static class length_Command implements ZPEReferenceMethod {

        public static ZPEType MainMethod(ZPEMemberType caller, ZPEType[] arguments) {
            // Counts the UTF-16 units of the Java String.
            return new ZPENumber(((ZPEString) caller).value.length());
        }
    }

    static class empty_Command implements ZPEReferenceMethod {

        public static ZPEType MainMethod(ZPEMemberType caller, ZPEType[] arguments) {

            return new ZPEBoolean(((ZPEString) caller).value.isEmpty());
        }
    }

    static class dump_Command implements ZPEReferenceMethod {

        public static ZPEType MainMethod(ZPEMemberType caller, ZPEType[] arguments) {
            ZPECore.print(((ZPEString) caller).value);
            // Returns null rather than a ZPE value; the printed text is the only effect.
            return null;
        }
    }

    /**
     * Captures the String reference at creation, so append or set calls made during iteration do
     * not change what it yields.
     */
    static class CharacterIterator implements Iterator<ZPEString> {

        private final String str;
        private int pos = 0;

        public CharacterIterator(String str) {
            this.str = str;
        }

        @Override
        public boolean hasNext() {
            return pos < str.length();
        }

        @Override
        public ZPEString next() {
            // Each call builds a fresh one-character ZPEString and advances pos; hasNext must be
            // checked first, because reading past the end throws from String.charAt.
            return new ZPEString(str.charAt(pos++));
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Iterator iterator() {
        return new CharacterIterator(value);
    }

    public ZPEString copy() {
        return new ZPEString(this.value);
    }

    /**
     * Orders digit strings by value without parsing: the shorter string sorts first, so "9" is
     * below "10", and only strings of equal length fall through to the per-character comparison.
     */
    public int compareNumerically(ZPEString v) {

        if (value.length() < v.length()) {
            return -1;
        } else if (value.length() > v.length()) {
            return 1;
        }

        // The lengths are equal by this point, so max is simply their shared length.
        int max = Math.max(value.length(), v.length());

        for (int i = 0; i < max; i++) {
            char left = value.charAt(i);
            char right = v.charAt(i);
            if (left < right) {
                return -1;
            } else if (left > right) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Compares the string form of the given object against this string's value.
     */
    @Override
    public int compareTo(Object o) {
        // Negative when this value sorts before o's text.
        return value.compareTo(o.toString());
    }

    @Override
    public boolean equals(Object obj) {
        // Only another ZPEString can be equal, so a plain Java String with the same text is not
        // (equalsStr covers that case); this agrees with hashCode, which hashes the same text.
        if (!(obj instanceof ZPEString)) {
            return false;
        }
        return obj.toString().equals(value);
    }

    public boolean equalsStr(String str) {
        return str.equals(value);
    }

    @Override
    public Object getIndex(Object i) {
        // Parses the index from its text and goes through charAt, so the base-1 shift applies; the
        // result is a boxed Character, not a ZPEString.
        return charAt(HelperFunctions.stringToInteger(i.toString()));
    }

    /**
     * Factories that do the same as the matching constructors.
     */
    public static ZPEString newStr(String str) {
        return new ZPEString(str);
    }

    public static ZPEString newStr(char str) {
        return new ZPEString(str);
    }
}
