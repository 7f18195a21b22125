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

@Service
public class GarmentService extends GenericService {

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
	
	
	public QualityGrade getQualityGradeForPriority(int priority) throws ServerArchipelException
    {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("priority", 1, priority, 9);
        ArrayList qualityGrades =  pdQualityGrade.getCollection(sc);
        if (qualityGrades!=null && qualityGrades.size()>0)
        {
            return (QualityGrade)qualityGrades.get(0);
        }
        else
        {
            throw new ServerArchipelException(getResourceBundle().getString("msgQualityGrade1") + " " + priority + " "+ getResourceBundle().getString("msgQualityGrade2") );
        }

    }
      
    /**
     * Cancels a plain work order with no web user, passed on as -1.
     */
    public void updateWorkOrderStatusToCancel(long workOrderID, boolean directIssue) throws ServerArchipelException  {
 
        updateWorkOrderStatusToCancel(workOrderID, directIssue, false, false);
    }


    public void updateWorkOrderStatusToCancel( long workOrderID, boolean directIssue, boolean isMountingOrder, boolean isDismountingOrder) throws ServerArchipelException {
        updateWorkOrderStatusToCancel(workOrderID,directIssue,isMountingOrder,isDismountingOrder,-1);
    }
    
    /**
     * Cancels a work order and releases everything it held: direct-issue and purchase line
     * quantities, replacement charges, wearer budget, back orders, stock reservations and linked
     * purchase orders.
     */
    public void updateWorkOrderStatusToCancel( long workOrderID, boolean directIssue, boolean isMountingOrder, boolean isDismountingOrder, long webUserId ) throws ServerArchipelException {
    	
    	boolean updateDirectIssueQuantities=directIssue;
		boolean hasModuleApparel = false;
		try {
			hasModuleApparel = AppServer.getInstance().hasModule("APPARELINTERFACE");
		} catch (Exception e) {
			hasModuleApparel = false;
		}
    	if(updateDirectIssueQuantities)
    		updateDirectIssueQuantities=(!isMountingOrder && !isDismountingOrder) || isMountingOrder;

		if(updateDirectIssueQuantities)
        {
            // All direct-issue releases below use the grade with priority 1; the method throws if
            // no such grade exists, before any quantity is touched.
            QualityGrade gradeNew = getQualityGradeForPriority(1);

            ArrayList amounts = pdWorkOrder.getCancelAmounts(workOrderID);
            if (amounts!=null)
            {
                ArrayList newUniqueItems = new ArrayList();

                // amounts holds groups of quantity, purchase line ID and passive stock flag
                Iterator it = amounts.iterator();
                while (it.hasNext())
                {
                    // Each group is read as three consecutive entries in this order: Integer
                    // quantity, Long purchase line ID, then a value whose text "Y" means record
                    // passive stock; a list whose length is not a multiple of three fails on the
                    // next cast or next() call.
                    int qty = ((Integer)it.next()).intValue();
                    long purchaseLineID = ((Long)it.next()).longValue();

                    boolean recordPassiveStock = it.next().toString().equals("Y"); 
                    updateDirectIssueQuantitiesForCancelWorkOrder(purchaseLineID, gradeNew.getID(), qty,recordPassiveStock);
                }
            }
        }

        WorkOrder wo = new WorkOrder(workOrderID);
        pdWorkOrder.loadInfo(wo);
        pdReasoncode.loadInfo(wo.getReasonCode());
        //For replacements remove the buyout charges and update the replacement lines
       
        if (wo.getReasonCode()!=null && wo.getReasonCode().getInventoryTrigger() == 6) {
            if (AppServer.getInstance().hasModule("MERCHANDISEBUYOUTCHARGE")) {
                MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
                mbyoProcessing.deleteAllMBYOforReplacementWorkOrder(workOrderID);
            }
            pdWorkOrder.updateReplacementWOLs(wo.getID());
        }

        // Mounting and dismounting orders do not adjust the wearer budget.
        if(!isMountingOrder && !isDismountingOrder)
            createWearerBudgetTransaction(wo);
        // Outstanding purchase line quantities are released only for orders delivered from source
        // 2, and only with the apparel interface module or origin 8.
        if (
				(hasModuleApparel
					||
				 (	wo.getOrigin() == 8 )
				)
				&& wo.getDeliverFrom() == 2L) {
						wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(workOrderID));
						if (wo.getAllWorkOrderLines() != null && wo.getAllWorkOrderLines().size() > 0) {
							Iterator it = wo.getAllWorkOrderLines().iterator();
							WorkOrderLine wol = null;
							int qtyToCancel = 0;
							while (it.hasNext()) {
								wol = (WorkOrderLine) it.next();
								// Outstanding quantity is ordered minus filled minus cancelled,
								// e.g. 10 ordered, 4 filled, 1 cancelled gives 5 to cancel.
								qtyToCancel = wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled();
								if (wol.getPurchaseOrderLine() != null) {
									long externalPurchaseLineID = wol.getPurchaseOrderLine().getID();
									updateQuantityForCancelWorkOrder(externalPurchaseLineID, qtyToCancel,
										wol.getProduct().isRecordPassiveStock());
								}
							}
						}
				}
	
		if (AppServer.getInstance().hasModule("ADVANCEDPURCHASING")) {
			BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
			backOrderProcessing.cancelBackOrderLinesForWorkOrder(wo);
		}
        
        // The status change runs after the line quantities and back orders above are released; the
        // flag passed is true for both mounting and dismounting orders.
        pdWorkOrder.updateWorkOrderStatusToCancel(workOrderID, isMountingOrder ||isDismountingOrder,webUserId);
     
        // Dismounting orders keep their stock reservations per grade.
        if(!isDismountingOrder)
            decreaseStockReservationPerGradeForWorkOrder(workOrderID);
        
        // Purchase orders tied to the work order are cancelled only for origin 8 with a reference
        // number.
        if(wo.getOrigin() == 8 && wo.getReferenceNumber() != null) {
        	cancelPurchaseOrdersFromWO(wo);
        }
  
    }

    /**
     * Returns without writing anything unless the wearer budget module is present, the order has a
     * wearer employment and the wearer's customer uses garment budgets.
     */
    public void createWearerBudgetTransaction(WorkOrder wo) throws ServerArchipelException
    {
        boolean hasWearerGarmentBudgetModule = false;
        try {
            hasWearerGarmentBudgetModule = AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET");
        }
        catch (Exception e) {
            // A failing module check is handled and treated as the module being absent.
            ExceptionHandlerServer.handle(e);
        }
        if(!hasWearerGarmentBudgetModule)  return;

        if(wo.getWearerEmployment() !=null)
        {
            pdWearerEmployment.loadInfo(wo.getWearerEmployment());
            pdWearer.loadInfo(wo.getWearerEmployment().getWearer());
            pdCustomer.loadInfo(wo.getWearerEmployment().getWearer().getCustomer());
            if (!wo.getWearerEmployment().getWearer().getCustomer().isWearerGarmentsBudget())
                return;
        }
        else return;

        Date currentDate=new Date(System.currentTimeMillis()); //today's current date
        // The array is replaced by the next call's result, which may be null; element 1 is the
        // actual budget and element 2 the actual reserved.
        long[] wearerActBudget=new long[4]; //second element is the actual budget, third the actual reserved
        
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
                wbt.setActualBudget(wearerActBudget!=null?(int)wearerActBudget[1]:0);
                // The reservation released is the outstanding quantity times the line's budget
                // value, negated; e.g. 5 outstanding at value 3 gives -15.
                wbt.setReservedAdjustment(-1* (wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled() ) * wol.getWearerGarmentBudgetValue());
                wbt.setActualReserved(wearerActBudget!=null?(int)wearerActBudget[2] + wbt.getReservedAdjustment():wbt.getReservedAdjustment());
                // Reserved budget is clamped at zero, e.g. 10 reserved plus -15 stores 0.
                if (wbt.getActualReserved()<0)wbt.setActualReserved(0);
                // The running reserved total is carried to the next line so each transaction
                // starts from the previous one's result.
                if(wearerActBudget!=null)wearerActBudget[2]=wbt.getActualReserved();
                wbt.setOrigin((byte) 7);
                wbt.setWorkWorderNumber(wo.getWorkOrderNumber());
                wbt.setProduct(wol.getProduct());
                // Lines with nothing outstanding or a zero budget value create no transaction.
                if(wbt.getReservedAdjustment()!=0) pdWearerBudgetTransaction.create(wbt);
            }
        }
    }

    
  

	/**
	 * With work order picking enabled nothing is done here; otherwise grade reservations are
	 * reduced and every emblem reservation of the order is deleted.
	 */
	public void decreaseStockReservationPerGradeForWorkOrder(long workOrderID) throws ServerArchipelException 
	{
		boolean useWorkOrderPicking = AppServer.getBooleanSettingValue("USEWORKORDERPICKING");
		
		if(!useWorkOrderPicking)
		{

			pdWorkOrder.updateStockReservationsPerGradeForCancel(workOrderID);
			
			ArrayList emblems = pdWorkOrderLineEmblem.loadAllWO(workOrderID);
			// Orders without emblems stop after the grade reservation update.
			if (emblems == null || emblems.size() <= 0) return;

			ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
			// Reservations are resolved for the plant of the session's current business unit.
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
     * Only purchase orders whose header status code is "10" are changed; other statuses leave the
     * line untouched.
     */
    public void updateQuantityForCancelWorkOrder(long purchaseLineID, int qty, boolean recordPassiveStock) throws ServerArchipelException
    {
        PurchaseOrderLine line = new PurchaseOrderLine(purchaseLineID);
        pdPurchaseOrderLine.loadInfo(line);
        pdPurchaseOrderHeader.loadInfo(line.getPurchaseOrderHeader());
		pdStatus.loadInfo(line.getPurchaseOrderHeader().getStatus()); 
        String status = line.getPurchaseOrderHeader().getStatus().getCode();
        if(status.equals("10"))
        {
            int qtyCancelled = pdPurchaseOrderLine.updateQuantityCancelledDeliverFromStock(purchaseLineID, qty);
            // The grade reservation is adjusted by the quantity the line update reports as
            // cancelled, which may differ from the quantity asked for.
            if(recordPassiveStock)
            {			    		    
               StockReservationPerGrade srg = (StockReservationPerGrade)pdStockReservationPerGrade.getStockReservationPerGrade(line.getPurchaseOrderHeader().getStockRoom().getID(), 
       				line.getProduct().getID(), line.getSizeDefinition().getID(),false,-1, line.getQualityGrade().getID());
			   if(srg != null)
			       pdStockReservationPerGrade.updateQtyOrdered(srg.getID(),qtyCancelled,line.isUniqueitem());
            }

        
        }
    }

    /**
     * Same status "10" rule as above, but reduces the direct-issue ordered quantity and looks up
     * the reservation per customer when the header has one.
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
            int qtyCancelled = pdPurchaseOrderLine.updateQuantityOrderedDirectIssue(purchaseLineID, qty);
            if(recordPassiveStock)
            {				    
               StockReservationPerGrade srg = (StockReservationPerGrade)pdStockReservationPerGrade.getStockReservationPerGrade(line.getPurchaseOrderHeader().getStockRoom().getID(), 
       		     line.getProduct().getID(), line.getSizeDefinition().getID(),line.getPurchaseOrderHeader().getCustomer()!=null,
                    line.getPurchaseOrderHeader().getCustomer()==null ? -1 : line.getPurchaseOrderHeader().getCustomer().getID(), gradeID);
			   if(srg != null)
					   pdStockReservationPerGrade.updateQtyOrderedDirectIssue(srg.getID(),qtyCancelled, line.isUniqueitem());
            }
        
        }
    }

    /**
     * Cancels the purchase order linked to the work order unless it already has status "50"; any
     * failure is handled here and not thrown to the caller.
     */
    public void cancelPurchaseOrdersFromWO(WorkOrder wo) throws ServerArchipelException {
        try {
	       	long statusID = AppServer.getInstance().getStatusID("PO","50",getSession().getLocale());     		
     		PurchaseOrderHeader po = pdPurchaseOrderHeader.getPOHForStockTransHeader(wo);
     		pdPurchaseOrderHeader.loadInfo(po);
			boolean updatePOStatus = true;
     		if(po.getStatus().getID() != statusID ) {
     			ArrayList lines = pdPurchaseOrderLine.loadAll(po.getID());
     			//cancel the quantities of the PO lines as cancelled on the matching work order lines
     			if(lines != null) {
     				Iterator it2 = lines.iterator();
					int m_cancelled = 0,m_cancelledDirectIssue=0;
     				while(it2.hasNext()) {
     					PurchaseOrderLine line = (PurchaseOrderLine)it2.next();
     					WorkOrderLine wol = pdWorkOrderLine.getWOLForCancelPO(wo.getID(),line.getProduct().getID(), line.getSizeDefinition().getID(),line.isUniqueitem(), line.getQualityGrade().getID());
						StockReservationPerGrade srg;
						// The line first takes the work order line's cancelled quantity, so the
						// comparison below is made against that value.
						line.setQuantityCancelled(wol.getQuantityCancelled());
						// The cancelled amount is the work order line's cancelled quantity, and
						// the direct-issue part is capped by the line's direct-issue ordered
						// quantity, e.g. 6 cancelled with 4 direct-issue gives 4.
						m_cancelled=line.getQuantityOrdered()-wol.getQuantityCancelled()>=0 && wol.getQuantityCancelled()>line.getQuantityCancelled()?wol.getQuantityCancelled():line.getQuantityCancelled();
						m_cancelledDirectIssue=Math.min(m_cancelled,line.getQuantityOrderedDirrectIssue());
						srg = (StockReservationPerGrade)pdStockReservationPerGrade.getStockReservationPerGrade(po.getStockRoom().getID(),line.getProduct().getID(),line.getSizeDefinition().getID(),po.getCustomer()!=null,
								po.getCustomer()==null? -1:po.getCustomer().getID(),line.getQualityGrade().getID());
						if(srg != null)
						{
							if(line.isUniqueitem()) {
								// Reservation counters are reduced but never go below zero.
								srg.setQtyUniqueOrdered(Math.max(srg.getQtyUniqueOrdered() - m_cancelled,0L));
								srg.setQtyUniqueOrderedDirectIssue(Math.max(srg.getQtyUniqueOrderedDirectIssue() - m_cancelledDirectIssue, 0L));
							}
							else {
								srg.setQtyNonUniqueOrdered(Math.max(srg.getQtyNonUniqueOrdered() - m_cancelled,0L));
								srg.setQtyNonUniqueOrderedDirectIssue(Math.max(srg.getQtyNonUniqueOrderedDirectIssue() - m_cancelledDirectIssue, 0L));
							}
							pdStockReservationPerGrade.store(srg);
						}
     					// One work order line with filled quantity keeps the purchase order header
     					// from being cancelled, while its lines are still updated.
     					if (wol.getQuantityFilled() > 0) {//if still wearer order lines link to po then dont cancel the po status
     						updatePOStatus = false;
     					}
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
     				po.setStatus(new Status(statusID));
     				po.setCancelDate(new Date(System.currentTimeMillis()));
     				po.setCancelUser_id(getSession().getSysUserProfile().getID());
     			} 
     			// The header is stored even when its status is kept, so any loaded changes
     			// persist.
     			pdPurchaseOrderHeader.store(po);
     		} 	
		}catch (Exception ex){ ExceptionHandlerServer.handle(ex);
		}
	}
	
}
