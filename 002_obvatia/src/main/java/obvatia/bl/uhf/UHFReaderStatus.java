package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * Last known status of a UHF reader configuration and when it was last seen.
 */
public class UHFReaderStatus extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int status;
	private Timestamp timeStampLastSeen;

	public UHFReaderStatus() {
		super();
	}

	public UHFReaderStatus(long id) {
		super(id);
	}

	/**
	 * Status as stored by IUhfMgr.updateStatusForUnattendedUhfReaderConfiguration: 1 connected, -1
	 * failure; 0 until set.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Timestamp getTimeStampLastSeen() {
		return timeStampLastSeen;
	}

	public void setTimeStampLastSeen(Timestamp timeStampLastSeen) {
		this.timeStampLastSeen = timeStampLastSeen;
	}
}
