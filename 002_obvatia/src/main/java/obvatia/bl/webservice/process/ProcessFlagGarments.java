package obvatia.bl.webservice.process;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the FLAGGARMENTS function. The result of the call is carried by the response header
 * only, so the body is the empty response element.
 */
public class ProcessFlagGarments {

	private ProcessFlagGarments() {
	}

	public static String convertFlagToXML() throws JAXBException, FileNotFoundException, IOException {
		return new ResponseXMLBuilder("FlagGarmentsResponse").toXML();
	}
}
