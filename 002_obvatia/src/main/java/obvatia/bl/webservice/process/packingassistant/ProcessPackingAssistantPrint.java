/*
 * Bridges the PACKINGASSISTANTPRINT web service call to its business bean and renders the printed
 * packing note as response XML. doExecute reads the typed request body and header, passes them
 * with the session to the bean, and then wraps the returned body string with the bean's server
 * response. convertToXML builds a body whose only field is PNID.
 */
package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantPrint;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantprintrequest.PackingAssistantPrintRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the PACKINGASSISTANTPRINT function: the packing note that was printed.
 */
public class ProcessPackingAssistantPrint extends WebServiceProcess {

	/**
	 * Hands the PackingAssistantPrintRequest of the request to InterfaceBOSPackingAssistantPrint and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSPackingAssistantPrint interfaceBOS = Main.getBean(InterfaceBOSPackingAssistantPrint.class);
		// The package name of the generated binding class selects how the body is read, and the
		// cast expects a PackingAssistantPrintRequest back.
		PackingAssistantPrintRequest request = (PackingAssistantPrintRequest) getObjectBodyRequest(PackingAssistantPrintRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processPackingAssistantPackingNote(session, request, header);
		// The server response is read from the bean only after the processing call has returned
		// the body string.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param packingNoteID the printed packing note
	 */
	public static String convertToXML(long packingNoteID) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PackingAssistantPrintResponse");
		// The ID is boxed for the builder and written as given, with no check that it is positive.
		xml.add("PNID", Long.valueOf(packingNoteID));
		return xml.toXML();
	}
}
