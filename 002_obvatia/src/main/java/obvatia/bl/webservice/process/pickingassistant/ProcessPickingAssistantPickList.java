package obvatia.bl.webservice.process.pickingassistant;

import obvatia.bl.garment.PickList;
import obvatia.bl.webservice.process.ResponseXMLBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the PICKINGASSISTANTPICKLIST function: the pick list assigned to the picking
 * assistant.
 */
public class ProcessPickingAssistantPickList {

	private ProcessPickingAssistantPickList() {
	}

	/**
	 * @param pickList the pick list; null gives pick list ID -1
	 */
	public static String convertToXML(PickList pickList) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PickingAssistantPickListResponse");
		xml.begin("PickList");
		if (pickList == null) {
			xml.add("PickListID", Long.valueOf(-1L));
		} else {
			xml.add("PickListID", Long.valueOf(pickList.getID()));
			xml.add("PickListNumber", Long.valueOf(pickList.getPicklistNumber()));
			xml.add("PickListType", Integer.valueOf(pickList.getPickListType()));
			xml.add("StatusCode", pickList.getStatus() != null ? pickList.getStatus().getCode() : "");
			xml.add("AreaCode", pickList.getAreaCode());
			xml.add("StockroomID", Long.valueOf(pickList.getProcessingStockroom() != null ? pickList.getProcessingStockroom().getID() : -1L));
			xml.add("CreationTimestamp", pickList.getCreationTimestamp());
		}
		xml.end();
		return xml.toXML();
	}
}
