package obvatia.exceptions;

/**
 * Error while parsing an HL7 message. The exception type tells the parser how to go on: type 1
 * marks an unknown segment type, which is skipped; type 0 (default) stops the import of the
 * message.
 */
public class HL7Exception extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_GENERAL = 0;
    public static final int TYPE_UNKNOWN_SEGMENT = 1;

    private final int exceptionType;

    public HL7Exception(String message) {
        this(message, TYPE_GENERAL);
    }

    public HL7Exception(String message, int exceptionType) {
        // The message is also the original message, so toString and the error log show the text
        // only once.
        super(message, message);
        this.exceptionType = exceptionType;
    }

    public int getExceptionType() {
        return exceptionType;
    }
}
