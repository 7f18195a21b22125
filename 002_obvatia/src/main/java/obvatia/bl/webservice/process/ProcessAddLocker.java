package obvatia.bl.webservice.process;

import obvatia.bl.garment.Locker;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the ADDLOCKER function (see InterfaceBOSWebSrvWearer.addLocker).
 */
public class ProcessAddLocker {

	private ProcessAddLocker() {
	}

	/**
	 * Gives the ID and code of the added locker, with its bank, status and delivery point; a null
	 * locker gives ID -1 only.
	 */
	public static String convertLockerToXML(Locker locker) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("AddLockerResponse");
		if (locker == null) {
			xml.add("Locker_ID", Long.valueOf(-1L));
			return xml.toXML();
		}
		xml.add("Locker_ID", Long.valueOf(locker.getID()));
		xml.add("Locker", locker.getLocker());
		xml.add("Bank", locker.getBank());
		xml.add("LockerStatus", Short.valueOf(locker.getLockerStatus()));
		xml.add("DeliveryPoint_ID", Long.valueOf(locker.getDeliveryPoint() != null ? locker.getDeliveryPoint().getID() : -1L));
		xml.add("WearerEmployment_ID", Long.valueOf(locker.getConnectedWearerEmp() != null ? locker.getConnectedWearerEmp().getID() : -1L));
		return xml.toXML();
	}
}
