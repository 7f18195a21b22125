package obvatia.bl.webservice.process.pickingassistant;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.pickingassistant.InterfaceBOSPickingAssistantStockCorrection;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockcorrectionrequest.PickingAssistantStockCorrectionRequest;

/**
 * Web service step of the PICKINGASSISTANTSTOCKCORRECTION function: the request goes to InterfaceBOSPickingAssistantStockCorrection, which
 * answers the response body and fills the response header.
 */
public class ProcessPickingAssistantStockCorrection extends WebServiceProcess {

	/**
	 * Hands the PickingAssistantStockCorrectionRequest of the request to InterfaceBOSPickingAssistantStockCorrection and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		// The bean is fetched for every call.
		InterfaceBOSPickingAssistantStockCorrection interfaceBOS = Main.getBean(InterfaceBOSPickingAssistantStockCorrection.class);
		// The body is unmarshalled with the JAXB context of the generated request package. The
		// cast fails if the body is of another type.
		PickingAssistantStockCorrectionRequest request = (PickingAssistantStockCorrectionRequest) getObjectBodyRequest(PickingAssistantStockCorrectionRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processPickingAssistantStockCorrection(session, request, header);
		// Read the server response only after the call, because the call fills it.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}
}
