package obvatia.exceptions;

/**
 * Thrown when an invoice run finds more items-in-circulation lines than it may process.
 */
public class TooManySqitemincirculationLinesToProcessException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public TooManySqitemincirculationLinesToProcessException() {
        super();
    }

    public TooManySqitemincirculationLinesToProcessException(String message) {
        // A business error for the user: logged at error level but, lacking a cause, without a
        // stack trace.
        super(message);
    }

    public TooManySqitemincirculationLinesToProcessException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
