package obvatia.bl.delivery;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Light copy of a packing note (ID, number, origin, status code and timestamp), used where a
 * fully loaded packing note is not needed, for example in the list of processed notes.
 */
public class PackingNoteVO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Same ID as the full packing note this object stands for.
	 */
	private long ID;
	private long noteNumber;
	private int origin;
	/**
	 * Null unless set; neither constructor fills it.
	 */
	private String statusCode;
	private Timestamp timestamp;

	/**
	 * No-argument form leaves the numbers at 0 and the status code and timestamp null.
	 */
	public PackingNoteVO() {
		super();
	}

	public long getID() {
		return ID;
	}

	public void setID(long ID) {
		this.ID = ID;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Status code and timestamp stay null with this constructor.
	 */
	public PackingNoteVO(long ID, long noteNumber, int origin) {
		this.ID = ID;
		this.noteNumber = noteNumber;
		this.origin = origin;
	}

	@Override
	public String toString() {
		// For example, ID 12 with note number 345 gives "PackingNoteVO#12 (345)".
		return "PackingNoteVO#" + ID + " (" + noteNumber + ")";
	}
}
