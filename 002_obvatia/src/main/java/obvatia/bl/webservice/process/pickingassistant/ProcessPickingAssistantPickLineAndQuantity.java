package obvatia.bl.webservice.process.pickingassistant;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.pickingassistant.InterfaceBOSPickingAssistantPickLineAndQuantity;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.dto.garment.DTOPickList;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantpicklineandquantityrequest.PickingAssistantPickLineAndQuantityRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the PICKINGASSISTANTPICKLINEANDQUANTITY function: the next line to pick of a
 * pick list, with its location and quantities.
 */
public class ProcessPickingAssistantPickLineAndQuantity extends WebServiceProcess {

	/**
	 * Hands the PickingAssistantPickLineAndQuantityRequest of the request to InterfaceBOSPickingAssistantPickLineAndQuantity and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		// The header is later read from this same instance through getABSServerResponse, so both
		// calls must use the one bean fetched here.
		InterfaceBOSPickingAssistantPickLineAndQuantity interfaceBOS = Main.getBean(InterfaceBOSPickingAssistantPickLineAndQuantity.class);
		PickingAssistantPickLineAndQuantityRequest request = (PickingAssistantPickLineAndQuantityRequest) getObjectBodyRequest(PickingAssistantPickLineAndQuantityRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processPickingAssistantPickLineAndQuantity(session, request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param pickLine the line to pick; null when the pick list has no line left
	 * @param pickListID the pick list asked for
	 * @param languageID language of the descriptions of the line
	 */
	public static String convertToXML(DTOPickList pickLine, long pickListID, long languageID) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PickingAssistantPickLineAndQuantityResponse");
		// PickListID and LanguageID are written even without a line, so an empty answer still
		// names the pick list asked about.
		xml.add("PickListID", Long.valueOf(pickListID));
		xml.add("LanguageID", Long.valueOf(languageID));
		// A missing PickLine element is how the response says that the pick list has no line left.
		if (pickLine != null) {
			xml.begin("PickLine");
			xml.add("PickListLineID", Long.valueOf(pickLine.getPickListLineID()));
			xml.add("PickListNumber", Long.valueOf(pickLine.getPickListNumber()));
			// The getter is spelled getStockRoomLocationID, but the tag is StockroomLocationID,
			// with a lower-case r.
			xml.add("StockroomLocationID", Long.valueOf(pickLine.getStockRoomLocationID()));
			// String fields are passed as they come, with no null to "" mapping.
			xml.add("AreaCode", pickLine.getAreaCode());
			xml.add("RowCode", pickLine.getRowCode());
			xml.add("LocationCode", pickLine.getLocationCode());
			xml.add("ProductCode", pickLine.getProductCode());
			xml.add("ProductDescription", pickLine.getProductDescription());
			xml.add("SizeCode", pickLine.getSizeCode());
			xml.add("SizeDescription", pickLine.getSizeDescription());
			xml.add("GradeCode", pickLine.getGradeCode());
			xml.add("QuantityToPick", Integer.valueOf(pickLine.getQuantityToPick()));
			xml.add("QuantityPicked", Integer.valueOf(pickLine.getQuantityPicked()));
			xml.end();
		}
		return xml.toXML();
	}
}
