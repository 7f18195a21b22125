package obvatia.bl.webservice.process;

import obvatia.bl.billing.CustomerBillingComment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the CUSTOMERBILLINGCOMMENTS function.
 */
public class ProcessCustomerBillingComments {

	private ProcessCustomerBillingComments() {
	}

	/**
	 * @param resultList one entry per customer: a list of customer ID (Long), customer number
	 *            (Long) and the list of its CustomerBillingComment objects; null gives an empty
	 *            response
	 */
	public static String convertToXML(ArrayList resultList) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("CustomerBillingCommentsResponse");
		if (resultList != null) {
			for (Object entry : resultList) {
				ArrayList customerEntry = (ArrayList) entry;
				if (customerEntry == null || customerEntry.size() < 3) {
					continue;
				}
				xml.begin("CustomerBillingComment");
				xml.add("Customer_ID", customerEntry.get(0));
				xml.add("CustomerNumber", customerEntry.get(1));
				ArrayList comments = (ArrayList) customerEntry.get(2);
				if (comments != null) {
					for (Object obj : comments) {
						if (obj == null) {
							continue;
						}
						CustomerBillingComment comment = (CustomerBillingComment) obj;
						xml.begin("BillingComment");
						xml.add("BillingComment_ID", Long.valueOf(comment.getID()));
						xml.add("Type", Integer.valueOf(comment.getType()));
						xml.add("Description", comment.getDescription());
						xml.add("StartDate", comment.getStartDate());
						xml.add("EndDate", comment.getEndDate());
						xml.end();
					}
				}
				xml.end();
			}
		}
		return xml.toXML();
	}
}
