package obvatia.exceptions;

/**
 * Thrown when a payment cannot be reversed. The type gives the reason (1: the payment is already
 * applied or reversed, other positive values are reasons defined by the caller).
 */
public class ReversePaymentException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    private final int type;

    public ReversePaymentException(int type) {
        // The default text includes the type: type 1 gives "Reverse payment not possible (type
        // 1)".
        super("Reverse payment not possible (type " + type + ")");
        this.type = type;
    }

    public ReversePaymentException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
