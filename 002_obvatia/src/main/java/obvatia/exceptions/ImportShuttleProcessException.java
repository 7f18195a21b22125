package obvatia.exceptions;

/**
 * Thrown when a line of a shuttle import file cannot be processed.
 */
public class ImportShuttleProcessException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    /**
     * This form leaves both the message and the original message as empty strings.
     */
    public ImportShuttleProcessException() {
        super();
    }

    public ImportShuttleProcessException(String message) {
        super(message);
    }

    public ImportShuttleProcessException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
