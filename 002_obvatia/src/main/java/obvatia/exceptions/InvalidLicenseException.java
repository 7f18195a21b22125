package obvatia.exceptions;

/**
 * Thrown when a licence file is missing, malformed or not valid for this installation.
 */
public class InvalidLicenseException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller of a licence check must catch or declare it.
     */
    public InvalidLicenseException() {
        super();
    }

    public InvalidLicenseException(String message) {
        super(message);
    }

    public InvalidLicenseException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
