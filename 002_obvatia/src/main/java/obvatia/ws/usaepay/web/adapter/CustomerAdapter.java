/*
 * Copies a server customer into the service's SOAP customer; the only logic is choosing the
 * address, joining house number, extension and street into one line, and sending the country's
 * code.
 */
package obvatia.ws.usaepay.web.adapter;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;

/**
 * Builds the eBizCharge customer record of a customer: its number, name, contact data and
 * invoice address (the mail address when there is no invoice address).
 */
public class CustomerAdapter {

	public SOAP.ServiceModel.eBizCharge.Customer convert(Customer customer) {
		SOAP.ServiceModel.eBizCharge.Customer webCustomer = new SOAP.ServiceModel.eBizCharge.Customer();
		webCustomer.setCustomerId(String.valueOf(customer.getNumber()));
		webCustomer.setCompanyName(customer.getName());
		webCustomer.setPhone(customer.getPhoneNo());
		webCustomer.setFax(customer.getFaxNo());
		webCustomer.setTaxId(customer.getVatNumber());
		// With neither address, all address fields of the result stay unset; the country below is
		// still set.
		Address address = customer.getInvoiceAddress() != null ? customer.getInvoiceAddress() : customer.getMailAddress();
		if (address != null) {
			StringBuilder street = new StringBuilder();
			// A house number of 0 counts as none, and its extension is then dropped too: 12, "a",
			// "Main St" gives "12a Main St", while 0, "a", "Main St" gives "Main St".
			if (address.getHouseNr() != 0) {
				street.append(address.getHouseNr());
				if (address.getHouseNrExt() != null) {
					street.append(address.getHouseNrExt());
				}
				street.append(' ');
			}
			if (address.getStreet() != null) {
				street.append(address.getStreet());
			}
			// trim drops the trailing space left by a house number without a street, so "12a "
			// becomes "12a".
			webCustomer.setAddress1(street.toString().trim());
			webCustomer.setAddress2(address.getStreet2());
			webCustomer.setCity(address.getCity());
			webCustomer.setState(address.getState());
			webCustomer.setZipCode(address.getZipCode());
		}
		if (customer.getCountry() != null) {
			webCustomer.setCountry(customer.getCountry().getCode());
		}
		return webCustomer;
	}
}
