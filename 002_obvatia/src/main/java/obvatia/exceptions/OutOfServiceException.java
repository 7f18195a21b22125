package obvatia.exceptions;

/**
 * Thrown when an item or stock location is out of service and cannot be used.
 */
public class OutOfServiceException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public OutOfServiceException() {
        super();
    }

    public OutOfServiceException(String message) {
        // A business error: without a cause it is logged with no stack trace outside debug mode.
        super(message);
    }

    public OutOfServiceException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
