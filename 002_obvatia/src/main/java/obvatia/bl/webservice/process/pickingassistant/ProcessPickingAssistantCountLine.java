/*
 * Serves the PICKINGASSISTANTCOUNTLINE call, reporting the count state of one stockroom location
 * line. doExecute passes the typed request, header and session to the count line bean and pairs
 * the returned XML body with the bean's server response. convertToXML copies a DTOCountLine field
 * by field into a single CountLine element. The fields are location codes, the stock reservation,
 * customer, product, size and grade with their descriptions, and then five int quantities.
 */
package obvatia.bl.webservice.process.pickingassistant;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.pickingassistant.InterfaceBOSPickingAssistantCountLine;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.dto.garment.DTOCountLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantcountlinerequest.PickingAssistantCountLineRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the PICKINGASSISTANTCOUNTLINE function: the expected and counted quantities of
 * one stockroom location line.
 */
public class ProcessPickingAssistantCountLine extends WebServiceProcess {

	/**
	 * Hands the PickingAssistantCountLineRequest of the request to InterfaceBOSPickingAssistantCountLine and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSPickingAssistantCountLine interfaceBOS = Main.getBean(InterfaceBOSPickingAssistantCountLine.class);
		PickingAssistantCountLineRequest request = (PickingAssistantCountLineRequest) getObjectBodyRequest(PickingAssistantCountLineRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processPickingAssistantCountLine(session, request, header);
		// The server response is read from the bean after the processing call has returned.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param countLine the count line; null gives an empty response
	 */
	public static String convertToXML(DTOCountLine countLine) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PickingAssistantCountLineResponse");
		// A null count line returns only the root element with no CountLine child, unlike the pick
		// list response, which always writes its child.
		if (countLine == null) {
			return xml.toXML();
		}
		xml.begin("CountLine");
		// This ID is passed as the getter's own value rather than boxed with Long.valueOf, so its
		// type comes from the DTO.
		xml.add("StockroomLocationUniqueID", countLine.getStockroomLocationUniqueID());
		xml.add("AreaCode", countLine.getAreaCode());
		xml.add("RowCode", countLine.getRowCode());
		xml.add("LocationCode", countLine.getLocationCode());
		// The reservation ID is a primitive long boxed here, so it is always present, even when it
		// is zero.
		xml.add("StockReservationPerGradeID", Long.valueOf(countLine.getStockReservationPerGradeID()));
		xml.add("CustomerNumber", countLine.getCustomerNumber());
		xml.add("CustomerName", countLine.getCustomerName());
		xml.add("ProductCode", countLine.getProductCode());
		xml.add("ProductDescription", countLine.getProductDescription());
		xml.add("SizeCode", countLine.getSizeCode());
		xml.add("SizeDescription", countLine.getSizeDescription());
		xml.add("GradeCode", countLine.getGradeCode());
		xml.add("GradeDescription", countLine.getGradeDescription());
		// No difference between expected and counted, and no sum of the unique and non-unique
		// splits below, is computed here. Each quantity goes out as its own int.
		xml.add("QtyExpected", Integer.valueOf(countLine.getQtyExpected()));
		xml.add("QtyCounted", Integer.valueOf(countLine.getQtyCounted()));
		xml.add("QtyUnique", Integer.valueOf(countLine.getQtyUnique()));
		xml.add("QtyUniqueMonif", Integer.valueOf(countLine.getQtyUniqueMonif()));
		xml.add("QtyNonUnique", Integer.valueOf(countLine.getQtyNonUnique()));
		// This closes CountLine, so the root is rendered with exactly one child.
		xml.end();
		return xml.toXML();
	}
}
