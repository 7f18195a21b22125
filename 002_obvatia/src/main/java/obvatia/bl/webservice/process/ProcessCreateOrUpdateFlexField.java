package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSCreateOrUpdateFlexField;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.createorupdateflexfieldrequest.CreateOrUpdateFlexFieldRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the CREATEORUPDATEFLEXFIELD and CREATEORUPDATEFLEXFIELDDATA functions: the flex field (characteristic) that was saved.
 */
public class ProcessCreateOrUpdateFlexField extends WebServiceProcess {

	/**
	 * Hands the CreateOrUpdateFlexFieldRequest of the request to InterfaceBOSCreateOrUpdateFlexField and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSCreateOrUpdateFlexField interfaceBOS = Main.getBean(InterfaceBOSCreateOrUpdateFlexField.class);
		// If the body is not a CreateOrUpdateFlexFieldRequest, the cast throws ClassCastException.
		CreateOrUpdateFlexFieldRequest request = (CreateOrUpdateFlexFieldRequest) getObjectBodyRequest(CreateOrUpdateFlexFieldRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// Unlike ADDLOCKER, the session is passed on to the interface.
		String response = interfaceBOS.processFlexField(session, request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param characteristic the flex field, or null for an empty response
	 */
	public static String convertToXML(Characteristic characteristic) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("CreateOrUpdateFlexFieldResponse");
		// A null characteristic writes only the root element.
		if (characteristic != null) {
			// The flex field ID is the ID of the characteristic.
			xml.add("FlexField_ID", Long.valueOf(characteristic.getID()));
			xml.add("Code", characteristic.getCode());
		}
		return xml.toXML();
	}
}
