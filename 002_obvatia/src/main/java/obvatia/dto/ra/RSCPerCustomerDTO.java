/*
 * Serializable link record that joins one RS contract id to one customer id; RSContractsDTO holds
 * a list of these.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * RSC per customer data exchanged with the Route Assistant app.
 */
public class RSCPerCustomerDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both ids default to 0 until set, so an unfilled link points at id 0.
	 */
	private long rsContractsDto_id;
	private long customer_id;

	public RSCPerCustomerDTO() {
	}

	public long getRsContractsDto_id() {
		return rsContractsDto_id;
	}

	public void setRsContractsDto_id(long rsContractsDto_id) {
		this.rsContractsDto_id = rsContractsDto_id;
	}

	public long getCustomer_id() {
		return customer_id;
	}

	public void setCustomer_id(long customer_id) {
		this.customer_id = customer_id;
	}
}
