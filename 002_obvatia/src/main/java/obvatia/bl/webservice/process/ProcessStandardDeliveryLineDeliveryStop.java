package obvatia.bl.webservice.process;

import obvatia.bl.customer.TemporaryDeliveryStop;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the STANDARDDELIVERYLINEDELIVERYSTOP function: the temporary delivery stops of
 * standard delivery lines.
 */
public class ProcessStandardDeliveryLineDeliveryStop {

	private ProcessStandardDeliveryLineDeliveryStop() {
	}

	/**
	 * @param stops the delivery stops, or null for an empty response
	 */
	public static String convertToXML(ArrayList<TemporaryDeliveryStop> stops) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("StandardDeliveryLineDeliveryStopResponse");
		if (stops != null) {
			for (TemporaryDeliveryStop stop : stops) {
				xml.begin("DeliveryStop");
				xml.add("DeliveryStop_ID", Long.valueOf(stop.getID()));
				xml.add("StandardDeliveryLine_ID", Long.valueOf(stop.getStandardDeliveryLine() != null ? stop.getStandardDeliveryLine().getID() : -1L));
				if (stop.isDateStop()) {
					xml.add("StartDate", stop.getStartDate());
					xml.add("EndDate", stop.getEndDate());
				} else if (stop.isYearWeekStop()) {
					xml.add("StartYear", Integer.valueOf(stop.getTemporaryStopStartYear()));
					xml.add("StartWeek", Integer.valueOf(stop.getTemporaryStopStartYearWeek()));
					xml.add("EndYear", Integer.valueOf(stop.getTemporaryStopEndYear()));
					xml.add("EndWeek", Integer.valueOf(stop.getTemporaryStopEndYearWeek()));
				} else {
					xml.add("StartWeek", Integer.valueOf(stop.getTemporaryStopStartWeek()));
					xml.add("EndWeek", Integer.valueOf(stop.getTemporaryStopEndWeek()));
				}
				xml.end();
			}
		}
		return xml.toXML();
	}
}
