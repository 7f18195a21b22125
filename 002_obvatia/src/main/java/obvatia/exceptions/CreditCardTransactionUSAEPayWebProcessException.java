package obvatia.exceptions;

/**
 * Thrown when a call to the card payment web service fails.
 */
public class CreditCardTransactionUSAEPayWebProcessException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public CreditCardTransactionUSAEPayWebProcessException() {
        super();
    }

    public CreditCardTransactionUSAEPayWebProcessException(String message) {
        super(message);
    }

    /**
     * The two-argument form passes both texts to ServerArchipelException unchanged.
     */
    public CreditCardTransactionUSAEPayWebProcessException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
