/*
 * Handles a web service call that returns the products orderable per distribution point, and
 * builds the XML for that product list. doExecute unmarshals the request body and the service
 * header from their XML strings, passes both with the session to the InterfaceBOSAppCPProduct
 * bean, and returns the bean's body result together with its marshalled header response. The
 * static convertToXML wraps convertPersistenObjectToXML, which maps each
 * ProductListPerDistributionPoint record to one PLP element of an AppCPProductResponse, and then
 * marshals that response to a string.
 */
package obvatia.bl.webservice.process.laundryorder;

import obvatia.bl.Main;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.laundryorder.InterfaceBOSAppCPProduct;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.appcpproductrequest.AppCPProductRequest;
import obvatia.webservice.generated.xmlbindings.appcpproductresponse.AppCPProductResponse;
import obvatia.webservice.generated.xmlbindings.appcpproductresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.appcpproductresponse.PLP;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBException;

/**
 * 
 * ProcessAppCPProduct is a company specific extension. The main purpose of
 * this class is to retrieve the products a customer can order for his laundry. It
 * uses an interface (InterfaceBOSAppCPProduct) as a contract between implementing companies.<BR>
 * 
 */

public class ProcessAppCPProduct extends WebServiceProcess {

	/**
	 * Reassigned at the start of every doExecute call; the same call reads it again for both the
	 * body and the header response.
	 */
	private InterfaceBOSAppCPProduct interfaceBOSAppCPProduct;

	 @Override
	    public WebServiceResponse doExecute(Session session,	ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws JAXBException, Exception {

	        WebServiceResponse webServiceResponse = new WebServiceResponse();
	        // The bean is looked up again on each call rather than once per instance.
	        interfaceBOSAppCPProduct = Main.getBean(InterfaceBOSAppCPProduct.class);

	        // The package name of the generated binding class serves as the JAXB context path for
	        // unmarshalling.
	        String jaxbContext = AppCPProductRequest.class.getPackage().getName();
	        AppCPProductRequest request = (AppCPProductRequest) convertXMLToObject(jaxbContext,	(String) webServiceRequest.getWebServiceRequest());

	        jaxbContext = ABSServiceHeader.class.getPackage().getName();
	        ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext,	(String) webServiceRequest.getWebServiceHeaderRequest());
	        // Copies the function named in the header onto the request object, so the request
	        // carries it after this call.
	        webServiceRequest.setFunction(msgHeader.getFunction());

	        // Must run before the header response is read, since that response comes from the
	        // bean's state after this call has been processed.
	        webServiceResponse.setWebServiceResponse(interfaceBOSAppCPProduct.processAppCPProduct(session,request, msgHeader));

	        jaxbContext = ABSServiceResponse.class.getPackage().getName();
	        webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext,	interfaceBOSAppCPProduct.getABSServerResponse()));

	        return webServiceResponse;
	    }

	/**
	 * 
	 * Convert the persistent object to a string with XML content containing the PLP tags.
	 * 
	 * @param productListPerDistributionPointList
	 * @param webUserLanguageID
	 * @return String
	 * @throws JAXBException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws Exception
	 */
	public static String convertToXML(ArrayList productListPerDistributionPointList, long webUserLanguageID) throws JAXBException,	FileNotFoundException, IOException, Exception {

		// Context path of the response bindings, used to marshal the object built below.
		String jaxbContext = AppCPProductResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		AppCPProductResponse appCPProductResponseType;

		appCPProductResponseType = convertPersistenObjectToXML(objFactory,productListPerDistributionPointList,webUserLanguageID);

		String convertedToXML = convertObjectToXML(jaxbContext, appCPProductResponseType);
		return (convertedToXML);
	}

	/**
	 * 
	 * Convert the persistent object to XML such that it can be returned. The object includes the PLP tags that
	 * contain the products that the customer can order.
	 * 
	 * @param objFactoryResp
	 * @param productListPerDistributionPointList
	 * @param webUserLanguageID
	 * @return AppCPProductResponse
	 * @throws JAXBException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static AppCPProductResponse convertPersistenObjectToXML(ObjectFactory objFactoryResp,ArrayList productListPerDistributionPointList, long webUserLanguageID) throws JAXBException, FileNotFoundException, IOException {

		AppCPProductResponse appCPProductResponse = objFactoryResp.createAppCPProductResponse();
		PLP plPType = objFactoryResp.createPLP();

		// A null list gives a response with no PLP elements, the same as an empty list.
		if ( productListPerDistributionPointList != null ) {
			// Read once per conversion, because the loop below only tests it.
			String laundryCode = AppServer.getInstance().getDatabaseCode();
			for (ProductListPerDistributionPoint pldp : (ArrayList<ProductListPerDistributionPoint>) productListPerDistributionPointList) {
				plPType = objFactoryResp.createPLP();
				// Numeric values go through their decimal string into a BigInteger; for example an
				// ID of 42 becomes "42" and then 42.
				plPType.setPID(DatatypeConverter.parseInteger(String.valueOf(pldp.getID())));
				// When the product has no description in the user's language, null is passed to
				// formatXMLString2 instead of a description.
				plPType.setPD(ABSUtil.formatXMLString2(pldp.getProduct().getDescription(new Language(webUserLanguageID)) != null ? pldp.getProduct().getDescription(new Language(webUserLanguageID)).getDescription() : null) );
				plPType.setSID(DatatypeConverter.parseInteger(String.valueOf(pldp.getSizeDefinition().getID())));
				plPType.setSD(ABSUtil.formatXMLString2(pldp.getSizeDefinition().getDescription(new Language(webUserLanguageID)) != null ? pldp.getSizeDefinition().getDescription(new Language(webUserLanguageID)).getDescription(): null));
				plPType.setFMID(DatatypeConverter.parseInteger(String.valueOf(pldp.getFinishingMethod().getID())));
				plPType.setFMD(ABSUtil.formatXMLString2(pldp.getFinishingMethod().getDescription(new Language(webUserLanguageID)) != null ? pldp.getFinishingMethod().getDescription(new Language(webUserLanguageID)).getDescription() : null));
				// O carries the on-site quantity, MQ the circulating inventory adjustment and AD
				// the free-of-charge quantity.
				plPType.setO(DatatypeConverter.parseInteger(String.valueOf(pldp.getOnSiteQuantity())));
				plPType.setMQ(DatatypeConverter.parseInteger(String.valueOf(pldp.getAdjustCircInventory())));
				plPType.setAD(DatatypeConverter.parseInteger(String.valueOf(pldp.getFreeOfChargeQuantity())));
				// LO is set only when the database code is "BDE"; under any other code the element
				// stays unset.
				if (laundryCode.equals("BDE")) plPType.setLO(DatatypeConverter.parseInteger(String.valueOf(pldp.getHolydayUsageFactor())));
				
				// A new PLP is created for each record and appended, so the elements follow the
				// order of the input list.
				appCPProductResponse.getPLP().add(plPType);
			}
			return (appCPProductResponse );
		}
		return ( appCPProductResponse );
	}
}
