package obvatia.bl.webservice.process;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the ROUTESTOPTIME function. The result of the call is carried by the response header
 * only, so the body is the empty response element.
 */
public class ProcessRouteStopTime {

	private ProcessRouteStopTime() {
	}

	public static String convertToXML() throws JAXBException, FileNotFoundException, IOException {
		return new ResponseXMLBuilder("RouteStopTimeResponse").toXML();
	}
}
