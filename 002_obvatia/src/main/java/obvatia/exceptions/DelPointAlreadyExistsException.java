package obvatia.exceptions;

/**
 * Thrown when a delivery point that should be created already exists.
 */
public class DelPointAlreadyExistsException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public DelPointAlreadyExistsException() {
        super();
    }

    public DelPointAlreadyExistsException(String message) {
        super(message);
    }

    /**
     * Passes both texts to ServerArchipelException unchanged.
     */
    public DelPointAlreadyExistsException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
