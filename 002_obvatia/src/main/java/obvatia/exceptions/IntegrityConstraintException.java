package obvatia.exceptions;

/**
 * Thrown when the database reports a parent or child integrity constraint violation
 * (ORA-02291/ORA-02292). The original message holds the database text with the constraint name.
 */
public class IntegrityConstraintException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public IntegrityConstraintException() {
        super();
    }

    public IntegrityConstraintException(String message) {
        super(message);
    }

    /**
     * ExceptionHandlerServer builds this with "2291" or "2292" as message, so callers can tell
     * parent from child.
     */
    public IntegrityConstraintException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
