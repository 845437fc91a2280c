package solnotra.parsers.jbml;

/**
 * Raised by ZenithJBMLParser when the text breaks the JBML layout.
 */
public class MalformedJBMLException extends Exception {
    /**
     * Carries only a message; no cause is attached.
     */
    public MalformedJBMLException(String message) {
        super(message);
    }
}
