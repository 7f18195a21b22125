package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.garment.InterfaceBOSWebSrvWearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.increasewearerinventoryrequest.IncreaseWearerInventoryRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the INCREASEWEARERINVENTORY function: the maximum
 * inventories of a wearer employment are raised and a work order is generated for them (see
 * InterfaceBOSWebSrvWearer.processIncreaseWearerInventory); the response holds that work order.
 */
public class ProcessIncreaseWearerInventory extends WebServiceProcess {

	/**
	 * Hands the employment of the IncreaseWearerInventoryRequest, mapped as ADDWEARERINVENTORY maps
	 * its employment (inventories and work order request), to InterfaceBOSWebSrvWearer and answers
	 * its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSWebSrvWearer interfaceBOS = Main.getBean(InterfaceBOSWebSrvWearer.class);
		IncreaseWearerInventoryRequest request = (IncreaseWearerInventoryRequest) getObjectBodyRequest(
				IncreaseWearerInventoryRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// A new ProcessAddWearerInventory is created only for its mapping, so both functions map
		// the employment the same way; the cast holds only while that mapping returns a
		// WearerEmployment.
		WearerEmployment we = (WearerEmployment) new ProcessAddWearerInventory().mapWebSrvObjectToPersistentObject(request.getWearerEmployment());
		// Passes the raw request XML along with the mapped employment, and the header fields one
		// by one.
		String response = interfaceBOS.processIncreaseWearerInventory(we, (String) webServiceRequest.getWebServiceRequest(),
				header.getMessageID(), header.getFunction(), header.getApplication(), header.getCustomer(), header.getWebuser());
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * Gives the ID and number of the work order; a null work order gives an empty response.
	 */
	public static String convertIncreaseWearerInvToXML(WorkOrder workOrder) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("IncreaseWearerInventoryResponse");
		if (workOrder != null) {
			// ID and number sit inside a WorkOrder element; with no work order that element is
			// left out altogether.
			xml.begin("WorkOrder");
			xml.add("WorkOrder_ID", Long.valueOf(workOrder.getID()));
			xml.add("WorkOrderNumber", workOrder.getWorkOrderNumber());
			xml.end();
		}
		return xml.toXML();
	}
}
