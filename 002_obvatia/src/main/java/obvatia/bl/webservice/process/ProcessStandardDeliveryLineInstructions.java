/*
 * Handles standard delivery line instruction web service calls. doExecute turns the request body
 * and the service header from XML into objects, hands both to the
 * InterfaceBOSStandardDeliveryLineInstructions bean, and returns the bean's result as the body and
 * its server response, turned into XML, as the header. The static convertToXML maps
 * StandardDeliveryLine objects to instruction response entries, holding only IDs or, for
 * retrievals, also the product list key, delivery scheme, season and active date.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.bl.webservice.blweb.InterfaceBOSStandardDeliveryLineInstructions;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.UniquePLPDPType;
import obvatia.webservice.generated.xmlbindings.standarddeliverylineinstructionrequest.StandardDeliveryLineInstructionRequest;
import obvatia.webservice.generated.xmlbindings.standarddeliverylineinstructionrequest.StandardDeliveryLineType;
import obvatia.webservice.generated.xmlbindings.standarddeliverylineinstructionresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.standarddeliverylineinstructionresponse.StandardDeliveryLineIDType;
import obvatia.webservice.generated.xmlbindings.standarddeliverylineinstructionresponse.StandardDeliveryLineResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessStandardDeliveryLineInstructions extends WebServiceProcess {

	/**
	 * Reassigned on every doExecute call; the server response is read from this same instance
	 * after processing.
	 */
	InterfaceBOSStandardDeliveryLineInstructions interfaceBOSStandardDeliveryLineInstructions;

	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL,
	        WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception {
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		interfaceBOSStandardDeliveryLineInstructions = Main
		        .getBean(InterfaceBOSStandardDeliveryLineInstructions.class);
		// Each conversion gets the package name of its binding class as context, so the body and
		// header are read with different binding packages.
		String jaxbContext = StandardDeliveryLineInstructionRequest.class.getPackage().getName();
		// Body and header payloads are cast to String, so they must arrive as XML text or a
		// ClassCastException is thrown.
		StandardDeliveryLineInstructionRequest sdlRequest = (StandardDeliveryLineInstructionRequest) convertXMLToObject(
		        jaxbContext, (String) webServiceRequest.getWebServiceRequest());
		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext,
		        (String) webServiceRequest.getWebServiceHeaderRequest());
		// The header's function is stored on the request before processing, so it is set even if
		// processing throws.
		webServiceRequest.setFunction(msgHeader.getFunction());
		webServiceResponse.setWebServiceResponse(interfaceBOSStandardDeliveryLineInstructions
		        .processStandardDeliveryLineInstructions(sdlRequest, msgHeader));
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// Read only after processStandardDeliveryLineInstructions returns, so it reflects the
		// bean's state once this request is handled.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext,
		        interfaceBOSStandardDeliveryLineInstructions.getABSServerResponse()));
		return webServiceResponse;
	}

	/**
	 * One response entry per list item. A null or empty list yields a single entry with ID -1 and
	 * no line, and every item must be a StandardDeliveryLine or the cast throws.
	 */
	public static String convertToXML(ArrayList responseArray, boolean isRetrieve) throws JAXBException,
	        FileNotFoundException, IOException {
		String jaxbContext = StandardDeliveryLineResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		obvatia.webservice.generated.xmlbindings.standarddeliverylineinstructionrequest.ObjectFactory reqObjFactory = new obvatia.webservice.generated.xmlbindings.standarddeliverylineinstructionrequest.ObjectFactory();
		// Anonymous subclass whose createUniquePLPDPType just returns a new UniquePLPDPType.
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
					// The line type filled in this branch is attached to sdlIdType together with
					// the ID.
					UniquePLPDPType uniqPldpType = plpdpObjFactory.createUniquePLPDPType();
					StandardDeliveryLineType sdlType = reqObjFactory.createStandardDeliveryLineType();
					ProductListPerDistributionPoint plpdp = sdl.getProductListPerDistrPoint();
					// Product list, distribution point, department, customer, product, size
					// definition and finishing method are dereferenced unchecked, so all must be
					// non-null when retrieving.
					uniqPldpType.setCustomerNumber(plpdp.getDistributionPoint().getDepartment().getCustomer()
					        .getNumber());
					// The department number is converted through its decimal string, e.g. 7
					// becomes "7" and then BigInteger 7.
					uniqPldpType.setDepartmentNumber(new BigInteger(String.valueOf(plpdp.getDistributionPoint()
					        .getDepartment().getNumber())));
					uniqPldpType.setDistributionPointNumber(plpdp.getDistributionPoint().getDistributionPointNumber());
					uniqPldpType.setProductCode(plpdp.getProduct().getCode());
					uniqPldpType.setSizeDefinitionCode(plpdp.getSizeDefinition().getCode());
					uniqPldpType.setFinishingMethodCode(plpdp.getFinishingMethod().getCode());
					sdlType.setProductListPerDistributionPoint(uniqPldpType);
					sdlType.setDeliverySchemeCode(sdl.getDeliveryScheme().getCode());
					// Season is optional; a line without one leaves the season code unset.
					if (sdl.getSeason() != null) sdlType.setSeasonCode(sdl.getSeason().getCode());
					// Only the active date is copied here; this method sets no inactive date,
					// quantities, renewal data or per-day amounts on the line type.
					sdlType.setDateActive(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, sdl
					        .getDateActive()));
					sdlIdType.setStandardDeliveryLine(sdlType);
				}
				else sdlIdType.setStandardDeliveryLine(null);
				// Set in both branches, so entries built without retrieve still carry each line's
				// ID.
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

		// Marshalled with the instruction response package as context.
		String convertedToXML = convertObjectToXML(jaxbContext, sdlResponse);
		return convertedToXML;
	}

}
