package solnotra.parsers.ini;

/**
 * Raised by ZenithINIParser when a line is not a group header or a key = value pair.
 */
public class MalformedINIException extends Exception {
    /**
     * The message is kept as given; no cause is attached.
     */
    public MalformedINIException(String message) {
        super(message);
    }
}
