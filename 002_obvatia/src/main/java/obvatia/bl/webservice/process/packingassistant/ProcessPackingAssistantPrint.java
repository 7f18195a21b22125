package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.webservice.process.ResponseXMLBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the PACKINGASSISTANTPRINT function: the packing note that was printed.
 */
public class ProcessPackingAssistantPrint {

	private ProcessPackingAssistantPrint() {
	}

	/**
	 * @param packingNoteID the printed packing note
	 */
	public static String convertToXML(long packingNoteID) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PackingAssistantPrintResponse");
		xml.add("PNID", Long.valueOf(packingNoteID));
		return xml.toXML();
	}
}
