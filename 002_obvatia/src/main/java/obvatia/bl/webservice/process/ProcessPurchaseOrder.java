package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSPurchaseOrder;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.purchaseorderrequest.PurchaseOrderRequest;

/**
 * Web service step of the PURCHASEORDER function: purchase orders, named by business unit and
 * number, are retrieved with their lines (see InterfaceBOSPurchaseOrder, which also builds the
 * response XML).
 */
public class ProcessPurchaseOrder extends WebServiceProcess {

	/**
	 * Maps the PurchaseOrderRequest with the business bean itself (which keeps the approval date
	 * of the request) and hands the orders to it; answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSPurchaseOrder interfaceBOS = Main.getBean(InterfaceBOSPurchaseOrder.class);
		PurchaseOrderRequest request = (PurchaseOrderRequest) getObjectBodyRequest(PurchaseOrderRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// The mapping must run on this same bean instance before processPurchaseOrder, because the
		// bean keeps the request's approval date between the two calls.
		String response = interfaceBOS.processPurchaseOrder(session, interfaceBOS.mapWebSrvObjectToPersistentObject(request), header);
		// Read after processPurchaseOrder, which fills the server response.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}
}
