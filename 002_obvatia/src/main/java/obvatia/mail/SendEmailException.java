package obvatia.mail;

/**
 * Thrown by MailSender when a mail cannot be built or handed over to the SMTP server.
 */
public class SendEmailException extends Exception {

    private static final long serialVersionUID = 1L;

    public SendEmailException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that stopped building or sending as the cause, so its stack trace is not
     * lost.
     */
    public SendEmailException(String message, Throwable cause) {
        super(message, cause);
    }
}
