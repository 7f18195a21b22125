/*
 * Handles a scanned stockroom location in two independent steps. doExecute binds the request body,
 * reads the header, passes both with the session to the business object from Main.getBean, and
 * wraps its string answer with that object's server response. The static convertToXML builds the
 * response XML for one location. The two methods share no state.
 */
package obvatia.bl.webservice.process.pickingassistant;

import obvatia.bl.Main;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.pickingassistant.InterfaceBOSPickingAssistantStockroomLocation;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockroomlocationrequest.PickingAssistantStockroomLocationRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the PICKINGASSISTANTSTOCKROOMLOCATION function: the stockroom location that was
 * scanned.
 */
public class ProcessPickingAssistantStockroomLocation extends WebServiceProcess {

	/**
	 * Hands the PickingAssistantStockroomLocationRequest of the request to InterfaceBOSPickingAssistantStockroomLocation and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		// getABSServerResponse is read only after processPickingAssistantStockroomLocation has run
		// on the same bean instance, so the order of these calls matters.
		InterfaceBOSPickingAssistantStockroomLocation interfaceBOS = Main.getBean(InterfaceBOSPickingAssistantStockroomLocation.class);
		PickingAssistantStockroomLocationRequest request = (PickingAssistantStockroomLocationRequest) getObjectBodyRequest(PickingAssistantStockroomLocationRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processPickingAssistantStockroomLocation(session, request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param location the location; null gives location ID -1
	 */
	public static String convertToXML(StockRoomLocation location) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PickingAssistantStockroomLocationResponse");
		xml.begin("StockroomLocation");
		// Both branches fall through to the same end(), so the response always holds exactly one
		// StockroomLocation element; for null it carries only the ID.
		if (location == null) {
			xml.add("StockroomLocationID", Long.valueOf(-1L));
		} else {
			xml.add("StockroomLocationID", Long.valueOf(location.getID()));
			xml.add("StockroomLocationUniqueID", location.getUniqueID());
			// A location without a stockroom sends StockroomID -1 rather than failing on the null
			// stockroom.
			xml.add("StockroomID", Long.valueOf(location.getStockRoom() != null ? location.getStockRoom().getID() : -1L));
			xml.add("AreaCode", location.getAreaCode());
			xml.add("RowCode", location.getRowCode());
			xml.add("LocationCode", location.getLocationCode());
			// Primitive getters are boxed before add, e.g. a stocked count of 2.5 goes in as Float
			// 2.5 and a volume of 12 as Integer 12.
			xml.add("NoOfItemsStocked", Float.valueOf(location.getNoOfItemsStocked()));
			xml.add("Volume", Integer.valueOf(location.getVolume()));
			xml.add("OverflowLocation", Boolean.valueOf(location.isOverflowLocation()));
			xml.add("Empty", Boolean.valueOf(location.isEmpty()));
		}
		// Closes the StockroomLocation element opened by begin above, before toXML renders the
		// whole document.
		xml.end();
		return xml.toXML();
	}
}
