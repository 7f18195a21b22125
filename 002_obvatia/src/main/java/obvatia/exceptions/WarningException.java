package obvatia.exceptions;

/**
 * A check that does not stop the user but has to be confirmed: the message is shown as a
 * warning. The reason for warning is a code set by the thrower (0 when not given) so that web
 * services can map it to their own error codes.
 */
public class WarningException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 with the first two constructors unless setReasonForWarning is called later; 0 means
     * no reason was given.
     */
    private int reasonForWarning = 0;

    public WarningException(String message) {
        super(message);
    }

    public WarningException(String message, String originalMessage) {
        super(message, originalMessage);
    }

    public WarningException(String message, String originalMessage, int reasonForWarning) {
        super(message, originalMessage);
        this.reasonForWarning = reasonForWarning;
    }

    public int getReasonForWarning() {
        return reasonForWarning;
    }

    /**
     * Mutable, so a catcher can attach a code after the exception was built.
     */
    public void setReasonForWarning(int reasonForWarning) {
        this.reasonForWarning = reasonForWarning;
    }
}
