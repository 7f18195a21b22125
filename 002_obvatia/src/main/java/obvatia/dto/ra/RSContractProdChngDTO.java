/*
 * Serializable holder that pairs a changes count with a rent price for the contract product whose
 * id it carries.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * RS contract prod chng data exchanged with the Route Assistant app.
 */
public class RSContractProdChngDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int changes;
	/**
	 * Boxed Double so it can be null when no price is set; unboxing a null into double throws
	 * NullPointerException.
	 */
	private Double rentPrice;
	private long rsContractProdDto_id;

	public RSContractProdChngDTO() {
	}

	public int getChanges() {
		return changes;
	}

	public void setChanges(int changes) {
		this.changes = changes;
	}

	public Double getRentPrice() {
		return rentPrice;
	}

	public void setRentPrice(Double rentPrice) {
		this.rentPrice = rentPrice;
	}

	public long getRsContractProdDto_id() {
		return rsContractProdDto_id;
	}

	public void setRsContractProdDto_id(long rsContractProdDto_id) {
		this.rsContractProdDto_id = rsContractProdDto_id;
	}
}
