package obvatia.bl.customer;

import obvatia.exceptions.ServerArchipelException;

/**
 * Thrown after a contract and its price lists were stored when the code of a price list had to
 * be changed on the way; the message tells the user which code was used instead.
 */
public class PriceListCodeChangedException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	/**
	 * Pass the complete user message; this class adds no text of its own.
	 */
	public PriceListCodeChangedException(String message) {
		super(message);
	}
}
