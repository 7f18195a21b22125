package obvatia.bl.billing;

import java.io.Serializable;

/**
 * Message produced while sending invoices by mail or fax, flagged as error or as information.
 */
public class MailMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;
    private final boolean error;

    public MailMessage(String message, boolean error) {
        this.message = message;
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    /** True when the message reports an error, false for an information message. */
    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        // Error messages print as "ERROR: text", and information messages print as the text alone.
        return (error ? "ERROR: " : "") + message;
    }
}
