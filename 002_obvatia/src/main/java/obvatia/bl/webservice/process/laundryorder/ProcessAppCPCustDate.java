/*
 * Handles the web service call that returns customer delivery dates and builds its XML reply.
 * doExecute unmarshals the request body and the service header from their XML strings, stores the
 * header's function on the request, gets the body reply from the business bean, and marshals the
 * bean's server response as the reply header. The static convertToXML maps a list of date records
 * into the reply body through convertPersistenObjectToXML, with one delivery date entry per
 * record.
 */
package obvatia.bl.webservice.process.laundryorder;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.bl.webservice.blweb.laundryorder.InterfaceBOSAppCPCustDate;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.dto.DTODate;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.appcpcustdaterequest.AppCPCustDateRequest;
import obvatia.webservice.generated.xmlbindings.appcpcustdateresponse.AppCPCustDateResponse;
import obvatia.webservice.generated.xmlbindings.appcpcustdateresponse.DeliveryDateType;
import obvatia.webservice.generated.xmlbindings.appcpcustdateresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

public class ProcessAppCPCustDate extends WebServiceProcess{

	/**
	 * Fetched anew in each doExecute call; the header response is read from it after
	 * processAppCPDate has run.
	 */
	private InterfaceBOSAppCPCustDate interfaceBOSAppCPDate;

	@Override
	public WebServiceResponse doExecute(Session session,ProxyCallbackProgressListener proxyPL,WebServiceRequest webServiceRequest) throws JAXBException, Exception {
				
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		this.interfaceBOSAppCPDate = Main.getBean(InterfaceBOSAppCPCustDate.class);
		
		String jaxbContext = AppCPCustDateRequest.class.getPackage().getName();
		AppCPCustDateRequest request = (AppCPCustDateRequest) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());
		
		jaxbContext = ABSServiceHeader.class.getPackage().getName();	
		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		webServiceRequest.setFunction(msgHeader.getFunction());
		webServiceResponse.setWebServiceResponse(interfaceBOSAppCPDate.processAppCPDate(session, request, msgHeader));

		jaxbContext = ABSServiceResponse.class.getPackage().getName();			
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSAppCPDate.getABSServerResponse()));
	
		return webServiceResponse;		
	}
	
	
	/**
	 * Elements of the raw list must be DTODate objects; any other type fails with a
	 * ClassCastException at the cast in convertPersistenObjectToXML.
	 */
	public static String convertToXML(ArrayList deliveryDateList) throws JAXBException, FileNotFoundException, IOException, Exception{
		
		String jaxbContext = AppCPCustDateResponse.class.getPackage().getName();

		ObjectFactory objFactory = new ObjectFactory();
		AppCPCustDateResponse appCPDateResponseType = convertPersistenObjectToXML(objFactory, deliveryDateList);
		String convertedToXML = convertObjectToXML(jaxbContext, appCPDateResponseType);
		return convertedToXML;

	}
	
	public static AppCPCustDateResponse convertPersistenObjectToXML(ObjectFactory objFactoryResp, ArrayList deliveryDateList) throws JAXBException, FileNotFoundException, IOException{

		AppCPCustDateResponse appCPDateResponse = objFactoryResp.createAppCPCustDateResponse();
		// Factory for the shared generic types, used only by the date and timestamp conversions
		// below.
		obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactoryTypes= new	obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory();
						
		DeliveryDateType deliveryDateType = new obvatia.webservice.generated.xmlbindings.appcpcustdateresponse.ObjectFactory().createDeliveryDateType();
		
		// A null list returns the response with no DL entries, the same result as an empty list.
		if(deliveryDateList!=null){
			for(Object dtoDateObj:deliveryDateList){
				
				DTODate dtoDate = (DTODate)dtoDateObj;
				
				Date dd =dtoDate.getNextDeliveryDate(); 
				// A fresh entry is needed per record because each one is added to the DL list;
				// reusing one object would make every slot in the list point at the same entry.
				deliveryDateType = new obvatia.webservice.generated.xmlbindings.appcpcustdateresponse.ObjectFactory().createDeliveryDateType();
				deliveryDateType.setDVDAY(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, dd, false));				
				deliveryDateType.setORD(dtoDate.isOrdered());
				// The deadline is optional in the reply. DD is set only when the conversion
				// returns a value, so a record whose conversion gives null yields an entry with
				// only DVDAY and ORD.
				DateTimeStamp dateTimeStampDeadline = InterfaceBOSBasicWebSrv.convertFromSQLTimestampToDateTimeStampType(objFactoryTypes, dtoDate.getDeadlineTime());
				if(dateTimeStampDeadline!=null){
					deliveryDateType.setDD(dateTimeStampDeadline);
				}
				appCPDateResponse.getDL().add(deliveryDateType);
			}				
			return appCPDateResponse;
		}else{ // not items
			return appCPDateResponse;
		}
	}
	
		
	
	
	

}
