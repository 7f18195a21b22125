package obvatia.exceptions;

/**
 * Thrown at login when the system user already has an open session.
 */
public class SysUserAlreadyLoggedInException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public SysUserAlreadyLoggedInException() {
        super();
    }

    public SysUserAlreadyLoggedInException(String message) {
        super(message);
    }

    public SysUserAlreadyLoggedInException(String message, String originalMessage) {
        // Passing the same text twice is harmless: toString and the log then show it only once.
        super(message, originalMessage);
    }

}
