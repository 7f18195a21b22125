package obvatia.exceptions;

/**
 * Thrown when the same licence file is loaded twice; the message names the licence file.
 */
public class DuplicateLicenseException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public DuplicateLicenseException() {
        super();
    }

    public DuplicateLicenseException(String message) {
        super(message);
    }

    /**
     * Passes both texts to ServerArchipelException unchanged.
     */
    public DuplicateLicenseException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
