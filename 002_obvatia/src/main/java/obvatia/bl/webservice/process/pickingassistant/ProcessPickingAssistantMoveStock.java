package obvatia.bl.webservice.process.pickingassistant;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.pickingassistant.InterfaceBOSPickingAssistantMoveStock;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantmovestockrequest.PickingAssistantMoveStockRequest;

/**
 * Web service step of the PICKINGASSISTANTMOVESTOCK function: the request goes to InterfaceBOSPickingAssistantMoveStock, which
 * answers the response body and fills the response header.
 */
public class ProcessPickingAssistantMoveStock extends WebServiceProcess {

	/**
	 * Hands the PickingAssistantMoveStockRequest of the request to InterfaceBOSPickingAssistantMoveStock and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		// There is no convertToXML in this class: the response body comes wholly from
		// processPickingAssistantMoveStock.
		InterfaceBOSPickingAssistantMoveStock interfaceBOS = Main.getBean(InterfaceBOSPickingAssistantMoveStock.class);
		PickingAssistantMoveStockRequest request = (PickingAssistantMoveStockRequest) getObjectBodyRequest(PickingAssistantMoveStockRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processPickingAssistantMoveStock(session, request, header);
		// getABSServerResponse is read after processPickingAssistantMoveStock, so the header
		// reflects this request.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}
}
