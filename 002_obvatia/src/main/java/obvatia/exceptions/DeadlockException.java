package obvatia.exceptions;

/**
 * Thrown when the database reports a deadlock (ORA-00060) for the current statement.
 */
public class DeadlockException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public DeadlockException() {
        super();
    }

    public DeadlockException(String message) {
        super(message);
    }

    /**
     * Passes both texts to ServerArchipelException unchanged.
     */
    public DeadlockException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
