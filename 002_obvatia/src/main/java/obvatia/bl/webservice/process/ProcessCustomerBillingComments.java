package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSCustomerBillingComments;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.customerbillingcommentrequest.CustomerBillingCommentRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the CUSTOMERBILLINGCOMMENTS function: the invoice and
 * statement comments of customers are added, updated or retrieved (see
 * InterfaceBOSCustomerBillingComments).
 */
public class ProcessCustomerBillingComments extends WebServiceProcess {

	/**
	 * Hands the customers of the CustomerBillingCommentRequest to
	 * InterfaceBOSCustomerBillingComments and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSCustomerBillingComments interfaceBOS = Main.getBean(InterfaceBOSCustomerBillingComments.class);
		CustomerBillingCommentRequest request = (CustomerBillingCommentRequest) getObjectBodyRequest(
				CustomerBillingCommentRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// Only the list of customer billing comments, the session and the header reach the
		// interface.
		String response = interfaceBOS.processCustomerBillingComments(session, request.getCustomerBillingComment(), header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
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
				// Entries are raw lists. An entry that is not an ArrayList throws
				// ClassCastException.
				ArrayList customerEntry = (ArrayList) entry;
				// Entries with fewer than three elements are skipped silently, so such a customer
				// is left out of the response entirely.
				if (customerEntry == null || customerEntry.size() < 3) {
					continue;
				}
				xml.begin("CustomerBillingComment");
				// The positions are fixed: 0 is the customer ID, 1 the customer number, 2 the
				// comment list.
				xml.add("Customer_ID", customerEntry.get(0));
				xml.add("CustomerNumber", customerEntry.get(1));
				// A null comment list still writes the customer element, with no BillingComment in
				// it.
				ArrayList comments = (ArrayList) customerEntry.get(2);
				if (comments != null) {
					for (Object obj : comments) {
						// Null comments are skipped. Any other type throws ClassCastException on
						// the cast below.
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
				// This closes CustomerBillingComment after its comments. It pairs with the begin
				// above.
				xml.end();
			}
		}
		return xml.toXML();
	}
}
