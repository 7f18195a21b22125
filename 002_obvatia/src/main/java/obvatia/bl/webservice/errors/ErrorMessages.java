package obvatia.bl.webservice.errors;

import obvatia.util.ABSResourceBundle;

import org.apache.log4j.Logger;

/**
 * Texts of the web-service error codes (ABS001, WRR010, PAS005, ...). The texts are read from the
 * message bundle WebServiceErrorMessages_Res; a code without a text is returned as it is, so the
 * response still names the error.
 */
public class ErrorMessages {

	private static final Logger logger = Logger.getLogger(ErrorMessages.class);

	/** Name of the message bundle holding one text per error code. */
	public static final String BUNDLE_NAME = "WebServiceErrorMessages_Res";

	private static ErrorMessages instance = null;

	private final ABSResourceBundle messages;

	private ErrorMessages() {
		messages = ABSResourceBundle.getBundle(BUNDLE_NAME);
	}

	/**
	 * @return the only instance
	 */
	public static synchronized ErrorMessages getInstance() {
		// Creation is lazy but synchronized, so the bundle is read once even when several threads
		// make the first call at the same time.
		if (instance == null) {
			instance = new ErrorMessages();
		}
		return instance;
	}

	/**
	 * Returns the text of an error code.
	 *
	 * @param code the error code, e.g. "ABS007"
	 * @return the text, the code itself when the bundle has no text for it, or "" for no code
	 */
	public String getMessage(String code) {
		if (code == null) {
			return "";
		}
		// The code is trimmed, so " ABS007 " finds the same text; the fallback return is this
		// trimmed key.
		String key = code.trim();
		if (key.length() == 0) {
			return "";
		}
		// Checked first so that a code without a text is logged and returned as itself instead of
		// going to getString.
		if (messages.containsKey(key)) {
			return messages.getString(key);
		}
		logger.debug("No message text for web service error code " + key);
		return key;
	}
}
