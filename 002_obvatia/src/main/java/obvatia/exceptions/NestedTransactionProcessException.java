/*
 * Checked exception for a nested savepoint transaction that cannot be processed. All three
 * constructors forward directly to ServerArchipelException.
 */
package obvatia.exceptions;

/**
 * Thrown when a nested (savepoint) transaction cannot be processed.
 */
public class NestedTransactionProcessException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public NestedTransactionProcessException() {
        super();
    }

    public NestedTransactionProcessException(String message) {
        super(message);
    }

    /**
     * The inherited toString appends the original message in brackets only when it is non-empty
     * and differs from the message.
     */
    public NestedTransactionProcessException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
