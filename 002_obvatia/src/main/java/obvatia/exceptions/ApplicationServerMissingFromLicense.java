package obvatia.exceptions;

/**
 * Thrown when the licence does not list the hardware key of this application server.
 */
public class ApplicationServerMissingFromLicense extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public ApplicationServerMissingFromLicense() {
        super();
    }

    public ApplicationServerMissingFromLicense(String message) {
        super(message);
    }

    /**
     * The two-argument form passes both texts to ServerArchipelException unchanged.
     */
    public ApplicationServerMissingFromLicense(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
