package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSFullPaymentOnDelivery;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.fullpaymentondeliveryrequest.FullPaymentOnDeliveryRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the FULLPAYMENTONDELIVERY function: the customer that was updated.
 */
public class ProcessFullPaymentOnDelivery extends WebServiceProcess {

	/**
	 * Hands the FullPaymentOnDeliveryRequest of the request to InterfaceBOSFullPaymentOnDelivery and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSFullPaymentOnDelivery interfaceBOS = Main.getBean(InterfaceBOSFullPaymentOnDelivery.class);
		FullPaymentOnDeliveryRequest request = (FullPaymentOnDeliveryRequest) getObjectBodyRequest(FullPaymentOnDeliveryRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// Unlike INACTIVATECUSTOMER, the session is handed on to the bean together with the
		// request and header.
		String response = interfaceBOS.processFullPaymentOnDelivery(session, request, header);
		// The header response is read from the bean only after the call above has run.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param customer the updated customer, or null for an empty response
	 */
	public static String convertToXML(Customer customer) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("FullPaymentOnDeliveryResponse");
		if (customer != null) {
			// With a customer both Customer_ID and CustomerNumber are always present; without one
			// the response element is empty.
			xml.add("Customer_ID", Long.valueOf(customer.getID()));
			xml.add("CustomerNumber", Long.valueOf(customer.getNumber()));
		}
		return xml.toXML();
	}
}
