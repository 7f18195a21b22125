package obvatia.bl.session;

import obvatia.exceptions.ServerArchipelException;

/**
 * Thrown when a session setting is changed while the session is locked by a running job.
 */
public class SessionLockedException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    /**
     * As a ServerArchipelException, this is caught by every handler of that type, including those
     * around the ArchipelConsumer/ArchipelFunction calls.
     */
    public SessionLockedException() {
        super("The session is locked");
    }

    public SessionLockedException(String message) {
        super(message);
    }
}
