/*
 * Handles the EMPLOYEEFUNCTIONLIST request by converting the body and header strings to their
 * bound objects and passing both, with the session, to InterfaceBOSEmployeeFunctionList. The
 * response body is whatever string that bean returns. The response header is marshalled afterwards
 * from the bean's getABSServerResponse. convertToXML turns a list of functions into the body XML
 * through ResponseXMLBuilder.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSEmployeeFunctionList;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.employeefunctionlistrequest.EmployeeFunctionListRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step of the EMPLOYEEFUNCTIONLIST function: unmarshals the request and header, hands
 * both to the employee function bean and marshals the header it reports back. Also builds the
 * response XML listing the employee functions.
 */
public class ProcessEmployeeFunctionList extends WebServiceProcess {

	/**
	 * Unlike the other process steps, this one does not go through getObjectBodyRequest and
	 * getHeader: it casts the raw body and header to String and unmarshals each with the package
	 * of its own bound class.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL,
			WebServiceRequest webServiceRequest) throws JAXBException, Exception {
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		InterfaceBOSEmployeeFunctionList interfaceBOSEmployeeFunctionList = Main.getBean(InterfaceBOSEmployeeFunctionList.class);

		EmployeeFunctionListRequest request = (EmployeeFunctionListRequest) convertXMLToObject(
				EmployeeFunctionListRequest.class.getPackage().getName(), (String) webServiceRequest.getWebServiceRequest());
		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(ABSServiceHeader.class.getPackage().getName(),
				(String) webServiceRequest.getWebServiceHeaderRequest());
		// The function named in the header is copied onto the request before any processing.
		webServiceRequest.setFunction(msgHeader.getFunction());

		// This call must come before getABSServerResponse below, since the header response is only
		// filled here.
		webServiceResponse.setWebServiceResponse(interfaceBOSEmployeeFunctionList.processEmployeeFunctionList(session, request, msgHeader));
		// the header response is filled by processEmployeeFunctionList
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(ABSServiceResponse.class.getPackage().getName(),
				interfaceBOSEmployeeFunctionList.getABSServerResponse()));
		return webServiceResponse;
	}

	/**
	 * @param employeeFunctions the functions to list, or null for an empty response
	 */
	public static String convertToXML(ArrayList<EmployeeFunction> employeeFunctions) throws JAXBException, FileNotFoundException, IOException {
		// A null list gives just the EmployeeFunctionListResponse root; each function gives one
		// EmployeeFunction element, in list order, holding ID, code, description and the active
		// flag.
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
