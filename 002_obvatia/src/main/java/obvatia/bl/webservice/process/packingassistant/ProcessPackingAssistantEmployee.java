package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.plant.Employee;
import obvatia.bl.webservice.process.ResponseXMLBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the PACKINGASSISTANTEMPLOYEE function: the employee that logged on.
 */
public class ProcessPackingAssistantEmployee {

	private ProcessPackingAssistantEmployee() {
	}

	/**
	 * @param employee the validated employee; null gives employee ID -1
	 */
	public static String convertToXML(Employee employee) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PackingAssistantEmployeeResponse");
		if (employee == null) {
			xml.add("EID", Long.valueOf(-1L));
		} else {
			xml.add("EID", Long.valueOf(employee.getID()));
			xml.add("ENR", Long.valueOf(employee.getEmployeeNumber()));
			xml.add("EN", employee.getName());
		}
		return xml.toXML();
	}
}
