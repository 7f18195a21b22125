/*
 * Checked exception for a login from an unknown workstation. Each constructor simply forwards to
 * the matching ServerArchipelException constructor.
 */
package obvatia.exceptions;

/**
 * Thrown at login when the workstation is unknown.
 */
public class InvalidWorkstationException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public InvalidWorkstationException() {
        super();
    }

    public InvalidWorkstationException(String message) {
        super(message);
    }

    /**
     * The base class stores a null original message as an empty string.
     */
    public InvalidWorkstationException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
