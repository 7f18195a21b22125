/*
 * Turns a STANDARDDELIVERY web service call into a business call and turns its result into
 * response XML. doExecute unmarshals the body and header of the request, hands both to
 * processStandardDelivery, and wraps the string that call returns with the bean's server response,
 * which is read after that call. convertToXML writes one StandardDelivery element per non-null
 * entry. In retrieve mode the element carries the distribution point, plant department, sequence,
 * transport, correction and packing settings; otherwise it carries the ID alone.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSStandardDelivery;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.cplstandarddeliveryrequest.CPLStandardDeliveryRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the STANDARDDELIVERY function.
 */
public class ProcessStandardDelivery extends WebServiceProcess {

	/**
	 * Hands the CPLStandardDeliveryRequest of the request to InterfaceBOSStandardDelivery and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSStandardDelivery interfaceBOS = Main.getBean(InterfaceBOSStandardDelivery.class);
		CPLStandardDeliveryRequest request = (CPLStandardDeliveryRequest) getObjectBodyRequest(CPLStandardDeliveryRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// The server response is read from the bean only once processStandardDelivery has
		// returned, so this call must stay after that one.
		String response = interfaceBOS.processStandardDelivery(request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param standardDeliveries the StandardDelivery objects handled (null entries are skipped)
	 * @param isRetrieve true to write all fields, false to write the IDs only
	 */
	public static String convertToXML(ArrayList standardDeliveries, boolean isRetrieve) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("StandardDeliveryResponse");
		// A null or empty list gives the bare StandardDeliveryResponse element. Null entries
		// inside the list are skipped and add no element.
		if (standardDeliveries != null) {
			for (Object obj : standardDeliveries) {
				if (obj == null) {
					continue;
				}
				StandardDelivery sd = (StandardDelivery) obj;
				xml.begin("StandardDelivery");
				xml.add("StandardDelivery_ID", Long.valueOf(sd.getID()));
				if (isRetrieve) {
					// The two missing references are written differently. A missing distribution
					// point is written as ID -1, while a missing plant department hands null to
					// the builder for PlantDepartmentCode.
					xml.add("DistributionPoint_ID", Long.valueOf(sd.getDistributionPoint() != null ? sd.getDistributionPoint().getID() : -1L));
					xml.add("PlantDepartmentCode", sd.getPlantDepartment() != null ? sd.getPlantDepartment().getCode() : null);
					// The sequence number and transport article count are byte values, so they are
					// boxed as Byte here, not as Integer like LinenReduction below.
					xml.add("SequenceNumber", Byte.valueOf(sd.getSequenceNumber()));
					xml.add("NumberOfTransportArticles", Byte.valueOf(sd.getNumberOfTransportArticles()));
					xml.add("CleanReturn", Boolean.valueOf(sd.isCleanReturn()));
					xml.add("CorrectOverDeliveries", Boolean.valueOf(sd.isCorrectOverDeliveries()));
					xml.add("CorrectShortages", Boolean.valueOf(sd.isCorrectShortages()));
					xml.add("DeliverSterile", Boolean.valueOf(sd.isDeliverSterile()));
					xml.add("GeneratingZeroLines", Boolean.valueOf(sd.isGeneratingZeroLines()));
					xml.add("LinenReduction", Integer.valueOf(sd.getLinenReduction()));
					xml.add("TruckLoadPosition", sd.getTruckLoadPosition());
					xml.add("MaxDaysBeforeToGenPackN", Integer.valueOf(sd.getMaxDaysBeforeToGenPackN()));
					xml.add("LastPackingDate", sd.getLastPackingDate());
				}
				// Closes the StandardDelivery element opened for this entry, whichever mode wrote
				// its fields.
				xml.end();
			}
		}
		return xml.toXML();
	}
}
