/*
 * Serves the picking-assistant unique stock item request and builds the XML for a single unique
 * item. doExecute unmarshals the request body and the header, and records the header's function on
 * the request. It then passes both to the business bean and marshals the bean's server response as
 * the reply header. convertToXML wraps convertPersistentObjectToXML, which copies the item's IDs,
 * tracking flag, status code and stock room location ID into one UniqueItemType.
 */
package obvatia.bl.webservice.process.pickingassistant;

import obvatia.bl.Main;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.pickingassistant.InterfaceBOSPickingAssistantUniqueStockItem;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantuniquestockitemrequest.PickingAssistantUniqueStockItemRequest;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantuniquestockitemresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantuniquestockitemresponse.PickingAssistantUniqueStockItemResponse;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantuniquestockitemresponse.UniqueItemType;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

public class ProcessPickingAssistantUniqueStockItem extends WebServiceProcess {

	/**
	 * Fetched again on every doExecute. The header response is read from this same instance after
	 * the business call.
	 */
	private InterfaceBOSPickingAssistantUniqueStockItem interfaceBOSPickingAssistantUniqueStockItem;
	
	public ProcessPickingAssistantUniqueStockItem() {

	}

	/**
	 * Both request parts are cast to String and must arrive as XML text. The business result is
	 * stored as the response body unchanged.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL,
			WebServiceRequest webServiceRequest) throws JAXBException, Exception {

		WebServiceResponse webServiceResponse = new WebServiceResponse();
		ABSServiceHeader msgHeader;
		/*inject business logic*/
		interfaceBOSPickingAssistantUniqueStockItem = Main.getBean(InterfaceBOSPickingAssistantUniqueStockItem.class);
		/*XML to Object*/
		String jaxbContext = PickingAssistantUniqueStockItemRequest.class.getPackage().getName();
		PickingAssistantUniqueStockItemRequest request = (PickingAssistantUniqueStockItemRequest)convertXMLToObject( jaxbContext , (String) webServiceRequest.getWebServiceRequest());
        
		// convert message head request  XML to Object
		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		// The header is converted second, with its own context path. Its function is copied onto
		// the request before the business call, so it stays set even if that call throws.
		msgHeader = (ABSServiceHeader)convertXMLToObject( jaxbContext , (String) webServiceRequest.getWebServiceHeaderRequest());
		// save server function to log in caller... http listener
		webServiceRequest.setFunction(msgHeader.getFunction());

		/*Call BL*/
		webServiceResponse.setWebServiceResponse(interfaceBOSPickingAssistantUniqueStockItem.processPickingAssistantUniqueStockItem(session, request, msgHeader));

		// convert message head response Object to XML
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// The bean's server response is read and marshalled as the header only after the business
		// call has run.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML( jaxbContext , interfaceBOSPickingAssistantUniqueStockItem.getABSServerResponse()));

		return webServiceResponse;
	}

	/**
	 * Converts Unique Item persistent object 
	 * to Serial XML
	 * 
	 * @param uniqueItem
	 * @return String - Serial XML to send as Webservice response
	 * @throws JAXBException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String convertToXML( UniqueItem uniqueItem ) throws JAXBException, FileNotFoundException, IOException {

		// Each call uses a fresh ObjectFactory, and the response package name is the context path
		// for marshalling.
		String jaxbContext = PickingAssistantUniqueStockItemResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		PickingAssistantUniqueStockItemResponse settingsResponse = convertPersistentObjectToXML( objFactory,
																								uniqueItem );
		
		String convertedToXML = convertObjectToXML( jaxbContext , settingsResponse );
		
		return convertedToXML;
	}	

	/**
	 * Persistent Object conversion to 
	 * serializable XML format
	 * 
	 * @param objFactoryResp
	 * @param uniqueItem
	 * @return
	 * @throws JAXBException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static PickingAssistantUniqueStockItemResponse convertPersistentObjectToXML(ObjectFactory objFactoryResp, 
																					UniqueItem uniqueItem) throws JAXBException, FileNotFoundException, IOException {

		// uniqueItem must not be null, since it is dereferenced without a check.
		PickingAssistantUniqueStockItemResponse uniqueStockItemResponse = objFactoryResp.createPickingAssistantUniqueStockItemResponse();
        UniqueItemType uniqueItemType = objFactoryResp.createUniqueItemType();
        
        // The primary ID is held as a string and must parse as a long when present; for example,
        // "1042" becomes 1042, and anything non-numeric throws NumberFormatException.
        if (uniqueItem.getPrimaryID()!=null)
        	uniqueItemType.setUCD(Long.parseLong(uniqueItem.getPrimaryID()));
        // ICT comes from the same null check as UCD: 0 when a primary ID exists and 1 when it is
        // null, so UCD is set exactly when ICT is 0.
        uniqueItemType.setUID(uniqueItem.getID());
        /*check item continues tracking*/
        uniqueItemType.setICT(uniqueItem.getPrimaryID()!=null ? 0 : 1);
        // The status code and the stock room location ID are optional. Each is set only when every
        // object on its path is present, so missing fixed info or a missing location leaves SLID
        // unset.
        if (uniqueItem.getStatus()!=null)
        	uniqueItemType.setSC(ABSUtil.formatXMLString(uniqueItem.getStatus().getCode()));
        if (uniqueItem.getUniqueItemFixedInfo()!=null && 
        		uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation()!=null) 
        	uniqueItemType.setSLID(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID());
        
		// The response always carries exactly one item element, whichever optional fields were
		// filled.
		uniqueStockItemResponse.setUniqueItemLine(uniqueItemType);
		return uniqueStockItemResponse;
	}
	
}
