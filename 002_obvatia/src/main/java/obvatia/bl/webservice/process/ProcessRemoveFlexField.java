package obvatia.bl.webservice.process;

import obvatia.bl.garment.Characteristic;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the REMOVEFLEXFIELD function: the flex field (characteristic) that was removed.
 */
public class ProcessRemoveFlexField {

	private ProcessRemoveFlexField() {
	}

	/**
	 * @param characteristic the flex field, or null for an empty response
	 */
	public static String convertToXML(Characteristic characteristic) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("RemoveFlexFieldResponse");
		if (characteristic != null) {
			xml.add("FlexField_ID", Long.valueOf(characteristic.getID()));
			xml.add("Code", characteristic.getCode());
		}
		return xml.toXML();
	}
}
