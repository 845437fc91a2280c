package solnotra.parsers.json;

/**
 * Raised by ZenithJSONParser when the text is not valid JSON.
 */
public class MalformedJSONException extends Exception {
    /**
     * ZenithJSONParser's messages name the parser and the zero-based position.
     */
    public MalformedJSONException(String message) {
        super(message);
    }
}
