package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSCompleteSoilCount;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.completesoilcountrequest.CompleteSoilCountRequest;

/**
 * Web service step of the COMPLETESOILCOUNT function of the soil-count frame: the soil count of
 * the given soil count line is completed (see InterfaceBOSCompleteSoilCount). The outcome is
 * carried by the response header only; the body is empty.
 */
public class ProcessCompleteSoilCount extends WebServiceProcess {

	/**
	 * Hands the soil count line of the CompleteSoilCountRequest to InterfaceBOSCompleteSoilCount
	 * and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSCompleteSoilCount interfaceBOS = Main.getBean(InterfaceBOSCompleteSoilCount.class);
		CompleteSoilCountRequest request = (CompleteSoilCountRequest) getObjectBodyRequest(
				CompleteSoilCountRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// Only the soil count line ID is taken from the request; the body comes from the
		// interface, since this class builds no XML.
		String response = interfaceBOS.processCompleteSoilCount(request.getSoilCountLineID(), header);
		// The server response is read after the call so that it holds this call's outcome.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}
}
