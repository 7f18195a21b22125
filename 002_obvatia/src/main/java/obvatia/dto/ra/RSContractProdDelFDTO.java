/*
 * Serializable holder that pairs a delivery frequency with a rent price for the contract product
 * whose id it carries.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * RS contract prod del f data exchanged with the Route Assistant app.
 */
public class RSContractProdDelFDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw int with no range check; 0 when unset.
	 */
	private int deliveryFrequency;
	/**
	 * Boxed Double that is null until set; unboxing it while null throws NullPointerException.
	 */
	private Double rentPrice;
	private long rsContractProdDto_id;

	public RSContractProdDelFDTO() {
	}

	public int getDeliveryFrequency() {
		return deliveryFrequency;
	}

	public void setDeliveryFrequency(int deliveryFrequency) {
		this.deliveryFrequency = deliveryFrequency;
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
