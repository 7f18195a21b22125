package obvatia.bl.session;

/**
 * Thrown when a session setting is changed while the session is locked by a running job.
 */
public class SessionLockedException extends Exception {

    private static final long serialVersionUID = 1L;

    public SessionLockedException() {
        super("The session is locked");
    }

    public SessionLockedException(String message) {
        super(message);
    }
}
