/*
 * Coordinates work orders, purchase orders, wearers, lockers and stock reservations through the
 * pd* data-access fields. Module flags and settings come from AppServer, and the session supplies
 * plant, locale and user. Cancelling a work order adjusts purchase-line and direct-issue
 * quantities, writes budget transactions, cancels back orders, sets the status, lowers grade
 * reservations and may cancel a linked purchase order. approveWorkOrders calls approveOneWorkOrder
 * for each order and commits or rolls back after each one. Some methods commit or roll back the
 * shared Transaction themselves, so callers must know which ones do.
 */
package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServer;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDMatOrderingInfo;
import obvatia.dal.customer.IPDProductConvWrInventory;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductConversionSize;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.IPDBackOrderPurchaseOrderWOL;
import obvatia.dal.garment.IPDBackOrderWOL;
import obvatia.dal.garment.IPDBackOrderWOLE;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDMUAWearerProfile;
import obvatia.dal.garment.IPDPOHeaderConfirmation;
import obvatia.dal.garment.IPDPOLineConfirmation;
import obvatia.dal.garment.IPDPhaseOutWearerInventory;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDPurchaseRequisition;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerBudgetTransaction;
import obvatia.dal.garment.IPDWearerEmpPrice;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInvPrice;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.dal.garment.IPDWorkOrderStockTransaction;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDAggSupplierOrderingTerms;
import obvatia.dal.product.IPDAggSupplierPriceTerms;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dal.product.IPDPlantProductSizeSettings;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.OutOfServiceException;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.PlantProductSizeSettings;
import obvatia.exceptions.ConfirmMountingOrderException;
import java.sql.Time;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.scan.TransactionType;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.SendReportsFromServer;
import java.util.List;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.plant.PlantCompany;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.garment.WorkOrderReplenismentProcessing;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.RecordChangedException;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.bl.product.Product;
import obvatia.dal.garment.IPurchaseRequisitionPriceFinder;
import obvatia.dal.garment.PurchaseRequisitionPriceFinderFactory;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Spring-managed service. Every method works through the pd* data-access fields below and through
 * beans fetched from Main.getBean on demand, so the instance keeps no per-call state of its own
 * apart from those collaborators.
 */
@Service
public class GarmentService extends GenericService {

	/**
	 * Data-access collaborators used throughout the class. The methods load, store, create and
	 * query records through them, and they hold no request data between calls.
	 */
	private IPDReasonCode pdReasoncode;
	private IPDCostCenter pdCostCenter;
	private IPDQualityGrade pdQualityGrade;
	private IPDLocker pdLocker;
	private IPDWearer pdWearer;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDWearerInventory pdWearerInventory;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private IPDCustomer pdCustomer;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDPurchaseOrderLine pdPurchaseOrderLine;
	private IPDUniqueItem pdUniqueItem;
	private IPDStatus pdStatus;
	private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductConversionLine pdProductConversionLine;
	private IPDProductConversionSize pdProductConversionSize;
	private IPDPhaseOutWearerInventory pdPhaseOutWearerInventory;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDProductSize pdProductSize;
	private IPDEmailSetting pdEmailSetting;
	private IPDWEBUser pdWEBUser;
	private IPDPlant pdPlant;
	private IPDLanguage pdLanguage;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDStockQuantity pdStockQuantity;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDPlantProductSettings pdPlantProductSettings;
	private IPDPlantProductSizeSettings pdPlantProductSizeSettings;
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDDeliveryHistory pdDeliveryHistory;
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private IPDPackContents pdPackContents;
	private IPDStockTransaction pdStockTransaction;
	private IPDWorkOrderStockTransaction pdWorkOrderStockTransaction;
	private IPDStraightEvenReturn pdStraightEvenReturn;
	private IPDMatOrderingInfo pdMatOrderingInfo;
	private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private IPDProductConversion pdProductConversion;
	private IPDProductConvWrInventory pdProductConvWrInventory;
	private IPDProductConversionCPL pdProductConversionCPL;
	private IPDWearerBudgetTransaction pdWearerBudgetTransaction;
	private IPDFlag pdFlag;
	//garment BO processing
	private IPDBackOrderWOL pdBackOrderWOL;
	private IPDBackOrderWOLE pdBackOrderWOLE;
	private IPDPOLineConfirmation pdPOLineConfirmation;
	private IPDPOHeaderConfirmation pdPOHeaderConfirmation;
	private IPDDepot pdDepot;
	private IPDAggSupplierOrderingTerms pdAggSupplierOrderingTerms;
	private IPDAggSupplierPriceTerms pdAggSupplierPriceTerms;
	private IPDPurchaseRequisition pdPurchaseRequisition;
	private IPDWorkOrderLineReservation pdWorkOrderLineReservation;
	private IPDMUAWearerProfile pdMUAWearerProfile;
	private IPDWearerEmpPrice pdWearerEmpPrice;
	private IPDWearerInvPrice pdWearerInvPrice;
	private IPDBackOrderPurchaseOrderWOL pdBackOrderPurchaseOrderWOL;
	
	
	/**
	 * Builds a selection on the grade's priority and returns the first row of the collection. A
	 * null or empty result raises a ServerArchipelException whose localized message embeds the
	 * requested priority, so callers get an exception rather than a null grade.
	 */
	public QualityGrade getQualityGradeForPriority(int priority) throws ServerArchipelException
    {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("priority", 1, priority, 9);
        ArrayList qualityGrades =  pdQualityGrade.getCollection(sc);
        if (qualityGrades!=null && qualityGrades.size()>0)
        {
            // Only the first match is used. If several grades share the priority, the one returned
            // depends on the collection order from the data layer.
            return (QualityGrade)qualityGrades.get(0);
        }
        else
        {
            // The message is built from two resource-bundle fragments with the numeric priority
            // placed between them. A missing grade is therefore reported with the exact value that
            // was asked for.
            throw new ServerArchipelException(getResourceBundle().getString("msgQualityGrade1") + " " + priority + " "+ getResourceBundle().getString("msgQualityGrade2") );
        }

    }
      
    /**
     * Convenience overload that treats the order as neither a mounting nor a dismounting order. It
     * then reaches the full variant with webUserId -1.
     */
    public void updateWorkOrderStatusToCancel(long workOrderID, boolean directIssue) throws ServerArchipelException  {
 
        updateWorkOrderStatusToCancel(workOrderID, directIssue, false, false);
    }


    /**
     * Passes -1 as the web user ID, so the status update is recorded without a web user.
     */
    public void updateWorkOrderStatusToCancel( long workOrderID, boolean directIssue, boolean isMountingOrder, boolean isDismountingOrder) throws ServerArchipelException {
        updateWorkOrderStatusToCancel(workOrderID,directIssue,isMountingOrder,isDismountingOrder,-1);
    }
    
    /**
     * Full cancellation of one work order. The order of steps matters: direct-issue quantities are
     * undone first, then the order is reloaded and its budget, purchase-line and back-order
     * effects are reversed. After that the status is changed, reservations per grade are lowered,
     * and a linked purchase order may be cancelled at the end.
     */
    public void updateWorkOrderStatusToCancel( long workOrderID, boolean directIssue, boolean isMountingOrder, boolean isDismountingOrder, long webUserId ) throws ServerArchipelException {
    	
    	// Starts as the caller's directIssue flag and is narrowed below, so it alone decides
    	// whether the cancel-amounts block runs.
    	boolean updateDirectIssueQuantities=directIssue;
		boolean hasModuleApparel = false;
		// If the module lookup throws, the apparel interface is treated as absent. The
		// cancellation goes on instead of failing on a configuration read.
		try {
			hasModuleApparel = AppServer.getInstance().hasModule("APPARELINTERFACE");
		} catch (Exception e) {
			hasModuleApparel = false;
		}
    	// The expression (!mount && !dismount) || mount reduces to !dismount. Direct-issue
    	// quantities are therefore skipped only for dismounting orders. Example: directIssue true,
    	// mount true, dismount false gives true; directIssue true, dismount true gives false.
    	if(updateDirectIssueQuantities)
    		updateDirectIssueQuantities=(!isMountingOrder && !isDismountingOrder) || isMountingOrder;

		if(updateDirectIssueQuantities)
        {
            // The priority-1 grade is the grade passed to every direct-issue reservation lookup in
            // the loop. If no such grade exists, the method throws here before any quantity has
            // been changed.
            QualityGrade gradeNew = getQualityGradeForPriority(1);

            // A null list means there is nothing to undo. The loop below then never runs, and the
            // rest of the cancellation still proceeds.
            ArrayList amounts = pdWorkOrder.getCancelAmounts(workOrderID);
            if (amounts!=null)
            {
                ArrayList newUniqueItems = new ArrayList();

                // amounts holds groups of quantity, purchase line ID and passive stock flag
                Iterator it = amounts.iterator();
                // Each pass takes exactly three elements from the iterator. The list length must
                // therefore be a multiple of three, or the last pass runs out of elements.
                while (it.hasNext())
                {
                    // The casts fix the element types: first an Integer quantity, then a Long
                    // purchase line ID. Any other type in those slots raises a ClassCastException.
                    int qty = ((Integer)it.next()).intValue();
                    long purchaseLineID = ((Long)it.next()).longValue();

                    // The flag element is compared by its toString value with "Y". Any other
                    // value, including "y", leaves passive stock unrecorded.
                    boolean recordPassiveStock = it.next().toString().equals("Y"); 
                    updateDirectIssueQuantitiesForCancelWorkOrder(purchaseLineID, gradeNew.getID(), qty,recordPassiveStock);
                }
            }
        }

        // The order is loaded only after the direct-issue step, so the reason code, origin and
        // deliverFrom read below come from storage rather than from the caller.
        WorkOrder wo = new WorkOrder(workOrderID);
        pdWorkOrder.loadInfo(wo);
        pdReasoncode.loadInfo(wo.getReasonCode());
        //For replacements remove the buyout charges and update the replacement lines
       
        if (wo.getReasonCode()!=null && wo.getReasonCode().getInventoryTrigger() == 6) {
            // Buyout-charge rows are deleted only when that module is licensed. The replacement
            // lines are updated for inventory trigger 6 whether or not the module exists.
            if (AppServer.getInstance().hasModule("MERCHANDISEBUYOUTCHARGE")) {
                MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
                mbyoProcessing.deleteAllMBYOforReplacementWorkOrder(workOrderID);
            }
            pdWorkOrder.updateReplacementWOLs(wo.getID());
        }

        // Mounting and dismounting orders get no budget transaction. Only ordinary orders hand
        // their open line quantities back to the wearer budget.
        if(!isMountingOrder && !isDismountingOrder)
            createWearerBudgetTransaction(wo);
        // Purchase-line quantities are released when the apparel module is present or the origin
        // is 8, and in both cases only when deliverFrom is 2.
        if (
				(hasModuleApparel
					||
				 (	wo.getOrigin() == 8 )
				)
				&& wo.getDeliverFrom() == 2L) {
						// Lines are loaded fresh here, so the open quantity uses stored ordered,
						// filled and cancelled values.
						wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(workOrderID));
						if (wo.getAllWorkOrderLines() != null && wo.getAllWorkOrderLines().size() > 0) {
							Iterator it = wo.getAllWorkOrderLines().iterator();
							WorkOrderLine wol = null;
							int qtyToCancel = 0;
							while (it.hasNext()) {
								wol = (WorkOrderLine) it.next();
								// Open quantity is ordered minus filled minus cancelled. Example:
								// 10 ordered, 3 filled, 2 cancelled gives 5, which is the amount
								// released on the linked purchase line.
								qtyToCancel = wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled();
								// Lines without a linked purchase order line are skipped, so only
								// lines tied to a purchase line change anything there.
								if (wol.getPurchaseOrderLine() != null) {
									long externalPurchaseLineID = wol.getPurchaseOrderLine().getID();
									updateQuantityForCancelWorkOrder(externalPurchaseLineID, qtyToCancel,
										wol.getProduct().isRecordPassiveStock());
								}
							}
						}
				}
	
		// Back-order lines are cancelled before the status update, so the back-order logic still
		// sees the order in its previous status.
		if (AppServer.getInstance().hasModule("ADVANCEDPURCHASING")) {
			BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
			backOrderProcessing.cancelBackOrderLinesForWorkOrder(wo);
		}
        
        // The boolean tells the data layer whether this is a mounting or dismounting order. The
        // web user ID is -1 when the shorter overloads were used.
        pdWorkOrder.updateWorkOrderStatusToCancel(workOrderID, isMountingOrder ||isDismountingOrder,webUserId);
     
        // Dismounting orders keep their reservations per grade. Every other cancellation releases
        // them through decreaseStockReservationPerGradeForWorkOrder.
        if(!isDismountingOrder)
            decreaseStockReservationPerGradeForWorkOrder(workOrderID);
        
        // Only orders of origin 8 that carry a reference number cancel their linked purchase
        // order. Other origins leave purchase orders untouched.
        if(wo.getOrigin() == 8 && wo.getReferenceNumber() != null) {
        	cancelPurchaseOrdersFromWO(wo);
        }
  
    }

    /**
     * Writes one budget transaction per work-order line that gives back the reserved budget of the
     * line's open quantity. The running reserved total is carried from one line to the next, so
     * later lines build on earlier ones.
     */
    public void createWearerBudgetTransaction(WorkOrder wo) throws ServerArchipelException
    {
        // A failing module lookup is passed to ExceptionHandlerServer.handle. If that call
        // returns, the flag stays false and no transactions are written.
        boolean hasWearerGarmentBudgetModule = false;
        try {
            hasWearerGarmentBudgetModule = AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET");
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        // Without the module the method returns before touching employment, wearer or customer
        // data.
        if(!hasWearerGarmentBudgetModule)  return;

        // Employment, wearer and customer are loaded in that order because each is reached through
        // the previous one. A missing employment, or a customer without garment budgets, ends the
        // method.
        if(wo.getWearerEmployment() !=null)
        {
            pdWearerEmployment.loadInfo(wo.getWearerEmployment());
            pdWearer.loadInfo(wo.getWearerEmployment().getWearer());
            pdCustomer.loadInfo(wo.getWearerEmployment().getWearer().getCustomer());
            if (!wo.getWearerEmployment().getWearer().getCustomer().isWearerGarmentsBudget())
                return;
        }
        else return;

        // The same date serves as start and end of the budget query and as the transaction date of
        // every record written below.
        Date currentDate=new Date(System.currentTimeMillis()); //today's current date
        long[] wearerActBudget=new long[4]; //second element is the actual budget, third the actual reserved
        
        // The preallocated array is replaced by the call's result. A null result is handled below
        // as a budget of 0 and a reserved total made up of the adjustment alone.
        wearerActBudget=pdWearerEmployment.getWearerActualBudget(wo.getWearerEmployment().getID(),currentDate,currentDate);
        
        wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(wo.getID()));
        if (wo.getAllWorkOrderLines()!=null && wo.getAllWorkOrderLines().size()>0) 
        {
            Iterator it=wo.getAllWorkOrderLines().iterator();
            WorkOrderLine wol = null;
            while(it.hasNext())
            {
                wol = (WorkOrderLine) it.next();
                WearerBudgetTransaction wbt = new WearerBudgetTransaction();
                wbt.setWearerEmployment(wo.getWearerEmployment());
                wbt.setTransactionDate(currentDate);
                // Index 1 of the budget array is stored as the actual budget and is the same for
                // all lines of the order.
                wbt.setActualBudget(wearerActBudget!=null?(int)wearerActBudget[1]:0);
                // The adjustment is minus the open quantity times the line's budget value.
                // Example: 4 ordered, 1 filled, 1 cancelled, value 25 gives -(2) * 25 = -50.
                wbt.setReservedAdjustment(-1* (wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled() ) * wol.getWearerGarmentBudgetValue());
                // New reserved equals the current reserved total plus the adjustment. Example:
                // reserved 40 with adjustment -50 gives -10, which the next line raises to 0.
                wbt.setActualReserved(wearerActBudget!=null?(int)wearerActBudget[2] + wbt.getReservedAdjustment():wbt.getReservedAdjustment());
                if (wbt.getActualReserved()<0)wbt.setActualReserved(0);
                // Writing the clamped result back into index 2 makes the next line start from it.
                // A second -30 after the example above gives 0, not -40.
                if(wearerActBudget!=null)wearerActBudget[2]=wbt.getActualReserved();
                wbt.setOrigin((byte) 7);
                wbt.setWorkWorderNumber(wo.getWorkOrderNumber());
                wbt.setProduct(wol.getProduct());
                // Lines with nothing open, or with a budget value of 0, give a zero adjustment and
                // write no record.
                if(wbt.getReservedAdjustment()!=0) pdWearerBudgetTransaction.create(wbt);
            }
        }
    }

    
  

	/**
	 * Releases a work order's reservations per grade and its emblem reservations, but only when
	 * the USEWORKORDERPICKING setting is off. With picking on, the method does nothing.
	 */
	public void decreaseStockReservationPerGradeForWorkOrder(long workOrderID) throws ServerArchipelException 
	{
		boolean useWorkOrderPicking = AppServer.getBooleanSettingValue("USEWORKORDERPICKING");
		
		if(!useWorkOrderPicking)
		{

			// The grade reservations are released in one data-layer call before the emblems are
			// handled, so they are released even when the order has no emblems.
			pdWorkOrder.updateStockReservationsPerGradeForCancel(workOrderID);
			
			ArrayList emblems = pdWorkOrderLineEmblem.loadAllWO(workOrderID);
			// The early return skips setting up the reservation helper when there are no emblems
			// to release.
			if (emblems == null || emblems.size() <= 0) return;

			// The reservation helper must be initialised with the session's current plant before
			// any delete call is made on it.
			ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
			reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());

			Iterator it = emblems.iterator();
			while (it.hasNext())
			{
				WorkOrderLineEmblem embl = (WorkOrderLineEmblem)it.next();
				reserve.deleteWorkOrderLineEmblemReservation(embl.getID());
			}
			
		}
	}



    /**
     * Releases a cancelled quantity on a purchase line that delivers from stock. Nothing changes
     * unless the purchase order header has status code "10".
     */
    public void updateQuantityForCancelWorkOrder(long purchaseLineID, int qty, boolean recordPassiveStock) throws ServerArchipelException
    {
        PurchaseOrderLine line = new PurchaseOrderLine(purchaseLineID);
        // Line, header and status are loaded in that order because each is reached through the
        // previous one.
        pdPurchaseOrderLine.loadInfo(line);
        pdPurchaseOrderHeader.loadInfo(line.getPurchaseOrderHeader());
		pdStatus.loadInfo(line.getPurchaseOrderHeader().getStatus()); 
        String status = line.getPurchaseOrderHeader().getStatus().getCode();
        if(status.equals("10"))
        {
            // The data layer returns the quantity it actually cancelled. That value, not the
            // requested qty, is taken off the ordered quantity of the reservation per grade.
            int qtyCancelled = pdPurchaseOrderLine.updateQuantityCancelledDeliverFromStock(purchaseLineID, qty);
            if(recordPassiveStock)
            {			    		    
               // The lookup passes false and -1, so it targets the stockroom's reservation row
               // that has no customer, using the line's own quality grade.
               StockReservationPerGrade srg = pdStockReservationPerGrade.getStockReservationPerGrade(line.getPurchaseOrderHeader().getStockRoom().getID(), 
       				line.getProduct().getID(), line.getSizeDefinition().getID(),false,-1, line.getQualityGrade().getID());
			   // When no reservation row exists, the purchase line is still updated but no
			   // reservation counter changes.
			   if(srg != null)
			       pdStockReservationPerGrade.updateQtyOrdered(srg.getID(),qtyCancelled,line.isUniqueitem());
            }

        
        }
    }

    /**
     * Direct-issue counterpart of updateQuantityForCancelWorkOrder. It also requires header status
     * code "10", and it uses the caller's grade instead of the line's.
     */
    public void updateDirectIssueQuantitiesForCancelWorkOrder(long purchaseLineID, long gradeID, int qty, boolean recordPassiveStock) throws ServerArchipelException
    {
        PurchaseOrderLine line = new PurchaseOrderLine(purchaseLineID);
        pdPurchaseOrderLine.loadInfo(line);
        pdPurchaseOrderHeader.loadInfo(line.getPurchaseOrderHeader());
        pdStatus.loadInfo(line.getPurchaseOrderHeader().getStatus());
        String status = line.getPurchaseOrderHeader().getStatus().getCode();
        if(status.equals("10"))
        {
            // The returned quantity is what the data layer removed from the direct-issue ordered
            // amount. It is passed on unchanged to the reservation per grade.
            int qtyCancelled = pdPurchaseOrderLine.updateQuantityOrderedDirectIssue(purchaseLineID, qty);
            if(recordPassiveStock)
            {				    
               // The lookup is customer-specific when the purchase order has a customer and passes
               // -1 otherwise, so customer-owned stock is adjusted on its own reservation row.
               StockReservationPerGrade srg = pdStockReservationPerGrade.getStockReservationPerGrade(line.getPurchaseOrderHeader().getStockRoom().getID(), 
       		     line.getProduct().getID(), line.getSizeDefinition().getID(),line.getPurchaseOrderHeader().getCustomer()!=null,
                    line.getPurchaseOrderHeader().getCustomer()==null ? -1 : line.getPurchaseOrderHeader().getCustomer().getID(), gradeID);
			   if(srg != null)
					   pdStockReservationPerGrade.updateQtyOrderedDirectIssue(srg.getID(),qtyCancelled, line.isUniqueitem());
            }
        
        }
    }

    /**
     * Cancels the purchase order linked to an origin-8 work order. It copies the work-order lines'
     * cancelled quantities onto the purchase lines and lowers the ordered counters of the
     * reservations per grade. The header moves to status "50" only if no work-order line has been
     * filled. Exceptions go to the handler instead of propagating directly.
     */
    public void cancelPurchaseOrdersFromWO(WorkOrder wo) throws ServerArchipelException {
        try {
	       	// The status ID for code "50" is looked up first, because it serves both as the
	       	// "already cancelled" check and as the new status.
	       	long statusID = AppServer.getInstance().getStatusID("PO","50",getSession().getLocale());     		
     		PurchaseOrderHeader po = pdPurchaseOrderHeader.getPOHForStockTransHeader(wo);
     		pdPurchaseOrderHeader.loadInfo(po);
			boolean updatePOStatus = true;
     		// A purchase order that already has status "50" is left completely unchanged,
     		// including its header.
     		if(po.getStatus().getID() != statusID ) {
     			ArrayList lines = pdPurchaseOrderLine.loadAll(po.getID());
     			//cancel the quantities of the PO lines as cancelled on the matching work order lines
     			if(lines != null) {
     				Iterator it2 = lines.iterator();
					int m_cancelled = 0,m_cancelledDirectIssue=0;
     				while(it2.hasNext()) {
     					PurchaseOrderLine line = (PurchaseOrderLine)it2.next();
     					// The matching work-order line is found by order, product, size, unique
     					// flag and grade. The code below assumes one is found for every purchase
     					// line.
     					WorkOrderLine wol = pdWorkOrderLine.getWOLForCancelPO(wo.getID(),line.getProduct().getID(), line.getSizeDefinition().getID(),line.isUniqueitem(), line.getQualityGrade().getID());
						StockReservationPerGrade srg;
						line.setQuantityCancelled(wol.getQuantityCancelled());
						// The line's cancelled quantity was set from the work-order line just
						// before, so both arms of the conditional yield that same value. Example:
						// a work-order line with 3 cancelled gives m_cancelled 3.
						m_cancelled=line.getQuantityOrdered()-wol.getQuantityCancelled()>=0 && wol.getQuantityCancelled()>line.getQuantityCancelled()?wol.getQuantityCancelled():line.getQuantityCancelled();
						// The direct-issue part cannot exceed what was ordered for direct issue.
						// Example: 5 cancelled with 3 ordered for direct issue gives 3.
						m_cancelledDirectIssue=Math.min(m_cancelled,line.getQuantityOrderedDirrectIssue());
						srg = pdStockReservationPerGrade.getStockReservationPerGrade(po.getStockRoom().getID(),line.getProduct().getID(),line.getSizeDefinition().getID(),po.getCustomer()!=null,
								po.getCustomer()==null? -1:po.getCustomer().getID(),line.getQualityGrade().getID());
						if(srg != null)
						{
							// Unique and non-unique items have separate counters. Each decrease is
							// floored at 0, so cancelling 5 from an ordered count of 4 leaves 0,
							// not -1.
							if(line.isUniqueitem()) {
								srg.setQtyUniqueOrdered(Math.max(srg.getQtyUniqueOrdered() - m_cancelled,0L));
								srg.setQtyUniqueOrderedDirectIssue(Math.max(srg.getQtyUniqueOrderedDirectIssue() - m_cancelledDirectIssue, 0L));
							}
							else {
								srg.setQtyNonUniqueOrdered(Math.max(srg.getQtyNonUniqueOrdered() - m_cancelled,0L));
								srg.setQtyNonUniqueOrderedDirectIssue(Math.max(srg.getQtyNonUniqueOrderedDirectIssue() - m_cancelledDirectIssue, 0L));
							}
							pdStockReservationPerGrade.store(srg);
						}
     					// A single filled work-order line is enough to keep the purchase order
     					// open, while its lines still get their cancelled quantities.
     					if (wol.getQuantityFilled() > 0) {//if still wearer order lines link to po then dont cancel the po status
     						updatePOStatus = false;
     					}
						// The cancelled quantity is set again just before storing, so the stored
						// value is m_cancelled.
						line.setQuantityCancelled(m_cancelled);
     					pdPurchaseOrderLine.store(line);

						//Also cancel the PurchaseOrderLinesDetails
						if(hasModuleAdvancedPurchasing()) {
							PurchaseOrderProcessing purchaseOrderProcessing = Main.getBean(PurchaseOrderProcessing.class);
							purchaseOrderProcessing.cancelAllPurchaseOrderLineDetails(line);
						}
     				}
     			}
				//cancel the PO header if there are no filled lines assigned to WOLS
				if(updatePOStatus) {
     				// Status, cancel date and cancel user change together, and only when no linked
     				// line was filled.
     				po.setStatus(new Status(statusID));
     				po.setCancelDate(new Date(System.currentTimeMillis()));
     				po.setCancelUser_id(getSession().getSysUserProfile().getID());
     			} 
     			// The header is stored in both cases, so reloaded fields are written back even
     			// when the status stays the same.
     			pdPurchaseOrderHeader.store(po);
     		} 	
		}catch (Exception ex){ ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Cancels a work order and treats deliverFrom 1 as direct issue. Failures are only logged with
	 * a localized message, so callers are not told whether the cancellation happened.
	 */
	public void cancelWorkOrder(final WorkOrder wo) {
		try {
			updateWorkOrderStatusToCancel(wo.getID(), wo.getDeliverFrom() == 1L);
		} catch (final Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgWork_Order_cannot_be"));
		}
	}

	/**
	 * Passes the work order ID straight to the data layer, which records who executed it.
	 */
	public void updateWorkOrderExecutedBy(final long woID) throws ServerArchipelException{
		pdWorkOrder.updateWorkOrderExecutedBy(woID);
	}
	/**
	 * Updates the wearer with its locker
	 * 
	 * @param obj
	 * @param bCommitTrans
	 * @param bUpdateWearerInventory
	 *          there some use cases when dateInactive changes, but no inventory
	 *          update has to be done
	 * @param cancelWorkOrders
	 * @param releaseLockers
	 * @param isComingFromPDA
	 * @throws ServerArchipelException
	 */
	public void updateWearerAndLockerOnTrans(final PersistentObject obj, final boolean bCommitTrans, final boolean bUpdateWearerInventory, final boolean cancelWorkOrders, final boolean releaseLockers, final boolean isComingFromPDA) throws ServerArchipelException {
		// Everything below runs in one try block. When bCommitTrans is set, any failure, including
		// a failed cast of obj, rolls the shared transaction back.
		try {
			Wearer wearer = (Wearer) obj;
			// The employments on the passed wearer are processed in list order. The locker
			// bookkeeping below depends on that order because the availability map carries counts
			// from one employment to the next.
			ArrayList empl = wearer.getWearerEmployments();
			ArrayList emplToAdd = null;
			WearerEmployment we;
			WearerEmployment prevWe;
			Locker prevLocker;
			Locker currLocker;
			Locker prevExternalLocker;
			Locker currExternalLocker;
			// per locker, how many connections were already released (+) or taken (-) in this run
			Map<Long, Integer> lockerAvailability = new HashMap<Long, Integer>();
			// HashMap accepts a null key, and the map starts with that entry at 0 before any
			// locker ID is recorded.
			lockerAvailability.put(null, 0);
			if (empl != null && empl.size() > 0) {
				Iterator it = empl.iterator();
				prevWe = null;
				currLocker = prevLocker = currExternalLocker = prevExternalLocker = null;
				while (it.hasNext()) {
					we = (WearerEmployment) it.next();

					// These steps run only when the wearer's inactive date was changed. A date
					// equal to the max date counts as "emptied", meaning the wearer is active
					// again.
					if (wearer.isChangeDateInactive()) {
						boolean dateInactiveEmptied = ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) == 0;

						// Inventories are loaded only if the employment does not carry them yet.
						// An empty result is not set, so the field can stay null and the loop
						// below is skipped.
						if (we.getWearerInventories() == null) {
							ArrayList<WearerInventory> inventories = pdWearerInventory.loadAll(we.getID());
							if(inventories != null && !inventories.isEmpty()) {
								we.setWearerInventories(inventories);
							}
						}

						if (we.getWearerInventories() != null) {
							Iterator it2 = we.getWearerInventories().iterator();
							while (it2.hasNext()) {
								WearerInventory wi = (WearerInventory) it2.next();
								if (dateInactiveEmptied) {
									wi.setIssuedQuit(0);
								} else {
									// For an inactive wearer the issued-quit quantity becomes
									// circulating plus free-of-charge. Example: 3 circulating and
									// 1 free of charge gives 4. Reactivation resets it to 0.
									wi.setIssuedQuit(wi.getCircInventory() + wi.getFreeOfChargerQty());
								}
							}
						}
						// Lockers are released only when the wearer becomes inactive and the
						// caller asks for it. Clearing the date keeps the current lockers.
						if (!dateInactiveEmptied && releaseLockers) {
							// Only customers of main type 3 have external lockers released here.
							if (wearer.getCustomer().getMainCustomerType() == 3) {

								if (we.getExternalLocker() != null) {
									updateLockerToAvailable(we.getExternalLocker(), lockerAvailability);
									we.setExternalLocker(null);
								}
							}

							if (we.getLocker() != null) {
								updateLockerToAvailable(we.getLocker(), lockerAvailability);
								// The delivery point moves from the locker to the employment,
								// falling back to the distribution point's, so the employment
								// still has one after the locker is cleared.
								we.setDeliveryPoint(we.getLocker().getDeliveryPoint());
								if (we.getDeliveryPoint() == null) {
									we.setDeliveryPoint(we.getDistributionPoint().getDeliveryPoint());
								}
								we.setLocker(null);
							}

						}
					}

					// Read after the release step, so a released locker shows up as null here and
					// counts as "no current locker" below.
					currLocker = we.getLocker();
					currExternalLocker = we.getExternalLocker();

					// Stored employments are compared with their database copy. New ones, with ID
					// 0 or less, go to emplToAdd instead.
					if (we.getID() > 0) {
						prevWe = new WearerEmployment(we.getID());
						// Because we need the information for previous Locker field only! in the updateWearerAndLocker procedure
						pdWearerEmployment.loadJustInfo(prevWe);

						prevLocker = prevWe.getLocker();
						prevExternalLocker = prevWe.getExternalLocker();

						// The stored locker is released when the employment now has none or a
						// different one. Keeping the same ID releases nothing.
						if (prevLocker != null && (currLocker == null || currLocker.getID() != prevLocker.getID())) {
							updateLockerToAvailable(prevLocker, lockerAvailability);
						}

						if (wearer.getCustomer().getMainCustomerType() == 3) {

							// For customers of main type 3, a changed external locker is first
							// released and then the new one is marked used, so the counts stay
							// balanced within this run.
							if (prevExternalLocker != null) {
								if (currExternalLocker == null || currExternalLocker.getID() != prevExternalLocker.getID()) {
									// first mark as available the previous locker
									updateLockerToAvailable(prevExternalLocker, lockerAvailability);
									// then mark as used the new locker
									if (currExternalLocker != null) {
										updateLockerToUsed(currExternalLocker, lockerAvailability);
									}
								}
							} else if (currExternalLocker != null && currExternalLocker.getID() > 0) {
								updateLockerToUsed(currExternalLocker, lockerAvailability);
							}

						}

					} else {
						if (emplToAdd == null) {
							emplToAdd = new ArrayList<Object>();
						}
						emplToAdd.add(we);
					}

					// A current locker with an ID is marked used. One with ID 0 or less is new and
					// is created with status 2.
					if (currLocker != null) {
						if (currLocker.getID() > 0) {
							updateLockerToUsed(currLocker, lockerAvailability);
						} else {
							if (currLocker.getDeliveryPoint() == null) {
								// if delivery point of the locker bank is not specified, use the
								// default delivery point of the bank
								long id = pdLocker.getBankDeliveryPoint(currLocker.getBank(), wearer.getCustomer().getID());
								// The bank's default delivery point, for this customer, takes
								// precedence. The distribution point's delivery point is the
								// fallback when the bank has none.
								if (id > 0) {
									currLocker.setDeliveryPoint(new DeliveryPoint(id));
								} else {
									// then try to use the delivery point
									// of distribution point; it has deliverpoint / translocationnumber specified
									DistributionPoint dp = genericLoad(we.getDistributionPoint().getID(), DistributionPoint.class);
									currLocker.setDeliveryPoint(dp.getDeliveryPoint());
								}
							}
							// After creation the locker carries its new ID, which is why it is set
							// on the employment right after.
							insertLockerToUsed(currLocker, lockerAvailability);
						}
						we.setLocker(currLocker);
					}

				}
			}
			// An emptied inactive date clears the flag and its start date. A real date sets auto
			// flag 8 for the current plant, or -1 when the session has no plant, starting on the
			// inactive date.
			if (wearer.isChangeDateInactive()) {
				if (ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) == 0) {
					wearer.setFlag(null);
					wearer.setFlagStartDate(null);
				} else {
					Flag flag = AppServer.getInstance().getAutoFlag(8, getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
					wearer.setFlag(flag);
					wearer.setFlagStartDate(wearer.getDateInactive());
				}
			}
			// The customer's budget flag is refreshed from storage before the store, so the store
			// works with the current setting rather than the caller's copy.
			wearer.getCustomer().setWearerGarmentsBudget(pdCustomer.isWearerGarmentBudget(wearer.getCustomer().getID()));
			pdWearer.store(wearer);
			if (cancelWorkOrders) {
				// Every new work order of the wearer is cancelled, and deliverFrom 1 counts as
				// direct issue, as in cancelWorkOrder.
				ArrayList wolist = pdWorkOrder.getNewWorkOrdersForWearer(wearer.getID());
				Iterator it = wolist.iterator();
				while (it.hasNext()) {
					WorkOrder line = (WorkOrder) it.next();
					updateWorkOrderStatusToCancel(line.getID(), line.getDeliverFrom() == 1L);
				}
			}
			if (wearer.isRemoveResValueFromUI()) {
				pdUniqueItem.updateUIResValInfoForWearer(wearer.getID());
			}

			if (bUpdateWearerInventory) {
				// Inventory end dates follow the wearer's inactive date. For a reactivation not
				// started from the PDA, unique-item flags are then adjusted.
				pdWearerInventory.updateWearerInventoriesEndDate(wearer.getID(), wearer.getDateInactive());

				if (!isComingFromPDA && wearer != null && wearer.getActivateAction() == Wearer.ActivateAction.REACTIVATE) {
					pdWearerInventory.attachOrRemoveFlagUniqueItem(null, true, null, wearer);
				}
			}

			// Committing is left to the caller when bCommitTrans is false, and a failure then
			// leaves rolling back to the caller as well.
			if (bCommitTrans) {
				Transaction.commit();
			}
		}
		catch (Exception ex) {
			if (bCommitTrans) {
				Transaction.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Frees a locker only when this employment is the last one connected to it. Connections
	 * already released in this run are subtracted. Example: 2 connections, first call 2-0=2, kept;
	 * second call 2-1=1, freed. The run counter goes up on every call.
	 */
	private void updateLockerToAvailable(final Locker locker, final Map<Long, Integer> lockerAvailability) throws ServerArchipelException {
		Integer la = lockerAvailability.get(locker.getID());
		// The count comes from storage, so subtracting the in-run counter lets several employments
		// of the same wearer release one locker correctly before anything is committed.
		if (pdLocker.getNoOfConnectedEmployments(locker.getID()) - (la != null ? la : 0) <= 1) {
			// only the last connected employment sets the locker as available
			pdLocker.loadInfo(locker);
			locker.setLockerStatus((short) 1);
			locker.setConnectedWearerEmp(null);
			pdLocker.store(locker);
		}
		lockerAvailability.put(locker.getID(), (la != null ? la : 0) + 1);
	}

	/**
	 * Marks a locker used, with status 2, and lowers its in-run counter. Example: used once and
	 * then released gives 1-(-1)=2 for a locker with 1 stored connection, so it stays used.
	 */
	private void updateLockerToUsed(final Locker locker, final Map<Long, Integer> lockerAvailability) throws ServerArchipelException {
		pdLocker.loadInfo(locker);
		locker.setLockerStatus((short) 2);
		pdLocker.store(locker);
		Integer la = lockerAvailability.get(locker.getID());
		lockerAvailability.put(locker.getID(), (la != null ? la : 0) - 1);
	}

	/**
	 * Creates a new locker with status 2 and copies the generated ID onto it. Its counter starts
	 * at -1 under that ID, so a later release in the same run does not free it.
	 */
	private void insertLockerToUsed(final Locker locker, final Map<Long, Integer> lockerAvailability) throws ServerArchipelException {
		//newly added locker
		locker.setLockerStatus((short) 2);
		long id = pdLocker.create(locker);
		locker.setID(id);
		Integer la = lockerAvailability.get(locker.getID());
		lockerAvailability.put(locker.getID(), (la != null ? la : 0) - 1);
	}

	/**
	 * Recalculate reservations for a list of work orders
	 * 
	 * @param pl
	 * @param workOrders
	 * @param directIssue
	 * @param dialogCode
	 */
	public void recalculateReservations(final CallbackObject pl, final ArrayList workOrders, final boolean directIssue, final String dialogCode) throws ServerArchipelException {
		// Delegates with forceRecalculation false, so the reservation helper does not force a
		// recalculation.
		recalculateReservations(pl, workOrders, directIssue, dialogCode, false);
	}

	/**
	 * Recalculate reservations for a list of work orders
	 * 
	 * @param pl
	 * @param workOrders
	 * @param directIssue
	 * @param dialogCode
	 * @param forceRecalculation
	 */
	public void recalculateReservations(final CallbackObject pl, final ArrayList workOrders, final boolean directIssue, final String dialogCode, final boolean forceRecalculation) throws ServerArchipelException {
		// Releases and rebuilds stock reservations for the given work orders and reports progress
		// through a logging proxy. Orders whose pick list is printed are skipped unless flagged
		// for recalculation. Any exception rolls the shared transaction back, and the finally
		// block always ends the progress process.
		ABSResourceBundle resWO = ABSResourceBundle.getBundle("WorkOrder_Res", getSession().getLocale());
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "RecalculateReservations", getSession(), true);
		proxyPL.setMessage("\t\t\t" + resWO.getString("msgRecalculateWOR") + "\n");
		proxyPL.startProcess();
		Iterator it = null;
		Iterator itWOL = null;
		WorkOrder wo = null;
		WorkOrderLine wol = null;
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
		// One progress unit per work order. Lines are counted as sub-units per order.
		proxyPL.setNoOfUnitsBar(workOrders.size());
		try {
			it = workOrders.iterator();
			while (it.hasNext()) {
				wo = (WorkOrder) it.next();
				// The flag is read before the reload because the load replaces the order's fields
				// with stored values.
				boolean couldRecalculateReservations = wo.isRecalculateReservations();
				pdWorkOrder.load(wo);

				// A printed pick list blocks recalculation unless the order was flagged. The skip
				// is reported and the loop moves to the next order.
				if (wo.isPickListPrinted() && !couldRecalculateReservations) {
					proxyPL.setMessage("\n" + resWO.getString("msgPick_List_Already_Generated") + " " + wo.getWorkOrderNumber() + "\n ");
					continue;
				}

				// The employment sequence is shown plus one, so sequence 0 appears as employment 1
				// in the message.
				proxyPL.setMessage("\n" + resWO.getString("msgRemovedForWO") + " " + wo.getWorkOrderNumber() + " " + resWO.getString("msgCustomerLC") + " " + (wo.getCustomer() != null ? String.valueOf(wo.getCustomer().getNumber()) : " ") + " " + resWO.getString("msgWearerLC") + " " + (wo.getWearerEmployment() != null ? String.valueOf(wo.getWearerEmployment().getWearer().getWearerNumber()) : " ") + " " + resWO.getString("msgEmploymentLC") + " " + (wo.getWearerEmployment() != null ? String.valueOf(wo.getWearerEmployment().getSequenceNumber() + 1) : " "));

				// Existing reservations are released before new ones are made. Otherwise the same
				// lines would be reserved twice.
				decreaseStockReservationPerGradeForWorkOrder(wo.getID());
				// update reservation timestamp
				pdWorkOrder.updateColumn("WORKORDER", "RESERVATIONTIMESTAMP", wo.getID(), new Timestamp(System.currentTimeMillis()), Types.TIMESTAMP);
				// Only orders delivered from stock, deliverFrom 2, get line and emblem
				// reservations rebuilt. Others keep only the release and the timestamp update.
				if (wo.getAllWorkOrderLines() != null && wo.getDeliverFrom() == 2L) {
					itWOL = wo.getAllWorkOrderLines().iterator();
					proxyPL.setNoOfSubunitsBar(wo.getAllWorkOrderLines().size());
					while (itWOL.hasNext()) {
						proxyPL.setMessage("\n" + resWO.getString("msgRecalculateWOR") + " " + wo.getWorkOrderNumber() + " " + resWO.getString("msgCustomerLC") + " " + (wo.getCustomer() != null ? String.valueOf(wo.getCustomer().getNumber()) : " ") + " " + resWO.getString("msgWearerLC") + " " + (wo.getWearerEmployment() != null ? String.valueOf(wo.getWearerEmployment().getWearer().getWearerNumber()) : " ") + " " + resWO.getString("msgEmploymentLC") + " " + (wo.getWearerEmployment() != null ? String.valueOf(wo.getWearerEmployment().getSequenceNumber() + 1) : " "));
						wol = (WorkOrderLine) itWOL.next();
						// Only the unfilled part is reserved again. Example: 10 ordered with 4
						// filled reserves 6. The change is made on the in-memory line only.
						wol.setQuantityOrdered(wol.getQuantityOrdered() - wol.getQuantityFilled());
						reserve.makeWorkOrderLineReservation(wol, wo, false, forceRecalculation);
						proxyPL.incrementSubUnitsBar();
					}
					ArrayList emblems = pdWorkOrderLineEmblem.loadAllWO(wo.getID());
					if (emblems != null && emblems.size() > 0) {
						Iterator it2 = emblems.iterator();
						while (it2.hasNext()) {
							WorkOrderLineEmblem embl = (WorkOrderLineEmblem) it2.next();
							reserve.makeWorkOrderLineEmblemReservation(embl);
						}
					}
				}
				proxyPL.incrementBar();
			}

		}
		catch (Exception ex) {
			// A failure on any order undoes the whole uncommitted transaction, including the
			// releases already done for earlier orders in this call.
			Transaction.rollback();
			if (proxyPL != null) {
				proxyPL.setMessage(resWO.getString(" proxyPL_Message52"));
			}
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			// The progress process is ended in finally, so the client side is closed whether the
			// loop finished or failed.
			proxyPL.endProcess(getSession());
		}
	}

	/**
	 * Updates a wearer on starting a new transaction.
	 * 
	 * @param wearer
	 * @throws ServerArchipelException
	 */
	public void updateWearer(final Wearer wearer, final boolean quit, final boolean bCommit, final long webUserID, final boolean releaseLocker) throws ServerArchipelException {
		// A quit with locker release goes through updateWearerAndLockerOnTrans. That path cancels
		// new work orders and releases lockers, is not flagged as coming from the PDA, and uses
		// bCommit as its commit flag.
		try {
			if (quit && releaseLocker) {
				updateWearerAndLockerOnTrans(wearer, bCommit, true, true, true, false);
			} else {
				// for given wearer find out what is in the database
				Wearer prevWearer = new Wearer(wearer.getID());
				// The stored copy gives the old inactive date, which is compared with the new one
				// to decide on flags and dispenser transactions.
				pdWearer.loadInfo(prevWearer);
				boolean dateInactiveChanged = ABSUtil.compareSQLDates(prevWearer.getDateInactive(), wearer.getDateInactive()) != 0;
				boolean dateInactiveEmpty = ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) == 0;
				// By operator precedence this reads quit || (changed && !emptied). A quit, or a
				// change to a real date, sets auto flag 8 when the plant has one.
				if (quit || dateInactiveChanged && !dateInactiveEmpty) {
					// set flag and flag start date
					Flag flag = AppServer.getInstance().getAutoFlag(8, getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
					if (flag != null) {
						wearer.setFlag(flag);
						wearer.setFlagStartDate(wearer.getDateInactive());
					}
				}
				// Changing the date back to the max date removes the flag and its start date.
				if (dateInactiveChanged && dateInactiveEmpty) {
					wearer.setFlag(null);
					wearer.setFlagStartDate(null);
				}
				// The budget check runs before the store, on the in-memory wearer.
				pdWearer.checkGarmentBudgetTransaction(wearer, webUserID);
				pdWearer.storeInfo(wearer);
				// Only a changed inactive date creates dispenser transactions, and only for
				// employments that have a garment dispenser.
				if (ABSUtil.compareSQLDates(prevWearer.getDateInactive(), wearer.getDateInactive()) != 0) {
					// date inactive changed, terminate transactions
					wearer.setChangeWearerGD(true);
					pdWearerEmployment.setWearer(wearer);
					Iterator it = wearer.getWearerEmployments().iterator();
					while (it.hasNext()) {
						WearerEmployment we = (WearerEmployment) it.next();
						if (we.getGarmentDispenser() != null) {

							// Distribution point, department and cost center are loaded only as
							// far as they are missing, so the transaction code can reach the cost
							// center.
							if (we.getDistributionPoint().getDepartment() == null) {
								pdDistributionPoint.loadInfo(we.getDistributionPoint());
							}
							if (we.getDistributionPoint().getDepartment().getCostCenter() == null) {
								pdDepartment.loadInfo(we.getDistributionPoint().getDepartment());
							}
							pdCostCenter.loadInfo(we.getDistributionPoint().getDepartment().getCostCenter());

							pdWearerEmployment.createGDTransactionsForChangeWearer(we);
						}
					}
				}
				// Inventory end dates follow the inactive date on this path too, whether or not it
				// changed.
				pdWearerInventory.updateWearerInventoriesEndDate(wearer.getID(), wearer.getDateInactive());
			}
			if (bCommit) {
				Transaction.commit();
			}
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Approve (set status) a list of workorders
	 * 
	 * @param proxyPL
	 * @param workOrders
	 * @param deliverFrom
	 * @param startRent
	 * @param lstartRentDate
	 * @param reasonCode
	 * @param salesPriceDefined
	 * @param discount
	 * @param generatePO
	 * @param skipReasonCode
	 * @throws ServerArchipelException
	 */
	public void approveWorkOrders(final ProxyCallbackProgressListener proxyPL, final ArrayList<WorkOrder> workOrders, final long deliverFrom, final int startRent, final long lstartRentDate, final ReasonCode reasonCode, final boolean salesPriceDefined, final double discount, final boolean generatePO, final boolean skipReasonCode) throws ServerArchipelException {
		// The long start-rent date is converted once and shared by every order in the batch.
		Date startRentDate = ABSUtil.fromLongToDate(lstartRentDate);
		WorkOrder wo = null;
		boolean woApproved = false;
		int numberOfWOsApproved = 0;
		Status status = null;
		ReserveProductSizeGradeOnStock reserve = null;
		int useAutomProcIntPO = 0;
		try {

			// deliverFrom 8 uses status code "30" and needs no reservation helper. Every other
			// value uses status code "10" and initialises the helper for the current plant.
			if (deliverFrom == 8L) {
				status = new Status(AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
				status.setCode("30");
			}
			else {
				status = new Status(AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
				status.setCode("10");
				reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
				reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
			}

			try {
				// A missing or unreadable AUTOMPROCINTPO setting is only logged and stays 0, which
				// turns off automatic purchase-order confirmation.
				useAutomProcIntPO = AppServer.getIntSettingValue("AUTOMPROCINTPO");
			}
			catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "AUTOMPROCINTPO");
			}

			boolean hasExtendedCustomerService = AppServer.getInstance().hasModule("EXTENDEDCUSTOMERSERVICE");

			final IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);

			// Each order is its own unit of work: commit on success and rollback on failure. One
			// failed order therefore undoes only its own changes.
			Iterator iterator = workOrders.iterator();
			while (iterator.hasNext()) {
				wo = (WorkOrder) iterator.next();
				woApproved = approveOneWorkOrder(proxyPL, wo, deliverFrom, startRent, reasonCode, salesPriceDefined, discount, generatePO, skipReasonCode, startRentDate, status, reserve, useAutomProcIntPO, pdPrices, hasExtendedCustomerService);
				if (woApproved) {
					proxyPL.setMessage(getResourceBundle().getString("msgWOApproved") + " " + wo.getWorkOrderNumber());
					numberOfWOsApproved++;
					Transaction.commit();
				} else {
					Transaction.rollback();
				}

			}

			// The count covers committed orders only.
			proxyPL.setMessage("<" + numberOfWOsApproved + "> " + getResourceBundle().getString("msgNoOfWOsApproved"));

		} catch (final ProcessCancelledException pce) {
			// Cancelling the process rolls back only the order in progress. Orders committed
			// earlier in the loop stay approved.
			Transaction.rollback();
		} catch (final Exception e) {
			Transaction.rollback();
			proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Approves one work order 
	 * 
	 * @return true if the work order was approved
	 * @throws ServerArchipelException
	 */
	private boolean approveOneWorkOrder(ProxyCallbackProgressListener proxyPL, WorkOrder wo, long deliverFrom, int startRentFrom, ReasonCode reasonCode, boolean salesPriceDefined, double discount,
			boolean generatePO, boolean skipReasonCode, Date startRentDate, Status status, ReserveProductSizeGradeOnStock reserve, int useAutomProcIntPO,
			IPricesPDHelper pdPrices, boolean hasExtendedCustomerService)
	throws ServerArchipelException {
		
		// Starts true and is set false by any failed reservation or exception. The caller commits
		// or rolls back based on the returned value.
		boolean woApproved = true;
		boolean hasADVANCEDPURCHASING = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
		
			try {
				Date expectedCompleteDate = wo.getExpectedCompleteDate(); // remember expected complete date which is overwritten by loading the work order
				// The row is locked and its update info read before the load, so concurrent
				// approvals of the same order are serialised.
				pdWorkOrder.lockAndGetUpdateInfo(wo);
				pdWorkOrder.loadInfo(wo);
				
				// only work orders with status 5 can be approved
				if (wo.getStatus().getID()!= AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale())) {
					
					// An order no longer in status "05" is reported as already approved, and the
					// progress bar still moves.
					proxyPL.setErrorMessage(wo.getWorkOrderNumber()+" "+getResourceBundle().getString("msgAlreadyApproved"));
					proxyPL.incrementBar();
					return false;
				}
				
				// For deliverFrom 8 the order is stored as deliverFrom 2 with today's completion
				// date, and rent, price and reason-code fields stay as stored.
				if (deliverFrom==8) {
					wo.setDeliverFrom(2);// order is moved to completed without changing the inventory
					wo.setCompletionDate(new Date(System.currentTimeMillis()));
				} else {
					wo.setDeliverFrom(deliverFrom);
					wo.setStartRentFrom(startRentFrom);
					wo.setStartRentDate(startRentDate);
					wo.setSalesPriceDefined(salesPriceDefined);
					// The reason code is replaced only when the caller supplies one and
					// skipReasonCode is false.
					if (!skipReasonCode && reasonCode!=null)
						wo.setReasonCode(reasonCode);
				}
				// Status, approval user and approval timestamp are set together. pdWorkOrder.store
				// then writes them together with the other header changes.
				wo.setStatus(status);
				wo.setApprovalUser(getSession().getSysUserProfile());
				wo.setApprovalTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
				// if the customer does not have extended customer service the expected complete date on the work order
				// may have been changed from the expected complete date
				// it was set at creation time
				// This change does not apply to the extended customer service
				if (!hasExtendedCustomerService && expectedCompleteDate!=null)
					wo.setExpectedCompleteDate(expectedCompleteDate);
				// The header is stored before the lines are loaded and changed, so later line
				// failures leave the header change inside the same uncommitted transaction.
				pdWorkOrder.store(wo);
				
				/* load all work order lines, if a work order must be delivered from purchase
				 * also load the grade to make a reservation on grade level if the work order
				 * is managed per grade
				 */
				if (generatePO) 
					wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(wo.getID(), true, true, false, false, true));
				else
					wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(wo.getID(), false, false, false, false, true));	
				
				if (deliverFrom!=8 && startRentDate!=null) {
					// The setting is read per plant. With value 1 or 2, lines without their own
					// start-rent date get the batch date. Lines that already have one keep it.
					int determineStartRent = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DETERMINESTARTRENT");
					wo.getAllWorkOrderLines().stream().forEach(wol -> {
						if ((determineStartRent==1||determineStartRent==2) && wol.getStartRentDate()==null)
							wol.setStartRentDate(startRentDate);
					});	
				}
				
				
				// For origin 8 with advanced purchasing, soft back-order allocations are deleted
				// before new reservations are made on the lines.
				if (hasADVANCEDPURCHASING && wo.getOrigin() == 8) {
					//delete allocations for backorders
					BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
					backOrderProcessing.deleteBackOrderAllocationsSoftlyReservedForWorkOrder(wo.getID());
				}
				if (wo.getAllWorkOrderLines()!=null) {
					// productlistpercustomer is used to calculate the sales price
					ProductListPerCustomer plpc = null;
					/// the price list as it is defined for a certain bu, country and so
					GenericPrice gPrice = null;
					ArrayList sPriceLists = null;						
						
					/*
					 * work order - price, needed date and discount is the same for all lines
					*/							
					if (deliverFrom!=8&&salesPriceDefined) {
						// The price lookup works on one ProductListPerCustomer object that is
						// reused for every line with only product and size changed. Billing method
						// 4 and the customer are set only when price lists were found.
						plpc = new ProductListPerCustomer();
						sPriceLists = pdPrices.getAllActivePriceLists(wo.getCustomer(), 4, wo.getNeededDate(), true);									
						
						if (sPriceLists!=null) {
							plpc.setBillingMethod(4);
							plpc.setCustomerID(wo.getCustomer().getID());
						}								
					}
					
					//gegevens voor extended customer service					
					long stockRoomID=-1, customerID=-1, wearerID=-1, businessUnitID=-1;
					// The -1 and -999 values are what the delivery-date helper receives when
					// extended customer service leaves them unset.
					long departmentID = -1;
					long lminimumFutureDate = -999;
					int customerType = 0;
					
					boolean woChanged = false;
					
					// The data for the delivery-date helper is gathered once per order, so every
					// line is calculated from the same stockroom, customer, wearer, unit and
					// department.
					if (hasExtendedCustomerService) {
						stockRoomID = wo.getProcessingStockRoom().getID();
						customerID = wo.getCustomer()!=null?wo.getCustomer().getID():-1;
						
						if (wo.getWearerEmployment() != null) {
							Wearer wearer = pdWearer.getWearerInfoFromWearerEmployment(wo.getWearerEmployment().getID());
							if (wearer!=null)
								wearerID= wearer.getID();
						}
						
						businessUnitID = wo.getBusinessUnit().getID();
						if (wo.getDistributionPoint()!=null) {
							// With a distribution point the department comes from it. Otherwise it
							// comes from the wearer employment. With neither it stays -1.
							Department department = pdDepartment.getDepartmentForCustomerDistributionPoint(customerID, wo.getDistributionPoint().getID(), false);
							if (department!=null)
								departmentID = department.getID();
						} else if (wo.getWearerEmployment()!=null) {
							departmentID = pdDepartment.getDepartmentIDForWearerEmployment(wo.getWearerEmployment().getID());
						}							
						lminimumFutureDate = ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()));
						
						//for the moment, for backorder the delivery date needs to be calculated per line
						customerType=wo.getOrigin()==8?1:0;
					} 
					
					for (WorkOrderLine wol: wo.getAllWorkOrderLines()) {
						if (deliverFrom==2) {
							// An out-of-stock reservation marks the order unapproved and
							// continues. Because woApproved is then false, every later line skips
							// its updates and only its reservation is still attempted.
							try {
								// any warning on empty stock is already given
								reserve.makeWorkOrderLineReservation(wol, wo);
							} catch (OutOfServiceException ex) {															
								proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder1")+" "+wo.getWorkOrderNumber()+" "+ex.getMessage());
								woApproved=false;
								continue;
							}
						}
						// if workorderline is not reserved -> skip to the next workorderline
						if (woApproved) {
							// Lines get the batch reason code under the same condition as the
							// header.
							if (!skipReasonCode && reasonCode!=null)
								wol.setReasonCode(reasonCode);
							if (deliverFrom==8) {
								// lines are hereby also complete
								wol.setQuantityFilled(wol.getQuantityOrdered()-wol.getQuantityCancelled());
								wol.setCompletionDate(wo.getCompletionDate());
							}
							if (deliverFrom!=8&&salesPriceDefined) {
										plpc.setProduct(wol.getProduct());
										plpc.setSizeDefinition(wol.getSizeDefinition());
										// The price comes from the active price lists for the
										// needed date. If none is found, the line keeps its old
										// sales price but still gets the discount.
										gPrice = pdPrices.findPrice(4, sPriceLists, plpc, wo.getNeededDate());									
				
										if (gPrice!=null)
											wol.setSalesPrice(gPrice.getPrice());
										wol.setDiscount(discount);
							}
							if (hasExtendedCustomerService) {
								long productID = wol.getProduct().getID();
								int prewash = wol.getPrewash();
								// service contracts and restlines are handled in their respective generatepickticket methodes
								// a fytting is also handled in its own way
								// only for autokits there is a aditional useless calculation for each and every element in the kit, but sufficient good
								int typeOfMerchandise = wo.getOrigin() == 6?1:wol.getProduct().getTypeOfMerchandise();
								
								long processingBusinessUnitID = -1;
								// A processing business unit is determined only for prewash 1.
								// Origin 9 uses the order's unit, and other origins use the one
								// found for the product and customer.
								if (prewash==1) {
									processingBusinessUnitID = wo.getOrigin() == 9 ? businessUnitID :
										pdWearerInventory.getProcessingBUForWI(productID, customerID);
								}
		
								ExpectedDeliveryDateHelper expectedDeliveryDateHelper = Main.getBean(ExpectedDeliveryDateHelper.class);
								DTOWorkOrderDelivery dto = null;
								try {
									// Failures of the delivery-date helper go to the handler. The
									// line keeps its expected date when the helper result has no
									// default date.
									dto = expectedDeliveryDateHelper.calculateExpectedDeliveryDateForExtendedCustomerService(stockRoomID, customerID, wearerID, businessUnitID, 
											lminimumFutureDate, false , processingBusinessUnitID, prewash, departmentID, typeOfMerchandise, customerType);
									if (dto.getDefaultDeliveryDate()!=null)
										wol.setExpectedDate(dto.getDefaultDeliveryDate());
								} catch (ServerArchipelException ex) {
									ExceptionHandlerServer.handle(ex);
								}
								
								try {
									dto = expectedDeliveryDateHelper.calculateInternalShippingDateForExtendedCustomerService(stockRoomID, customerID, 
										businessUnitID, lminimumFutureDate, prewash, processingBusinessUnitID);
									wol.setInternalShippingDate(dto.getDefaultDeliveryDate());
								} catch (ServerArchipelException ex) {
									ExceptionHandlerServer.handle(ex);
								}
								
								if ((ABSUtil.compareSQLDates(wol.getExpectedDate(), ABSUtil.getABSMaxDate()) != 0) && 
										(ABSUtil.compareSQLDates(wol.getExpectedDate(), wo.getExpectedCompleteDate())>0 ||
												ABSUtil.compareSQLDates(wo.getExpectedCompleteDate(), ABSUtil.getABSMaxDate()) == 0)) {
									wo.setExpectedCompleteDate(wol.getExpectedDate());
									woChanged=true;
								}
								// The internal shipping date follows the same rule, so the header
								// ends with the latest shipping date of its lines.
								if ((ABSUtil.compareSQLDates(wol.getInternalShippingDate(), ABSUtil.getABSMaxDate()) != 0) && 
										(ABSUtil.compareSQLDates(wol.getInternalShippingDate(), wo.getInternalShippingDate())>0 ||
												ABSUtil.compareSQLDates(wo.getInternalShippingDate(), ABSUtil.getABSMaxDate()) == 0)) {
									wo.setInternalShippingDate(wol.getInternalShippingDate());							
									woChanged=true;
								}
							}
							
							// line is approved
							wol.setApprovalStatus(1);
							try {
								pdWorkOrderLine.storeInfo(wol);
							} catch (Exception ex) {
								ExceptionHandlerServer.handleWithLogOnly(ex,"");
							}
						}
					}
					// With advanced purchasing, deliverFrom is recalculated: 2 when any line
					// reservation holds a quantity, otherwise 1.
					if (hasADVANCEDPURCHASING) {
						// deliver from stock when any line reservation has a quantity
						long dlvfrom = pdWorkOrderLineReservation.existWorkOrderlineReservationWithQty(wo.getID()) ? 2l : 1l;
						
						pdWorkOrder.updateWorkOrderDeliverFromToStock(wo.getID(), dlvfrom);
					}
					// The header is written a second time only when a line date moved the expected
					// complete or internal shipping date.
					if (woChanged)
						pdWorkOrder.storeInfo(wo);
				}
				if (wo.getAllWorkOrderLines()!=null && deliverFrom == 1l && hasADVANCEDPURCHASING) {
					// Direct-purchase orders, deliverFrom 1, with advanced purchasing get their
					// back orders allocated per line.
					processBackOrdersForDirectPO(wo);
				}
				ArrayList<WorkOrderLineEmblem> emblems = pdWorkOrderLineEmblem.loadAllWO(wo.getID());
				if (emblems !=null && emblems.size()>0) {
					for	(WorkOrderLineEmblem embl : emblems) {
						try {
							// Emblem reservations are tried for every emblem. A shortage marks the
							// order unapproved but does not stop the remaining emblems.
							reserve.makeWorkOrderLineEmblemReservation(embl);
						} catch (OutOfServiceException ex) {
							proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder")+" "+wo.getWorkOrderNumber()+" "+ex.getMessage());
							woApproved=false;
						}	
					}						
				}
			} catch (Exception ex) {
				// Any other failure during approval marks the order unapproved and is only logged,
				// so the caller's rollback undoes it.
				woApproved = false;
				proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder")+" "+wo.getWorkOrderNumber()+" "+ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex,"");				
			}										
			// The bar moves once per order here, whatever the outcome. The early status return
			// moves it itself.
			proxyPL.incrementBar();	
			
			// Approved origin-8 orders with AUTOMPROCINTPO above 0 confirm their linked purchase
			// order immediately, using the order's confirmed delivery date.
			if (woApproved && wo.getOrigin()==8 && useAutomProcIntPO > 0) {
				PurchaseOrderHeader po = pdPurchaseOrderHeader.getPOHForStockTransHeader(wo);
				pdPurchaseOrderHeader.load(po);
				po.setConfirmDate(wo.getConfirmedDeliveryDateDummy());
				confirmPurchaseOrder(po);
			}
		
		return woApproved;
	}
	
	/**
	 * 
	 * @param wo the work order
	 * @throws ServerArchipelException
	 */
	public void processBackOrdersForDirectPO(WorkOrder wo) throws ServerArchipelException {
		// The reservation helper is initialised once for the current plant and shared by all lines
		// of the order.
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
		Iterator it;
		WorkOrderLine wol;
		try{
			for (it = wo.getAllWorkOrderLines().iterator(); it.hasNext();) {
				wol = (WorkOrderLine)it.next();
				// The setting is read per line, and origins 8 and 9 turn stockroom priority off
				// whatever the setting says.
				boolean useStockRoomPriority = AppServer.getInstance().getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "USESTOCKROOMPRIORITY");
				if (wo.getOrigin()==8 || wo.getOrigin()==9)
					useStockRoomPriority=false;
				processBackOrdersForDirectPOPerWoLine(wo,reserve,wol, useStockRoomPriority);
			}								

		}catch (Exception ex) {
			// A failure on one line goes to the handler and ends the loop for the remaining lines.
			ExceptionHandlerServer.handle(ex);
		}			
	}

	
	/**
	 * This method will pick up all possible backorders if possible and allocate them to a work order line
	 * Without further allocations there cannot be any auto allocates of incoming products
	 * @param wo
	 * @param reserve
	 * @param wol
	 * @throws ServerArchipelException
	 */
	public void processBackOrdersForDirectPOPerWoLine(WorkOrder wo, ReserveProductSizeGradeOnStock reserve,  WorkOrderLine wol,  boolean useStockRoomPriority) throws ServerArchipelException {
		

		// The business unit comes from the work order when it has one, otherwise from the session.
		long buID = -1;
		if(wo != null && wo.getBusinessUnit() != null)
			buID = wo.getBusinessUnit().getID();
		else
			buID = getSession().getCurrentBusinessUnit().getID();
		
		// The candidate stockrooms for the line narrow to one purchase stockroom. That choice
		// takes the order's processing stockroom, or -1, and the priority flag into account.
		ArrayList<StockRoom> stockrooms = reserve.getStockroomsForReservations(wo,wol);
		StockRoom purchaseStockroom=reserve.getPurchaseStockroomForReservation(stockrooms,false,wo.getProcessingStockRoom()!=null?wo.getProcessingStockRoom().getID():-1,useStockRoomPriority,buID);
		
		// The reservation row is looked up without a customer (false, -1) for the line's requested
		// grade.
		StockReservationPerGrade srg = reserve.getSRGForReservation(purchaseStockroom.getID(), 
				wol.getProduct().getID(), 
				wol.getSizeDefinition().getID(), 
				false, 
				-1, 
				wol.getRequestedGrade().getID());
		
		BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
		// Only the open part is passed to back-order processing. Example: 12 ordered with 2
		// cancelled passes 10.
		backOrderProcessing.processBackOrderWOL(wol.isCodeUniquely(), wol.getID(), srg, wol.getQuantityOrdered() - wol.getQuantityCancelled(),wol.getRequestedGrade());
	}
	

	/**
	 * 
	 * @param po
	 * @throws ServerArchipelException
	 */
	public void confirmPurchaseOrder(PurchaseOrderHeader po) throws ServerArchipelException {
		// Confirms a purchase order. Status "20" with a real confirm date moves to "25". With
		// advanced purchasing a header confirmation is updated or created. Lines are confirmed
		// whenever the confirm date is set, meaning not equal to the max date.
		boolean updateLines = false;
		// A confirm date equal to the max date means "not confirmed", so such a header keeps its
		// status.
		if (po.getStatus().getID() == AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale())
				&& ABSUtil.compareSQLDates(po.getConfirmDate(), ABSUtil.getABSMaxDate()) != 0) { // if maxdate than not confirmed to be backward compat.
					
			long statusID=AppServer.getInstance().getStatusID("PO", "25", getSession().getLocale());
			po.setStatus(new Status(statusID));
			po.setConfirmedUser_id(getSession().getSysUserProfile().getID());
			updateLines=true;
		}			
		// The stored confirm date is read before storeInfo overwrites it. The line loop needs the
		// old value to detect lines confirmed on an earlier date.
		Date oldConfirmDate = pdPurchaseOrderHeader.getConfirmDateForPurchaseOrder(po.getID());
		pdPurchaseOrderHeader.storeInfo(po);

		if (hasModuleAdvancedPurchasing()) {
			// Advanced PO - create a confirmation entry for this complete confirmation if it not already exists
			// else modify than existing confirmation for the PO
			// this is the default for advancedPurchasing
			POHeaderConfirmation pohc = pdPOHeaderConfirmation.getConfirmationForPOH(po.getID());
			// An existing header confirmation gets the new timestamp, user and delivery date.
			// Otherwise one is created from the header.
			if (pohc != null) {
				pohc.setConfirmationTimestamp(new Date(System.currentTimeMillis()));
				pohc.setConfirmationUserID(getSession().getSysUserProfile().getID());
				pohc.setConfirmedDeliveryDate(po.getConfirmDate());
				pdPOHeaderConfirmation.store(pohc);
			} else {
				pdPOHeaderConfirmation.createConfirmationForPO(po);
			}
		}
		
		// The first branch already requires a real confirm date, so this amounts to "the confirm
		// date is set". Lines are processed exactly then.
		updateLines=updateLines || ABSUtil.compareSQLDates(po.getConfirmDate(), ABSUtil.getABSMaxDate()) != 0;
		if (updateLines) {
			ArrayList lines = po.getAllPurchaseOrderLines();
			if (lines != null) {
				PurchaseOrderLine pol;
				ExpectedDeliveryDateHelper expectedDeliveryDateHelper = Main.getBean(ExpectedDeliveryDateHelper.class);
				for (Iterator it = lines.iterator(); it.hasNext();) {
					pol = (PurchaseOrderLine) it.next();
					
					// if the line was confirmed it has a confirmationdate. If this differs from the previous P.O. confirmationdate, or the P.O. was not yet confirmed -> skip it.	
					if (ABSUtil.compareSQLDates(pol.getConfirmedDate(), ABSUtil.getABSMaxDate()) != 0 &&
							(ABSUtil.compareSQLDates(pol.getConfirmedDate(), oldConfirmDate)!=0 || ABSUtil.compareSQLDates(oldConfirmDate, ABSUtil.getABSMaxDate())==0))
						continue;
					
					// Without advanced purchasing the confirmed quantity is ordered minus
					// cancelled. Example: 10 ordered and 2 cancelled gives 8.
					if (!hasModuleAdvancedPurchasing()) {
						pol.setQuantityConfirmed(pol.getQuantityOrdered() - pol.getQuantityCancelled());
					}
					else {
						// Advanced Purchasing is available
						// if this order line was not completely confirmed create a confirmation entry sufficient to bring the total qty confirmed for this line to the
						// quantity ordered
						if ((pol.getQuantityOrdered() - pol.getQuantityCancelled()-pol.getQuantityConfirmed())>0) {
							// Only a positive remainder creates a confirmation entry, and
							// quantityConfirmed holds that remainder when the entry is made.
							// Example: 10 ordered, 0 cancelled, 6 confirmed gives 4.
							pol.setQuantityConfirmed(pol.getQuantityOrdered() - pol.getQuantityCancelled()-pol.getQuantityConfirmed());
							pdPOLineConfirmation.createConfirmationForPOL(pol);
						}
						
					}
					
					// Confirmation user and date are stamped on every line that was not skipped,
					// then the expected date is recalculated before the line is stored.
					pol.setConfirmationUser_id(getSession().getSysUserProfile().getID());
					pol.setConfirmedDate(po.getConfirmDate());
					
					expectedDeliveryDateHelper.updateExpectedDateForPOLConfirmation(pol);
					
					pdPurchaseOrderLine.store(pol);
				}
			}

		}		
	}
	/**
	 * This method is used to confirm a purchase order
	 * @param po
	 * @param completeConfirmation
	 * @throws ServerArchipelException
	 */
	public void confirmPurchaseOrderAdvancedPurchasing(PurchaseOrderHeader po, boolean completeConfirmation) throws ServerArchipelException {
		
		// A complete confirmation goes through confirmPurchaseOrder. A partial one works from the
		// line confirmations already recorded.
		if (completeConfirmation) { 
			
			// a complete confirmation is given to the P.O.
			confirmPurchaseOrder(po);
			
		} else {
			// The latest line confirmation date becomes the header's confirm date. A null result
			// means no line confirmation exists.
			Date maxConfirmationDate = pdPOLineConfirmation.getPurchaseOrderLineConfirmationMaxDateForPO(po.getID());
			if (maxConfirmationDate != null) { // at least one pol confirmation exists for the current po
				// Only a header in status "20" moves to "25". A header already in "25" is left as
				// it is, even when newer line confirmations exist.
				if (po.getStatus().getID() == AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale())) {
					
					long statusID=AppServer.getInstance().getStatusID("PO", "25", getSession().getLocale());
					po.setStatus(new Status(statusID));
					po.setConfirmedUser_id(getSession().getSysUserProfile().getID());
					po.setConfirmDate(maxConfirmationDate);
					pdPurchaseOrderHeader.storeInfo(po);
					ArrayList lines = po.getAllPurchaseOrderLines();
					if (lines != null) {
						PurchaseOrderLine pol;
						ExpectedDeliveryDateHelper expectedDeliveryDateHelper = Main.getBean(ExpectedDeliveryDateHelper.class);
						for (Iterator it = lines.iterator(); it.hasNext();) {
							pol = (PurchaseOrderLine) it.next();
							expectedDeliveryDateHelper.updateExpectedDateForPOLConfirmationAdvancedPurchasing(pol);
						}
					}
				}
			} else { // cannot set the expecteddate if P.Order is already confirmed and no POLConfirmation records exist
				// With no line confirmations, a header in status "25" is unconfirmed through the
				// purchase-order processing bean.
				if (po.getStatus().getID() == AppServer.getInstance().getStatusID("PO", "25", getSession().getLocale())) {
					PurchaseOrderProcessing purchaseOrderProcessing = Main.getBean(PurchaseOrderProcessing.class);
					purchaseOrderProcessing.unconfirmPurchaseOrder(po);
				}
			}
		}
	}
	
	public boolean isWearerInventoryWFComplete(long wearerEmpID, long wearerFunctionID) throws ServerArchipelException {
		// Passes both IDs straight to the data layer.
		return pdWearerInventory.isWearerInventoryWFComplete(wearerEmpID, wearerFunctionID);
	}

	/**
	 * Looks for another line on the same header with the same product, size, grade and unique
	 * flag, with operator 2 applied to the line's own ID. It returns the first match's ID, or -1
	 * when none matches or the query fails.
	 */
	public long existsPOL(PurchaseOrderLine pol) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("purchaseOrderHeader", 1, pol.getPurchaseOrderHeader().getID(), 9);
		sc.addCondition("product", 1, pol.getProduct().getID(), 9);
		sc.addCondition("sizeDefinition", 1, pol.getSizeDefinition().getID(), 9);
		sc.addCondition("requestedgrade_id", 1, pol.getQualityGrade().getID(), 9);
		// The unique flag is compared as the stored "Y" or "N" text.
		sc.addCondition("uniqueitem", 1, pol.isUniqueitem() ? "Y" : "N", 9);

		sc.addCondition("purchaseorderline_id", 2, pol.getID(), 9);

		boolean hasAdvancedPurchasing = false;
		try {
			hasAdvancedPurchasing = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
		} catch (Exception ex) {
			hasAdvancedPurchasing = false;
		}
		// With advanced purchasing, prewash and the three modifications join the search. A
		// modification is added only when the line has one.
		if (hasAdvancedPurchasing) {
			sc.addCondition("prewashbysupplier", 2, pol.getPrewashBySupplier(), 9);
			if (pol.getModification1() != null) {
				sc.addCondition("modification1", 2, pol.getModification1().getID(), 9);
			}
			if (pol.getModification2() != null) {
				sc.addCondition("modification2", 2, pol.getModification2().getID(), 9);
			}
			if (pol.getModification3() != null) {
				sc.addCondition("modification3", 2, pol.getModification3().getID(), 9);
			}
		}
		try {
			ArrayList polList = pdPurchaseOrderLine.getCollection(sc);
			// Since we are searching for specific pol there should be only one, but just in case...
			if (polList != null && polList.size() > 0) {
				PurchaseOrderLine returnedPOL = (PurchaseOrderLine) polList.get(0);
				return returnedPOL.getID();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		// -1 also comes back after a query failure that the handler did not rethrow, so callers
		// cannot tell "none found" from "failed".
		return -1;
	}

	/**
	 * Builds the packing note for a confirmed mounting order. One note dated on the mounting date
	 * is created first. Then, for each eligible order line, the method adds a packing note line,
	 * its delivery-scheme lines, a straight-even-return record if needed, a delivery history entry
	 * and on-site inventory adjustments.
	 */
	public void createPackingNoteAndDeliveryHistoriesForConfirmMountingOrder(Date mountingDate, WorkOrder wo,
			long invoiceBusinessUnitID, StandardDelivery stdDeliv) throws ServerArchipelException {

		boolean createPnlLinePerDelScheme = AppServer.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
		int pickupStrEvenAtTempStop = AppServer.getIntSettingValue("PICKUPSTREVENATTEMPSTOP");

		// Create the Packing Note
		PackingNote pn = new PackingNote();
		// The note number is drawn from the numbering for the current business unit's code.
		pn.setNoteNumber(pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
		pn.setProductionDate(mountingDate);
		pn.setDeliveryDate(mountingDate);
		pn.setOriginalDate(mountingDate);

		// The note is created directly in status "30", with production, delivery and original date
		// all set to the mounting date.
		pn.setStatus(new Status(AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale())));
		pn.setDistributionPoint(wo.getDistributionPoint());
		pn.setDeliveryPoint(wo.getDistributionPoint().getDeliveryPoint());
		pn.setPlantDepartment(stdDeliv.getPlantDepartment());
		pn.setTransportArticle(stdDeliv.getTransportArticle());
		pn.setSequenceNumber((byte) 1);
		pn.setOccupancy(wo.getDepartment().getOccupancy());
		pn.setEmployee(null);
		pn.setProcessBU(getSession().getCurrentBusinessUnit());
		pn.setInvoiceBU(new BusinessUnit(invoiceBusinessUnitID));
		pn.setRoute(wo.getRoute());
		// The deadline time is built from the mounting date's milliseconds, so it holds that
		// date's time of day.
		pn.setDeadline(new Time(mountingDate.getTime()));
		pn.setRemark(wo.getDistributionPoint().getRemarkOnDeliveryNote(mountingDate));
		pn.setDeliveryRemark(false);
		pn.setOrigin(10);
		pn.setRouteControl(wo.getRouteControl());
		pn.setConsignmentNoteID(-1);
		pn.setStraightEvenReturn(false);
		pn.setShowOnInvoiceAppendix(false);
		pn.setStop(wo.getStop());
		if (logger.isInfoEnabled()) {
			logger.info("create apcking note with number " + pn.getNoteNumber());
		}
		// The note is stored before its lines because every line and straight-even-return record
		// refers to it.
		pdPackingNote.create(pn);

		boolean pnUpdatedForStraightEvenReturn = false;

		if ((wo.getAllWorkOrderLines() != null) && (wo.getAllWorkOrderLines().size() > 0)) {
			boolean recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
			PackingNoteLine pnl = null;
			PackingNoteLinePerDelScheme pnlds = null;
			PnLinePerDelSchemeNonSee pnldsNonSee = null;
			WorkOrderLine wol = null;
			PlantProductSettings pps = null;
			PlantProductSizeSettings ppss = null;
			int productSizeBundleSize = 0;
			ProductListPerCustomer plpc = null;
			// The previous product, size and finishing method decide whether plant settings,
			// bundle sizes and delivery schemes need to be read again. Consecutive lines with the
			// same combination reuse them.
			long prevProductID = -1;
			long prevSizeID = -1;
			long prevFinMethID = -1;
			boolean isActivePLPC = false;
			DeliverySchemeProcedures dsProcedures = Main.getBean(DeliverySchemeProcedures.class);
			ArrayList deliveryschemes = null;

			pn.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
			Iterator it = wo.getAllWorkOrderLines().iterator();
			while (it.hasNext()) {
				wol = (WorkOrderLine) it.next();
				isActivePLPC = true;
				// The price-list entry active on the mounting date is preferred. An inactive one,
				// looked up with a null date, is the fallback, and having neither raises error
				// code 2 with the line's codes.
				plpc = pdProductListPerCustomer.getProductListPerCustomer(mountingDate, wo.getCustomer().getID(),
						wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID());
				if (plpc == null) {
					if (logger.isInfoEnabled()) {
						logger.info("active plpc not found, loog for inactive plpc");
					}
					isActivePLPC = false;
					plpc = pdProductListPerCustomer.getProductListPerCustomer(null, wo.getCustomer().getID(),
							wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID());
				}
				if (plpc == null) {
					throw new ConfirmMountingOrderException("", "", 2, wo.getWorkOrderNumber(),
							wol.getProduct().getCode(), wol.getSizeDefinition().getCode(),
							wol.getFinishingMethod().getCode());
				}

				// Non-sales lines are processed. Sales lines are processed only when their entry
				// is a straight even exchange and a logo mat. Other sales lines get no packing
				// note line.
				if (!wol.isSalesItem()
						|| ((plpc.isStraightEvenExchange()) && (pdMatOrderingInfo.isLogoMat(plpc.getID())))) {
					if (logger.isInfoEnabled()) {
						logger.info("processing wol.id " + wol.getID() + ", wol.getQtyFirstDelivery()="
								+ wol.getQtyFirstDelivery());
					}
					// in case prod/size/finMeth changed, get new productsettings
					// and new sizesettings
					if ((prevProductID != wol.getProduct().getID()) || (prevSizeID != wol.getSizeDefinition().getID())
							|| (prevFinMethID != wol.getFinishingMethod().getID())) {
						if (logger.isInfoEnabled()) {
							logger.info("prod/size/finMeth changed look for plpc ");
						}
						if (logger.isInfoEnabled()) {
							logger.info("found PLPC with ID " + plpc.getID() + ", billingMethod:" + plpc.getBillingMethod()
									+ ", ChargeWashesOnlyForCOG:" + plpc.getChargeWashesOnlyForCOG()
									+ ", ChargeRentInactiveSeason:" + plpc.isChargeRentInactiveSeason()
									+ ", seasonType ID:" + (plpc.getSeasonType() == null ? -1 : plpc.getSeasonType().getID()));
						}
						// delscheme collection needed for straight even exchange and
						// packing note line per delivery scheme
						if ((plpc.isStraightEvenExchange()) || (createPnlLinePerDelScheme)) {
							// Delivery schemes are needed only for straight even exchange or when
							// per-scheme lines are switched on. Otherwise the list from an earlier
							// combination stays in place.
							deliveryschemes = pdStandardDeliveryLine.getAllDeliverySchemes(plpc.getID());
						}
						if (prevProductID != wol.getProduct().getID()) {
							if (logger.isInfoEnabled()) {
								logger.info("look for PlantProductSettings for product ID " + wol.getProduct().getID());
							}
							// Plant product settings are read again only when the product changes,
							// not on a size or finishing-method change.
							pps = pdPlantProductSettings.getUnique(getSession().getCurrentBusinessUnit().getPlant().getID(),
									wol.getProduct().getID());
						}
						if ((prevProductID != wol.getProduct().getID()) || (prevSizeID != wol.getSizeDefinition().getID())) {
							// With no custom bundle size, the plant size settings are read. The
							// product-size bundle size is read only when those settings give no
							// packing amount.
							if (plpc.getCustomBundleSize() <= 0) {
								// no custom bundle size in plpc: look for the plant product size settings,
								// otherwise for the product size bundle size
								if (logger.isInfoEnabled()) {
									logger.info("look for PlantProductSizeSettings for product/size "
											+ wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID());
								}
								ppss = pdPlantProductSizeSettings.getUnique(
										getSession().getCurrentBusinessUnit().getPlant().getID(),
										wol.getProduct().getID(), wol.getSizeDefinition().getID());
								if (ppss == null || ppss.getPackingAmount() == null) {
									if (logger.isInfoEnabled()) {
										logger.info("look for ProductSize for product/size " + wol.getProduct().getID()
												+ "/" + wol.getSizeDefinition().getID());
									}
									productSizeBundleSize = pdProductSize.getBundleSize(wol.getProduct().getID(),
											wol.getSizeDefinition().getID());
								}
							}
						}
						// set prodID and sizeID
						prevProductID = wol.getProduct().getID();
						prevSizeID = wol.getSizeDefinition().getID();
						prevFinMethID = wol.getFinishingMethod().getID();
					}

					pnl = new PackingNoteLine();
					pnl.setDbFlag('I');
					pnl.setPackingNote(pn);
					pnl.setMountingOrderLine(wol);
					pnl.setProduct(wol.getProduct());
					// The plant's packing sequence for the product takes precedence over the
					// product's own.
					if ((pps != null) && (pps.getPackingSequence() != null)) {
						// check if should use packing sequence from plant product
						pnl.setPackingSequence(pps.getPackingSequence());
					} else {
						pnl.setPackingSequence(wol.getProduct().getPackingSequence());
					}

					pnl.setStandardAmount(0);
					pnl.setVariationAmount(0);
					pnl.setFinishingMethod(wol.getFinishingMethod());
					// The delivered amount is the quantity mounted on the line.
					pnl.setDeliveredAmount(wol.getQtyMounted());
					pnl.setNoChargeFirstIssue(0);
					pnl.setNoChargeFirstIssueCog(0);
					pnl.setNoChargeActiveSeason(0);
					// check if packing note line qty is also part of the COG qty
					if ((wo.isCustomerOwned()) && ((plpc.getChargeWashesOnlyForCOG() == 1)
							|| (plpc.getChargeWashesOnlyForCOG() == 3)) && // set COG qty
							((plpc.getBillingMethod() == 1) || (plpc.getBillingMethod() == 3)
									|| (plpc.getBillingMethod() == 5)
									|| ((plpc.getBillingMethod() == 4) && ((wol.getProduct().getTypeOfMerchandise() == 1)
											|| (wol.getProduct().getTypeOfMerchandise() == 2))))) {
						// The COG quantity equals the mounted quantity only for customer-owned
						// orders with charge option 1 or 3 and billing method 1, 3 or 5, or 4 for
						// merchandise type 1 or 2. Otherwise it is 0.
						pnl.setDeliveredCogQty(wol.getQtyMounted());
					} else {
						pnl.setDeliveredCogQty(0);
					}
					pnl.setPrice(null);
					pnl.setPriceCOG(null);
					pnl.setDiscount((byte) 0);
					pnl.setSizeDefinition(wol.getSizeDefinition());
					pnl.setLocation(null);
					pnl.setRemarkForPackingInstructions(null);
					pnl.setToBeDeliveredAmount(0);
					// Custom description and code come from the price-list entry, so the note
					// shows the customer's own labels.
					pnl.setCustomDesc(plpc.getCustomDescription());
					// manage custom code in plpc
					pnl.setCustomCode(plpc.getCustomCode());
					pnl.setAutoReplacementQty(0);
					pnl.setReplacementQty(0);
					pnl.setUpdateRentQty(0);
					pnl.setAdjustmentReason(null);
					pnl.setOrigin(10);

					// bundle qty = custom bundle size om plcp is ingevuld, anders ppss packing
					// amount is ingevuld, anders pt bundle qty size als dit > 0 is, anders
					// product bundle size
					if (plpc.getCustomBundleSize() > 0) {
						// check if custom bundle size is used in packing note line, otherwise check in
						// the following order : ppss, size definition bundlesize, product bundle size
						pnl.setBundleQty(plpc.getCustomBundleSize());
					} else if ((ppss != null) && (ppss.getPackingAmount() != null)) {
						// get bundlesize from product/size setting
						pnl.setBundleQty(ppss.getPackingAmount().intValue());
					} else if (productSizeBundleSize > 0) {
						// A positive product-size bundle size is used only when neither the custom
						// bundle size nor the plant packing amount applies. The product's packing
						// amount is the last resort.
						pnl.setBundleQty(productSizeBundleSize);
					} else {
						pnl.setBundleQty(wol.getProduct().getPackingAmount());
					}

					pnl.setScannedBundles(0);
					if (logger.isInfoEnabled()) {
						logger.info("create PackingNoteLine for prod/size/finmeth id: " + wol.getProduct().getID() + "/"
								+ wol.getSizeDefinition().getID() + "/" + wol.getFinishingMethod().getID());
					}

					// Per-scheme lines are attached to the packing note line before it is stored,
					// so the checks below see them.
					deliveryService.createPackingNoteLinePerDeliveryScheme(plpc, deliveryschemes, pnl, pn);
					deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(dsProcedures, createPnlLinePerDelScheme,
							deliveryschemes, plpc, pnl, pn);
					// The first line with delivery schemes switches the note to
					// straight-even-return and stores it once. Later lines skip that because of
					// the guard flag.
					if ((pnl.getAllDeliverySchemes() != null) && (pnl.getAllDeliverySchemes().size() > 0)
							&& (!pnUpdatedForStraightEvenReturn)) {
						pn.setStraightEvenReturn(true);
						pdPackingNote.storeInfo(pn);
						pnUpdatedForStraightEvenReturn = true;
					}
					// The generated ID is set on the line, because the straight-even-return and
					// delivery history records refer to it.
					pnl.setID(pdPackingNoteLine.create(pnl));

					pn.getAllPackingNoteLines().add(pnl);

					if (plpc.isStraightEvenExchange()) {
						// The expected quantity comes from the first delivery scheme, which must
						// exist for straight-even-exchange entries. A quantity of 0 creates no
						// record.
						int qty = pnl.getAllDeliverySchemes().get(0).getDeliveredQty();
						if (qty > 0) {
							// check if straight even return falls in a yearly stop.
							StraightEvenReturn straightevenreturn = new StraightEvenReturn();
							// The return record copies unit, distribution point, product, size,
							// finishing method, scheme and stop from the note and line, with the
							// mounting date as pickup date.
							straightevenreturn.setProcessBusinessUnit(pn.getProcessBU());
							straightevenreturn.setDistributionPoint(pn.getDistributionPoint());
							straightevenreturn.setProduct(pnl.getProduct());
							straightevenreturn.setSizeDefinition(pnl.getSizeDefinition());
							straightevenreturn.setFinishingMethod(pnl.getFinishingMethod());
							straightevenreturn
									.setDeliveryScheme(pnl.getAllDeliverySchemes().get(0)
											.getDeliveryScheme());
							straightevenreturn.setPickUpDate(mountingDate);
							straightevenreturn.setQtyExpected(qty);
							straightevenreturn.setEndContract(false);
							// Soil count method 2 records the delivered amount as already
							// returned. Other methods start at 0.
							straightevenreturn.setQtyReturned(plpc.getSoilCountMethod() == 2 ? pnl.getDeliveredAmount() : 0);
							straightevenreturn.setPackingNoteLine(pnl);
							straightevenreturn.setStop(pn.getStop());
							straightevenreturn.setStatus(
									new Status(AppServer.getInstance().getStatusID("SR", "10", getSession().getLocale())));
							StandardDeliveryLine sdl;
							// Temporary stops are loaded into every scheme checked. The loop stops
							// at the first scheme with a yearly stop on the mounting date.
							Iterator itDel = deliveryschemes.iterator();
							boolean hasYearlyStop = false;
							while (itDel.hasNext()) {
								sdl = (StandardDeliveryLine) itDel.next();
								// set temporary delivery stops to deliveryscheme
								sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(sdl.getID()));
								// check if a yearly stop applies on the mounting date
								if (sdl.getYearWeekStop(mountingDate) != null) {
									hasYearlyStop = true;
									break;
								}
							}
							// The record is flagged as in a yearly stop only when
							// PICKUPSTREVENATTEMPSTOP is 2 or 3 and such a stop was found.
							straightevenreturn
									.setInYearlyStop((pickupStrEvenAtTempStop == 2 || pickupStrEvenAtTempStop == 3)
											&& hasYearlyStop);
							pdStraightEvenReturn.create(straightevenreturn);
						}
					}

					// Create or update the delivery history record
					createOrUpdateDeliveryHistory(mountingDate, wo.getCustomer(), wo.getDepartment(),
							wo.getDistributionPoint(), pnl, plpc, isActivePLPC, -1);

					// update ONSITEINVENTORYADJUSTMENT table
					if ((recordOnSiteInventory) && (pnl.getDeliveredAmount() != 0)) {
						if (logger.isInfoEnabled()) {
							logger.info("updateOnSiteInventoryAdjustment for date/custID/dipID/prodId/sizeId/fmID/reference/amount: "
									+ pn.getDeliveryDate() + "/" + wo.getCustomer().getID() + "/" + wo.getDistributionPoint().getID()
									+ "/" + pnl.getProduct().getID() + "/" + pnl.getSizeDefinition().getID() + "/"
									+ pnl.getFinishingMethod().getID() + "/" + String.valueOf(pn.getNoteNumber()) + "/"
									+ pnl.getDeliveredAmount());
						}
						// if delivered amount is 0, don't create on site inventory adjustment. this
						// means that an item was added to the order line too much, but there is no
						// item linked to it. this avoids negative entries in onsiteinventory adjustment
						pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(pn.getDeliveryDate(),
								wo.getCustomer().getID(), wo.getDistributionPoint().getID(), pnl.getProduct().getID(),
								pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(),
								2, String.valueOf(pn.getNoteNumber()),
								pnl.getDeliveredAmount(), false, null);
						// get aggregate contents of product and update switch sheet per aggregate
						// content if there are any
						ArrayList pnlc = pdPackContents.getAggregateContent(pnl.getProduct().getID(),
								pn.getDeliveryDate());
						// Every aggregate content of the product gets its own adjustment for
						// delivered amount times content amount. Example: 5 delivered with content
						// amount 2 gives 10.
						if ((pnlc != null) && (pnlc.size() > 0)) {
							PackContents pc;
							Iterator itc = pnlc.iterator();
							while (itc.hasNext()) {
								pc = (PackContents) itc.next();
								if (logger.isInfoEnabled()) {
									logger.info("updateOnSiteInventoryAdjustment for PackContents date/custID/dipID/prodId/sizeId/fmID/reference/amount: "
											+ pn.getDeliveryDate() + "/" + wo.getCustomer().getID() + "/"
											+ wo.getDistributionPoint().getID() + "/" + pc.getProduct().getID() + "/"
											+ pc.getSizeDefinition().getID() + "/" + pc.getFinishingMethod().getID()
											+ "/" + String.valueOf(pn.getNoteNumber()) + "/"
											+ (pnl.getDeliveredAmount() * pc.getAmount()));
								}
								pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(pn.getDeliveryDate(),
										wo.getCustomer().getID(), wo.getDistributionPoint().getID(), pc.getProduct().getID(),
										pc.getSizeDefinition().getID(), pc.getFinishingMethod().getID(),
										2,
										String.valueOf(pn.getNoteNumber()), (pnl.getDeliveredAmount() * pc.getAmount()), false,
										null);
							}
						}
					}
				}
			}
		}
	}

    /**
	 * This method creates or updates a DeliveryHistory object based on the given customer, department, distributionpoint 
	 * and packing note line.
	 * For ANG the piece weight of a new record is taken from the ProductListPerCustomer when it is given and active,
	 * otherwise from the theoretical weight of the product.
	 * @param deliveryDate
	 * @param customer
	 * @param department
	 * @param distribPoint
	 * @param pnl
	 * @param plpc
	 * @param isActivePLPC
	 * @param pnlOrigin (origin of the packing note line; origin 12 adds no shortage)
	 * @throws ServerArchipelException
	 */
    public void createOrUpdateDeliveryHistory(Date deliveryDate, Customer customer, Department department,
    		DistributionPoint distribPoint, PackingNoteLine pnl, ProductListPerCustomer plpc, boolean isActivePLPC,
    		int pnlOrigin) throws ServerArchipelException{

        // The company short name is compared case-insensitively with the ANG customer code, and a
        // null name counts as not matching.
        String company = AppServer.getInstance().getCompanyShortName();
        boolean isANG = company != null && CustomerCode.ANG.getCode().equalsIgnoreCase(company);
        // The pack indication is 1, or 3 for pack products. It is part of the lookup key and is
        // stored on new records.
        short packIndication = 1;
        if (pnl.getProduct().isPack()){
        	packIndication = 3;
        }

    	boolean updateExistingRecord = true;
		if (logger.isInfoEnabled()) 
			logger.info("createOrUpdateDeliveryHistory: isANG=" + isANG +
					". Look for DH:  cust/dep/dip/prod/size/fm/date/bu/parentProd/packIndication: \n" +
					customer.getID() + "/" + department.getID() + "/" + distribPoint.getID() +
					"/" + pnl.getProduct().getID() + "/" + pnl.getSizeDefinition().getID() + "/" + 
					pnl.getFinishingMethod().getID() + "/" + deliveryDate + "/" + 
					pnl.getPackingNote().getProcessBU().getID() + "/" + pnl.getProduct().getID()+ "/" + packIndication);
		// The key covers customer, department, distribution point, product, size, finishing
		// method, date, processing unit, parent product and pack indication. The product itself
		// serves as parent product.
		DeliveryHistory dh = (DeliveryHistory) pdDeliveryHistory.getUnique(customer.getID(), department.getID(), distribPoint.getID(), 
				pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), deliveryDate, 
				pnl.getPackingNote().getProcessBU().getID(), pnl.getProduct().getID(), packIndication);
		
		// A new record starts with price, discount and every amount at 0, and with day, week and
		// year derived from the delivery date.
		if (dh == null){
			if (logger.isInfoEnabled()) logger.info("DH not found, create a new one");
			updateExistingRecord = false;
			dh = new DeliveryHistory();
			dh.setCustomerLink(new CustomerLink(customer.getID()));
			dh.setDepartmentLink(new DepartmentLink(department.getID()));
			dh.setDistributionPointLink(new DistributionPointLink(distribPoint.getID()));
			dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
			dh.getProductLink().setProduct(pnl.getProduct());
			dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
			dh.setFinishingMethod(pnl.getFinishingMethod());
			dh.setCurrency(customer.getCurrency());
			dh.setDeliveryDate(deliveryDate);
			dh.setDayNumber(ABSUtil.getABSDayOfWeek(deliveryDate));
			dh.setWeek(ABSUtil.getWeekNumber(deliveryDate));
			dh.setYear(ABSUtil.getYearNumberOfWeek(deliveryDate));
			dh.setPrice(0.0);
			dh.setDiscount(0.0);
			dh.setInternalPrice(0.0);
			dh.setProcessBusinessUnit(pnl.getPackingNote().getProcessBU());
			dh.setInvoiceBusinessUnit(pnl.getPackingNote().getInvoiceBU());
			dh.setPackIndication(packIndication);
			dh.setParentProductID(pnl.getProduct().getID());
			dh.setParentPackProductID(pnl.getProduct().getID());
			if (isANG){
				if ( plpc!=null && isActivePLPC){
					dh.setPieceWeight(plpc.getSoilWeight());
				} else {
					dh.setPieceWeight(pnl.getProduct().getTheoreticalWeight());
				}
			} else {
				dh.setPieceWeight(0.0);
			}
			dh.setAmountOrdered(0L);
			dh.setAmountDelivered(0L);
			dh.setAmountShortage(0L);
			dh.setAmountStandard(0L);
			
		} 
		// Ordered grows by standard plus variation amount and delivered by the delivered amount,
		// so repeated calls on one key add up.
		dh.setAmountOrdered(dh.getAmountOrdered() + pnl.getStandardAmount() + pnl.getVariationAmount());
		dh.setAmountDelivered(dh.getAmountDelivered() + pnl.getDeliveredAmount());
		if ( pnlOrigin != 12){
			// Shortage grows only by the undelivered part. Example: 10 to deliver and 7 delivered
			// adds 3, while over-delivery adds 0.
			if (pnl.getDeliveredAmount() < pnl.getToBeDeliveredAmount()){
				dh.setAmountShortage(dh.getAmountShortage() + pnl.getToBeDeliveredAmount() - pnl.getDeliveredAmount());
			} else {
				dh.setAmountShortage(dh.getAmountShortage() + 0L);
			}
		} 
		// The standard amount is added on its own as well, so the record keeps standard and total
		// ordered apart.
		dh.setAmountStandard(dh.getAmountStandard() + pnl.getStandardAmount());
		// The record keeps only the last packing note line that touched it.
		dh.setPackingNoteLineID(pnl.getID());
		
		
		// Store or create follows whether the lookup found a record, so one key never yields two
		// rows through this method.
		if (updateExistingRecord)
			pdDeliveryHistory.store(dh);
		else
			pdDeliveryHistory.create(dh);
    }

    /**
     * This method creates a SalesNote with mounting order informatioin.
     * @param date
     * @param mountingOrder
     * @throws ServerArchipelException
     */
	public void createSalesNoteForConfirmMountingOrder(Date date, WorkOrder mountingOrder)
			throws ServerArchipelException {
		// A sales note is created only when the order has lines for it. No lines means the method
		// does nothing.
		ArrayList linesForSalesNote = pdWorkOrder.getLinesForSalesNoteConfirmMountingOrder(mountingOrder.getID());
		if (logger.isInfoEnabled()) logger.info("SalesNote for workOrderID:" + mountingOrder.getID() +
				", linesForSalesNote size=" + (linesForSalesNote != null ? linesForSalesNote.size() : -1));
		if (linesForSalesNote != null && linesForSalesNote.size()>0){
			String reasonCode = null;
			try {
				// A failed setting read is logged with the plant ID and handled. The reason code
				// then stays null, which leads to the error code 7 check below.
				reasonCode = AppServer.getStringSettingValue("REASONCODEFORMOSALES");
			} catch (Exception ex){
				ExceptionHandlerServer
						.addToLog("Error when determine reasoncode based on REASONCODEFORMOSALES" + 
								" system setting for plantID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + 
								" please check !"); 
				ExceptionHandlerServer.handle(ex);
				reasonCode = null;
			}
			long reasonCodeID = -1;
			try{
				if (reasonCode != null)
					reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", reasonCode);
			} catch (Exception ex){
				ExceptionHandlerServer.addToLog(ex.getMessage());
				reasonCodeID = -1;
			}
			// A missing code, or one that cannot be resolved to an ID, stops the sales note with
			// error code 7 for this order.
			if (reasonCodeID <= 0){
				throw new ConfirmMountingOrderException("", "", 7, mountingOrder.getWorkOrderNumber());
			}
			
			if (logger.isInfoEnabled()) logger.info("use ReasonCode code/id: " + reasonCode + "/" + reasonCodeID);
			
			AppServer.getIntSettingValue("PICKUPSTREVENATTEMPSTOP");
			
			WorkOrder sn = new WorkOrder();
			sn.setWorkOrderNumber(-999);
			sn.setMountingOrder(mountingOrder);
			sn.setBusinessUnit(mountingOrder.getBusinessUnit());
			sn.setOrigin(6); // MO sales note 
			sn.setDeliverFrom(2); // mounting order sales note
			// The customer's direct-invoice flag overrides the MOSALESNOTEDIRECTINVOICE setting
			// only when it is on.
			if (mountingOrder.getCustomer().isDirectInvSalesNotes())
				sn.setDirectInvoice(true);  // value from customer 
			else 
				sn.setDirectInvoice(AppServer.getBooleanSettingValue("MOSALESNOTEDIRECTINVOICE"));
			// The sales note is created in status "30", with completion, request, needed and
			// expected complete date all set to the given date.
			sn.setStatus(new Status(AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale())));
			sn.setCompletionDate(date);
			sn.setRequestDate(date);
			sn.setEntryDate(new Date(System.currentTimeMillis())); // actual date
			sn.setNeededDate(date); 
			sn.setExpectedMountingDate(mountingOrder.getExpectedMountingDate());
			sn.setExpectedCompleteDate(date);
			sn.setConfirmationDate(mountingOrder.getConfirmationDate());
			sn.setMountingDate(mountingOrder.getMountingDate());
			sn.setCustomer(mountingOrder.getCustomer());
			sn.setCustomerOwned(mountingOrder.isCustomerOwned());
			sn.setDistributionPoint(mountingOrder.getDistributionPoint());
			sn.setProcessingStockRoom(mountingOrder.getProcessingStockRoom());
			sn.setReasonCode(new ReasonCode(reasonCodeID));
			sn.setOrderPriority(mountingOrder.getOrderPriority());
			sn.setDriverSales(false);
			sn.setMountingOrderSales(true);
			sn.setInvoiceBusinessUnit(mountingOrder.getBusinessUnit());
			
			
			sn.setAllWorkOrderLines(new ArrayList()); 
			WorkOrderLine snl = null;
			
			WorkOrderLine wol = null;
			Iterator it = linesForSalesNote.iterator();
			
			ProductListPerCustomer plpc = null;
			long prevProductID = -1, prevSizeID = -1, prevFinMethID = -1;
			StandardDeliveryLine sdl = null;
			
			while (it.hasNext()) {
				wol = (WorkOrderLine) it.next(); 
				 
				if (logger.isInfoEnabled()) logger.info("process wol ID: " + wol.getID());
				
				// The price-list entry is checked only when product, size or finishing method
				// changes from the previous line. Here it only has to exist, and its fields are
				// not used.
				if ( prevProductID != wol.getProduct().getID() || prevSizeID != wol.getSizeDefinition().getID() ||
					 prevFinMethID != wol.getFinishingMethod().getID() ){
					if (logger.isInfoEnabled()) logger.info("prod/size/finMeth changed look for plpc ");
					plpc = pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()),// actual plpc 
							sn.getCustomer().getID(), wol.getProduct().getID(), 
							wol.getSizeDefinition().getID(),wol.getFinishingMethod().getID());
					if (plpc == null){
						if (logger.isInfoEnabled()) logger.info("active plpc not found, loog for inactive plpc");
						plpc = pdProductListPerCustomer.getProductListPerCustomer(null, // inactive
							sn.getCustomer().getID(), wol.getProduct().getID(), 
							wol.getSizeDefinition().getID(),wol.getFinishingMethod().getID());
					}
					// A combination without any entry stops creation with error code 2, before any
					// sales note row is written.
					if (plpc == null){
						throw new ConfirmMountingOrderException("", "", 2, sn.getWorkOrderNumber(),
								wol.getProduct().getCode(), wol.getSizeDefinition().getCode(), wol.getFinishingMethod().getCode());
					} 
					prevProductID = wol.getProduct().getID();
					prevSizeID = wol.getSizeDefinition().getID();
					prevFinMethID = wol.getFinishingMethod().getID();
				}
				
				snl = new WorkOrderLine();
				snl.setWorkOrder(sn);
				snl.setDbFlag('I'); 
				snl.setProduct(wol.getProduct());
				snl.setSizeDefinition(wol.getSizeDefinition());
				snl.setFinishingMethod(wol.getFinishingMethod());
				snl.setRequestedGrade(wol.getRequestedGrade());
				snl.setReasonCode(wol.getReasonCode());
				// Line fields are copied from the mounting order line, and the filled quantity
				// equals the ordered quantity, so the sales note lines are complete at creation.
				snl.setQuantityOrdered(wol.getQuantityOrdered());
				snl.setCompletionDate(mountingOrder.getCompletionDate());
				snl.setSalesItem(wol.isSalesItem());
				snl.setSalesPrice(wol.getSalesPrice());
				snl.setStartService(wol.isStartService());
				snl.setToBeMounted(wol.isToBeMounted());
				snl.setQtyFirstDelivery(wol.getQtyFirstDelivery());
				snl.setQtyMounted(wol.getQtyMounted());
				snl.setRentalQuantityAdjustment(wol.getRentalQuantityAdjustment());
				snl.setQuantityFilled(wol.getQuantityOrdered());
				snl.setSalesEmployee1(wol.getSalesEmployee1());
				snl.setSalesEmployee2(wol.getSalesEmployee2());
				sn.getAllWorkOrderLines().add(snl);
			}
			if (logger.isInfoEnabled()) logger.info("create SalesNote and lines");
			// The header and the lines collected in its list are created by this one call.
			pdWorkOrder.create(sn);
		}
		
	}

	/**
	 * This method updates the rental quantities in the RQA records for the given workorderID or mountingorderID.
	 * @param workOrderID (the ID of the workorder or mounting order)
	 * @param mountingDate (the date which must be registered during confirmation of mounting order
	 * @param workOrderNumber (only used to throw an exception)
	 * @throws ServerArchipelException
	 */
	public void updateRentalQuantitiesForConfirmMountingOrder(long workOrderID, Date mountingDate, long workOrderNumber, boolean isDismountingOrder)
			throws ServerArchipelException {
		// Updates the rental quantity records linked to a mounting or dismounting order. For
		// dismounting orders, each price-list entry's remaining rental quantity at the mounting
		// date is checked once its group is done. The check relies on the list being grouped by
		// that entry.
		if (logger.isInfoEnabled()) logger.info("determine RQA records to update" + 
				(isDismountingOrder ? " for dismounting order" : " for mounting order") + " ID:" + workOrderID);
		// An empty or null list is an error: code 1 with the work order number is thrown at the
		// end.
		ArrayList rqaList = pdRentalQuantityAdjustment.getRentalQuantitiesForConfirmMountingOrder(workOrderID);
		if (rqaList != null && rqaList.size() > 0) {
			RentalQuantityAdjustment rqa = null;
			WorkOrderLine wol = null;
			int qty = 0;
			
			Iterator it = rqaList.iterator();
			long prevPlpdID = -1;
			int qtyRQAPLPD = 0;
			while (it.hasNext()) {
				rqa = (RentalQuantityAdjustment) it.next();				

				// When the entry changes, the group just finished is checked. A negative remaining
				// quantity raises error code 8 dated with the adjustment date of the current
				// record, the first of the new group.
				if (isDismountingOrder && rqa.getProductListPerDistributionPoint().getID() != prevPlpdID){
					if (prevPlpdID != -1){
						qtyRQAPLPD = pdRentalQuantityAdjustment.getRentalQuantitiesForDismounting(prevPlpdID, mountingDate);
					}
					if (isDismountingOrder && qtyRQAPLPD < 0){
						ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException("", "", 8);
						cfEx.setDate(rqa.getAdjustmentDate()); 
						throw cfEx;
					}
					prevPlpdID = rqa.getProductListPerDistributionPoint().getID();
				}
				
				// The order line is found per adjustment record. A missing line counts as 0 extra
				// quantity and 0 first-delivery quantity.
				wol = pdWorkOrderLine.getWorkOrderLineForRentalQuantityAdjustment(workOrderID, rqa.getID()); 
				if (logger.isInfoEnabled()) logger.info("processing RQA id:" + rqa.getID() + ", isStartService:" + 
						rqa.isStartService() + ", wol ID=" + (wol==null? -1 : wol.getID()));
				
				if (wol != null){
					// The added rental quantity scales the extra mounted quantity by the
					// first-delivery percentage. Example: 12 mounted, 8 first delivery, 50 percent
					// gives 100*4/50 = 8. Integer division truncates, and a percentage of 0 makes
					// it throw.
					qty = (100 * (wol.getQtyMounted() - wol.getQtyFirstDelivery())) / wol.getProduct().getPercentageFirstDelivery();
				} else {
					qty = 0;
				}
				
				// Start-of-service records move their adjustment date to the mounting date.
				if (rqa.isStartService()){
					rqa.setAdjustmentDate(mountingDate);
				}
				rqa.setQuantity(rqa.getQuantity() + qty);
				// After this update, the mounted quantity counts as the first delivery for later
				// calculations.
				rqa.setQuantityFirstDelivery((wol != null ? wol.getQtyMounted() : 0)); // the new qty mounted 
				pdRentalQuantityAdjustment.store(rqa);

				// Only start-of-service records on mounting orders move the start date of the
				// standard delivery lines.
				if (rqa.isStartService() && !isDismountingOrder){
					if (logger.isInfoEnabled()) logger.info("updateStartDateForConfirmMountingOrder for PLPD id:" 
							+ rqa.getProductListPerDistributionPoint().getID());
					pdStandardDeliveryLine.updateStartDateForConfirmMountingOrder(
							rqa.getProductListPerDistributionPoint().getID(), mountingDate);
				}
			}
			// The last group never sees an entry change inside the loop, so it is checked here
			// with the same rule.
			if (isDismountingOrder){
				if (prevPlpdID != -1){
					qtyRQAPLPD = pdRentalQuantityAdjustment.getRentalQuantitiesForDismounting(prevPlpdID, mountingDate);
				}
				if (isDismountingOrder && qtyRQAPLPD < 0){
					ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException("", "", 8);
					cfEx.setDate(rqa.getAdjustmentDate()); 
					throw cfEx;
				}
			}
		} else {
			throw new ConfirmMountingOrderException("", "", 1, workOrderNumber);
		}
	}
		
	/**
	 * This method updates the on site inventory for the corresponding reference when a dismounting order
	 * has been confirmed.
	 * @param wo
	 * @param mountingDate
	 * @throws ServerArchipelException
	 */
	public void updateOnSiteInventoryForDismountingOrder(WorkOrder wo, Date mountingDate) throws ServerArchipelException{
		// Books the mounted quantities of a dismounting order out of the on-site inventory, for
		// the product and for any aggregate contents. It does nothing when RECORDONSITEINVENTORY
		// is off or there are no lines.
		boolean recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
		
		if (!recordOnSiteInventory) return;
		
		ArrayList woLines = pdWorkOrder.getLinesForUpdatingOnSiteInventory(wo.getID());
		if (woLines == null || woLines.size()==0) return;
		
		Iterator it = woLines.iterator();
		WorkOrderLine wol = null;
		while (it.hasNext()){
			wol = (WorkOrderLine) it.next();
			if (logger.isInfoEnabled()) logger.info("processing WOL id=" + wol.getID() + ", qtyMounted=" + wol.getQtyMounted());
			// Only positive mounted quantities are booked, as negative amounts with reference type
			// 1 and the work order number as reference.
			if (wol.getQtyMounted() > 0){
				if (logger.isInfoEnabled()) logger.info("updateOnSiteInventoryAdjustment for date/custID/dipID/prodId/sizeId/fmID/reference/amount: " +
					mountingDate + "/" + wo.getCustomer().getID() + "/" + wo.getDistributionPoint().getID() + "/" 
					+ wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID() + "/" + wol.getFinishingMethod().getID()
					+ "/" + String.valueOf(wo.getWorkOrderNumber()) + "/" + (-1) * wol.getQtyMounted());
				pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(mountingDate, 
					wo.getCustomer().getID(), wo.getDistributionPoint().getID(), wol.getProduct().getID(), 
					wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID(), 1,
					String.valueOf(wo.getWorkOrderNumber()), (-1) * wol.getQtyMounted(), false, null);
				
				// update also the package contents 
				ArrayList pnlc = pdPackContents.getAggregateContent(wol.getProduct().getID(), mountingDate);
				if (pnlc != null && pnlc.size()>0){
					Iterator itc = pnlc.iterator();
					while (itc.hasNext()){ 
						PackContents pc = (PackContents) itc.next();
						if (logger.isInfoEnabled()) logger.info("updateOnSiteInventoryAdjustment for PackContents date/custID/dipID/prodId/sizeId/fmID/reference/amount: " +
							mountingDate + "/" + wo.getCustomer().getID() + "/" + wo.getDistributionPoint().getID() + "/" 
							+ wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID() + "/" + wol.getFinishingMethod().getID()
							+ "/" + String.valueOf(wo.getWorkOrderNumber()) + "/" + (-1) * wol.getQtyMounted() * pc.getAmount());
						// Contents are booked as mounted quantity times content amount, negated.
						// Example: 4 mounted with content amount 3 gives -12.
						pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(mountingDate, 
							wo.getCustomer().getID(), wo.getDistributionPoint().getID(), pc.getProduct().getID(), 
							pc.getSizeDefinition().getID(), pc.getFinishingMethod().getID(), 1,
							String.valueOf(wo.getWorkOrderNumber()), (-1) * wol.getQtyMounted() * pc.getAmount(), false, null);
						
					}
				}
			}
			
			// Every processed line is removed from the list returned by the data layer, so the
			// list is empty when the loop ends.
			it.remove();
		}
	}

	/**
	 * Returns 1 when rental quantity adjustments exist for the phase-in products, 4 when standard
	 * delivery line amounts exist, and 0 otherwise. The adjustment check comes first, so 1 wins
	 * when both apply.
	 */
	public int checksForPhaseInProductsThatAreNotGarments(long productConversionId) throws ServerArchipelException {
		boolean hasRQA = pdProductConversionCPL.existsRQAForPhaseInProducts(productConversionId);
		if (hasRQA) return 1;
		
		boolean hasSDLAmount = pdProductConversionCPL.existsSDLAmountForPhaseInProducts(productConversionId);
		if (hasSDLAmount) return 4;
		
		return 0;
	}

	/**
	 * This method returns the Quality Grade for the new garment.
	 * @return QualityGrade
	 * @throws ServerArchipelException
     */
	public QualityGrade getQualityGradeForNewGarment() throws ServerArchipelException {
        // Returns the first grade marked newGarment "Y". If none exists, a localized exception is
        // thrown instead of returning null.
        SelectionCriteria sc = new SelectionCriteria();
        QualityGrade qualityGrade = null;
        ArrayList qualityGrades = null;
        sc.addCondition("newGarment", 1, "Y", 9);
        qualityGrades = pdQualityGrade.getCollection(sc);

        if (qualityGrades != null && qualityGrades.size() > 0) {
            qualityGrade = (QualityGrade) qualityGrades.get(0);
        } else {
            throw new ServerArchipelException(getResourceBundle().getString("msgQualityGradeNotFound"));
        }

        return qualityGrade;
    }

    /**
     * Delegates with forInsert false, so setting 0 yields 0 instead of a free number.
     */
    public long getDefaultNewWearerNumber(long customerID) throws ServerArchipelException {
        return getDefaultNewWearerNumber(customerID, false);
    }

                        // Halen wat het default WearerNr is :
			//  0 = Geen defaultwaarde
			//  1 = Eerste volgnummer dat nog niet bestaat volgens de wearernumberrule
			//  2 = WearerNumber van de laatste wearer
			public long getDefaultNewWearerNumber(long customerID, boolean forInsert) throws ServerArchipelException{
				// For settings other than 1 and 2, a caller inserting a wearer still gets the
				// first free number, while others get 0.
				try{
					int defaultWearerNr = AppServer.getIntSettingValue("DEFAULTWEARERNR");
				if(defaultWearerNr==1){
					return pdWearer.getFirstFreeWearerNumber(customerID);
				}
				else if(defaultWearerNr==2)
					return pdWearer.getMaxWearerNumber(customerID);
				else{
					return (forInsert?pdWearer.getFirstFreeWearerNumber(customerID):0);			
				}
				}catch(Exception ex){
					// Any failure, including a missing setting, is logged and yields 0. Callers
					// cannot tell that apart from "no default".
					ExceptionHandlerServer.handleWithLogOnly(ex,"Determine new wearer number !");
					return 0;
				}
			}
	
		// lockerstatus: 1 = vrij, 2 = in gebruik
		public void updateLockerStatus(Locker locker, Customer customer, DistributionPoint dip, Locker externalLocker) throws ServerArchipelException{
			// A null locker is ignored. The external locker is then not processed either, because
			// the method has already returned.
			if (locker==null) return;
			// The connected employment is taken from the caller's object before the reload
			// overwrites it.
			WearerEmployment wearerEmp = locker.getConnectedWearerEmp();
			  if (locker.getID() > 0){
				pdCustomer.loadInfo(customer);
				// Bank, locker code and delivery point are saved before the reload, so the edited
				// codes can be compared with the stored ones.
				String savBank = locker.getBank();
				String savLocker = locker.getLocker();
				DeliveryPoint dp = locker.getDeliveryPoint();
				pdLocker.loadInfo(locker);
				// The bank comparison treats two nulls as equal. One null with one non-null counts
				// as different.
				boolean bankIsEqual = (savBank==null && locker.getBank()==null) ||
				                     (savBank!=null && locker.getBank()!=null && locker.getBank().equals(savBank)); 
				// Without locker management, unchanged codes just mark the stored locker used.
				// Changed codes release the old locker when it has at most one connection and
				// create a new locker with the edited codes.
				if (!customer.isLockerManagement()){
					if (bankIsEqual && locker.getLocker().equals(savLocker)){
						locker.setLockerStatus((short) 2);
						locker.setConnectedWearerEmp(wearerEmp);
						pdLocker.store(locker);
					}
					else{
						if (pdLocker.getNoOfConnectedEmployments(locker.getID())<=1){
							locker.setLockerStatus((short) 1);
							locker.setConnectedWearerEmp(null);
							pdLocker.store(locker);
						}
						Locker newlocker = new Locker();
						  newlocker.setDeliveryPoint(dp);
						  // The new locker's delivery point falls back from the caller's, to the
						  // bank default for the customer, to the distribution point's.
						  if (newlocker.getDeliveryPoint()==null){
						    long id = pdLocker.getBankDeliveryPoint(savBank, customer.getID());
						      if (id > 0) newlocker.setDeliveryPoint(new DeliveryPoint(id));
						      else {
								 pdDistributionPoint.loadInfo(dip);
								 newlocker.setDeliveryPoint(dip.getDeliveryPoint());
						      }
						  }
						  newlocker.setBank(savBank);
						  newlocker.setLocker(savLocker);
						  newlocker.setLockerStatus((short) 2);
						  newlocker.setCustomer(customer);
						  newlocker.setConnectedWearerEmp(wearerEmp);
						  try{
							  long newL = pdLocker.create(newlocker);
							  locker.setID(newL);
						  }
						  catch(UniqueConstrainedException uce){
							  // A duplicate bank and locker combination surfaces as
							  // LockerAlreadyExistsException for the caller.
							  throw new LockerAlreadyExistsException(uce);
						  }
					}
				}
				else{
					// With locker management the existing locker keeps its codes and is marked
					// used for the employment. A duplicate raises the same exception.
					locker.setLockerStatus((short) 2);		
					locker.setConnectedWearerEmp(wearerEmp);	
					try{
					  pdLocker.store(locker);
					}
					catch(UniqueConstrainedException uce){
						  throw new LockerAlreadyExistsException(uce);
					}
				}
			  }
			  else{
				  // A locker without an ID is created with the same delivery point fallback as
				  // above and gets the generated ID.
				  if (locker.getDeliveryPoint()==null){
				    long id = pdLocker.getBankDeliveryPoint(locker.getBank(), customer.getID());
				    if (id > 0) locker.setDeliveryPoint(new DeliveryPoint(id));
				    else {
					 pdDistributionPoint.loadInfo(dip);					 
					 locker.setDeliveryPoint(dip.getDeliveryPoint());
				    }
				  }
				  locker.setLockerStatus((short) 2);	
				  locker.setConnectedWearerEmp(wearerEmp);
				  locker.setCustomer(customer);
				  try{
					  long idl = pdLocker.create(locker);
					  locker.setID(idl);
				  }
				  catch(UniqueConstrainedException uce){
					  throw new LockerAlreadyExistsException(uce);
				  }
			  }
			  // The external locker is marked used for the same employment after the main locker
			  // is handled.
			  if (externalLocker!=null){
				  pdLocker.load(externalLocker);
				    externalLocker.setLockerStatus((short) 2);
					externalLocker.setConnectedWearerEmp(wearerEmp);
					try{					  
						pdLocker.store(externalLocker);
					}
					catch(UniqueConstrainedException uce){
						  throw new LockerAlreadyExistsException(uce);
					}
			  }
			}
			
			public void deleteWearerEmployment(long id) throws ServerArchipelException{
				// Employment and wearer are loaded, and the wearer is handed to the data access
				// object before the removal.
				WearerEmployment wEmp = new WearerEmployment(id);
				pdWearerEmployment.loadInfo(wEmp);
				pdWearer.loadInfo(wEmp.getWearer());
				pdWearerEmployment.setWearer(wEmp.getWearer());
				pdWearerEmployment.remove(id);				
				// The locker is released only after the employment is gone, so the check is for
				// zero remaining connections.
				if (wEmp.getLocker() != null && pdLocker.getNoOfConnectedEmployments(wEmp.getLocker().getID())==0){
					pdLocker.loadInfo(wEmp.getLocker());
					wEmp.getLocker().setLockerStatus((short) 1);
					wEmp.getLocker().setConnectedWearerEmp(null);
					pdLocker.store(wEmp.getLocker());
				}
				// Later employments of the wearer are renumbered from the removed sequence number
				// on.
				pdWearerEmployment.renumberEmployments(wEmp.getWearer().getID(), wEmp.getSequenceNumber());								
			}
			
			public void deleteWearerEmploymentAndWearer(long id, boolean noActions) throws ServerArchipelException{
				// Removes one employment, releases its lockers and renumbers later employments.
				// The wearer itself is removed when this was its only employment.
				WearerEmployment we = new WearerEmployment(id);
				pdWearerEmployment.loadInfo(we);
				pdWearer.loadInfo(we.getWearer());
				pdWearerEmployment.setWearer(we.getWearer());
				// Lockers are released before the employment is removed, so at most one
				// connection, this employment, still counts as free.
				if (we.getLocker() != null && pdLocker.getNoOfConnectedEmployments(we.getLocker().getID())<=1){
					Locker locker = we.getLocker();
					pdLocker.loadInfo(locker);
					locker.setLockerStatus((short) 1);
					locker.setConnectedWearerEmp(null);
					// With noActions set, lockers and employments are written through storeInfo
					// and the three-argument remove instead of store and the plain remove.
					if (noActions) pdLocker.storeInfo(locker);
					else pdLocker.store(locker);
				}	
				if (we.getExternalLocker() != null && pdLocker.getNoOfConnectedEmployments(we.getExternalLocker().getID())<=1){
					Locker externallocker = we.getExternalLocker();
					pdLocker.loadInfo(externallocker);
					externallocker.setLockerStatus((short) 1);
					externallocker.setConnectedWearerEmp(null);
					if (noActions) pdLocker.storeInfo(externallocker);
					else pdLocker.store(externallocker);
				}
				// The number of employments is read before the removal, so the later comparisons
				// refer to the count including this one.
				int noEmpl = pdWearerEmployment.getNumberOfEmployments(we.getWearer().getID()); 
				if (noActions){
					pdWearerEmployment.removeLink(id);
					pdWearerEmployment.remove(id,true,false);			
				}
			    else pdWearerEmployment.remove(id);			    
				if (noEmpl>1){
					 ArrayList empls = pdWearerEmployment.getInfoCollection(we.getWearer().getID());
					 WearerEmployment wes = null;
					 for(Iterator it = empls.iterator(); it.hasNext();){
						 wes = (WearerEmployment) it.next();
						 // Employments after the removed one move down by one. Example: sequences
						 // 0, 1, 2 with 1 removed leave 0 and 1.
						 if (wes.getSequenceNumber() > we.getSequenceNumber()){
							 wes.setSequenceNumber((short)(wes.getSequenceNumber()-1));
							 wes.setWearer(we.getWearer());
							 if (noActions) pdWearerEmployment.storeInfo(wes);
							 else pdWearerEmployment.store(wes);
						 }
					 }
				}				
				// With one employment or none counted before the removal, the wearer is removed as
				// well.
				if (noEmpl<=1){
					if (noActions) pdWearer.remove(we.getWearer().getID(),true,false);				
					else pdWearer.remove(we.getWearer().getID());
				}
			}
					
			public WearerInventory getWearerInvMinInfoToIssue(long wearerEmploymentID, long productID, long sizeDefinitionID) throws ServerArchipelException{
				// The inventory is found by product, size and employment. The resolver's behaviour
				// when nothing matches decides what happens when the row is missing.
				long wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 
										"PRODUCT_ID", Long.valueOf(productID),
										"SIZEDEFINITION_ID", Long.valueOf(sizeDefinitionID),
										"WEAREREMPLOYMENT_ID", Long.valueOf(wearerEmploymentID));						
				WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
				pdWearerInventory.loadInfo(wearerInventory);
				long gdID = -1;
				try{
					// A failed dispenser lookup counts as -1, and only a positive ID is attached
					// to the employment.
					gdID = HelperService.getIDByCode("WEAREREMPLOYMENT","WEAREREMPLOYMENT_ID","GARMENTDISPENSER_ID", Long.valueOf(wearerInventory.getWearerEmployment().getID()));
				}
				catch (Exception exc){
					gdID = -1;
				}
				if (gdID>0){
					wearerInventory.getWearerEmployment().setGarmentDispenser(new GarmentDispenser(gdID));
				}
				return wearerInventory;		
			}

			// Stocktransactions toevoegen per workorderline !
			public void registerStockMovements(long woID, boolean isRecordPassiveStock, 
					                           TransactionType inCircTruckStock, TransactionType soldTruckStock, 
					                           Date mountingDate) throws ServerArchipelException{
				// Writes one stock transaction per work-order line for its mounted quantity, links
				// it to the line, and lowers passive stock first when asked.
				ArrayList allWOLs = pdWorkOrderLine.getWOLsForRegisterStockMovements(woID);
				for(Iterator it = allWOLs.iterator(); it.hasNext();){
					WorkOrderLine wol = (WorkOrderLine) it.next();
					if (isRecordPassiveStock && wol.getSizeDefinition()!=null){ // passive stock : dan halen we altijd via de sizedefinition van de wol 
						// Passive stock is lowered only for lines with a size definition, by the
						// mounted quantity, on the unique or non-unique count.
						pdStockQuantity.decreaseQtyUniqueOrNotUnique(wol.getFinishingMethod().getID(),
								                                     wol.getSizeDefinition().getID(),wol.getQtyMounted(), 
								                                     wol.isCodeUniquely());
					}
					StockTransaction st = new StockTransaction();
					st.setStockReservationPerGrade(new StockReservationPerGrade(wol.getFinishingMethod().getID()));
					st.setTransactionDate(mountingDate);
					st.setReasoncode(wol.getReasonCode());
					// Non-sales lines use the in-circulation transaction type and sales lines use
					// the sold type.
					if (!wol.isSalesItem())
					   st.setTransactionType(inCircTruckStock);
					else st.setTransactionType(soldTruckStock);
					st.setUniqueStock(wol.isCodeUniquely());
					// The stock transaction holds the mounted quantity negated, while the link row
					// holds it positive. Example: 4 mounted gives -4 and 4.
					st.setQuantity(-wol.getQtyMounted());
					st.setTransactionTimestamp(ABSUtil.getTimestampForDateWithSystemTime(mountingDate));
					if (wol.getSizeDefinition()!=null){
						st.setFromStockRoomLocation(new StockRoomLocation(wol.getSizeDefinition().getID()));
					}
					// The generated ID must be set before updateStockTransaction, which uses it
					// together with type, reservation and the parent work order number.
					st.setID(pdStockTransaction.create(st));
					pdStockTransaction.updateStockTransaction(st.getID(), st.getTransactionType().getID(), st.getStockReservationPerGrade().getID(),
					                     pdWorkOrderLine.getParentWONumber(wol.getID()), 
					                     10);					
					WorkOrderStockTransaction wost = new WorkOrderStockTransaction();
					wost.setStockTransaction(st);
					wost.setWorkOrderLine(wol);
					wost.setQuantity(wol.getQtyMounted());
					pdWorkOrderStockTransaction.create(wost);		
				}
			}
			
			// status "20" = in progress, "25" = priority
			public WorkOrder updateWorkOrderStatusToPriority(long workOrderID, boolean checkOnWoStatusInProgress) throws ServerArchipelException{
				// Moves a work order to status "25", either unconditionally or only from status
				// "20". The returned order carries a status DTO only when the change was made.
				WorkOrder wo = new WorkOrder(workOrderID);
				pdWorkOrder.load(wo);
				// With the check on, the status code is compared case-insensitively with "20".
				// Other statuses return the order unchanged.
				if (!checkOnWoStatusInProgress || wo.getStatus().getCode().equalsIgnoreCase("20")){
				Status s = wo.getStatus();
				// The loaded status object gets the new code and is reloaded by its unique index,
				// which swaps in the ID and descriptions of status "25".
				s.setCode("25");
				pdStatus.loadByUniqueIndex(s);
				wo.setStatus(s);
				// The export flag is reset only when the data layer says this status change
				// requires it.
				boolean resetExportFlag = pdWorkOrder.shouldResetExportedFlagOnChangeOfStatus(workOrderID, s.getID());
					if (resetExportFlag) wo.setExported(false);				
				pdWorkOrder.store(wo);
				Language lang = getSession().getCurrentLanguage();
				// The description uses the session language, and null is passed when none is
				// defined for it.
				String statusDesc = s.getDescription(lang)!=null?s.getDescription(lang).getDescription():null;
				wo.setDTOStatus(new DTOCodeDesc(s.getID(),s.getCode(), lang,statusDesc));
				}
				return wo;
			}

			/**
			 * Exports the given work orders to one PDF and mails it to the web user. It needs
			 * exactly one email setting of document type 5 for the user's plant.
			 */
			public void sendWorkOrderViaEmail(List<WorkOrder> workorders, long webUserID) throws ServerArchipelException{
				WEBUser wu = new WEBUser(webUserID);
				pdWEBUser.loadInfo(wu);
				pdLanguage.loadInfo(wu.getLanguage());
				pdPlant.loadInfo(wu.getPlant());
				// When the user's language does not translate descriptions, the plant's language
				// is loaded and used for the report language code.
				if (!wu.getLanguage().isTranslateDescription())  // geen taal ==> gebruik standaard taal van de Plant
	        	     	pdLanguage.loadInfo(wu.getPlant().getLanguage());
	        	MailSender mailSender = new MailSender();
	            	try{
					// A failed mail API version check ends the method with a localized message
					// naming the mail API and server versions.
					AppServer.getInstance().checkMailApiVersion(ServerMgr.isNoRevision());
	            	}catch(Exception e){ throw new ServerArchipelException(getResourceBundle().getString("msgEmail3")+" "+AppServer.getInstance().getMailApiVersion()+" "+getResourceBundle().getString("msgEmail4")+" "+AppServer.getInstance().getServerVersion()); }
	            	mailSender.setDebug(AppServer.getInstance().getIntSettingValue(wu.getPlant(),"DEBUG_LEVEL") != 0);
	        	SelectionCriteria sc = new SelectionCriteria();
	        	    sc.addCondition("PLANT_ID", 1, Long.valueOf(wu.getPlant().getID()), 9);
	        	    sc.addCondition("documentType", 1, Long.valueOf(5L), 9);
	        	ArrayList alEmailSettings = pdEmailSetting.getCollection(sc);
	        	// Zero or several matching settings end up in the exception at the bottom. Only
	        	// exactly one is accepted.
	        	if (alEmailSettings != null && alEmailSettings.size()==1){
	        		String smtpServerName = "";
	        		String mailUserName = "";
	        		String mailUserPass = "";
	        		// SMTP name, user, password and port are read separately. Each failure is
	        		// logged and leaves an empty string or 0.
	        		try
	 		        { smtpServerName = AppServer.getInstance().getStringSettingValue(wu.getPlant(),"SMTPSERVERNAME"); }
	 		        catch (Exception ex) { ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting SMTPSERVERNAME"); }
	        		try
	 		        { mailUserName = AppServer.getInstance().getStringSettingValue(wu.getPlant(),"MAILUSERNAME"); }
	 		        catch (Exception ex) { ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERNAME"); }
	        		try
	 		        { mailUserPass = AppServer.getInstance().getStringSettingValue(wu.getPlant(),"MAILUSERPASSWORD"); }
	 		        catch (Exception ex) { ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERPASSWORD"); }
	        		int mailPort = 0;
	        		try
	 		        { mailPort = AppServer.getInstance().getIntSettingValue(wu.getPlant(),"MAILPORT"); }
	 		        catch (Exception ex) { ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILPORT"); }
	        		boolean emailViaSecureSMTPs = AppServer.getInstance().getBooleanSettingValue(wu.getPlant(),"EMAILVIASECURESMTPS");
		        String pdfExportPath = AppServer.getInstance().getStringSettingValue(wu.getPlant(),"PDFEXPORTPATH");
		        SendReportsFromServer sendReports = Main.getBean(SendReportsFromServer.class);		        
			    sendReports.initialize (pdfExportPath, 1);
			    ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
			    ReportParam rp = null;
				// The list must not be empty. The first order's number goes to the export, and
				// every order becomes one report parameter.
				WorkOrder wo = workorders.get(0);
				long oneWONumber = wo.getWorkOrderNumber();
				for (int i = 0; i < workorders.size(); i++) {
					wo = workorders.get(i);
					rp = new ReportParam(wo.getID());
					parameters.add(rp);
				}
			    long reportRunID = -1;
			    String languageCode = wu.getLanguage().isTranslateDescription()?wu.getLanguage().getCode():wu.getPlant().getLanguage().getCode();	
			    String attachement = null;
			try {
				reportRunID = applicationAccessService.createReportParams(parameters);
				attachement = sendReports.exportWorkOrder(wu.getPlant(), workorders, reportRunID, oneWONumber,languageCode);
			} catch (Exception rex ){  
				ExceptionHandlerServer.handleWithLogOnly(rex, "Cannot export workorders to PDF!");
				attachement = null;
				return;
			}
						// An empty or blank attachment path is reported as an exception.
						if (attachement == null || attachement.trim().equalsIgnoreCase(""))
							throw new ServerArchipelException("No workorders to be send!"); 
			            EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);
			            mailSender.setSmtpServer(smtpServerName);
			            mailSender.setMailPort(mailPort);
			            mailSender.setUserName(mailUserName);
			            mailSender.setPassword(mailUserPass);
			            mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
			            try{
							String [] attachements = new String[1];
								attachements[0] = attachement;
							String [] to = new String[1];
								to[0] = wu.getEmailAddress();
			                // One recipient, no CC or BCC, with sender, subject and body from the
			                // email setting. Send failures are only logged.
			                mailSender.sendEmail(to,
			                                     null,
			                                     null,
			                                     emailSetting.getFromAccount(),
			                                     emailSetting.getSubject(),
			                                     emailSetting.getBody(),
			                                     attachements);
			            }catch(SendEmailException see){
			                ExceptionHandlerServer.handleWithLogOnly(see, "Error sending mail to "+wu.getEmailAddress());
			                
						 }				
	        	}
	        	else{
	        		throw new ServerArchipelException(getResourceBundle().getString("msgEmail1")+" "+wu.getPlant().getCode()+" "+getResourceBundle().getString("msgEmail2"));		         
	        	}
			}
			
			public void sendPurchaseOrdersByFile(CallbackObject pl,ArrayList<PurchaseOrderHeader> purchaseorders, boolean isResend,String exportPath) throws ServerArchipelException{
				// The progress bar has two steps: the optional file export, then the status
				// update. It advances even when a step fails.
				ProxyCallbackProgressListener proxyPL =  new ProxyCallbackProgressListener(pl);
				try {
					proxyPL.setNoOfSubunitsBar(2);
					
					// A null export path skips the file export. The headers still move to status
					// "20".
					if (exportPath!=null) {
						ExportToRedKapVFast exportPO = Main.getBean(ExportToRedKapVFast.class);
						exportPO.exportOrders(proxyPL,purchaseorders,exportPath);
						
					}
					proxyPL.incrementSubUnitsBar();
					updatePurchaseOrdersHeaderStatus(purchaseorders,isResend,proxyPL);
					proxyPL.incrementSubUnitsBar();
				} catch (ProcessCancelledException pce) {  // bij cancel 
					// Cancelling or failing rolls back the shared transaction, so status updates
					// from this call are undone as well.
					Transaction.rollback();
					proxyPL.incrementSubUnitsBar();
				} catch (Exception e) {
					Transaction.rollback();
					proxyPL.setErrorMessage(getResourceBundle().getString("msgError1") + " " +e.getMessage());
					ExceptionHandlerServer.handle(e);
					proxyPL.incrementSubUnitsBar();
				}
				
			}

	/**
	 * Sets status "20", export date and export user on the headers. When resending, only headers
	 * with status code "10" and no export date are touched.
	 */
	private void updatePurchaseOrdersHeaderStatus(ArrayList<PurchaseOrderHeader> purchaseorders, boolean isResend, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException
	{
		long statusID = AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale());
		Status status = new Status(statusID);
		if (proxyPL != null)
		{
			proxyPL.setNoOfSubunitsBar(purchaseorders.size());
		}
		for (Iterator<PurchaseOrderHeader> iterator = purchaseorders.iterator(); iterator.hasNext();)
		{
			PurchaseOrderHeader po = iterator.next();
			if (isResend)
			{
				if (!po.getStatus().getCode().equals("10"))
					continue;
				// A null export date and the max date both mean "not exported yet".
				if ((po.getExportDate() != null) && ABSUtil.compareSQLDates(po.getExportDate(), ABSUtil.getABSMaxDate()) != 0)
					continue;
			}
			if (proxyPL != null)
				proxyPL.setMessage(getResourceBundle().getString("msgPurchaseOrder") + " " + po.getPurchaseOrderNumber());
			po.setStatus(status);
			po.setExportDate(new java.sql.Date(System.currentTimeMillis()));
			po.setExportUser_id(getSession().getSysUserProfile().getID());
			// A failed store is logged per header, and the loop carries on with the rest.
			try
			{
				pdPurchaseOrderHeader.storeInfo(po);
			} catch (Exception e)
			{
				if (proxyPL != null)
				{
					proxyPL.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
				}
				ExceptionHandlerServer.handleWithLogOnly(e, "msgSendPurchaseOrder");
			}
		}
	}

	/**
	 * Exports the purchase order to the Kardex Shuttle.
	 * 
	 * @param po the purchase order to export
	 */
	public void exportKardexShuttle(PurchaseOrderHeader po) throws ServerArchipelException
	{
		Main.getBean(ExportKardexShuttle.class).exportPurchaseOrder(po);
	}

	public void approvePurchaseOrder(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException
	{
		// Approves a purchase order. It checks that no one approved it already, assigns a number,
		// chooses status "20" or "10", and raises the ordered counters of reservations per grade
		// for passive-stock lines. With advanced purchasing it finishes with replenishment.
		try
		{
			// Starts as an empty grade and is replaced only for supplier type 0, which is also the
			// only case where its ID is used.
			QualityGrade qualityGradeNew = new QualityGrade();
			// The plant company is captured before the reload because the load overwrites
			// the header's fields. It is put back before the header is stored.
			PlantCompany plantCompany = purchaseOrderHeader.getPlantCompany();
			pdPurchaseOrderHeader.load(purchaseOrderHeader);
			// A real approval date together with an approval user means someone approved it
			// already. RecordChangedException then reports that user and timestamp.
			if (ABSUtil.compareSQLDates(new java.util.Date(purchaseOrderHeader.getApprovalDate().getTime()), new java.util.Date(ABSUtil.getABSMaxDate().getTime())) != 0
					&& purchaseOrderHeader.getApprovalUser_id() > 0)
			{
				POUpdateInfo poUpdateInfo = new POUpdateInfo(purchaseOrderHeader.getApprovalUser_id(), new Timestamp(purchaseOrderHeader.getApprovalDate().getTime()));
				throw new RecordChangedException(poUpdateInfo);
			}
			if (purchaseOrderHeader.getSupplier().getSupplierType() == 0)
			{
				qualityGradeNew = getQualityGradeForNewGarment();
			}
			int useAutomProcIntPO = 0;
			try
			{
				useAutomProcIntPO = AppServer.getIntSettingValue("AUTOMPROCINTPO");
			} catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			BusinessUnit poBu = new BusinessUnit(purchaseOrderHeader.getBusinessUnit().getID());
			pdBusinessUnit.load(poBu);
			String buCode = poBu.getCode();
			try
			{
				// The number comes from the sequence for the order's business unit code. A failure
				// is handled and the number left unchanged.
				purchaseOrderHeader.setPurchaseOrderNumber(pdPurchaseOrderHeader.getSequenceNextVal("SEQ_PURCHASEORDER_" + buCode));
			} catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}

			long statusID = -1;
			// AUTOMPROCINTPO 1 together with order type 1 approves straight into status "20" with
			// export date and user set. Everything else gets status "10".
			if ((useAutomProcIntPO == 1) && (purchaseOrderHeader.getPurchaseorderType() == 1))
			{
				statusID = AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale());
				purchaseOrderHeader.setExportDate(new java.sql.Date(System.currentTimeMillis()));
				purchaseOrderHeader.setExportUser_id(getSession().getSysUserProfile().getID());
			} else
			{
				statusID = AppServer.getInstance().getStatusID("PO", "10", getSession().getLocale());
			}
			purchaseOrderHeader.setStatus(new Status(statusID));
			purchaseOrderHeader.setApprovalDate(new java.sql.Date(System.currentTimeMillis()));
			purchaseOrderHeader.setApprovalUser_id(getSession().getSysUserProfile().getID());
			purchaseOrderHeader.setPlantCompany(plantCompany);
			// Without a creation business unit, or with one whose ID is 0 or less, the order's own
			// unit is used.
			if (purchaseOrderHeader.getCreationBusinessUnit() == null || (purchaseOrderHeader.getCreationBusinessUnit() != null && purchaseOrderHeader.getCreationBusinessUnit().getID() <= 0))
				purchaseOrderHeader.setCreationBusinessUnit(new BusinessUnit(purchaseOrderHeader.getBusinessUnit().getID()));
			pdPurchaseOrderHeader.store(purchaseOrderHeader);
			if (purchaseOrderHeader.getAllPurchaseOrderLines() != null)
			{
				for (Iterator it = purchaseOrderHeader.getAllPurchaseOrderLines().iterator(); it.hasNext();)
				{
					PurchaseOrderLine purchaseOrderLine = (PurchaseOrderLine) it.next();

					// Only passive-stock products touch reservations. Every line still gets
					// updateForPurchaseOrderApproval below.
					if (purchaseOrderLine.getProduct().isRecordPassiveStock())
					{
						long customerID = -1;
						boolean customerOwned = false;
						if (purchaseOrderHeader.getCustomer() != null)
						{
							customerID = purchaseOrderHeader.getCustomer().getID();
							customerOwned = true;
						}

						// The stock definition is created or fetched for stockroom, product, size
						// and supplier. It is customer-owned only when the order has a customer.
						long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(purchaseOrderHeader.getStockRoom().getID(), purchaseOrderLine.getProduct().getID(),
								purchaseOrderLine.getSizeDefinition().getID(), customerID, customerOwned, true, purchaseOrderHeader.getSupplier().getID());

						long stockReservationPerGradeID = 0;
						try
						{
							long qualityGradeID = purchaseOrderLine.getQualityGrade().getID();
							if (purchaseOrderHeader.getSupplier().getSupplierType() == 0)
								qualityGradeID = qualityGradeNew.getID();

							stockReservationPerGradeID = HelperService.getIDByCode("STOCKRESERVATIONPERGRADE", "STOCKRESERVATIONPERGRADE_ID", "STOCKDEFINITIONPERITEM_ID", Long
									.valueOf(stockDefinitionPerItemID), "QUALITYGRADE_ID", Long.valueOf(qualityGradeID));

						} catch (ExhaustedResultSetException e)
						{
							// No reservation row yet gives ID 0, which makes the code below build
							// and create a new row with zero reserved counts.
							stockReservationPerGradeID = 0;
						}
						StockReservationPerGrade stockReservationPerGrade = new StockReservationPerGrade(stockReservationPerGradeID);

						stockReservationPerGrade.setStockDefinitionPerItem(new StockDefinitionPerItem(stockDefinitionPerItemID));
						if (purchaseOrderHeader.getSupplier().getSupplierType() == 0)
							stockReservationPerGrade.setQualityGrade(new QualityGrade(qualityGradeNew.getID()));
						else
							stockReservationPerGrade.setQualityGrade(new QualityGrade(purchaseOrderLine.getQualityGrade().getID()));

						if (stockReservationPerGradeID > 0)
							pdStockReservationPerGrade.loadInfo(stockReservationPerGrade);
						else
						{
							stockReservationPerGrade.setQtyUniqueReserved(0);
							stockReservationPerGrade.setQtyNonUniqueReserved(0);
							stockReservationPerGrade.setQtyUniqueWithModifReserved(0);
							stockReservationPerGrade.setQtyNonUnique(0);

						}

						// Ordered and direct-issue ordered are raised by the line's quantities.
						// Example: 5 unique ordered plus a line of 3 gives 8.
						if (purchaseOrderLine.isUniqueitem())
						{
							stockReservationPerGrade.setQtyUniqueOrdered(stockReservationPerGrade.getQtyUniqueOrdered() + purchaseOrderLine.getQuantityOrdered());
							stockReservationPerGrade.setQtyUniqueOrderedDirectIssue(stockReservationPerGrade.getQtyUniqueOrderedDirectIssue() + purchaseOrderLine.getQuantityOrderedDirrectIssue());
						} else
						{
							stockReservationPerGrade.setQtyNonUniqueOrdered(stockReservationPerGrade.getQtyNonUniqueOrdered() + purchaseOrderLine.getQuantityOrdered());
							stockReservationPerGrade.setQtyNonUniqueOrderedDirectIssue(stockReservationPerGrade.getQtyNonUniqueOrderedDirectIssue() + purchaseOrderLine.getQuantityOrderedDirrectIssue());
						}
						if (stockReservationPerGradeID > 0)
							pdStockReservationPerGrade.store(stockReservationPerGrade);
						else
							pdStockReservationPerGrade.create(stockReservationPerGrade);
					}

					pdWorkOrder.updateForPurchaseOrderApproval(purchaseOrderLine.getID());
				}
			}else{
				// An order without lines returns before replenishment processing.
				return;
			}
			if (AppServer.getInstance().hasModule("ADVANCEDPURCHASING"))
				processReplenishmentWO(purchaseOrderHeader);
		} catch (ServerArchipelException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	private void processReplenishmentWO(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException
	{
		// this method is called only if the module ADVANCEDPURCHASING is on

		// puts the generated difference of the purchase order quantity on
		// the replenishment
		PurchaseOrderProcessing purchaseOrderProcessing = Main.getBean(PurchaseOrderProcessing.class);
		purchaseOrderProcessing.putGeneratedDiffPurchaseOrderQuantityOnReplenishment(purchaseOrderHeader.getID());
		// moves the replenishment work order lines to the ship-to stockroom
		// of the purchase order
		if (purchaseOrderHeader.getShipTo() == 1 && purchaseOrderHeader.getShipToStockroom() != null)
		{
			// The replenishment lines move only when the order ships to a stockroom, ship-to value
			// 1, and one is set.
			List<WorkOrderLine> replWOLines = pdWorkOrderLine.getReplenishmentForPOHOrderingStockroom(purchaseOrderHeader.getID());
			WorkOrderReplenismentProcessing workorderReplenismentProcessing = Main.getBean(WorkOrderReplenismentProcessing.class);
			workorderReplenismentProcessing.moveReplenishmentToPOShipToStockroom(purchaseOrderHeader.getShipToStockroom().getID(), replWOLines);
		}

	}

	public void approveInternalPurchaseOrder(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException
	{
		try
		{
			// The confirm date is kept before approvePurchaseOrder, which reloads the header from
			// storage. It is restored afterwards so confirmPurchaseOrder sees the caller's value.
			Date confirmationDate = purchaseOrderHeader.getConfirmDate();
			// approvePurchaseOrder reloads the header, which is why the confirm date was saved
			// first.
			approvePurchaseOrder(purchaseOrderHeader);

			ArrayList poList = new ArrayList();
			poList.add(purchaseOrderHeader);
			// With a null export path only the status step runs. The same header object gets
			// status "20", which the confirmation below requires.
			sendPurchaseOrdersByFile(null, poList, false, null);

			/*
			 * The export to KARDEX is done only if the module KARDEXSHUTTLE is on
			 */
			purchaseOrderHeader.setConfirmDate(confirmationDate);
			try
			{
				if (hasModuleKARDEXSHUTTLE())
				{
					exportKardexShuttle(purchaseOrderHeader);
				}
			} catch (Exception e)
			{
				// A failed Kardex export is only logged, so the order is still confirmed.
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			// Confirmation runs after the export attempt, so a failed export still ends in a
			// confirmed order.
			confirmPurchaseOrder(purchaseOrderHeader);
			
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * A failing module lookup counts as the module being off.
	 */
	public boolean hasModuleKARDEXSHUTTLE()
	{
		boolean hasKARDEXSHUTTLE = false;
		try
		{
			// Check if the module is set on
			hasKARDEXSHUTTLE = AppServer.getInstance().hasModule("KARDEXSHUTTLE");
		} catch (Exception e)
		{
			hasKARDEXSHUTTLE = false;
		}
		return hasKARDEXSHUTTLE;
	}

	/**
	 * Same as hasModuleKARDEXSHUTTLE for advanced purchasing, using the lookup without a plant
	 * code.
	 */
	private boolean hasModuleAdvancedPurchasing()
	{
		boolean hasModuleAdvancedPurchasing = false;
		try
		{
			hasModuleAdvancedPurchasing = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
		} catch (Exception e)
		{
			hasModuleAdvancedPurchasing = false;
		}
		return hasModuleAdvancedPurchasing;
	}

	/**
	 * Deletes a product conversion and returns a result code. 0 means removed while in status 0,
	 * or nothing done. 3 means outstanding work orders. 1 means inventory changes or rental
	 * adjustments. 4 means delivery line amounts. 2 means removed and committed.
	 */
	public int deleteProductConversion(long productConversionId) throws ServerArchipelException
	{
		ProductConversion pc = new ProductConversion(productConversionId);
		pdProductConversion.loadInfo(pc);
		// A status 0 conversion is removed and the method returns 0 with no commit.
		if (pc.getStatus() == 0)
		{
			pdProductConversion.remove(productConversionId);
		}
		// The checks run in order: outstanding work orders, then inventory changes. The first hit
		// returns without changing anything.
		if (pc.getStatus() == 1)
		{
			// Case 1: product category 0
			if (pc.getProductCategory() == 0)
			{
				// Check if there are any outstanding work orders for the
				// phase-in product
				boolean hasOutstandingWorkOrders = pdProductConvWrInventory.hasOutstandingWorkOrdersForPhaseInProduct(pc);

				// case 1 q1: if yes -> delete impossible
				if (hasOutstandingWorkOrders)
					return 3;
				// case 1 q2: if there are wearer inventory changes for the
				// phase-in products -> delete impossible
				boolean hasWiInCirc = pdProductConvWrInventory.existsWearerInventoryChanesForPhaseInProducts(productConversionId);
				if (hasWiInCirc)
				{
					return 1;
				}

				boolean allPowiProcessed = false;
				// case 1 q3: remove the phase-in wearer inventories
				ArrayList<Long> wearerInventoryds = pdProductConvWrInventory.getAllPhaseInWearerInventoriesForProductConversion(productConversionId);
				// Phase-in inventories are removed before the conversion. A null list means the
				// conversion is removed without committing, and 0 is returned.
				if (wearerInventoryds != null)
				{
					for (Long id : wearerInventoryds)
					{
						pdWearerInventory.remove(id.longValue());
					}
					allPowiProcessed = true;
				}

				// case 1 q4: delete product conversion
				pdProductConversion.remove(productConversionId);

				// Only the path with a non-null inventory list commits and returns 2.
				if (allPowiProcessed)
				{
					Transaction.commit();
					return 2;
				}
			}
			// Case 2: products that are not garments
			else
			{
				// A non-zero code from the check is returned before any delivery line or the
				// conversion is touched.
				int deleteStatus = checksForPhaseInProductsThatAreNotGarments(productConversionId);
				if (deleteStatus != 0)
					return deleteStatus;

				boolean allSDLProcessed = false;
				Date currentDate = new Date(System.currentTimeMillis());
				// deactivate the phase-in standard delivery lines
				ArrayList<Long> standardDeliveryLineIds = pdProductConversionCPL.getAllPhaseInPLDPsForProductConversion(productConversionId);
				// Phase-in delivery lines are set inactive from today rather than deleted.
				if (standardDeliveryLineIds != null)
				{
					String tableName = "STANDARDDELIVERYLINE";
					String columnName = "DATEINACTIVE";
					for (Long id : standardDeliveryLineIds)
					{
						pdStandardDeliveryLine.updateColumn(tableName, columnName, id.longValue(), currentDate);
					}
					allSDLProcessed = true;
				}

				// case 2 q4: delete product conversion
				pdProductConversion.remove(productConversionId);

				// case 2 q5: check if all sdl was processed
				if (allSDLProcessed)
				{
					// As for garments, only a non-null delivery line list leads to commit and
					// return code 2.
					Transaction.commit();
					return 2;
				}
			}
		}

		return 0;
	}

	public void createWIConversion(WearerInventory wi, SizeDefinition destSize, EmblemTemplate destEmblemTemplate, long newCustomerID, ProductConversion pc_to, WearerEmployment newWE,
			ArrayList newWearerInventories) throws ServerArchipelException
	{

		// Creates the phase-in copy of a wearer inventory for a product conversion and records the
		// link from the old inventory. Failures go to the handler rather than propagating.
		try
		{
			// The price-list entry active today for the new customer leads to the conversion line
			// whose destination gives the finishing method.
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()), newCustomerID, wi.getProduct().getID(), wi.getSizeDefinition()
					.getID(), wi.getFinishingMethod().getID());

			ProductConversionLine pcl = pdProductConversionLine.getProductLineToConvertTo(plpc.getID(), pc_to.getID());
			// The copy gets the destination product, employment and size with every quantity
			// zeroed and today as active date. The caller's emblem template wins over the
			// conversion's.
			WearerInventory wiConv = wi.makeCopy();
			wiConv.setProduct(pc_to.getDestinationProduct());
			wiConv.setWearerEmployment(newWE);
			wiConv.setSizeDefinition(destSize);
			wiConv.setFinishingMethod(pcl.getDestinationPLPC().getFinishingMethod());
			wiConv.setMaxInventory(0);
			wiConv.setMaxFreeOfCharge(0);
			wiConv.setCircInventory(0);
			wiConv.setFreeOfChargerQty(0);
			wiConv.setChangesPerWeek(0);
			wiConv.setReturnedQty(0);
			wiConv.setDateActive(new Date(System.currentTimeMillis()));
			wiConv.setEmblemTemplate(destEmblemTemplate != null ? destEmblemTemplate : pc_to.getDestinationEmblemTemplate());

			long idWICOnv = -1;
			try
			{
				wiConv.setID(pdWearerInventory.create(wiConv));
			} catch (Exception e)
			{
				// On a duplicate, the existing inventory's ID for this employment, product and
				// size goes into idWICOnv and is set on wiConv, which is still added to the
				// result list.
				if (e instanceof UniqueConstrainedException)
				{
					idWICOnv = pdWearerInventory.getWearerInventoryID(newWE.getID(), pc_to.getDestinationProduct().getID(), destSize.getID());
					wiConv.setID(idWICOnv);

				}
			}
			// The copy is added to the caller's list even when creation failed for a reason other
			// than a duplicate.
			newWearerInventories.add(wiConv);

			ProductConversionSize newPcs = null;
			if (pc_to != null)
			{
				ProductConversionSize pcs = pdProductConversionSize.getProductConversionSize(pc_to.getID(), wi.getSizeDefinition().getID());
				// A conversion size is linked only when its destination size equals the
				// inventory's current size. Otherwise null is stored.
				if (pcs != null && pcs.getDestinationSizeDefinition() != null && pcs.getDestinationSizeDefinition().getID() == wi.getSizeDefinition().getID())
					newPcs = pcs;
			}
			PhaseOutWearerInventory phaseOutWearerInventory = new PhaseOutWearerInventory(wi.getID());
			phaseOutWearerInventory.setPhaseInWearerInventory(wiConv);
			phaseOutWearerInventory.setProductConversionSize(newPcs);
			try
			{
				pdPhaseOutWearerInventory.create(phaseOutWearerInventory);
			} catch (Exception e)
			{
				// On a duplicate the existing phase-out record is loaded and pointed at the new
				// copy and conversion size.
				if (e instanceof UniqueConstrainedException)
				{
					pdPhaseOutWearerInventory.load(phaseOutWearerInventory);
					phaseOutWearerInventory.setPhaseInWearerInventory(wiConv);
					phaseOutWearerInventory.setProductConversionSize(newPcs);
					pdPhaseOutWearerInventory.store(phaseOutWearerInventory);

				}
			}
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);

		}
	}

	public Flag getFlagForAutomaticFlagID(long autoFlagID) throws ServerArchipelException
	{
		return pdFlag.getFlagForAutomaticFlagID(autoFlagID);
	}
	
	/**
	 * These sales-order figure getters pass their arguments straight to the work order data access
	 * object with no extra logic.
	 */
	public double getSalesOrderLinesWeight(long woID) throws ServerArchipelException
	{
		return pdWorkOrder.getSalesOrderLinesWeight(woID);
	}
	
	public double getSalesOrderTransportCosts(long woID, long plantID) throws ServerArchipelException
	{
		return pdWorkOrder.getSalesOrderTransportCosts(woID, plantID);
	}
	
	public double getSalesOrderDeliveryTermUnitPrice(long woID, double weight, Date date) throws ServerArchipelException
	{
		return pdWorkOrder.getSalesOrderDeliveryTermUnitPrice(woID, weight, date);
	}
	
	public double getSalesOrderLinesTotalAmount(long woID) throws ServerArchipelException
	{
		return pdWorkOrder.getSalesOrderLinesTotalAmount(woID);
	}
	
	public double getSalesOrderLinesTotalDiscount(long woID) throws ServerArchipelException
	{
		return pdWorkOrder.getSalesOrderLinesTotalDiscount(woID);
	}
	
	public double getSalesOrderLinesEmblemTotalAmount(long woID) throws ServerArchipelException
	{
		return pdWorkOrder.getSalesOrderLinesEmblemTotalAmount(woID);
	}
	
	public double getSalesOrderLinesEmblemTotalDiscount(long woID, long plantID) throws ServerArchipelException
	{
		return pdWorkOrder.getSalesOrderLinesEmblemTotalDiscount(woID, plantID);
	}

	public void putWOLReservationsInBackOrder(WorkOrderLine wol) throws ServerArchipelException {
		// Moves a line's reservations to back order. Reservations and back-order rows are removed
		// first, so regeneration starts clean.
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
		WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);
		WorkOrder wo = wol.getWorkOrder();
		pdWorkOrder.loadInfo(wo);
		pdWorkOrderLine.removeWorkOrderlineReservationsForWOL(wol.getID());
		pdBackOrderWOL.deleteBackOrderWOLForWOL(wol.getID());
		workOrderGenerator.processBackOrderWOlForDirectPO(wo, wol, reserve);
	}

	public void putWOLEmblemReservationsInBackOrder(WorkOrderLineEmblem wole) throws ServerArchipelException {
		// Same for an emblem. If product or size cannot be resolved, the method returns after the
		// deletes, leaving the emblem unreserved.
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
		BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
		reserve.deleteWorkOrderLineEmblemReservation(wole.getID());
		pdBackOrderWOLE.deleteBackOrderWOLEmblemForWOLE(wole.getID());
		WorkOrder workorder = pdWorkOrderLineEmblem.getWorkOrderOriginAndStockRoom(wole.getID());
		ArrayList<StockRoom> stockrooms = reserve.getStockroomsForEmblemProcessing(workorder);
		StockRoom purchaseStockroom = reserve.getPurchaseStockroomForEmblemProcessing(stockrooms);
		Product product = reserve.getProductForEmblemProcessing(wole);
		if (product == null)
			return;
		SizeDefinition size = reserve.getSizeForEmblemProcessing(wole);
		if (size == null)
			return;
		QualityGrade qg = reserve.getQualityGradeForEmblemProcessing();
		// -0 is the int 0, so the lookup passes customer 0 with the flag false.
		StockReservationPerGrade srpg = reserve.getSRGForReservation(purchaseStockroom.getID(), product.getID(),
				size.getID(), false, -0, qg.getID());
		// Back orders are synchronised for the full requested quantity of the emblem.
		backOrderProcessing.synchronizeBackOrderWOLE(false, wole.getID(), srpg, wole.getQtyRequested(), qg);
	}

	/**
	 * To be called whenever the cancelled quantity of a work order line may have
	 * changed.
	 * 
	 * Create a <b>WearerBudgetTransaction</b> entry if the workorder line
	 * quantitycanceled has been changed, adjusting the reserved budget by the
	 * difference in the workorderline values
	 * 
	 * Check Module WEARERGARMENTSBUDGET Check Customer WearerGarmentsBudget Check
	 * workorderline.quantitycanceled
	 * 
	 * @param prevWol
	 * @param wol
	 * @throws ServerArchipelException
	 */
	public void processWearerBudget(WorkOrderLine prevWol, WorkOrderLine wol) throws ServerArchipelException {

		// check if module WEARERGARMENTSBUDGET exists
		boolean hasWearerGarmentBudgetModule = false;
		// A failing module lookup is handled and the flag stays false, so no transaction is
		// written.
		try {
			hasWearerGarmentBudgetModule = AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		// check if wearbudget manageable
		if (hasWearerGarmentBudgetModule && wol.getWorkOrder().getCustomer() != null
				&& wol.getWorkOrder().getCustomer().isWearerGarmentsBudget()) {
			// The order is reloaded so the customer flag and employment are checked against stored
			// values before writing.
			pdWorkOrder.load(wol.getWorkOrder());

			if (wol.getWorkOrder().getCustomer().isWearerGarmentsBudget() && wol.getWorkOrder().getWearerEmployment() != null
					&& prevWol.getQuantityCancelled() != wol.getQuantityCancelled()) {
				Date currentDate = new Date(System.currentTimeMillis());

				// create wearerbudgettransaction
				long[] wearerActBudget = new long[4];
				// The budget query covers today only. A null result counts as budget 0, and the
				// adjustment alone becomes the reserved total.
				wearerActBudget = pdWearerEmployment
						.getWearerActualBudget(wol.getWorkOrder().getWearerEmployment().getID(), currentDate, currentDate);
				WearerBudgetTransaction wbt = new WearerBudgetTransaction();
				wbt.setWearerEmployment(wol.getWorkOrder().getWearerEmployment());
				wbt.setTransactionDate(currentDate);
				wbt.setActualBudget(wearerActBudget != null ? (int) wearerActBudget[1] : 0);
				// Formula :(-1)*Modified_QNC*Product.WearerGarmentsBudgetValue
				wbt.setReservedAdjustment(-1 * (wol.getQuantityCancelled() - prevWol.getQuantityCancelled())
						* wol.getWearerGarmentBudgetValue());
				// New reserved is old reserved plus the adjustment, floored at 0. Example: 2 more
				// cancelled at value 20 gives -40, so 100 becomes 60.
				wbt.setActualReserved(wearerActBudget != null ? (int) wearerActBudget[2] + wbt.getReservedAdjustment()
						: wbt.getReservedAdjustment());
				if (wbt.getActualReserved() < 0) {
					wbt.setActualReserved(0);
				}
				wbt.setOrigin((byte) 7);
				wbt.setWorkWorderNumber(wol.getWorkOrder().getWorkOrderNumber());
				wbt.setProduct(wol.getProduct());
				if (wbt.getReservedAdjustment() != 0) {
					pdWearerBudgetTransaction.create(wbt);
				}
			}
		}
	}

	/**
	 * If the quantity of the workOrderLine is changed, the requested quantity of
	 * its emblems is adjusted accordingly and the emblem reservations are
	 * synchronized.
	 * 
	 * With advanced purchasing, emblems whose back order has already been
	 * processed are skipped.
	 * 
	 * @param previuosWol
	 * @param wol
	 */
	public void updateEmblemsWhenChangingWorkOrderLine(WorkOrderLine previuosWol, WorkOrderLine wol) {
		// Adjusts the requested quantity of a line's emblems by the change in open quantity and
		// resynchronises their reservations. Failures are only logged.
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());

		try {
			// The change is previous open minus new open. Example: 10 ordered and 0 cancelled,
			// then 10 and 4, gives 4. A rise in open quantity gives a negative value.
			int qtyCancelled = previuosWol.getQuantityOrdered() - previuosWol.getQuantityCancelled()
					- wol.getQuantityOrdered() + wol.getQuantityCancelled();
			ArrayList<WorkOrderLineEmblem> workOrderLineEmblems = pdWorkOrderLineEmblem.loadAll(wol.getID());
			for (WorkOrderLineEmblem workOrderLineEmblem : workOrderLineEmblems) {
				if (hasModuleAdvancedPurchasing()) {
					BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);

					int emblemProcessedLevel = backOrderProcessing
							.getBackOrderExecutionProcessingLevelForWorkOrderLineEmbl(workOrderLineEmblem.getID());
					// With advanced purchasing, level 1 or 3 emblems are skipped entirely, and
					// level 2 emblems are skipped when the open quantity rose.
					if (emblemProcessedLevel == 1
							|| emblemProcessedLevel == 3) {
						continue;
					} else if (emblemProcessedLevel == 2
							&& qtyCancelled < 0) {
						continue;
					}
				}

				if (qtyCancelled != 0) {
					int qtyToCancel = qtyCancelled;
					int qtyRequested = workOrderLineEmblem.getQtyRequested();
					// When the emblem quantity is a whole multiple of the previous open quantity,
					// the change is scaled. Example: 20 emblems, previous open 10, change 4
					// cancels 8. Otherwise 15 emblems lose 4. A previous open quantity of 0 makes
					// the modulo throw, and that is logged.
					int rest = qtyRequested
							% (previuosWol.getQuantityOrdered() - previuosWol.getQuantityCancelled());

					if (rest == 0) {
						int result = qtyRequested
								/ (previuosWol.getQuantityOrdered() - previuosWol.getQuantityCancelled());
						qtyToCancel = qtyCancelled * result;
					}

					workOrderLineEmblem.setQtyRequested(qtyRequested - qtyToCancel);
					pdWorkOrderLineEmblem.store(workOrderLineEmblem);
				}
				// Reservations are resynchronised for every emblem not skipped, even when its
				// quantity did not change.
				reserve.syncronizeEmblemReservations(workOrderLineEmblem);
			}
		} catch (Exception exception) {
			ExceptionHandlerServer
					.addToLogOnly("An exception has occurred: " + exception.getMessage());
		}
	}

	public void cancelPurchaseOrderLine(QualityGrade gradeNew, PurchaseOrderHeader po, PurchaseOrderLine line)
			throws ServerArchipelException {
		// The remaining open quantity is what gets cancelled. Example: 10 ordered with 2 cancelled
		// gives 8, and the direct-issue part is at most the ordered direct-issue quantity.
		int cancelledQty = line.getQuantityOrdered() - line.getQuantityCancelled();
		int cancelledDirectIssueQty = Math.min(cancelledQty, line.getQuantityOrderedDirrectIssue());

		// The caller's grade is used unless the order is type 1 and the line has its own grade.
		long gradeID = gradeNew.getID();
		if (po.getPurchaseorderType() == 1 && line.getQualityGrade() != null)
			gradeID = line.getQualityGrade().getID();
		StockReservationPerGrade srg = pdStockReservationPerGrade.getStockReservationPerGrade(
				po.getStockRoom().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(),
				po.getCustomer() != null, po.getCustomer() == null ? -1 : po.getCustomer().getID(), gradeID);

		if (srg != null) {
			if (line.isUniqueitem()) {
				// Counters are floored at 0, as in cancelPurchaseOrdersFromWO.
				srg.setQtyUniqueOrdered(Math.max(srg.getQtyUniqueOrdered() - cancelledQty, 0));
				srg.setQtyUniqueOrderedDirectIssue(
						Math.max(srg.getQtyUniqueOrderedDirectIssue() - cancelledDirectIssueQty, 0));
			} else {
				srg.setQtyNonUniqueOrdered(Math.max(srg.getQtyNonUniqueOrdered() - cancelledQty, 0));
				srg.setQtyNonUniqueOrderedDirectIssue(
						Math.max(srg.getQtyNonUniqueOrderedDirectIssue() - cancelledDirectIssueQty, 0));
			}
			pdStockReservationPerGrade.store(srg);
		}
		// The line ends fully cancelled: cancelled equals ordered.
		line.setQuantityCancelled(line.getQuantityOrdered());
		pdPurchaseOrderLine.store(line);

		if (hasModuleAdvancedPurchasing()) {
			PurchaseOrderProcessing purchaseOrderProcessing = Main.getBean(PurchaseOrderProcessing.class);

			purchaseOrderProcessing.cancelAllPurchaseOrderLineDetails(line);
		}
	}

	public WorkOrder getWorkOrderByNrForShipping(long workOrderNumber) throws ServerArchipelException {
		// Returns null for an unknown number. Otherwise the depot of the route is loaded if
		// present.
		WorkOrder workOrder = pdWorkOrder.getWorkOrderByNumber(workOrderNumber);
		if (workOrder == null)
			return null;

		if (workOrder.getRoute() != null && workOrder.getRoute().getDepot() != null)
			pdDepot.loadInfo(workOrder.getRoute().getDepot());

		// Except for origin 6, line quantities are replaced in memory by the count of unique items
		// for outscan shipping, with cancelled set to 0. Nothing is stored.
		if (workOrder.getOrigin() != 6) {
			for (WorkOrderLine wol : workOrder.getAllWorkOrderLines()) {
				wol.setQuantityOrdered(pdUniqueItem.getNumberOfUiForOutscanStockroomShippingPerWOL(workOrder.getID(), wol.getID()));
				wol.setQuantityCancelled(0);
			}
		}
		return workOrder;
	}

	public boolean hasAdvancedPurchasing() {
		// Unlike hasModuleAdvancedPurchasing, this checks the module for the session plant's code
		// and logs lookup failures.
		boolean hasADVANCEDPURCHASING = false;
		try {
			hasADVANCEDPURCHASING = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit() .getPlant().getCode(), "ADVANCEDPURCHASING");
		} catch (Exception ex) {
			hasADVANCEDPURCHASING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return hasADVANCEDPURCHASING;
	}

	public void updateEDIPurchasingOrderHeaderAndLines(ArrayList<PurchaseOrderHeader> ordersByEDI, boolean isResend)
			throws ServerArchipelException {
		// One update call per header. The isResend argument is not passed on.
		for (PurchaseOrderHeader poh : ordersByEDI) {
			pdPurchaseOrderHeader.updateEDIPurchasingOrderHeaderAndLines(poh.getID());
		}
	}

	public void updatePurchaseOrdersHeaderStatus(CallbackObject pl, ArrayList<PurchaseOrderHeader> ordersToUpdateStatus,
			boolean isResend) throws ServerArchipelException {
		// Wraps the callback in a progress proxy and runs the shared status update.
		updatePurchaseOrdersHeaderStatus(ordersToUpdateStatus, isResend, new ProxyCallbackProgressListener(pl));
	}

	public ArrayList<DTOSupplierOrderingTerm> getSupplierOrderingTermsForPurchaseRequisition(long stockroomID,
			long supplierID, int termsLevel) throws ServerArchipelException {
		// Loads ordering terms at model, product or product-size level and fills each entry with
		// laundry codes, a default price and volume pricing details.
		IPurchaseRequisitionPriceFinder priceFinder = PurchaseRequisitionPriceFinderFactory.getPriceFinder();
		ArrayList<DTOSupplierOrderingTerm> dtoOrderingTerms = null;
		// 1 = supplier model, 2 = supplier product, 3 = supplier product size
		switch (termsLevel) {
		case 1:
			dtoOrderingTerms = pdAggSupplierOrderingTerms
					.getSupplierModelOrderingTermsForPurchaseRequisition(stockroomID, supplierID);
			break;
		case 2:
			dtoOrderingTerms = pdAggSupplierOrderingTerms
					.getSupplierProductOrderingTermsForPurchaseRequisition(stockroomID, supplierID);
			break;
		case 3:
			dtoOrderingTerms = pdAggSupplierOrderingTerms
					.getSupplierProductSizeOrderingTermsForPurchaseRequisition(stockroomID, supplierID);
			break;
		default:
			break;
		}
		// The per-entry ID matches the terms level, so default and volume prices are looked up at
		// the same level.
		for (DTOSupplierOrderingTerm dto : dtoOrderingTerms) {
			dto.setLaundryProductCodes(pdPurchaseRequisition.getLaundryProductCodesForAggregatePREQ(stockroomID,
					dto.getAggSupplierOrderingTermsID()));
			long id = -1;
			switch (termsLevel) {
			case 1:
				id = dto.getSupplierModelID();
				break;
			case 2:
				id = dto.getSupplierProductID();
				break;
			case 3:
				id = dto.getSupplierProductSizeID();
				break;
			default:
				break;
			}
			priceFinder.fillDefaultPrice(dto, termsLevel, id);
			dto.setVolumePriceDefined(pdAggSupplierPriceTerms
					.isVolumePriceDefinedForPurchaseRequisition(dto.getAggSupplierPriceTermLevel(), id));
			// ADVPURCHPRICETERMSPRIO is read on every pass. Non-zero, with volume prices defined,
			// sets recalculation 0 for price level 3 and 2 otherwise, and prices from the
			// aggregated requisition quantity.
			boolean fillAggDeliveryTermPrice = AppServer
					.getIntSettingValue("ADVPURCHPRICETERMSPRIO") != 0;
			if (dto.isVolumePriceDefined() && fillAggDeliveryTermPrice) {
				dto.setRecalcNeeded(dto.getAggSupplierPriceTermLevel() == 3
						? 0
						: 2);
				int aggregateQtySum = pdPurchaseRequisition.getAggregatedPurchaseRequisitionQty(dto, false);
				priceFinder.fillPrice(dto, aggregateQtySum);
			}
		}
		return dtoOrderingTerms;
	}

	/**
	 * Set locker fields and create
	 *
	 * @param locker                        Locker
	 * @param t                             Bank
	 * @param paddingLength                 Padding
	 * @param lockerCode                    Locker Code
	 * @param customerID                    Customer ID
	 * @param deliveryPointID               Delivery Point ID
	 * @param numberOfLockersCreated        Number of Lockers created
	 *
	 * @return int numberOfLockersCreated Number of Lockers created
	 */

	private int setLockerFieldsAndCreate(Locker locker, Object t, int paddingLength, int lockerCode, long customerID,
			long deliveryPointID, int numberOfLockersCreated) {
		// The bank is the text form of the list element. An empty string is used when no banks
		// were given.
		locker.setBank(String.valueOf(t));
		String padding = "";
		// Zero padding is applied only when the code fits within the length. Example: length 4 and
		// code 7 give "0007", while code 12345 stays "12345".
		if (paddingLength >= String.valueOf(lockerCode).length()) {
			int paddingLengthForCurrentLocker = paddingLength - String.valueOf(lockerCode).length();
			// The char array starts as NUL characters, and replacing them with '0' gives a string
			// of the required number of zeros.
			padding = paddingLength > 0 ? new String(new char[paddingLengthForCurrentLocker]).replace('\0', '0') : "";
		}
		locker.setLocker(String.valueOf(padding + lockerCode));
		locker.setCustomer(new Customer(customerID));
		locker.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
		// A failed create, for example an existing locker, is logged and leaves the count
		// unchanged.
		try {
			pdLocker.create(locker);
			numberOfLockersCreated++;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Locker is not created again, already exists");
		}

		return numberOfLockersCreated;
	}

	public int addMultipleLockers(long customerID, long deliveryPointID, String bankStartCode, long numberOfBanks,
			String lockerStartCode, long numberOfLockers, boolean skipIOU, int paddingLength) throws ServerArchipelException {
		

		// Creates lockers for every combination of bank and locker code. It returns the number
		// actually created.
		List bankLists = new ArrayList<>();
		int numberOfLockersCreated = 0;
		try {
			// A numeric bank start gives consecutive numbers. Example: "5" with 3 banks gives 5,
			// 6, 7. Non-numeric starts use the consecutive-string helper with the skipIOU option.
			int bankStart = Integer.parseInt(bankStartCode);
			bankLists.addAll(IntStream.range(bankStart, (int) (bankStart + numberOfBanks)).mapToObj(i -> i)
					.collect(Collectors.toList()));
		} catch (NumberFormatException ne) {
			int i = 1;
			ABSUtil.constructListOfConsecutiveString(bankStartCode, numberOfBanks, skipIOU, bankLists, i);
		}
		// The locker start must be numeric. A non-numeric value raises NumberFormatException to
		// the caller.
		int lockerStart = Integer.parseInt(lockerStartCode);
		if (bankLists.size() > 0) {
			for (Object t : bankLists) {
				// Each bank gets locker codes from the start upward. Example: 2 banks with 3
				// lockers make 6 attempts.
				for (int lockerCode = lockerStart; lockerCode < lockerStart + numberOfLockers; lockerCode++) {
					Locker locker = new Locker();
					numberOfLockersCreated = setLockerFieldsAndCreate(locker, t, paddingLength, lockerCode, customerID,
							deliveryPointID, numberOfLockersCreated);
				}
			}
		} else {
			// With no banks, lockers are created with an empty bank.
			for (int lockerCode = lockerStart; lockerCode < lockerStart + numberOfLockers; lockerCode++) {
				Locker locker = new Locker();
				numberOfLockersCreated = setLockerFieldsAndCreate(locker, "", paddingLength, lockerCode, customerID,
						deliveryPointID, numberOfLockersCreated);
			}
		}
		return numberOfLockersCreated;

	}

	public boolean existBankLockers(long customerID, long deliveryPointID, List<String> bankAndLockerList) throws ServerArchipelException {
		// Reports whether any requested bank-and-locker key already exists for the customer and
		// delivery point.
		boolean existBankLockersRecords = false;
		ArrayList<Locker> banksLockersList = new ArrayList<>();
		try {
			// If the load fails and the handler returns, the list stays empty and the result is
			// false.
			banksLockersList = pdLocker.getAllLockersForDeliveryPointAndCustomer(customerID, deliveryPointID);

		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);

		}
		// Keys join bank and locker code, or use the locker code alone when the bank is null.
		// Example: bank "A" with locker "01" gives "A01".
		List<String> retrievedList = banksLockersList.stream().flatMap(locker -> Stream.of(locker.getBank() == null ? locker.getLocker() : locker.getBank() + locker.getLocker())).collect(Collectors.toList());

		existBankLockersRecords = !Collections.disjoint(bankAndLockerList,retrievedList);
		
		
		return existBankLockersRecords;
	}

	public List<DTOWorkOrderLineApproval> getCollectionForApproval(SelectionCriteria conditions, boolean loadAvailableQty)
    	throws ServerArchipelException {
		// Loads lines awaiting approval and adds pickable quantities computed with and without
		// modifications.
		long preferredStockroom = 0;
		SelectionCriteria.ConditionObject co = conditions.getConditionForField("processingstockroom_id"); 
		if (co != null) {
			// The processing stockroom condition, when present, is the preferred stockroom. Its
			// value is expected to be a Long.
			preferredStockroom = (Long)co.value;
		}
		
		List<DTOWorkOrderLineApproval> collectionForApproval = pdWorkOrderLine.getCollectionForApproval(conditions, loadAvailableQty);
		
		for (DTOWorkOrderLineApproval wo : collectionForApproval) {
			long customerID = -1;
			long relatedCustomerID = -1;
			// A customer-related ID is found only for lines with a customer. Without one, the
			// lookups use -1.
			if (wo.getCustomerId() > 0){
				customerID = wo.getCustomerId();
				Customer cust = new Customer(wo.getCustomerId());
				cust.setCommonCustomer(new Customer(wo.getCommonCustomerId()));
				cust.setOtherCustomer(new Customer(wo.getOtherCustomerId()));
				
				relatedCustomerID = customerService.getWOCustomerRelatedID(cust, wo.getProductID(), wo.getSizeID(), wo.getProductFinishingMethodId());
			}
			
			boolean custRelated = (relatedCustomerID > 0);
			boolean customerOwned = wo.getCustomerOwned().equals("Y");
			boolean woForWearers = wo.getWearerEmploymentLinkId() > 0;
			boolean onlyNonUnique = !wo.isWolCodeUniquely(); // if the code has been used on this wol, then we must get also unique
			try {
				boolean includeModifications = true;
				long qtyPickableTotal = stockRoomService.getQuantityPickableForWOL(wo.getWolID(),  customerID, customerOwned, wo.getProductID(), wo.getSizeID(),
						wo.getQualityGradePriority(),
						onlyNonUnique,
						includeModifications,
						relatedCustomerID,
						custRelated,
						preferredStockroom,
						wo.getOrigin(),
						woForWearers);
				
				long qtyPickableNoModifications = stockRoomService.getQuantityPickableForWOL(wo.getWolID(),  customerID, customerOwned, wo.getProductID(), wo.getSizeID(),
						wo.getQualityGradePriority(),
						onlyNonUnique,
						!includeModifications,
						relatedCustomerID,
						custRelated,
						preferredStockroom,
						wo.getOrigin(),
						woForWearers);
	
				// Pickable is the total floored at 0, and the modification part is total minus the
				// figure without modifications. Example: 7 and 5 give 7 and 2.
				wo.setPickableQty((int)(qtyPickableTotal > 0 ? qtyPickableTotal : 0));
				wo.setPickableQtyWithModifications((int)(qtyPickableTotal - qtyPickableNoModifications));
			}catch( ServerArchipelException e ) {
				ExceptionHandlerServer.handle(e);
			} 
		}
		return collectionForApproval;
	}

	public void updateWearerLite(Wearer wearer)
	throws ServerArchipelException {
		pdWearer.storeInfo(wearer);
	}

	public void updateWearerProfile(MUAWearerProfile wearerProfile)
	throws ServerArchipelException {
		pdMUAWearerProfile.storeInfo(wearerProfile);
	}

	public void updateWearerFunctionPrices(ProxyCallbackProgressListener proxyPL, long customerId, long wearerFunctionId, ArrayList<DefaultWearerPrice> al) throws ServerArchipelException {
		// Sets the default function prices on every employment of the function and customer. A
		// price with the same start date is updated, otherwise a new one is created.
		SimpleDateFormat sdf= new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		sdf.format( Calendar.getInstance().getTime() );
		// A null list means no rows changed, and nothing is done.
		if (al == null)
			return; // no rows changed
		try {
			ArrayList<WearerEmployment> alWearerEmployments = pdWearerEmployment.getWearerEmploymentsForWearerFunction(wearerFunctionId, customerId);
			for (WearerEmployment we : alWearerEmployments) {
				Wearer wearer = we.getWearer();
				pdWearer.loadInfo(wearer);
				
				proxyPL.setMessage(getResourceBundle().getString("lmsgWearer") + ' ' + wearer.getWearerNumber() + ' ' + wearer.getFullName());
				for (DefaultWearerPrice dwp : al) {
					WearerEmpPrice wearerempprice = pdWearerEmpPrice.getWearerEmpPrice(we.getID(), dwp.getStartDate());
					if (wearerempprice != null) { // then is modified at same date
						proxyPL.setMessage( getResourceBundle().getString("lmsgUpdatePrice") + ' ' + wearerempprice.getPrice() + ' ' + getResourceBundle().getString("lmsgWith") + ' ' + dwp.getPrice());
						wearerempprice.setPrice( dwp.getPrice() );
						pdWearerEmpPrice.store(wearerempprice);
					} else {
						proxyPL.setMessage( getResourceBundle().getString("lmsgCreateWePrice") + ' ' + dwp.getPrice());
						wearerempprice = new WearerEmpPrice();
						wearerempprice.setWearerEmployment(we);
						wearerempprice.setStartDate(dwp.getStartDate());
						wearerempprice.setPrice(dwp.getPrice());
						pdWearerEmpPrice.create(wearerempprice);
					}
				}
			}	
		}catch( ProcessCancelledException pce ) {
			Transaction.rollback();
		} catch (Exception e) {
			Transaction.rollback();
			proxyPL.setErrorMessage( getResourceBundle().getString("lmsgUpdateFunctionPrices") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
	}

	public void updateStandardInventoryPrices(ProxyCallbackProgressListener proxyPL, long customerId, long wearerFunctionId, long productId, long fmId, ArrayList<DefaultWearerInvPrice> al) throws ServerArchipelException {
		// Does the same for standard inventory prices, per wearer inventory of the function,
		// product and finishing method.
		SimpleDateFormat sdf= new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		sdf.format( Calendar.getInstance().getTime() );
		if (al == null)
			return; // no rows changed
		try {
			ArrayList<WearerInventory> alWearerInventories = pdWearerInventory.getWearerInventoriesForPriceUpdate(customerId, wearerFunctionId, productId, fmId);
			for (WearerInventory wi : alWearerInventories) {
				Wearer wearer = wi.getWearerEmployment().getWearer();
				pdWearer.loadInfo(wearer);
				
				proxyPL.setMessage(getResourceBundle().getString("lmsgWearer") + ' ' + wearer.getWearerNumber() + ' ' + wearer.getFullName());
				for (DefaultWearerInvPrice dwip : al) {
					WearerInvPrice wearerinvprice = pdWearerInvPrice.getWearerInvPrice(wi.getID(), dwip.getStartDate());
					if (wearerinvprice != null) { // then is modified at same date
						proxyPL.setMessage( getResourceBundle().getString("lmsgUpdatePrice") + ' ' + wearerinvprice.getPrice() + ' ' + getResourceBundle().getString("lmsgWith") + ' ' + dwip.getPrice());
						wearerinvprice.setPrice( dwip.getPrice() );
						pdWearerInvPrice.store(wearerinvprice);
					} else {
						proxyPL.setMessage( getResourceBundle().getString("lmsgCreateWePrice") + ' ' + dwip.getPrice());
						wearerinvprice = new WearerInvPrice();
						wearerinvprice.setWearerInventory(wi);
						wearerinvprice.setStartDate(dwip.getStartDate());
						wearerinvprice.setPrice(dwip.getPrice());
						pdWearerInvPrice.create(wearerinvprice);
					}
				}
			}	
		}catch( ProcessCancelledException pce ) {
			Transaction.rollback();
		} catch (Exception e) {
			Transaction.rollback();
			proxyPL.setErrorMessage( getResourceBundle().getString("lmsgUpdateFunctionPrices") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
	}

	public ArrayList<WorkOrder> getInvalidWoForRecalculation(ArrayList<WorkOrder> woList) throws ServerArchipelException
	{
		// Loads the lines of each order. An order is invalid when any of its lines fails
		// validation.
		ArrayList<WorkOrder> invalidWo = new ArrayList<WorkOrder>();
		for(WorkOrder workOrder:woList){
			workOrder.setAllWorkOrderLines(pdWorkOrderLine.loadAll(workOrder.getID()));
			if(!validateWOForRecalc(workOrder.getAllWorkOrderLines()))
				invalidWo.add(workOrder);
		}

		return invalidWo;
	}

	private  boolean validateWOForRecalc(ArrayList<WorkOrderLine> allWorkOrderLines) throws ServerArchipelException
	{
		// The first invalid line ends the check. An empty line list counts as valid.
		for(WorkOrderLine workOrderLine:allWorkOrderLines){
			if(!validateWOLForRecalc(workOrderLine.getID()))
				return false;
		}
		return true;
	}

	
	private boolean validateWOLForRecalc(long workorderLineID) throws ServerArchipelException
	{
		// Lines without a back order are valid. Those with one are valid only when linked neither
		// to a purchase order line nor to a purchase requisition.
		BackOrderWOL bol = pdBackOrderWOL.getBackOrderWOL(workorderLineID);
		if(bol == null)
		{
			return true;
		}

		boolean exists1 = pdBackOrderPurchaseOrderWOL.existsBackOrderPurchaseOrderWOLForWorkOrderLine(workorderLineID);
		boolean exists2 = pdBackOrderWOL.isBOWOLLinkedToPurchaseRequisition(bol.getID());

		if ((!exists1) && (!exists2)) {
			return true;
		}

		return false;
	}
}
