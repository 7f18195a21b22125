package obvatia.bl.webservice.process;

import obvatia.bl.garment.WorkOrder;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the INCREASEWEARERINVENTORY function: the work order that was created.
 */
public class ProcessIncreaseWearerInventory {

	private ProcessIncreaseWearerInventory() {
	}

	/**
	 * Gives the ID and number of the work order; a null work order gives an empty response.
	 */
	public static String convertIncreaseWearerInvToXML(WorkOrder workOrder) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("IncreaseWearerInventoryResponse");
		if (workOrder != null) {
			xml.begin("WorkOrder");
			xml.add("WorkOrder_ID", Long.valueOf(workOrder.getID()));
			xml.add("WorkOrderNumber", workOrder.getWorkOrderNumber());
			xml.end();
		}
		return xml.toXML();
	}
}
