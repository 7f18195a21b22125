package obvatia.bl.webservice.process;

import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the MODIFYWEARER function: the wearer with its employments, shaped like the
 * ADDWEARER response.
 */
public class ProcessModifyWearer {

	private ProcessModifyWearer() {
	}

	/**
	 * Gives the wearer ID and number and the IDs of its employments; a null wearer gives an empty
	 * response.
	 */
	public static String convertWearerToXML(Wearer wearer) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("ModifyWearerResponse");
		if (wearer != null) {
			xml.add("Wearer_ID", Long.valueOf(wearer.getID()));
			xml.add("WearerNumber", wearer.getWearerNumber());
			if (wearer.getWearerEmployments() != null) {
				for (Object obj : wearer.getWearerEmployments()) {
					WearerEmployment wEmpl = (WearerEmployment) obj;
					xml.begin("WearerEmployment");
					xml.add("WearerEmployment_ID", Long.valueOf(wEmpl.getID()));
					xml.end();
				}
			}
		}
		return xml.toXML();
	}
}
