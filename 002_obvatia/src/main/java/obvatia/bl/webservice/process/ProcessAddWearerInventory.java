/*
 * Handles an add-wearer-inventory web service call. doExecute unmarshals the request body and the
 * header from XML and copies the header's function onto the request. It then maps the body's
 * wearer employment into domain objects through the recursive mapWebSrvObjectToPersistentObject
 * and passes them, with header fields, to the InterfaceBOSWebSrvWearer bean. The bean's returned
 * string becomes the response body, and the bean's server response, marshalled to XML, becomes the
 * response header. The static convertAddWearerInventoryToXML builds response XML from a list
 * holding inventory IDs and a work order.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.InterfaceBOSWebSrvWearer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.FinishingMethod;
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
import obvatia.webservice.generated.xmlbindings.addwearerinventoryrequest.AddWearerInventoryRequest;
import obvatia.webservice.generated.xmlbindings.addwearerinventoryrequest.Modification;
import obvatia.webservice.generated.xmlbindings.addwearerinventoryrequest.WearerEmployment;
import obvatia.webservice.generated.xmlbindings.addwearerinventoryrequest.WearerInventory;
import obvatia.webservice.generated.xmlbindings.addwearerinventoryresponse.AddWearerInventoryResponse;
import obvatia.webservice.generated.xmlbindings.addwearerinventoryresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.workorderrequesttype.WorkOrderRequestType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessAddWearerInventory extends WebServiceProcess {
	/**
	 * Assigned from Main.getBean at the start of every doExecute; processAddWearerInventory and
	 * the header marshalling read it, so they must run after that assignment.
	 */
	InterfaceBOSWebSrvWearer interfaceBOSWebSrvWearer;

	public ProcessAddWearerInventory() {
		super();
	}
	
	/**
	 * Recursively turns one generated binding object into a domain object by checking its runtime
	 * type: WearerEmployment, WearerInventory, Modification or WorkOrderRequestType. Null or any
	 * other type yields null. Referenced entities such as customer, product, size, season, grade,
	 * emblem, finishing method and reason code are new objects that carry only their codes.
	 */
	protected PersistentObject mapWebSrvObjectToPersistentObject(Object webSrvObject) {
		if (webSrvObject == null) return null;
		if (webSrvObject instanceof WearerEmployment) {
			WearerEmployment weWebSrv = (WearerEmployment)webSrvObject;
			obvatia.bl.garment.WearerEmployment we = new obvatia.bl.garment.WearerEmployment();
			we.setWearer(new Wearer());
			we.getWearer().setCustomer(new Customer());
			we.getWearer().getCustomer().setNumber(weWebSrv.getCustomerNumber());
			we.getWearer().setWearerNumber(weWebSrv.getWearerNumber());
			// The sequence number is narrowed to a short.
			we.setSequenceNumber(weWebSrv.getSequenceNumber().shortValue());
			if (weWebSrv.getWearerInventory() != null){
				// Each inventory element goes back through this method, landing in the
				// WearerInventory branch, and the list keeps the request's order.
				ArrayList wInv = new ArrayList();
				Iterator it = weWebSrv.getWearerInventory().iterator();
				while(it.hasNext()){
					wInv.add(mapWebSrvObjectToPersistentObject(it.next())); 
				}
				we.setWearerInventories(wInv);
			}
			// Only one work order request is taken; it is mapped by the WorkOrderRequestType
			// branch and wrapped in a one-element list.
			if (weWebSrv.getWorkOrderRequest() != null) {
				ArrayList wo = new ArrayList();
				wo.add(mapWebSrvObjectToPersistentObject(weWebSrv.getWorkOrderRequest()));
				we.setWorkOrderList(wo);
			}
			return we;
		}
		if (webSrvObject instanceof WearerInventory) {
			WearerInventory wiWebSrv = (WearerInventory)webSrvObject;
			obvatia.bl.garment.WearerInventory wi = new obvatia.bl.garment.WearerInventory();
			String emblemTemplateCode = wiWebSrv.getEmblemTemplate();
			// A null, empty or whitespace-only emblem code leaves the emblem template unset;
			// otherwise the untrimmed code is stored.
			if (emblemTemplateCode != null && !emblemTemplateCode.trim().equals("")) {
				wi.setEmblemTemplate(new EmblemTemplate());
				wi.getEmblemTemplate().setCode(wiWebSrv.getEmblemTemplate());
			}
			wi.setRemark(wiWebSrv.getRemark());
			// When absent, maxInventory keeps whatever default WearerInventory has.
			if (wiWebSrv.getMaxInventory() != null)
				wi.setMaxInventory(wiWebSrv.getMaxInventory().intValue());
			// Product and size definition objects are always attached, even when their codes are
			// null.
			wi.setProduct(new Product());
			wi.getProduct().setCode(wiWebSrv.getProductCode());
			wi.setSizeDefinition(new SizeDefinition());
			wi.getSizeDefinition().setCode(wiWebSrv.getSizeCode());
			String seasonCode = wiWebSrv.getSeasonCode();
			// Unlike the special grade below, an empty season code still creates a Season; only
			// null skips it.
			if (seasonCode != null) {
				wi.setSeason(new Season());
				wi.getSeason().setCode(seasonCode);
			}
			String specialGrageCode = wiWebSrv.getSpecialGrade();
			if (specialGrageCode != null && !specialGrageCode.equals("")) {
				wi.setSpecialGrade(new QualityGrade());
				wi.getSpecialGrade().setCode(specialGrageCode);
			}
			// A missing changesPerWeek is stored as -999 rather than left at a default, and
			// dispenseCredit below does the same.
			if( wiWebSrv.getChangesPerWeek() != null )
				wi.setChangesPerWeek(wiWebSrv.getChangesPerWeek().intValue());
			else
				wi.setChangesPerWeek(-999);
			// A FinishingMethod is always attached; its code is set only when the request supplies
			// one.
			wi.setFinishingMethod(new FinishingMethod());
			if( wiWebSrv.getFinishingMethodCode() != null )
				wi.getFinishingMethod().setCode(wiWebSrv.getFinishingMethodCode());
			if (wiWebSrv.getDispenseCredit() != null)
				wi.setDispenseCredit(wiWebSrv.getDispenseCredit().intValue());
			else
				wi.setDispenseCredit(-999);
			// Year, month and day are unboxed without null checks, while each time part defaults
			// to 0 when absent. A date given only as year, month and day therefore becomes that
			// day at 0 hours, 0 minutes, 0 seconds and 0 milliseconds.
			if (wiWebSrv.getDateActive() != null)
				wi.setDateActive(ABSUtil.getDate(
					wiWebSrv.getDateActive().getYear().intValue(),
					wiWebSrv.getDateActive().getMonth().intValue(),
					wiWebSrv.getDateActive().getDay().intValue(),
					wiWebSrv.getDateActive().getHours() == null ? 0 :
						wiWebSrv.getDateActive().getHours().intValue(),
					wiWebSrv.getDateActive().getMinutes() == null ? 0 :
						wiWebSrv.getDateActive().getMinutes().intValue(),
					wiWebSrv.getDateActive().getSeconds() == null ? 0 :
						wiWebSrv.getDateActive().getSeconds().intValue(),
					wiWebSrv.getDateActive().getMilliseconds() == null ? 0 :
						wiWebSrv.getDateActive().getMilliseconds().intValue()));
			// Same conversion as the active date, including zeroed missing time parts, stored
			// through setDateInActive.
			if (wiWebSrv.getDateInactive() != null)	
				wi.setDateInActive(ABSUtil.getDate(
					wiWebSrv.getDateInactive().getYear().intValue(),
					wiWebSrv.getDateInactive().getMonth().intValue(),
					wiWebSrv.getDateInactive().getDay().intValue(),
					wiWebSrv.getDateInactive().getHours() == null ? 0 :
						wiWebSrv.getDateInactive().getHours().intValue(),
					wiWebSrv.getDateInactive().getMinutes() == null ? 0 :
						wiWebSrv.getDateInactive().getMinutes().intValue(),
					wiWebSrv.getDateInactive().getSeconds() == null ? 0 :
						wiWebSrv.getDateInactive().getSeconds().intValue(),
					wiWebSrv.getDateInactive().getMilliseconds() == null ? 0 :
						wiWebSrv.getDateInactive().getMilliseconds().intValue()));
			// Modifications are mapped in order through the Modification branch; the inventory is
			// returned whether or not any are present.
			if (wiWebSrv.getModification() != null) {
				ArrayList modifications = new ArrayList();
				Iterator it = wiWebSrv.getModification().iterator();
				while (it.hasNext()) {
					modifications.add(mapWebSrvObjectToPersistentObject(it.next()));
				}
				wi.setAllModifications(modifications);
				return wi;
			}
			return wi;
		}
		if (webSrvObject instanceof Modification) {
			Modification modWebSrv = (Modification)webSrvObject;
			WearerInventoryModification modification = new WearerInventoryModification();
			modification.setCode(modWebSrv.getModificationCode());
			// The modification group code from the request is stored as the legacy modification
			// code.
			modification.setLegacyModificationCode(modWebSrv.getModificationGroupCode());
			return modification;
		}
		if (webSrvObject instanceof WorkOrderRequestType) {
			WorkOrderRequestType woWebSrv = (WorkOrderRequestType)webSrvObject;
			WorkOrder workOrder = new WorkOrder();
			workOrder.setReferenceNumber(woWebSrv.getReferenceNumber());
			workOrder.setRemark(woWebSrv.getRemark());
			// The flag's value and whether it was present at all are stored separately, so an
			// absent flag can be told apart from an explicit false.
			workOrder.setAllowPhasedDelivery(woWebSrv.isAllowPhasedDelivery());
			workOrder.setPhasedDeliveryNotNull(woWebSrv.isSetAllowPhasedDelivery());
			workOrder.setReasonCode(new ReasonCode());
			workOrder.getReasonCode().setCode(woWebSrv.getReasonCode());
			workOrder.setCustomerOwned(woWebSrv.isCustomerOwned());
			// The request's dateNeeded is stored as the work order's entry date, with the same
			// zero default for missing time parts.
			if (woWebSrv.getDateNeeded() != null)
				workOrder.setEntryDate(ABSUtil.getDate(
					woWebSrv.getDateNeeded().getYear().intValue(),
					woWebSrv.getDateNeeded().getMonth().intValue(),
					woWebSrv.getDateNeeded().getDay().intValue(),
					woWebSrv.getDateNeeded().getHours() == null ? 0 :
						woWebSrv.getDateNeeded().getHours().intValue(),
					woWebSrv.getDateNeeded().getMinutes() == null ? 0 :
						woWebSrv.getDateNeeded().getMinutes().intValue(),
					woWebSrv.getDateNeeded().getSeconds() == null ? 0 :
						woWebSrv.getDateNeeded().getSeconds().intValue(),
					woWebSrv.getDateNeeded().getMilliseconds() == null ? 0 :
						woWebSrv.getDateNeeded().getMilliseconds().intValue()));
			// deliverFrom becomes 0 when the request does not set it.
			workOrder.setDeliverFrom(woWebSrv.isSetDeliverFrom() ? woWebSrv.getDeliverFrom().longValue() : 0L);
			return workOrder;
		}
		
		return null;
	}	
	
	/* (non-Javadoc)
	 * @see obvatia.bl.webservice.process.WebServiceProcess#doExecute(obvatia.bl.session.Session, obvatia.util.ProxyCallbackProgressListener, obvatia.bl.webservice.WebServiceRequest)
	 */
	@Override
	public WebServiceResponse doExecute(Session session,
										ProxyCallbackProgressListener proxyPL,
										WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		
		// The bean is looked up on every call and kept in the field for processAddWearerInventory
		// and the header response below.
		interfaceBOSWebSrvWearer = Main.getBean(InterfaceBOSWebSrvWearer.class);
    	
        WebServiceResponse webServiceResponse = new WebServiceResponse();
        String jaxbContext = AddWearerInventoryRequest.class.getPackage().getName();
        AddWearerInventoryRequest addWearerInventoryRequest = null;
        // Each XML part is unmarshalled with a JAXB context named after the package of its
        // generated root class.
        addWearerInventoryRequest = (AddWearerInventoryRequest)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());
        jaxbContext = ABSServiceHeader.class.getPackage().getName();
        ABSServiceHeader msgHeader = (ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
        webServiceRequest.setFunction(msgHeader.getFunction());
        webServiceResponse.setWebServiceResponse(processAddWearerInventory(msgHeader, addWearerInventoryRequest));
        jaxbContext = ABSServiceResponse.class.getPackage().getName();
        // The bean's server response is read only after the processing call above has run.
        webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSWebSrvWearer.getABSServerResponse()));
        
		return webServiceResponse;
	}

	/**
	 * Marshals a newly created, empty AddWearerInventoryResponse.
	 */
	private String convertToXML(int qty) throws JAXBException,
			FileNotFoundException, IOException {
		String jaxbContext = AddWearerInventoryResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		AddWearerInventoryResponse addWearerInventoryResponse = objFactory.createAddWearerInventoryResponse();
		String convertedToXML = convertObjectToXML(jaxbContext, addWearerInventoryResponse);
		
		return convertedToXML;
	}

	/**
	 * Maps the request's wearer employment and passes it with the header's message ID, function,
	 * application, customer and web user, with null as the second argument. The bean's returned
	 * string is what doExecute uses as the response body.
	 */
	private String processAddWearerInventory(ABSServiceHeader msgHeader, AddWearerInventoryRequest addWearerInvRequest) throws ServerArchipelException, JAXBException {
		
		return interfaceBOSWebSrvWearer.processAddWearerInventory((obvatia.bl.garment.WearerEmployment)mapWebSrvObjectToPersistentObject(addWearerInvRequest.getWearerEmployment()), 
				null, msgHeader.getMessageID(), msgHeader.getFunction(), msgHeader.getApplication(), msgHeader.getCustomer(),
				msgHeader.getWebuser());
	}

	/**
	 * Index 0 is expected to be a list of inventory IDs, or null, and index 1 a WorkOrder, or
	 * null, so a non-empty list needs at least two elements. A null or empty list yields an empty
	 * response element.
	 */
	public static String convertAddWearerInventoryToXML(ArrayList response)
					throws JAXBException, FileNotFoundException, IOException {
				String jaxbContext = AddWearerInventoryResponse.class.getPackage().getName();
				String convertedToXML = null;
				ObjectFactory objFactory = new ObjectFactory();
				AddWearerInventoryResponse addWearerInventoryResponse = objFactory
			.createAddWearerInventoryResponse();
				if( response != null && response.size() > 0 ){
					Iterator it = response.get(0) != null ? 
							((ArrayList)response.get(0)).iterator() : null;
					if (it != null) {
						while (it.hasNext()) {
							// Each ID is turned into text and parsed with Long.valueOf, so every
							// element must print as a decimal integer. For example, the Integer 42
							// becomes 42L.
							addWearerInventoryResponse.getWearerInventoryID().add(Long.valueOf(it.next().toString()));
						}
					}
					
					// The response work order is set only when index 1 holds a WorkOrder, and it
					// carries only that order's number and ID.
					obvatia.webservice.generated.xmlbindings.addwearerinventoryresponse.WorkOrder workOrder = objFactory.createWorkOrder();
					WorkOrder wo = (WorkOrder)response.get(1); 
					if( wo != null ){
						workOrder.setWorkOrderNumber(wo.getWorkOrderNumber());
						workOrder.setWorkOrderID(wo.getID());
						addWearerInventoryResponse.setWorkOrder(workOrder);
					}				
				}
				convertedToXML = convertObjectToXML(jaxbContext, addWearerInventoryResponse);
				// After marshalling, the helper is given each plain start tag and its replacement
				// carrying xmlns="", first for WorkOrder and then for WearerInventory_ID.
				convertedToXML = addEmptyXmlnsToABSServiceResponseXmlElements(convertedToXML, "<WorkOrder>", "<WorkOrder xmlns=\"\">");
				convertedToXML = addEmptyXmlnsToABSServiceResponseXmlElements(convertedToXML, "<WearerInventory_ID>", "<WearerInventory_ID xmlns=\"\">");
				return convertedToXML;
			}
}
