/*
 * Handles the packing-assistant container function in two steps. doExecute parses the request body
 * and header, hands them with the session to the container bean, and wraps its answer with the
 * header response the bean filled in. convertToXML writes the note's ID and stored container
 * count, then one nested PNC element per container with its ID, sequence number, container ID, bag
 * label and gross and tare weights.
 */
package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.Main;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantPackingNoteContainer;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnotecontainerrequest.PackingAssistantPackingNoteContainerRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the PACKINGASSISTANTPACKINGNOTECONTAINER function: the containers of a packing
 * note.
 */
public class ProcessPackingAssistantPackingNoteContainer extends WebServiceProcess {

	/**
	 * Hands the PackingAssistantPackingNoteContainerRequest of the request to InterfaceBOSPackingAssistantPackingNoteContainer and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSPackingAssistantPackingNoteContainer interfaceBOS = Main.getBean(InterfaceBOSPackingAssistantPackingNoteContainer.class);
		PackingAssistantPackingNoteContainerRequest request = (PackingAssistantPackingNoteContainerRequest) getObjectBodyRequest(PackingAssistantPackingNoteContainerRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// The bean method called here is processPackingAssistantPackingNote, the same name the
		// note-line handler calls on its own bean.
		String response = interfaceBOS.processPackingAssistantPackingNote(session, request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param packingNote the packing note with its containers; null gives packing note ID -1
	 */
	public static String convertToXML(PackingNote packingNote) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PackingAssistantPackingNoteContainerResponse");
		if (packingNote == null) {
			xml.add("PNID", Long.valueOf(-1L));
			// Returns early, so a null note gives a body with PNID -1 only and no PNCN or PNC
			// elements.
			return xml.toXML();
		}
		xml.add("PNID", Long.valueOf(packingNote.getID()));
		// PNCN is the count stored on the note, not the size of the list below, so it can differ
		// from the number of PNC elements written.
		xml.add("PNCN", Integer.valueOf(packingNote.getContainersNumber()));
		// A null container list writes no PNC elements but keeps PNID and PNCN.
		if (packingNote.getAllPNContainers() != null) {
			for (PackingNoteContainer pnc : packingNote.getAllPNContainers()) {
				// Each begin is matched by the end below, so the six container fields nest one
				// level inside PNC.
				xml.begin("PNC");
				xml.add("PNCID", Long.valueOf(pnc.getID()));
				xml.add("SN", Short.valueOf(pnc.getSequenceNumber()));
				// A container with no linked container gives CID -1, the same marker used for a
				// missing note.
				xml.add("CID", Long.valueOf(pnc.getContainer() != null ? pnc.getContainer().getID() : -1L));
				xml.add("BL", pnc.getBagLabelIDCode());
				// Doubles fall through to String.valueOf, so 3 prints as "3.0" and 12.5 as "12.5".
				xml.add("GW", Double.valueOf(pnc.getGrossWeight()));
				xml.add("TW", Double.valueOf(pnc.getTareWeight()));
				xml.end();
			}
		}
		// toXML closes the root element, the only one still open.
		return xml.toXML();
	}
}
