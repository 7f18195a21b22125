package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.InterfaceBOSWebSrvWearer;
import obvatia.bl.garment.Locker;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.addlockerrequest.AddLockerRequest;
import obvatia.webservice.generated.xmlbindings.addlockerrequest.LockerType;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the ADDLOCKER function: a locker is added to a customer
 * (see InterfaceBOSWebSrvWearer.addLocker).
 */
public class ProcessAddLocker extends WebServiceProcess {

	/**
	 * Hands the locker of the AddLockerRequest to InterfaceBOSWebSrvWearer.addLocker and answers
	 * its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSWebSrvWearer interfaceBOS = Main.getBean(InterfaceBOSWebSrvWearer.class);
		AddLockerRequest request = (AddLockerRequest) getObjectBodyRequest(AddLockerRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.addLocker(toLocker(request.getLocker()), header.getMessageID(), header.getFunction(),
				header.getApplication(), header.getCustomer(), header.getWebuser());
		// The server response is read after addLocker so that it carries the outcome of this call.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * The locker of the request: its customer (by number), delivery point (by code, only when one
	 * is given), bank, locker code and remark; INACTIVATELOCKER names its locker the same way.
	 */
	static Locker toLocker(LockerType lockerWebSrv) {
		// The customer is always set, even for a null request locker, so getCustomer() never
		// returns null on the result. A null input gives an otherwise empty locker.
		Locker locker = new Locker();
		locker.setCustomer(new Customer());
		if (lockerWebSrv == null) {
			return locker;
		}
		locker.getCustomer().setNumber(lockerWebSrv.getCustomerNumber());
		// A blank or whitespace-only delivery point leaves the delivery point null. A given code
		// is stored untrimmed.
		if (lockerWebSrv.getDeliveryPoint() != null && !lockerWebSrv.getDeliveryPoint().trim().equals("")) {
			locker.setDeliveryPoint(new DeliveryPoint());
			locker.getDeliveryPoint().setCode(lockerWebSrv.getDeliveryPoint());
		}
		locker.setBank(lockerWebSrv.getBank());
		locker.setLocker(lockerWebSrv.getLocker());
		locker.setRemark(lockerWebSrv.getRemark());
		return locker;
	}

	/**
	 * Gives the ID and code of the added locker, with its bank, status and delivery point; a null
	 * locker gives ID -1 only.
	 */
	public static String convertLockerToXML(Locker locker) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("AddLockerResponse");
		// A null locker writes only Locker_ID, with none of the other elements.
		if (locker == null) {
			xml.add("Locker_ID", Long.valueOf(-1L));
			return xml.toXML();
		}
		xml.add("Locker_ID", Long.valueOf(locker.getID()));
		xml.add("Locker", locker.getLocker());
		xml.add("Bank", locker.getBank());
		xml.add("LockerStatus", Short.valueOf(locker.getLockerStatus()));
		// A missing delivery point or connected wearer employment gives -1, the same value that
		// marks a missing locker.
		xml.add("DeliveryPoint_ID", Long.valueOf(locker.getDeliveryPoint() != null ? locker.getDeliveryPoint().getID() : -1L));
		xml.add("WearerEmployment_ID", Long.valueOf(locker.getConnectedWearerEmp() != null ? locker.getConnectedWearerEmp().getID() : -1L));
		return xml.toXML();
	}
}
