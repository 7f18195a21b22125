package obvatia.util;

/**
 * Constant values shared by the server code.
 */
public final class Constants {

	/** The empty text, used to initialise and compare string values. */
	public static final String EMPTY_STRING = "";

	/**
	 * Private so the class is never instantiated and holds only constants.
	 */
	private Constants() {
	}
}
