package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceSoilCountFrame;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.transfersoilrequest.TransferSoilRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the TRANSFERSOIL function of the soil-count frame: one
 * status per transfer entry of the request, in request order.
 */
public class ProcessTransferSoil extends WebServiceProcess {

	/**
	 * Stores the TransferSoilRequest on the soil-count frame, which answers the response and
	 * fills the response header (as for PRODUCTSSOILCOUNT).
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceSoilCountFrame interfaceSoilCountFrame = Main.getBean(InterfaceSoilCountFrame.class);
		TransferSoilRequest request = (TransferSoilRequest) getObjectBodyRequest(TransferSoilRequest.class.getPackage().getName(), webServiceRequest);
		// The request is set on the frame before getResponse is called.
		interfaceSoilCountFrame.setTransferSoil(request);
		// The third argument is the empty TransferSoilResponse, the root element only.
		String response = interfaceSoilCountFrame.getResponse(getHeader(webServiceRequest), true, convertObjToXML(null));
		return getWebServResponse(response, interfaceSoilCountFrame.getABSServerResponse());
	}

	/**
	 * @param statusList the status of each transfer (BigInteger), or null for an empty response
	 */
	public static String convertObjToXML(ArrayList statusList) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("TransferSoilResponse");
		if (statusList != null) {
			// One Status element per entry in list order. The list is raw, so any object is
			// written through String.valueOf, and a null entry gives an empty Status element.
			for (Object status : statusList) {
				xml.add("Status", status);
			}
		}
		return xml.toXML();
	}
}
