package obvatia.bl.session;

/**
 * Thrown when a call reaches the application server after it was stopped (it is no longer bound
 * in the registry).
 */
public class AppServerStoppedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * This is unchecked, so callers through the server interfaces need not declare it.
     */
    public AppServerStoppedException() {
        super("The application server is stopped");
    }

    public AppServerStoppedException(String message) {
        super(message);
    }
}
