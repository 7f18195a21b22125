package obvatia.exceptions;

/**
 * Thrown when a system user does not exist or the password does not match.
 */
public class InvalidSysUserException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public InvalidSysUserException() {
        super();
    }

    /**
     * The original message stays empty here, so toString shows the message alone.
     */
    public InvalidSysUserException(String message) {
        super(message);
    }

    public InvalidSysUserException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
