package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.webservice.process.ResponseXMLBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the PACKINGASSISTANTROUTE function: the route controls (routes of a day) the
 * packing assistant can pick from.
 */
public class ProcessPackingAssistantRoute {

	private ProcessPackingAssistantRoute() {
	}

	/**
	 * @param routeControls the route controls (may be null)
	 */
	public static String convertToXML(ArrayList<RouteControl> routeControls) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PackingAssistantRouteResponse");
		if (routeControls != null) {
			for (RouteControl rc : routeControls) {
				xml.begin("RC");
				xml.add("RCID", Long.valueOf(rc.getID()));
				xml.add("RNR", rc.getRoute() != null ? Integer.valueOf(rc.getRoute().getRouteNumber()) : null);
				xml.add("RD", rc.getRoute() != null ? rc.getRoute().getDescription() : "");
				xml.add("DD", rc.getDrivingDate());
				xml.add("PS", Integer.valueOf(rc.getPackingstatus()));
				xml.end();
			}
		}
		return xml.toXML();
	}
}
