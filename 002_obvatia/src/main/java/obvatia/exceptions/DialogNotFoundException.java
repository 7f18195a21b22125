package obvatia.exceptions;

/**
 * Thrown when a menu entry refers to a dialog that is not defined.
 */
public class DialogNotFoundException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public DialogNotFoundException() {
        super();
    }

    public DialogNotFoundException(String message) {
        super(message);
    }

    /**
     * Passes both texts to ServerArchipelException unchanged.
     */
    public DialogNotFoundException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
