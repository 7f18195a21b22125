package obvatia.bl.webservice.process.pickingassistant;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.pickingassistant.InterfaceBOSPickingAssistantStockCount;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockcountrequest.PickingAssistantStockCountRequest;

/**
 * Web service step of the PICKINGASSISTANTSTOCKCOUNT function: the request goes to InterfaceBOSPickingAssistantStockCount, which
 * answers the response body and fills the response header.
 */
public class ProcessPickingAssistantStockCount extends WebServiceProcess {

	/**
	 * Hands the PickingAssistantStockCountRequest of the request to InterfaceBOSPickingAssistantStockCount and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		// The bean is fetched for every call.
		InterfaceBOSPickingAssistantStockCount interfaceBOS = Main.getBean(InterfaceBOSPickingAssistantStockCount.class);
		// The body is unmarshalled with the JAXB context of the generated request package. A body
		// of another type fails the cast.
		PickingAssistantStockCountRequest request = (PickingAssistantStockCountRequest) getObjectBodyRequest(PickingAssistantStockCountRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processPickingAssistantStockCount(session, request, header);
		// getABSServerResponse is filled by the call above, so it must be read after it.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}
}
