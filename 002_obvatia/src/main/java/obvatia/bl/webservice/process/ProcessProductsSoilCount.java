/*
 * Serves the product soil count web service call. doExecute unmarshals the request and hands it to
 * the soil count bean through setProductSoilCount. It then asks the same bean for the response
 * text, passing the request header, a true flag and the XML of an empty response document.
 * getWebServResponse wraps that text together with the bean's getABSServerResponse. The static
 * convertObjToXML turns ProductListPerDistributionPoint objects into ProductSoilCountResponse XML,
 * one result element per object.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceSoilCountFrame;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.productsoilcountrequest.ProductSoilCountRequest;
import obvatia.webservice.generated.xmlbindings.productsoilcountresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.productsoilcountresponse.ProductSoilCountResType;
import obvatia.webservice.generated.xmlbindings.productsoilcountresponse.ProductSoilCountResponse;
import obvatia.webservice.generated.xmlbindings.productsoilcountresponse.ProductType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessProductsSoilCount extends WebServiceProcess {

	InterfaceSoilCountFrame interfaceSoilCountFrame;
	
	@Override
	public WebServiceResponse doExecute(Session session,
			ProxyCallbackProgressListener proxyPL,
			WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		
		WebServiceResponse webServiceResponse = null;
		interfaceSoilCountFrame = Main.getBean(InterfaceSoilCountFrame.class);
		
		ProductSoilCountRequest productSoilCountRequest = 
			(ProductSoilCountRequest)convertXMLToObject(ProductSoilCountRequest.class.getPackage().getName(), (String)webServiceRequest.getWebServiceRequest());

		// Passing null skips the loop in convertObjToXML, giving a response document with no
		// entries. It is built before the bean call and handed to getResponse as a string.
		String nullObjToXml = convertObjToXML(null);
		
		// Must come before getResponse, which is called on the same bean instance.
		interfaceSoilCountFrame.setProductSoilCount(productSoilCountRequest);
		
		String stringResponse = interfaceSoilCountFrame.getResponse(getHeader(webServiceRequest), true, nullObjToXml);
		
		webServiceResponse = getWebServResponse(stringResponse, interfaceSoilCountFrame.getABSServerResponse());
		return webServiceResponse;
	}

	
	
	/**
	 * Elements must be ProductListPerDistributionPoint; both a null list and an empty list yield a
	 * document with no result entries.
	 */
	public static String convertObjToXML(ArrayList listObj) throws JAXBException, FileNotFoundException, IOException {
		String jaxbContext = ProductSoilCountResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		ProductSoilCountResponse prodSCResponse = objFactory.createProductSoilCountResponse();
		if(listObj!=null) {
			Iterator it = listObj.iterator();
			while(it.hasNext()) {
				
				ProductListPerDistributionPoint plpdp = (ProductListPerDistributionPoint) it.next();
				ProductType pscType = objFactory.createProductType();
				ProductSoilCountResType prodSoilCoutnRes = objFactory.createProductSoilCountResType();
				pscType.setPlpdID(plpdp.getID());
				pscType.setPlpcID(plpdp.getPlpcID());
				pscType.setProdCode(plpdp.getProduct().getCode());
				pscType.setProductID(plpdp.getProduct().getID());
				// The value is turned into text with StringBuilder and parsed as a BigInteger; for
				// example, 3 becomes "3" and then 3. Text that is not an integer would throw
				// NumberFormatException.
				pscType.setTypeOfMerchandise(new BigInteger(new StringBuilder().append(plpdp.getProduct().getTypeOfMerchandise()).toString()));
				ArrayList list = plpdp.getProduct().getAllDescriptions();
				// Uses the last description in the list. An empty description list makes get(-1)
				// throw IndexOutOfBoundsException.
				pscType.setProdDesc(((DescriptionObject)list.get(list.size() - 1)).getDescription());
				list = plpdp.getSizeDefinition().getAllDescriptions() ;
				
				// The size description follows the same last-element rule, applied to the size
				// definition's descriptions.
				pscType.setSizeDesc(((DescriptionObject)list.get(list.size() - 1)).getDescription());
				pscType.setFinMethodID(plpdp.getFinishingMethod().getID());
				// Uses the same text-to-BigInteger conversion as the type of merchandise.
				pscType.setDelEvenExchange(new BigInteger(new StringBuilder().append(plpdp.getPLPC().getDelayedEvenExchange()).toString()));
				pscType.setDeeDeliverySchemeID(plpdp.getPLPC().getDeeDeliveryScheme().getID());
				pscType.setPSTheoreticalWeight(plpdp.getProdSize().getTheoreticalWeight());
				pscType.setPTheoreticalWeight(plpdp.getProduct().getTheoreticalWeight());
				pscType.setWPColor(plpdp.getProduct().getWashingProcess().getColor());
				pscType.setCountSeq(new BigInteger(new StringBuilder().append(plpdp.getCountSequence()).toString()));
				pscType.setDelPointID(plpdp.getDistributionPoint().getDeliveryPoint().getID());
				pscType.setSizeCode(plpdp.getSizeDefinition().getCode());
				pscType.setSizeID(plpdp.getSizeDefinition().getID());
				// Each product is wrapped in its own ProductSoilCountResType before it is
				// appended.
				prodSoilCoutnRes.setProduct(pscType);
				prodSCResponse.getProductSoilCountRes().add(prodSoilCoutnRes);
			}
				
		}
		String convertedToXML = convertObjectToXML(jaxbContext, prodSCResponse);
		return convertedToXML;
	}

}
