package obvatia.dto.customer;

import java.io.Serializable;
import obvatia.bl.customer.CustomerLink;

/**
 * Light customer link (ID, number and name) used instead of a fully loaded customer.
 */
public class DTOCustomer extends CustomerLink implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set, for example when the billing info was not read.
	 */
	private DTOCustomerBillingInfo dtoCustomerBillingInfo;

	public DTOCustomer() {
	}

	/**
	 * Passes the ID to CustomerLink. Number and name stay unset until their setters are called.
	 */
	public DTOCustomer(long id) {
		super(id);
	}

	/**
	 * Billing info of the customer, null when it was not read.
	 */
	public DTOCustomerBillingInfo getDTOCustomerBillingInfo() {
		return dtoCustomerBillingInfo;
	}

	public void setDTOCustomerBillingInfo(DTOCustomerBillingInfo dtoCustomerBillingInfo) {
		this.dtoCustomerBillingInfo = dtoCustomerBillingInfo;
	}
}
