/*
 * Converts product-group-per-customer web service calls between XML and objects. doExecute
 * unmarshals the request body and its header, copies the header's function onto the request,
 * passes both objects to a bean looked up from Main, and returns that bean's result along with a
 * marshalled header response. The static convertToXML turns a list of ProductGroupPerCustomer
 * objects into response XML, and writes a placeholder entry when the list is empty.
 */
package obvatia.bl.webservice;

import obvatia.bl.Main;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.blweb.InterfaceBOSProductGroupPerCustomer;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.productgrouppercustomerrequest.ProductGroupPerCustomerRequest;
import obvatia.webservice.generated.xmlbindings.productgrouppercustomerresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.productgrouppercustomerresponse.ProductGroupPerCustomerIDType;
import obvatia.webservice.generated.xmlbindings.productgrouppercustomerresponse.ProductGroupPerCustomerResponse;
import obvatia.webservice.generated.xmlbindings.productgrouppercustomerresponse.ProductGroupPerCustomerType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessProductGroupPerCustomer extends WebServiceProcess{

        /**
         * Reassigned from Main.getBean at the start of every doExecute call, then used through the
         * rest of that call.
         */
        InterfaceBOSProductGroupPerCustomer interfaceProductGroupPerCustomer;
	
	public WebServiceResponse doExecute(Session session,  ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws ServerArchipelException,Exception
	{
		WebServiceResponse webServiceResponse = new WebServiceResponse();
                
		interfaceProductGroupPerCustomer = Main.getBean(InterfaceBOSProductGroupPerCustomer.class);
		
		// The package name of each generated binding class serves as the JAXB context path, so the
		// request body, the header and the header response each use their own context.
		String jaxbContext = ProductGroupPerCustomerRequest.class.getPackage().getName();
		ProductGroupPerCustomerRequest pgcRequest = (ProductGroupPerCustomerRequest)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());

		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
                // Copies the function from the unmarshalled header onto the request, before the
                // request is processed.
                webServiceRequest.setFunction(msgHeader.getFunction());
		webServiceResponse.setWebServiceResponse(interfaceProductGroupPerCustomer.processProductGroupsPerCustomer(pgcRequest, msgHeader));

		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// Read only after processProductGroupsPerCustomer has returned, so the header response is
		// built after the body has been processed.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceProductGroupPerCustomer.getABSServerResponse()));

		return webServiceResponse;
	}
        
        
        /**
         * Builds one ProductGroupPerCustomerIDType per list element, in the list's order. Each
         * element must be a ProductGroupPerCustomer, or the cast throws ClassCastException. The
         * isRetrieve flag is not read here.
         */
        public static String convertToXML(ArrayList responseArray, boolean isRetrieve) throws JAXBException, FileNotFoundException, IOException
	{
		String convertedToXML;
		String jaxbContext = ProductGroupPerCustomerResponse.class.getPackage().getName();

		ObjectFactory objFactory = new ObjectFactory()
                {
				public ProductGroupPerCustomerType createProductGroupPerCustomerType(){
					return new ProductGroupPerCustomerType();
				}
		};

		ProductGroupPerCustomerResponse pgcResponse = objFactory.createProductGroupPerCustomerResponse();

		if(responseArray != null && responseArray.size() > 0) {
			
			Iterator itList = responseArray.iterator();
			
			while(itList.hasNext())
			{
				ProductGroupPerCustomer pgc = (ProductGroupPerCustomer)itList.next();
				ProductGroupPerCustomerType pgcType = objFactory.createProductGroupPerCustomerType();
				
				// A missing customer becomes customer number -1, and a missing product group
				// becomes an empty code.
				pgcType.setCustomerNumber(pgc.getCustomer() != null ? pgc.getCustomer().getNumber() : -1L);
				pgcType.setProductGroupCode(pgc.getProductGroup() != null ? pgc.getProductGroup().getCode() : "");
				// The invoice grouping code is always written as an empty string.
				pgcType.setInvoiceGroupingCode("");
				pgcType.setActive(pgc.isActive());
				pgcType.setCustomCode(pgc.getCustomCode());
				pgcType.setCustomDescription(pgc.getCustomDescription());
				// Goes through the decimal text of the count to build the BigInteger, so a count
				// of 3 becomes BigInteger 3.
				pgcType.setNumberSoilTickets(new BigInteger(String.valueOf(pgc.getNumberSoilTickets())));
				
				ProductGroupPerCustomerIDType pgcIdType = objFactory.createProductGroupPerCustomerIDType();
				pgcIdType.setProductGroupID(pgc.getProductGroup().getID());
				pgcIdType.setCustomerID(pgc.getCustomer().getID());
				pgcIdType.setProductGroupPerCustomer(pgcType);
				
				pgcResponse.getProductGroupPerCustomerID().add(pgcIdType);
				
			} 
			
		} else {
			
			// A null or empty list still yields exactly one entry, with both IDs set to -1 and no
			// nested content.
			ProductGroupPerCustomerIDType pgcIdType = objFactory.createProductGroupPerCustomerIDType();
			pgcIdType.setProductGroupID(-1l);
			pgcIdType.setCustomerID(-1l);
			pgcIdType.setProductGroupPerCustomer(null);
			
			pgcResponse.getProductGroupPerCustomerID().add(pgcIdType);
			
		}
		
		convertedToXML = convertObjectToXML(jaxbContext, pgcResponse);

		return convertedToXML;
	}
	

}
