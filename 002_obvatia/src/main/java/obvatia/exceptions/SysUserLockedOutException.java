package obvatia.exceptions;

/**
 * Thrown at login when the system user is locked out after failed attempts.
 */
public class SysUserLockedOutException extends ServerArchipelException {

    /**
     * Fixed so serialized instances sent to the client stay compatible across builds of this
     * class.
     */
    private static final long serialVersionUID = 1L;

    public SysUserLockedOutException() {
        super();
    }

    public SysUserLockedOutException(String message) {
        super(message);
    }

    public SysUserLockedOutException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
