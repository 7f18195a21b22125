package obvatia.bl.scan;

import obvatia.exceptions.ServerArchipelException;

/**
 * A scan that cannot be done: the message tells the user why (for example the item is no OR pack
 * or belongs to another business unit). The caller shows it and goes on with the next scan.
 */
public class ScanException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	/**
	 * Message only; the second constructor also hands the original message to the base exception.
	 */
	public ScanException(String message) {
		super(message);
	}

	public ScanException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
