/*
 * Handles the packing-assistant employee function in two separate steps. doExecute parses the
 * request body and header, passes both with the session to the employee bean, and wraps the bean's
 * answer with the header response it filled in. convertToXML builds a short body from one
 * Employee, with the ID, number and name as EID, ENR and EN.
 */
package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.Main;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantEmployee;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantemployeerequest.PackingAssistantEmployeeRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the PACKINGASSISTANTEMPLOYEE function: the employee that logged on.
 */
public class ProcessPackingAssistantEmployee extends WebServiceProcess {

	/**
	 * Hands the PackingAssistantEmployeeRequest of the request to InterfaceBOSPackingAssistantEmployee and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSPackingAssistantEmployee interfaceBOS = Main.getBean(InterfaceBOSPackingAssistantEmployee.class);
		PackingAssistantEmployeeRequest request = (PackingAssistantEmployeeRequest) getObjectBodyRequest(PackingAssistantEmployeeRequest.class.getPackage().getName(), webServiceRequest);
		// getHeader also stores the header's function code on webServiceRequest before the bean is
		// called.
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processPackingAssistantEmployee(session, request, header);
		// The header response is read from the bean after the process call has filled it in; the
		// body is zipped and Base64-encoded only when encodeXML is set.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param employee the validated employee; null gives employee ID -1
	 */
	public static String convertToXML(Employee employee) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("PackingAssistantEmployeeResponse");
		// A null employee gives a body holding only EID -1; ENR and EN are left out, not emptied.
		if (employee == null) {
			xml.add("EID", Long.valueOf(-1L));
		} else {
			xml.add("EID", Long.valueOf(employee.getID()));
			xml.add("ENR", Long.valueOf(employee.getEmployeeNumber()));
			// A null name gives an empty EN element; other text is escaped by ResponseXMLBuilder.
			xml.add("EN", employee.getName());
		}
		// toXML closes the root element, the only one still open here.
		return xml.toXML();
	}
}
