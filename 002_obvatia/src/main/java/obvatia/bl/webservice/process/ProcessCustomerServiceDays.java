package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSCustomerServiceDays;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.customerservicedaysrequest.CustomerServiceDaysRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the CUSTOMERSERVICEDAYS function: the visit status of each day of a year and,
 * when asked for, the quantities delivered on past days.
 */
public class ProcessCustomerServiceDays extends WebServiceProcess {

	/**
	 * Hands the CustomerServiceDaysRequest of the request to InterfaceBOSCustomerServiceDays and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSCustomerServiceDays interfaceBOS = Main.getBean(InterfaceBOSCustomerServiceDays.class);
		CustomerServiceDaysRequest request = (CustomerServiceDaysRequest) getObjectBodyRequest(CustomerServiceDaysRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processCustomerServiceDays(request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param visitScheme per week of the year (0 = last week of the previous year, 54 = first week
	 *            of the next year) a list of 7 statuses, one per day number (1 = Monday)
	 * @param year the year of the scheme
	 * @param plannedForPast per delivery date (milliseconds) the delivered quantity
	 */
	public static String convertResponseToXML(Map<Integer, List<Integer>> visitScheme, int year, Map<Long, Long> plannedForPast)
			throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("CustomerServiceDaysResponse");
		// Year is always written, even when both maps are null.
		xml.add("Year", Integer.valueOf(year));
		if (visitScheme != null) {
			// Copied into a TreeMap so that weeks come out in ascending order, 0 up to 54,
			// whatever the map type passed in. A null week key throws NullPointerException.
			for (Map.Entry<Integer, List<Integer>> week : new TreeMap<Integer, List<Integer>>(visitScheme).entrySet()) {
				xml.begin("Week");
				xml.add("WeekNumber", week.getKey());
				List<Integer> days = week.getValue();
				if (days != null) {
					for (int i = 0; i < days.size(); i++) {
						xml.begin("Day");
						// The day number comes from the list position: index 0 gives 1 (Monday),
						// index 6 gives 7. A shorter list gives fewer days, and a longer one gives
						// numbers above 7.
						xml.add("DayNumber", Integer.valueOf(i + 1));
						xml.add("Status", days.get(i));
						xml.end();
					}
				}
				xml.end();
			}
		}
		if (plannedForPast != null) {
			// The calendar uses the server's default time zone and is reused for each entry.
			// getTime returns a new Date each time, so earlier entries are not changed.
			Calendar cal = Calendar.getInstance();
			// Sorted by date in ascending milliseconds. A null date key throws
			// NullPointerException.
			for (Map.Entry<Long, Long> day : new TreeMap<Long, Long>(plannedForPast).entrySet()) {
				cal.setTimeInMillis(day.getKey().longValue());
				xml.begin("DeliveredDay");
				xml.add("Date", cal.getTime());
				xml.add("Quantity", day.getValue());
				xml.end();
			}
		}
		return xml.toXML();
	}
}
