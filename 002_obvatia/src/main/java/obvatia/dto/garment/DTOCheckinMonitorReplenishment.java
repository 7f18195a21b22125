/*
 * Holds one replenishment row: an id with cancelled, put-away and replenishment quantities, all 0
 * until set.
 */
package obvatia.dto.garment;

import java.io.Serializable;

/**
 * Checkin monitor replenishment data (transfer object).
 */
public class DTOCheckinMonitorReplenishment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The three quantities are never derived from each other: cancelled 2 and put away 5 with
	 * replenishment 4 are stored exactly as given.
	 */
	private int cancelledQty;
	private int putAwayQty;
	private int replenishmentQty;
	private long id;

	public DTOCheckinMonitorReplenishment() {
	}

	public int getCancelledQty() {
		return cancelledQty;
	}

	public void setCancelledQty(int cancelledQty) {
		this.cancelledQty = cancelledQty;
	}

	public int getPutAwayQty() {
		return putAwayQty;
	}

	public void setPutAwayQty(int putAwayQty) {
		this.putAwayQty = putAwayQty;
	}

	public int getReplenishmentQty() {
		return replenishmentQty;
	}

	public void setReplenishmentQty(int replenishmentQty) {
		this.replenishmentQty = replenishmentQty;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
