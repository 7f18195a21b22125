/*
 * Serves the PICKINGASSISTANTPICKLIST call, returning the pick list the bean selected for the
 * picking assistant. doExecute passes the typed request, header and session to the pick list bean
 * and pairs the returned XML body with the bean's server response. convertToXML always writes
 * exactly one PickList element. A missing pick list is signalled inside it by PickListID -1, not
 * by leaving the element out.
 */
package obvatia.bl.webservice.process.pickingassistant;

import obvatia.bl.Main;
import obvatia.bl.garment.PickList;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.pickingassistant.InterfaceBOSPickingAssistantPickList;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantpicklistrequest.PickingAssistantPickListRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the PICKINGASSISTANTPICKLIST function: the pick list assigned to the picking
 * assistant.
 */
public class ProcessPickingAssistantPickList extends WebServiceProcess {

	/**
	 * Hands the PickingAssistantPickListRequest of the request to InterfaceBOSPickingAssistantPickList and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSPickingAssistantPickList interfaceBOS = Main.getBean(InterfaceBOSPickingAssistantPickList.class);
		PickingAssistantPickListRequest request = (PickingAssistantPickListRequest) getObjectBodyRequest(PickingAssistantPickListRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processPickingAssistantPickList(session, request, header);
		// The header is taken from the bean after the body string exists.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param pickList the pick list; null gives pick list ID -1
	 */
	public static String convertToXML(PickList pickList) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PickingAssistantPickListResponse");
		xml.begin("PickList");
		// With no pick list, only PickListID -1 is written, so a reader has to check that value
		// before expecting the other fields.
		if (pickList == null) {
			xml.add("PickListID", Long.valueOf(-1L));
		} else {
			xml.add("PickListID", Long.valueOf(pickList.getID()));
			xml.add("PickListNumber", Long.valueOf(pickList.getPicklistNumber()));
			// The pick list type is written as its raw int code.
			xml.add("PickListType", Integer.valueOf(pickList.getPickListType()));
			// A pick list without a status gives an empty StatusCode rather than failing.
			xml.add("StatusCode", pickList.getStatus() != null ? pickList.getStatus().getCode() : "");
			xml.add("AreaCode", pickList.getAreaCode());
			// A pick list without a processing stockroom sends StockroomID -1, the same "none"
			// marker used for the pick list ID.
			xml.add("StockroomID", Long.valueOf(pickList.getProcessingStockroom() != null ? pickList.getProcessingStockroom().getID() : -1L));
			// The timestamp goes to the builder as the getter returns it, unformatted.
			xml.add("CreationTimestamp", pickList.getCreationTimestamp());
		}
		// This end is reached in both branches, so the element is closed whether or not a pick
		// list exists.
		xml.end();
		return xml.toXML();
	}
}
