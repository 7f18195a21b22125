package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Clean count of one product line (product list per distribution point) of a container.
 */
public class CleanCountStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	private long plpdID;
	private int cleanCount;

	public CleanCountStruct() {
	}

	public long getPlpdID() {
		return plpdID;
	}

	public void setPlpdID(long plpdID) {
		this.plpdID = plpdID;
	}

	/**
	 * Count for the product line plpdID; 0 until set, so an unset count reads as zero.
	 */
	public int getCleanCount() {
		return cleanCount;
	}

	public void setCleanCount(int cleanCount) {
		this.cleanCount = cleanCount;
	}
}
