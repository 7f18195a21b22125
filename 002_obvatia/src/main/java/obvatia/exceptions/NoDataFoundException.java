package obvatia.exceptions;

/**
 * Thrown when a row that must exist is not found (ORA-01403 / ExceptionHandlerServer.NO_DATA_FOUND).
 */
public class NoDataFoundException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public NoDataFoundException() {
        super();
    }

    public NoDataFoundException(String message) {
        super(message);
    }

    /**
     * ExceptionHandlerServer creates this for codes 1403 and 100, with the code text as message.
     */
    public NoDataFoundException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
