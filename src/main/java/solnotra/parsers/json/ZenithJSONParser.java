package solnotra.parsers.json;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.Map;

/**
 * Converts JSON text to ZPE values and back. Objects become ZPEMaps keyed by ZPEString, arrays
 * ZPELists, strings ZPEStrings, numbers ZPENumbers (whole numbers held as Long), true and false
 * ZPEBooleans and null the Undefined value.
 */
public class ZenithJSONParser {

    private String text;
    /**
     * text and pos hold the state of the current decode, which is why jsonDecode is synchronized.
     */
    private int pos;

    public ZenithJSONParser() {
    }

    /**
     * Decodes JSON text on a fresh parser.
     */
    public static ZPEType json_decode(String json) throws MalformedJSONException {
        return new ZenithJSONParser().jsonDecode(json, false);
    }

    /**
     * Decodes one JSON value; anything but whitespace after it is an error. engineTypes is accepted
     * for the callers, which all pass false; both settings give the same ZPE types. Synchronized, as
     * callers share one parser between threads.
     */
    public synchronized ZPEType jsonDecode(String json, boolean engineTypes) throws MalformedJSONException {
        if (json == null) {
            throw new MalformedJSONException("ZenithJSONParser: No JSON text given.");
        }
        text = json;
        pos = 0;
        // Whitespace around the value is skipped; "1 2" fails with "Unexpected text after the
        // value at position 2."
        ZPEType value = readValue();
        skipWhitespace();
        if (pos < text.length()) {
            throw error("Unexpected text after the value");
        }
        return value;
    }

    /**
     * Encodes a ZPE value, a Java map or collection, a string, number or boolean as JSON text.
     * Anything else, objects included, is written as the string of its toString.
     */
    public String jsonEncode(Object value) {
        StringBuilder out = new StringBuilder();
        encode(value, out);
        return out.toString();
    }

    private void encode(Object value, StringBuilder out) {
        if (value == null || value instanceof Undefined) {
            out.append("null");
        } else if (value instanceof ZPEString || value instanceof CharSequence || value instanceof Character) {
            quote(value.toString(), out);
        } else if (value instanceof ZPENumber || value instanceof Number) {
            // Plain Numbers are wrapped so both kinds are written through ZPENumber's text.
            ZPENumber n = value instanceof ZPENumber ? (ZPENumber) value : new ZPENumber((Number) value);
            double d = n.doubleValue();
            // NaN and infinities have no JSON form and are written as null, which decodes to
            // Undefined.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                out.append("null");
            } else {
                out.append(n);
            }
        } else if (value instanceof ZPEBoolean || value instanceof Boolean) {
            out.append(value.toString());
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                // Keys are written through String.valueOf, so a null key becomes "null".
                quote(String.valueOf(e.getKey()), out);
                out.append(':');
                encode(e.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof Iterable && !(value instanceof ZPEObject)) {
            out.append('[');
            boolean first = true;
            for (Object o : (Iterable<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                encode(o, out);
            }
            out.append(']');
        } else {
            quote(value.toString(), out);
        }
    }

    /**
     * Control characters without a short escape are written as a four-hex-digit unicode escape,
     * char 1 as 0001; '/' and non-ASCII text are written unescaped.
     */
    private static void quote(String s, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }

    private MalformedJSONException error(String message) {
        return new MalformedJSONException("ZenithJSONParser: " + message + " at position " + pos + ".");
    }

    private void skipWhitespace() {
        // Any character Character.isWhitespace accepts is skipped, form feed included.
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Reads the value starting at the next non-whitespace character and leaves pos just past it.
     */
    private ZPEType readValue() throws MalformedJSONException {
        skipWhitespace();
        if (pos >= text.length()) {
            throw error("Unexpected end of input");
        }
        char c = text.charAt(pos);
        switch (c) {
            case '{' -> {
                return readObject();
            }
            case '[' -> {
                return readArray();
            }
            case '"' -> {
                return new ZPEString(readString());
            }
            default -> {
                // Any sign or digit goes to readNumber, which rejects what cannot be parsed.
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return readNumber();
                }
                // Literals match by prefix: in "trueX" true is read and X is left for the caller's
                // next check to reject.
                if (text.startsWith("true", pos)) {
                    pos += 4;
                    return new ZPEBoolean(true);
                }
                if (text.startsWith("false", pos)) {
                    pos += 5;
                    return new ZPEBoolean(false);
                }
                if (text.startsWith("null", pos)) {
                    pos += 4;
                    return Undefined.getInstance();
                }
                throw error("Unexpected character '" + c + "'");
            }
        }
    }

    private ZPEMap readObject() throws MalformedJSONException {
        ZPEMap map = new ZPEMap();
        pos++;
        skipWhitespace();
        if (pos < text.length() && text.charAt(pos) == '}') {
            pos++;
            return map;
        }
        while (true) {
            skipWhitespace();
            // Keys must be double-quoted; a trailing comma, as in {"a":1,}, fails here.
            if (pos >= text.length() || text.charAt(pos) != '"') {
                throw error("Expected a string key");
            }
            String key = readString();
            skipWhitespace();
            if (pos >= text.length() || text.charAt(pos) != ':') {
                throw error("Expected ':'");
            }
            pos++;
            map.put(new ZPEString(key), readValue());
            skipWhitespace();
            if (pos < text.length() && text.charAt(pos) == ',') {
                pos++;
            } else if (pos < text.length() && text.charAt(pos) == '}') {
                pos++;
                return map;
            } else {
                throw error("Expected ',' or '}'");
            }
        }
    }

    private ZPEList readArray() throws MalformedJSONException {
        ZPEList list = new ZPEList();
        pos++;
        skipWhitespace();
        if (pos < text.length() && text.charAt(pos) == ']') {
            pos++;
            return list;
        }
        while (true) {
            // A trailing comma, as in [1,], fails in readValue with "Unexpected character ']'".
            list.add(readValue());
            skipWhitespace();
            if (pos < text.length() && text.charAt(pos) == ',') {
                pos++;
            } else if (pos < text.length() && text.charAt(pos) == ']') {
                pos++;
                return list;
            } else {
                throw error("Expected ',' or ']'");
            }
        }
    }

    private String readString() throws MalformedJSONException {
        StringBuilder out = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            // Characters other than quote and backslash, raw line breaks included, are copied as
            // is.
            char c = text.charAt(pos++);
            if (c == '"') {
                return out.toString();
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            // A backslash ending the text falls through to "Unterminated string".
            if (pos >= text.length()) {
                break;
            }
            char e = text.charAt(pos++);
            switch (e) {
                case '"', '\\', '/' -> out.append(e);
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    if (pos + 4 > text.length()) {
                        throw error("Incomplete unicode escape");
                    }
                    try {
                        // Each escape gives one UTF-16 unit, so a surrogate pair written as two
                        // escapes (d83d, de00) joins into one character.
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("Bad unicode escape");
                    }
                    pos += 4;
                }
                default -> throw error("Bad escape '\\" + e + "'");
            }
        }
        throw error("Unterminated string");
    }

    /**
     * Collects sign, digits, '.', 'e', 'E' and exponent signs, then lets Long or Double parsing
     * decide; "1.2.3", "1e" or a lone "-" end as "Bad number".
     */
    private ZPENumber readNumber() throws MalformedJSONException {
        int start = pos;
        if (text.charAt(pos) == '-') {
            pos++;
        }
        // A sign is accepted only after '.', 'e' or 'E' has made the number non-whole, as in
        // "1e-5".
        boolean whole = true;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c >= '0' && c <= '9') {
                pos++;
            } else if (c == '.' || c == 'e' || c == 'E' || ((c == '+' || c == '-') && !whole)) {
                whole = false;
                pos++;
            } else {
                break;
            }
        }
        String number = text.substring(start, pos);
        try {
            // Whole numbers beyond long range, such as 9223372036854775808, fall back to double
            // and lose exactness; leading zeros are accepted, so "007" reads as 7.
            if (whole) {
                try {
                    return new ZPENumber(Long.parseLong(number));
                } catch (NumberFormatException ex) {
                    // A failure here reaches the outer catch and becomes "Bad number".
                    return new ZPENumber(Double.parseDouble(number));
                }
            }
            return new ZPENumber(Double.parseDouble(number));
        } catch (NumberFormatException ex) {
            throw error("Bad number '" + number + "'");
        }
    }
}
