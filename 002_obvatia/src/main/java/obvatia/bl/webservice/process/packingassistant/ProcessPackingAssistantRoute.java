/*
 * Serves the PACKINGASSISTANTROUTE call. doExecute passes the typed request, its header and the
 * session to the route bean, then wraps the returned XML body with the bean's server response.
 * convertToXML writes one RC element per RouteControl, in list order, carrying its ID, route
 * number and description, driving date and packing status. A null or empty list gives a response
 * with no RC elements.
 */
package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantRoute;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantrouterequest.PackingAssistantRouteRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the PACKINGASSISTANTROUTE function: the route controls (routes of a day) the
 * packing assistant can pick from.
 */
public class ProcessPackingAssistantRoute extends WebServiceProcess {

	/**
	 * Hands the PackingAssistantRouteRequest of the request to InterfaceBOSPackingAssistantRoute and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSPackingAssistantRoute interfaceBOS = Main.getBean(InterfaceBOSPackingAssistantRoute.class);
		PackingAssistantRouteRequest request = (PackingAssistantRouteRequest) getObjectBodyRequest(PackingAssistantRouteRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processPackingAssistantRoute(session, request, header);
		// The server response is taken from the bean after the body string has been produced.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param routeControls the route controls (may be null)
	 */
	public static String convertToXML(ArrayList<RouteControl> routeControls) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PackingAssistantRouteResponse");
		// A null list is handled like an empty one rather than failing.
		if (routeControls != null) {
			for (RouteControl rc : routeControls) {
				xml.begin("RC");
				xml.add("RCID", Long.valueOf(rc.getID()));
				// Without a route, the route number is passed as null, while the description below
				// falls back to an empty string, so the two fields use different fallbacks.
				xml.add("RNR", rc.getRoute() != null ? Integer.valueOf(rc.getRoute().getRouteNumber()) : null);
				xml.add("RD", rc.getRoute() != null ? rc.getRoute().getDescription() : "");
				// The driving date is handed over as the getter returns it and is not formatted
				// here.
				xml.add("DD", rc.getDrivingDate());
				// The packing status is sent as its raw int code.
				xml.add("PS", Integer.valueOf(rc.getPackingstatus()));
				// This matches the begin of this pass, so each route control gets its own RC
				// element.
				xml.end();
			}
		}
		return xml.toXML();
	}
}
