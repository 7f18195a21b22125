package obvatia.exceptions;

/**
 * Thrown at login when the system user is not active.
 */
public class InactiveSysUserException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public InactiveSysUserException() {
        super();
    }

    public InactiveSysUserException(String message) {
        super(message);
    }

    public InactiveSysUserException(String message, String originalMessage) {
        // The base class stores a null original message as an empty string.
        super(message, originalMessage);
    }

}
