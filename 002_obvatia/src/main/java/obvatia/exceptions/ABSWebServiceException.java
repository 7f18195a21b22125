package obvatia.exceptions;

/**
 * Error of a web service request. The message is the error code returned to the caller (for
 * example "ABS001"); an optional detailed message describes the code and an optional additional
 * message gives the particular cause. Not a ServerArchipelException: web service code catches
 * both separately.
 */
public class ABSWebServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Both start as "" and every constructor turns null into "", so the getters never return null.
     */
    private String detailedErrorMessage = "";
    private String aditionalErrorMessage = "";

    public ABSWebServiceException(String errorCode) {
        super(errorCode);
    }

    /**
     * The second argument is the additional message. The detailed message stays "".
     */
    public ABSWebServiceException(String errorCode, String aditionalErrorMessage) {
        super(errorCode);
        this.aditionalErrorMessage = aditionalErrorMessage == null ? "" : aditionalErrorMessage;
    }

    public ABSWebServiceException(String errorCode, String detailedErrorMessage, String aditionalErrorMessage) {
        super(errorCode);
        this.detailedErrorMessage = detailedErrorMessage == null ? "" : detailedErrorMessage;
        this.aditionalErrorMessage = aditionalErrorMessage == null ? "" : aditionalErrorMessage;
    }

    /** The error code; same as getMessage(). */
    public String getErrorCode() {
        // The code is the exception message, so a null error code comes back as null.
        return getMessage();
    }

    /** Description of the error code, never null. */
    public String getDetailedErrorMessage() {
        return detailedErrorMessage;
    }

    /** Particular cause of this occurrence, never null. */
    public String getAditionalErrorMessage() {
        return aditionalErrorMessage;
    }
}
