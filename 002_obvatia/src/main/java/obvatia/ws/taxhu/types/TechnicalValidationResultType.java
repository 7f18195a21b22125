/*
 * Holds one validation message of a GeneralErrorResponse, from either its schema list or its
 * technical list: a result code, an error code and the text, all plain strings left as received.
 */
package obvatia.ws.taxhu.types;

/**
 * One technical or schema validation message: result code (e.g. ERROR), error code and text.
 */
public class TechnicalValidationResultType {

    /**
     * Compared as a string; no enum restricts its values.
     */
    private String validationResultCode;
    private String validationErrorCode;
    private String message;

    public TechnicalValidationResultType() {
    }

    public String getValidationResultCode() {
        return validationResultCode;
    }

    public void setValidationResultCode(String validationResultCode) {
        this.validationResultCode = validationResultCode;
    }

    public String getValidationErrorCode() {
        return validationErrorCode;
    }

    public void setValidationErrorCode(String validationErrorCode) {
        this.validationErrorCode = validationErrorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
