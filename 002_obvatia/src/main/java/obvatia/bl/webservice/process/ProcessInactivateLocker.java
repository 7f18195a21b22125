package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.garment.InterfaceBOSWebSrvWearer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.inactivatelockerrequest.InactivateLockerRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the INACTIVATELOCKER function: the locker is inactivated
 * (see InterfaceBOSWebSrvWearer.inactivateLocker); the response lists the wearer employments still
 * connected to it (error WRR036).
 */
public class ProcessInactivateLocker extends WebServiceProcess {

	/**
	 * Hands the locker of the InactivateLockerRequest to InterfaceBOSWebSrvWearer.inactivateLocker
	 * and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSWebSrvWearer interfaceBOS = Main.getBean(InterfaceBOSWebSrvWearer.class);
		InactivateLockerRequest request = (InactivateLockerRequest) getObjectBodyRequest(InactivateLockerRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// The locker is mapped by ProcessAddLocker.toLocker, so INACTIVATELOCKER reads the locker
		// element as ADDLOCKER does; the header fields are passed one by one.
		String response = interfaceBOS.inactivateLocker(ProcessAddLocker.toLocker(request.getLocker()), header.getMessageID(), header.getFunction(),
				header.getApplication(), header.getCustomer(), header.getWebuser());
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param wearerEmploymentIDs IDs of the wearer employments using the locker (may be null)
	 */
	public static String convertInactivateLockerToXML(ArrayList wearerEmploymentIDs) throws JAXBException, FileNotFoundException, IOException {
		// IDs are written as given, with no boxing or conversion, since the list is raw.
		ResponseXMLBuilder xml = new ResponseXMLBuilder("InactivateLockerResponse");
		if (wearerEmploymentIDs != null) {
			// One WearerEmployment_ID element per ID, in list order, directly under the response
			// element; a null or empty list gives an empty response.
			for (Object id : wearerEmploymentIDs) {
				xml.add("WearerEmployment_ID", id);
			}
		}
		return xml.toXML();
	}
}
