package obvatia.exceptions;

/**
 * Thrown at login when the system user must change the password before working.
 */
public class ChangePasswordException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public ChangePasswordException() {
        super();
    }

    public ChangePasswordException(String message) {
        super(message);
    }

    /**
     * The two-argument form passes both texts to ServerArchipelException unchanged.
     */
    public ChangePasswordException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
