package obvatia.exceptions;

/**
 * Error of a mobile web service call, identified by an error code (for example "ERR_UI_001") that
 * the device translates into a text.
 */
public class WebServicesException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public WebServicesException(String errorCode) {
        // The code doubles as the message, so getMessage and getErrorCode return the same text.
        super(errorCode);
        this.errorCode = errorCode;
    }

    public WebServicesException(String errorCode, String originalMessage) {
        super(errorCode, originalMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
