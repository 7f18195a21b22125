package obvatia.exceptions;

/**
 * Thrown when the next value of a database sequence cannot be obtained.
 */
public class SeqNextValFailure extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public SeqNextValFailure() {
        super();
    }

    public SeqNextValFailure(String message) {
        // Separate from SequenceNotFound, which handle maps from error code 2289.
        super(message);
    }

    public SeqNextValFailure(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
