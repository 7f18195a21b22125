package obvatia.exceptions;

/**
 * Thrown when a life span period conflicts with an existing one.
 */
public class LifeSpanException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public LifeSpanException() {
        super();
    }

    public LifeSpanException(String message) {
        // Passed through handle unchanged, so the client receives this type and its message.
        super(message);
    }

    public LifeSpanException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
