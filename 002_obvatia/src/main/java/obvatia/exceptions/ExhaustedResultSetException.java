package obvatia.exceptions;

/**
 * Thrown when a result set has no (more) rows where one was expected.
 */
public class ExhaustedResultSetException extends NoDataFoundException {

    private static final long serialVersionUID = 1L;

    /**
     * A subclass of NoDataFoundException, so handlers for missing rows also catch an exhausted
     * result set.
     */
    public ExhaustedResultSetException() {
        super();
    }

    public ExhaustedResultSetException(String message) {
        super(message);
    }

    public ExhaustedResultSetException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
