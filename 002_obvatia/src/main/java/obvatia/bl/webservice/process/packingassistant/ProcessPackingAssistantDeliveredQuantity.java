package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.webservice.process.ResponseXMLBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the PACKINGASSISTANTDELIVEREDQUANTITY function: the packing note and its status
 * after the delivered quantities were stored.
 */
public class ProcessPackingAssistantDeliveredQuantity {

	private ProcessPackingAssistantDeliveredQuantity() {
	}

	/**
	 * @param packingNoteID the packing note, -1 when none
	 * @param statusCode the status code of the packing note, null when none
	 */
	public static String convertToXML(long packingNoteID, String statusCode) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PackingAssistantDeliveredQuantityResponse");
		xml.add("PNID", Long.valueOf(packingNoteID));
		xml.add("SC", statusCode != null ? statusCode : "");
		return xml.toXML();
	}
}
