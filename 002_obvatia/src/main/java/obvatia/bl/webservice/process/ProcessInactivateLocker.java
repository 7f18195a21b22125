package obvatia.bl.webservice.process;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the INACTIVATELOCKER function: the wearer employments still connected to the
 * locker (error WRR036).
 */
public class ProcessInactivateLocker {

	private ProcessInactivateLocker() {
	}

	/**
	 * @param wearerEmploymentIDs IDs of the wearer employments using the locker (may be null)
	 */
	public static String convertInactivateLockerToXML(ArrayList wearerEmploymentIDs) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("InactivateLockerResponse");
		if (wearerEmploymentIDs != null) {
			for (Object id : wearerEmploymentIDs) {
				xml.add("WearerEmployment_ID", id);
			}
		}
		return xml.toXML();
	}
}
