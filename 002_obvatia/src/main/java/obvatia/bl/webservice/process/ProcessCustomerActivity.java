/*
 * Turns a customer-activity web-service request into CustomerActivities business objects and hands
 * them to the customer-activity back-end bean. doExecute fetches the bean, unmarshals the body and
 * maps each entry. It then stores the list on the bean and asks the bean for the response string.
 * Along with the request header, it passes the XML of an empty response built by
 * convertCustomerActivitiesToXML. That static converter also works in the other direction, turning
 * CustomerActivities back into request-shaped entries inside a response document.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.bl.webservice.blweb.InterfaceBOSCustomerActivity;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.customeractivityrequest.CustomerActivityRequest;
import obvatia.webservice.generated.xmlbindings.customeractivityrequest.CustomerActivityType;
import obvatia.webservice.generated.xmlbindings.customeractivityresponse.CustomerActivityTypeResponse;
import obvatia.webservice.generated.xmlbindings.customeractivityresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

public class ProcessCustomerActivity extends WebServiceProcess {

	/**
	 * Set anew from Main.getBean at the start of every doExecute; the mapping and conversion
	 * methods do not use it.
	 */
	InterfaceBOSCustomerActivity interfaceBOSCA;
		
	/**
	 * Each value is the start of an XML opening tag for one of the three optional flags handled
	 * below, with its closing bracket left off.
	 */
	protected static String FINALINVOICECREATE="<FinalInvoiceCreated";
	protected static String SEPARATEINVOICE="<SeparateInvoice";
	protected static String INCLUDENOTACTIVITFINALINVOICECREATEYRELCHARGES="<IncludeNotActivityRelCharges";
	
	/**
	 * Returns null for null input; otherwise a list with one CustomerActivities per
	 * CustomerActivity entry, in request order; any other object type gives an empty list.
	 */
	protected ArrayList mapWebSrvObjectToPersistentObject(
			Object webSrvObject) throws ABSWebServiceException {

		if (webSrvObject == null) {
			return null;
		}
		
		ArrayList caList = new ArrayList();
		
		if (webSrvObject instanceof CustomerActivityRequest) {
			
			CustomerActivityRequest caWebSrv = (CustomerActivityRequest) webSrvObject;
			List caListWS = caWebSrv.getCustomerActivity();
			Iterator iterator = caListWS.iterator();
			
			while(iterator.hasNext()) {
				CustomerActivityType caTypeWS = (CustomerActivityType)iterator.next();
				// The constructor receives only whether each flag was present in the request; the
				// actual flag values are set further down.
				CustomerActivities ca = new CustomerActivities(
						caTypeWS.isSetFinalInvoiceCreated(),
						caTypeWS.isSetSeparateInvoice(),
						caTypeWS.isSetIncludeNotActivityRelCharges());
				
				Customer c = new Customer();
				c.setNumber(caTypeWS.getCustomerNumber());
				ca.setCustomer(c);
				
				Activity activ = new Activity();
				activ.setCode(caTypeWS.getActivityCode());
				ca.setActivity(activ);
				
				// getBU yields null for a missing or empty code, so either business unit may end
				// up null.
				ca.setProcessBusinessUnit(getBU(caTypeWS.getProcessBusinessUnitCode()));
				ca.setInvoiceBusinessUnit(getBU(caTypeWS.getInvoiceBusinessUnitCode()));
				
				// An absent flag becomes false rather than staying unset; the two flags set below
				// follow the same rule.
				ca.setFinalInvoiceCreated(caTypeWS.isSetFinalInvoiceCreated() ? caTypeWS.isFinalInvoiceCreated().booleanValue():false);
				
				// A frequency object is always attached, even when the request carries no number;
				// in that case its number is simply not set.
				InvoiceFrequency invFreq = new InvoiceFrequency();

				if (caTypeWS.getInvoiceFrequencyNumber() != null) {
					invFreq.setInvoiceFrequencyNumber(
							caTypeWS.getInvoiceFrequencyNumber().intValue());
				}
				
				ca.setInvoiceFrequency(invFreq);
				ca.setSeparateInvoice(caTypeWS.isSetSeparateInvoice() ? caTypeWS.isSeparateInvoice().booleanValue():false);
				ca.setIncludeNotActivityRelCharges(caTypeWS.isSetIncludeNotActivityRelCharges() ? caTypeWS.isIncludeNotActivityRelCharges().booleanValue():false);				
				
				// Without a cut-off date in the request, the activity's cut-off date is left
				// untouched.
				if (caTypeWS.isSetCutOffDate()) {
					ca.setCutOffDate(InterfaceBOSBasicWebSrv.getDateFromDateTimeStamp(caTypeWS.getCutOffDate()));
				}
								
				caList.add(ca);
			}
			
			return caList;
		}
		return caList;
	}

	/**
	 * Null and the empty string both mean no business unit; any other code yields a BusinessUnit
	 * holding only that code.
	 */
	private BusinessUnit getBU(String code) {
		if (code == null || code.equals("")) {
			return null;
		}
		BusinessUnit bu = new BusinessUnit();
		bu.setCode(code);
		
		return bu;
	}
	
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL,
			WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception {
	
		interfaceBOSCA = Main.getBean(InterfaceBOSCustomerActivity.class);
		
		CustomerActivityRequest caRequest = (CustomerActivityRequest) getObjectBodyRequest(CustomerActivityRequest.class.getPackage().getName(), webServiceRequest);
		
		interfaceBOSCA.setArrayObjectToProcess(mapWebSrvObjectToPersistentObject(caRequest));
		
		// Passing null produces the XML of a response with no CustomerActivity entries, which goes
		// to getResponse together with the header.
		String nullObjToXml = this.convertCustomerActivitiesToXML(null);
		
		String stringResponse = interfaceBOSCA.getResponse(
				getHeader(webServiceRequest), true, nullObjToXml);
	
		// On a warning the bean is given the code WAR001 before its server response is read below;
		// the response string already obtained is not changed.
		if (interfaceBOSCA.isWarningMessage()) {
			/*
			 * TODO must see what to do when we have a warning message. We need
			 * to pass it fill some below method parameters.
			 */
			interfaceBOSCA.setWarningMessageResponse("WAR001");
		}
		
		WebServiceResponse response = getWebServResponse(stringResponse,interfaceBOSCA.getABSServerResponse());
		
		return response;
	}
	
	/**
	 * Builds one request-type CustomerActivityType per list element, in list order, and marshals
	 * them in a CustomerActivityTypeResponse; null or empty input gives a response with no
	 * entries.
	 */
	public static String convertCustomerActivitiesToXML(
			ArrayList caList) throws JAXBException, FileNotFoundException,
			IOException {
		String jaxbContext = CustomerActivityTypeResponse.class.getPackage()
				.getName();

		ObjectFactory objFactory = new ObjectFactory();
		obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactoryTypes = 
				new obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory();
		obvatia.webservice.generated.xmlbindings.customeractivityrequest.ObjectFactory objReqFactory = 
			new obvatia.webservice.generated.xmlbindings.customeractivityrequest.ObjectFactory();
		
		CustomerActivityTypeResponse caTypeResponse = objFactory.createCustomerActivityTypeResponse();
			
		if (caList != null && caList.size() > 0) {
			Iterator itList = caList.iterator();
				
			while (itList.hasNext()) {
					
				CustomerActivities ca = (CustomerActivities)itList.next();
				
				CustomerActivityType catReq = objReqFactory.createCustomerActivityType();
				
				// Activity, customer and process business unit are dereferenced without checks, so
				// every element needs all three; invoice frequency and invoice business unit are
				// optional.
				catReq.setActivityCode(ca.getActivity().getCode());
				catReq.setCustomerNumber(ca.getCustomer().getNumber());
				catReq.setProcessBusinessUnitCode(ca.getProcessBusinessUnit().getCode());
					
				if (ca.getInvoiceFrequency() != null) {
					// The int goes through its decimal string into a BigInteger: for example, 4
					// becomes "4" and then BigInteger 4.
					catReq.setInvoiceFrequencyNumber(new BigInteger(String.valueOf(ca.getInvoiceFrequency().getInvoiceFrequencyNumber())));
				}
					
				catReq.setFinalInvoiceCreated(ca.isFinalInvoiceCreated());
				catReq.setIncludeNotActivityRelCharges(ca.isIncludeNotActivityRelCharges());				
				catReq.setSeparateInvoice(ca.isSeparateInvoice());
				
				if (ca.getInvoiceBusinessUnit() != null) {
					catReq.setInvoiceBusinessUnitCode(ca.getInvoiceBusinessUnit().getCode());
				}
				
				// The cut-off date is passed on even when it is null, unlike the guarded optional
				// fields above.
				catReq.setCutOffDate(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, ca.getCutOffDate()));
					
				caTypeResponse.getCustomerActivity().add(catReq);
			}
		}
		String convertedToXML = convertObjectToXML(jaxbContext, caTypeResponse);
		return convertedToXML;
	}
	
}
