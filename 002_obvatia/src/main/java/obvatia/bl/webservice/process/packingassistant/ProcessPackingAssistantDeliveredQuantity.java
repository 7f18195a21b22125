package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantDeliveredQuantity;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantdeliveredquantityrequest.PackingAssistantDeliveredQuantityRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the PACKINGASSISTANTDELIVEREDQUANTITY function: the packing note and its status
 * after the delivered quantities were stored.
 */
public class ProcessPackingAssistantDeliveredQuantity extends WebServiceProcess {

	/**
	 * Hands the PackingAssistantDeliveredQuantityRequest of the request to InterfaceBOSPackingAssistantDeliveredQuantity and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSPackingAssistantDeliveredQuantity interfaceBOS = Main.getBean(InterfaceBOSPackingAssistantDeliveredQuantity.class);
		PackingAssistantDeliveredQuantityRequest request = (PackingAssistantDeliveredQuantityRequest) getObjectBodyRequest(PackingAssistantDeliveredQuantityRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// The web-service session is handed to the bean along with the request and header.
		String response = interfaceBOS.processPackingAssistantDeliveredQuantity(session, request, header);
		// The header response is read from the bean after the call; the body is zipped when
		// encodeXML is set.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param packingNoteID the packing note, -1 when none
	 * @param statusCode the status code of the packing note, null when none
	 */
	public static String convertToXML(long packingNoteID, String statusCode) throws JAXBException, FileNotFoundException, IOException {
		// There is no null case here: both elements are always written.
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PackingAssistantDeliveredQuantityResponse");
		// -1 is passed through unchanged when there is no packing note.
		xml.add("PNID", Long.valueOf(packingNoteID));
		// A null status is written as an empty string, giving <SC></SC> instead of the
		// self-closing <SC/> that a null value would produce.
		xml.add("SC", statusCode != null ? statusCode : "");
		return xml.toXML();
	}
}
