/*
 * Handles one add-wearer web service call. doExecute unmarshals the request body and header from
 * XML and hands the request's Wearer to convertXMLToPersistentObject, which recursively builds a
 * Wearer with its employments, inventories, modifications and one shared work order. addWearer
 * passes that Wearer and the header fields to the bean's addWearer; the string it returns becomes
 * the response body, and the bean's ABS server response, marshalled to XML, becomes the response
 * header. The interfaceBOSWearer field is assigned at the start of each doExecute and read
 * afterwards by addWearer and the header step, so those depend on doExecute having set it.
 * convertWearerToXML is a separate static helper that renders an added Wearer as response XML.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.InterfaceBOSWebSrvWearer;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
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
import obvatia.webservice.generated.xmlbindings.addwearerrequest.AddWearerRequest;
import obvatia.webservice.generated.xmlbindings.addwearerrequest.Modification;
import obvatia.webservice.generated.xmlbindings.addwearerresponse.AddWearerResponse;
import obvatia.webservice.generated.xmlbindings.addwearerresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.workorderrequesttype.WorkOrderRequestType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessAddWearer extends WebServiceProcess {

	/**
	 * Shared between doExecute and addWearer; it is null until doExecute has looked up the bean,
	 * so addWearer must not be called on a fresh instance first.
	 */
	InterfaceBOSWebSrvWearer interfaceBOSWearer;
	
	/**
	 * Runs in a fixed order: parse body, parse header, copy the header function onto the request,
	 * call addWearer, then fetch the bean's server response for the header. The header response is
	 * requested only after addWearer returns.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws ServerArchipelException , Exception {
		
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		
		// The bean is fetched again on every call and replaces whatever an earlier call stored in
		// the field.
		interfaceBOSWearer = Main.getBean(InterfaceBOSWebSrvWearer.class);
		
		// The package name of the generated binding class serves as the context path passed to
		// convertXMLToObject, so each XML part is read with the bindings for its own package.
		String jaxbContext = AddWearerRequest.class.getPackage().getName();
		AddWearerRequest addWearerRequest = (AddWearerRequest)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());
		
		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		// The header travels as a separate XML string and is parsed with the header bindings, not
		// the request bindings.
		ABSServiceHeader msgHeader = (ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		
		// The request object keeps the function named in the header, so later readers of the
		// request see the same function that is passed to addWearer.
		webServiceRequest.setFunction(msgHeader.getFunction());
		
		webServiceResponse.setWebServiceResponse(addWearer(session, msgHeader, addWearerRequest));
		
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// The bean's server response is marshalled with the response package bindings and set as
		// the header part of the returned response.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSWearer.getABSServerResponse()));
		
		return webServiceResponse;
		
	}
	
	/**
	 * Builds the response from the Wearer's ID and wearer number plus, for each employment, its
	 * ID, the ID and number of its first work order, and the IDs of its inventories. A null
	 * employment list yields a response with only the ID and number; an employment with no
	 * inventories still gets an entry.
	 */
	public static String convertWearerToXML(Wearer addedWearer) throws JAXBException, FileNotFoundException, IOException  {

		AddWearerResponse addWearerResponse;
		
		String jaxbContext = AddWearerResponse.class.getPackage().getName();
		
		ObjectFactory objFactory = new ObjectFactory();
		addWearerResponse = objFactory.createAddWearerResponse();
		addWearerResponse.setWearerID(addedWearer.getID());
		addWearerResponse.setWearerNumber(addedWearer.getWearerNumber());

		if (addedWearer.getWearerEmployments() != null) {
			Iterator itWE = addedWearer.getWearerEmployments().iterator();
			
			while (itWE.hasNext()){
				WearerEmployment wEmpl = (WearerEmployment)itWE.next();
				obvatia.webservice.generated.xmlbindings.addwearerresponse.WearerEmployment xmlWearerEmpl = objFactory.createWearerEmployment();
				
				// only the first work order of the employment is reported
				WorkOrder workOrder = null;
				if (wEmpl.getWorkOrderList() != null && wEmpl.getWorkOrderList().size() >= 1) 
					workOrder = wEmpl.getWorkOrderList().get(0);
				
				xmlWearerEmpl.setWearerEmploymentID(wEmpl.getID());
				// An employment with a null or empty work order list gets no work order fields in
				// its entry.
				if (workOrder != null) {
					xmlWearerEmpl.setWorkOrderID(workOrder.getID());
					xmlWearerEmpl.setWorkOrderNumber(workOrder.getWorkOrderNumber());
				}
				
				// Inventory IDs are appended in the collection's iteration order onto the JAXB
				// list that belongs to this employment entry.
				if (wEmpl.getWearerInventories() != null) {
					Iterator itWI = wEmpl.getWearerInventories().iterator();
					while (itWI.hasNext()) {
						WearerInventory wi = (WearerInventory)itWI.next();
						xmlWearerEmpl.getWearerInventoryID().add(wi.getID());
					}
				}
				
				addWearerResponse.getWearerEmployment().add(xmlWearerEmpl);
			}
		}
		
		// After marshalling, three opening tags are rewritten to carry xmlns="", which in XML
		// takes those elements out of any inherited default namespace. The search text is the bare
		// opening tag, so it must match the exact form the marshaller writes.
		String convertedToXML = convertObjectToXML(jaxbContext, addWearerResponse);
		convertedToXML = addEmptyXmlnsToABSServiceResponseXmlElements(convertedToXML, "<WearerNumber>", "<WearerNumber xmlns=\"\">");
		convertedToXML = addEmptyXmlnsToABSServiceResponseXmlElements(convertedToXML, "<Wearer_ID>", "<Wearer_ID xmlns=\"\">");
		convertedToXML = addEmptyXmlnsToABSServiceResponseXmlElements(convertedToXML, "<WearerEmployment>", "<WearerEmployment xmlns=\"\">");
		return convertedToXML;
	}
	
	/**
	 * Converts the JAXB Wearer and forwards it with five header fields: message ID, function,
	 * application, customer and web user. The returned string becomes the response body in
	 * doExecute.
	 */
	private String addWearer(Session session, ABSServiceHeader msgHeader, AddWearerRequest addWearerRequest) throws ServerArchipelException, JAXBException {
		return interfaceBOSWearer.addWearer((Wearer)convertXMLToPersistentObject(addWearerRequest.getWearer()),
										msgHeader.getMessageID(), 
										msgHeader.getFunction(), 
										msgHeader.getApplication(), 
										msgHeader.getCustomer(), 
										msgHeader.getWebuser());
	}
	
	/**
	 * Dispatches on the runtime type of a generated binding object. Wearer, WearerEmployment,
	 * WearerInventory, Modification and WorkOrderRequestType each map to their domain class. Null
	 * input, or any other type, yields null. A Wearer recurses into its work order and
	 * employments, an employment into its inventories, and an inventory into its modifications.
	 */
	protected PersistentObject convertXMLToPersistentObject(Object webSrvObject) {
		
		if (webSrvObject == null) return null;
		
		if (webSrvObject instanceof obvatia.webservice.generated.xmlbindings.addwearerrequest.Wearer) {
			obvatia.webservice.generated.xmlbindings.addwearerrequest.Wearer wearerWebSrv = (obvatia.webservice.generated.xmlbindings.addwearerrequest.Wearer)webSrvObject;
			Wearer wearer = new Wearer();

			// Only a Customer stub holding the customer number is attached; no customer record is
			// read here.
			wearer.setCustomer(new Customer());
			wearer.getCustomer().setNumber(wearerWebSrv.getCustomerNumber());
			// A wearer number that is absent in the request becomes 0.
			wearer.setWearerNumber(wearerWebSrv.isSetWearerNumber() ? wearerWebSrv.getWearerNumber().longValue() : 0);
			// Text fields are passed through ABSUtil.substr with fixed limits: 40 for full and
			// emblem name, 20 for search name, 24 for first name, 10 for employee number and 300
			// for remark.
			wearer.setFullName(ABSUtil.substr(wearerWebSrv.getFullName(),40));
			
			wearer.setSearchName(ABSUtil.substr(wearerWebSrv.getSearchName(), 20));
			// if SearchName not set by web service: initialise with FullName
			if (wearer.getSearchName() == null)
				wearer.setSearchName(ABSUtil.substr(wearerWebSrv.getFullName(), 20));
			wearer.setEmblemName(ABSUtil.substr(wearerWebSrv.getEmblemName(),40));
			
			wearer.setFirstName(ABSUtil.substr(wearerWebSrv.getFirstName(),24));
			wearer.setCustomerEmployeeNumber(ABSUtil.substr(wearerWebSrv.getCustomerEmployeeNumber(), 10));
			
			// When the request leaves dummyForPool unset, the Wearer keeps its own default.
			if (wearerWebSrv.isSetDummyForPool())
				wearer.setDummyForPool(wearerWebSrv.isDummyForPool());
			
			if (wearerWebSrv.getRemark()!=null)
				wearer.setRemark(ABSUtil.substr(wearerWebSrv.getRemark(),300));
			
			// Sex defaults to 'M' and becomes 'F' only for the exact string "F". For example, "f"
			// or "Female" still give 'M'.
			wearer.setSex('M');
			if (wearerWebSrv.getGender() != null && wearerWebSrv.getGender().equals("F"))
				wearer.setSex('F');
			// Year, month and day must be present. Missing hours, minutes, seconds or milliseconds
			// count as 0. The timestamp's milliseconds are then wrapped in a java.sql.Date.
			if (wearerWebSrv.getDateActive() != null) {
				Timestamp tsDA = ABSUtil.getTimestamp(wearerWebSrv.getDateActive().getYear().intValue(), 
													  wearerWebSrv.getDateActive().getMonth().intValue(), 
													  wearerWebSrv.getDateActive().getDay().intValue(), 
													  wearerWebSrv.getDateActive().getHours() == null ? 0 : wearerWebSrv.getDateActive().getHours().intValue(), 
													  wearerWebSrv.getDateActive().getMinutes() == null ? 0 : wearerWebSrv.getDateActive().getMinutes().intValue(), 
													  wearerWebSrv.getDateActive().getSeconds() == null ? 0 : wearerWebSrv.getDateActive().getSeconds().intValue(), 
													  wearerWebSrv.getDateActive().getMilliseconds() == null ? 0 : wearerWebSrv.getDateActive().getMilliseconds().intValue());
                wearer.setDateActive(new Date(tsDA.getTime()));
			}
			if (wearerWebSrv.getDateInactive() != null) {
				Timestamp tsDA = ABSUtil.getTimestamp(wearerWebSrv.getDateInactive().getYear().intValue(), 
													  wearerWebSrv.getDateInactive().getMonth().intValue(), 
													  wearerWebSrv.getDateInactive().getDay().intValue(), 
													  wearerWebSrv.getDateInactive().getHours() == null ? 0 : wearerWebSrv.getDateInactive().getHours().intValue(), 
													  wearerWebSrv.getDateInactive().getMinutes() == null ? 0 : wearerWebSrv.getDateInactive().getMinutes().intValue(), 
													  wearerWebSrv.getDateInactive().getSeconds() == null ? 0 : wearerWebSrv.getDateInactive().getSeconds().intValue(), 
													  wearerWebSrv.getDateInactive().getMilliseconds() == null ? 0 : wearerWebSrv.getDateInactive().getMilliseconds().intValue());
                wearer.setDateInactive(new Date(tsDA.getTime()));
		 	}
						
			// The work order is converted once, before the employments, so that one instance can
			// be attached to all of them.
			WorkOrderRequestType woRequest = wearerWebSrv.getWorkOrderRequest();
			WorkOrder wo = null;
			if (woRequest != null)
				wo = (WorkOrder)convertXMLToPersistentObject(woRequest);
			
			// Every employment gets a fresh list. With a work order request, all lists hold the
			// same WorkOrder object; without one, the lists stay empty.
			if (wearerWebSrv.getWearerEmployment() != null) {
				ArrayList wEmpl = new ArrayList();
				Iterator it = wearerWebSrv.getWearerEmployment().iterator();
				while (it.hasNext()) {
					// The element must be an employment binding object; this branch casts the
					// converted result directly to WearerEmployment.
					WearerEmployment we = (WearerEmployment)convertXMLToPersistentObject(it.next());
					we.setWorkOrderList(new ArrayList());
					if (wo != null)
							we.getWorkOrderList().add(wo); // the same work order for all wEmpl: so the assignment is done here directly
					wEmpl.add(we);
				}
				wearer.setWearerEmployments(wEmpl);
			}
			return wearer;
		}
		if (webSrvObject instanceof obvatia.webservice.generated.xmlbindings.addwearerrequest.WearerEmployment) {
			obvatia.webservice.generated.xmlbindings.addwearerrequest.WearerEmployment weWebSrv = (obvatia.webservice.generated.xmlbindings.addwearerrequest.WearerEmployment)webSrvObject;
			WearerEmployment we = new WearerEmployment();
		

			we.setCardNumber(weWebSrv.getCardNumber());
			// The sequence number is set only when present and is narrowed with shortValue.
			if (weWebSrv.getSequenceNumber() != null)
				we.setSequenceNumber(weWebSrv.getSequenceNumber().shortValue());
			// A DistributionPoint and its Department are always created, holding whatever numbers
			// the request carries, including null.
			we.setDistributionPoint(new DistributionPoint());
			we.getDistributionPoint().setDistributionPointNumber(weWebSrv.getDistributionPointNumber());
			we.getDistributionPoint().setDepartment(new Department());
			we.getDistributionPoint().getDepartment().setNumber(weWebSrv.getDepartmentNumber());
			// A delivery point, wearer function or locker is attached only when its code is
			// non-blank. The stored code is the untrimmed original, so " A1" keeps its leading
			// space.
			if (weWebSrv.getDeliveryPoint() != null && !weWebSrv.getDeliveryPoint().trim().equals("")) {
				we.setDeliveryPoint(new DeliveryPoint());
				we.getDeliveryPoint().setCode(weWebSrv.getDeliveryPoint());
			}
			if (weWebSrv.getWearerFunctionCode() != null && !weWebSrv.getWearerFunctionCode().trim().equals("")) {
				we.setWearerFunction(new WearerFunction());
				we.getWearerFunction().setCode(weWebSrv.getWearerFunctionCode());
			}
			
			if (weWebSrv.getLocker() != null && !weWebSrv.getLocker().trim().equals("")) {
				we.setLocker(new Locker());
				// Bank is copied only when a locker is given, and it may be null; a bank sent
				// without a locker is dropped.
				we.getLocker().setBank(weWebSrv.getBank());
				we.getLocker().setLocker(weWebSrv.getLocker());
			}
			// This test is not trimmed, unlike the ones above, so a code of only spaces still
			// creates a GarmentDispenser.
			if (weWebSrv.getGarmentDispenserCode() != null && !weWebSrv.getGarmentDispenserCode().equals("")) {
				we.setGarmentDispenser(new GarmentDispenser());
				we.getGarmentDispenser().setCode(weWebSrv.getGarmentDispenserCode());
			}
			
			// This overwrites the card number set at the start of the branch, so the value kept is
			// the one passed through substr with a limit of 24.
			we.setCardNumber(ABSUtil.substr(weWebSrv.getCardNumber(),24));
			if (weWebSrv.getDispenseCredit() != null)
				we.setDispenseCredit(weWebSrv.getDispenseCredit().intValue());

			// Each inventory element is converted through the same dispatcher and collected in the
			// request's order.
			if (weWebSrv.getWearerInventory() != null) {
				ArrayList wInv = new ArrayList();
				Iterator it = weWebSrv.getWearerInventory().iterator();
				while (it.hasNext()) {
					wInv.add(convertXMLToPersistentObject(it.next()));			
				}
				we.setWearerInventories(wInv);
			}
			return we;
		}
		
		if (webSrvObject instanceof obvatia.webservice.generated.xmlbindings.addwearerrequest.WearerInventory) {
			obvatia.webservice.generated.xmlbindings.addwearerrequest.WearerInventory wiWebSrv = (obvatia.webservice.generated.xmlbindings.addwearerrequest.WearerInventory)webSrvObject;
			WearerInventory wi = new WearerInventory();
						
			String emblemTemplateCode = wiWebSrv.getEmblemTemplate();
			if (emblemTemplateCode != null && !emblemTemplateCode.trim().equals("")) {
				wi.setEmblemTemplate(new EmblemTemplate());
			   	wi.getEmblemTemplate().setCode(emblemTemplateCode);
			}
			
			wi.setRemark(ABSUtil.substr(wiWebSrv.getRemark(), 40));
			
			// maxInventory is read without a null check, so it must be present in every inventory
			// element.
			wi.setMaxInventory(wiWebSrv.getMaxInventory().intValue());
			
			// Product, SizeDefinition and FinishingMethod are always created as stubs holding only
			// a code, even when that code is null.
			wi.setProduct(new Product());
			wi.getProduct().setCode(wiWebSrv.getProductCode());
			
			wi.setSizeDefinition(new SizeDefinition());
			wi.getSizeDefinition().setCode(wiWebSrv.getSizeCode());
			
			String seasonCode = wiWebSrv.getSeasonCode();
			// Only null is checked here, so an empty season code still creates a Season with an
			// empty code.
			if (seasonCode != null) {
				wi.setSeason(new Season());
				wi.getSeason().setCode(seasonCode);
			}
			
			// A special grade is attached only when its code is neither null nor empty.
			String specialGrageCode = wiWebSrv.getSpecialGrade(); 
			if (specialGrageCode != null && !specialGrageCode.equals("")) {
				wi.setSpecialGrade(new QualityGrade());
				wi.getSpecialGrade().setCode(specialGrageCode);
			}
			
			if (wiWebSrv.getChangesPerWeek() != null)
				wi.setChangesPerWeek(wiWebSrv.getChangesPerWeek().intValue());
			
			wi.setFinishingMethod(new FinishingMethod());
			wi.getFinishingMethod().setCode(wiWebSrv.getFinishingMethodCode());
			
			if (wiWebSrv.getDispenseCredit() != null)
				wi.setDispenseCredit(wiWebSrv.getDispenseCredit().intValue());
			 
			// Unlike the Wearer dates, inventory dates go straight through ABSUtil.getDate, again
			// with missing time parts counted as 0.
			if (wiWebSrv.getDateActive() != null) 
				wi.setDateActive(ABSUtil.getDate(wiWebSrv.getDateActive().getYear().intValue(), 
					 						 wiWebSrv.getDateActive().getMonth().intValue(), 
					 						 wiWebSrv.getDateActive().getDay().intValue(), 
					 						 wiWebSrv.getDateActive().getHours() == null ? 0 : wiWebSrv.getDateActive().getHours().intValue(), 
					 						 wiWebSrv.getDateActive().getMinutes() == null ? 0 : wiWebSrv.getDateActive().getMinutes().intValue(), 
					 						 wiWebSrv.getDateActive().getSeconds() == null ? 0 : wiWebSrv.getDateActive().getSeconds().intValue(), 
					 					wiWebSrv.getDateActive().getMilliseconds() == null ? 0 : wiWebSrv.getDateActive().getMilliseconds().intValue()));
			


			if (wiWebSrv.getDateInactive() != null) 
				wi.setDateInActive(ABSUtil.getDate(wiWebSrv.getDateInactive().getYear().intValue(), 
											   wiWebSrv.getDateInactive().getMonth().intValue(), 
											   wiWebSrv.getDateInactive().getDay().intValue(), 
											   wiWebSrv.getDateInactive().getHours() == null ? 0 : wiWebSrv.getDateInactive().getHours().intValue(), 
											   wiWebSrv.getDateInactive().getMinutes() == null ? 0 : wiWebSrv.getDateInactive().getMinutes().intValue(), 
											   wiWebSrv.getDateInactive().getSeconds() == null ? 0 : wiWebSrv.getDateInactive().getSeconds().intValue(), 
											wiWebSrv.getDateInactive().getMilliseconds() == null ? 0 : wiWebSrv.getDateInactive().getMilliseconds().intValue()));
			
			// Modifications are converted in order and replace the inventory's modification list
			// in one call.
			if (wiWebSrv.getModification() != null) {
				ArrayList modifications = new ArrayList();
				Iterator it = wiWebSrv.getModification().iterator();
				while (it.hasNext()) {
					modifications.add(convertXMLToPersistentObject(it.next()));
				}
				wi.setAllModifications(modifications);
			}
			
			return wi;
		}

		// The modification group code from the request is stored as the legacy modification code.
		if (webSrvObject instanceof Modification) {
			Modification modWebSrv = (Modification)webSrvObject;
			WearerInventoryModification wim = new WearerInventoryModification();
			wim.setCode(modWebSrv.getModificationCode());
			wim.setLegacyModificationCode(modWebSrv.getModificationGroupCode());
			
			return wim;
		}
		
		if (webSrvObject instanceof WorkOrderRequestType) {
			WorkOrderRequestType woWebSrv = (WorkOrderRequestType)webSrvObject;
			WorkOrder wo = new WorkOrder();
			// Two values are kept for phased delivery: the flag itself, and whether the request
			// set it at all, so an unset flag can be told apart from an explicit false.
			wo.setAllowPhasedDelivery(woWebSrv.isAllowPhasedDelivery());
			wo.setPhasedDeliveryNotNull(woWebSrv.isSetAllowPhasedDelivery());
			wo.setCustomerOwned(woWebSrv.isCustomerOwned());
			// The date needed in the request becomes the work order's entry date. Year, month and
			// day are required, and missing time parts count as 0.
			wo.setEntryDate(ABSUtil.getDate(woWebSrv.getDateNeeded().getYear().intValue(), 
								 			woWebSrv.getDateNeeded().getMonth().intValue(), 
								 			woWebSrv.getDateNeeded().getDay().intValue(), 
								 			woWebSrv.getDateNeeded().getHours() == null ? 0 : woWebSrv.getDateNeeded().getHours().intValue(), 
								 			woWebSrv.getDateNeeded().getMinutes() == null ? 0 : woWebSrv.getDateNeeded().getMinutes().intValue(), 
								 			woWebSrv.getDateNeeded().getSeconds() == null ? 0 : woWebSrv.getDateNeeded().getSeconds().intValue(), 
								 		woWebSrv.getDateNeeded().getMilliseconds() == null ? 0 : woWebSrv.getDateNeeded().getMilliseconds().intValue()));
			// A ReasonCode stub is always attached, even when the request gives no code.
			wo.setReasonCode(new ReasonCode());
			wo.getReasonCode().setCode(woWebSrv.getReasonCode());
			wo.setReferenceNumber(woWebSrv.getReferenceNumber());
			wo.setRemark(woWebSrv.getRemark());
			// deliver from defaults to 2 when not given
			wo.setDeliverFrom(woWebSrv.isSetDeliverFrom() ? woWebSrv.getDeliverFrom().longValue() : 2L);
			
			return wo;
		}
		
		// No branch matched, so null is returned.
		return null;
	}	
}
