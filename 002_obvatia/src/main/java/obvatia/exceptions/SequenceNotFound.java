package obvatia.exceptions;

/**
 * Thrown when a database sequence needed for numbering does not exist.
 */
public class SequenceNotFound extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public SequenceNotFound() {
        super();
    }

    public SequenceNotFound(String message) {
        super(message);
    }

    public SequenceNotFound(String message, String originalMessage) {
        // Built by ExceptionHandlerServer from code 2289, with "2289" as message plus the database
        // text.
        super(message, originalMessage);
    }

}
