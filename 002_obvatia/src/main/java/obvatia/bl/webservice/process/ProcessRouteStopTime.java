package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSRouteStopTime;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.routestoptimerequest.RouteStopTimeRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the ROUTESTOPTIME function. The result of the call is carried by the response header
 * only, so the body is the empty response element.
 */
public class ProcessRouteStopTime extends WebServiceProcess {

	/**
	 * Hands the RouteStopTimeRequest of the request to InterfaceBOSRouteStopTime and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSRouteStopTime interfaceBOS = Main.getBean(InterfaceBOSRouteStopTime.class);
		RouteStopTimeRequest request = (RouteStopTimeRequest) getObjectBodyRequest(RouteStopTimeRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// The session and request go to the bean. Any result comes back through the server
		// response read below.
		String response = interfaceBOS.processRouteStopTime(session, request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * This takes no arguments because the body never varies: for every call it is the empty
	 * RouteStopTimeResponse element.
	 */
	public static String convertToXML() throws JAXBException, FileNotFoundException, IOException {
		return new ResponseXMLBuilder("RouteStopTimeResponse").toXML();
	}
}
