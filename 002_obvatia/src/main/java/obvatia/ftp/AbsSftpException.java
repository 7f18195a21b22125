package obvatia.ftp;

/**
 * Thrown by SftpUtils when an SFTP server cannot be reached, refuses the login or fails a
 * command.
 */
public class AbsSftpException extends Exception {

    private static final long serialVersionUID = 1L;

    public AbsSftpException(String message) {
        super(message);
    }

    /**
     * Keeps the library exception as cause; the message carries host, port and reason.
     */
    public AbsSftpException(String message, Throwable cause) {
        super(message, cause);
    }
}
