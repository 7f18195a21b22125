package obvatia.exceptions;

/**
 * Thrown when a required jar cannot be found on the class path; the message names the jar.
 */
public class JarNotFoundException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public JarNotFoundException() {
        super();
    }

    public JarNotFoundException(String message) {
        // The message is the text the user sees, so it carries the jar name.
        super(message);
    }

    public JarNotFoundException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
