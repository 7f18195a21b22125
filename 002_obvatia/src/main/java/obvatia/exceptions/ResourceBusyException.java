package obvatia.exceptions;

/**
 * Thrown when a row is locked by another session (ORA-00054, resource busy with NOWAIT).
 */
public class ResourceBusyException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public ResourceBusyException() {
        super();
    }

    public ResourceBusyException(String message) {
        super(message);
    }

    public ResourceBusyException(String message, String originalMessage) {
        // ExceptionHandlerServer builds this from error code 54, with "54" as the message.
        super(message, originalMessage);
    }

}
