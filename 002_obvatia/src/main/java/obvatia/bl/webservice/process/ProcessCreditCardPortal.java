package obvatia.bl.webservice.process;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the CREDITCARDPORTAL function: the IDs of the AR transactions created for the
 * payments. The outcome itself is carried by the response header.
 */
public class ProcessCreditCardPortal {

	private ProcessCreditCardPortal() {
	}

	/**
	 * @param transactionIDs IDs of the created transactions, or null for an empty response
	 */
	public static String convertToXML(ArrayList<Long> transactionIDs) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("CreditCardPortalResponse");
		if (transactionIDs != null) {
			for (Long id : transactionIDs) {
				xml.add("ARTransaction_ID", id);
			}
		}
		return xml.toXML();
	}
}
