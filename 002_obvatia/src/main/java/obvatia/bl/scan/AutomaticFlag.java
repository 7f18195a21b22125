package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;

/**
 * Flag that the system puts on an item by itself when an event happens (for example a checkpoint scan or a repair ordered on the web).
 */
public class AutomaticFlag extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Flag flag;

	public AutomaticFlag() {
		super();
	}

	public AutomaticFlag(long id) {
		super(id);
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}

	/**
	 * Lowest and highest automatic flag type; the type is also the ID of the automatic flag row.
	 */
	public static final int FIRST_TYPE = 1;
	public static final int LAST_TYPE = 32;

	/**
	 * Returns the event code under which an automatic flag of the given type is stored. The
	 * event code is the type number, for example "4" for the replacement flag.
	 * @throws IllegalArgumentException when the type is not between 1 and 32
	 */
	public static String getEvent(int autoFlagType) {
		// Types run from 1 to 32 inclusive, so 0, negatives and 33 or more are rejected.
		if (autoFlagType < FIRST_TYPE || autoFlagType > LAST_TYPE) {
			throw new IllegalArgumentException("Auto flag of type " + autoFlagType + " unknown !");
		}
		// The event code is the plain decimal type with no padding; for example, type 12 gives
		// "12".
		return String.valueOf(autoFlagType);
	}
}
