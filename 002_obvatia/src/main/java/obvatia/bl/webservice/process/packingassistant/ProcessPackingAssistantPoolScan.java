package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.Main;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantPoolScan;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantpoolscanrequest.PackingAssistantPoolScanRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the PACKINGASSISTANTPOOLSCAN function: the pool item or bundle scanned onto a
 * packing note, the line it was booked on and the flags of the item.
 */
public class ProcessPackingAssistantPoolScan extends WebServiceProcess {

	/**
	 * Hands the PackingAssistantPoolScanRequest of the request to InterfaceBOSPackingAssistantPoolScan and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		// The header is later read from this same instance through getABSServerResponse, so both
		// calls must use the one bean fetched here.
		InterfaceBOSPackingAssistantPoolScan interfaceBOS = Main.getBean(InterfaceBOSPackingAssistantPoolScan.class);
		PackingAssistantPoolScanRequest request = (PackingAssistantPoolScanRequest) getObjectBodyRequest(PackingAssistantPoolScanRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processPackingAssistantPoolScan(session, request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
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
		// UIID and UBID are both always written. The caller's values tell which was scanned: 0 in
		// the one that was not scanned, -1 in both when nothing was.
		xml.add("UIID", Long.valueOf(uniqueItemID));
		xml.add("UBID", Long.valueOf(uniqueBundleID));
		xml.add("LID", Long.valueOf(languageID));
		// PC and SZ appear only when a pool item is given. Within it, a missing product or size
		// gives "".
		if (uiPool != null) {
			xml.add("PC", uiPool.getProduct() != null ? uiPool.getProduct().getCode() : "");
			xml.add("SZ", uiPool.getSizeDefinition() != null ? uiPool.getSizeDefinition().getCode() : "");
		}
		// Without a line, PNLID is left out altogether rather than written as -1 the way PNID is.
		if (pnl != null) {
			xml.add("PNLID", Long.valueOf(pnl.getID()));
		}
		if (flagList != null) {
			for (Object obj : flagList) {
				// The list is raw, so any element that is not a UniqueItemFlag fails here with a
				// ClassCastException.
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
