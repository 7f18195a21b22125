package obvatia.bl.webservice.process.pickingassistant;

import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.webservice.process.ResponseXMLBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the PICKINGASSISTANTSTOCKROOMLOCATION function: the stockroom location that was
 * scanned.
 */
public class ProcessPickingAssistantStockroomLocation {

	private ProcessPickingAssistantStockroomLocation() {
	}

	/**
	 * @param location the location; null gives location ID -1
	 */
	public static String convertToXML(StockRoomLocation location) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PickingAssistantStockroomLocationResponse");
		xml.begin("StockroomLocation");
		if (location == null) {
			xml.add("StockroomLocationID", Long.valueOf(-1L));
		} else {
			xml.add("StockroomLocationID", Long.valueOf(location.getID()));
			xml.add("StockroomLocationUniqueID", location.getUniqueID());
			xml.add("StockroomID", Long.valueOf(location.getStockRoom() != null ? location.getStockRoom().getID() : -1L));
			xml.add("AreaCode", location.getAreaCode());
			xml.add("RowCode", location.getRowCode());
			xml.add("LocationCode", location.getLocationCode());
			xml.add("NoOfItemsStocked", Float.valueOf(location.getNoOfItemsStocked()));
			xml.add("Volume", Integer.valueOf(location.getVolume()));
			xml.add("OverflowLocation", Boolean.valueOf(location.isOverflowLocation()));
			xml.add("Empty", Boolean.valueOf(location.isEmpty()));
		}
		xml.end();
		return xml.toXML();
	}
}
