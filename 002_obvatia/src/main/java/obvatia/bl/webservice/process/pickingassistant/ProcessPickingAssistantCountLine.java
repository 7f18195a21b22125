package obvatia.bl.webservice.process.pickingassistant;

import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.dto.garment.DTOCountLine;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the PICKINGASSISTANTCOUNTLINE function: the expected and counted quantities of
 * one stockroom location line.
 */
public class ProcessPickingAssistantCountLine {

	private ProcessPickingAssistantCountLine() {
	}

	/**
	 * @param countLine the count line; null gives an empty response
	 */
	public static String convertToXML(DTOCountLine countLine) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PickingAssistantCountLineResponse");
		if (countLine == null) {
			return xml.toXML();
		}
		xml.begin("CountLine");
		xml.add("StockroomLocationUniqueID", countLine.getStockroomLocationUniqueID());
		xml.add("AreaCode", countLine.getAreaCode());
		xml.add("RowCode", countLine.getRowCode());
		xml.add("LocationCode", countLine.getLocationCode());
		xml.add("StockReservationPerGradeID", Long.valueOf(countLine.getStockReservationPerGradeID()));
		xml.add("CustomerNumber", countLine.getCustomerNumber());
		xml.add("CustomerName", countLine.getCustomerName());
		xml.add("ProductCode", countLine.getProductCode());
		xml.add("ProductDescription", countLine.getProductDescription());
		xml.add("SizeCode", countLine.getSizeCode());
		xml.add("SizeDescription", countLine.getSizeDescription());
		xml.add("GradeCode", countLine.getGradeCode());
		xml.add("GradeDescription", countLine.getGradeDescription());
		xml.add("QtyExpected", Integer.valueOf(countLine.getQtyExpected()));
		xml.add("QtyCounted", Integer.valueOf(countLine.getQtyCounted()));
		xml.add("QtyUnique", Integer.valueOf(countLine.getQtyUnique()));
		xml.add("QtyUniqueMonif", Integer.valueOf(countLine.getQtyUniqueMonif()));
		xml.add("QtyNonUnique", Integer.valueOf(countLine.getQtyNonUnique()));
		xml.end();
		return xml.toXML();
	}
}
