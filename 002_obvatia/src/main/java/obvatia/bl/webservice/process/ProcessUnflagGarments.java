package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.garment.InterfaceBOSWebSrvFlag;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.unflaggarmentsrequest.Flag;
import obvatia.webservice.generated.xmlbindings.unflaggarmentsrequest.UnflagGarmentsRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the UNFLAGGARMENTS function: the flag of the first garment
 * of the request is removed from every garment, each named by business unit and primary ID (see
 * InterfaceBOSWebSrvFlag.processUnflagGarments). The result of the call is carried by the
 * response header only, so the body is the empty response element.
 */
public class ProcessUnflagGarments extends WebServiceProcess {

	/**
	 * Hands the garments of the UnflagGarmentsRequest to InterfaceBOSWebSrvFlag and answers its
	 * response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSWebSrvFlag interfaceBOS = Main.getBean(InterfaceBOSWebSrvFlag.class);
		UnflagGarmentsRequest request = (UnflagGarmentsRequest) getObjectBodyRequest(UnflagGarmentsRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// Besides the converted items, the raw body XML and the single header fields are passed;
		// no session is handed over.
		String response = interfaceBOS.processUnflagGarments(toUniqueItems(request), (String) webServiceRequest.getWebServiceRequest(),
				header.getMessageID(), header.getFunction(), header.getApplication(), header.getCustomer(), header.getWebuser());
		// The body answered by the bean goes out as is, or zipped and encoded when encodeXML is
		// set.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * The garments of the request as unique items holding their business unit (only when a code
	 * is given), primary ID and the codes of their flags.
	 */
	private static ArrayList<UniqueItem> toUniqueItems(UnflagGarmentsRequest request) {
		// A request without unique items gives an empty list.
		ArrayList<UniqueItem> uniqueItems = new ArrayList<UniqueItem>();
		for (obvatia.webservice.generated.xmlbindings.unflaggarmentsrequest.UniqueItem uiWebSrv : request.getUniqueItem()) {
			UniqueItem uniqueItem = ProcessFlagGarments.uniqueItem(uiWebSrv.getPrimaryID(), uiWebSrv.getBusinessUnitCode());
			ArrayList<UniqueItemFlag> flags = new ArrayList<UniqueItemFlag>();
			for (Flag flagWebSrv : uiWebSrv.getFlag()) {
				// Only the flag code is set; no other field of the flag is filled.
				UniqueItemFlag flag = new UniqueItemFlag();
				flag.setCode(flagWebSrv.getFlagCode());
				flags.add(flag);
			}
			// The flags are always set, as an empty list when the garment carries none.
			uniqueItem.setAllUniqueItemFlags(flags);
			uniqueItems.add(uniqueItem);
		}
		return uniqueItems;
	}

	/**
	 * The body is always the empty root element; the outcome travels in the response header.
	 */
	public static String convertFlagToXML() throws JAXBException, FileNotFoundException, IOException {
		return new ResponseXMLBuilder("UnflagGarmentsResponse").toXML();
	}
}
