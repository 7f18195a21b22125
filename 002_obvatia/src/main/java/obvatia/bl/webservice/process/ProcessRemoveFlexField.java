package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSRemoveFlexField;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.removeflexfieldrequest.RemoveFlexFieldRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the REMOVEFLEXFIELD function: the flex field (characteristic) that was removed.
 */
public class ProcessRemoveFlexField extends WebServiceProcess {

	/**
	 * Hands the RemoveFlexFieldRequest of the request to InterfaceBOSRemoveFlexField and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSRemoveFlexField interfaceBOS = Main.getBean(InterfaceBOSRemoveFlexField.class);
		RemoveFlexFieldRequest request = (RemoveFlexFieldRequest) getObjectBodyRequest(RemoveFlexFieldRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// The session and the whole request go to the bean; this step only routes the call and
		// wraps its answer.
		String response = interfaceBOS.processFlexField(session, request, header);
		// Read after processFlexField, which fills the server response.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param characteristic the flex field, or null for an empty response
	 */
	public static String convertToXML(Characteristic characteristic) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("RemoveFlexFieldResponse");
		// A null characteristic gives only the RemoveFlexFieldResponse element, with no ID or
		// code.
		if (characteristic != null) {
			// The ID is written as a Long, and the code as stored on the characteristic.
			xml.add("FlexField_ID", Long.valueOf(characteristic.getID()));
			xml.add("Code", characteristic.getCode());
		}
		return xml.toXML();
	}
}
