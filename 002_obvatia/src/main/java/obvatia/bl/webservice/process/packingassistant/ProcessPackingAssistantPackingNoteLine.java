package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantPackingNoteLine;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnotelinerequest.PackingAssistantPackingnoteLineRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the PACKINGASSISTANTPACKINGNOTELINE function: the lines of a packing note with
 * the quantities to deliver and delivered, in the tags of the count response.
 */
public class ProcessPackingAssistantPackingNoteLine extends WebServiceProcess {

	/**
	 * Hands the PackingAssistantPackingnoteLineRequest of the request to InterfaceBOSPackingAssistantPackingNoteLine and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		// The header is later read from this same instance through getABSServerResponse, so both
		// calls must use the one bean fetched here.
		InterfaceBOSPackingAssistantPackingNoteLine interfaceBOS = Main.getBean(InterfaceBOSPackingAssistantPackingNoteLine.class);
		PackingAssistantPackingnoteLineRequest request = (PackingAssistantPackingnoteLineRequest) getObjectBodyRequest(PackingAssistantPackingnoteLineRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processPackingAssistantPackingNote(session, request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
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
		// PNID and SC are always written, even with no lines. The caller passes -1 when there is
		// no packing note.
		xml.add("PNID", Long.valueOf(packingNoteID));
		// A null status becomes "", so SC always carries a string.
		xml.add("SC", statusCode != null ? statusCode : "");
		if (pnlList != null) {
			for (Object obj : pnlList) {
				// The list is raw, so any element that is not a PackingNoteLine fails here with a
				// ClassCastException.
				PackingNoteLine pnl = (PackingNoteLine) obj;
				xml.begin("PNL");
				xml.add("PNLID", Long.valueOf(pnl.getID()));
				xml.add("PS", Integer.valueOf(pnl.getPackingSequence()));
				// A line without a product gets "" as its code and, through description, "" as its
				// description.
				xml.add("PC", pnl.getProduct() != null ? pnl.getProduct().getCode() : "");
				xml.add("PD", description(pnl.getProduct(), language));
				xml.add("SD", description(pnl.getSizeDefinition(), language));
				xml.add("FMD", description(pnl.getFinishingMethod(), language));
				// QO is getToBeDeliveredAmount and QD is getDeliveredAmount, in the QO/QD tags the
				// count response uses.
				xml.add("QO", Integer.valueOf(pnl.getToBeDeliveredAmount()));
				xml.add("QD", Integer.valueOf(pnl.getDeliveredAmount()));
				// Without a product list per customer, MINQD and MAXQD are both 0. Such a line
				// looks the same as one whose limits are both set to 0.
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
		// Both a missing description for the language and a description with null text give "".
		DescriptionObject desc = obj.getDescription(language);
		return desc != null && desc.getDescription() != null ? desc.getDescription() : "";
	}
}
