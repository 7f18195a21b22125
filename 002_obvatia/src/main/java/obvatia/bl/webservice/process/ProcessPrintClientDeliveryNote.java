package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSPrintClientDeliveryNote;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.printclientdeliverynoterequest.PrintClientDeliveryNoteRequest;

/**
 * Web service step of the PRINTCLIENTDELIVERYNOTE function: the request goes to InterfaceBOSPrintClientDeliveryNote, which
 * answers the response body and fills the response header.
 */
public class ProcessPrintClientDeliveryNote extends WebServiceProcess {

	/**
	 * Hands the PrintClientDeliveryNoteRequest of the request to InterfaceBOSPrintClientDeliveryNote and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSPrintClientDeliveryNote interfaceBOS = Main.getBean(InterfaceBOSPrintClientDeliveryNote.class);
		PrintClientDeliveryNoteRequest request = (PrintClientDeliveryNoteRequest) getObjectBodyRequest(PrintClientDeliveryNoteRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// The request and header are passed whole; the session is not used by this step.
		String response = interfaceBOS.processPrintClientDeliveryNote(request, header);
		// getABSServerResponse is read only after the call, because the call fills it.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}
}
