package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.InterfaceBOSWebSrvWearer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.quitwearerrequest.QuitWearerRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the QUITWEARER function: the wearer is made inactive (see
 * InterfaceBOSWebSrvWearer.quitWearer); the response lists the work orders cancelled by the quit,
 * or the ones that stopped it (error WRR040).
 */
public class ProcessQuitWearer extends WebServiceProcess {

	/**
	 * Hands the wearer of the QuitWearerRequest to InterfaceBOSWebSrvWearer and answers its
	 * response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSWebSrvWearer interfaceBOS = Main.getBean(InterfaceBOSWebSrvWearer.class);
		QuitWearerRequest request = (QuitWearerRequest) getObjectBodyRequest(QuitWearerRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// toWearer never returns null, so a request without a wearer reaches quitWearer as an
		// empty Wearer.
		String response = interfaceBOS.quitWearer(toWearer(request.getWearer()), header.getMessageID(), header.getFunction(),
				header.getApplication(), header.getCustomer(), header.getWebuser());
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * The wearer to quit, named by customer and wearer number, with its inactive date. quitWearer
	 * reads the wish to cancel the open work orders from prevDummyForPool and the wish to release
	 * the lockers from dummyForPool; both are false when not sent.
	 */
	private static Wearer toWearer(obvatia.webservice.generated.xmlbindings.quitwearerrequest.Wearer wearerWebSrv) throws ABSWebServiceException {
		Wearer wearer = new Wearer();
		wearer.setCustomer(new Customer());
		// A null wearer gives no customer number, no wearer number and no inactive date. Both
		// flags stay at the Wearer defaults.
		if (wearerWebSrv == null) {
			return wearer;
		}
		wearer.getCustomer().setNumber(wearerWebSrv.getCustomerNumber());
		wearer.setWearerNumber(wearerWebSrv.getWearerNumber());
		// Without an inactive date the Wearer keeps its default date.
		if (wearerWebSrv.getDateInactive() != null) {
			wearer.setDateInactive(InterfaceBOSBasicWebSrv.getDateFromDateTimeStamp(wearerWebSrv.getDateInactive()));
		}
		// Boolean.TRUE.equals treats an absent (null) flag as false, without the
		// NullPointerException that unboxing would throw.
		wearer.setPrevDummyForPool(Boolean.TRUE.equals(wearerWebSrv.isCancelWorkOrders()));
		wearer.setDummyForPool(Boolean.TRUE.equals(wearerWebSrv.isReleaseLockers()));
		return wearer;
	}

	/**
	 * @param workOrders WorkOrder objects (may be null)
	 */
	public static String convertWearerToXML(ArrayList workOrders) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("QuitWearerResponse");
		// A null list and an empty list both give just the QuitWearerResponse element.
		if (workOrders != null) {
			for (Object obj : workOrders) {
				// Every entry must be a WorkOrder, or the cast throws ClassCastException.
				WorkOrder workOrder = (WorkOrder) obj;
				xml.begin("WorkOrder");
				xml.add("WorkOrder_ID", Long.valueOf(workOrder.getID()));
				xml.add("WorkOrderNumber", workOrder.getWorkOrderNumber());
				xml.end();
			}
		}
		return xml.toXML();
	}
}
