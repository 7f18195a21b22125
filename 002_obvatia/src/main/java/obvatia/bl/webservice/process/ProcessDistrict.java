package obvatia.bl.webservice.process;

import obvatia.bl.delivery.District;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Response XML listing districts (code, description, plant).
 */
public class ProcessDistrict {

	/**
	 * Only static helpers here; the private constructor keeps the class from being instantiated.
	 */
	private ProcessDistrict() {
	}

	/**
	 * @param districts the districts to list, or null for an empty response
	 */
	public static String convertToXML(ArrayList<District> districts) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("DistrictResponse");
		if (districts != null) {
			for (District district : districts) {
				xml.begin("District");
				xml.add("District_ID", Long.valueOf(district.getID()));
				xml.add("Code", district.getCode());
				xml.add("Description", district.getDescription());
				// A district without plant is still listed, with PlantCode added as null.
				xml.add("PlantCode", district.getPlant() != null ? district.getPlant().getCode() : null);
				xml.end();
			}
		}
		return xml.toXML();
	}
}
