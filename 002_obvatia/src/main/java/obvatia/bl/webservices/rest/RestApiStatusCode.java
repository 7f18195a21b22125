package obvatia.bl.webservices.rest;

/**
 * HTTP status the REST layer answers with when a request is refused.
 */
public enum RestApiStatusCode {

    /** the request was processed and there is nothing to return */
    NO_CONTENT(204),
    /** the request is incomplete or invalid */
    BAD_REQUEST(400),
    /** the caller may not do this */
    FORBIDDEN(403),
    /** the object asked for does not exist */
    NOT_FOUND(404);

    /**
     * Keep each value equal to the standard HTTP status code of its name, because callers answer
     * with it.
     */
    private final int httpStatus;

    RestApiStatusCode(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    /**
     * The HTTP status code, e.g. 404.
     */
    public int getHttpStatus() {
        return httpStatus;
    }
}
