package obvatia.bl.webservice.process;

import obvatia.bl.plant.EmployeeFunction;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the EMPLOYEEFUNCTIONLIST function.
 */
public class ProcessEmployeeFunctionList {

	private ProcessEmployeeFunctionList() {
	}

	/**
	 * @param employeeFunctions the functions to list, or null for an empty response
	 */
	public static String convertToXML(ArrayList<EmployeeFunction> employeeFunctions) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("EmployeeFunctionListResponse");
		if (employeeFunctions != null) {
			for (EmployeeFunction function : employeeFunctions) {
				xml.begin("EmployeeFunction");
				xml.add("EmployeeFunction_ID", Long.valueOf(function.getID()));
				xml.add("Code", function.getCode());
				xml.add("Description", function.getDescription());
				xml.add("Active", Boolean.valueOf(function.isActive()));
				xml.end();
			}
		}
		return xml.toXML();
	}
}
