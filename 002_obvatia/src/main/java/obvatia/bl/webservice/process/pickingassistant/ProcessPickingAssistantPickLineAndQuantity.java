package obvatia.bl.webservice.process.pickingassistant;

import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.dto.garment.DTOPickList;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the PICKINGASSISTANTPICKLINEANDQUANTITY function: the next line to pick of a
 * pick list, with its location and quantities.
 */
public class ProcessPickingAssistantPickLineAndQuantity {

	private ProcessPickingAssistantPickLineAndQuantity() {
	}

	/**
	 * @param pickLine the line to pick; null when the pick list has no line left
	 * @param pickListID the pick list asked for
	 * @param languageID language of the descriptions of the line
	 */
	public static String convertToXML(DTOPickList pickLine, long pickListID, long languageID) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PickingAssistantPickLineAndQuantityResponse");
		xml.add("PickListID", Long.valueOf(pickListID));
		xml.add("LanguageID", Long.valueOf(languageID));
		if (pickLine != null) {
			xml.begin("PickLine");
			xml.add("PickListLineID", Long.valueOf(pickLine.getPickListLineID()));
			xml.add("PickListNumber", Long.valueOf(pickLine.getPickListNumber()));
			xml.add("StockroomLocationID", Long.valueOf(pickLine.getStockRoomLocationID()));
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
