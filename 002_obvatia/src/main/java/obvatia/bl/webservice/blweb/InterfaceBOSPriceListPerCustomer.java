/*
 * Processes a web-service request that adds, updates, retrieves or deletes customer price-list
 * assignments, one request element at a time, inside one transaction. After construction,
 * initialize reads plant-level boolean settings once, and isPriorityUsedForCustSpecific later
 * depends on them. For each element, processPriceListPerCustomer resolves the customer and the
 * optional general price list, then looks up an existing assignment by customer, price list and
 * price type. Outside retrieve and delete, it checks price type, priority and the active/inactive
 * dates, then stores or creates. The results, either ids or loaded objects, are turned into XML
 * and committed only after every element succeeds; any exception rolls the whole request back.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.process.ProcessPriceListPerCustomer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pricelistpercustomerrequest.PriceListPerCustomerRequest;
import obvatia.webservice.generated.xmlbindings.pricelistpercustomerrequest.PriceListPerCustomerType;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives a new instance for each bean lookup, so the settings and the date captured
 * in initialize belong to that instance.
 */
@Service
@Scope("prototype")
public class InterfaceBOSPriceListPerCustomer extends InterfaceBOSGenericWebSrv {

	/**
	 * Price type codes. isInvalidValue accepts exactly these nine values (1 to 9). Type 8 passes
	 * that check but is then rejected with ABS006.
	 */
	public static final int PRICETYPE_WASH = 1;
	public static final int PRICETYPE_RENT = 2;
	public static final int PRICETYPE_REPLACEMENT = 3;
	public static final int PRICETYPE_SALES = 4;
	public static final int PRICETYPE_WEIGHTS = 5;
	public static final int PRICETYPE_REPAIR = 6;
	public static final int PRICETYPE_EMBLEMS = 7;
	public static final int PRICETYPE_EMBLEM_TEMPLATE = 8;
	public static final int PRICETYPE_GARMENT_INSURANCE = 9;
	
	/**
	 * When false, every add or update element must carry a PriceListCode (ABS007). Like the copy
	 * flags below, it falls back to false if its setting cannot be read.
	 */
	boolean allowCustomersSpecificPrice = false;	
	/**
	 * One copy flag per price type 1 to 6. They are read only by isPriorityUsedForCustSpecific,
	 * where they decide how a given Priority is validated.
	 */
	boolean copyRentPrice = false;
	boolean copyWashPrice = false;
	boolean copyReplPrice = false;
	boolean copySalesPrice = false;
	boolean copyWeightPrice = false;
	boolean copyRepairPrice = false;
	
	Plant plant = null;
	/**
	 * Captured once in initialize, so every element of every request handled by this instance uses
	 * the same lower bound for the default active date.
	 */
	Date curentDate = null;
	
	/**
	 * Data-access object used to load, store, create and remove assignments, and to run the
	 * priority, combination and lifespan queries.
	 */
	protected IPDPriceListPerCustomer pdPriceListPerCustomer;
	
	@PostConstruct
	private void initialize() {
		// Runs after injection, because it uses the session to find the plant whose settings are
		// read below.
		curentDate = new Date(System.currentTimeMillis());
		plant = session.getCurrentBusinessUnit().getPlant();
		
		// Each setting is read in its own try, so a failure only drops that one flag to false and
		// logs it; the remaining settings are still read.
		try{
			allowCustomersSpecificPrice = AppServer.getInstance().getBooleanSettingValue(plant, "ALLOWCUSTSPECIFICPRICE");
		} catch(Exception ex) {
			allowCustomersSpecificPrice = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		try{
			copyRentPrice = AppServer.getInstance().getBooleanSettingValue(plant, "COPYRENTPRICE");
		} catch(Exception ex) {
			copyRentPrice = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		try{
			copyWashPrice = AppServer.getInstance().getBooleanSettingValue(plant, "COPYWASHPRICE");
		} catch(Exception ex) {
			copyWashPrice = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		try{
			copyReplPrice = AppServer.getInstance().getBooleanSettingValue(plant, "COPYREPLPRICE");
		} catch(Exception ex) {
			copyReplPrice = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		try{
			copySalesPrice = AppServer.getInstance().getBooleanSettingValue(plant, "COPYSALESPRICE");
		} catch(Exception ex) {
			copySalesPrice = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		try{
			copyWeightPrice = AppServer.getInstance().getBooleanSettingValue(plant, "COPYWEIGHTPRICE");
		} catch(Exception ex) {
			copyWeightPrice = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		try{
			copyRepairPrice = AppServer.getInstance().getBooleanSettingValue(plant, "COPYREPAIRPRICE");
		} catch(Exception ex) {
			copyRepairPrice = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}


	
	/**
	 * Returns the XML response. Modes come from the header and are re-evaluated against the id
	 * found for each element. Errors are not thrown to the caller: they roll back, and their codes
	 * go to setWebServiceLogAndMessageResponse in the finally block.
	 */
	@AbsTransactional(doCommit=true)
	public String processPriceListPerCustomer(PriceListPerCustomerRequest prlpcWB, ABSServiceHeader header) throws ServerArchipelException {
		String returnCode = "";
		String codeError = "";
		ArrayList responseArray = new ArrayList();
		String codeAdittion = "";
		String response = "";
		Customer cust = null;
		long custID = -1;
		long prlpc_id = -1;
		long generalPriceListID = -1;

		try {
			returnCode = "OK";
			initializeWebServiceForUsage(hasWS_PRICELISTS, "WS_PRICELISTS");
			
			isAddMode(header, -1);
			// These flags use id -1. They are consulted only when the existing-record lookup
			// fails, to decide whether a missing record is an error.
			boolean updateMode = isUpdateMode(header, -1);
			boolean retrieveMode = isRetrieveMode(header, -1);
			boolean deleteMode = isDeleteMode(header, -1);

			// re-issue
			String reissue = reIssue(header);
			// A re-issue answer is returned at once, before any element is read. The finally block
			// still runs, with return code OK and an empty result list.
			if (reissue != null) {
				return reissue;
			}
			
			PriceListPerCustomerType prlpcType = null;		
			// One instance is reused for every element; Retrieve takes a new one after each
			// element. Only the general price list and the id are reset per element, so any other
			// field not set again keeps the previous element's value.
			PriceListPerCustomer prlpc = new PriceListPerCustomer();
			List prLPCs = prlpcWB.getPriceListPerCustomer();
			Iterator prLPCsIt = prLPCs.iterator();
			// Elements are handled in order. The first error stops the loop, and because the
			// commit happens only after the loop, the work already done for earlier elements is
			// rolled back too.
			while (prLPCsIt.hasNext()) {
				
				prlpc_id = -1;
				generalPriceListID = -1;
				
				// Reset the priceList and the prlpc_id
				prlpc.setGeneralPriceList(null);
				
				prlpcType = (PriceListPerCustomerType) prLPCsIt.next();
				Date prlpcDateActive = null;
				// Hours, minutes, seconds and milliseconds are optional and default to 0. For
				// example, hours 14 with the other time parts absent gives 14:00:00.000.
				if(prlpcType.getDateActive() != null){
					int year = prlpcType.getDateActive().getYear().intValue();
					int month = prlpcType.getDateActive().getMonth().intValue();
					int day = prlpcType.getDateActive().getDay().intValue();
					int minutes = prlpcType.getDateActive().getMinutes() != null ? prlpcType.getDateActive().getMinutes().intValue() : 0;
					int hour = prlpcType.getDateActive().getHours() != null ? prlpcType.getDateActive().getHours().intValue() : 0;
					int seconds = prlpcType.getDateActive().getSeconds() != null ? prlpcType.getDateActive().getSeconds().intValue() : 0;
					int miliseconds = prlpcType.getDateActive().getMilliseconds() != null ? prlpcType.getDateActive().getMilliseconds().intValue() : 0;
					// The parts are validated before the date is built, so an out-of-range value
					// is rejected and never rolled over into another day.
					validateDateTimeStamp(year, month, day, hour, minutes, seconds, miliseconds);
					prlpcDateActive = ABSUtil.getDate(year, month, day, hour, minutes, seconds, miliseconds);
				}
				long customerNumber = prlpcType.getCustomerNumber();
				// The customer is resolved by its number. The parsed active date is passed along
				// and is null when the element has none.
				cust = validateCustomer(customerNumber, prlpcDateActive, true);
				custID = cust.getID();
				
				// The code is resolved together with the price type. When no row is found the
				// result is ABS002; any other lookup failure is logged and becomes ABS999.
				if(prlpcType.getPriceListCode() != null) {
					try {
						generalPriceListID = HelperService.getIDByCode("GENERALPRICELIST", "GENERALPRICELIST_ID", 2, 
								new String[]{"PRICETYPE", "CODE"}, new Object[]{prlpcType.getPriceType(), prlpcType.getPriceListCode()});
					} catch (Exception ex) {
						if (ex instanceof NoDataFoundException || ex instanceof ExhaustedResultSetException) {
							throw new ABSWebServiceException("ABS002",
									null, "");
						} else {
							ExceptionHandlerServer.handleWithLogOnly(ex, "");
							throw new ABSWebServiceException("ABS999");
						}
					}
					// The full general price list is loaded into the assignment, so a retrieve
					// response carries it.
					prlpc.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
					pdGeneralPriceList.load(prlpc.getGeneralPriceList());
				}
				
				// Check if the prlpc with the provided attributes exists
				// and set the prlpc_id if found
				try {
					// The lookup key is customer, general price list and price type. With no code
					// given, GENERALPRICELIST_ID is matched against null, so assignments without a
					// general list are found.
					if(generalPriceListID == -1){
						prlpc_id = HelperService.getIDByCode("PRICELISTPERCUSTOMER", "PRICELISTPERCUSTOMER_ID", 3, 
								new String[]{"CUSTOMER_ID", "GENERALPRICELIST_ID", "PRICETYPE"}, 
								new Object[]{custID, null, Long.valueOf(prlpcType.getPriceType().intValue())});
					} else {
						prlpc_id = HelperService.getIDByCode("PRICELISTPERCUSTOMER", "PRICELISTPERCUSTOMER_ID", 3, 
								new String[]{"CUSTOMER_ID", "GENERALPRICELIST_ID", "PRICETYPE"}, 
								new Object[]{custID, generalPriceListID, Long.valueOf(prlpcType.getPriceType().intValue())});
					}
					// Reached only when the lookup succeeded. If it throws, prlpc_id stays -1, and
					// the mode checks below then treat the element as new.
					prlpc.setID(prlpc_id);
					
					pdPriceListPerCustomer.load(prlpc);					
				} catch (Exception ex) {
					// Business errors pass through unchanged. Any other failure of the lookup or
					// the load makes a missing record fatal in update, retrieve or delete mode. In
					// add mode the element continues with id -1.
					if (ex instanceof ABSWebServiceException)
						throw (ABSWebServiceException) ex;
					if (levelLog != NEVER_LOG)
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					// Again .. Compare the behaviour of RetrieveMode with the one in UpdateMode parameter used to throw this exc ??
					if (updateMode || retrieveMode || deleteMode)
						throw new ABSWebServiceException("ABS002");
				}
				
				// Set the customer
				prlpc.setCustomer(cust);
				
				// Check if master account and is inherit from master
				boolean isMasterAccountInheritPriceList = false;
				try {
					isMasterAccountInheritPriceList = pdCustomer.isMasterAccountInheritPriceList(cust.getID());
				} catch (Exception ex) {
					// Shared error pattern: unless levelLog is 2, an unexpected exception is
					// logged and becomes ABS999. An ABSWebServiceException is rethrown unchanged.
					// Either way the caller sees the same code; levelLog only controls the
					// logging.
					if (levelLog != 2 && 
							!(ex instanceof ABSWebServiceException)) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
						throw new ABSWebServiceException("ABS999");
					}
					if (ex instanceof ABSWebServiceException)
						throw (ABSWebServiceException) ex;
					throw new ABSWebServiceException("ABS999");
				}
				
				// Modes are asked again with the id just found. Retrieve and delete skip all
				// validation and persistence and go straight to the blocks at the end of the loop.
				if (!isRetrieveMode(header, prlpc_id) && !isDeleteMode(header, prlpc_id)) {
					
					// Error if trying to Add the same object twice in Add Mode
					if (isAddMode(header, prlpc_id) && prlpc_id > 0)
						throw new ABSWebServiceException("ABS001", "", "");

					if(isInvalidValue(prlpcType.getPriceType().intValue())){
						throw new ABSWebServiceException("ABS005", "", "<PriceType>");
					}
					// The priceType is not by default allowed to have value - 8
					if(prlpcType.getPriceType().intValue() == PRICETYPE_EMBLEM_TEMPLATE){
						throw new ABSWebServiceException("ABS006", "", "");
					}
					prlpc.setPriceType(prlpcType.getPriceType().shortValue());
					// mandatory
					if(!allowCustomersSpecificPrice && prlpcType.getPriceListCode() == null){
						throw new ABSWebServiceException("ABS007", "", "<PriceListCode>");
					}
					// If master account and inherit , priceListCode is mandatory
					if(cust.getUseMasterAccount() == 2 && isMasterAccountInheritPriceList && prlpcType.getPriceListCode() == null){
						throw new ABSWebServiceException("ABS007", "", "<PriceListCode>");
					}						
					// If normal account and fix , priceListCode is mandatory
					if(cust.getUseMasterAccount() == 2 && cust.getMasterAccountRelation() == 1 && prlpcType.getPriceListCode() == null){
						throw new ABSWebServiceException("ABS007", "", "<PriceListCode>");
					}
					// If account is Fix and belongs to master account , priceListCode is mandatory
					if(cust.getUseMasterAccount() == 3 && cust.getMasterAccount().getMasterAccountRelation() == 1 && prlpcType.getPriceListCode() == null){
						throw new ABSWebServiceException("ABS007", "", "<PriceListCode>");
					}
					
					// A null result from the combination query is reported as CUS002. A false
					// result is rejected with GPL004, but only in add or update mode.
					if(prlpcType.getPriceListCode() != null){
						Boolean existsCombination = null;
						try{
							existsCombination = pdGeneralPriceList.existsCodeAndPriceTypeCombination(prlpcType.getPriceListCode(), prlpcType.getPriceType().intValue());
							if(existsCombination == null){
								throw new ABSWebServiceException("CUS002", "", "");
							}
						}catch(Exception ex){
							if (levelLog != 2 && 
									!(ex instanceof ABSWebServiceException)) {
								ExceptionHandlerServer.handleWithLogOnly(ex, "");
								throw new ABSWebServiceException("ABS999");
							}
							if (ex instanceof ABSWebServiceException)
								throw (ABSWebServiceException) ex;
							throw new ABSWebServiceException("ABS999");
						}
						if(isAddMode(header, prlpc_id) || isUpdateMode(header, prlpc_id)){
							// check combination of pricelistCode and pricetype
							if(existsCombination != null && !existsCombination){
								throw new ABSWebServiceException("GPL004", "", "");
							}							
							
							// in update mode , the combination of customer , pricetype and pricelistcode must exists 
							// only when an update is requested on prlpc assigned to a customer once(not master_child!)
							if(isUpdateMode(header, prlpc_id)){
								boolean existsCombination2 = false;
								try{
									existsCombination2 = pdPriceListPerCustomer.
																	existsCustAndPriceTypeAndPriceListCodeCombination(custID, prlpcType.getPriceType().intValue(), generalPriceListID);
									if(existsCombination2 == false){
										throw new ABSWebServiceException("ABS002", "", "");
									}
								}catch(Exception ex){
									if (levelLog != 2 && 
											!(ex instanceof ABSWebServiceException)) {
										ExceptionHandlerServer.handleWithLogOnly(ex, "");
										throw new ABSWebServiceException("ABS999");
									}
									if (ex instanceof ABSWebServiceException)
										throw (ABSWebServiceException) ex;
									throw new ABSWebServiceException("ABS999");
								}
							}
						}
					}

					// An explicit Priority must lie within 1 to 99. For example, 0 or 100 gives
					// ABS005.
					if(prlpcType.getPriority() != null && (prlpcType.getPriority().intValue() < 1 || prlpcType.getPriority().intValue() > 99)){
						throw new ABSWebServiceException("ABS005", "", "<Priority>");
					}
					
					int defaultPriority = 1;
					// check if priority might be used - if so, assign it First Priority Not Used
					if(isPriorityUsedForCustSpecific(prlpcType.getPriceType().intValue())){
						
						// assigment of priority not used is allowed only for non general price list 
						if(prlpcType.getPriority() != null && 
							((prlpcType.getPriceListCode() == null && prlpcType.getPriority().intValue() != 1) || (prlpcType.getPriceListCode() != null && prlpcType.getPriority().intValue() == 1))){
							throw new ABSWebServiceException("GPL007", "", "");
						} else {
							try{
								defaultPriority = pdPriceListPerCustomer.getFirstPriorityNotUsed(custID, prlpcType.getPriceType().intValue(), true);
							} catch(Exception ex) {
								if (levelLog != 2 && 
										!(ex instanceof ABSWebServiceException)) {
									ExceptionHandlerServer.handleWithLogOnly(ex, "");
									throw new ABSWebServiceException("ABS999");
								}
								if (ex instanceof ABSWebServiceException)
									throw (ABSWebServiceException) ex;
								throw new ABSWebServiceException("ABS999");
							}
						}
					}else{
						try{
							defaultPriority = pdPriceListPerCustomer.getFirstPriorityNotUsed(custID, prlpcType.getPriceType().intValue(), false);
						} catch(Exception ex) {
							if (levelLog != 2 && 
									!(ex instanceof ABSWebServiceException)) {
								ExceptionHandlerServer.handleWithLogOnly(ex, "");
								throw new ABSWebServiceException("ABS999");
							}
							if (ex instanceof ABSWebServiceException)
								throw (ABSWebServiceException) ex;
							throw new ABSWebServiceException("ABS999");
						}
					}	
					
					// assign the priority for creation or update
					if(isAddMode(header, prlpc_id) || isUpdateMode(header, prlpc_id)){
						// priority is assigned by default to 1 if priceListCode is null
						if(prlpcType.getPriceListCode() == null){
							prlpc.setPriority((short) 1);
						}else{
							// Priority rule: with no code it is always 1; otherwise the explicit
							// value is used, or else the first unused one. For example, a code
							// with no priority and first unused 3 gives 3.
							if(prlpcType.getPriority() == null){
								prlpc.setPriority((short) defaultPriority);
							}else{
								prlpc.setPriority(prlpcType.getPriority().shortValue());
							}
						}
						
						// for Customer MASTER(3) and is InheritProces cannot update
						if(cust.getUseMasterAccount() == 3 && isMasterAccountInheritPriceList && isUpdateMode(header, prlpc_id)){
							// This check runs after the priority has been set on the object, but
							// the exception rolls back the whole request, so nothing is kept.
							throw new ABSWebServiceException("GPL009", "", "");
						}
					}

					// check if one exists for this combination of custid, pricetype and priority
					if(isAddMode(header, prlpc_id)){
						// In add mode, the customer may not already hold an assignment with this
						// price type and priority; a match gives GPL008.
						boolean existsCombination = false;
						try{
							existsCombination = pdPriceListPerCustomer.existsCustAndPriceTypeAndPriorityCombination
								(cust.getID(), prlpc.getPriceType(), prlpc.getPriority());
							if(existsCombination){
								throw new ABSWebServiceException("GPL008", "", "");
							}
						}catch(Exception ex){
							if (levelLog != 2 && 
									!(ex instanceof ABSWebServiceException)) {
								ExceptionHandlerServer.handleWithLogOnly(ex, "");
								throw new ABSWebServiceException("ABS999");
							}
							if (ex instanceof ABSWebServiceException)
								throw (ABSWebServiceException) ex;
							throw new ABSWebServiceException("ABS999");
						}
					}
						
					// The default active date is the later of the date captured in initialize and
					// the customer's own active date.
					Date defaultDateActive = ABSUtil.getMaxDate(curentDate, cust.getDateActive());					
					
					// dateActive can be null
					// assign or update the dateActive
					if (isAddMode(header, prlpc_id) || isUpdateMode(header, prlpc_id)) {
						if(prlpcType.getDateActive() == null){
							prlpc.setDateActive(defaultDateActive);
						}else{
							prlpc.setDateActive(prlpcDateActive);
						}
					}
					
					// Reads back the date that is in effect, whether it was just assigned or came
					// from the load, so the range check below compares against it.
					prlpcDateActive = prlpc.getDateActive(); // if has value or not
					
					// for Customer MASTER(3) and is InheritProces cannot update
					if(cust.getUseMasterAccount() == 3 && isMasterAccountInheritPriceList && isUpdateMode(header, prlpc_id)){
						throw new ABSWebServiceException("GPL010", "", "");
					}
					
					Date prlpcDateInactive = null;
					// Parsed the same way as the active date, with missing time parts set to 0.
					if(prlpcType.getDateInactive() != null){
						int year = prlpcType.getDateInactive().getYear().intValue();
						int month = prlpcType.getDateInactive().getMonth().intValue();
						int day = prlpcType.getDateInactive().getDay().intValue();
						int minutes = prlpcType.getDateInactive().getMinutes() != null ? prlpcType.getDateInactive().getMinutes().intValue() : 0;
						int hour = prlpcType.getDateInactive().getHours() != null ? prlpcType.getDateInactive().getHours().intValue() : 0;
						int seconds = prlpcType.getDateInactive().getSeconds() != null ? prlpcType.getDateInactive().getSeconds().intValue() : 0;
						int miliseconds = prlpcType.getDateInactive().getMilliseconds() != null ? prlpcType.getDateInactive().getMilliseconds().intValue() : 0;
						validateDateTimeStamp(year, month, day, hour, minutes, seconds, miliseconds);
						prlpcDateInactive = ABSUtil.getDate(year, month, day, hour, minutes, seconds, miliseconds);
					}
					
					// An inactive date earlier than the active date gives GPL011. Equal dates are
					// allowed, because only a negative comparison is rejected.
					if(prlpcDateInactive != null && prlpcDateActive != null &&
							ABSUtil.compareSQLDates(prlpcDateInactive, prlpcDateActive) < 0){
						throw new ABSWebServiceException("GPL011", "", "");
					}

					// dateInactive can be also null
					Date defaultDateInactive = ABSUtil.getABSMaxDate();
										
					// assign the dateInactive (again combination of dateActive and dateInactive must be unique)
					if(isAddMode(header, prlpc_id) || isUpdateMode(header, prlpc_id)){
						if(prlpcType.getDateInactive() == null){
							// Without an inactive date the assignment is open-ended, ending at the
							// application's maximum date.
							prlpc.setDateInactive(defaultDateInactive);
						}else{
							prlpc.setDateInactive(prlpcDateInactive);
						}
					}
					
					// lifespan check
					if(isAddMode(header, prlpc_id)){
						// For a new assignment, the lifespan check compares its dates with
						// existing rows that have the same customer, price type and priority; a
						// false result gives GPL012.
						try{
							// The two lists are matched by index, so each field name must be
							// followed by its value in the same order.
							ArrayList fields = new ArrayList();
							ArrayList values = new ArrayList();
							fields.add("CUSTOMER_ID");
							fields.add("PRICETYPE");
							fields.add("PRIORITY");
							values.add(custID);
							values.add(Integer.valueOf(prlpc.getPriceType()));
							values.add(Integer.valueOf(prlpc.getPriority()));
							if (!pdPriceListPerCustomer.checkLifeSpan(prlpc_id, prlpc.getDateActive(), prlpc.getDateInactive(), fields, values)) {
								throw new ABSWebServiceException("GPL012", "", "");
							}
						} catch (Exception e) {
							if (levelLog != 2 && 
									!(e instanceof ABSWebServiceException)) {
								ExceptionHandlerServer.handleWithLogOnly(e, "");
								throw new ABSWebServiceException("ABS999");
							}
							if (e instanceof ABSWebServiceException)
								throw (ABSWebServiceException) e;
							throw new ABSWebServiceException("ABS999");
						}						
					}
				
					// if customer is master and is in inherit mode(2), it may not become persistent 
					try {
						// With UseMasterAccount 2 and the price list inherited, an add or update
						// is validated but never written. The element's id is still returned and
						// is -1 in add mode.
						if (cust.getUseMasterAccount() == 2 && isMasterAccountInheritPriceList == true && 
								(isUpdateMode(header, prlpc_id) || isAddMode(header, prlpc_id))) {
							// do Nothing
						} else {
							// Store/Create the PersistentObject - only when envelope doesn't have
							// errors and it was not set the ABSServiceHeader for Retrieving the PriceListPerCustomer object
							if (isUpdateMode(header, prlpc_id))
								pdPriceListPerCustomer.store(prlpc);
							// create returns the new id, which replaces -1 so the response reports
							// it. Any store or create failure becomes a generic Error with a
							// storing message.
							if (isAddMode(header, prlpc_id))
								prlpc_id = pdPriceListPerCustomer.create(prlpc);
						}
					} catch (Exception e) {
						if (levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						throw new ABSWebServiceException("Error", "", "Error while storing."); 
					}
				}

				// Here only for case of Delete and at this point (after error checking)
				if (isDeleteMode(header, prlpc_id)) {
					try {
						// Delete uses the id found by the lookup. Its failures are reported as a
						// generic Error with a deleting message.
						pdPriceListPerCustomer.remove(prlpc_id);
					} catch (Exception e) {
						if (levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						throw new ABSWebServiceException("Error", "", "Error while deleting."); 
					}
				}
				// Retrieve returns the loaded object. A new instance is created for the next
				// element, so it cannot overwrite the object already placed in the list.
				if (isRetrieveMode(header, prlpc_id)) {
					responseArray.add(prlpc);
					prlpc = new PriceListPerCustomer();
				} else
					responseArray.add(Long.valueOf(prlpc_id));
			}
			
			response = ProcessPriceListPerCustomer.convertToXML(responseArray, isRetrieveMode(header, custID));
			// Commit happens only here, after every element has passed, so the request succeeds or
			// fails as a whole.
			Transaction.commit();	
		} catch (ABSWebServiceException webEx) {
			Transaction.rollback();
			// The exception message becomes the reported error code, and its additional message
			// becomes the extra detail.
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch (Exception ex) {
			// Unexpected exceptions are reported with a fixed generic code and text, and are
			// logged with their message.
			Transaction.rollback();
			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
		} finally {
			// When logging is enabled and no response was built, for example after an error, XML
			// is rebuilt from the results gathered before the failure so the log has content.
			if (createWebServiceLog && (response == null || response.equals(""))) {
				try {
					response = ProcessPriceListPerCustomer.convertToXML(responseArray, isRetrieveMode(header, -1));
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			try {
				// A failure while logging or setting the response is only logged, so the method
				// still returns.
				setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		
		// After an error this is empty, unless the finally block rebuilt it for logging.
		return response;
	}
	
	/**
	 * Returns true for anything outside the nine known types, for example 0 or 10.
	 */
	private boolean isInvalidValue(int value){
		if(value == PRICETYPE_WASH || value == PRICETYPE_RENT
				|| value == PRICETYPE_REPLACEMENT || value == PRICETYPE_SALES
				|| value == PRICETYPE_WEIGHTS || value == PRICETYPE_REPAIR
				|| value == PRICETYPE_EMBLEMS || value == PRICETYPE_EMBLEM_TEMPLATE
				|| value == PRICETYPE_GARMENT_INSURANCE){
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true only for types 1 to 6 whose copy flag is set. For example, rent (2) with
	 * COPYRENTPRICE on gives true, while types 7, 8, 9 and unknown values always give false.
	 */
	private boolean isPriorityUsedForCustSpecific(int priceType){
		// for wash , rent , repl, sales,weight, repair (value 1 , 2, 3, 4, 5, 6) custom params is used
		switch(priceType){
		case PRICETYPE_WASH:
			if(copyWashPrice) return true;
			break;
		case PRICETYPE_RENT:
			if(copyRentPrice) return true;
			break;
		case PRICETYPE_REPLACEMENT:
			if(copyReplPrice) return true;
			break;
		case PRICETYPE_SALES:
			if(copySalesPrice) return true;
			break;
		case PRICETYPE_WEIGHTS:
			if(copyWeightPrice) return true;
			break;
		case PRICETYPE_REPAIR:
			if(copyRepairPrice) return true;
			break;
		default:
			break;
		}
		
		return false;
	}
}
