package obvatia.exceptions;

/**
 * Thrown when the database reports a unique constraint violation (ORA-00001). The message
 * is usually the error code, the original message the database text.
 */
public class UniqueConstrainedException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public UniqueConstrainedException() {
        super();
    }

    public UniqueConstrainedException(String message) {
        super(message);
    }

    /**
     * message usually holds the error code and originalMessage the database text; both go
     * unchanged to ServerArchipelException.
     */
    public UniqueConstrainedException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
