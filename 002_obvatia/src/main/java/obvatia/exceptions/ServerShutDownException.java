package obvatia.exceptions;

/**
 * Thrown at login when the application server is shutting down.
 */
public class ServerShutDownException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public ServerShutDownException() {
        super();
    }

    public ServerShutDownException(String message) {
        super(message);
    }

    public ServerShutDownException(String message, String originalMessage) {
        // handleWithDialog shows the original message on a second line when it differs from the
        // message.
        super(message, originalMessage);
    }

}
