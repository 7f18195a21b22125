package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One open use of a dialog in the in-memory list: the ID of its DIALOGUSELOG row and the time it
 * was opened.
 */
public final class DialogUseLogValue implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are final, but the Timestamp itself is mutable and is stored as given, not
	 * copied.
	 */
	private final long ID;
	private final Timestamp openTimestamp;

	public DialogUseLogValue(long ID, Timestamp openTimestamp) {
		this.ID = ID;
		this.openTimestamp = openTimestamp;
	}

	public long getID() {
		return ID;
	}

	public Timestamp getOpenTimestamp() {
		return openTimestamp;
	}

	@Override
	public String toString() {
		return "DialogUseLog#" + ID + " opened " + openTimestamp;
	}
}
