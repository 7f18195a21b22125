/*
 * Turns a RENTALQTYADJUSTMENT web service call into a business call and turns its result back into
 * response XML. doExecute unmarshals the body and header of the request, passes both to
 * processRentalQtyAdjustment, and wraps the string that call returns with the bean's server
 * response, which is read only after that call. convertToXML is a static builder of the response
 * body. It writes one RentalQtyAdjustment element per non-null adjustment, holding either the ID
 * alone or every field.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSRentalQtyAdjustment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.rentalqtyadjustmentrequest.RentalQtyAdjustmentRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the RENTALQTYADJUSTMENT function.
 */
public class ProcessRentalQtyAdjustment extends WebServiceProcess {

	/**
	 * Hands the RentalQtyAdjustmentRequest of the request to InterfaceBOSRentalQtyAdjustment and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSRentalQtyAdjustment interfaceBOS = Main.getBean(InterfaceBOSRentalQtyAdjustment.class);
		// The package name of the generated request class selects the XML bindings used to
		// unmarshal the body.
		RentalQtyAdjustmentRequest request = (RentalQtyAdjustmentRequest) getObjectBodyRequest(RentalQtyAdjustmentRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processRentalQtyAdjustment(request, header);
		// Keep this order: the server response is taken from the bean only after
		// processRentalQtyAdjustment has run.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param adjustments the RentalQuantityAdjustment objects handled (null entries are skipped)
	 * @param isRetrieve true to write all fields, false to write the IDs only
	 */
	public static String convertToXML(ArrayList adjustments, boolean isRetrieve) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("RentalQtyAdjustmentResponse");
		// A null list gives the bare RentalQtyAdjustmentResponse element with no children, and so
		// does an empty list.
		if (adjustments != null) {
			for (Object obj : adjustments) {
				if (obj == null) {
					continue;
				}
				RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) obj;
				xml.begin("RentalQtyAdjustment");
				xml.add("RentalQtyAdjustment_ID", Long.valueOf(rqa.getID()));
				if (isRetrieve) {
					// A missing product list line is written as -1 rather than left out, so this
					// field appears in every retrieve entry. For example, an adjustment with no
					// ProductListPerDistributionPoint gives ProductListPerDistributionPoint_ID -1.
					xml.add("ProductListPerDistributionPoint_ID", Long.valueOf(rqa.getProductListPerDistributionPoint() != null ? rqa.getProductListPerDistributionPoint().getID() : -1L));
					xml.add("AdjustmentDate", rqa.getAdjustmentDate());
					xml.add("Quantity", Integer.valueOf(rqa.getQuantity()));
					xml.add("QuantityFirstDelivery", Integer.valueOf(rqa.getQuantityFirstDelivery()));
					xml.add("SalesItem", Boolean.valueOf(rqa.isSalesItem()));
					xml.add("SampleItem", Boolean.valueOf(rqa.isSampleItem()));
					xml.add("StartService", Boolean.valueOf(rqa.isStartService()));
					xml.add("ToBeMounted", Boolean.valueOf(rqa.isToBeMounted()));
					xml.add("DesiredMountingDate", rqa.getDesiredMountingDate());
					xml.add("SalesPrice", Double.valueOf(rqa.getSalesPrice()));
					xml.add("Remark", rqa.getRemark());
				}
				// Closes the RentalQtyAdjustment element in both modes; each begin must be matched
				// before the next entry opens its own element.
				xml.end();
			}
		}
		return xml.toXML();
	}
}
