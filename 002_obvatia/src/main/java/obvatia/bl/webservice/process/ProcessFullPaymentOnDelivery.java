package obvatia.bl.webservice.process;

import obvatia.bl.customer.Customer;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the FULLPAYMENTONDELIVERY function: the customer that was updated.
 */
public class ProcessFullPaymentOnDelivery {

	private ProcessFullPaymentOnDelivery() {
	}

	/**
	 * @param customer the updated customer, or null for an empty response
	 */
	public static String convertToXML(Customer customer) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("FullPaymentOnDeliveryResponse");
		if (customer != null) {
			xml.add("Customer_ID", Long.valueOf(customer.getID()));
			xml.add("CustomerNumber", Long.valueOf(customer.getNumber()));
		}
		return xml.toXML();
	}
}
