package obvatia.bl.session;

/**
 * Thrown when a call arrives for a session that is logged out, expired or unknown to the server.
 */
public class UserDisconnectedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The no-argument form always uses this fixed message; pass a message to say why the session
     * is gone.
     */
    public UserDisconnectedException() {
        super("The user is disconnected");
    }

    public UserDisconnectedException(String message) {
        super(message);
    }
}
