/*
 * Generates garment work orders for wearer employments and persists them together with their
 * lines, emblems, budget transactions and stock reservations. The public entry points
 * (generateWorkOrders and the web variants) load the business unit, employment and inventories.
 * They split the inventories into groups that share an employment and a processing stockroom, and
 * hand each group to generateWorkOrdersOnTransProcess, which locks the business unit's work-order
 * sequence and walks the wearer's employments. For each employment, or each inventory line when
 * per-line creation is requested, generateFillAndProcessWorkOrder builds one order header, derives
 * its status, dates, route, lines and quantities, checks the wearer budget, creates the order and
 * reserves stock. Module flags and settings read in initialize are shared by every later call, and
 * each group's first error text and its orders are merged into one WorkOrderGenerationResult.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.ImportPDAGarmentOrdering;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantService;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerInternetOptions;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWEBUserCustomer;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.IPDEmblemTemplate;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerBudgetTransaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.garment.IPDWorkOrderReferenceCustomer;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.OutOfServiceException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * It provides functionalities related to work order generation.
 */
@Service
@Scope("prototype")
public class WorkOrderGenerator implements MethodObject {
    /**
     * Message bundle in the session's language, built in initialize; every progress line and error
     * text below is looked up in it, so it must exist before any generation method runs.
     */
    private transient ABSResourceBundle res;
    
    /**
     * Session that is current when the bean is constructed; its business unit and plant drive the
     * module checks, the setting lookups, plant departments and the fallback business unit in
     * every method.
     */
    private Session session;
    /**
     * Supplies the two work-order statuses and the needed date used when the caller gives no
     * requested date.
     */
    private DeliveryService deliveryService;
    /**
     * Only used to find the highest-priority stockroom of the order's business unit when neither
     * central stock nor a customer ordering stockroom applies.
     */
    private StockRoomService stockRoomService;
    
    /**
     * Data-access objects; the calls below pass an entity and then read the fields of that same
     * entity, so each load or loadInfo call fills the object it is given.
     */
    private IPDCustomer pdCustomer;
    private IPDWorkOrder pdWorkOrder;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDWearerInventory pdWearerInventory;
    private IPDWearer pdWearer;
    private IPDReasonCode pdReasonCode;
    private IPDEmblemTemplate pdEmblemTemplate;
    private IPDProductListPerCustomer pdPLPC;
    private IPDQualityGrade pdQualityGrade;
    private IPDWearerBudgetTransaction pdWearerBudgetTransaction;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDPlant pdPlant;
    private IPDStockRoom pdStockRoom;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDPlantProductSettings pdPlantProductSettings;
    private IPDCustomerInternetOptions pdCustomerInternetOptions;
    private IPDWorkOrderLine pdWorkOrderLine;    
    private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    private IPDWorkOrderReferenceCustomer pdWorkOrderReferenceCustomer;
    private IPDWEBUserCustomer pdWEBUserCustomer;
    private IPDDepartment pdDepartment;
    
    /**
     * WEARERGARMENTSBUDGET module flag; it is only a precondition, since each generation also
     * needs the customer's own budget flag before budgets are checked.
     */
    private boolean hasWearerGarmentBudgetModule = false;
    /**
     * Set from the DIALOGS lookup for code "Wearer" and copied onto every order created without a
     * web user and with an origin other than 3 and 4.
     */
    long dialogID;
    /**
     * When set, progress for generateWorkOrders goes through a logging progress proxy tagged with
     * this value; it is read when the proxy is created, so it must be set before the call.
     */
    private String doLogFor = null;
    /**
     * DEFAULTSTARTRENT setting, used as the start-rent mode for web-originated orders whose
     * deliverFrom is positive; it stays 0 if the setting cannot be read.
     */
    int defaultStartRentSysSetting;
    /**
     * WORKORDERRESERVATION setting; values 1 and 3 let an order start in the "10" status instead
     * of "05", for example when a reservation is requested.
     */
    int workOrderReservation;
    /**
     * DEFAULTWORKORDERDELFROM setting, copied into deliverFrom when a web or origin-4 order
     * arrives with deliverFrom 0; falls back to 0 silently.
     */
    int defaultWOdelFrom;
    /**
     * CENTRALSTOCK module flag; it switches on grouping by processing stockroom, stockroom
     * assignment from the passed ID and disables auto-approval of web orders.
     */
    boolean hasCentralStock;
    /**
     * BATCHJOB module flag; when set, non-web orders take the customer's plant department instead
     * of the session default.
     */
    boolean hasBatchJob;
    /**
     * EXTENDEDCUSTOMERSERVICE module flag; with a new-status order it enables per-line expected
     * delivery and internal shipping dates.
     */
    boolean hasEXTENDEDCUSTOMERSERVICE;
    /**
     * ADVANCEDPURCHASING module flag; with deliverFrom 1 and a reservation request, lines go
     * through back-order processing instead of a stock reservation.
     */
    boolean hasADVANCEDPURCHASING;
    /**
     * FIXEDWOREFERENCE module flag; together with extended customer service it pushes the order's
     * expected complete date onto the customer reference record.
     */
    boolean hasFIXEDWOREFERENCE;
    /**
     * CREATEWORKORDERPERINVENT setting; read only by the web path, where it makes one order per
     * inventory line instead of one per employment.
     */
    boolean settingWoPerInventory;

    /**
     * Captures the session now because initialize and every later method read the business unit,
     * plant and language from it.
     */
    public WorkOrderGenerator() {
        session = AppServer.getCurrentSession();
    }

    /**
     * Runs once per bean instance after construction (prototype scope gives each injection point
     * its own instance). Each module check and setting read has its own try block, so a failure
     * leaves only that field at false or 0 and is logged; the language lookup and bundle creation
     * are not protected.
     */
    @PostConstruct
    private void initialize() {
    	System.out.println("\t\t\tWorkOrderGenerator\tWorkOrderGenerator");
        // The bundle locale combines the lowercased session language with the JVM's default
        // country; a session language "NL" on a JVM whose default country is "BE" gives nl_BE.
        String languageCode = session.getCurrentLanguage().getCode();
        Locale defaultLocale = Locale.getDefault();
        String country = defaultLocale.getCountry();
        languageCode = languageCode.toLowerCase();
        res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(languageCode, country));
        // Reset before the check so that an exception in hasModule leaves the flag off for this
        // instance.
        hasWearerGarmentBudgetModule = false;
        try {
            hasWearerGarmentBudgetModule = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "WEARERGARMENTSBUDGET");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error initializing work order generator !");
        }
        
        try {
			// On failure the field keeps Java's default 0 and only a localized log line is
			// written.
			defaultStartRentSysSetting = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DEFAULTSTARTRENT");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "DEFAULTSTARTRENT"+ ".");
		}
        
        try {
			workOrderReservation = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "WORKORDERRESERVATION");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "WORKORDERRESERVATION"+ ".");
		}
        
        try {
			// Unlike the other settings, a failure here is not logged; deliverFrom 0 orders then
			// keep deliverFrom 0.
			defaultWOdelFrom = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DEFAULTWORKORDERDELFROM");
		}
		catch(Exception ex){
			defaultWOdelFrom = 0;
		}
        
        try{
            hasCentralStock = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
        }
        catch (Exception ex){
            hasCentralStock = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        
        try{
            hasBatchJob = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "BATCHJOB");
        }
        catch (Exception ex){
            hasBatchJob = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        
        try{
            hasEXTENDEDCUSTOMERSERVICE = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "EXTENDEDCUSTOMERSERVICE");
        }
        catch (Exception ex){
            hasEXTENDEDCUSTOMERSERVICE = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        
        try{
            hasADVANCEDPURCHASING = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");
        }
        catch (Exception ex){
            hasADVANCEDPURCHASING = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        
        try{
            hasFIXEDWOREFERENCE = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "FIXEDWOREFERENCE");
        }
        catch (Exception ex){
            hasFIXEDWOREFERENCE = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        try{
            // Uses the boolean setting lookup; any failure turns per-inventory creation off.
            settingWoPerInventory = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "CREATEWORKORDERPERINVENT");
        }
        catch(Exception ex){
            settingWoPerInventory = false;
            ExceptionHandler.handleWithLogOnly(ex, "");
        }
    }
    
    /**
     * Generates Work Order and Work Order Lines for all wearers 
     * belonging to a customer for a particular BU
     * 
     * @param pl
     * @param wearer
     * @param customerReference
     * @param orderedByCustomerDate
     * @param requestedDate
     * @param reasonCode
     * @param deliverFrom
     * @param fromCustomerOwnedStock
     * @param fromCustomerRelatedStock
     * @param allowPhasedDelivery
     * @param reasonCodeFreeOfCharge
     * @param makeReservation
     * @param onlyProductID
     * @param onlyMaxInv
     * @param remark
     * @param startRent
     * @param startRentDate
     * @param wearerInventories
     * @param opportunity
     * @return 
     * @throws ServerArchipelException 
     */
    public WorkOrderGenerationResult generateWorkOrders(CallbackObject pl, Wearer wearer, String customerReference, 
                                     Date orderedByCustomerDate, Date requestedDate, ReasonCode reasonCode, 
                                     int deliverFrom, boolean fromCustomerOwnedStock, boolean fromCustomerRelatedStock, 
                                     boolean allowPhasedDelivery, ReasonCode reasonCodeFreeOfCharge, 
                                     boolean makeReservation, long onlyProductID, int onlyMaxInv, 
                                     String remark, int startRent, 
                                     Date startRentDate, List<WearerInventory> wearerInventories, 
                                     long processingStockRoomID, boolean workOrderExpress, long priorityID, 
                                     long workOrderReferenceNumberID, long businessUnitID, 
                                     String opportunity, long lexpectedDate,
                                     boolean createWoPerInventoryLine,
                                     ImportPDAGarmentOrdering importPDAGarmentOrdering) throws ServerArchipelException 
    {   
        //load BusinessUnit info
    	BusinessUnit businessUnit = businessUnitID > 0 ? new BusinessUnit(businessUnitID) : null;
    	
    	// A positive businessUnitID selects that unit and loads it so its plant is available; zero
    	// or a negative ID leaves it null and the session's current business unit is used instead.
    	if(businessUnit != null) {
    		pdBusinessUnit.loadInfo(businessUnit);
    	}
    	
        // Passes bTransCommit true, so each group commits or rolls back its own transaction; a
        // null or empty inventory list means every employment of the wearer is generated.
        WorkOrderGenerationResult workOrderGenerationResult = generateWorkOrdersOnTrans(pl, true, wearer, customerReference, 
                                                                                 orderedByCustomerDate, requestedDate, reasonCode, 
                                                                                 deliverFrom, fromCustomerOwnedStock, fromCustomerRelatedStock, 
                                                                                 allowPhasedDelivery, reasonCodeFreeOfCharge, 
                                                                                 makeReservation, onlyProductID, onlyMaxInv, 
                                                                                 remark, 
                                                                                 // businessUnit could be null
                                                                                 ((businessUnit != null) ? businessUnit : session.getCurrentBusinessUnit()),  
                                                                                 startRent, startRentDate, wearerInventories, 
                                                                                 processingStockRoomID, workOrderExpress, 
                                                                                 priorityID, workOrderReferenceNumberID, 
                                                                                 lexpectedDate, createWoPerInventoryLine, importPDAGarmentOrdering);
        // The opportunity text is written onto the merged list of all groups' orders, after they
        // have been committed.
        pdWorkOrder.updateOpportunity(workOrderGenerationResult.getWorkOrderList(), opportunity);
        
        return workOrderGenerationResult;
    }
       
    /**
     * call for each wearerInventory, the records which support the same workOrder
     * */

    private WorkOrderGenerationResult generateWorkOrdersOnTrans(CallbackObject pl, boolean bTransCommit, Wearer wearer, 
                                                     String customerReference, Date orderedByCustomerDate, 
                                                     Date requestedDate, ReasonCode reasonCode, 
                                                     int deliverFrom, boolean fromCustomerOwnedStock, boolean fromCustomerRelatedStock, 
                                                     boolean allowPhasedDelivery, ReasonCode reasonCodeFreeOfCharge, 
                                                     boolean makeReservation, long onlyProductID, int onlyMaxInv, 
                                                     String remark, BusinessUnit businessUnit, int startRent, Date startRentDate, 
                                                     List<WearerInventory> wearerInventories, long processingStockRoomID, 
                                                     boolean workOrderExpress, long priorityID, long workOrderReferenceNumberID, 
                                                     long lexpectedDate, boolean createWoPerInventoryLine,
                                                     ImportPDAGarmentOrdering importPDAGarmentOrdering) throws ServerArchipelException {
        // Splits the caller's inventories into groups and calls the per-group overload once per
        // group, always with origin 1, no web user and detCustForStock false; results are merged
        // at the end.
        ProxyCallbackProgressListener proxyPL = null;
        long processingStockRoomWiID = processingStockRoomID;
        boolean fixedStockRoom = false;
        boolean expressOrder = workOrderExpress;
        List<WorkOrderGenerationResult> workOrderGenerationResultList = new ArrayList<WorkOrderGenerationResult>();
        try {
            if (pl != null) {
                // Without a callback there is no proxy, and every progress message below is
                // skipped through the null checks.
                proxyPL = getDoLogFor() == null ? new ProxyCallbackProgressListener(pl) : new ProxyCallbackProgressListenerWithLogger(pl, getDoLogFor(), "GenerateWorkOrder", session);
            }
            if (proxyPL != null) {
                // startProcess here is paired with endProcess in the finally block, so the
                // listener is closed even when a group throws.
                proxyPL.startProcess();
            }
            // Non-empty list: inventories are grouped after sorting; a new group starts when the
            // employment ID changes or, with central stock, when the processing stockroom, its
            // fixed flag or the express flag differs from the previous item.
            if ((wearerInventories != null) && (wearerInventories.size()>0)){
            	// Sorting reorders the caller's own list by wearer number, then employment ID, so
            	// that items of one employment are adjacent and each employment forms one
            	// contiguous group.
            	Collections.sort(wearerInventories, new MyWearerInventoriesComparator());
                Iterator<WearerInventory> it = wearerInventories.iterator();
                ArrayList<WearerInventory> wearerInvSameEmployment = null;
                WearerInventory wi = null;
                // -1 marks "no previous item", so the first inventory never closes a group and
                // only starts one.
                long wempID = -1;
                boolean newStock = false;
                while(it.hasNext()){
                    wi = it.next();
                    // newStock is only recomputed for items whose work order carries a processing
                    // stockroom; for other items the previous value is kept.
                    if (hasCentralStock && (wi.getWorkOrder() != null) && (wi.getWorkOrder().getProcessingStockRoom() != null)){
                        // Compares against the values tracked from the previous item; with items A
                        // (employment 7, stockroom 3) and B (employment 7, stockroom 5), B sets
                        // newStock and the group [A] is generated before B starts a new one.
                        if ((wempID != -1) && ((processingStockRoomWiID != wi.getWorkOrder().getProcessingStockRoom().getID()) || (fixedStockRoom != wi.getWorkOrder().getProcessingStockRoom().isFixedStockroom()) || (expressOrder != wi.getWorkOrder().isExpressOrder()))){
                            newStock = true;
                        }
                        else{
                            newStock = false;
                        }
                    }
                    if ((wempID != -1) && ((wempID != wi.getWearerEmployment().getID()) || newStock)){
                    // The callee can remove matched entries from the group list while reconciling
                    // it with the employment; it finishes before the list is cleared and reused
                    // below.
                    WorkOrderGenerationResult list = generateWorkOrdersOnTrans(proxyPL, bTransCommit, wearer, customerReference, orderedByCustomerDate, requestedDate, reasonCode, deliverFrom, fromCustomerOwnedStock, fromCustomerRelatedStock, allowPhasedDelivery, reasonCodeFreeOfCharge, makeReservation, onlyProductID, onlyMaxInv, remark, businessUnit, startRent, startRentDate, null, wearerInvSameEmployment, 1, false, processingStockRoomWiID, expressOrder, priorityID, workOrderReferenceNumberID, lexpectedDate, createWoPerInventoryLine, importPDAGarmentOrdering);
                    if(list!=null) {
                    workOrderGenerationResultList.add(list);
                    }
                  // The tracked employment, stockroom, fixed flag and express flag now come from
                  // the item that opens the new group; without a work-order stockroom the caller's
                  // processingStockRoomID is used and both flags fall back to false.
                  wempID = wi.getWearerEmployment().getID();
                    processingStockRoomWiID = ((wi.getWorkOrder() != null) && (wi.getWorkOrder().getProcessingStockRoom() != null)) ? wi.getWorkOrder().getProcessingStockRoom().getID() : processingStockRoomID;
                     fixedStockRoom = ((wi.getWorkOrder() != null) && (wi.getWorkOrder().getProcessingStockRoom() != null)) ? wi.getWorkOrder().getProcessingStockRoom().isFixedStockroom() : false;
                     expressOrder = (wi.getWorkOrder() != null) ? wi.getWorkOrder().isExpressOrder() : false;
                        // Cannot be null here: wempID is only different from -1 after the else
                        // branch has created the list.
                        wearerInvSameEmployment.clear();
                        wearerInvSameEmployment.add(wi);
                    } else {
                        wempID = wi.getWearerEmployment().getID();
                        if (wearerInvSameEmployment == null){
                            wearerInvSameEmployment = new ArrayList<WearerInventory>();
                        }
                        wearerInvSameEmployment.add(wi);
                        processingStockRoomWiID = ((wi.getWorkOrder() != null) && (wi.getWorkOrder().getProcessingStockRoom() != null)) ? wi.getWorkOrder().getProcessingStockRoom().getID() : processingStockRoomID;
                        fixedStockRoom = ((wi.getWorkOrder() != null) && (wi.getWorkOrder().getProcessingStockRoom() != null)) ? wi.getWorkOrder().getProcessingStockRoom().isFixedStockroom() : false;
                        expressOrder = (wi.getWorkOrder() != null) ? wi.getWorkOrder().isExpressOrder() : false;
                    }
                }
                // Generates the trailing group, which the loop never flushes because flushing only
                // happens when a following item differs.
                WorkOrderGenerationResult workOrderGenerationResult = null;
                if ((wearerInvSameEmployment != null) && (wearerInvSameEmployment.size() >0 )){
                    workOrderGenerationResult = generateWorkOrdersOnTrans(proxyPL, bTransCommit, wearer, customerReference, orderedByCustomerDate, requestedDate, reasonCode, deliverFrom, fromCustomerOwnedStock, fromCustomerRelatedStock, allowPhasedDelivery, reasonCodeFreeOfCharge, makeReservation, onlyProductID, onlyMaxInv, remark, businessUnit, startRent, startRentDate, null, wearerInvSameEmployment, 1, false, processingStockRoomWiID, expressOrder, priorityID, workOrderReferenceNumberID, lexpectedDate, createWoPerInventoryLine, importPDAGarmentOrdering);
                    workOrderGenerationResultList.add(workOrderGenerationResult);
                }
               
                if (workOrderGenerationResult!=null) {  
	                if(proxyPL != null) {
	                	// The count reported is that of the final group only, not of all groups
	                	// combined.
	                	proxyPL.setMessage(res.getString("msgThere_are")+ " " +workOrderGenerationResult.getWorkOrderList().size()+ " " + res.getString("msgwork_orders_generated"));
	                }
                }
                
            } else {
                // Null or empty list: one call with that list, so the callee loads the wearer and
                // generates for all its employments.
                WorkOrderGenerationResult workOrderGenerationResult = generateWorkOrdersOnTrans(proxyPL, bTransCommit, wearer, customerReference,  
                                                         orderedByCustomerDate, requestedDate, reasonCode, 
                                                         deliverFrom, fromCustomerOwnedStock, fromCustomerRelatedStock, 
                                                         allowPhasedDelivery, reasonCodeFreeOfCharge, makeReservation, onlyProductID, 
                                                         onlyMaxInv, remark, businessUnit, startRent, startRentDate, null, wearerInventories, 1, false, 
                                                         processingStockRoomWiID, expressOrder, priorityID, workOrderReferenceNumberID, lexpectedDate,
                                                         createWoPerInventoryLine, importPDAGarmentOrdering);
                
                if (workOrderGenerationResult!=null && proxyPL != null) {
                	proxyPL.setMessage(res.getString("msgThere_are") + " " + workOrderGenerationResult.getWorkOrderList().size() + " " + res.getString("msgwork_orders_generated"));
                }
                
                workOrderGenerationResultList.add(workOrderGenerationResult);
            }
        } finally {
            if (proxyPL != null){
                // endProcess receives the session, which the logging proxy variant also got at
                // construction.
                proxyPL.endProcess(session);
            }
        }
        
        //result
        StringBuilder errorMessage = new StringBuilder();
        List<WorkOrder> workOrderList = new ArrayList<WorkOrder>();
        
        // Error texts are concatenated in group order with no separator, for example "A" and "B"
        // become "AB"; orders are appended in the same order.
        for(WorkOrderGenerationResult workOrderGenerationRecord : workOrderGenerationResultList) {
        	if (workOrderGenerationRecord.getErrorMessage() != null) {
        		errorMessage.append(workOrderGenerationRecord.getErrorMessage());
        	}
        	workOrderList.addAll(workOrderGenerationRecord.getWorkOrderList());
        }
        
        return new WorkOrderGenerationResult(errorMessage.toString(), workOrderList);
    }
    
	private WorkOrderGenerationResult generateWorkOrdersOnTrans(ProxyCallbackProgressListener proxyPL, 
            boolean bTransCommit, Wearer wearer, String customerReference, Date orderedByCustomerDate, Date requestedDate,
            ReasonCode reasonCode, int deliverFrom, boolean fromCustomerOwnedStock, boolean fromCustomerRelatedStock, boolean allowPhasedDelivery,
            ReasonCode reasonCodeFreeOfCharge, boolean makeReservation, long onlyProductID, int onlyMaxInv, String remark, BusinessUnit businessUnit,
            int startRent, Date startRentDate, String webUserLoginName, List<WearerInventory> wearerInventories, int origin, boolean detCustForStock,
            long processingStockRoomID, boolean workOrderExpress, long priorityID, long workOrderReferenceNumberID, long lexpectedDate, boolean createWoPerInventoryLine,
            ImportPDAGarmentOrdering importPDAGarmentOrdering) throws ServerArchipelException {
		// Adapter for the non-web paths: wearer-web module off, not started from the wearer portal
		// and web user ID -1.
		return generateWorkOrdersOnTransProcess(proxyPL, bTransCommit, wearer, customerReference, orderedByCustomerDate, requestedDate, reasonCode, 
				deliverFrom, fromCustomerOwnedStock, fromCustomerRelatedStock, allowPhasedDelivery, reasonCodeFreeOfCharge, makeReservation, 
				onlyProductID, onlyMaxInv, remark, businessUnit, startRent, startRentDate, webUserLoginName, wearerInventories, origin, 
				detCustForStock, processingStockRoomID, workOrderExpress, priorityID, workOrderReferenceNumberID, lexpectedDate, createWoPerInventoryLine, false, false, -1, importPDAGarmentOrdering);
	}

    /**
     * Generates the work orders for the employments of the wearer and
     * returns the error message together with the generated work order list.
     */
	private WorkOrderGenerationResult generateWorkOrdersOnTransProcess(ProxyCallbackProgressListener proxyPL, boolean bTransCommit, Wearer wearer, 
            String customerReference, Date orderedByCustomerDate, Date requestedDate, ReasonCode reasonCode, 
            int deliverFrom, boolean fromCustomerOwnedStock, boolean fromCustomerRelatedStock, boolean allowPhasedDelivery,
            ReasonCode reasonCodeFreeOfCharge, boolean makeReservation, long onlyProductID, int onlyMaxInv, String remark, BusinessUnit businessUnit,
            int startRent, Date startRentDate, String webUserLoginName, List<WearerInventory> wearerInventories, int origin, boolean detCustForStock,
            long processingStockRoomID, boolean workOrderExpress, long priorityID, long workOrderReferenceNumberID, long lexpectedDate, boolean createWoPerInventoryLine,
            boolean hasModuleWearerWeb, boolean isStartedFromWearerPortal, long webUserId,
            ImportPDAGarmentOrdering importPDAGarmentOrdering)
    throws ServerArchipelException {
        // Keeps only the first error found; every later assignment is guarded by a null check, and
        // the value is passed into each fill call so it is not overwritten there either.
        String errorMessage = null;
        WorkOrderGenerationResult workOrderGenerationResult = new WorkOrderGenerationResult();
        boolean hasBKLINTERNETMAINORDERS = false;
        try {
            // The main-order override in generateFillAndProcessWorkOrder needs this module,
            // ACTIVATEMAINORDER equal to 1 and a reason code flagged for main orders, all three at
            // once.
            hasBKLINTERNETMAINORDERS = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "BKLINTERNETMAINORDERS");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        int ssACTIVATEMAINORDER = 0;
        try{
        	// Read from the passed business unit's plant, before the plant is loaded below; a
        	// failure leaves the setting at 0 and disables the main-order override.
        	ssACTIVATEMAINORDER = AppServer.getInstance().getIntSettingValue(businessUnit.getPlant(), "ACTIVATEMAINORDER");
        } catch(Exception ex){
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
		
        try {
			// Locks the business unit's SEQ_WORKORDER sequence for the whole generation; the
			// finally block unlocks it on every exit, including the early return for a missing "*"
			// size definition.
			PlantService.lockBUSequence(businessUnit, "SEQ_WORKORDER");
		
			long sizeDefinitionStarId = 0;
			try {
				// The "*" size definition ID is the fallback size used when no product-list entry
				// exists for an inventory's exact size; the early return below still passes
				// through the finally block, which commits when bTransCommit is set and unlocks.
				sizeDefinitionStarId = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
			} catch (Exception e) {
				if(proxyPL != null) {
					proxyPL.setMessage(res.getString(" proxyPL_Message52"));
				}
				ExceptionHandlerServer.handleWithLogOnly(e, "Generate Work Order ");
				writeInLogPDA(" Generate Work order : error when read size def star! ", importPDAGarmentOrdering);
				// when not found size def star, the work order could not be created
                workOrderGenerationResult.setErrorMessage(res.getString("msg_web_generatewo4") + " " +res.getString("msg_web_generatewo3"));
				return workOrderGenerationResult;
			}
		
			int sysSettingSwingSwitMethod = 0; 
			try {
				// Loads the plant on demand because the setting lookups here and the route
				// calculation later dereference businessUnit.getPlant().
				if (businessUnit.getPlant() == null) {
					pdBusinessUnit.loadInfo(businessUnit);
					pdPlant.loadInfo(businessUnit.getPlant());    
				}
				// SWINGSUITMETHOD; the value 1 disables splitting a first issue into two orders,
				// and a read failure leaves 0, which allows the split.
				sysSettingSwingSwitMethod = AppServer.getInstance().getIntSettingValue(businessUnit.getPlant(), "SWINGSUITMETHOD");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Generate Work Order");
				writeInLogPDA("Generate Work order : error when read System Setting SwingSwitMethod! " + e.getMessage(), importPDAGarmentOrdering);
			}
		
			//load necessary info
			Customer customer = null;
			// True when the caller supplied inventories; the employment is then loaded once here
			// and not reloaded in the employment loop.
			boolean multipleWO = false;
			boolean useWearerGarmentsBudget = hasWearerGarmentBudgetModule;
			boolean fixedStockRoom = false;
			// -1 means "no stockroom taken from the inventories"; it is replaced from the first
			// inventory's work order only with central stock.
			long processingStockRoom = -1;			
		   
			// Without inventories the wearer and its customer are loaded, and the employments
			// iterated later are those the loaded wearer carries.
			if(wearerInventories == null || wearerInventories.isEmpty()) {
				pdWearer.load(wearer);
				customer = wearer.getCustomer();
				pdCustomer.loadInfo(customer);
			} else{
				writeInLogPDA( "Generate Work order : load info needed for generation", importPDAGarmentOrdering);
				multipleWO = true;
		
				// Every inventory of a group belongs to one employment, because the callers split
				// groups on employment or call per employment, so the first item decides
				// employment and stockroom.
				WearerInventory wi = wearerInventories.get(0);
		
				if (hasCentralStock && (wi.getWorkOrder() != null) && (wi.getWorkOrder().getProcessingStockRoom() != null)){
					fixedStockRoom = wi.getWorkOrder().getProcessingStockRoom().isFixedStockroom();
					processingStockRoom = wi.getWorkOrder().getProcessingStockRoom().getID();
				}
		
				WearerEmployment we = wi.getWearerEmployment();
				// A negative ID marks an employment that is not yet stored; it is matched by
				// sequence number among the wearer's employments and that one is loaded; with no
				// match the original object is used unchanged.
				if (we.getID() < 0){
					List<WearerEmployment> wempl = we.getWearer().getWearerEmployments();
					if (wempl != null){
						for(int j = 0; j < wempl.size(); j++){
							if(wempl.get(j).getSequenceNumber() == we.getSequenceNumber()){
								pdWearerEmployment.load(wempl.get(j));
								we = wempl.get(j);
								break;
							}
						}
					}
				} else {
					pdWearerEmployment.load(we);
				}
		
				pdWearer.load(we.getWearer());
		
				// Keeps the caller's inactive-modification policy because the wearer object is
				// replaced by the employment's wearer; with no wearer passed it defaults to 1,
				// which keeps inactive modifications and reports them.
				short allowInactiveModifications = wearer != null ? wearer.getAllowInactiveModifications() : 1;
		
				wearer = we.getWearer();
		
				wearer.setAllowInactiveModifications(allowInactiveModifications);
		
				customer = we.getWearer().getCustomer();
				pdCustomer.loadInfo(customer);
		
				WearerInventory wi2 = null;
				boolean found = false;
		
				// Reconciles the employment's inventories with the requested ones: an employment
				// inventory stays only if a remaining request has the same ID or a negative ID,
				// and each request is consumed once. Example: employment has 10, 11, 12 and the
				// request is [11]; 10 is removed, 11 stays and consumes the request, 12 finds
				// nothing left and is removed.
				if (we.getWearerInventories() != null && ! (we.getWearerInventories().isEmpty())){
					Iterator<WearerInventory> itwe = we.getWearerInventories().iterator();
					Iterator<WearerInventory> itwi;
		
					while(itwe.hasNext()){
						wi = itwe.next();
						itwi = wearerInventories.iterator();
						found = false;
						while(itwi.hasNext() && !found){ 
							wi2 = itwi.next();
							if ((wi2.getID() == wi.getID()) || (wi2.getID() < 0)){
								found = true;
								itwi.remove();
								writeInLogPDA( "Generate Work order : delete wearer inventory which wo should not be generated", importPDAGarmentOrdering);
							}
						}
						if (!found){
							itwe.remove();
							writeInLogPDA( "Generate Work order : delete wearer inventory which wo should not be generated", importPDAGarmentOrdering);
						}
					}
		
					// Replaces the wearer's employments with this single employment, so the loop
					// below generates only for it.
					List<WearerEmployment> empl = new ArrayList<WearerEmployment>(); 
					empl.add(we);
					wearer.setWearerEmployments((ArrayList) empl);
				}
			}
		
			// Only web-user orders of internet-ordering customers load the internet options, keyed
			// by the customer ID; when none are stored the empty options object stays attached.
			if ((webUserLoginName !=null) && (!webUserLoginName.isEmpty()) && customer.isInternetOrdering() ){
				CustomerInternetOptions cio = new CustomerInternetOptions();
				cio.setID(customer.getID());
				customer.setCustomerInternetOptions(cio);
				try{
					pdCustomerInternetOptions.loadInfo(customer.getCustomerInternetOptions(), false);
				}
				catch(NoDataFoundException ndfe){}
		
			}
		
			// Both the module and the customer's own flag must be on before budgets are checked or
			// budget transactions are built.
			useWearerGarmentsBudget = useWearerGarmentsBudget && customer.isWearerGarmentsBudget();
		
			// Each of the customer's grade references is filled only when it is set.
			if (customer.getFirstDaysGrade() != null){
				pdQualityGrade.loadInfo(customer.getFirstDaysGrade());
			}
		
			if (customer.getFirstIssueGrade()!=null){
				pdQualityGrade.loadInfo(customer.getFirstIssueGrade());
			}
		
			if (customer.getQualityGrade()!=null){
				pdQualityGrade.loadInfo(customer.getQualityGrade());
			} 
		
			if(proxyPL != null) {
				proxyPL.setMessage(res.getString(" proxyPL_Message53")+" "+customer.getNumber()+" "+res.getString(" proxyPL_Message54")+" "+wearer.getWearerNumber());
			}
		
			if (proxyPL != null) {
				// Two header rows for the progress table; the per-line rows below use the same
				// widths (12, 12, 6, 6, 6, 11, 11, 8, 7) and read as max minus circulating plus
				// substitutes minus outstanding plus marked equals to-be-ordered.
				proxyPL.setMessage(ABSUtil.rightPadAndTrim(res.getString("Product"),12,' ')+" "+
				ABSUtil.rightPadAndTrim(res.getString("Size"),12,' ')+" "+
				ABSUtil.rightPadAndTrim(res.getString("Fin"),6,' ')+" "+
				ABSUtil.rightPadAndTrim(res.getString("Max"),6,' ')+"-"+
				ABSUtil.rightPadAndTrim(res.getString("Circ"),6,' ')+"+"+
				ABSUtil.rightPadAndTrim(res.getString("Substitute"),11,' ')+"-"+
				ABSUtil.rightPadAndTrim(res.getString("Outstanding"),11,' ')+"+"+
				ABSUtil.rightPadAndTrim(res.getString("Marked"),8,' ')+"="+
				ABSUtil.rightPadAndTrim(res.getString("Tobe"),7,' '));
		
				proxyPL.setMessage(ABSUtil.rightPadAndTrim("",12,' ')+" "+
				ABSUtil.rightPadAndTrim("",12,' ')+" "+
				ABSUtil.rightPadAndTrim(res.getString("Method"),6,' ')+" "+
				ABSUtil.rightPadAndTrim(res.getString("Invent"),6,' ')+" "+
				ABSUtil.rightPadAndTrim(res.getString("Invent"),6,' ')+" "+
				ABSUtil.rightPadAndTrim(res.getString("Workorders"),11,' ')+" "+
				ABSUtil.rightPadAndTrim(res.getString("ForRepl"),8,' ')+" "+
				ABSUtil.rightPadAndTrim(res.getString("Ordered"),7,' '));
			}
		
			// Orders are collected over all employments, and the result is refreshed after each
			// employment that had inventories.
			List<WearerEmployment> wearerEmployments = wearer.getWearerEmployments();
			List<WorkOrder> generatedWorkOrders = new ArrayList<WorkOrder>();
		
			Iterator<WearerEmployment> it = wearerEmployments.iterator();
			while (it.hasNext()) {
				WearerEmployment we = it.next();
		
				if(!multipleWO) {
					// In multiple-inventory mode the employment was loaded earlier, and reloading
					// it here would replace the reconciled inventory list.
					pdWearerEmployment.load(we);
				}
			
				List<WearerInventory> inventoriesForEmployment = new ArrayList<WearerInventory>();
				List<WearerInventory> inventories = new ArrayList<WearerInventory>();
				
				int numberOfSubstitutes = 0;
				
				// Each inventory gets its substitute count, which the regular quantity formula
				// adds back: a line orders max minus (circulating minus substitutes) minus the
				// outstanding amount.
				for(WearerInventory nextWi : we.getWearerInventories()) {
					numberOfSubstitutes = pdWearerInventory.getNumberOfSubstitutesForWearerInventory(nextWi.getID());
					nextWi.setNumberOfSubstitutes(numberOfSubstitutes);
					
					inventoriesForEmployment.add(nextWi);
					inventories.add(nextWi);
				}
		
				if (inventories != null && !inventories.isEmpty()) {
					// Per-line mode: each inventory goes alone into the fill call, so each can
					// produce its own order, its own budget check and its own reservation.
					if (createWoPerInventoryLine) {
						Iterator<WearerInventory> itInv = inventoriesForEmployment.iterator();
		
						while (itInv.hasNext()) {
							inventories = new ArrayList<>();
		
							inventories.add(itInv.next());
							WorkOrderGenerationResult resultForWinv = generateFillAndProcessWorkOrder(proxyPL, bTransCommit, customerReference, orderedByCustomerDate, requestedDate, reasonCode, deliverFrom, fromCustomerOwnedStock, fromCustomerRelatedStock, allowPhasedDelivery, reasonCodeFreeOfCharge, makeReservation, onlyProductID, onlyMaxInv, remark, businessUnit, startRent, startRentDate, origin, detCustForStock, processingStockRoomID, workOrderExpress, priorityID, workOrderReferenceNumberID, lexpectedDate, we, inventories, customer, wearer, ssACTIVATEMAINORDER, hasBKLINTERNETMAINORDERS, sysSettingSwingSwitMethod, webUserLoginName, fixedStockRoom, useWearerGarmentsBudget, processingStockRoom, errorMessage, sizeDefinitionStarId, hasModuleWearerWeb, isStartedFromWearerPortal, webUserId, importPDAGarmentOrdering);
							// Only the first error across all fill calls is kept, matching the
							// single-error rule of this method.
							if (errorMessage == null) {
								errorMessage = resultForWinv.getErrorMessage();
							}
							generatedWorkOrders.addAll(resultForWinv.getWorkOrderList());
						}
					} else {
						WorkOrderGenerationResult resultForEmployment = generateFillAndProcessWorkOrder(proxyPL, bTransCommit, customerReference, orderedByCustomerDate, requestedDate, reasonCode, deliverFrom, fromCustomerOwnedStock, fromCustomerRelatedStock, allowPhasedDelivery, reasonCodeFreeOfCharge, makeReservation, onlyProductID, onlyMaxInv, remark, businessUnit, startRent, startRentDate, origin, detCustForStock, processingStockRoomID, workOrderExpress, priorityID, workOrderReferenceNumberID, lexpectedDate, we, inventories, customer, wearer, ssACTIVATEMAINORDER, hasBKLINTERNETMAINORDERS, sysSettingSwingSwitMethod, webUserLoginName, fixedStockRoom, useWearerGarmentsBudget, processingStockRoom, errorMessage, sizeDefinitionStarId, hasModuleWearerWeb, isStartedFromWearerPortal, webUserId, importPDAGarmentOrdering);
						if (errorMessage == null) {
							errorMessage = resultForEmployment.getErrorMessage();
						}
						generatedWorkOrders.addAll(resultForEmployment.getWorkOrderList());
					}
					workOrderGenerationResult.setErrorMessage(errorMessage);
					workOrderGenerationResult.setWorkOrderList(generatedWorkOrders);
				} else {
					if (errorMessage == null) {
						// An employment without inventories produces no order; its text is only
						// the error if nothing was recorded before.
						errorMessage = res.getString("msg_web_generatewo5") + " " + wearer.getWearerNumber() + " " + res.getString("msg_web_generatewo6") + " " + we.getSequenceNumber();
					}
				}
			}
        } catch (ProcessCancelledException pce) {
            // A cancelled process rolls back even when the caller owns the transaction; the
            // finally block then still runs.
            Transaction.rollback();
      } catch(Exception ex){
            // Rollback only when this call owns the transaction; otherwise the caller decides, and
            // the result keeps whatever orders and message were already set.
            if(bTransCommit) {
                Transaction.rollback();
            }
            
            if(proxyPL != null) {
            	proxyPL.setMessage(res.getString("proxyPL_Message28")+ex.getMessage());
            }

            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_work_orders"));
            writeInLogPDA(res.getString("Generate_work_orders")+ex.getMessage(), importPDAGarmentOrdering);
        } finally{
            if(bTransCommit) {
                Transaction.commit();
            }
            // Unlocked after the commit so that the next generation for this business unit can
            // take the sequence.
            PlantService.unlockBUSequence(businessUnit, "SEQ_WORKORDER");
        }
        
        return workOrderGenerationResult;
    }
    
    /**
     * Builds one order from one employment's inventory list, fills a regular line and optionally a
     * free-of-charge line per inventory, checks the budget, creates the order (and a second
     * swing-suit order when a line was split), then reserves stock. Any unexpected failure or
     * reservation failure rolls back and returns no orders.
     */
    private WorkOrderGenerationResult generateFillAndProcessWorkOrder(ProxyCallbackProgressListener proxyPL, boolean bTransCommit, String customerReference, Date orderedByCustomerDate,
            Date requestedDate, ReasonCode reasonCode, int deliverFrom, boolean fromCustomerOwnedStock, boolean fromCustomerRelatedStock, boolean allowPhasedDelivery,
            ReasonCode reasonCodeFreeOfCharge, boolean makeReservation, long onlyProductID, int onlyMaxInv, String remark, BusinessUnit businessUnit, int startRent, Date startRentDate, int origin,
            boolean detCustForStock, long processingStockRoomID, boolean workOrderExpress, long priorityID, long workOrderReferenceNumberID, long lexpectedDate,
            
            /* end variables coming from generate method */
            
            WearerEmployment we, List<WearerInventory> inventories, Customer customer, Wearer wearer, int ssACTIVATEMAINORDER, boolean hasBKLINTERNETMAINORDERS,
            int sysSettingSwingSwitMethod, String webUserLoginName,
            
            boolean fixedStockRoom, boolean useWearerGarmentsBudget, long processingStockRoom, 
            String errorMessage, long sizestar_id, boolean hasModuleWearerWeb, boolean isStartedFromWearerPortal, long webUSerId,
            ImportPDAGarmentOrdering importPDAGarmentOrdering) throws ServerArchipelException{
		
		// Set on a reservation failure or an unexpected exception; it forces a rollback even when
		// the caller owns the transaction and keeps the order list out of the result.
		boolean WOGenFailed = false;
    	WorkOrderGenerationResult workOrderGenerationResult = new WorkOrderGenerationResult();
    	List<WorkOrder> workOrderList = new ArrayList<WorkOrder>();
        
        // Today as an SQL date, shared by the budget query, the inactive-date check and the
        // future-activation search.
        Date today = new java.sql.Date(System.currentTimeMillis());
		int neededBudget = 0;
		String messageInactiveModification = null;
		
        try {
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		// The two statuses are compared with equals later to decide expected dates, reservations
		// and deliverFrom, so both must come from the same lookup.
		Status statusNewWO = deliveryService.getStatus("WO", "10");
		Status statusWaitForApprove = deliveryService.getStatus("WO", "05");
		 Date woInternalShippingDate = null;  
		writeInLogPDA("Generate Work order : start fill fields when create work order", importPDAGarmentOrdering);
		// The header carries the caller's values; see buildNewWorkOrder for how origin 3 is forced
		// for web users.
		WorkOrder wo = buildNewWorkOrder(customerReference, orderedByCustomerDate, reasonCode, deliverFrom, fromCustomerOwnedStock, fromCustomerRelatedStock, allowPhasedDelivery, reasonCodeFreeOfCharge, remark, businessUnit, startRent, startRentDate, origin, detCustForStock, workOrderExpress, priorityID, workOrderReferenceNumberID, we, customer, webUserLoginName);
		
		// order wearer
		if(webUserLoginName == null && origin != 3 && origin != 4) {
			// Orders without a web user and with an origin other than 3 and 4 get the dialog ID; a
			// failed lookup only logs and leaves the dialog unset.
			try{
		      this.dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "Wearer");
			  wo.setDialogID(dialogID);
			} catch(Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Dialog Code Wearer was not found into database");
			}
		  
		  // Example: makeReservation true with WORKORDERRESERVATION 3 gives the "10" status; the
		  // same request with setting 2, or no reservation at all, gives "05".
		  wo.setStatus((makeReservation && (workOrderReservation == 1 || workOrderReservation == 3)) ? statusNewWO : statusWaitForApprove);

		  // -1 means no processing stockroom was chosen; the fixed flag is copied only with
		  // central stock.
		  if (processingStockRoomID != -1){
			  wo.setProcessingStockRoom(new StockRoom(processingStockRoomID));

          if(hasCentralStock) {
        	  wo.setFixedStockRoom(fixedStockRoom);
          }
		  } else {
			  wo.setProcessingStockRoom(null);
		  }
		} else {
			// order web or route assistant
			setWOOriginForWEBorROUTEASSISTANT(customer, processingStockRoom, wo);

              // order web
              if (wo.getOrigin() == 3 && customer.getCustomerInternetOptions() != null) {
                  // Web order with internet options: auto-approval only without central stock and
                  // with the option value 1; otherwise it waits, and if the customer options or
                  // the web user require supervisor approval it is marked unapproved with flag 1.
                  if (!hasCentralStock && customer.getCustomerInternetOptions().getAutoApproveWebWorkOrder() == 1) {
                      wo.setStatus(statusNewWO);
                  } else {
                      wo.setStatus(statusWaitForApprove);
                      if (customer.getCustomerInternetOptions().isWorkOrderSupApprovalReq()
                              || pdWEBUserCustomer.isWorkorderApprovalRequired(customer.getID(), webUSerId)) {
                          wo.setApprovedByCustomer(false);
                          wo.setiApprovedByCustomer(1);
                      }
                  }
              } else {
                  // Other web or origin-4 orders: deliverFrom 0 waits and takes the
                  // DEFAULTWORKORDERDELFROM value; without a reservation, deliverFrom 1 follows
                  // the reservation setting; with one, deliverFrom 2 does; other combinations
                  // assign no status here.
                  if(deliverFrom == 0) {
                	  wo.setStatus(statusWaitForApprove);
                	  wo.setDeliverFrom(defaultWOdelFrom);
                  } else if(!makeReservation) {
                      if (deliverFrom == 1) {
                          wo.setStatus((workOrderReservation == 1 || workOrderReservation == 3) ? statusNewWO
                                  : statusWaitForApprove);
                      }
                  } else if(deliverFrom == 2) {
                      wo.setStatus((workOrderReservation == 1 || workOrderReservation == 3) ? statusNewWO : statusWaitForApprove);
                  }
              }

              // Runs after the status block, so the approval flag set here overrides the
              // unapproved flag set above for supervisor approval.
              if (wo.getOrigin() == 3 && customer.getCustomerInternetOptions() != null) {
                  if (hasModuleWearerWeb) {
                      // Customer-portal orders count as approved by the customer; wearer-portal
                      // orders always wait and their approval depends on the wearer's web-ordering
                      // value.
                      if (!isStartedFromWearerPortal) {
                          // started from customer portal
                          wo.setApprovedByCustomer(true);
                      } else {
                          // started from wearer portal
                          wo.setStatus(statusWaitForApprove);
                          // Values 0 and 1 approve, 2 leaves approval open for the customer
                          // portal, and any other value keeps the flag as set earlier.
                          if (wearer.getAllowOrderingViaWeb() == 1 || wearer.getAllowOrderingViaWeb() == 0) {
                              // approval is done on customer portal
                              wo.setApprovedByCustomer(true);
                          }
                          if (wearer.getAllowOrderingViaWeb() == 2) {
                              // approval is done on both portals
                              wo.setApprovedByCustomer(false);
                          }
                      }
                  } else {
                      wo.setApprovedByCustomer(false);
                  }
              } else {
                  wo.setApprovedByCustomer(true);
              }
          }
		
		// Derives the needed date and replaces requestedDate, so the route lookup and the
		// modification checks below use the derived date.
		requestedDate = calculateAndSetWOEDDAndRDD(requestedDate, processingStockRoomID, we, inventories, customer, wearer, today, statusNewWO, wo);		
		
		// Main-order override: example with cut-off day 15 and expected delivery day 20; on day 10
		// the expected complete date becomes day 20, on day 16 nothing changes, and an expected
		// day before the cut-off is ignored.
		if(ssACTIVATEMAINORDER == 1 && hasBKLINTERNETMAINORDERS && reasonCode.isReasonForMainOrder()){
		    if(customer.getMainOrderCutOffDate() != null && customer.getMainOrderExpectedDeliveryDate() != null) {
		        if(ABSUtil.compareSQLDates(today, customer.getMainOrderCutOffDate()) <=0) {
		            // max cut off date
		            if(ABSUtil.compareSQLDates(customer.getMainOrderExpectedDeliveryDate(), customer.getMainOrderCutOffDate()) >=0) {
		                // max exp.delivery date
		                wo.setExpectedCompleteDate(customer.getMainOrderExpectedDeliveryDate());
		            }
		        }
		    }
		}
		
		// Uses the caller's date only while the expected complete date is still the ABSUtil
		// maximum date; the value -999 leaves it untouched.
		if (ABSUtil.compareSQLDates(ABSUtil.getABSMaxDate(), wo.getExpectedCompleteDate()) == 0 && lexpectedDate != -999){
			wo.setExpectedCompleteDate(ABSUtil.fromLongToDate(lexpectedDate));
		}
		
		//delivery point
		long delPointID = claculateDeliveryPoint(we);
		
		//route stop
		RouteStop routeStop = calculateRoute(requestedDate, businessUnit, origin, customer, deliverySchemesProcedures, delPointID);

		// Without a route stop the order keeps no route and the identifying values are written to
		// the import log.
		if(routeStop!=null){
			wo.setRoute(routeStop.getRoute());
		}else{
			writeInLogPDA("  work order does not have assigned a route because is no Route Stop assigned to : custID = "+((customer!=null)? (customer.getID()+" / custNr = "+customer.getNumber()) :null) 
							+ " requestedDate = "+requestedDate
							+" deliv pointID "+delPointID
							+" plant ID = "+session.getCurrentBusinessUnit().getPlant().getID()
							+" delivery scheme id = "+(deliverySchemesProcedures.getDeliveryScheme() != null ? deliverySchemesProcedures.getDeliveryScheme().getID() : -1), importPDAGarmentOrdering);
		}
		
		/*
		* make record in Actual wearer garment budget 
		*/
		long[] wearerActBudget = new long[4];
		// Snapshot of the budget before this order: index 1 is used as the actual budget and index
		// 2 as the reserved amount, which buildNewWearerBudgetTransaction raises per line, so the
		// total check needs this unchanged copy.
		long[] originalWearerActBudget = new long[4];
		
		if (useWearerGarmentsBudget){
		    // Replaces the preallocated array with the one returned for this employment for today.
		    wearerActBudget = pdWearerEmployment.getWearerActualBudget(we.getID(), today, today);
		    neededBudget = 0;
		    originalWearerActBudget[0] = wearerActBudget[0];
		    originalWearerActBudget[1] = wearerActBudget[1];
		    originalWearerActBudget[2] = wearerActBudget[2];
		}
		
		List<WearerBudgetTransaction> wearerGarmentBudgetRecords = new ArrayList<WearerBudgetTransaction>();
		
		List<WorkOrderLine> workOrderLines = null;
	    List<WorkOrderLine> secondWorkOrderLines = null;
        // Fetches the ordered quantities of all inventories in one call, keyed by inventory
        // object, so each lookup below must use the same objects.
        HashMap<WearerInventory, QuantityOrderedDTO> hash = pdWearerInventory.getOrderedQtyForWearerInventory(inventories);
        
		Iterator<WearerInventory> it2 = inventories.iterator();
		// Recomputed for every inventory that gets a regular line, so it only governs that
		// inventory's split; split lines are collected separately.
		boolean twoWorkOrders = false;
		writeInLogPDA("start to create work order lines", importPDAGarmentOrdering);
		while(it2.hasNext()){
		    WearerInventory wi = it2.next();
		    
		    // skip if for onlyProductID
		    if(onlyProductID > 0 && wi.getProduct().getID() != onlyProductID) {
		    	// With onlyProductID set, only inventories of that product produce lines; a
		    	// positive onlyMaxInv filters the same way on maximum inventory.
		    	writeInLogPDA("skip wearer inventory, reason :   onlyProductID = "+onlyProductID+"wi.getProduct().getID() = "+wi.getProduct().getID(), importPDAGarmentOrdering);
		        continue;
		    }
		    
		    // skip if for onlyMaxInv
		    if(onlyMaxInv > 0 && onlyMaxInv != wi.getMaxInventory()) {
		    	writeInLogPDA("skip wearer inventory, reason :   onlyMaxInv "+onlyMaxInv+" wi.getMaxInventory() = "+wi.getMaxInventory(), importPDAGarmentOrdering);
		        continue;
		    }
		    
		    // Continues only when the wearer is a pool dummy or the garment is personalized; any
		    // other inventory is skipped and the first error text is recorded.
		    if(!(wearer.isDummyForPool() || wi.isPersonalizedGarment()))
		     {//skip personalized for real user
		    	if(errorMessage == null) {
	                errorMessage = res.getString("msg_web_generatewo7") + " " + wi.getProduct().getCode() + "/" + wi.getSizeDefinition().getCode() + "/" + wi.getFinishingMethod().getCode() + " " + res.getString("msg_web_generatewo8") + " "
	                + res.getString("msg_web_generatewo3");
	            }
		    	
		    	writeInLogPDA("skip wearer inventory, reason :  wearer.isDummyForPool() = "+ (wearer.isDummyForPool()) +"wi.isPersonalizedGarment() = "+ wi.isPersonalizedGarment(), importPDAGarmentOrdering);
		        continue;
		    }
		    
		    // Skips inventories whose inactive date is today or earlier; an inventory inactive
		    // from tomorrow still gets a line.
		    if(!(wi.getDateInActive()).after(today)) {
		    	writeInLogPDA("skip wearer inventory, reason :  wearer inventory is inactive ", importPDAGarmentOrdering);
		        continue;
		    }
		    QuantityOrderedDTO qtyToBeOrderedDTO = new QuantityOrderedDTO();
		    try {
		    	// Replaces the empty default with the quantities fetched for this inventory.
		    	qtyToBeOrderedDTO = hash.get(wi); 
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		    
		    // Outstanding amount for regular lines; example 2 open without replacement, 1 marked
		    // for replacement and 1 open replacement gives 2 - 1 + 1 = 2. amountFree applies the
		    // same formula to free-of-charge quantities.
		    int amount = qtyToBeOrderedDTO.getQuantityWoNoReplacement() - qtyToBeOrderedDTO.getQuantityMarkedForReplacement() + qtyToBeOrderedDTO.getQuantityWoReplacement();
		    int amountFree = qtyToBeOrderedDTO.getQuantityWoNoReplacementFree() - qtyToBeOrderedDTO.getQuantityMarkedForReplacementFree() + qtyToBeOrderedDTO.getQuantityWoReplacementFree();

		    writeInLogPDA( " create work order line if check is true :  wi.getMaxInventory() =  "+wi.getMaxInventory()+" wi.getCircInventory() = "+wi.getCircInventory()+ " amount = "+amount
		    		+" reasonCode "+((reasonCode != null)? reasonCode.getCode():"") , importPDAGarmentOrdering);

		    // A regular line needs a regular reason code and the quantity object's permission;
		    // free-of-charge lines are checked separately below with the free reason code.
		    if(qtyToBeOrderedDTO.canBeOrdered(false) && reasonCode != null){
		        
		    	// SWINGSUIT
		        twoWorkOrders = customer.isSwingSuitDelivery() && reasonCode.isFirstIssue() && wi.getCircInventory() == 0 && amount == 0 && wi.getMaxInventory() > 2;
		        // The split also needs SWINGSUITMETHOD other than 1, on top of swing-suit
		        // delivery, a first-issue reason, nothing circulating or outstanding and a maximum
		        // above 2.
		        twoWorkOrders = twoWorkOrders && sysSettingSwingSwitMethod != 1;
		        
		        if (workOrderLines == null) {
                    workOrderLines = new ArrayList<WorkOrderLine>();
                }
                
                writeInLogPDA( " create work order line for wearer inventory : product code "+wi.getProduct().getCode()+" size def code = "+wi.getSizeDefinition().getCode()+" finishing method code "+wi.getFinishingMethod().getCode(), importPDAGarmentOrdering);
                
                // create work order line
                QualityGrade grade = QualityGrade.determineDefaultGrade(wi.getProduct().getID(), wi.getSizeDefinition().getID(), customer, we, reasonCode);
                
                // Without a default grade the inventory produces no line at all, including no
                // free-of-charge line, because the loop continues.
                if(grade == null) {
                	if(proxyPL != null) {
                		proxyPL.setMessage(res.getString(" proxyPL_Message55")+" "+customer.getNumber()+"/"+wi.getProduct().getCode()
                			    +"/"+wearer.getWearerNumber()+"/"+we.getSequenceNumber()+"/"+reasonCode.getCode());
		            }
                	if(errorMessage == null) {
                		errorMessage = res.getString("msg_web_generatewo9") + " " + wi.getProduct().getCode() + "/" + wi.getSizeDefinition().getCode() + "/" + wi.getFinishingMethod().getCode() + "." + res.getString("msg_web_generatewo3");
	                }
                	writeInLogPDA( " skip wearer inventory, reason :  grade is null", importPDAGarmentOrdering);
                    continue;
                }
                
                ProductListPerCustomer plpc = null;
                
                try {
				// Origin 4 uses the flag-driven lookup and rejects an entry that becomes active
				// after the requested date; other origins use the load-info lookup. Both retry
				// with the "*" size when the exact size has no entry.
				if (wo.getOrigin() == 4) {
					plpc = pdPLPC.getProductListPerCustomer(new java.sql.Date(System.currentTimeMillis()), 
							wearer.getCustomer().getID(), wi.getProduct().getID(), 
							wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID(), -1, 
							false, true, false, true, false);
					if (plpc == null) {
						plpc = pdPLPC.getProductListPerCustomer(new java.sql.Date(System.currentTimeMillis()), 
								wearer.getCustomer().getID(), wi.getProduct().getID(), 
								sizestar_id, wi.getFinishingMethod().getID());
					}
                    if(ABSUtil.compareSQLDates(plpc.getDateActive(), requestedDate) > 0) {
                    	plpc = null;
                    }
                } else {
                        plpc = pdPLPC.getProductListPerCustomerLoadInfo(new java.sql.Date(System.currentTimeMillis()), 
                        wearer.getCustomer().getID(), wi.getProduct().getID(),
                        wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID());
                    if (plpc == null) {
                        plpc = pdPLPC.getProductListPerCustomerLoadInfo(new java.sql.Date(System.currentTimeMillis()), 
                                wearer.getCustomer().getID(), wi.getProduct().getID(), 
                                sizestar_id, wi.getFinishingMethod().getID());
                    }
                }
				} catch (Exception e) {
					if(proxyPL != null){
						proxyPL.setMessage(res.getString(" proxyPL_Message56")+" "+wearer.getCustomer().getNumber()+"/"+wi.getProduct().getCode()
		        			    +"/"+wi.getSizeDefinition().getCode()+"/"+wi.getFinishingMethod().getCode());
					}
					
					ExceptionHandlerServer.handleWithLogOnly(e, "Generate Work Order");
		        	
		        	if (errorMessage == null) {
		        		errorMessage = res.getString("msg_web_generatewo10") + " " +wi.getProduct().getCode() + "/" + wi.getSizeDefinition().getCode() + "/" + wi.getFinishingMethod().getCode() + ".";
		        	}
		        	writeInLogPDA("Generate Work Order skip wearer inventory, reason :  grade is null", importPDAGarmentOrdering);
					continue;
				}
				
                // An inventory with no product-list entry is skipped with the first-error text;
                // its free-of-charge line is skipped too because the loop continues.
                if(plpc == null){
                    if(proxyPL != null){
                        proxyPL.setMessage(res.getString(" proxyPL_Message56")+" "+wearer.getCustomer().getNumber()+"/"+wi.getProduct().getCode()
                                            +"/"+wi.getSizeDefinition().getCode()+"/"+wi.getFinishingMethod().getCode());
                    }
                    if (errorMessage == null) {
						errorMessage = res.getString("msg_web_generatewo10") + " " + wi.getProduct().getCode() + "/" + wi.getSizeDefinition().getCode() + "/" + wi.getFinishingMethod().getCode() + ".";
					}
                    
                    writeInLogPDA("plpc determined is null, skip wearer inventory", importPDAGarmentOrdering);
                    continue;
                }
                
                WorkOrderLine line = buildNewWorkOrderLine(reasonCode, wi, grade);
                
                // The inventory remark becomes the line's instructions; the free-of-charge line
                // below does not copy it.
                line.setInstructions(wi.getRemark());
                
                if (startRentDate != null){
                    // DETERMINESTARTRENT is read per line; values 1 and 2 put the caller's
                    // start-rent date on the line.
                    int determineStartRent = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DETERMINESTARTRENT");

                    if ((determineStartRent == 1) || (determineStartRent == 2)){
                        line.setStartRentDate(startRentDate);
                    }
                }
			// Only new-status orders with extended customer service get a computed expected date;
			// all others use the ABSUtil maximum date, which also feeds the prewash calculation.
			if (hasEXTENDEDCUSTOMERSERVICE && statusNewWO.equals(wo.getStatus())) {
				line.setExpectedDate(calculateWOLExpectedDeliveryDateForExtendedCustomerService(wearer, wo, wi));
			}else {
				line.setExpectedDate(ABSUtil.getABSMaxDate());
			}
			line.setPrewash(calculateWOLPrewash(wo.getOrigin(),  line.getExpectedDate(),
		  						(wo.getCustomer() != null ? wo.getCustomer().getID() : -1), 
		  						line.getProduct().getID(), 
		  						line.getSizeDefinition().getID(), 
		  						line.getFinishingMethod().getID()));
			
			// The order's internal shipping date is the latest line date that is not the ABSUtil
			// maximum date; lines on day 5 and day 8 give day 8.
			if (hasEXTENDEDCUSTOMERSERVICE && statusNewWO.equals(wo.getStatus())) {
				line.setInternalShippingDate(calculateWOLInternalShippingDate(wo.getOrigin(), 
	  						(wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getID() : -1), 
	  						(wo.getCustomer() != null ? wo.getCustomer().getID() : -1), 
	  						wo.getBusinessUnit().getID(), 
	  						wo.getEntryDate(), 
	  						line.getProduct().getID(), 
	  						line.getPrewash()));
				
				if (ABSUtil.compareSQLDates(line.getInternalShippingDate(), ABSUtil.getABSMaxDate()) != 0){
					woInternalShippingDate = ABSUtil.getMaxDateAcceptNull(woInternalShippingDate, line.getInternalShippingDate());
				}
			}
			
			line.setCodeUniquely(plpc.isCodeUniquely());
			
			if (!twoWorkOrders){
                // Example: max 5, circulating 3, substitutes 1, amount 1 gives 5 - (3 - 1) - 1 =
                // 2.
                line.setQuantityOrdered(wi.getMaxInventory() - (wi.getCircInventory() - wi.getNumberOfSubstitutes()) - amount);
            } else {
                // Split quantities: max 4 gives 3 now and 1 later, max 5 gives 3 now and 2 later;
                // the later quantity is set on the copied line.
                if (wi.getMaxInventory() % 2 == 0){
                    line.setQuantityOrdered((wi.getMaxInventory() / 2) + 1);
                }
                else {
                    line.setQuantityOrdered(((wi.getMaxInventory() - 1)/2) + 1);
                }
            }
            
            // Auto-approved web customers without central stock fall back to waiting when a line
            // exceeds the plant's minimum approval quantity or, when the plant value is 0, the
            // product's; plant minimum 10 with 12 ordered waits.
            if(!hasCentralStock && customer.getCustomerInternetOptions() != null && customer.getCustomerInternetOptions().getAutoApproveWebWorkOrder() == 1){
                PlantProductSettings pps = new PlantProductSettings();
                pps.setProduct(line.getProduct());
                pps.setPlant(session.getCurrentBusinessUnit().getPlant());
                try{
                    pdPlantProductSettings.load(pps);
                }
                catch(NoDataFoundException ndfe){}
                //products
                if ((pps.getMinApprovalQty() > 0 && line.getQuantityOrdered() > pps.getMinApprovalQty())
                        || ((pps.getMinApprovalQty() == 0 ) && (line.getProduct().getMinApprovalQty() > 0) && (line.getQuantityOrdered() > line.getProduct().getMinApprovalQty()))) {
                     wo.setStatus(statusWaitForApprove);
                }
            }
            
            if(wi.getEmblemTemplate()!=null){
                line.setEmblemTemplate(wi.getEmblemTemplate());
            }
            
            // Budget value per garment from the product-list entry; the overview table and the
            // shortage messages use it.
            if (useWearerGarmentsBudget){
                line.setWearerGarmentBudgetValue(plpc.getWearerGarmentsBudgetValue());
            }
            
            // 'I' marks the line for insertion when the order is created.
            line.setDbFlag('I');
        
            // Builds a budget transaction per line, which also advances the running reserved
            // amount in wearerActBudget.
            if (useWearerGarmentsBudget){
                // record needed to update the budget
                WearerBudgetTransaction wbt = buildNewWearerBudgetTransaction(we, today, wo, wearerActBudget, line, plpc);
                wearerGarmentBudgetRecords.add(wbt);
            }
            
            if (useWearerGarmentsBudget){
                // Example: 3 garments at a budget value of 20 add 60 to the amount checked against
                // the available budget.
                neededBudget = neededBudget + (line.getQuantityOrdered() * plpc.getWearerGarmentsBudgetValue());
            }
            
            WorkOrderLine secondLine = null;
            
            if (twoWorkOrders){
                // The copy carries the remaining quantity; its modifications and emblems are added
                // below from the same inventory.
                secondLine = line.makeCopy();
                secondLine.setQuantityOrdered(wi.getMaxInventory() - line.getQuantityOrdered());
            }
			// LINE MODIFICATIONS
            List<WearerInventoryModification> modifications = wi.getAllModifications();

            if (modifications != null && modifications.size() > 0){
				List<WorkOrderLineModification> wolModif = new ArrayList<WorkOrderLineModification>();
				Iterator<WearerInventoryModification> it3 = modifications.iterator();

                // The reference date is the earlier of today and the requested date; a
                // modification inactive before it is handled by the wearer's policy.
                Date currentDate = new Date(System.currentTimeMillis());
                Date referenceDate = ABSUtil.compareSQLDates(currentDate, requestedDate) == 1 ? requestedDate : currentDate;               
                short allowInactiveModifications = wearer.getAllowInactiveModifications();

                while (it3.hasNext()){
					WearerInventoryModification wim = it3.next();
                    
                    // Policy 1 keeps the inactive modification and adds a message, other
                    // non-negative values drop it, and a negative value keeps it without a
                    // message.
                    if((allowInactiveModifications >= 0) && ABSUtil.compareSQLDates(wim.getDateInactive(), referenceDate) < 0){
                    	if(allowInactiveModifications == 1){
                        	messageInactiveModification = ((messageInactiveModification != null) ? (messageInactiveModification + "\n") : "") + res.getString("msgModification") + " " + wim.getCode() + " " + res.getString("msgInactive");
                    	} else {
                    		continue;
                    	}
                    }
                        
                    WorkOrderLineModification wolm = new WorkOrderLineModification(wim, wim.getSequenceNumber());
                    wolm.setStockWithStandardSize(wim.isStockWithStandardSize());
                    wolModif.add(wolm);
                }
                
                // The same modification list object is set on both the line and the split copy.
                line.setAllWorkOrderLineModification((ArrayList) wolModif);
                
                if (twoWorkOrders){
                    secondLine.setAllWorkOrderLineModification((ArrayList) wolModif);
                }   
            }
			//EMBLEM
			if (wi.getEmblemTemplate() != null){
				// Each emblem line becomes a line emblem requested per garment times the line
				// quantity; the split copy gets its own set so its quantities follow its own
				// ordered amount.
				pdEmblemTemplate.load(wi.getEmblemTemplate());
				List<EmblemTemplateLine> emblems = wi.getEmblemTemplate().getAllEmblems();
										
				if (emblems != null){
					List<WorkOrderLineEmblem> workorderlinesemblems = new ArrayList<WorkOrderLineEmblem>();
					WorkOrderLineEmblem wole;
					Iterator<EmblemTemplateLine> it4 = emblems.iterator();
					while(it4.hasNext()){
						EmblemTemplateLine embl = it4.next();
						wole = buildNewWorkOrderLineEmblem(we, line, embl);
						workorderlinesemblems.add(wole);
					}
					line.setAllEmblems( (ArrayList) workorderlinesemblems );
                    
                    if (twoWorkOrders){
						workorderlinesemblems = new ArrayList<WorkOrderLineEmblem>();
						it4 = emblems.iterator();
                        while(it4.hasNext()){
							EmblemTemplateLine embl = it4.next();
							wole = buildNewWorkOrderLineEmblem(we, secondLine, embl);
							workorderlinesemblems.add(wole);
                        }
						secondLine.setAllEmblems((ArrayList) workorderlinesemblems);
	                }      
                }
            }
            
            // Default supplier from the product-list entry; only a positive ID is set on the line.
            long defaultSupplierId = HelperService.getIDByCode("PRODUCTLISTPERCUSTOMER", "PRODUCTLISTPERCUSTOMER_ID", "DEFAULTSUPPLIER_ID", plpc.getID());

            if(defaultSupplierId > 0){
                line.setDefaultSupplier(new Supplier(defaultSupplierId));
            }
          
                workOrderLines.add(line);
				if(proxyPL != null) {
					// Progress row with the same formula as the header; example 5 - 3 + 1 - 1 + 1
					// - 1 = 2.
					proxyPL.setMessage(ABSUtil.rightPadAndTrim((line.getProduct() != null ? line.getProduct().getCode() : ""),12,' ')+" "+
					ABSUtil.rightPadAndTrim((line.getSizeDefinition() != null ? line.getSizeDefinition().getCode() : ""),12,' ')+" "+
					ABSUtil.rightPadAndTrim((line.getFinishingMethod() != null ? line.getFinishingMethod().getCode() : ""),6,' ')+" "+
					ABSUtil.rightPadAndTrim(String.valueOf(qtyToBeOrderedDTO.getQuantityMax()),6,' ')+"-"+
					ABSUtil.rightPadAndTrim(String.valueOf(qtyToBeOrderedDTO.getQuantityCirc()),6,' ')+"+"+
					ABSUtil.rightPadAndTrim(String.valueOf(qtyToBeOrderedDTO.getQuantitySubstitute()),11,' ')+"-"+
					ABSUtil.rightPadAndTrim(String.valueOf(qtyToBeOrderedDTO.getQuantityWoNoReplacement() + qtyToBeOrderedDTO.getQuantityWoReplacement()),11,' ')+"+"+
					ABSUtil.rightPadAndTrim(String.valueOf(qtyToBeOrderedDTO.getQuantityMarkedForReplacement()),8,' ')+"="+
					ABSUtil.rightPadAndTrim(String.valueOf(qtyToBeOrderedDTO.getQuantityMax() - qtyToBeOrderedDTO.getQuantityCirc() + qtyToBeOrderedDTO.getQuantitySubstitute()-
					qtyToBeOrderedDTO.getQuantityWoNoReplacement() + qtyToBeOrderedDTO.getQuantityMarkedForReplacement() - qtyToBeOrderedDTO.getQuantityWoReplacement()),7,' '));

                    // Inactive-modification messages are shown once as an error and then cleared
                    // so the next line starts empty; without a listener they build up and are
                    // never shown.
                    if (messageInactiveModification != null) {
                    	proxyPL.setErrorMessage(messageInactiveModification);
                    	messageInactiveModification = null;
                    }
                }

                if (twoWorkOrders){
                    if (secondWorkOrderLines == null){
                        secondWorkOrderLines = new ArrayList<WorkOrderLine>();
                    }
                    
                    secondWorkOrderLines.add(secondLine);
                }
            }

		    //FREE OFF CHARGERS
		  	writeInLogPDA(" Create work order line if : wi.getMaxFreeOfCharge() =  "+wi.getMaxFreeOfCharge()+
				" wi.getFreeOfChargerQty() = "+wi.getFreeOfChargerQty()+" reasonCodeFreeOfCharge = "+(reasonCodeFreeOfCharge != null?reasonCodeFreeOfCharge.getCode():""), importPDAGarmentOrdering);
		    // Free-of-charge line for the same inventory, using the free reason code; a `continue`
		    // here only skips to the next inventory and keeps any regular line already added.
		    if(qtyToBeOrderedDTO.canBeOrdered(true) && reasonCodeFreeOfCharge != null){
		        if (workOrderLines == null) {
                    workOrderLines = new ArrayList<WorkOrderLine>();
                }
		        
		        writeInLogPDA( " New added work order line for product =  "+wi.getProduct().getCode()+" sizeDef code = "+wi.getSizeDefinition().getCode()
		        		+" finishing method code = "+wi.getFinishingMethod().getCode(), importPDAGarmentOrdering);
		        
		        // The grade is determined again with the free reason code, so it can differ from
		        // the regular line's grade.
		        QualityGrade grade = QualityGrade.determineDefaultGrade(wi.getProduct().getID(), wi.getSizeDefinition().getID(), customer, we, reasonCodeFreeOfCharge);
		        
                if(grade == null) {
                	if(proxyPL != null) {
                		proxyPL.setMessage(res.getString(" proxyPL_Message55")+" "+customer.getNumber()+"/"+wi.getProduct().getCode()
                			    +"/"+wearer.getWearerNumber()+"/"+we.getSequenceNumber()+"/"+reasonCodeFreeOfCharge.getCode());
                	}    
                	if(errorMessage == null) {
                		errorMessage = res.getString("msg_web_generatewo9") + " " + wi.getProduct().getCode() + "/" + wi.getSizeDefinition().getCode() + "/" + wi.getFinishingMethod().getCode() + "." + res.getString("msg_web_generatewo3");
	                }
                	writeInLogPDA( "grade is null, skip wearer inventory", importPDAGarmentOrdering);
                    continue;
                }
                
                ProductListPerCustomer plpc = null;
                try{
                	if (wo.getOrigin() == 4) {
						plpc = pdPLPC.getProductListPerCustomer(new java.sql.Date(System.currentTimeMillis()), 
								wearer.getCustomer().getID(), wi.getProduct().getID(), 
								wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID(), -1, 
								false, true, false, true, false);
						if (plpc == null) {
							plpc = pdPLPC.getProductListPerCustomer(new java.sql.Date(System.currentTimeMillis()), 
									wearer.getCustomer().getID(), wi.getProduct().getID(), 
									sizestar_id, wi.getFinishingMethod().getID());
						}
	                    if(ABSUtil.compareSQLDates(plpc.getDateActive(), requestedDate) > 0) {
	                    	plpc = null;
	                    }
	                } else {
	                    plpc = pdPLPC.getProductListPerCustomerLoadInfo(new java.sql.Date(System.currentTimeMillis()),
	                        wearer.getCustomer().getID(), wi.getProduct().getID(), 
	                        wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID());
	                    if (plpc == null) {
	                        plpc = pdPLPC.getProductListPerCustomerLoadInfo(new java.sql.Date(System.currentTimeMillis()), 
	                            wearer.getCustomer().getID(), wi.getProduct().getID(), 
	                            sizestar_id, wi.getFinishingMethod().getID());
	                    }
	                }
                } catch(Exception e){
                	if(proxyPL != null){
						proxyPL.setMessage(res.getString(" proxyPL_Message56")+" "+wearer.getCustomer().getNumber()+"/"+wi.getProduct().getCode()
		        			    +"/"+wi.getSizeDefinition().getCode()+"/"+wi.getFinishingMethod().getCode());
					}
                	
                	ExceptionHandlerServer.handleWithLogOnly(e, "Generate Work Order");
                	
                	// errorMessage is set once
                	if (errorMessage == null) {
		                    errorMessage = res.getString("msg_web_generatewo10") + " " + wi.getProduct().getCode() + "/" + wi.getSizeDefinition().getCode() + "/" + wi.getFinishingMethod().getCode() + ".";
		                }
                	writeInLogPDA("skip create work order line exception when determine plpc ", importPDAGarmentOrdering);
                	continue;
                }
                
                if(plpc == null){
                    if(proxyPL != null){
                        proxyPL.setMessage(res.getString(" proxyPL_Message56")+" "+wearer.getCustomer().getNumber()+"/"+wi.getProduct().getCode()
                                            +"/"+wi.getSizeDefinition().getCode()+"/"+wi.getFinishingMethod().getCode());
                    }
                    
                	writeInLogPDA("skip create work order line plpc is null", importPDAGarmentOrdering);
                	
                	// errorMessage is set once
	                if (errorMessage == null) {
	                    errorMessage = res.getString("msg_web_generatewo10") + " " + wi.getProduct().getCode() + "/" + wi.getSizeDefinition().getCode() + "/" + wi.getFinishingMethod().getCode() + ".";
	                }
                    continue;
                }

              // Free-of-charge lines differ from regular ones: no start-rent date, no
              // instructions, no swing-suit split and no second-order copy.
              WorkOrderLine line = buildNewWorkOrderLine(reasonCodeFreeOfCharge, wi, grade);
  			if (hasEXTENDEDCUSTOMERSERVICE && statusNewWO.equals(wo.getStatus())) {
  				line.setExpectedDate(calculateWOLExpectedDeliveryDateForExtendedCustomerService(wearer, wo, wi));
  			}else {
  				line.setExpectedDate(ABSUtil.getABSMaxDate());
  			}
  			
  			line.setPrewash(calculateWOLPrewash(wo.getOrigin(), line.getExpectedDate(),
  						(wo.getCustomer() != null ? wo.getCustomer().getID() : -1), 
  						line.getProduct().getID(), 
  						line.getSizeDefinition().getID(), 
  						line.getFinishingMethod().getID()));
  			
  			if (hasEXTENDEDCUSTOMERSERVICE && statusNewWO.equals(wo.getStatus())) {
  				line.setInternalShippingDate(calculateWOLInternalShippingDate(wo.getOrigin(), 
  						(wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getID() : -1), 
  						(wo.getCustomer() != null ? wo.getCustomer().getID() : -1), 
  						wo.getBusinessUnit().getID(), 
  						wo.getEntryDate(), 
  						line.getProduct().getID(), 
  						line.getPrewash()));
  				
  				if (ABSUtil.compareSQLDates(line.getInternalShippingDate(), ABSUtil.getABSMaxDate()) != 0){
					 woInternalShippingDate = ABSUtil.getMaxDateAcceptNull(woInternalShippingDate, line.getInternalShippingDate());
				  }		
  			}

  			line.setCodeUniquely(plpc.isCodeUniquely());
  			
              // Example: free maximum 4, free quantity 1 already held and 1 outstanding gives 4 -
              // 1 - 1 = 2.
              line.setQuantityOrdered(wi.getMaxFreeOfCharge() - wi.getFreeOfChargerQty() - amountFree);
              
              // Falls back to the product-list entry's emblem template when the inventory has
              // none.
              if(wi.getEmblemTemplate() != null){
					line.setEmblemTemplate(wi.getEmblemTemplate());
			    } else {
					line.setEmblemTemplate(plpc.getEmblemTemplate());
			    }
              
              if(useWearerGarmentsBudget){
              	line.setWearerGarmentBudgetValue(plpc.getWearerGarmentsBudgetValue());
              }
              
              line.setDbFlag('I');
              
              if(useWearerGarmentsBudget){
                  // record needed to update the budget
                  WearerBudgetTransaction wbt = buildNewWearerBudgetTransaction(we, today, wo, wearerActBudget, line, plpc);
                  wearerGarmentBudgetRecords.add(wbt);
              }	
              
              if(useWearerGarmentsBudget){
                  neededBudget = neededBudget + (line.getQuantityOrdered()*plpc.getWearerGarmentsBudgetValue());
              }
              
              // line modifications
              List<WearerInventoryModification> modifications = wi.getAllModifications();
              if (modifications != null && ! (modifications.isEmpty()) ){
					List<WorkOrderLineModification> wolModif = new ArrayList<WorkOrderLineModification>();
					Iterator<WearerInventoryModification> it3 = modifications.iterator();
	                Date currentDate = new Date(System.currentTimeMillis());
	                Date referenceDate = ABSUtil.compareSQLDates(currentDate, requestedDate) == 1 ? requestedDate : currentDate;               
	                short allowInactiveModifications = wearer.getAllowInactiveModifications();
					while (it3.hasNext()){
						WearerInventoryModification wim = it3.next();	  
						if((allowInactiveModifications >= 0) && ABSUtil.compareSQLDates(wim.getDateInactive(), referenceDate) < 0){
	                        if(allowInactiveModifications == 1){
	                            messageInactiveModification = ((messageInactiveModification != null) ? (messageInactiveModification + "\n") : "") + res.getString("msgModification") + " " + wim.getCode() + " " + res.getString("msgInactive");
	                   }else{
	                           continue;
	                   }
	               }    
						WorkOrderLineModification wolm = new WorkOrderLineModification(wim, wim.getSequenceNumber());
	               wolm.setStockWithStandardSize(wim.isStockWithStandardSize());  
							wolModif.add(wolm);
	           }
					line.setAllWorkOrderLineModification((ArrayList) wolModif);
	       }
              //EMBLEM
              if(wi.getEmblemTemplate()!=null){
              	// Line emblems are only built from the inventory's template, so a template taken
              	// from the product-list entry gets no line emblems here.
              	pdEmblemTemplate.load(wi.getEmblemTemplate());
              	List<EmblemTemplateLine> emblems = wi.getEmblemTemplate().getAllEmblems();
              							
              	if(emblems!=null){
              		List<WorkOrderLineEmblem> workorderlinesemblems = new ArrayList<WorkOrderLineEmblem>();
              		WorkOrderLineEmblem wole;
              		Iterator<EmblemTemplateLine> it4 = emblems.iterator();
              		while(it4.hasNext()){
              			EmblemTemplateLine embl = it4.next();
              			wole = buildNewWorkOrderLineEmblem(we, line, embl);
              			workorderlinesemblems.add(wole);
              		}
              		line.setAllEmblems( (ArrayList) workorderlinesemblems );						
              	}
              }
              
              long defaultSupplierId = HelperService.getIDByCode("PRODUCTLISTPERCUSTOMER", "PRODUCTLISTPERCUSTOMER_ID", "DEFAULTSUPPLIER_ID", plpc.getID());

              if(defaultSupplierId > 0){
                  line.setDefaultSupplier(new Supplier(defaultSupplierId));
              }
                                
          workOrderLines.add(line);
          if(proxyPL != null) {
					// Free progress row: there is no substitute column, so the to-be figure is max
					// minus circulating minus outstanding plus marked.
					proxyPL.setMessage(ABSUtil.rightPadAndTrim((line.getProduct() != null ? line.getProduct().getCode() : ""),12,' ')+" "+
					ABSUtil.rightPadAndTrim((line.getSizeDefinition() != null ? line.getSizeDefinition().getCode() : ""),12,' ')+" "+
					ABSUtil.rightPadAndTrim((line.getFinishingMethod() != null ? line.getFinishingMethod().getCode() : ""),6,' ')+" "+
					ABSUtil.rightPadAndTrim(String.valueOf(qtyToBeOrderedDTO.getQuantityMaxFree()),6,' ')+"-"+
					ABSUtil.rightPadAndTrim(String.valueOf(qtyToBeOrderedDTO.getQuantityCircFree()),6,' ')+"-"+
					ABSUtil.rightPadAndTrim(String.valueOf(qtyToBeOrderedDTO.getQuantityWoNoReplacementFree() + qtyToBeOrderedDTO.getQuantityWoReplacementFree()),11,' ')+"+"+
					ABSUtil.rightPadAndTrim(String.valueOf(qtyToBeOrderedDTO.getQuantityMarkedForReplacementFree()),8,' ')+"="+
					ABSUtil.rightPadAndTrim(String.valueOf(qtyToBeOrderedDTO.getQuantityMaxFree() - qtyToBeOrderedDTO.getQuantityCircFree() -
					qtyToBeOrderedDTO.getQuantityWoNoReplacementFree() + qtyToBeOrderedDTO.getQuantityMarkedForReplacementFree() - qtyToBeOrderedDTO.getQuantityWoReplacementFree()),7,' '));

          		if(messageInactiveModification != null) {
	       			proxyPL.setErrorMessage(messageInactiveModification);
	       			messageInactiveModification = null;
	       		}
          }
      }

		//END FREE OFF CHARGERS
    }
    
	//SET WO RESERVATION FROM CONFIGURATOR IF WO ORIGIN IS WEB
	if (wo.getOrigin()==3 && customer.getCustomerInternetOptions()!=null){
		// For web orders with internet options the final status replaces the caller's reservation
		// choice, and a new-status order is always delivered with deliverFrom 2.
		makeReservation = (wo.getStatus().equals(statusNewWO)?true:false);
		
		if(wo.getStatus().equals(statusNewWO)){
			wo.setDeliverFrom(2L);
		}
	}

	// No lines means no order; the text is only used if nothing earlier recorded an error.
	if (workOrderLines == null || workOrderLines.isEmpty()){
		writeInLogPDA("workOrderLines are not created, no work order will be created   ", importPDAGarmentOrdering);
    	
        if (errorMessage == null) {
			errorMessage = res.getString("msg_web_generatewo11");
			}
		}

    // A failed module check is reported through handle and leaves reservations running without
    // PSPOOS.
    boolean hasPSPOOS = hasModulePSPOOS();

    if (workOrderLines != null && workOrderLines.size() > 0){
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);	  
	    // The reservation helper is initialized with the session plant before any reservation
	    // call.
	    reserve.initialize(session.getCurrentBusinessUnit().getPlant());
	
	    // Lines are attached before creation so that create stores them with the header.
	    wo.setAllWorkOrderLines((ArrayList) workOrderLines);
	
	    writeInLogPDA(" create work because are assigned work order lines ", importPDAGarmentOrdering);
	
		// BUDGET
		/* flag = true if the work order can be created */
		boolean createWO = true;
	    if (useWearerGarmentsBudget){
			// Example: actual 100, reserved 70 gives 30 available; a need of 40 reports a shortage
			// of 10 and no order is created. Only web orders (origin 3) are returned, flagged as
			// not created.
			if (neededBudget > ((int) originalWearerActBudget[1] - (int) originalWearerActBudget[2])){		
			
			if((proxyPL != null) ){
				proxyPL.setErrorMessage(res.getString("msg_repl_Failed_to_create_wo"));
				proxyPL.setWarningMessage(res.getString("msgActualBudget") + " " + (int) originalWearerActBudget[1]);
				proxyPL.setWarningMessage(res.getString("msgReservedBudget") + " " + (int) originalWearerActBudget[2]);
				proxyPL.setWarningMessage(res.getString("msgAvailableBudget") + " " + ((int) originalWearerActBudget[1] - (int) originalWearerActBudget[2]));
				
				Iterator<WorkOrderLine> itwol = workOrderLines.iterator();
				WorkOrderLine wol = null;
				while(itwol.hasNext()){
					wol = itwol.next();
					
					proxyPL.setWarningMessage(res.getString("msgSPProduct") + " [" + wol.getProduct().getCode() + "] " + res.getString("msgQuantity") + " " + wol.getQuantityOrdered() + " " + res.getString("msgNeededbudget") + " " + (wol.getQuantityOrdered() * wol.getWearerGarmentBudgetValue()));
				} 
				proxyPL.setWarningMessage(res.getString("msgTotalneededbudget") + " " + neededBudget);
				proxyPL.setErrorMessage(res.getString("msgShortbudget") + " " + (neededBudget - ((int) originalWearerActBudget[1] - (int) originalWearerActBudget[2])));
				
				if (errorMessage == null) {
						errorMessage = res.getString("msg_web_generatewo12") + res.getString("msgTotalneededbudget") + " " + neededBudget + " " + res.getString("msgShortbudget") + " " + (neededBudget - ((int) originalWearerActBudget[1] - (int) originalWearerActBudget[2])) + ".";
	                }
			}
			
		          // if the order is made using the WEB,
					if (wo.getOrigin() == 3) {
						wo.setNotCreatedBecauseOfGarmentBudget(true);
						workOrderList.add(wo);
					} else {
						writeInLogPDA(" no create work wo.getOrigin() is different then  3", importPDAGarmentOrdering);
					}
		          // in this case the work order is not created
					createWO = false;
		      }
		  }

		writeInLogPDA(" create work  " + createWO, importPDAGarmentOrdering);

		/////////////////////
		// create work order
		////////////////////
		if(createWO) {

			// Web orders get the plant department from the web-order lookup with the session
			// workstation; other orders use the customer's department with the batch-job module,
			// otherwise the session default.
			if (webUserLoginName != null) {
				wo.setPlantDepartment(pdWorkOrder.getPlantDepartmentIDForWebWorkOrder(wo.getBusinessUnit().getID(),
						session.getWorkstation().getID()));

				wo.setWebUserName(webUserLoginName);
			} else {
				if (hasBatchJob) {
					wo.setPlantDepartment(customer.getPlantDepartment());
				} else {
					wo.setPlantDepartment(session.getDefaultPlantDepartmentForSession());
				}
				wo.setWebUserName(null);
			}

			wo.setCreationUserID(AppServer.getCurrentSysUserID());
		      // Marks the order as a replacement when the reason code's inventory trigger equals
		      // 6.
		      wo.setReplacement(wo.getReasonCode().getInventoryTrigger() == 6);
		      wo.setWorkOrderPrinted(false);
		      
				WorkOrderLine wol1 = wo.getAllWorkOrderLines().get(0);
				
				// The internal processing business unit follows the first line's product; without
				// a match the session's business unit processes it.
				wo.setInternalProcessingBU(pdCustomerActivities.getInternalBUForProduct(customer.getID(), wol1.getProduct().getID(), 
						wo.getBusinessUnit().getID()));
				
				//send the order to the same bu
				if(wo.getInternalProcessingBU() == null) {
					wo.setInternalProcessingBU(session.getCurrentBusinessUnit());
				}

				if (hasEXTENDEDCUSTOMERSERVICE && woInternalShippingDate != null) {
					wo.setInternalShippingDate(woInternalShippingDate);
				}
				if (hasEXTENDEDCUSTOMERSERVICE && wo.getExpectedCompleteDate() != null && hasFIXEDWOREFERENCE) {
					pdWorkOrderReferenceCustomer.updateExpectedCompleteDateForReference(wo.getExpectedCompleteDate(),
							workOrderReferenceNumberID, customer.getID());
				}
				
				// The budget transactions were built before the order existed, so they are
				// re-stamped with the order number read after create.
				long key = pdWorkOrder.create(wo);
				wo.setID(key);
				workOrderList.add(wo);

				// now create budget transactions
				if (useWearerGarmentsBudget && wearerGarmentBudgetRecords != null
						&& (wearerGarmentBudgetRecords.size() > 0)) {
					Iterator<WearerBudgetTransaction> itwgbr = wearerGarmentBudgetRecords.iterator();
					WearerBudgetTransaction wbt = null;
					while (itwgbr.hasNext()) {
						wbt = itwgbr.next();
						wbt.setWorkWorderNumber(wo.getWorkOrderNumber());
						pdWearerBudgetTransaction.create(wbt);
					}
				}

				// deliverFrom 2 reserves stock per line and an out-of-service failure skips that
				// line's emblem reservations and marks the generation failed; with advanced
				// purchasing, deliverFrom 1 goes through back-order processing instead.
				if (wo.getAllWorkOrderLines() != null && makeReservation) {
					Iterator<WorkOrderLine> it3 = wo.getAllWorkOrderLines().iterator();
					WorkOrderLine wol = null;

					while (it3.hasNext()) {
						wol = it3.next();

						if (wo.getDeliverFrom() == 2) {
							try {
								reserve.makeWorkOrderLineReservation(wol, wo, hasPSPOOS);
							} catch (OutOfServiceException ex) {
								proxyPL.setErrorMessage( res.getString("proxyPL_Message28")+ ex.getMessage() );
								WOGenFailed = true;
								continue;
							}
						} else {
					if (hasADVANCEDPURCHASING && wo.getDeliverFrom() == 1)
						processBackOrderWOlForDirectPO(wo, wol, reserve);
				}

	                    // Emblems are reloaded by the stored line ID so that the reservation works
	                    // on the persisted rows.
	                    List<WorkOrderLineEmblem> workOrderLineEmblems = pdWorkOrderLineEmblem.loadAll(wol.getID());
	                    Iterator<WorkOrderLineEmblem> itEmblem = workOrderLineEmblems.iterator();
	                    while (itEmblem.hasNext()) {
	                        WorkOrderLineEmblem workOrderLineEmblem = itEmblem.next();
	                        reserve.makeWorkOrderLineEmblemReservation(workOrderLineEmblem);
	                    }
						   
				}
			}
			// The success text is suppressed once any reservation failed, because the order will
			// be rolled back.
			if (proxyPL != null && !WOGenFailed) {
				proxyPL.setCancelledMessage(res.getString(" proxyPL_CancelledMessage") + " " + wo.getWorkOrderNumber() + " " + res.getString("msgfor_employment") + " " + we.getSequenceNumber());
	    }

		      if (secondWorkOrderLines != null && secondWorkOrderLines.size() > 0){
	                
			    	  // Returns a copy of the first order, because the same object is reused and
			    	  // changed for the second swing-suit order.
			    	  workOrderList.add(wo.makeCopy());
			    	  
		    		// The second order starts with the fresh-order number and is scheduled 7 days
		    		// later; a needed day 10 becomes day 17.
		    		wo.setWorkOrderNumber(-999);
		    		wo.setRequestDate(ABSUtil.getDatePlusDays(orderedByCustomerDate, 7));
		    		wo.setNeededDate(ABSUtil.getDatePlusDays(requestedDate, 7));
	      
					if (hasEXTENDEDCUSTOMERSERVICE && woInternalShippingDate != null) {
						wo.setInternalShippingDate(woInternalShippingDate);
					}
					
					if (hasEXTENDEDCUSTOMERSERVICE && wo.getExpectedCompleteDate() != null && hasFIXEDWOREFERENCE) {
						pdWorkOrderReferenceCustomer.updateExpectedCompleteDateForReference(wo.getExpectedCompleteDate(),
								workOrderReferenceNumberID, customer.getID());
					}
	            
		    		wo.setAllWorkOrderLines((ArrayList) secondWorkOrderLines);
		    		// The second order carries only the split lines and is created as a separate
		    		// order; its reservations skip back-order processing.
		    		key = pdWorkOrder.create(wo);
		    		wo.setID(key);

				if (wo.getAllWorkOrderLines() != null && makeReservation) {
					Iterator<WorkOrderLine> it3 = wo.getAllWorkOrderLines().iterator();
					WorkOrderLine wol = null;

					while (it3.hasNext()) {
						wol = it3.next();

						if (wo.getDeliverFrom() == 2) {
							try {
								reserve.makeWorkOrderLineReservation(wol, wo, hasPSPOOS);
							} catch (OutOfServiceException ex) {
								proxyPL.setErrorMessage( res.getString("proxyPL_Message28")+ ex.getMessage() );
								WOGenFailed = true;
								continue;
							}
						}

	                        List<WorkOrderLineEmblem> workOrderLineEmblems = pdWorkOrderLineEmblem.loadAll(wol.getID());
	                        Iterator<WorkOrderLineEmblem> itEmblem = workOrderLineEmblems.iterator();
	                        while (itEmblem.hasNext()) {
	                            WorkOrderLineEmblem workOrderLineEmblem = itEmblem.next();
	                            reserve.makeWorkOrderLineEmblemReservation(workOrderLineEmblem);
	                        }				   
					}
				}
		    		        
		    		if (proxyPL != null && !WOGenFailed){
		                    proxyPL.setCancelledMessage(res.getString(" proxyPL_CancelledMessage") + " " + wo.getWorkOrderNumber());
		    		}
		        }
		    }
		}      
    } catch (ProcessCancelledException pce) {
        // work order generation process cancelled
        Transaction.rollback();
    } catch (SeqNextValFailure snvfe) {
        // A sequence failure rolls back only when this call owns the transaction, unlike the
        // general exception below, and records the first error.
        if(bTransCommit) {
            Transaction.rollback();
        }
        
        if(proxyPL != null) {
            proxyPL.setMessage(res.getString("proxyPL_Message28")+snvfe.getMessage());            
        }
        
        ExceptionHandlerServer.handleWithLogOnly(snvfe, res.getString("Generate_work_orders"));
        writeInLogPDA(res.getString("Generate_work_orders")+" "+snvfe.getMessage(), importPDAGarmentOrdering );
        // errorMessage is set once
        if(errorMessage == null) {
             errorMessage = res.getString("Generate_work_orders")+" "+snvfe.getMessage();
        }
    } catch(Exception ex){
        // Sets the failure flag, so the finally block rolls back even when the caller owns the
        // transaction and no orders are returned.
        WOGenFailed = true;
        if(bTransCommit) {
            Transaction.rollback();
        }
        String message = ex.getMessage();
        if(proxyPL != null && message != null) {
        	proxyPL.setMessage(res.getString("proxyPL_Message28")+message);
        }
        ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_work_orders"));
        writeInLogPDA(res.getString("Generate_work_orders")+message, importPDAGarmentOrdering );
        // errorMessage is set once
        if(errorMessage == null) {
            errorMessage = res.getString("Generate_work_orders")+message;
        }
    } finally {
        // Failure wins over commit: the transaction is rolled back whoever owns it; otherwise it
        // is committed only when this call owns it.
        if (WOGenFailed) {
            Transaction.rollback();
        }
        else if(bTransCommit) {
			Transaction.commit();
        }
        // The sequence lock is held and released by the calling method.
	}
    // The error text is always returned, while the order list only when nothing failed.
    workOrderGenerationResult.setErrorMessage(errorMessage);
    if(!WOGenFailed) {
		workOrderGenerationResult.setWorkOrderList(workOrderList);
	}
    return workOrderGenerationResult;
}
	/**
	 * Finds a route stop in three steps: next stop for the requested date, then an exact stop for
	 * the delivery point, then the stop on the next delivery date. Web orders (origin 3) use the
	 * plant of the customer's default business unit instead of the order's.
	 */
	protected RouteStop calculateRoute(Date requestedDate, BusinessUnit businessUnit, int origin, Customer customer,
								DeliverySchemeProcedures deliverySchemesProcedures, long delPointID) throws ServerArchipelException {
		//multiple plant ID functionality
		long customerPlantID = -1;
		
		if(origin == 3) {
			customerPlantID = pdPlant.getPlantForBusinessUnit(customer.getDefaultBU().getID());
		}
		
		// A missing delivery point is passed as -2 rather than -1.
		RouteStop routeStop = deliverySchemesProcedures.getNextRouteStopForCustomer(requestedDate,
					  customer.getID(), -1, 2, true, (delPointID == -1 ? -2 : delPointID), (customerPlantID != -1 ? customerPlantID : businessUnit.getPlant().getID()));
		
		// check if the delivery is possible on this date.
		if(routeStop == null && delPointID > -1) {
			// The exact-stop lookup is only tried when the employment has a delivery point.
			routeStop = deliverySchemesProcedures.getRouteStopForCustomer(requestedDate, customer.getID(), delPointID, (customerPlantID != -1 ? new Plant(customerPlantID) : businessUnit.getPlant()), 0);
		}
		
        // The last fallback can also return null, in which case the caller only logs and the order
        // gets no route.
        if (routeStop == null) {
            // take the next delivery date as requested date
            Date nextDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(requestedDate, customer.getID(), -1, 2, true);
            routeStop =	deliverySchemesProcedures.getRouteStopForCustomer(nextDeliveryDate, customer.getID(), delPointID, (customerPlantID != -1 ? new Plant(customerPlantID) : businessUnit.getPlant()), 0);
        }
        
        return routeStop;
    } 
    
	/**
	 * Picks the employment's own delivery point first, then the locker's, then the garment
	 * dispenser's; with none it returns -1. Example: no own point and a locker at point 42 gives
	 * 42.
	 */
	protected long claculateDeliveryPoint(WearerEmployment we) {
        long delPointID = -1;
        if (we.getDeliveryPoint() != null){
        	delPointID = we.getDeliveryPoint().getID();
        }
        else if(we.getLocker() != null){
        	delPointID = we.getLocker().getDeliveryPoint().getID();
        }
        else if(we.getGarmentDispenser() != null){
        	delPointID = we.getGarmentDispenser().getDeliveryPoint().getID();
        }
        return delPointID;
    }

	/**
	 * Derives the requested date only when it equals the ABSUtil maximum date, sets it as the
	 * order's needed date in every case and returns it for the route and modification checks.
	 */
	protected Date calculateAndSetWOEDDAndRDD(Date requestedDate, long processingStockRoomID, WearerEmployment we,
			List<WearerInventory> inventories, Customer customer, Wearer wearer, Date today, Status statusNewWO, WorkOrder wo) throws Exception, ServerArchipelException {
		Date expectedDeliveryDate;
		if (ABSUtil.compareSQLDates(requestedDate, ABSUtil.getABSMaxDate()) == 0){
			// New-status orders with extended service take the latest per-inventory expected date,
			// starting from the ABSUtil minimum date; expected days 3 and 9 give day 9, which also
			// becomes the expected complete date.
			if (hasEXTENDEDCUSTOMERSERVICE && statusNewWO.equals(wo.getStatus())) {
				  expectedDeliveryDate = ABSUtil.getABSMinDate();
				  
				  for (WearerInventory wi : inventories) {
					  expectedDeliveryDate = ABSUtil.getMaxDate(expectedDeliveryDate, 
							  calculateWOLExpectedDeliveryDateForExtendedCustomerService(wearer, wo, wi));
				  }

				  wo.setExpectedCompleteDate(expectedDeliveryDate);
				  requestedDate = expectedDeliveryDate;            	  
			} else {				 
				// Otherwise the delivery service works from the earliest future activation date
				// (null if none), the distribution point's department, the processing stockroom
				// and DEFAULTREQUESTEDDELDAYS.
				Date minFutureDate = calculateMinWearerInventoryFutureDate(inventories, today);
				
				requestedDate = deliveryService.getNeededDateForWOrkOrderGeneration(ABSUtil.fromDateToLong(minFutureDate), 
					customer.getID(), we.getDistributionPoint().getDepartment().getID(), 2, true, wearer.getID(), processingStockRoomID, getSystemSettingDefaultRequestedDeliveryDays());
			}
		} 
		
		wo.setNeededDate(requestedDate);
		
		return requestedDate;
	}
       
	/**
	 * @param customer
	 * @param processingStockRoom
	 * @param wo
	 * @throws ServerArchipelException
	 */
	protected void setWOOriginForWEBorROUTEASSISTANT(Customer customer, long processingStockRoom, WorkOrder wo)
			throws ServerArchipelException {

            // Only origins 3 and 4 are changed: central stock uses the passed stockroom ID (which
            // may be -1), otherwise the customer's ordering stockroom, otherwise the business
            // unit's highest-priority stockroom.
            if (wo.getOrigin() == 3 || wo.getOrigin() == 4) {
                if (hasCentralStock) {
	            	wo.setProcessingStockRoom(new StockRoom(processingStockRoom));
				}else if (customer.getOrderingStockRoom() != null) {
				wo.setProcessingStockRoom(customer.getOrderingStockRoom());
			} else {
				// highest priority stockroom for the work order bu
				StockRoom stockRoom = stockRoomService.getStockRoomHighestPriorityForBU(wo.getBusinessUnit().getID());
				wo.setProcessingStockRoom(stockRoom);
			}	
		}
	}
	
	/**
	 * @param customerReference
	 * @param orderedByCustomerDate
	 * @param reasonCode
	 * @param deliverFrom
	 * @param fromCustomerOwnedStock
	 * @param fromCustomerRelatedStock
	 * @param allowPhasedDelivery
	 * @param reasonCodeFreeOfCharge
	 * @param remark
	 * @param businessUnit
	 * @param startRent
	 * @param startRentDate
	 * @param origin
	 * @param detCustForStock
	 * @param workOrderExpress
	 * @param priorityID
	 * @param workOrderReferenceNumberID
	 * @param we
	 * @param customer
	 * @param webUserLoginName
	 * @return WorkOrder new work order
	 * @throws ServerArchipelException
	 */
	protected WorkOrder buildNewWorkOrder(String customerReference, Date orderedByCustomerDate,
			ReasonCode reasonCode, int deliverFrom, boolean fromCustomerOwnedStock,
			boolean fromCustomerRelatedStock, boolean allowPhasedDelivery, ReasonCode reasonCodeFreeOfCharge, String remark,
			BusinessUnit businessUnit, int startRent, Date startRentDate, int origin, boolean detCustForStock,
			boolean workOrderExpress, long priorityID, long workOrderReferenceNumberID, 
			WearerEmployment we, Customer customer, String webUserLoginName) throws ServerArchipelException {
		
		// Builds an unsaved header from the caller's values; status, stockroom, route and dates
		// are set afterwards by generateFillAndProcessWorkOrder.
		WorkOrder wo = new WorkOrder();
        	               
        // The same number -999 is set again before the second swing-suit order is created.
        wo.setWorkOrderNumber(-999);
        wo.setWearerEmployment(we);
        wo.setCustomer(customer);
    	
        // With detCustForStock the customer becomes the related customer's info or null, which is
        // why later code checks wo.getCustomer() for null.
        if(detCustForStock) {
			if(fromCustomerRelatedStock) {
            	wo.setCustomer(pdCustomer.getCustomerRelatedInfo(customer.getID()));	
            } else {
				wo.setCustomer(null);
			}
        }
        wo.setRemark(remark);
        wo.setEntryDate(new java.sql.Date(System.currentTimeMillis()));
        wo.setRequestDate(orderedByCustomerDate);
        wo.setCompletionDate(ABSUtil.getABSMaxDate());
        wo.setReferenceNumber(customerReference);
        wo.setBusinessUnit(businessUnit);
        wo.setDeliverFrom(deliverFrom);
        wo.setCustomerOwned(fromCustomerOwnedStock);
        wo.setBillToCustomerRelated(fromCustomerRelatedStock);
        wo.setAllowPhasedDelivery(allowPhasedDelivery);
        wo.setExpressOrder(workOrderExpress);
        // when work order for free off charges
        if(reasonCode != null) {
            // A free-of-charge-only generation takes the free reason code as the header reason.
            wo.setReasonCode(reasonCode);
        } else {
            wo.setReasonCode(reasonCodeFreeOfCharge);
        }
        
        // Any web user login forces origin 3, whatever origin the caller passed.
        if (webUserLoginName == null) {
            wo.setOrigin(origin);
        } else {
            wo.setOrigin(3);
        }
        
        wo.setStartRentFrom(startRent);
        wo.setStartRentDate(startRentDate);
        
        // Priority and reference number are only attached for positive IDs.
        if (priorityID > 0){
            wo.setOrderPriority(new OrderPriority(priorityID));
        }

        if (workOrderReferenceNumberID > 0){
            wo.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(workOrderReferenceNumberID));
		}
		
		return wo;
	}

	/**
	 * Returns the earliest activation date strictly after today, or null for an empty list or when
	 * nothing activates later; today day 5 with activations on days 3, 8 and 6 gives day 6.
	 */
	protected Date calculateMinWearerInventoryFutureDate(List<WearerInventory> inventories, Date today) {
		Date minFutureDate = null;
    	if (inventories != null && inventories.size() > 0){
    		for (WearerInventory wi : inventories){
            	if (ABSUtil.compareSQLDates(today, wi.getDateActive()) < 0 && (minFutureDate == null || ABSUtil.compareSQLDates(minFutureDate, wi.getDateActive()) > 0)){
            		minFutureDate = wi.getDateActive();
            	}
            }
    	} else {
			return minFutureDate;
		}
		return minFutureDate;
    }

    /**
     * build new workOrderLine from references gained from wearer inventory and quality grade
     */
    protected WorkOrderLine buildNewWorkOrderLine(ReasonCode reasonCode, WearerInventory wi, QualityGrade grade) {
		WorkOrderLine line = new WorkOrderLine();

        line.setProduct(wi.getProduct());
        line.setSizeDefinition(wi.getSizeDefinition());
        line.setFinishingMethod(wi.getFinishingMethod());
        line.setRequestedGrade(grade);
        line.setReasonCode(reasonCode);
        // The ABSUtil maximum date is used as the completion date of a line that is not completed.
        line.setCompletionDate(ABSUtil.getABSMaxDate());
		return line;
	}

	/**
	 * Unlike the other module checks, a failure is reported through handle, and the result is
	 * false.
	 */
	protected boolean hasModulePSPOOS() throws ServerArchipelException {
        boolean hasPSPOOS = false;
        try {
            hasPSPOOS = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "PSPOOS");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return hasPSPOOS;
    }

	protected WearerBudgetTransaction buildNewWearerBudgetTransaction(WearerEmployment we, java.sql.Date today,
			WorkOrder wo, long[] wearerActBudget, WorkOrderLine line, ProductListPerCustomer plpc) {
        // record needed to update the budget
		WearerBudgetTransaction wbt = new WearerBudgetTransaction();				
            		
        wbt.setWearerEmployment(we);
		wbt.setTransactionDate(today);
        wbt.setActualBudget((int) wearerActBudget[1]);
        wbt.setReservedAdjustment(line.getQuantityOrdered() * plpc.getWearerGarmentsBudgetValue());
        wbt.setActualReserved((int) wearerActBudget[2] + wbt.getReservedAdjustment());
        wearerActBudget[2] = wearerActBudget[2] + wbt.getReservedAdjustment();
        // Origin 5 is the transaction origin used for work-order budget records.
        wbt.setOrigin((byte) 5);
        // The number read here comes before creation; the caller overwrites it after the order is
        // created.
        wbt.setWorkWorderNumber(wo.getWorkOrderNumber());
        wbt.setProduct(line.getProduct());
			
		return wbt;
	}

	/**
	 * Builds one line emblem from a template line for a given order line; product and size stay
	 * unset and nothing has been issued yet.
	 */
	protected WorkOrderLineEmblem buildNewWorkOrderLineEmblem(WearerEmployment we, WorkOrderLine line,
			EmblemTemplateLine embl) {
        WorkOrderLineEmblem wole = new WorkOrderLineEmblem();				
        wole.setEmblemTemplateLine(embl);	
	    	wole.setProduct(null);
	    	wole.setSizeDefinition(null);
        wole.setAttachmentBy(embl.getAttachmentBy());
        // Requested quantity scales with the ordered garments; 2 emblems per garment on 3 garments
        // gives 6.
        wole.setQtyRequested(embl.getQtyPerGarment() * line.getQuantityOrdered());
        wole.setQtyIssued(0);
        wole.setPlacement(embl.getPlacement());
        wole.setDbFlag('I');
         
         //EMBROIDERY
         wole.setEmbroideryLettering(embl.isEmbroideryLettering());
	     // For lettering emblems, type 2 takes the three lettering lines from the wearer
	     // employment and other types from the template; non-lettering emblems get no lettering
	     // lines.
	     if(embl.isEmbroideryLettering()){
	    	 //WEARER DATA OVERRIDES EMBLEM DATA
			if (embl.getEmblemType() == 2){
	  			wole.setEmbroideryLetteringLine1(we.getEmbroideryLetteringLine1());
	  			wole.setEmbroideryLetteringLine2(we.getEmbroideryLetteringLine2());
	  			wole.setEmbroideryLetteringLine3(we.getEmbroideryLetteringLine3());
	  		}else{
	  			wole.setEmbroideryLetteringLine1(embl.getEmbroideryLetteringLine1());
	  			wole.setEmbroideryLetteringLine2(embl.getEmbroideryLetteringLine2());
	  			wole.setEmbroideryLetteringLine3(embl.getEmbroideryLetteringLine3());
	  		}
          }
			    
        return wole;
	}
	
	public WorkOrder generateWorkOrderFromWEBService(long wearerEmpID, long reasonCodeID, Date requestedDate, 
                                                 String reference, String remark, boolean allowPhasedDelivery, 
                                                 boolean garmentFunctionObligated, String webUserLoginName, 
                                                 boolean customerOwned, int deliverFrom, long priorityID) throws ServerArchipelException{	
        // Runs with bTransCommit false, so the caller owns the transaction; origin 3,
        // customerOwned used for both ownership and bill-to-related, and no product filter.
        WorkOrderGenerationResult workOrderGenerationResult = generateWorkOrderFromWEBOnTrans(false, wearerEmpID, reasonCodeID, requestedDate, reference, remark, allowPhasedDelivery, garmentFunctionObligated, webUserLoginName, customerOwned, customerOwned, 3, false, deliverFrom, -1, priorityID, null, null);	

        List<WorkOrder> workOrderList = workOrderGenerationResult.getWorkOrderList();
        
        // Only the first generated order is returned, or null when none was created.
        if (workOrderList != null && (!workOrderList.isEmpty())){
        	return workOrderList.get(0);
        }
        
        return null;
    }
    
    public WorkOrderGenerationResult generateWorkOrderFromWEBSiteOnlyOnTrans(boolean bTransCommit, 
                                                                 long wearerEmpID, long reasonCodeID, Date requestedDate, 
                                                 String reference, String remark, boolean allowPhasedDelivery, 
                                                 boolean garmentFunctionObligated, String webUserLoginName, long productIDOnly,
                                                 long priorityID, boolean hasModuleWearerWeb, boolean isStartedFromWearerPortal, long webUserId) throws ServerArchipelException{
    	
        // Website path: origin 1 is passed, but a non-null web user login still forces origin 3 in
        // buildNewWorkOrder; deliverFrom -1 becomes 0 downstream, so no reservation is requested.
        return generateWorkOrderFromWEBOnTransProcess(bTransCommit, wearerEmpID, 
                                               reasonCodeID, requestedDate, reference, remark, allowPhasedDelivery, 
                                               garmentFunctionObligated, webUserLoginName, false, false, 1, false, -1, productIDOnly, priorityID, 
                                               hasModuleWearerWeb, isStartedFromWearerPortal, null, webUserId, null);
    }

    public WorkOrderGenerationResult generateWorkOrderFromWEBOnTrans(boolean bTransCommit, long wearerEmpID, long reasonCodeID, Date requestedDate, 
            String reference, String remark, boolean allowPhasedDelivery, boolean garmentFunctionObligated, String webUserLoginName, boolean customerOwned,
            boolean billToCustomerRelated, int origin, boolean detCustForStock, long priorityID, ArrayList wearerInventories, ImportPDAGarmentOrdering importPDAGarmentOrdering) throws ServerArchipelException{

        // Forwards with deliverFrom -1 and no product filter.
        return generateWorkOrderFromWEBOnTrans(bTransCommit, wearerEmpID, reasonCodeID, requestedDate, reference, remark, allowPhasedDelivery, 
                                       garmentFunctionObligated, webUserLoginName, customerOwned, billToCustomerRelated, origin, detCustForStock, -1, -1, priorityID, wearerInventories, importPDAGarmentOrdering);
    }
    
    /**
     * Writes to the import log at level 5 only when an import context and a message are given;
     * every other caller passes null and logs nothing.
     */
    private void writeInLogPDA(String message, ImportPDAGarmentOrdering importPDAGarmentOrdering) {
    	if (importPDAGarmentOrdering != null && message != null) {
    		importPDAGarmentOrdering.writeInLog(message, 5);
    	}
    }
    public WorkOrderGenerationResult generateWorkOrderFromWEBOnTrans(boolean bTransCommit, long wearerEmpID, long reasonCodeID, Date requestedDate, 
                                                 String reference, String remark, boolean allowPhasedDelivery, boolean garmentFunctionObligated, String webUserLoginName, boolean customerOwned,
                                                 boolean billToCustomerRelated, int origin, boolean detCustForStock, int deliverFrom, long productIDOnly, long priorityID, ArrayList wearerInventories, ImportPDAGarmentOrdering importPDAGarmentOrdering) throws ServerArchipelException{
    	
    	// Forwards with the wearer-web module off, not started from the wearer portal and web user
    	// ID -1.
    	return generateWorkOrderFromWEBOnTransProcess(bTransCommit, wearerEmpID, reasonCodeID, requestedDate, reference, remark, allowPhasedDelivery, 
                garmentFunctionObligated, webUserLoginName, customerOwned, billToCustomerRelated, origin, detCustForStock, deliverFrom, productIDOnly, 
                priorityID, false, false, wearerInventories, -1, importPDAGarmentOrdering);
    }
    
  	/**
  	 * Generates for one employment without a progress listener: loads the employment and
  	 * inventories, checks completeness, resolves the reason code and business unit, derives start
  	 * rent, groups inventories by processing stockroom under central stock, and merges the group
  	 * results.
  	 */
  	public WorkOrderGenerationResult generateWorkOrderFromWEBOnTransProcess(boolean bTransCommit, long wearerEmpID, long reasonCodeID, Date requestedDate, 
  		    String reference, String remark, boolean allowPhasedDelivery, boolean garmentFunctionObligated, String webUserLoginName, boolean customerOwned,
  		    boolean billToCustomerRelated, int origin, boolean detCustForStock, int deliverFrom, long productIDOnly, long priorityID,
  		    boolean hasModuleWearerWeb, boolean isStartedFromWearerPortal, ArrayList wearerInventories, long webUserId, ImportPDAGarmentOrdering importPDAGarmentOrdering) throws ServerArchipelException{

    	  	WorkOrderGenerationResult workOrderGenerationResult = new WorkOrderGenerationResult();
  		
  		writeInLogPDA( "Work order start !", importPDAGarmentOrdering);
  		
  		ArrayList workOrders = null;
  		WearerEmployment wEmp = new WearerEmployment(wearerEmpID); 
  	  	pdWearerEmployment.loadRelatedInfo(wEmp);
  	  	// Caller-supplied inventories are only used for origin 4; every other origin loads the
  	  	// employment's extended inventory list.
  	  	if(wearerInventories != null && wearerInventories.size() > 0 && origin == 4){
  	  		wEmp.setWearerInventories(wearerInventories);
  	  	}else{
  	  		wEmp.setWearerInventories(pdWearerInventory.getInfoCollectionExtended(wEmp.getID(), wEmp.getWearer().getCustomer().getID(), false));
  	  	}
      
      // When garments are obligatory, an incomplete inventory for the wearer function (-1 without
      // a function) aborts with WorkOrderNotCompleteException before anything is generated.
      if (garmentFunctionObligated) {
    	  // work order is not created because wearer inventory is not complete 
          if(!pdWearerInventory.isWearerInventoryWFComplete(wearerEmpID, ((wEmp.getWearerFunction() == null) ? -1 : wEmp.getWearerFunction().getID()))) {
        	  writeInLogPDA("Work order is not created because : garmentFunctionObligated is "+ garmentFunctionObligated 
        			                         +" and all products from standard inventory should be found in wearer inventory ", importPDAGarmentOrdering );
              throw new WorkOrderNotCompleteException();
          }
      }
      ReasonCode reasonCode = new ReasonCode(reasonCodeID);
      pdReasonCode.loadInfo(reasonCode);
      

		// No business unit means no order; an ID of -1 is replaced by the customer's default
		// business unit before loading it and its plant.
		BusinessUnit bu = pdWearerInventory.getBUOfFirstInventoryLine(wEmp.getWearer().getID());
		if (bu == null) {
			writeInLogPDA("No BU found for first inventory line.", importPDAGarmentOrdering);
			// when not found BU, the work order could not be created
			workOrderGenerationResult.setErrorMessage(res.getString("msg_web_generatewo2") + res.getString("msg_web_generatewo3"));
			return workOrderGenerationResult;
		}
		if (bu.getID() == -1) {
			bu = wEmp.getWearer().getCustomer().getDefaultBU();
		}
		
		pdBusinessUnit.loadInfo(bu);
		pdPlant.loadInfo(bu.getPlant());	
		
		int startRent = 0;
		// deliverFrom 0 or -1 gives start-rent mode 0; a positive deliverFrom uses
		// DEFAULTSTARTRENT.
		if(deliverFrom <= 0) {
			startRent = 0;
		} else {		
			startRent = defaultStartRentSysSetting;
		}
		
		Date startRentDate = null;
		Date currentDate = new java.sql.Date(System.currentTimeMillis());
		// Modes 4 and 5 date the start rent today; deliverFrom 2 with setting 5 gives today,
		// deliverFrom 0 gives mode 0 and no date.
		if(deliverFrom != -1 && ((startRent == 4) || (startRent == 5))){
			startRentDate = currentDate;
		}
		
		// From here the employment's own list is used, also when the caller supplied the
		// inventories.
		wearerInventories = wEmp.getWearerInventories();
		if (wearerInventories != null){
			Iterator it = wearerInventories.iterator();
			StockRoom stockRoom = null;
			// With central stock each inventory gets a temporary order with ID -1 and one line
			// carrying its default stockroom, fixed flag and no express, so the grouping below can
			// compare stockrooms.
			if(hasCentralStock){
				while(it.hasNext()){
					WearerInventory wi = (WearerInventory) it.next();
					try{
						stockRoom = pdStockRoom.getDefaultStockroomForPLPC(wEmp.getWearer().getCustomer().getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID(), reasonCode.getID(), true, bu.getID());
					}
					catch(Exception e){
						ExceptionHandlerServer.handleWithLogOnly(e, "Error getting StockRoom!");
					}
					wi.setWorkOrder(new WorkOrder(-1));
					WorkOrderLine wol = new WorkOrderLine(-1);
					ArrayList wolList = new ArrayList(1);
					wolList.add(wol);
					wi.getWorkOrder().setAllWorkOrderLines(wolList);
					wi.getWorkOrder().setProcessingStockRoom(stockRoom);
					wi.getWorkOrder().setFixedStockRoom((stockRoom != null) ? stockRoom.isFixedStockroom() : false);
					wi.getWorkOrder().setExpressOrder(false);
								
				}
			}
		}
		
		boolean createWoPerInventoryLine = false;
	    // The setting is copied into a local so that every group call gets the same per-line
	    // choice.
	    if(settingWoPerInventory) {
	    	createWoPerInventoryLine = true;
	    }
		
		List<WorkOrderGenerationResult> results = new ArrayList<WorkOrderGenerationResult>();
		// Groups only under central stock; otherwise all inventories go in one call with stockroom
		// -1.
		if ((wearerInventories != null) && ! (wearerInventories.isEmpty())  && hasCentralStock){
			Iterator it = wearerInventories.iterator();
			ArrayList<WearerInventory> wearerInvSameWO = null;
			WearerInventory wi = null;
			long wempID = -1;
			boolean newStock = false;
			long processingStockRoomWiID = -1;
			boolean fixedStockRoom = false;
			boolean firstTime = true;
			while (it.hasNext()){
				wi = (WearerInventory) it.next();
				if(hasCentralStock && (wi.getWorkOrder() != null) && (wi.getWorkOrder().getProcessingStockRoom() != null)){
					// The first item never starts a new group; later items start one when the
					// stockroom ID or fixed flag differs from the previous item. Items without a
					// stockroom keep the previous decision.
					if ( ! (firstTime) && ((processingStockRoomWiID != wi.getWorkOrder().getProcessingStockRoom().getID()) || (fixedStockRoom != wi.getWorkOrder().getProcessingStockRoom().isFixedStockroom()) )){
						newStock = true;
					}
					else{
						newStock = false;
					}
					firstTime = false;
				}
				
				// Items staying in the current group are appended; wempID is tracked but not used
				// to split here, since all items belong to one employment.
				if(! (newStock)){
					wempID = wi.getWearerEmployment().getID();
					if (wearerInvSameWO == null){
						wearerInvSameWO = new ArrayList<WearerInventory>();
					}
					wearerInvSameWO.add(wi);
				}
				else{
					// A group's stockroom comes from the group's own members, tracked from the
					// previous item. Reservation is made only when deliverFrom is 2, and -1
					// becomes 0.
					results.add(generateWorkOrdersOnTransProcess(null, bTransCommit, wEmp.getWearer(), reference, 
							new java.sql.Date(System.currentTimeMillis()), requestedDate, reasonCode, (deliverFrom == -1)? 0 : deliverFrom, 
							customerOwned, billToCustomerRelated, allowPhasedDelivery, null, (deliverFrom == 2), 
							productIDOnly, -1, remark, bu, startRent, startRentDate, 
							webUserLoginName, wearerInvSameWO, origin, detCustForStock, 
							processingStockRoomWiID, 
							false, priorityID, -1, -999, createWoPerInventoryLine, hasModuleWearerWeb, isStartedFromWearerPortal, webUserId, importPDAGarmentOrdering));
					
					// Cleared after the call returns; the callee may already have removed matched
					// entries while reconciling them with the employment.
					wearerInvSameWO.clear();
					wearerInvSameWO.add(wi);
				}
				// Tracked from the current item for the next comparison and for the trailing
				// group; -1 when it has no stockroom.
				processingStockRoomWiID = ((wi.getWorkOrder()!=null) && (wi.getWorkOrder().getProcessingStockRoom() != null)) ? wi.getWorkOrder().getProcessingStockRoom().getID() : -1;
				fixedStockRoom = ((wi.getWorkOrder()!=null) && (wi.getWorkOrder().getProcessingStockRoom() != null)) ? wi.getWorkOrder().getProcessingStockRoom().isFixedStockroom() : false;
			}
			
			// Generates the trailing group, which the loop never flushes itself.
			if ((wearerInvSameWO != null) &&  (wearerInvSameWO.size()>0)){				
				results.add(generateWorkOrdersOnTransProcess(null, bTransCommit, wEmp.getWearer(), reference, 
						new java.sql.Date(System.currentTimeMillis()), requestedDate, reasonCode, (deliverFrom == -1)? 0 : deliverFrom, 
						customerOwned, billToCustomerRelated, allowPhasedDelivery, null, (deliverFrom == 2), 
						productIDOnly, -1, remark, bu, startRent, startRentDate, 
						webUserLoginName, wearerInvSameWO, origin, detCustForStock, 
						processingStockRoomWiID, 
						false, priorityID, -1, -999, createWoPerInventoryLine, hasModuleWearerWeb, isStartedFromWearerPortal, webUserId, importPDAGarmentOrdering));
			}
		}
		else{		
			// One call for all employment inventories without a processing stockroom, reservation
			// only for deliverFrom 2.
			results.add(generateWorkOrdersOnTransProcess(null, bTransCommit, wEmp.getWearer(), 
					reference, new java.sql.Date(System.currentTimeMillis()), requestedDate, reasonCode, 
					(deliverFrom == -1)?0:deliverFrom, customerOwned, billToCustomerRelated, allowPhasedDelivery, null, 
					(deliverFrom == 2), productIDOnly, -1, remark, bu, 
					startRent, startRentDate, webUserLoginName, wEmp.getWearerInventories(), origin, 
					detCustForStock, -1, false, priorityID, -1, -999, createWoPerInventoryLine, hasModuleWearerWeb, isStartedFromWearerPortal, webUserId, importPDAGarmentOrdering));
		}
		 // Concatenates error texts with no separator and collects all groups' orders in order.
		 StringBuilder errorMessage = new StringBuilder();
	        List<WorkOrder> workOrderList = new ArrayList<WorkOrder>();
	  	 for(WorkOrderGenerationResult workOrderGenerationResulRecord : results) {
	         if (workOrderGenerationResulRecord.getErrorMessage() != null) {
	             errorMessage.append(workOrderGenerationResulRecord.getErrorMessage());
	         }
	         workOrderList.addAll(workOrderGenerationResulRecord.getWorkOrderList());
	     }
	  	workOrderGenerationResult.setErrorMessage(errorMessage.toString() );
	    workOrderGenerationResult.setWorkOrderList(workOrderList);
    
		return workOrderGenerationResult;
	}

    public String getDoLogFor() {
        return doLogFor;
    }

    /**
     * Must be called before generateWorkOrders, since the progress proxy reads it once when
     * generation starts.
     */
    public void setDoLogFor(String doLogFor) {
        this.doLogFor = doLogFor;
    }  
    
    /**
     * Orders inventories by wearer number, then by employment ID, so one employment's items end up
     * adjacent; without both wearers only the employment IDs are compared.
     */
    private static class MyWearerInventoriesComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            WearerInventory wi1 = (WearerInventory)o1;
            WearerInventory wi2 = (WearerInventory)o2;

            int i = 0;
            if(wi1.getWearerEmployment() != null && wi2.getWearerEmployment() != null &&
               wi1.getWearerEmployment().getWearer() != null && wi2.getWearerEmployment().getWearer() != null) {
               i = compareNumbers(wi1.getWearerEmployment().getWearer().getWearerNumber(), wi2.getWearerEmployment().getWearer().getWearerNumber());
            }
            if(i != 0) {
                return i;   
            } else {
                return compareNumbers(wi1.getWearerEmployment().getID(), wi2.getWearerEmployment().getID());
            }
        }
        
        /**
         * Compares without subtracting, so large long values cannot overflow into a wrong sign.
         */
        private int compareNumbers(long n1, long n2) {
            return n1 == n2 ? 0 : (n1 < n2 ? -1 : 1);
        }
    }
    
    /**
     * A failed calculation is logged and gives prewash 0.
     */
    private int calculateWOLPrewash(long woOrigin, Date wolExpectedDate, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID) {
		int wolPrewash = 0;
		
		try{
			wolPrewash = pdWorkOrderLine.calculateWOLPrewash(woOrigin, wolExpectedDate, customerID, productID, sizeDefinitionID, finishingMethodID);
		} catch(ServerArchipelException e){
			ExceptionHandler.handleWithLogOnly(e, "");
		}
		
		return wolPrewash;
	}

	 /**
	  * Needs positive stockroom and customer IDs; otherwise, or on a failure, it returns the
	  * ABSUtil maximum date, which the caller excludes from the order-level shipping date.
	  */
	 private Date calculateWOLInternalShippingDate(int woOrigin, long processingStockRoomID, long customerID,
				long businessUnitID, Date woEntryDate, long productID, int wolPreWashForGarments) {		
				
			long processingBusinessUnitID = -1;
			// The processing business unit is resolved per product and customer before the helper
			// computes the date from the order entry date and prewash.
			if (processingStockRoomID > 0 && customerID > 0){
		
				try{
					processingBusinessUnitID = pdWearerInventory.getProcessingBUForWI(productID, customerID);
					
					DTOWorkOrderDelivery dtoWODelivery = Main.getBean(ExpectedDeliveryDateHelper.class).calculateInternalShippingDateForExtendedCustomerService(
							processingStockRoomID, customerID, businessUnitID, 
							ABSUtil.fromDateToLong(woEntryDate), wolPreWashForGarments, processingBusinessUnitID);
					return dtoWODelivery.getDefaultDeliveryDate();
					
				} catch(ServerArchipelException e){
					ExceptionHandler.handleWithLogOnly(e, "");
				}
			}
			return ABSUtil.getABSMaxDate();
		}
	 
	 /**
	  * Computes a line's expected delivery date from the order's stockroom, customer and business
	  * unit (each -1 when absent), the employment's department and now.
	  */
	 private Date calculateWOLExpectedDeliveryDateForExtendedCustomerService(Wearer wearer, 
			 WorkOrder wo, WearerInventory wi) throws ServerArchipelException{
			
		 	long departmentID = -1;
		 	if(wi.getWearerEmployment() != null){
			    departmentID = pdDepartment.getDepartmentIDForWearerEmployment(wi.getWearerEmployment().getID());
		 	}
		 	
		 	long businessUnitID = -1;
			if(wo.getBusinessUnit() != null){
				businessUnitID = wo.getBusinessUnit().getID();
			}
			
			DTOWorkOrderDelivery dto = Main.getBean(ExpectedDeliveryDateHelper.class).calculateExpectedDeliveryDateForExtendedCustomerServiceForWI(
					wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getID() : -1,
					wo.getCustomer() != null ? wo.getCustomer().getID() : -1,
					wearer.getID(), 
					businessUnitID, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())),
					false, 
					wi.getID(), 
					departmentID);
		
			return dto.getDefaultDeliveryDate();
		}

	    /**
	     * Sends a line to back-order processing for its open quantity; example ordered 5,
	     * cancelled 1, filled 2 gives 3. Failures are reported through handle and not rethrown, so
	     * generation continues.
	     */
	    public void processBackOrderWOlForDirectPO(WorkOrder wo, WorkOrderLine wol, 
                ReserveProductSizeGradeOnStock reserve) throws ServerArchipelException {
	    	try{
	    		long buID = -1;
	    		if(wo != null && wo.getBusinessUnit()!=null){
	    			buID = wo.getBusinessUnit().getID();
	    		} else {
					buID = session.getCurrentBusinessUnit().getID();
				}
				// Stockroom priority is turned off for orders with origin 8 or 9.
				boolean useStockRoomPriority = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant()
						,"USESTOCKROOMPRIORITY");
				
				if(wo != null && (wo.getOrigin() == 8 || wo.getOrigin() == 9)) {
					useStockRoomPriority = false;
			   	}
	    		
				// The purchase stockroom is chosen from the reservable stockrooms, preferring the
				// order's processing stockroom when given.
				ArrayList<StockRoom> stockrooms = reserve.getStockroomsForReservations(wo, wol);
	    		
				StockRoom purchaseStockroom = reserve.getPurchaseStockroomForReservation(stockrooms, false,
			    					wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getID() : -1, 
							        useStockRoomPriority, buID);
	    		
			StockReservationPerGrade srg = reserve.getSRGForReservation(purchaseStockroom.getID(), 
					wol.getProduct().getID(), wol.getSizeDefinition().getID(), false, -1, wol.getRequestedGrade().getID());
			
		    	BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
		    	backOrderProcessing.processBackOrderWOL(wol.isCodeUniquely(), wol.getID(), srg, 
		    		    (wol.getQuantityOrdered() - wol.getQuantityCancelled() - wol.getQuantityFilled()), 
					    wol.getRequestedGrade());
	    		
	    	} catch(Exception e){
	    		ExceptionHandlerServer.handle(e);
	    	}
        }
        
	    /**
	     * Global DEFAULTREQUESTEDDELDAYS setting for the needed-date calculation; a failure is
	     * reported through handle and gives 0.
	     */
	    protected int getSystemSettingDefaultRequestedDeliveryDays() {
			int defaultRequestedDeliveryDays = 0;
			
			try{
				defaultRequestedDeliveryDays = AppServer.getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
			}
			catch(Exception e){
				ExceptionHandler.handle(e);
				defaultRequestedDeliveryDays = 0;
			}
			
			return defaultRequestedDeliveryDays;
		}
}
