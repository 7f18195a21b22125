package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSCreateOrUpdateFlexFieldData;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.createorupdateflexfielddatarequest.CreateOrUpdateFlexFieldDataRequest;

/**
 * Web service step of the CREATEORUPDATEFLEXFIELDDATA function: the request goes to InterfaceBOSCreateOrUpdateFlexFieldData, which
 * answers the response body and fills the response header.
 */
public class ProcessCreateOrUpdateFlexFieldData extends WebServiceProcess {

	/**
	 * Hands the CreateOrUpdateFlexFieldDataRequest of the request to InterfaceBOSCreateOrUpdateFlexFieldData and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSCreateOrUpdateFlexFieldData interfaceBOS = Main.getBean(InterfaceBOSCreateOrUpdateFlexFieldData.class);
		// If the body is not a CreateOrUpdateFlexFieldDataRequest, the cast throws
		// ClassCastException.
		CreateOrUpdateFlexFieldDataRequest request = (CreateOrUpdateFlexFieldDataRequest) getObjectBodyRequest(CreateOrUpdateFlexFieldDataRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// The data request type selects the flex-field-data handling of processFlexField. The
		// server response is read only after it returns.
		String response = interfaceBOS.processFlexField(session, request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}
}
