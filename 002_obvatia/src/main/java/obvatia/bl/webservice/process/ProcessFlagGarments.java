package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.garment.InterfaceBOSWebSrvFlag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.flaggarmentsrequest.Flag;
import obvatia.webservice.generated.xmlbindings.flaggarmentsrequest.FlagGarmentsRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the FLAGGARMENTS function: the garments of the request,
 * each named by business unit and primary ID, get the flag of the first garment (see
 * InterfaceBOSWebSrvFlag.processFlagGarments). The result of the call is carried by the response
 * header only, so the body is the empty response element.
 */
public class ProcessFlagGarments extends WebServiceProcess {

	/**
	 * Hands the garments of the FlagGarmentsRequest to InterfaceBOSWebSrvFlag and answers its
	 * response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSWebSrvFlag interfaceBOS = Main.getBean(InterfaceBOSWebSrvFlag.class);
		FlagGarmentsRequest request = (FlagGarmentsRequest) getObjectBodyRequest(FlagGarmentsRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// Passes the raw request XML along with the mapped items, and the header fields one by
		// one.
		String response = interfaceBOS.processFlagGarments(toUniqueItems(request), (String) webServiceRequest.getWebServiceRequest(),
				header.getMessageID(), header.getFunction(), header.getApplication(), header.getCustomer(), header.getWebuser());
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * The garments of the request as unique items holding their business unit (only when a code
	 * is given), primary ID and flags (code, action, start date, free text). A start date that is
	 * no valid date fails with ABS004.
	 */
	private static ArrayList<UniqueItem> toUniqueItems(FlagGarmentsRequest request) throws ABSWebServiceException {
		// Items keep request order; an item without flags gets an empty flag list, never null.
		ArrayList<UniqueItem> uniqueItems = new ArrayList<UniqueItem>();
		for (obvatia.webservice.generated.xmlbindings.flaggarmentsrequest.UniqueItem uiWebSrv : request.getUniqueItem()) {
			// The business unit is set only when its code is not blank; see uniqueItem.
			UniqueItem uniqueItem = uniqueItem(uiWebSrv.getPrimaryID(), uiWebSrv.getBusinessUnitCode());
			ArrayList<UniqueItemFlag> flags = new ArrayList<UniqueItemFlag>();
			for (Flag flagWebSrv : uiWebSrv.getFlag()) {
				UniqueItemFlag flag = new UniqueItemFlag();
				flag.setCode(flagWebSrv.getFlagCode());
				flag.setAction(flagWebSrv.getFlagAction());
				// A missing start date is allowed and leaves the flag's start date unset.
				if (flagWebSrv.getStartDate() != null) {
					flag.setStartDate(InterfaceBOSBasicWebSrv.getDateFromDateTimeStamp(flagWebSrv.getStartDate()));
				}
				flag.setFreeText(flagWebSrv.getFreeText());
				flags.add(flag);
			}
			uniqueItem.setAllUniqueItemFlags(flags);
			uniqueItems.add(uniqueItem);
		}
		return uniqueItems;
	}

	/** A unique item of the request: its primary ID, and its business unit when a code is given. */
	static UniqueItem uniqueItem(String primaryID, String businessUnitCode) {
		// Package-visible, so other handlers of this package can build request items the same way.
		// Always a UniqueItemNonPool; only the primary ID and, when given, the business unit code
		// are filled.
		UniqueItem uniqueItem = new UniqueItemNonPool();
		uniqueItem.setPrimaryID(primaryID);
		// A code of only blanks counts as absent; a given code is kept as sent, untrimmed, on a
		// new BusinessUnit.
		if (businessUnitCode != null && !businessUnitCode.trim().equals("")) {
			BusinessUnit businessUnit = new BusinessUnit();
			businessUnit.setCode(businessUnitCode);
			uniqueItem.setBusinessUnit(businessUnit);
		}
		return uniqueItem;
	}

	public static String convertFlagToXML() throws JAXBException, FileNotFoundException, IOException {
		return new ResponseXMLBuilder("FlagGarmentsResponse").toXML();
	}
}
