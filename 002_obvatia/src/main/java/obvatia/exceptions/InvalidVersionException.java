package obvatia.exceptions;

/**
 * Thrown when a component version (database, resources, jars) does not match the server.
 */
public class InvalidVersionException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public InvalidVersionException() {
        super();
    }

    public InvalidVersionException(String message) {
        super(message);
    }

    /**
     * When both texts are equal, toString and the error log print the text only once.
     */
    public InvalidVersionException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
