package obvatia.exceptions;

/**
 * Thrown by the database update tool when a script cannot be run or logged.
 */
public class DBToolException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public DBToolException() {
        super();
    }

    public DBToolException(String message) {
        super(message);
    }

    /**
     * Passes both texts to ServerArchipelException unchanged.
     */
    public DBToolException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
