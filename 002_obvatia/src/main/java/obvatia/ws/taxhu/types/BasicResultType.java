package obvatia.ws.taxhu.types;

/**
 * Result block of a response: function code (OK or ERROR), error code and message.
 */
public class BasicResultType {

    /**
     * Plain strings, not an enum, so a function code other than OK or ERROR is kept as received
     * instead of rejected.
     */
    private String funcCode;
    private String errorCode;
    private String message;

    public BasicResultType() {
    }

    public String getFuncCode() {
        return funcCode;
    }

    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
