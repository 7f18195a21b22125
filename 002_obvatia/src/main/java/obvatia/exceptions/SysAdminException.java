package obvatia.exceptions;

/**
 * Thrown at login when the system user is reserved for system administration.
 */
public class SysAdminException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public SysAdminException() {
        super();
    }

    public SysAdminException(String message) {
        // ExceptionHandlerServer.handle throws it on unchanged, keeping its type for the client.
        super(message);
    }

    public SysAdminException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
