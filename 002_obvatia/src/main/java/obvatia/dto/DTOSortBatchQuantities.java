package obvatia.dto;

import java.io.Serializable;

/**
 * Quantities for a sort device scan: locations available for the batch, locations used,
 * items still needed and items available.
 */
public class DTOSortBatchQuantities implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All four start at 0 and are only set through setters, so an unset quantity cannot be told
	 * from a real zero.
	 */
	private long qtyLocations;
	private long qtyUsed;
	private long qtyNeeded;
	private long qtyAvailable;

	public long getQtyLocations() {
		return qtyLocations;
	}

	public void setQtyLocations(long qtyLocations) {
		this.qtyLocations = qtyLocations;
	}

	public long getQtyUsed() {
		return qtyUsed;
	}

	public void setQtyUsed(long qtyUsed) {
		this.qtyUsed = qtyUsed;
	}

	public long getQtyNeeded() {
		return qtyNeeded;
	}

	public void setQtyNeeded(long qtyNeeded) {
		this.qtyNeeded = qtyNeeded;
	}

	public long getQtyAvailable() {
		return qtyAvailable;
	}

	public void setQtyAvailable(long qtyAvailable) {
		this.qtyAvailable = qtyAvailable;
	}
}
