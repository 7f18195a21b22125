package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.ProductListPerCustomerRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the PRODUCTLISTPERCUSTOMER function: the product list
 * lines of customers (prices, discounts, delivery days, mat colors) are added, updated or
 * retrieved (see InterfaceBOSProductListPerCustomer).
 */
public class ProcessProductListPerCustomer extends WebServiceProcess {

	/**
	 * Hands the lines of the ProductListPerCustomerRequest to InterfaceBOSProductListPerCustomer
	 * and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSProductListPerCustomer interfaceBOS = Main.getBean(InterfaceBOSProductListPerCustomer.class);
		ProductListPerCustomerRequest request = (ProductListPerCustomerRequest) getObjectBodyRequest(
				ProductListPerCustomerRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// Only the list of lines goes on, not the request wrapper. The session is passed for the
		// work done by the bean.
		String response = interfaceBOS.processProductListPerCustomer(session, request.getProductListPerCustomer(), header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param resultList for add/update the IDs (Long) of the product list lines; for retrieve one
	 *            3-slot list per line: ProductListPerCustomer, MatOrderingInfo (may be null), list
	 *            of mat colors (may be null). Null gives an empty response.
	 * @param isRetrieve selects which of the two list shapes is given
	 */
	public static String convertToXML(ArrayList resultList, boolean isRetrieve) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("ProductListPerCustomerResponse");
		// A null or empty list still writes one ProductListPerCustomerID element holding ID -1, so
		// the body is never empty.
		if (resultList == null || resultList.isEmpty()) {
			xml.begin("ProductListPerCustomerID");
			xml.add("ProductListPerCustomer_ID", Long.valueOf(-1L));
			xml.end();
			return xml.toXML();
		}
		for (Object entry : resultList) {
			xml.begin("ProductListPerCustomerID");
			if (!isRetrieve) {
				// On add or update each entry is written as it stands and is expected to be a Long
				// ID.
				xml.add("ProductListPerCustomer_ID", entry);
			} else {
				ArrayList data = (ArrayList) entry;
				ProductListPerCustomer plpc = (ProductListPerCustomer) data.get(0);
				// The size checks accept one- or two-slot lists and treat the missing slots as
				// null.
				MatOrderingInfo matOrderingInfo = data.size() > 1 ? (MatOrderingInfo) data.get(1) : null;
				ArrayList matColors = data.size() > 2 ? (ArrayList) data.get(2) : null;
				xml.add("ProductListPerCustomer_ID", Long.valueOf(plpc.getID()));
				xml.begin("ProductListPerCustomer");
				// A missing reference writes a null value. Primitive fields are always written, as
				// their numbers.
				xml.add("CustomerNumber", plpc.getCustomer() != null ? Long.valueOf(plpc.getCustomer().getNumber()) : null);
				xml.add("ProductCode", plpc.getProduct() != null ? plpc.getProduct().getCode() : null);
				xml.add("SizeCode", plpc.getSizeDefinition() != null ? plpc.getSizeDefinition().getCode() : null);
				xml.add("FinishingMethodCode", plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getCode() : null);
				xml.add("CustomCode", plpc.getCustomCode());
				xml.add("CustomDescription", plpc.getCustomDescription());
				xml.add("Location", plpc.getLocation());
				xml.add("DateActive", plpc.getDateActive());
				xml.add("DateInactive", plpc.getDateInactive());
				xml.add("BillingMethod", Integer.valueOf(plpc.getBillingMethod()));
				xml.add("MinimumQuantity", Integer.valueOf(plpc.getMinimumQuantity()));
				xml.add("MinQuantityToInvoice", Integer.valueOf(plpc.getMinQuantityToInvoice()));
				xml.add("TotalInCirculation", Integer.valueOf(plpc.getTotalInCirculation()));
				xml.add("Remark", plpc.getRemark());
				if (matOrderingInfo != null) {
					xml.add("MatOrderingInfo_ID", Long.valueOf(matOrderingInfo.getID()));
				}
				if (matColors != null) {
					for (Object color : matColors) {
						// Mat colors are written by ID only. Any PersistentObject is accepted
						// here.
						xml.add("MatColor_ID", Long.valueOf(((PersistentObject) color).getID()));
					}
				}
				// This closes the inner ProductListPerCustomer element. The outer
				// ProductListPerCustomerID element is closed at the end of the loop for both
				// shapes.
				xml.end();
			}
			xml.end();
		}
		return xml.toXML();
	}
}
