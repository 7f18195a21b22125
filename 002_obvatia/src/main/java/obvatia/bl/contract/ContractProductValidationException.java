package obvatia.bl.contract;

/**
 * Raised when a contract product does not pass a validation, for example a product that cannot
 * be added to a customer because its settings conflict with the contract. The message is the
 * text shown to the user.
 */
public class ContractProductValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is passed unchanged to Exception. There is no constructor taking a cause, so an
	 * underlying exception is not chained.
	 */
	public ContractProductValidationException(String message) {
		super(message);
	}
}
