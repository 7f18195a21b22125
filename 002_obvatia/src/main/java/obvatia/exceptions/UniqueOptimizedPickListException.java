package obvatia.exceptions;

/**
 * Error while generating an optimized pick list for unique items. The exception type says which
 * check failed; the picking assistant maps it to its own message code.
 */
public class UniqueOptimizedPickListException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    /**
     * Set once per instance; callers map this number to a message code instead of parsing the
     * message.
     */
    private final int exceptionType;

    public UniqueOptimizedPickListException(int exceptionType) {
        // Without a message the type number becomes the message, e.g. type 3 gives the message
        // "3".
        super(String.valueOf(exceptionType));
        this.exceptionType = exceptionType;
    }

    public UniqueOptimizedPickListException(String message, int exceptionType) {
        super(message);
        this.exceptionType = exceptionType;
    }

    public UniqueOptimizedPickListException(String message, String originalMessage, int exceptionType) {
        super(message, originalMessage);
        this.exceptionType = exceptionType;
    }

    public int getExceptionType() {
        return exceptionType;
    }
}
