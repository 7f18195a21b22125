/*
 * Handles an employee web-service call. It unmarshals the request body and service header, records
 * the header's function on the request and passes the session, request and header to the employee
 * bean. It returns the bean's result with the marshalled header response read from that bean
 * afterwards. The static helpers turn a list of Employee objects into an EmployeeResponse, one
 * EmployeeType per employee, and then into XML.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSEmployee;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.employeerequest.EmployeeRequest;
import obvatia.webservice.generated.xmlbindings.employeeresponse.EmployeeResponse;
import obvatia.webservice.generated.xmlbindings.employeeresponse.EmployeeType;
import obvatia.webservice.generated.xmlbindings.employeeresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

public class ProcessEmployee extends WebServiceProcess
{	
	/**
	 * Fetched from Main.getBean on every doExecute call before any parsing.
	 */
	private InterfaceBOSEmployee interfaceBOSEmployee;
	
	@Override
	public WebServiceResponse doExecute (Session session, ProxyCallbackProgressListener proxyPL, 
			WebServiceRequest webServiceRequest) throws JAXBException, Exception
	{
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		
		interfaceBOSEmployee = Main.getBean(InterfaceBOSEmployee.class);
		
		String jaxbContext = EmployeeRequest.class.getPackage().getName();
		EmployeeRequest request = (EmployeeRequest)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());

		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());		
		webServiceRequest.setFunction(msgHeader.getFunction());

		// Unlike the other handlers here, this bean call also receives the session.
		webServiceResponse.setWebServiceResponse(interfaceBOSEmployee.processEmployee(session, request, msgHeader));
		
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSEmployee.getABSServerResponse()));
		
		return webServiceResponse;
	}
	
	/**
	 * Builds the bound response through convertPersistenObjectToXML, then marshals it with the
	 * employee response package as context.
	 */
	public static String convertToXML(ArrayList<Employee> employeeList) throws JAXBException, FileNotFoundException, IOException {

		String jaxbContext = EmployeeResponse.class.getPackage().getName();
		obvatia.webservice.generated.xmlbindings.employeeresponse.ObjectFactory objFactory = 
			new obvatia.webservice.generated.xmlbindings.employeeresponse.ObjectFactory();

		EmployeeResponse employeeResponse = convertPersistenObjectToXML(objFactory, employeeList);		
		String convertedToXML = convertObjectToXML(jaxbContext, employeeResponse);
		
		return convertedToXML;
	}
	
	/**
	 * A null or empty list gives an EmployeeResponse with no entries, with no -1 placeholder. Each
	 * employee must have a plant and an employee function, since both are read without a null
	 * check.
	 */
	public static EmployeeResponse convertPersistenObjectToXML(ObjectFactory objFactoryResp, ArrayList<Employee> employeeList) throws
		JAXBException, FileNotFoundException, IOException {
		
		EmployeeResponse employeeResponse = objFactoryResp.createEmployeeResponse(); 

		if (employeeList != null) {
			for (Employee emp: employeeList) {		
				EmployeeType employeeType = objFactoryResp.createEmployeeType();
				employeeType.setPlantCode(emp.getPlant().getCode());
				employeeType.setEmployeeNumber(emp.getEmployeeNumber());
				employeeType.setName(emp.getName());
				employeeType.setSearchName(emp.getSearchName());
				// Both dates go through ABSUtil to become XMLGregorianCalendar values.
				employeeType.setDateActive(ABSUtil.fromDateToXMLGregorianCalendar(emp.getDateActive()));
				employeeType.setDateInactive(ABSUtil.fromDateToXMLGregorianCalendar(emp.getDateInactive()));
				// Example: workspot 0 is sent as "Own Plant", while 1, 2 or any other value is
				// sent as "All Plants".
				employeeType.setWorkSpot(emp.getWorkspot() == 0 ? "Own Plant" : "All Plants");
				employeeType.setEmployeeFunctionCode(emp.getEmployeeFunction().getCode());
				
				// A missing mobile device is sent as an empty code.
				if (emp.getMobileDevice() != null)
					employeeType.setMobileDeviceCode(emp.getMobileDevice().getCode());
				else
					employeeType.setMobileDeviceCode("");

			
				employeeType.setPhoneNo(emp.getPhoneNo());
				employeeType.setMobileNo(emp.getMobileNo());
				employeeType.setFaxNo(emp.getFaxNo());
				employeeType.setEmail(emp.getEmail());
				employeeType.setRemark(emp.getRemark());
				employeeType.setReliefDriver(emp.isReliefDriver());
				// The stored system user ID is resolved to a user name through the AppServer
				// singleton.
				employeeType.setUserName(AppServer.getInstance().getSysUserName(emp.getSystemUserID()));
				employeeType.setTimestamp(ABSUtil.fromTimestampToXMLGregorianCalendar(emp.getTimestamp()));
			
				employeeResponse.getEmployeeList().add(employeeType);
			}
			
			return employeeResponse;
		} else
			return employeeResponse;
	}
	
}
