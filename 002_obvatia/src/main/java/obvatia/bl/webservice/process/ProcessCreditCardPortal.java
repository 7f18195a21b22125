package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSCreditCardPortal;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.creditcardportalrequest.CreditCardPortalRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the CREDITCARDPORTAL function: the IDs of the AR transactions created for the
 * payments. The outcome itself is carried by the response header.
 */
public class ProcessCreditCardPortal extends WebServiceProcess {

	/**
	 * Hands the CreditCardPortalRequest of the request to InterfaceBOSCreditCardPortal and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSCreditCardPortal interfaceBOS = Main.getBean(InterfaceBOSCreditCardPortal.class);
		CreditCardPortalRequest request = (CreditCardPortalRequest) getObjectBodyRequest(CreditCardPortalRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processCreditCardPortal(session, request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param transactionIDs IDs of the created transactions, or null for an empty response
	 */
	public static String convertToXML(ArrayList<Long> transactionIDs) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("CreditCardPortalResponse");
		// A null list and an empty list give the same response: the root element only.
		if (transactionIDs != null) {
			for (Long id : transactionIDs) {
				// One ARTransaction_ID is written per entry in list order, as repeated elements
				// with no wrapper. A null entry is passed to add as it is.
				xml.add("ARTransaction_ID", id);
			}
		}
		return xml.toXML();
	}
}
