package obvatia.dto.customer;

import obvatia.bl.customer.Customer;

/**
 * Builds customer DTOs from loaded customers.
 */
public final class DTOCustomerAssembler {

	private DTOCustomerAssembler() {
	}

	/**
	 * @param customer a loaded customer
	 * @return the light customer link with ID, number and name of the customer
	 */
	public static DTOCustomer createDTOCustomer(Customer customer) {
		// The customer must not be null; getID is called first, so a null customer throws
		// NullPointerException. System user and timestamp are copied as well as ID, number and
		// name.
		DTOCustomer dto = new DTOCustomer(customer.getID());
		dto.setCustomerNumber(customer.getNumber());
		dto.setName(customer.getName());
		dto.setSystemUserID(customer.getSystemUserID());
		dto.setTimestamp(customer.getTimestamp());
		return dto;
	}
}
