package obvatia.bl.webservice.process;

import obvatia.bl.garment.WorkOrder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the QUITWEARER function: the work orders cancelled by the quit, or the ones
 * that stopped it (error WRR040).
 */
public class ProcessQuitWearer {

	private ProcessQuitWearer() {
	}

	/**
	 * @param workOrders WorkOrder objects (may be null)
	 */
	public static String convertWearerToXML(ArrayList workOrders) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("QuitWearerResponse");
		if (workOrders != null) {
			for (Object obj : workOrders) {
				WorkOrder workOrder = (WorkOrder) obj;
				xml.begin("WorkOrder");
				xml.add("WorkOrder_ID", Long.valueOf(workOrder.getID()));
				xml.add("WorkOrderNumber", workOrder.getWorkOrderNumber());
				xml.end();
			}
		}
		return xml.toXML();
	}
}
