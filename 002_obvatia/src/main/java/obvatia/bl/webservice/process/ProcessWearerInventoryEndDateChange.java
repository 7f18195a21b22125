package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSWearerInventoryEndDateChange;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.wearerinventoryenddatechangerequest.WearerInventoryEndDateChangeRequest;

/**
 * Web service step of the WEARERINVENTORYENDDATECHANGE function: the request goes to InterfaceBOSWearerInventoryEndDateChange, which
 * answers the response body and fills the response header.
 */
public class ProcessWearerInventoryEndDateChange extends WebServiceProcess {

	/**
	 * Hands the WearerInventoryEndDateChangeRequest of the request to InterfaceBOSWearerInventoryEndDateChange and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSWearerInventoryEndDateChange interfaceBOS = Main.getBean(InterfaceBOSWearerInventoryEndDateChange.class);
		// Body before header: a missing or non-matching body fails with an UnmarshalException
		// before the header is parsed.
		WearerInventoryEndDateChangeRequest request = (WearerInventoryEndDateChangeRequest) getObjectBodyRequest(WearerInventoryEndDateChangeRequest.class.getPackage().getName(), webServiceRequest);
		// Also stores the header's function code on the request.
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processWearerInventoryEndDateChange(session, request, header);
		// The header response is read from the bean after the call; the body is zipped and encoded
		// when encodeXML is set.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}
}
