/*
 * Processes a delivery-point request through the department-delivery-distribution bean and renders
 * delivery-point results as XML. doExecute fetches the bean, clears its reissue flag, unmarshals
 * the body and the ABS header, and copies the function onto the request. The bean then builds the
 * response body string, and its ABS server response, read afterwards, becomes the response header.
 * The static convertToXML has two modes. A list of IDs gives bare ID entries, while in retrieve
 * mode a list of DeliveryPoint objects is expanded into full delivery-point descriptions.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.bl.webservice.blweb.InterfaceBOSDepartmentDeliveryDistribution;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.AddressType;
import obvatia.webservice.generated.xmlbindings.deliverypointrequest.BusinessHoursType;
import obvatia.webservice.generated.xmlbindings.deliverypointrequest.DeliveryPointRequest;
import obvatia.webservice.generated.xmlbindings.deliverypointrequest.DeliveryPointType;
import obvatia.webservice.generated.xmlbindings.deliverypointresponse.DeliveryPointIDType;
import obvatia.webservice.generated.xmlbindings.deliverypointresponse.DeliveryPointResponse;
import obvatia.webservice.generated.xmlbindings.deliverypointresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessDeliveryPoint extends WebServiceProcess {

	/**
	 * Looked up from Main.getBean at the start of each doExecute and used for the rest of that
	 * call.
	 */
	InterfaceBOSDepartmentDeliveryDistribution interfaceBOSDepartmentDeliveryDistribution;
	
	@Override
	public WebServiceResponse doExecute(Session session,
			ProxyCallbackProgressListener proxyPL,
			WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		
		interfaceBOSDepartmentDeliveryDistribution = Main.getBean(InterfaceBOSDepartmentDeliveryDistribution.class);
		// The reissue flag is set to false on every call, before any processing happens.
		interfaceBOSDepartmentDeliveryDistribution.setReissue(false);
		
		String jaxbContext = DeliveryPointRequest.class.getPackage()
				.getName();
		// Body and header are separate XML strings, each unmarshalled with the context of its own
		// generated package.
		DeliveryPointRequest deliveryPointRequest = (DeliveryPointRequest) convertXMLToObject(
				jaxbContext, (String) webServiceRequest.getWebServiceRequest());

		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(
				jaxbContext, (String) webServiceRequest
						.getWebServiceHeaderRequest());
		webServiceRequest.setFunction(msgHeader.getFunction());

		// The bean receives the parsed body and header together and returns the response body
		// string.
		webServiceResponse.setWebServiceResponse(
				interfaceBOSDepartmentDeliveryDistribution.processDeliveryPoint(deliveryPointRequest, msgHeader));

		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(
				jaxbContext, interfaceBOSDepartmentDeliveryDistribution.getABSServerResponse()));

		return webServiceResponse;
		
	}

/**
 * Each element must be a Long when isRetrieve is false and a DeliveryPoint when it is true, or the
 * cast fails; the output has one DeliveryPointID entry per element, in list order.
 */
public static String convertToXML(
		ArrayList responseArray,
		boolean isRetrieve) throws JAXBException, FileNotFoundException, IOException {
	
		String jaxbContext = DeliveryPointResponse.class.getPackage()
			.getName();
		
		ObjectFactory objFactory = new ObjectFactory();

obvatia.webservice.generated.xmlbindings.deliverypointrequest.ObjectFactory objFactoryReq = 
	new obvatia.webservice.generated.xmlbindings.deliverypointrequest.ObjectFactory();

obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactoryTypes = 
new obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory();

DeliveryPointResponse distResponse = objFactory
	.createDeliveryPointResponse();

if (responseArray!=null && responseArray.size()>0)
{
	
		Iterator itList = responseArray.iterator();

while (itList.hasNext()) {
	DeliveryPointIDType delIdType = objFactory.createDeliveryPointIDType()	;	
	// Starting values for each entry; in ID mode only the ID is replaced, so the entry carries a
	// null DeliveryPoint.
	long deliveryPointID=-1;
	DeliveryPoint dp=null;
	DeliveryPointType delType=null;
	if (!isRetrieve) deliveryPointID =((Long)itList.next()).longValue();
	else
	{
		dp=(DeliveryPoint)itList.next();
		deliveryPointID = dp.getID();
		delType=objFactoryReq.createDeliveryPointType();
		// Customer number, code, description, active flag and sort address are copied without
		// checks, so every delivery point needs a customer.
		delType.setCustomerNumber(dp.getCustomer().getNumber());
		delType.setDeliveryPointCode(dp.getCode());
		delType.setDescription(dp.getDescription());
		delType.setActive(dp.isActive());
		delType.setSortAddress(dp.getSortAddress());

		// The address is attached only when the delivery point has one; a null zip code is sent as
		// an empty string, while other null parts pass through as null.
		AddressType adrType=objFactoryTypes.createAddressType();

		if (dp.getDeliveryAddress()!=null)
	{
			adrType.setStreet(dp.getDeliveryAddress().getStreet());
			adrType.setStreet2(dp.getDeliveryAddress().getStreet2());
				adrType.setZipcode( (dp.getDeliveryAddress().getZipCode()!=null)?dp.getDeliveryAddress().getZipCode() :"");
			adrType.setCity(dp.getDeliveryAddress().getCity());
			adrType.setState(dp.getDeliveryAddress().getState());
			adrType.setCounty(dp.getDeliveryAddress().getCounty());
			delType.setDeliveryAddress(adrType);
		}
			if (dp.getOpeningHours()!=null && dp.getOpeningHours().size()>0)
			{
				Iterator openingHours=dp.getOpeningHours().iterator();
//				 only pass back at most 7 opening hours
				int size = 0;
				while (openingHours.hasNext() && size < 7)
				{
					DeliveryPointOpeningHour openingHour=(DeliveryPointOpeningHour)openingHours.next();
					BusinessHoursType businessHourType = objFactoryReq.createBusinessHoursType();
					// Each day is sent as the BigInteger of its day object's ID, with start and
					// end times converted into the generic time type.
					businessHourType.setBusinessHoursDay(BigInteger.valueOf(openingHour.getDay().getID()));
					businessHourType.setStartTime(InterfaceBOSBasicWebSrv.convertTimeToTimeType(
							objFactoryTypes,openingHour.getStartTime()));
					businessHourType.setEndTime(InterfaceBOSBasicWebSrv.convertTimeToTimeType(
							objFactoryTypes,openingHour.getEndTime()));
					size++;
					delType.getBusinessHours().add(businessHourType);
				}
			}
			// Break start and break end are each set only when present, so one can appear without
			// the other.
			if (dp.getBreakStartTime()!=null)
				delType.setBreakStartTime(InterfaceBOSBasicWebSrv.convertTimeToTimeType(
						objFactoryTypes,dp.getBreakStartTime()));
			if (dp.getBreakEndTime()!=null)
				delType.setBreakEndTime(InterfaceBOSBasicWebSrv.convertTimeToTimeType(
					objFactoryTypes,dp.getBreakEndTime()));
	}
			
	delIdType.setDeliveryPointID(deliveryPointID);
	delIdType.setDeliveryPoint(delType);

	distResponse.getDeliveryPointID().add(delIdType);

	
}
}else
{
	// A null or empty list still yields one entry, with ID -1 and no delivery point, so the
	// response never has zero entries.
	DeliveryPointIDType delIdType = objFactory.createDeliveryPointIDType();
	delIdType.setDeliveryPointID(-1);
	delIdType.setDeliveryPoint(null);
	distResponse.getDeliveryPointID().add(delIdType);
}
String convertedToXML = convertObjectToXML(jaxbContext,distResponse);
return convertedToXML;
}

}
