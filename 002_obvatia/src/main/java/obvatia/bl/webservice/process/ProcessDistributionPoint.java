/*
 * Handles a distribution-point web-service call in the same way as the department handler. It
 * unmarshals the request body and service header and records the header's function on the request.
 * It then hands both to the department/delivery/distribution bean and returns its result together
 * with the marshalled header response taken from that bean. The static convertToXML turns a list
 * of either IDs or full DistributionPoint objects into the response XML. It fills each point from
 * its department, cost centre, delivery point, remarks and remark end dates.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.bl.webservice.blweb.InterfaceBOSDepartmentDeliveryDistribution;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.distributionpointrequest.DistributionPointRequest;
import obvatia.webservice.generated.xmlbindings.distributionpointrequest.DistributionPointType;
import obvatia.webservice.generated.xmlbindings.distributionpointresponse.DistributionPointIDType;
import obvatia.webservice.generated.xmlbindings.distributionpointresponse.DistributionPointResponse;
import obvatia.webservice.generated.xmlbindings.distributionpointresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessDistributionPoint extends WebServiceProcess{

	/**
	 * Fetched from Main.getBean at the start of each doExecute, before any XML is unmarshalled.
	 */
	InterfaceBOSDepartmentDeliveryDistribution iBOSDep; 

	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL,
			WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception {

		WebServiceResponse webServiceResponse = new WebServiceResponse(); 

		iBOSDep = Main.getBean(InterfaceBOSDepartmentDeliveryDistribution.class);

		String jaxbContext = DistributionPointRequest.class.getPackage().getName();
		DistributionPointRequest distributionRequest = (DistributionPointRequest) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());

		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		// The function from the header is stored on the request before processing.
		webServiceRequest.setFunction(msgHeader.getFunction());


		webServiceResponse.setWebServiceResponse(iBOSDep.processDistributionPoint(distributionRequest, msgHeader));

		jaxbContext =  ABSServiceResponse.class.getPackage().getName(); 
		// The header response is taken from the bean after processDistributionPoint has run, so it
		// belongs to this call's processing.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, iBOSDep.getABSServerResponse()));

		return webServiceResponse;
	}

	/**
	 * isRetrieve false means every element is a Long ID; true means every element is a
	 * DistributionPoint, otherwise the cast below throws ClassCastException. A null or empty list
	 * produces a single placeholder entry with ID -1.
	 */
	public static String convertToXML(ArrayList responseArray, boolean isRetrieve) throws JAXBException, FileNotFoundException, IOException {
		
		String jaxbContext =  DistributionPointResponse.class.getPackage().getName(); 
		ObjectFactory objFactory = new ObjectFactory();
		obvatia.webservice.generated.xmlbindings.distributionpointrequest.ObjectFactory objFactoryReq = new obvatia.webservice.generated.xmlbindings.distributionpointrequest.ObjectFactory();
		// Factory for the shared generic types, needed only by the date conversion helper used for
		// the remark end dates.
		obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactoryTypes = new obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory();
		
		DistributionPointResponse distResponse = objFactory.createDistributionPointResponse();
		
		if (responseArray != null && responseArray.size() > 0) {
			Iterator itList = responseArray.iterator();

			while (itList.hasNext()) {
				DistributionPointIDType distIdType = objFactory.createDistributionPointIDType();
				
				long distributionPointID = -1L;
				DistributionPoint dp = null;
				DistributionPointType distType =  null;
				
				// A null element here would throw NullPointerException when unboxed to long.
				if(!isRetrieve)
					distributionPointID = (Long) itList.next();
				else {
					dp = (DistributionPoint) itList.next();					
					distributionPointID = dp.getID();
					
					distType = objFactoryReq.createDistributionPointType();
					
					// The customer number is set only when both department and customer exist;
					// otherwise it is left unset rather than given a placeholder.
					if (dp.getDepartment() != null && dp.getDepartment().getCustomer() != null)
						distType.setCustomerNumber(dp.getDepartment().getCustomer().getNumber());

					// Unlike the customer number, the department number always gets a value: a
					// point with no department is sent as department number 0.
					distType.setDepartmentNumber(BigInteger.valueOf(dp.getDepartment() != null ? dp.getDepartment().getNumber() : 0));
					distType.setDistributionPointNumber(dp.getDistributionPointNumber());
					distType.setLegacyDistributionPointNumber(dp.getLegacyDistributionPointNumber());
					distType.setDescription((dp.getDescription()));
					// A missing cost centre or delivery point becomes an empty string, so these
					// optional links never cause NullPointerException here.
					distType.setCostCenterCode(dp.getCostCenter() != null ? dp.getCostCenter().getCode() : "");
					distType.setCostCenterDescription(dp.getCostCenter() != null ? dp.getCostCenter().getDescription() : "");
					distType.setDeliveryPointCode(dp.getDeliveryPoint() != null ? dp.getDeliveryPoint().getCode() : "");
					distType.setActive(dp.isActive());
					distType.setProofOfVisitBarcode(dp.getProofOfVisitBarcode());
					distType.setRemarkOnPackingNote(dp.getRemarkOnPackingNote());

					// Both remark end dates go through the same InterfaceBOSBasicWebSrv helper,
					// using the generic-types factory to build the XML date-time value.
					distType.setPackRemarkEndDate(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, dp.getPackRemarkEndDate()));
					distType.setRemarkOnDeliveryNote(dp.getRemarkOnDeliveryNote());
					distType.setDeliverRemarkEndDate(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, dp.getDeliverRemarkEndDate()));
					distType.setDriverInstructions(dp.getDriverInstruction());
					
				}
				distIdType.setDistributionPointID(distributionPointID);
				// Null in ID-only mode, so that entry holds only the ID.
				distIdType.setDistributionPoint(distType);

				distResponse.getDistributionPointID().add(distIdType);
			}
		} else {
			// Example: a null list yields one DistributionPointIDType with ID -1 and no
			// distribution point.
			DistributionPointIDType distIdType = objFactory.createDistributionPointIDType();
			distIdType.setDistributionPointID(-1L);
			distIdType.setDistributionPoint(null);
			distResponse.getDistributionPointID().add(distIdType);
		}

		String convertedToXML = convertObjectToXML(jaxbContext, distResponse);

		return convertedToXML;
	}
}
