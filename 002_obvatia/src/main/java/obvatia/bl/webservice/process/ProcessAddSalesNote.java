package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSAddSalesNote;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.addsalesnoterequest.AddSalesNoteRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the ADDSALESNOTE function: the sales note (work order) that was created, with
 * its lines.
 */
public class ProcessAddSalesNote extends WebServiceProcess {

	/**
	 * Hands the AddSalesNoteRequest of the request to InterfaceBOSAddSalesNote and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSAddSalesNote interfaceBOS = Main.getBean(InterfaceBOSAddSalesNote.class);
		AddSalesNoteRequest request = (AddSalesNoteRequest) getObjectBodyRequest(AddSalesNoteRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// The whole request and header go to the interface, which builds the response body.
		String response = interfaceBOS.processAddSalesNote(request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param workOrder the created work order (with its ID set), or null for an empty response
	 */
	public static String convertToXML(WorkOrder workOrder) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("AddSalesNoteResponse");
		// A null work order writes only the root element, with no SalesNote.
		if (workOrder != null) {
			xml.begin("SalesNote");
			xml.add("WorkOrder_ID", Long.valueOf(workOrder.getID()));
			xml.add("WorkOrderNumber", Long.valueOf(workOrder.getWorkOrderNumber()));
			xml.add("ReferenceNumber", workOrder.getReferenceNumber());
			// Without a customer, null is passed instead of dereferencing it.
			xml.add("CustomerNumber", workOrder.getCustomer() != null ? Long.valueOf(workOrder.getCustomer().getNumber()) : null);
			// Null lines give a SalesNote with no SalesNoteLine elements.
			if (workOrder.getAllWorkOrderLines() != null) {
				for (WorkOrderLine line : workOrder.getAllWorkOrderLines()) {
					// Each line is nested inside SalesNote, so begin and end must stay paired
					// inside the loop.
					xml.begin("SalesNoteLine");
					xml.add("ProductCode", line.getProduct() != null ? line.getProduct().getCode() : null);
					xml.add("QuantityOrdered", Integer.valueOf(line.getQuantityOrdered()));
					xml.add("SalesPrice", Double.valueOf(line.getSalesPrice()));
					xml.end();
				}
			}
			// This closes SalesNote. It must stay inside the null check to pair with the begin
			// above.
			xml.end();
		}
		return xml.toXML();
	}
}
