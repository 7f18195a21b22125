/*
 * Handles a department web-service call by turning the XML request body and the service header
 * into bound objects. It copies the header's function onto the request, passes both to the
 * department/delivery/distribution bean and wraps the bean's result, plus its header response, in
 * a WebServiceResponse. The static convertToXML builds the department response XML from a list
 * that holds either bare department IDs or full Department objects. The isRetrieve flag picks
 * which of the two it holds.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.customer.Department;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSDepartmentDeliveryDistribution;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.departmentrequest.DepartmentRequest;
import obvatia.webservice.generated.xmlbindings.departmentrequest.DepartmentType;
import obvatia.webservice.generated.xmlbindings.departmentresponse.DepartmentIDType;
import obvatia.webservice.generated.xmlbindings.departmentresponse.DepartmentResponse;
import obvatia.webservice.generated.xmlbindings.departmentresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessDepartment extends WebServiceProcess{

	/**
	 * Set from Main.getBean at the start of each doExecute, then used there both to process the
	 * request and to read the header response afterwards.
	 */
	InterfaceBOSDepartmentDeliveryDistribution iBOSDep; 

	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, 
			WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception {

		WebServiceResponse webServiceResponse = new WebServiceResponse(); 

		// The generated class's package name serves as the JAXB context path, so each document is
		// unmarshalled against its own schema package.
		String jaxbContext = DepartmentRequest.class.getPackage().getName();
		DepartmentRequest depRequest = (DepartmentRequest) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());

		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		// Records the requested function on the request object before the bean runs, so anything
		// that later reads the request can tell which function was asked for.
		webServiceRequest.setFunction(msgHeader.getFunction());

		iBOSDep = Main.getBean(InterfaceBOSDepartmentDeliveryDistribution.class);

		// The bean's return value becomes the response body; the header response is read from the
		// same bean only after this call has run.
		webServiceResponse.setWebServiceResponse(iBOSDep.processDepartment(depRequest, msgHeader));

		jaxbContext =  ABSServiceResponse.class.getPackage().getName();
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, iBOSDep.getABSServerResponse()));

		return webServiceResponse;
	}


	/**
	 * With isRetrieve false every element must be a Long ID; with it true every element must be a
	 * Department, or the cast in the loop throws ClassCastException. A null or empty list still
	 * yields one entry, so the XML is never without a department element.
	 */
	public static String convertToXML(ArrayList responseArray, boolean isRetrieve) throws JAXBException, FileNotFoundException, IOException {
		
		String jaxbContext =  DepartmentResponse.class.getPackage().getName(); 
		ObjectFactory objFactory = new ObjectFactory();
		obvatia.webservice.generated.xmlbindings.departmentrequest.ObjectFactory objFactoryReq = new obvatia.webservice.generated.xmlbindings.departmentrequest.ObjectFactory();
		
		DepartmentResponse depResponse = objFactory.createDepartmentResponse();

		if (responseArray != null && responseArray.size() > 0) {
			Iterator itList = responseArray.iterator();

			while (itList.hasNext()) {
				DepartmentIDType depIdType = objFactory.createDepartmentIDType();
				
				// Stays -1 only if neither branch assigns it, which the branches below always do.
				long departmentID = -1L;
				Department dep = null;
				DepartmentType depType =  null;
				
				// ID-only mode: the element is unboxed, so a null entry would throw
				// NullPointerException.
				if(!isRetrieve)
					departmentID = (Long) itList.next();
				else {
					dep = (Department) itList.next();					
					departmentID = dep.getID();
					
					depType = objFactoryReq.createDepartmentType();
					
					// Optional links fall back to placeholders: a missing customer or contact
					// person gives -1, a missing cost centre gives empty code and description
					// strings.
					depType.setCustomerNumber(dep.getCustomer() != null ? dep.getCustomer().getNumber(): -1L);
					depType.setDepartmentNumber(BigInteger.valueOf(dep.getNumber()));
					depType.setLegacyDepartmentCode(dep.getLegacyDepartmentCode());
					depType.setDescription(dep.getDescription());
					depType.setCostCenterCode(dep.getCostCenter() != null ? dep.getCostCenter().getCode() : "");
					depType.setCostCenterDescription(dep.getCostCenter() != null ? dep.getCostCenter().getDescription() : "");
					depType.setContactPersonNumber(dep.getContactPerson() != null ? dep.getContactPerson().getContactPersonNumber(): -1L);
					depType.setOccupancy(BigInteger.valueOf(dep.getOccupancy()));
					depType.setActive(dep.isActive());

					depType.setStandardPackAmount(dep.isStandardPackAmount());
					depType.setSendDelNoteToEmail(dep.isDelNoteToEmail());
					depType.setSortAddress(dep.getSortAddress());
					depType.setBulkDeliveriesDept(dep.isBulkDeliveries());
					depType.setExcludeFromBulkDelivery(dep.isExcludeFromBulkDelivery());
					// A missing plant department is sent as an empty code rather than left out.
					depType.setPlantDepartmentCode(dep.getPlantDepartment() != null ? dep.getPlantDepartment().getCode() : "");
					
					// Day numbers 1 to 7 run Monday to Sunday, matching the order of the setters
					// below.
					depType.setDeliveryMonday(dep.isDeliveredOn(1)); //Monday
					depType.setDeliveryTuesday(dep.isDeliveredOn(2));
					depType.setDeliveryWednesday(dep.isDeliveredOn(3));
					depType.setDeliveryThursday(dep.isDeliveredOn(4));
					depType.setDeliveryFriday(dep.isDeliveredOn(5));
					depType.setDeliverySaturday(dep.isDeliveredOn(6));
					depType.setDeliverySunday(dep.isDeliveredOn(7));
					
				}
				depIdType.setDepartmentID(departmentID);
				// In ID-only mode depType is still null, so the entry carries just the ID.
				depIdType.setDepartment(depType);

				depResponse.getDepartmentID().add(depIdType);
			}
		} else {
			// Example: an empty list gives exactly one DepartmentIDType with ID -1 and a null
			// department.
			DepartmentIDType depnt = objFactory.createDepartmentIDType();
			depnt.setDepartmentID(-1L);
			depnt.setDepartment(null);
			depResponse.getDepartmentID().add(depnt);
		}

		// Marshals with the response package as context, matching the class it was built from.
		String convertedToXML = convertObjectToXML(jaxbContext, depResponse);

		return convertedToXML;
	}
}
