package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.webservice.process.ResponseXMLBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the PACKINGASSISTANTPOOLSCAN function: the pool item or bundle scanned onto a
 * packing note, the line it was booked on and the flags of the item.
 */
public class ProcessPackingAssistantPoolScan {

	private ProcessPackingAssistantPoolScan() {
	}

	/**
	 * @param packingNoteID the packing note, -1 when none
	 * @param statusCode status code of the packing note
	 * @param uniqueItemID the scanned item, 0 when a bundle was scanned, -1 when none
	 * @param uniqueBundleID the scanned bundle, 0 when an item was scanned, -1 when none
	 * @param flagList the UniqueItemFlag objects of the item (may be null)
	 * @param uiPool the scanned pool item (may be null)
	 * @param pnl the packing note line the scan was booked on (may be null)
	 * @param languageID language of the employee (kept in the response for the device)
	 */
	public static String convertToXML(long packingNoteID, String statusCode, long uniqueItemID, long uniqueBundleID,
			ArrayList flagList, UniqueItemPool uiPool, PackingNoteLine pnl, long languageID)
			throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PackingAssistantPoolScanResponse");
		xml.add("PNID", Long.valueOf(packingNoteID));
		xml.add("SC", statusCode != null ? statusCode : "");
		xml.add("UIID", Long.valueOf(uniqueItemID));
		xml.add("UBID", Long.valueOf(uniqueBundleID));
		xml.add("LID", Long.valueOf(languageID));
		if (uiPool != null) {
			xml.add("PC", uiPool.getProduct() != null ? uiPool.getProduct().getCode() : "");
			xml.add("SZ", uiPool.getSizeDefinition() != null ? uiPool.getSizeDefinition().getCode() : "");
		}
		if (pnl != null) {
			xml.add("PNLID", Long.valueOf(pnl.getID()));
		}
		if (flagList != null) {
			for (Object obj : flagList) {
				UniqueItemFlag flag = (UniqueItemFlag) obj;
				xml.begin("FL");
				xml.add("FT", Short.valueOf(flag.getFlagType()));
				xml.add("TX", flag.getFreeText());
				xml.add("PRD", Boolean.valueOf(flag.isProhibitDelivery()));
				xml.end();
			}
		}
		return xml.toXML();
	}
}
