package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSWebSrvInactivateCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.inactivatecustomerrequest.InactivateCustomerRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the INACTIVATECUSTOMER function. The result of the call is carried by the response header
 * only, so the body is the empty response element.
 */
public class ProcessInactivateCustomer extends WebServiceProcess {

	/**
	 * Hands the InactivateCustomerRequest of the request to InterfaceBOSWebSrvInactivateCustomer and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSWebSrvInactivateCustomer interfaceBOS = Main.getBean(InterfaceBOSWebSrvInactivateCustomer.class);
		InactivateCustomerRequest request = (InactivateCustomerRequest) getObjectBodyRequest(InactivateCustomerRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// The bean gets the unmarshalled request and header; the string it returns becomes the
		// response body.
		String response = interfaceBOS.inactivateCustomer(request, header);
		// The header response is read only after inactivateCustomer has run.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	public static String convertToXML() throws JAXBException, FileNotFoundException, IOException {
		// Always the same empty InactivateCustomerResponse element, whatever customer was
		// inactivated.
		return new ResponseXMLBuilder("InactivateCustomerResponse").toXML();
	}
}
