package obvatia.util;

/**
 * Thrown when a class that may exist only once per process (for example a transaction
 * manager) is instantiated a second time.
 */
public class SingletonException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * This message is used when the caller does not name the class.
     */
    public SingletonException() {
        super("Singleton already instantiated");
    }

    public SingletonException(String message) {
        super(message);
    }
}
