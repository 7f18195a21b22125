/*
 * Serializable bean counting quantities in and out for one wearer inventory line. Its
 * wearerInventoryID links it to a WearerInventoryDTO.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Wearer accountability data exchanged with the Route Assistant app.
 */
public class WearerAccountabilityDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Two independent ints. No net value is computed, and negative counts are not rejected.
	 */
	private int qtyIn;
	private int qtyOut;
	private long wearerInventoryID;

	public WearerAccountabilityDTO() {
	}

	public int getQtyIn() {
		return qtyIn;
	}

	public void setQtyIn(int qtyIn) {
		this.qtyIn = qtyIn;
	}

	public int getQtyOut() {
		return qtyOut;
	}

	public void setQtyOut(int qtyOut) {
		this.qtyOut = qtyOut;
	}

	public long getWearerInventoryID() {
		return wearerInventoryID;
	}

	public void setWearerInventoryID(long wearerInventoryID) {
		this.wearerInventoryID = wearerInventoryID;
	}
}
