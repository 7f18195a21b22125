/*
 * Handles a web-service call for non-business days, using the same unmarshal, delegate and marshal
 * sequence as the other process classes, except that the session is also passed on. The static
 * convertToXML and convertPersistenObjectToXML turn NonBusinessDay records into response entries.
 * transformFromCloseStatus and transformToCloseStatus map between integer close codes 1 to 4 and
 * the four status strings declared as constants.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSNonBusinessDay;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.nonbusinessdayrequest.NonBusinessDayRequest;
import obvatia.webservice.generated.xmlbindings.nonbusinessdayresponse.NonBusinessDayResponse;
import obvatia.webservice.generated.xmlbindings.nonbusinessdayresponse.NonBusinessDayType;
import obvatia.webservice.generated.xmlbindings.nonbusinessdayresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

public class ProcessNonBusinessDay extends WebServiceProcess {
	
	/**
	 * These strings are the values exchanged on the wire. The transform methods map them as
	 * follows: Closed is 1, Closed for Delivery is 2, Open is 3, and Closed with Rent Stop is 4.
	 */
	public static final String STATUS_CLOSED = "Closed";
	public static final String STATUS_CLOSED_FOR_DELIVERY = "Closed for Delivery";
	public static final String STATUS_OPEN = "Open";
	public static final String STATUS_CLOSED_INCLUDING_RENT_STOP = "Closed with Rent Stop";
	
	private InterfaceBOSNonBusinessDay interfaceBOSNonBusinessDay;
	
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception {
		
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		
		//start interfaceBOS
		interfaceBOSNonBusinessDay = Main.getBean(InterfaceBOSNonBusinessDay.class);
						
		String jaxbContext = NonBusinessDayRequest.class.getPackage().getName();
		NonBusinessDayRequest request = (NonBusinessDayRequest)convertXMLToObject(jaxbContext,
				(String)webServiceRequest.getWebServiceRequest());		
		jaxbContext= ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		webServiceRequest.setFunction(msgHeader.getFunction());
		
		// The session goes to the bean together with the parsed body and header, and the bean's
		// result becomes the response body unchanged.
		webServiceResponse.setWebServiceResponse(interfaceBOSNonBusinessDay.doProcess(session, request, msgHeader));
		
		jaxbContext= ABSServiceResponse.class.getPackage().getName();
		// Read after doProcess so that the header reply reflects that call.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSNonBusinessDay.getABSServerResponse()));

		return webServiceResponse;
	}	
	
	/**
	 * Wraps convertPersistenObjectToXML with a fresh factory and marshals the result with the
	 * response package as context.
	 */
	public static String convertToXML(ArrayList<NonBusinessDay> nonBusinessDays) throws JAXBException, FileNotFoundException, IOException {
		
		String jaxbContext = NonBusinessDayResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		NonBusinessDayResponse nonBusinessDaysResponse = convertPersistenObjectToXML(objFactory,nonBusinessDays);
		String convertedToXML = convertObjectToXML(jaxbContext, nonBusinessDaysResponse);		
		return convertedToXML;		
	}
	
	public static NonBusinessDayResponse convertPersistenObjectToXML(
			ObjectFactory objFactoryResp,ArrayList<NonBusinessDay> nonBusinessDays) throws JAXBException, FileNotFoundException, IOException {
		
		NonBusinessDayResponse surveyScoreResponse = objFactoryResp.createNonBusinessDayResponse();
		// A null or empty list returns the response with an empty list; both branches return the
		// same object.
		if(nonBusinessDays!=null && nonBusinessDays.size()!=0) {
			for(NonBusinessDay nbd:nonBusinessDays) {
				NonBusinessDayType nonBusinessDay = objFactoryResp.createNonBusinessDayType();
				// When a department is set, both its number and its customer's number are written.
				// Otherwise only the record's own customer number is written and the department
				// number stays unset.
				if(nbd.getDepartment()!=null){
					nonBusinessDay.setDepartmentNumber(nbd.getDepartment().getNumber());
					nonBusinessDay.setCustomerNumber(nbd.getDepartment().getCustomer().getNumber());
				}else
					nonBusinessDay.setCustomerNumber(nbd.getCustomer().getNumber());
				// The date is converted with ABSUtil into the XML calendar type the binding
				// expects.
				nonBusinessDay.setDate(ABSUtil.fromDateToXMLGregorianCalendar(nbd.getNonBusinessDay()));
				nonBusinessDay.setCloseStatus(transformToCloseStatus(nbd.getCloseStatus()));

				surveyScoreResponse.getNonBusinessDayList().add(nonBusinessDay);
			}

			return surveyScoreResponse;
		}else
			return surveyScoreResponse;
	}
	
	/**
	 * Any unrecognised string falls back to 1, which is Closed. For example, "Open" gives 3 and
	 * "open" gives 1, because the match is case-sensitive. A null argument makes the string switch
	 * throw NullPointerException.
	 */
	public static int transformFromCloseStatus(String wsStatus) {
		
		int intStatus = 1;
		
		switch(wsStatus) {	
			case STATUS_OPEN:
				intStatus = 3;
				break;
			case STATUS_CLOSED_FOR_DELIVERY:
				intStatus = 2;
				break;
			case STATUS_CLOSED:
				intStatus = 1;
				break;
			case STATUS_CLOSED_INCLUDING_RENT_STOP:
				intStatus = 4;
					break;
			default:
				break;		
		}
		return intStatus;
	}
	
	/**
	 * The inverse of transformFromCloseStatus: 4 gives "Closed with Rent Stop", and any code
	 * outside 1 to 4, such as 0, gives "Closed". Converting a code from 1 to 4 to a string and
	 * back returns the same code.
	 */
	public static String transformToCloseStatus(int closeStatus) {
		
		String strStatus = STATUS_CLOSED;
		
		switch(closeStatus) {
		case 3:
			strStatus = STATUS_OPEN;
			break;
		case 2:
			strStatus = STATUS_CLOSED_FOR_DELIVERY;
			break;
		case 1:
			strStatus = STATUS_CLOSED;
			break;
		case 4:
			strStatus = STATUS_CLOSED_INCLUDING_RENT_STOP;
				break;
		default:
			break;		
			
		}
		return strStatus;
	}
	
}
