package obvatia.bl.webservice.process;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the TRANSFERSOIL function of the soil-count frame: one status per transfer
 * entry of the request, in request order.
 */
public class ProcessTransferSoil {

	private ProcessTransferSoil() {
	}

	/**
	 * @param statusList the status of each transfer (BigInteger), or null for an empty response
	 */
	public static String convertObjToXML(ArrayList statusList) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("TransferSoilResponse");
		if (statusList != null) {
			for (Object status : statusList) {
				xml.add("Status", status);
			}
		}
		return xml.toXML();
	}
}
