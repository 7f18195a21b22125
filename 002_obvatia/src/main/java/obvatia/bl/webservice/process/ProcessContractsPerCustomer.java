/*
 * Handles a contracts-per-customer web service call. doExecute unmarshals the body and header,
 * copies the header's function onto the request, and passes both parsed objects to the
 * InterfaceBOSContractsPerCustomer bean. The bean's string result becomes the response body, and
 * its server response, marshalled to XML, becomes the header. The static convertToXML turns a list
 * of customers and their delivery schemes into response XML, with either full contract details or
 * only IDs depending on isRetrieve.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.bl.webservice.blweb.InterfaceBOSContractsPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.contractspercustomerrequest.ContractType;
import obvatia.webservice.generated.xmlbindings.contractspercustomerrequest.ContractsPerCustomerRequest;
import obvatia.webservice.generated.xmlbindings.contractspercustomerrequest.ContractsPerCustomerType;
import obvatia.webservice.generated.xmlbindings.contractspercustomerresponse.ContractsPerCustomerIDType;
import obvatia.webservice.generated.xmlbindings.contractspercustomerresponse.ContractsPerCustomerResponse;
import obvatia.webservice.generated.xmlbindings.contractspercustomerresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessContractsPerCustomer extends WebServiceProcess {
        
	/**
	 * Assigned at the start of every doExecute, before the processing call and the header
	 * marshalling read it.
	 */
	InterfaceBOSContractsPerCustomer interfaceBOSContractsPerCustomer;
	
	/* (non-Javadoc)
	 * @see obvatia.bl.webservice.process.WebServiceProcess#doExecute(obvatia.bl.session.Session, obvatia.util.ProxyCallbackProgressListener, obvatia.bl.webservice.WebServiceRequest)
	 */
	@Override
	public WebServiceResponse doExecute(Session session,
										ProxyCallbackProgressListener proxyPL,
										WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		interfaceBOSContractsPerCustomer = Main.getBean(InterfaceBOSContractsPerCustomer.class);
		
		String jaxbContext = ContractsPerCustomerRequest.class.getPackage().getName();
		ContractsPerCustomerRequest ccRequest = (ContractsPerCustomerRequest)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());
		
		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		webServiceRequest.setFunction(msgHeader.getFunction());
		// Request and header go to the bean as generated binding objects, without mapping to
		// domain objects.
		webServiceResponse.setWebServiceResponse(interfaceBOSContractsPerCustomer.processContractsPerCustomer(ccRequest, msgHeader));
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// The header is read only after processContractsPerCustomer above has run.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSContractsPerCustomer.getABSServerResponse()));

		return webServiceResponse;
	}

	/**
	 * Elements must be Customer objects, and each delivery scheme must be a ContractsPerCustomer.
	 * One response entry is added per scheme across all customers, in iteration order. For
	 * example, two customers with two schemes and one scheme give three entries.
	 */
	public static String convertToXML(ArrayList responseArray, boolean isRetrieve)
			throws JAXBException, FileNotFoundException, IOException {
		String jaxbContext = ContractsPerCustomerResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		obvatia.webservice.generated.xmlbindings.contractspercustomerrequest.ObjectFactory reqObjFactory = new obvatia.webservice.generated.xmlbindings.contractspercustomerrequest.ObjectFactory();
		obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactoryTypes = new obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory();
		ContractsPerCustomerResponse ccResponse = objFactory.createContractsPerCustomerResponse();

		if( responseArray != null && responseArray.size() > 0 ){
			Iterator itList = responseArray.iterator();
			while(itList.hasNext()){
				Customer cust = (Customer)itList.next(); 			
				Iterator it = cust.getAllDeliverySchemes().iterator();
				while(it.hasNext()){
					ContractsPerCustomer contractsPerCustomer = (ContractsPerCustomer)it.next();
					ContractsPerCustomerIDType contractPerCustIDType = objFactory.createContractsPerCustomerIDType();
					// Retrieve mode adds the contract-per-customer ID plus a nested type holding
					// the customer number and one contract with code, active and inactive dates
					// converted to the generic timestamp type, and the account manager's employee
					// number when a manager is set.
					if( isRetrieve ){
						ContractsPerCustomerType contractPerCustType = reqObjFactory.createContractsPerCustomerType();
						ContractType contractType = reqObjFactory.createContractType();
						contractPerCustIDType.setContractsPerCustomerID(contractsPerCustomer.getID());
						contractPerCustIDType.setContractsPerCustomer(contractPerCustType);
						contractPerCustType.setCustomerNumber(cust.getNumber());
						// The contract is added to the list before its fields are filled; this
						// works because the list holds the same object reference.
						contractPerCustType.getContract().add(contractType);
						contractType.setCode(contractsPerCustomer.getCode());
						contractType.setDateActive(
								InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes,contractsPerCustomer.getDateActive()));
						contractType.setDateInactive(
								InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, contractsPerCustomer.getDateInactive()));
						if( contractsPerCustomer.getAccountManager() != null ){
							contractType.setAccountManagerNumber(contractsPerCustomer.getAccountManager().getEmployeeNumber());
						}
					}else{
						// Outside retrieve mode only the ID is returned, and the nested contract
						// element is explicitly null.
						contractPerCustIDType.setContractsPerCustomer(null);
						contractPerCustIDType.setContractsPerCustomerID(contractsPerCustomer.getID());
					}
					ccResponse.getContractsPerCustomerID().add(contractPerCustIDType);
				}
			}
		}else{
			// A null or empty input list still yields one entry, with ID -1 and no contract
			// details.
			ContractsPerCustomerIDType ccIDType = objFactory.createContractsPerCustomerIDType();
			ccResponse.getContractsPerCustomerID().add(ccIDType);
			ccIDType.setContractsPerCustomerID(-1L);
			ccIDType.setContractsPerCustomer(null);
		}
		
		String convertedToXML = convertObjectToXML(jaxbContext, ccResponse);
		
		return convertedToXML;
	}
}
