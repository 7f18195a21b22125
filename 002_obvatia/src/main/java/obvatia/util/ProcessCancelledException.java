package obvatia.util;

/**
 * Thrown inside a long-running job when the user cancelled it on the client. The progress
 * listener throws it from its next call after the cancel; it is unchecked so that it can leave
 * any method of the job (also writer callbacks) and is caught where the job ends.
 */
public class ProcessCancelledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Uses the default message for a cancel by the user.
     */
    public ProcessCancelledException() {
        super("Process cancelled by user");
    }

    /**
     * Lets the job say where or why it stopped.
     */
    public ProcessCancelledException(String message) {
        super(message);
    }
}
