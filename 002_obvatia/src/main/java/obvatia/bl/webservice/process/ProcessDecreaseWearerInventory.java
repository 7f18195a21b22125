/*
 * Handles a decrease-wearer-inventory request. doExecute unmarshals the body and the ABS header,
 * then copies the header's function onto the request. It maps the request's wearer employment into
 * garment objects and passes them to the wearer back-end bean, together with the raw request XML
 * and several header fields. The string the bean returns becomes the response body, and the bean's
 * ABS server response, read after that call, is marshalled as the response header. One recursive
 * mapping method handles both an employment and each of its inventory lines.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.InterfaceBOSWebSrvWearer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.decreasewearerinventoryrequest.DecreaseWearerInventoryRequest;
import obvatia.webservice.generated.xmlbindings.decreasewearerinventoryrequest.WearerEmployment;
import obvatia.webservice.generated.xmlbindings.decreasewearerinventoryrequest.WearerInventory;
import obvatia.webservice.generated.xmlbindings.decreasewearerinventoryresponse.DecreaseWearerInventoryResponse;
import obvatia.webservice.generated.xmlbindings.decreasewearerinventoryresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessDecreaseWearerInventory extends WebServiceProcess {

	/**
	 * Fetched from Main.getBean on each doExecute; it is used both for processing and for reading
	 * the server response afterwards.
	 */
	InterfaceBOSWebSrvWearer interfaceBOSWebSrvWearer;

	/**
	 * Dispatches on the runtime type: a WearerEmployment becomes a garment WearerEmployment and a
	 * WearerInventory becomes a garment WearerInventory; null input or any other type gives null.
	 */
	protected PersistentObject mapWebSrvObjectToPersistentObject(
			Object webSrvObject) {

		if (webSrvObject == null) {
			return null;
		}
		
		if (webSrvObject instanceof WearerEmployment) {
			WearerEmployment weWebSrv = (WearerEmployment)webSrvObject;
			// The wearer and its customer are stubs that hold only the wearer number and the
			// customer number.
			obvatia.bl.garment.WearerEmployment we = new obvatia.bl.garment.WearerEmployment ();
			we.setWearer(new obvatia.bl.garment.Wearer());
			we.getWearer().setCustomer(new Customer());
			we.getWearer().getCustomer().setNumber(weWebSrv.getCustomerNumber());
			we.getWearer().setWearerNumber(weWebSrv.getWearerNumber());
			// The sequence number must be present; shortValue keeps only its low 16 bits, so 70000
			// would arrive as 4464.
			we.setSequenceNumber(weWebSrv.getSequenceNumber().shortValue());
			
			// Without an inventory list, no inventories are set on the employment; otherwise each
			// entry is mapped by recursion, and an entry of an unexpected type would add null to
			// the list.
			if (weWebSrv.getWearerInventory() != null) {
				ArrayList wInv = new ArrayList();
				
				Iterator it = weWebSrv.getWearerInventory().iterator();
				while(it.hasNext()) {
					wInv.add(mapWebSrvObjectToPersistentObject(it.next()));	
				}
				
				we.setWearerInventories(wInv);
				return we;
			}
			return we;
		} else if (webSrvObject instanceof WearerInventory) {
			WearerInventory wiWebSrv = (WearerInventory)webSrvObject;
			obvatia.bl.garment.WearerInventory wi = new obvatia.bl.garment.WearerInventory ();
			
			if (wiWebSrv.getMaxInventory() != null) {
				wi.setMaxInventory(wiWebSrv.getMaxInventory().intValue());
			} else {
				/*
				 * -999 marks the value as not supplied
				 */
				wi.setMaxInventory(-999);
			}
			
			// Product and size definition are stubs carrying only their codes.
			wi.setProduct(new Product());
			wi.getProduct().setCode(wiWebSrv.getProductCode());
			
			wi.setSizeDefinition(new SizeDefinition());
			wi.getSizeDefinition().setCode(wiWebSrv.getSizeCode());

			// Changes per week is handled like max inventory: a missing value is stored as -999.
			if (wiWebSrv.getChangesPerWeek() != null) {
				wi.setChangesPerWeek(wiWebSrv.getChangesPerWeek().intValue());
			} else {
				/*
				 * -999 marks the value as not supplied
				 */				
				wi.setChangesPerWeek(-999);
			}
			
			// An absent inactive date leaves the field unset; when the date is present, year,
			// month and day are required, and any missing hour, minute, second or millisecond is
			// passed to ABSUtil.getDate as 0.
			if (wiWebSrv.getDateInactive() != null) {
				wi.setDateInActive(ABSUtil.getDate(
						wiWebSrv.getDateInactive().getYear().intValue(),
						wiWebSrv.getDateInactive().getMonth().intValue(),
						wiWebSrv.getDateInactive().getDay().intValue(),
						wiWebSrv.getDateInactive().getHours() == null ? 0 : wiWebSrv.getDateInactive().getHours().intValue(),
						wiWebSrv.getDateInactive().getMinutes() == null ? 0 : wiWebSrv.getDateInactive().getMinutes().intValue(),
						wiWebSrv.getDateInactive().getSeconds() == null ? 0 : wiWebSrv.getDateInactive().getSeconds().intValue(),
						wiWebSrv.getDateInactive().getMilliseconds() == null ? 0 : wiWebSrv.getDateInactive().getMilliseconds().intValue()));
			}
			
			return wi;
		}
		
		return null;
	}

	@Override
	public WebServiceResponse doExecute(Session session,ProxyCallbackProgressListener proxyPL,
			WebServiceRequest webServiceRequest) 
			throws ServerArchipelException, Exception {
		interfaceBOSWebSrvWearer = Main.getBean(InterfaceBOSWebSrvWearer.class);
		
		WebServiceResponse webServiceResponse = new WebServiceResponse();

		// Body and header arrive as separate XML strings, each unmarshalled with the JAXB context
		// named by its generated package.
		String jaxbContext = DecreaseWearerInventoryRequest.class.getPackage().getName();
		DecreaseWearerInventoryRequest decreaseWearerInventoryRequest = (DecreaseWearerInventoryRequest) convertXMLToObject(
				jaxbContext, (String) webServiceRequest.getWebServiceRequest());

		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(
				jaxbContext, (String) webServiceRequest
						.getWebServiceHeaderRequest());
		// The header's function is copied onto the request before processing, so the request
		// carries it from this point on.
		webServiceRequest.setFunction(msgHeader.getFunction());

		webServiceResponse.setWebServiceResponse(processDecreaseWearerInventory(msgHeader,
				decreaseWearerInventoryRequest, webServiceRequest));

		// The bean's server response is read only after processing has produced the body string.
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(
				jaxbContext, interfaceBOSWebSrvWearer.getABSServerResponse()));

		return webServiceResponse;
	}

	/**
	 * Marshals a DecreaseWearerInventoryResponse that has no wearer set.
	 */
	private String convertToXML(int qty) throws JAXBException, FileNotFoundException, IOException {
		String jaxbContext = DecreaseWearerInventoryResponse.class
				.getPackage().getName();

		ObjectFactory objFactory = new ObjectFactory();
		DecreaseWearerInventoryResponse decreaseWearerInventoryResponse = objFactory
				.createDecreaseWearerInventoryResponse();
		String convertedToXML = convertObjectToXML(jaxbContext, decreaseWearerInventoryResponse);
		return convertedToXML;
	}
	
	/**
	 * Maps the employment, then forwards it with the unparsed request XML and the header's message
	 * ID, function, application, customer and web user; the bean's string result is returned
	 * unchanged.
	 */
	private String processDecreaseWearerInventory(ABSServiceHeader msgHeader, 
			DecreaseWearerInventoryRequest decreaseWearerInvRequest,WebServiceRequest webServiceRequest) throws ServerArchipelException, JAXBException {

		return interfaceBOSWebSrvWearer.processDecreaseWearerInventory(
				(obvatia.bl.garment.WearerEmployment)mapWebSrvObjectToPersistentObject(decreaseWearerInvRequest.getWearerEmployment()),
				(String)webServiceRequest.getWebServiceRequest(),
				msgHeader.getMessageID(),
				msgHeader.getFunction(),
				msgHeader.getApplication(),
				msgHeader.getCustomer(),
				msgHeader.getWebuser());
	}
	
	/**
	 * Returns null for a null wearer; otherwise it marshals a response whose Wearer carries only
	 * the wearer's ID and wearer number.
	 */
	public static String convertDecreaseWearerInventoryToXML(Wearer devreaseWearerInventory) 
	throws JAXBException,
		FileNotFoundException,
		IOException {
			String jaxbContext = DecreaseWearerInventoryResponse.class
			.getPackage().getName();
			String convertedToXML = null;
			
			if (devreaseWearerInventory != null) {
				ObjectFactory objFactory = new ObjectFactory();
				DecreaseWearerInventoryResponse decreasewearerinventoryresponse = objFactory
				.createDecreaseWearerInventoryResponse();
				
				obvatia.webservice.generated.xmlbindings.decreasewearerinventoryresponse.Wearer wearer = 
					objFactory.createWearer();
				
				wearer.setWearerID(devreaseWearerInventory.getID());
				wearer.setWearerrNumber(devreaseWearerInventory.getWearerNumber());
				
				decreasewearerinventoryresponse.setWearer(wearer);
				
				convertedToXML = convertObjectToXML(jaxbContext, decreasewearerinventoryresponse);
			}
		return convertedToXML;
	}
	
}
