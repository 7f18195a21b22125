package obvatia.exceptions;

import obvatia.bl.webservices.rest.RestApiStatusCode;

/**
 * Validation error of a REST request; carries the HTTP status the REST layer answers with.
 */
public class RestValidationException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    private final RestApiStatusCode statusCode;

    public RestValidationException(RestApiStatusCode statusCode, String message) {
        // The same text serves as message and original message, so the log and toString show it
        // once.
        super(message, message);
        this.statusCode = statusCode;
    }

    public RestApiStatusCode getStatusCode() {
        return statusCode;
    }
}
