package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantProcess;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantprocessrequest.PackingAssistantProcessRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the PACKINGASSISTANTPROCESS function: the packing note and its status after
 * processing.
 */
public class ProcessPackingAssistantProcess extends WebServiceProcess {

	/**
	 * Hands the PackingAssistantProcessRequest of the request to InterfaceBOSPackingAssistantProcess and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		// The header is later read from this same instance through getABSServerResponse, so both
		// calls must use the one bean fetched here.
		InterfaceBOSPackingAssistantProcess interfaceBOS = Main.getBean(InterfaceBOSPackingAssistantProcess.class);
		PackingAssistantProcessRequest request = (PackingAssistantProcessRequest) getObjectBodyRequest(PackingAssistantProcessRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processPackingAssistantProcess(session, request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param packingNoteID the processed packing note, -1 when none
	 * @param statusCode its new status code, null when none
	 */
	public static String convertToXML(long packingNoteID, String statusCode) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PackingAssistantProcessResponse");
		// This is the same PNID plus SC shape as the line and pool scan responses, so the device
		// can read the status the same way.
		xml.add("PNID", Long.valueOf(packingNoteID));
		// A null status becomes "", so SC always carries a string.
		xml.add("SC", statusCode != null ? statusCode : "");
		return xml.toXML();
	}
}
