package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.webservice.process.ResponseXMLBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the PACKINGASSISTANTPACKINGNOTELINE function: the lines of a packing note with
 * the quantities to deliver and delivered, in the tags of the count response.
 */
public class ProcessPackingAssistantPackingNoteLine {

	private ProcessPackingAssistantPackingNoteLine() {
	}

	/**
	 * @param pnlList the lines (may be null)
	 * @param packingNoteID the packing note, -1 when none
	 * @param statusCode status code of the packing note
	 * @param language language of the descriptions
	 */
	public static String convertToXML(ArrayList pnlList, long packingNoteID, String statusCode, Language language)
			throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PackingAssistantPackingNoteLineResponse");
		xml.add("PNID", Long.valueOf(packingNoteID));
		xml.add("SC", statusCode != null ? statusCode : "");
		if (pnlList != null) {
			for (Object obj : pnlList) {
				PackingNoteLine pnl = (PackingNoteLine) obj;
				xml.begin("PNL");
				xml.add("PNLID", Long.valueOf(pnl.getID()));
				xml.add("PS", Integer.valueOf(pnl.getPackingSequence()));
				xml.add("PC", pnl.getProduct() != null ? pnl.getProduct().getCode() : "");
				xml.add("PD", description(pnl.getProduct(), language));
				xml.add("SD", description(pnl.getSizeDefinition(), language));
				xml.add("FMD", description(pnl.getFinishingMethod(), language));
				xml.add("QO", Integer.valueOf(pnl.getToBeDeliveredAmount()));
				xml.add("QD", Integer.valueOf(pnl.getDeliveredAmount()));
				xml.add("MINQD", Integer.valueOf(pnl.getProductListPerCustomer() != null ? pnl.getProductListPerCustomer().getMinQtyToDeliver() : 0));
				xml.add("MAXQD", Integer.valueOf(pnl.getProductListPerCustomer() != null ? pnl.getProductListPerCustomer().getMaxQtyToDeliver() : 0));
				xml.end();
			}
		}
		return xml.toXML();
	}

	/**
	 * Description of an object in the language, "" when it has none.
	 */
	private static String description(PersistentObjectDesc obj, Language language) {
		if (obj == null) {
			return "";
		}
		DescriptionObject desc = obj.getDescription(language);
		return desc != null && desc.getDescription() != null ? desc.getDescription() : "";
	}
}
