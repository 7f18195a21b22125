/*
 * Handles a web service request that changes the modifications stored on a wearer's inventory
 * rows. For each request element it resolves the customer, wearer, wearer employment and an
 * optional flag from their codes, and checks their active dates against today. It then resolves
 * each product-size pair to a wearer inventory row, and each modification group to its sequence
 * slot on that product. The private helper creates, updates or deletes the modification in that
 * slot and, when a flag was given, copies it onto outstanding work order lines; afterwards the
 * row's unique items are flagged. The first ABSWebServiceException stops the whole request, rolls
 * back the transaction and is reported with its code in the logged response.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.InterfaceBOSWebSrvFlag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDFlag;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.wearerinventorymodificationchangerequest.Modification;
import obvatia.webservice.generated.xmlbindings.wearerinventorymodificationchangerequest.ModificationChange;
import obvatia.webservice.generated.xmlbindings.wearerinventorymodificationchangerequest.WearerInventoryModificationChangeRequest;
import obvatia.webservice.generated.xmlbindings.wearerinventorymodificationchangerequest.WearerInventoryModificationChangeType;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the Spring container create a new instance on each lookup instead of
 * sharing a singleton.
 */
@Service
@Scope("prototype")
public class InterfaceBOSWearerInventoryModificationChange extends
		InterfaceBOSGenericWebSrv {
	/**
	 * Data access for flags.
	 */
	private IPDFlag pdFlag;
	
	/**
	 * Transactional WebService Processor for WearerInventoryModificationChange requests.
	 * Any error rolls back the transaction; the result is always logged and
	 * reported through the web service response.
	 * 
	 * @param request
	 * @param header
	 * @return String
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public String processWearerInventoryModificationChange(
			WearerInventoryModificationChangeRequest request,
			ABSServiceHeader header)
			throws ServerArchipelException {
		// Error code, additional text and return code are filled in by the catch blocks, and the
		// finally block reports them whatever the outcome.
		String codeError = "";
		String returnCode = "";
		String codeAdittion = "";
		String response = "";
		// Fetched from the application context once per call and reused for every unique item
		// flagged below.
		InterfaceBOSWebSrvFlag flagGarmentsWebService = Main.getBean(InterfaceBOSWebSrvFlag.class);
		
		try {
			// Stays OK unless one of the catch blocks below replaces it with ERROR.
			returnCode = "OK";

			/*****************************************************
			 * initialize this instance of the web service for the first use
			 *****************************************************/
			initializeWebServiceForUsage(hasWS_WEARERINVENTORY,
					"WS_WEARERINVENTORY");

			/*****************************************************
			 * Check on Mode
			 *****************************************************/
			if (!isUpdateMode(header, -1)) {
				// When isUpdateMode(header, -1) is false the request is rejected with ABS006
				// before any lookup is done.
				throw new ABSWebServiceException("ABS006");
			}
			
			// One timestamp taken up front so every active and inactive date check in this request
			// compares against the same day.
			Date currentDate = new Date(System.currentTimeMillis());

			List<WearerInventoryModificationChangeType> list = request.getWearerInventoryModificationChange();

			// A missing list is treated like an empty one: nothing is changed and the response
			// stays OK.
			if (list != null) {
				for (WearerInventoryModificationChangeType element : list) {
					/*****************************************************
					 * Retrieve the Customer
					 *****************************************************/
					Customer cust = null;
					long custID = -1;
					// An ExhaustedResultSetException means no matching row and maps to CUS001; any
					// other exception is only logged, leaving cust null so the check below still
					// reports CUS001. The same pattern is used for every lookup in this method.
					try {
						custID = HelperService.getIDByCode("CUSTOMER","CUSTOMERNUMBER","CUSTOMER_ID", element.getCustomerNumber());
						cust = pdCustomer.getCustomerInfoForActive(custID);
					} catch (ExhaustedResultSetException sae) {
						throw new ABSWebServiceException("CUS001");
					} catch (Exception ex) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					}
					if (cust == null) {
						throw new ABSWebServiceException("CUS001");
					}
					// Uses the compareTo sign convention: a positive result means the customer
					// becomes active after today, a negative one that its inactive date has
					// passed; either gives CUS002.
					if (ABSUtil.compareSQLDates(cust.getDateActive(), currentDate) > 0
							|| ABSUtil.compareSQLDates(cust.getDateInactive(), currentDate) < 0) {
						throw new ABSWebServiceException("CUS002");
					}
					// Customers that are not garment customers are rejected with CUS041 even when
					// active.
					if (!pdCustomer.isGarmentCust(custID)) {
						throw new ABSWebServiceException("CUS041");
					}

					/*****************************************************
					 * Retrieve the Wearer
					 *****************************************************/
					Wearer wearer = null;
					try {						
						// The wearer is matched on the pair of customer ID and wearer number, so
						// the same number under another customer is not found.
						long wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", 2,
								new String[] { "CUSTOMER_ID", "WEARERNUMBER" },
								new Object[] {cust.getID(), element.getWearerNumber() });								
						wearer = new Wearer(wearerID);
						pdWearer.loadInfo(wearer);
					} catch (ExhaustedResultSetException sae) {
						throw new ABSWebServiceException("WRR018");
					} catch (Exception ex) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					}
					if (wearer == null) {
						throw new ABSWebServiceException("WRR018");
					}
					// Attaches the customer already loaded above instead of loading it again.
					wearer.setCustomer(cust);

					if (ABSUtil.compareSQLDates(wearer.getDateActive(), currentDate) > 0
							|| ABSUtil.compareSQLDates(wearer.getDateInactive(), currentDate) < 0) {
						throw new ABSWebServiceException("WRR019");
					}

					// Sequence numbers outside 1 to 5, for example 0 or 6, are rejected with
					// WRR024, the same code used when no employment with that number exists.
					if (element.getSequenceNumber() > 5 || element.getSequenceNumber() < 1){
						throw new ABSWebServiceException("WRR024");
					}
					
					/*****************************************************
					 * Retrieve the Wearer Employment
					 *****************************************************/					
					WearerEmployment wearerEmployment = null;
					try {
						// The employment is identified by wearer ID plus the requested sequence
						// number.
						long wearerEmploymentID = HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", 2,
								new String[] { "WEARER_ID", "SEQUENCENUMBER" },
								new Object[] {wearer.getID(), element.getSequenceNumber() });								
						wearerEmployment = new WearerEmployment(wearerEmploymentID);
						pdWearerEmployment.loadJustInfo(wearerEmployment);
					} catch (ExhaustedResultSetException sae) {
						throw new ABSWebServiceException("WRR024");
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					}
					if (wearerEmployment == null){
						throw new ABSWebServiceException("WRR024");
					}
					wearerEmployment.setWearer(wearer);
					
					/*****************************************************
					 * Retrieve the Flag
					 *****************************************************/					
					long flagID = -1;
					// With no flag code, flagID stays -1, which later skips both the work order
					// line update and the unique item flagging.
					String flagFreeText = null;
					String flagAction = "A";
					if (element.isSetFlagCode()){
						flagID = pdFlag.getFlagForFlagGarments(element.getFlagCode());
						// A non-positive ID from the flag lookup is taken as an unknown flag code.
						if (flagID <= 0){
							throw new ABSWebServiceException("WRR037");
						}
						flagFreeText = element.getFreeText();
						// The action defaults to A when a flag code is given without an action.
						flagAction = element.isSetFlagAction() ? element.getFlagAction() : "A";						
					}					
					
					/*****************************************************
					 * for each product-size combination
					 *****************************************************/						
					List<ModificationChange> modificationChangeList = element.getModificationChange();
					if (modificationChangeList != null){
						for (ModificationChange modificationChange : modificationChangeList){
							/*****************************************************
							 * Retrieve the Product
							 *****************************************************/		
							Product product = null;
							try {
								// WRR028 is shared by the product, size and inventory lookups, so
								// the response does not say which of the three failed.
								long productID = HelperService.getIDByCode("PRODUCT","CODE","PRODUCT_ID", modificationChange.getProductCode());
								product = new Product(productID);
								pdProduct.loadInfo(product);
							} catch (ExhaustedResultSetException sae) {
								throw new ABSWebServiceException("WRR028");
							} catch (Exception ex) {
								ExceptionHandlerServer.handleWithLogOnly(ex, "");
							}
							if (product == null){
								throw new ABSWebServiceException("WRR028");
							}
							
							/*****************************************************
							 * Retrieve the Size
							 *****************************************************/		
							SizeDefinition size = null;
							try {
								long sizeID = HelperService.getIDByCode("SIZEDEFINITION","CODE","SIZEDEFINITION_ID", modificationChange.getSizeCode());
								size = new SizeDefinition(sizeID);
								pdSizeDefinition.loadInfo(size);
							} catch (ExhaustedResultSetException sae) {
								throw new ABSWebServiceException("WRR028");
							} catch (Exception ex) {
								ExceptionHandlerServer.handleWithLogOnly(ex, "");
							}
							if (size == null){
								throw new ABSWebServiceException("WRR028");
							}
							
							/*****************************************************
							 * Retrieve the WearerInventory
							 *****************************************************/	
							WearerInventory wearerInventory = null;
							try {
								// The inventory row is identified by product, size and wearer
								// employment together; no row for that triple gives WRR028.
								long wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3,
										new String[] { "PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID"  },
										new Object[] {product.getID(), size.getID(), wearerEmployment.getID() });								
								wearerInventory = new WearerInventory(wearerInventoryID);
								pdWearerInventory.loadInfo(wearerInventory);
							} catch (ExhaustedResultSetException sae) {
								throw new ABSWebServiceException("WRR028");
							} catch (Exception ex) {
								ExceptionHandlerServer.handleWithLogOnly(ex, "");
							}
							if (wearerInventory == null){
								throw new ABSWebServiceException("WRR028");
							}
							
							// Only the inactive date is checked here; a row whose inactive date
							// lies before today gives WRR032, while today itself is still
							// accepted.
							if (ABSUtil.compareSQLDates(wearerInventory.getDateInActive(), currentDate) < 0){
								throw new ABSWebServiceException("WRR032");
							}	
							// processWearerInventoryModification reads the employment, product and
							// size IDs through these links to find outstanding work order lines,
							// so they must be set first.
							wearerInventory.setWearerEmployment(wearerEmployment);
							wearerInventory.setProduct(product);
							wearerInventory.setSizeDefinition(size);
							
							/*****************************************************
							 * for each product-size-modification-modificationgroup combination
							 *****************************************************/		
							boolean atLeastOneModificationNotNull = false;
							// atLeastOneModificationNotNull becomes true only when some entry
							// names a modification code; entries without one are delete requests.
							List<Modification> modificationList = modificationChange.getModification();
							if (modificationList != null){
								for (Modification modification : modificationList){
									long modificationGroupID = -1;
									short seqNumber = 1;
									try {
										modificationGroupID = HelperService.getIDByCode("MODIFICATIONGROUP","CODE","MODIFICATIONGROUP_ID", modification.getModificationGroupCode());
										// The group's sequence number on this product chooses the
										// slot on the inventory row; the long lookup result is
										// cast to short. Example: a group at sequence 3 for the
										// product writes slot 3.
										seqNumber = (short)HelperService.getIDByCode("PRODUCTMODIFICATIONGROUP", "SEQUENCENUMBER", 2,
												new String[] { "PRODUCT_ID", "MODIFICATIONGROUP_ID"  },
												new Object[] {product.getID(), modificationGroupID });								
									} catch (ExhaustedResultSetException sae) {
										throw new ABSWebServiceException("PRD004");
									} catch (Exception ex) {
										ExceptionHandlerServer.handleWithLogOnly(ex, "");
									}
									// A group lookup that failed with an exception other than an
									// empty result leaves -1 and is reported as PRD004 here.
									if (modificationGroupID <= 0){
										throw new ABSWebServiceException("PRD004");
									}
									
									obvatia.bl.product.Modification absModification = null;
									// Without a modification code, absModification stays null and
									// the helper deletes the slot.
									if (modification.isSetModificationCode()){
										long modificationID = -1;
										try {
											modificationID = HelperService.getIDByCode("MODIFICATION","CODE","MODIFICATION_ID", modification.getModificationCode());											
										} catch (ExhaustedResultSetException sae) {
											throw new ABSWebServiceException("PRD005");
										} catch (Exception ex) {
											ExceptionHandlerServer.handleWithLogOnly(ex, "");
										}
										if (modificationID <= 0){
											throw new ABSWebServiceException("PRD005");
										}										
										// The modification must belong to the group named in the
										// same entry, otherwise PRD006.
										if (!pdModification.existsModificationCodeInModificationGroup(modificationGroupID, modificationID)){
											throw new ABSWebServiceException("PRD006");
										}
										absModification = new obvatia.bl.product.Modification(modificationID);
										pdModification.loadInfo(absModification);
										// Uses <= 0, so a modification whose inactive date is
										// today is already rejected with WRR050, unlike the wearer
										// and inventory checks, which accept an inactive date
										// equal to today.
										if (ABSUtil.compareSQLDates(absModification.getDateInactive(), currentDate) <= 0){
											throw new ABSWebServiceException("WRR050");
										}
										atLeastOneModificationNotNull = true;
									}
									// Called for every entry, including those without a
									// modification code, so a slot can be cleared.
									processWearerInventoryModification(wearerInventory, seqNumber, absModification, flagID, flagFreeText, flagAction);									
								}
							}

							/*****************************************************
							 * Flag all the UniqueItems that correspond to the 
							 * given wearerInventoryID
							 *****************************************************/	
							if (flagID > 0 && atLeastOneModificationNotNull){
								// Runs once per inventory row after all its entries, and only if a
								// flag was given and at least one entry set a modification; a
								// change made only of deletions flags nothing.
								ArrayList<Long> uniqueItemIDs = pdUniqueItem.getAllUniqueItemIDsPerWearerInventory(wearerInventory.getID());
								if (uniqueItemIDs != null){
									// One date shared by all items flagged for this inventory row.
									Date sysDate = new Date(System.currentTimeMillis());
									for (long uniqueItemID : uniqueItemIDs){
										flagGarmentsWebService.flagOneItem(uniqueItemID, flagID, flagAction, sysDate, flagFreeText);										
									}
								}
							}
						}
					}					
				}
			}

		} catch (ABSWebServiceException we) {
			// send appropriate message back
			codeError = we.getMessage();
			// Carries the service error code and its extra text into the response; the rollback
			// also undoes changes already made for earlier elements in this call.
			codeAdittion = we.getAditionalErrorMessage();
			returnCode = "ERROR";
			Transaction.rollback();
		} catch (Exception e) {
			// Unexpected exceptions get the generic code Error with their message appended, are
			// logged, and roll back like service errors.
			codeError = "Error";
			codeAdittion = " Error in processing " + e.getMessage();
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(e, "Error !error : "
					+ e.getMessage());
			Transaction.rollback();
		} finally {
			// Runs on success and failure alike; an exception while writing the log or response is
			// only logged, so the method still returns normally.
			try {
				setWebServiceLogAndMessageResponse(header, codeError,
						codeAdittion, returnCode, null);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		return response;
	}

	/**
	 * Creates, updates or deletes the modification held in one sequence slot of a wearer inventory
	 * row, choosing by whether absModification is null and whether the slot already has an entry.
	 * When flagID is positive and a modification was set, the same modification is also written
	 * into that slot on each outstanding work order line for the row's employment, product and
	 * size. Expects the inventory row to already carry its employment, product and size objects.
	 */
	private void processWearerInventoryModification(WearerInventory wearerInventory, short sequenceNumber, obvatia.bl.product.Modification absModification, 
			long flagID, String flagFreeText, String flagAction) throws ServerArchipelException, ABSWebServiceException{
		
		// The existing entry for this row and slot, or null when there is none; this decides
		// between update and create.
		WearerInventoryModification dbWI = pdWearerInventory.getUniqueWearerInventoryModification(wearerInventory.getID(), sequenceNumber);
		// Delete requests return here, so work order lines keep their modification even when a
		// flag is given.
		if (absModification == null){		// delete request
			if (dbWI != null){
				pdWearerInventory.deleteWearerInventoryModification(wearerInventory.getID(), sequenceNumber);
			}
			return;
		} else if (dbWI != null){	// update request
			pdWearerInventory.updateWearerInventoryModification(wearerInventory.getID(), sequenceNumber, absModification.getID());
		} else {					// create request
			pdWearerInventory.createWearerInventoryModification(wearerInventory.getID(), sequenceNumber, absModification.getID());			
		}
		
		// Without a flag only the inventory row is changed; work order lines stay as they are.
		if (flagID <= 0){			// no flag given, nothing more to do
			return;
		}

		/*****************************************************
		 * Apply the modification to the outstanding work order lines
		 * of this wearer employment and product-size
		 *****************************************************/	
		ArrayList<Long> workOrderLineIDs = pdWorkOrderLine.getOtstandingWorkOrderLineIDs(
				wearerInventory.getWearerEmployment().getID(), wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID());
		if (workOrderLineIDs != null){
			for (long workOrderLineID : workOrderLineIDs){
				// Each work order line is handled like the inventory row: update the slot if an
				// entry exists, otherwise create it; nothing is deleted here.
				WorkOrderLineModification dbWOL = pdWorkOrderLine.getUniqueWorkOrderLineModification(workOrderLineID, sequenceNumber);				
				if (dbWOL != null){	// update request
					pdWorkOrderLine.updateWorkOrderLineModification(workOrderLineID, sequenceNumber, absModification.getID());
				}else {					// create request
					pdWorkOrderLine.createWorkOrderLineModification(workOrderLineID, sequenceNumber, absModification.getID());
				}				
			}
		}
	}
}
