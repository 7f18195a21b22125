package obvatia.exceptions;

/**
 * Base checked exception of the application server. It carries two texts: the message shown to
 * the user (often a resource bundle text, a message key or an Oracle error code) and the
 * original message, the technical text of the failure it stands for (for example the SQL error
 * text). Instances travel over RMI to the client, so both texts are kept as plain strings.
 */
public class ServerArchipelException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructors and setter turn null into "", so getOriginalMessage never returns null.
     */
    private String originalMessage = "";

    public ServerArchipelException() {
        // An empty string rather than null, so this form never has a null message.
        super("");
    }

    public ServerArchipelException(String message) {
        super(message);
    }

    public ServerArchipelException(String message, String originalMessage) {
        super(message);
        this.originalMessage = originalMessage == null ? "" : originalMessage;
    }


    /**
     * The only constructor here that sets a cause. With a cause, the failure is logged with a
     * stack trace.
     */
    public ServerArchipelException(String message, String originalMessage, Throwable cause) {
        super(message, cause);
        this.originalMessage = originalMessage == null ? "" : originalMessage;
    }

    /**
     * The technical text of the failure, never null.
     */
    public String getOriginalMessage() {
        return originalMessage;
    }

    public void setOriginalMessage(String originalMessage) {
        this.originalMessage = originalMessage == null ? "" : originalMessage;
    }

    @Override
    public String toString() {
        String s = getClass().getName() + ": " + getMessage();
        // The original text is appended only when it adds something, e.g.
        // "...NoDataFoundException: 1403 (ORA-01403: ...)".
        if (originalMessage != null && originalMessage.length() > 0 && !originalMessage.equals(getMessage())) {
            s += " (" + originalMessage + ")";
        }
        return s;
    }
}
