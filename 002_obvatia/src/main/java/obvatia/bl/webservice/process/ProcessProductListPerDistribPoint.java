/*
 * Serves the product-list-per-distribution-point web service call. doExecute unmarshals the
 * request body and the service header from XML strings and copies the header's function onto the
 * request. It passes both objects to a bean fetched through Main.getBean, takes the bean's result
 * as the response body, and then marshals the bean's getABSServerResponse as the response header.
 * The static convertToXML builds the response document from ProductListPerDistributionPoint
 * objects, either with full details or with IDs only, and adds one placeholder entry when there is
 * nothing to list.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.AmountPerDay;
import obvatia.bl.Main;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSProductListPerDistribPoint;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.NormStockAmountType;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.ProductListPerDistribRequest;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.ProductListPerDistribType;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.UniquePLPDPType;
import obvatia.webservice.generated.xmlbindings.productlistperdistribresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.productlistperdistribresponse.ProductListPerDistribPointIDType;
import obvatia.webservice.generated.xmlbindings.productlistperdistribresponse.ProductListPerDistribResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessProductListPerDistribPoint extends WebServiceProcess {

	/**
	 * Reassigned from Main.getBean at the start of every doExecute, so it holds the bean fetched
	 * by the most recent call.
	 */
	InterfaceBOSProductListPerDistribPoint interfaceBOSProductListPerDistribPoint;

	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception{
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		String jaxbContext;
		interfaceBOSProductListPerDistribPoint = Main.getBean(InterfaceBOSProductListPerDistribPoint.class);

		// The context passed to convertXMLToObject is the package name of the generated binding
		// classes. It is recomputed before each conversion because the request, header and
		// response bindings live in different packages.
		jaxbContext = ProductListPerDistribRequest.class.getPackage().getName();
		ProductListPerDistribRequest pldpRequest = (ProductListPerDistribRequest)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());

		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		// Copies the header's function onto the request object before processing, so that later
		// code reading the request sees it.
		webServiceRequest.setFunction(msgHeader.getFunction());

		// The bean's return value becomes the response body as is, without further marshalling
		// here.
		webServiceResponse.setWebServiceResponse(interfaceBOSProductListPerDistribPoint.processProductListPerDistribPoint(pldpRequest, msgHeader));

		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// Read only after processProductListPerDistribPoint has returned, so the header describes
		// the outcome of that call.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSProductListPerDistribPoint.getABSServerResponse()));
		
		return webServiceResponse;
	}
	

	
	/**
	 * Every element of responseArray must be a ProductListPerDistributionPoint, or the cast throws
	 * ClassCastException. isRetrieve chooses between full entry details and bare IDs.
	 */
	public static String convertToXML(ArrayList responseArray, boolean isRetrieve) throws JAXBException, FileNotFoundException, IOException {
		String jaxbContext = ProductListPerDistribResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		//special object factory
		obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.ObjectFactory reqObjFactory = new obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.ObjectFactory() {
			public ProductListPerDistribType createProductListPerDistribType() {
				return new ProductListPerDistribType();
			}
			public NormStockAmountType createNormStockAmountType() {
				return new NormStockAmountType();
			}
		};
		ProductListPerDistribResponse pldpResponse = objFactory.createProductListPerDistribResponse();
		// A null list and an empty list are treated alike and both go to the placeholder branch.
		if(responseArray!=null && responseArray.size()>0) {
			Iterator itList = responseArray.iterator();
			while(itList.hasNext()) {
				ProductListPerDistributionPoint pldp = (ProductListPerDistributionPoint)itList.next();
				ProductListPerDistribPointIDType pgcIdType = objFactory.createProductListPerDistribPointIDType();
				if(isRetrieve) {
					ProductListPerDistribType completePldpType = reqObjFactory.createProductListPerDistribType();
					UniquePLPDPType uniqPldpType = reqObjFactory.createUniquePLPDPType();
					// The customer, department and distribution point are reached through a chain
					// of getters, so each link must be non-null or a NullPointerException is
					// thrown.
					uniqPldpType.setCustomerNumber(pldp.getDistributionPoint().getDepartment().getCustomer().getNumber());
					// Integer fields become BigInteger by way of their decimal text; for example,
					// department number 12 becomes "12" and then BigInteger 12.
					uniqPldpType.setDepartmentNumber(new BigInteger(String.valueOf(pldp.getDistributionPoint().getDepartment().getNumber())));
					uniqPldpType.setDistributionPointNumber(pldp.getDistributionPoint().getDistributionPointNumber());
					uniqPldpType.setProductCode(pldp.getProduct().getCode());
					uniqPldpType.setSizeDefinitionCode(pldp.getSizeDefinition().getCode());
					uniqPldpType.setFinishingMethodCode(pldp.getFinishingMethod().getCode());
					completePldpType.setCountSequence(new BigInteger(String.valueOf(pldp.getCountSequence())));
					completePldpType.setOrderingMethod(new BigInteger(String.valueOf(pldp.getOrderingMethod())));
					// The (long) cast drops any fractional part of the holiday usage factor.
					completePldpType.setHolidayUsageFactor((long) pldp.getHolydayUsageFactor());
					completePldpType.setPLDPD(uniqPldpType);
					// Each AmountPerDay becomes one NormStockAmountType that carries its day
					// number and amount, appended in iteration order.
					if(pldp.getAllAmounts()!=null) {
						Iterator it = pldp.getAllAmounts().iterator();
						while(it.hasNext()) {
							AmountPerDay nsa = (AmountPerDay)it.next();
							NormStockAmountType nsaType = reqObjFactory.createNormStockAmountType();
							nsaType.setDayNumber(new BigInteger(String.valueOf(nsa.getDayNumber())));
							nsaType.setAmount(new BigInteger(String.valueOf(nsa.getAmount())));
							completePldpType.getNormStockAmount().add(nsaType);
						}
					}
					else {
						//like this we empty the list
						completePldpType.unsetNormStockAmount();
					}
					pgcIdType.setProductListPerDistribPoint(completePldpType);
				}
				else {
					// In non-retrieve mode an entry carries only the ID set below, with no detail
					// element.
					pgcIdType.setProductListPerDistribPoint(null);
				}
				// The ID is set in both modes, after the details.
				pgcIdType.setProductListPerDistribPointID(pldp.getID());
				pldpResponse.getProductListPerDistribPoint().add(pgcIdType);
			}
		}
		else {
			//No entries: a single entry with ID -1 is returned
			ProductListPerDistribPointIDType pldpIdType = objFactory.createProductListPerDistribPointIDType();
			// Set explicitly to -1L so a caller can tell "no entries" apart from a real ID.
			pldpIdType.setProductListPerDistribPointID(-1L);
			pldpIdType.setProductListPerDistribPoint(null);
			pldpResponse.getProductListPerDistribPoint().add(pldpIdType);
		}
		// Marshalled with the response package context.
		String convertedToXML = convertObjectToXML(jaxbContext, pldpResponse);
		return convertedToXML;
	}
}
