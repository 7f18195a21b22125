/*
 * Handles the app order web-service call and builds its XML reply. doExecute unmarshals the
 * AppCPOrderRequest body and the service header with JAXB, and copies the header's function onto
 * the request. It passes both to the order bean's processAppCPDate and returns that reply, with
 * the bean's server response marshalled as the header. The static methods turn an order number, an
 * order status and a list of delivery dates into an AppCPOrderResponse and marshal it to XML.
 */
package obvatia.bl.webservice.process.laundryorder;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.bl.webservice.blweb.laundryorder.InterfaceBOSAppCPOrder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.dto.DTODate;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.appcpcustdateresponse.DeliveryDateType;
import obvatia.webservice.generated.xmlbindings.appcporderrequest.AppCPOrderRequest;
import obvatia.webservice.generated.xmlbindings.appcporderresponse.AppCPOrderResponse;
import obvatia.webservice.generated.xmlbindings.appcporderresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

public class ProcessAppCPOrder extends WebServiceProcess
{
	/**
	 * Held in a field so the header response is read from the same instance that ran
	 * processAppCPDate.
	 */
	private InterfaceBOSAppCPOrder interfaceBOSAppCPOrder;
	
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws JAXBException, Exception
	{
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		
		interfaceBOSAppCPOrder = Main.getBean(InterfaceBOSAppCPOrder.class);

		//Deserialize the XML messages
		String jaxbContext = AppCPOrderRequest.class.getPackage().getName();
		// The body must match the AppCPOrderRequest bindings, and the request and header must be
		// XML strings because of the casts.
		AppCPOrderRequest request =  (AppCPOrderRequest)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());
		jaxbContext = ABSServiceHeader.class.getPackage().getName();		
		ABSServiceHeader msgHeader = (ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		webServiceRequest.setFunction(msgHeader.getFunction());

		//execute the business logic
		webServiceResponse.setWebServiceResponse(interfaceBOSAppCPOrder.processAppCPDate(session, request, msgHeader));		
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// Read after the business call, so the header reflects the bean's state once
		// processAppCPDate has returned.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSAppCPOrder.getABSServerResponse()));
		
		return webServiceResponse;
	}


	/**
	 * Marshals with a context from the AppCPOrderResponse package, the same package as the factory
	 * that builds the object.
	 */
	public static String convertToXML(ArrayList<DTODate> deliveryDateList, long orderNumber, long orderStatus) throws JAXBException, FileNotFoundException, IOException, Exception {
		String convertedToXML = null;
		String jaxbContext = AppCPOrderResponse.class.getPackage().getName();
		ObjectFactory objFactory= new ObjectFactory();
		AppCPOrderResponse appCPOrderResponseType  = convertPersistenObjectToToXML(objFactory, deliveryDateList, orderNumber, orderStatus);
		convertedToXML = convertObjectToXML(jaxbContext, appCPOrderResponseType);
		
		return convertedToXML; 
	}
	
	/**
	 * Sets the order number and status, then adds one DeliveryDateType per date directly to the
	 * response's own date list. A null list leaves that list empty.
	 */
	public static  AppCPOrderResponse convertPersistenObjectToToXML(ObjectFactory objFactoryResp, ArrayList<DTODate> deliveryDateList, long orderNumber, long orderStatus) throws JAXBException,
			FileNotFoundException, IOException {
		

		AppCPOrderResponse appCPOrderResponseType=objFactoryResp.createAppCPOrderResponse();
		// Replaced inside the loop before any use, so the element created here never reaches the
		// response.
		DeliveryDateType deliveryDateType = new obvatia.webservice.generated.xmlbindings.appcpcustdateresponse.ObjectFactory().createDeliveryDateType();
		obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactoryTypes = new obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory();


		appCPOrderResponseType.setNR(orderNumber);
		// The status is narrowed from long to short, so only values from -32768 to 32767 pass
		// unchanged. For example, 65537 would be sent as 1.
		appCPOrderResponseType.setST((short) orderStatus);

		if (deliveryDateList != null) {
			for (DTODate dtoDate : deliveryDateList){

				java.sql.Date dd = dtoDate.getNextDeliveryDate();  
				// A new element per date, so each list entry holds its own values.
				deliveryDateType=new obvatia.webservice.generated.xmlbindings.appcpcustdateresponse.ObjectFactory().createDeliveryDateType();

				deliveryDateType.setDVDAY(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp( objFactoryTypes, dd, false));
				deliveryDateType.setORD(dtoDate.isOrdered());
				// DD is left unset when the deadline converts to null; DVDAY above is converted
				// with the flag false.
				DateTimeStamp dateTimeStampDeadline = InterfaceBOSBasicWebSrv.convertFromSQLTimestampToDateTimeStampType( objFactoryTypes, dtoDate.getDeadlineTime());
				if (dateTimeStampDeadline != null){
					deliveryDateType.setDD(dateTimeStampDeadline);
				}
				appCPOrderResponseType.getDL().add(deliveryDateType);

			}
			// Both returns give back the same response object.
			return  appCPOrderResponseType;
		}
		return appCPOrderResponseType;

	}

}
