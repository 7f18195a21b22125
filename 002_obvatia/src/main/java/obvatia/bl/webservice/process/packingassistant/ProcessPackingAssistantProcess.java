package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.webservice.process.ResponseXMLBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the PACKINGASSISTANTPROCESS function: the packing note and its status after
 * processing.
 */
public class ProcessPackingAssistantProcess {

	private ProcessPackingAssistantProcess() {
	}

	/**
	 * @param packingNoteID the processed packing note, -1 when none
	 * @param statusCode its new status code, null when none
	 */
	public static String convertToXML(long packingNoteID, String statusCode) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PackingAssistantProcessResponse");
		xml.add("PNID", Long.valueOf(packingNoteID));
		xml.add("SC", statusCode != null ? statusCode : "");
		return xml.toXML();
	}
}
