package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSWearerInventoryModificationChange;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.wearerinventorymodificationchangerequest.WearerInventoryModificationChangeRequest;

/**
 * Web service step of the WEARERINVENTORYMODIFICATIONCHANGE function: the request goes to InterfaceBOSWearerInventoryModificationChange, which
 * answers the response body and fills the response header.
 */
public class ProcessWearerInventoryModificationChange extends WebServiceProcess {

	/**
	 * Hands the WearerInventoryModificationChangeRequest of the request to InterfaceBOSWearerInventoryModificationChange and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSWearerInventoryModificationChange interfaceBOS = Main.getBean(InterfaceBOSWearerInventoryModificationChange.class);
		// Body before header: a missing or non-matching body fails with an UnmarshalException
		// first.
		WearerInventoryModificationChangeRequest request = (WearerInventoryModificationChangeRequest) getObjectBodyRequest(WearerInventoryModificationChangeRequest.class.getPackage().getName(), webServiceRequest);
		// Also stores the header's function code on the request.
		ABSServiceHeader header = getHeader(webServiceRequest);
		// Unlike the end-date change, no session is passed to the bean.
		String response = interfaceBOS.processWearerInventoryModificationChange(request, header);
		// The header response is read from the bean after the call; the body is zipped when
		// encodeXML is set.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}
}
