/*
 * Turns a STANDARDDELIVERYLINEDELIVERYSTOP web service call into a business call and turns its
 * result into response XML. doExecute unmarshals the body and header of the request, passes both
 * to processStandardDeliveryLineDeliveryStop, and wraps the string that call returns with the
 * bean's server response, which is read after that call. convertToXML writes one DeliveryStop
 * element per temporary stop. The period of each stop is written in one of three forms: dates,
 * year with week, or week alone.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSStandardDeliveryLineDeliveryStop;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.standarddeliverylinedeliverystoprequest.StandardDeliveryLineDeliveryStopRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the STANDARDDELIVERYLINEDELIVERYSTOP function: the temporary delivery stops of
 * standard delivery lines.
 */
public class ProcessStandardDeliveryLineDeliveryStop extends WebServiceProcess {

	/**
	 * Hands the StandardDeliveryLineDeliveryStopRequest of the request to InterfaceBOSStandardDeliveryLineDeliveryStop and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSStandardDeliveryLineDeliveryStop interfaceBOS = Main.getBean(InterfaceBOSStandardDeliveryLineDeliveryStop.class);
		StandardDeliveryLineDeliveryStopRequest request = (StandardDeliveryLineDeliveryStopRequest) getObjectBodyRequest(StandardDeliveryLineDeliveryStopRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processStandardDeliveryLineDeliveryStop(request, header);
		// The bean's server response is taken only after processStandardDeliveryLineDeliveryStop
		// has run.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param stops the delivery stops, or null for an empty response
	 */
	public static String convertToXML(ArrayList<TemporaryDeliveryStop> stops) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("StandardDeliveryLineDeliveryStopResponse");
		// A null list gives the bare StandardDeliveryLineDeliveryStopResponse element with no
		// DeliveryStop children.
		if (stops != null) {
			for (TemporaryDeliveryStop stop : stops) {
				xml.begin("DeliveryStop");
				xml.add("DeliveryStop_ID", Long.valueOf(stop.getID()));
				// A stop with no standard delivery line is written with StandardDeliveryLine_ID
				// -1.
				xml.add("StandardDeliveryLine_ID", Long.valueOf(stop.getStandardDeliveryLine() != null ? stop.getStandardDeliveryLine().getID() : -1L));
				// The first matching form wins. A date stop is written with StartDate and EndDate
				// even if isYearWeekStop would also be true, and the plain week fields are used
				// only when neither test holds.
				if (stop.isDateStop()) {
					xml.add("StartDate", stop.getStartDate());
					xml.add("EndDate", stop.getEndDate());
				} else if (stop.isYearWeekStop()) {
					// A year-week stop gives four fields, in the order StartYear, StartWeek,
					// EndYear, EndWeek.
					xml.add("StartYear", Integer.valueOf(stop.getTemporaryStopStartYear()));
					xml.add("StartWeek", Integer.valueOf(stop.getTemporaryStopStartYearWeek()));
					xml.add("EndYear", Integer.valueOf(stop.getTemporaryStopEndYear()));
					xml.add("EndWeek", Integer.valueOf(stop.getTemporaryStopEndYearWeek()));
				} else {
					// The fallback writes StartWeek and EndWeek with no year, using the same
					// element names as the year-week form. A reader tells the two forms apart by
					// whether StartYear is present.
					xml.add("StartWeek", Integer.valueOf(stop.getTemporaryStopStartWeek()));
					xml.add("EndWeek", Integer.valueOf(stop.getTemporaryStopEndWeek()));
				}
				// Closes the DeliveryStop element for this stop, whichever period form was
				// written.
				xml.end();
			}
		}
		return xml.toXML();
	}
}
