/*
 * Handles standard delivery line web service calls. doExecute turns the request body and the
 * service header from XML into objects and passes both to the InterfaceBOSStandardDeliveryLine
 * bean. The bean's result becomes the response body, and its server response is turned back into
 * XML as the response header. The static convertToXML turns a list of StandardDeliveryLine objects
 * into response XML, either as bare IDs or, for retrievals, with each line's full data copied into
 * request-binding types.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.AmountPerDay;
import obvatia.bl.Main;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.bl.webservice.blweb.InterfaceBOSStandardDeliveryLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.UniquePLPDPType;
import obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest.StandardDeliveryAmountType;
import obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest.StandardDeliveryLineRequest;
import obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest.StandardDeliveryLineType;
import obvatia.webservice.generated.xmlbindings.standarddeliverylineresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.standarddeliverylineresponse.StandardDeliveryLineIDType;
import obvatia.webservice.generated.xmlbindings.standarddeliverylineresponse.StandardDeliveryLineResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessStandardDeliveryLine extends WebServiceProcess {

	/**
	 * Reassigned from Main.getBean at the start of every doExecute, so the server response read
	 * after processing comes from the same instance that did the processing.
	 */
	InterfaceBOSStandardDeliveryLine interfaceBOSStandardDeliveryLine;

	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL,
	        WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception {
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		interfaceBOSStandardDeliveryLine = Main.getBean(InterfaceBOSStandardDeliveryLine.class);
		// Each conversion gets the package name of its own binding class as context, so the body,
		// header and response header each use a separate binding package.
		String jaxbContext = StandardDeliveryLineRequest.class.getPackage().getName();
		// Both payloads are cast to String, so the request must carry body and header as XML text;
		// any other type throws ClassCastException.
		StandardDeliveryLineRequest sdlRequest = (StandardDeliveryLineRequest) convertXMLToObject(jaxbContext,
		        (String) webServiceRequest.getWebServiceRequest());
		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext,
		        (String) webServiceRequest.getWebServiceHeaderRequest());
		// The header's function is recorded on the request before processing starts, so it is set
		// even when processing throws.
		webServiceRequest.setFunction(msgHeader.getFunction());
		webServiceResponse.setWebServiceResponse(interfaceBOSStandardDeliveryLine.processStandardDeliveryLine(sdlRequest,
		        msgHeader));
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// getABSServerResponse is called only after processStandardDeliveryLine has returned, so
		// it sees the bean's state after this request.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext,
		        interfaceBOSStandardDeliveryLine.getABSServerResponse()));
		return webServiceResponse;
	}

	/**
	 * Builds one response entry per list item, and a null or empty list gives a single entry with
	 * ID -1 and no line. With isRetrieve false an entry holds only the line's ID; with it true it
	 * also carries a StandardDeliveryLineType built with the request bindings. Every item must be
	 * a StandardDeliveryLine, or the cast throws.
	 */
	public static String convertToXML(ArrayList responseArray, boolean isRetrieve) throws JAXBException,
	        FileNotFoundException, IOException {
		String jaxbContext = StandardDeliveryLineResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest.ObjectFactory reqObjFactory = new obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest.ObjectFactory();
		// Anonymous subclass whose createUniquePLPDPType returns a plain new UniquePLPDPType.
		obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.ObjectFactory plpdpObjFactory = new obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.ObjectFactory() {

			@Override
			public UniquePLPDPType createUniquePLPDPType() {
				return new UniquePLPDPType();
			}
		};
		obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactoryTypes = new obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory();
		StandardDeliveryLineResponse sdlResponse = objFactory.createStandardDeliveryLineResponse();

		if (responseArray != null && responseArray.size() > 0) {
			Iterator itList = responseArray.iterator();
			while (itList.hasNext()) {
				StandardDeliveryLine sdl = (StandardDeliveryLine) itList.next();
				StandardDeliveryLineIDType sdlIdType = objFactory.createStandardDeliveryLineIDType();
				if (isRetrieve) {
					UniquePLPDPType uniqPldpType = plpdpObjFactory.createUniquePLPDPType();
					StandardDeliveryLineType sdlType = reqObjFactory.createStandardDeliveryLineType();
					ProductListPerDistributionPoint plpdp = sdl.getProductListPerDistrPoint();
					// The chain from product list through distribution point, department and
					// customer, plus product, size definition and finishing method, is
					// dereferenced without checks, so none of these may be null on a retrieve.
					uniqPldpType.setCustomerNumber(plpdp.getDistributionPoint().getDepartment().getCustomer()
					        .getNumber());
					// The department number passes through its decimal string into a BigInteger,
					// e.g. 12 becomes "12" and then BigInteger 12.
					uniqPldpType.setDepartmentNumber(new BigInteger(String.valueOf(plpdp.getDistributionPoint()
					        .getDepartment().getNumber())));
					uniqPldpType.setDistributionPointNumber(plpdp.getDistributionPoint().getDistributionPointNumber());
					uniqPldpType.setProductCode(plpdp.getProduct().getCode());
					uniqPldpType.setSizeDefinitionCode(plpdp.getSizeDefinition().getCode());
					uniqPldpType.setFinishingMethodCode(plpdp.getFinishingMethod().getCode());
					sdlType.setProductListPerDistributionPoint(uniqPldpType);
					sdlType.setDeliverySchemeCode(sdl.getDeliveryScheme().getCode());
					// Season is optional; without one the season code stays unset.
					if (sdl.getSeason() != null) sdlType.setSeasonCode(sdl.getSeason().getCode());
					sdlType.setDateActive(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, sdl
					        .getDateActive()));
					sdlType.setDateInactive(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, sdl
					        .getDateInactive()));
					sdlType.setLocation(sdl.getLocation());
					sdlType.setRemarkForPackingInstructions(sdl.getRemarkForPackingInstructions());
					sdlType.setFixedRentQuantity((long) sdl.getFixedRentQuantity());
					sdlType.setQtyFreeOfCharge((long) sdl.getQtyFreeOfCharge());
					// The frequency is sent only when some quantity is free of charge; with a free
					// quantity of 0 it stays unset.
					if (sdl.getQtyFreeOfCharge() > 0) sdlType.setFreeQtyFrequency(BigInteger.valueOf(sdl
					        .getFreeQtyFrequency()));
					sdlType.setAverageBasedStandard(sdl.isAverageBasedStandard());
					sdlType.setRenewal(sdl.isRenewal());
					// Renewal dates are sent only for renewal lines, and only when they differ
					// from ABSUtil.getABSMaxDate(). Because equals is called on them, a renewal
					// line needs both renewal dates non-null.
					if (sdl.isRenewal() && !sdl.getRenewalStartDate().equals(ABSUtil.getABSMaxDate())) {
						sdlType.setRenewalStartDate(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(
						        objFactoryTypes, sdl.getRenewalStartDate()));
					}
					if (sdl.isRenewal() && !sdl.getRenewalEndDate().equals(ABSUtil.getABSMaxDate())) {
						sdlType.setRenewalEndDate(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes,
						        sdl.getRenewalEndDate()));
					}
					// Each AmountPerDay becomes one amount entry holding its day number and its
					// amount converted to BigInteger via its decimal string. Without an amount
					// list the amount element is unset rather than left as an empty list.
					if (sdl.getAllAmounts() != null) {
						Iterator it = sdl.getAllAmounts().iterator();

						while (it.hasNext()) {
							AmountPerDay nsa = (AmountPerDay) it.next();
							StandardDeliveryAmountType sdaType = reqObjFactory.createStandardDeliveryAmountType();
							sdaType.setDayNumber(nsa.getDayNumber());
							sdaType.setAmount(new BigInteger(String.valueOf(nsa.getAmount())));
							sdlType.getStandardDeliveryAmount().add(sdaType);
						}
					}
					else sdlType.unsetStandardDeliveryAmount();

					sdlIdType.setStandardDeliveryLine(sdlType);
				}
				else sdlIdType.setStandardDeliveryLine(null);
				// The ID is set in both branches, so a non-retrieve response still lists every
				// line's ID.
				sdlIdType.setStandardDeliveryLineID(sdl.getID());
				sdlResponse.getStandardDeliveryLineID().add(sdlIdType);
			}
		}
		else {
			StandardDeliveryLineIDType sdlIdType = objFactory.createStandardDeliveryLineIDType();
			sdlIdType.setStandardDeliveryLineID(-1L);
			sdlIdType.setStandardDeliveryLine(null);
			sdlResponse.getStandardDeliveryLineID().add(sdlIdType);
		}

		// Marshalled with the response package as context, although the line details inside come
		// from the request factory.
		String convertedToXML = convertObjectToXML(jaxbContext, sdlResponse);
		return convertedToXML;
	}

}
