package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.product.IPDPackContents;
import obvatia.exceptions.ConfirmMountingOrderException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {
	private IPDQualityGrade pdQualityGrade;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private IPDDeliveryHistory pdDeliveryHistory;
    private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    private IPDPackContents pdPackContents;
    private IPDProductConversionCPL pdProductConversionCPL;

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

        String company = AppServer.getInstance().getCompanyShortName();
        boolean isANG = company != null && CustomerCode.ANG.getCode().equalsIgnoreCase(company);
        short packIndication = 1;
        // Pack products get pack indication 3 and others 1; the indication is part of the lookup
        // key, so packs and single pieces are tracked in separate records.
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
		// The product ID is passed twice, as product and as parent product, and the same value is
		// stored in both fields of a new record below, so the lookup and the new record use the
		// same key.
		DeliveryHistory dh = (DeliveryHistory) pdDeliveryHistory.getUnique(customer.getID(), department.getID(), distribPoint.getID(), 
				pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), deliveryDate, 
				pnl.getPackingNote().getProcessBU().getID(), pnl.getProduct().getID(), packIndication);
		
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
			// The piece weight is set only when a new record is created; later additions keep the
			// first weight. Companies other than ANG always get 0.0.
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
		// Amounts add to whatever the record already holds, so calling this twice for one packing
		// note line counts it twice. The packing note line ID keeps only the last line that was
		// added.
		dh.setAmountOrdered(dh.getAmountOrdered() + pnl.getStandardAmount() + pnl.getVariationAmount());
		dh.setAmountDelivered(dh.getAmountDelivered() + pnl.getDeliveredAmount());
		// Origin 12 leaves the shortage total untouched; for other origins only an underdelivery
		// adds, e.g. to be delivered 10 and delivered 7 adds 3, while delivering 12 of 10 adds
		// nothing, so shortage never decreases here.
		if ( pnlOrigin != 12){
			if (pnl.getDeliveredAmount() < pnl.getToBeDeliveredAmount()){
				dh.setAmountShortage(dh.getAmountShortage() + pnl.getToBeDeliveredAmount() - pnl.getDeliveredAmount());
			} else {
				dh.setAmountShortage(dh.getAmountShortage() + 0L);
			}
		} 
		dh.setAmountStandard(dh.getAmountStandard() + pnl.getStandardAmount());
		dh.setPackingNoteLineID(pnl.getID());
		
		
		// store for an existing record and create for a new one; the choice depends on whether
		// getUnique returned a record.
		if (updateExistingRecord)
			pdDeliveryHistory.store((DeliveryHistory)dh);
		else
			pdDeliveryHistory.create((DeliveryHistory)dh);
    }

    /**
     * This method creates a SalesNote with mounting order informatioin.
     * @param date
     * @param mountingOrder
     * @throws ServerArchipelException
     */
	public void createSalesNoteForConfirmMountingOrder(Date date, WorkOrder mountingOrder)
			throws ServerArchipelException {
		ArrayList linesForSalesNote = pdWorkOrder.getLinesForSalesNoteConfirmMountingOrder(mountingOrder.getID());
		if (logger.isInfoEnabled()) logger.info("SalesNote for workOrderID:" + mountingOrder.getID() +
				", linesForSalesNote size=" + (linesForSalesNote != null ? linesForSalesNote.size() : -1));
		if (linesForSalesNote != null && linesForSalesNote.size()>0){
			String reasonCode = null;
			try {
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
			// A missing setting, a failed lookup or an unknown code all end here with error 7, so
			// the sales note is never created without a reason code.
			if (reasonCodeID <= 0){
				throw new ConfirmMountingOrderException("", "", 7, mountingOrder.getWorkOrderNumber());
			}
			
			if (logger.isInfoEnabled()) logger.info("use ReasonCode code/id: " + reasonCode + "/" + reasonCodeID);
			
			// The returned value is not used.
			AppServer.getIntSettingValue("PICKUPSTREVENATTEMPSTOP");
			
			WorkOrder sn = new WorkOrder();
			// -999 is set as the work order number before creation, and error 2 below reports this
			// value.
			sn.setWorkOrderNumber(-999);
			sn.setMountingOrder(mountingOrder);
			sn.setBusinessUnit(mountingOrder.getBusinessUnit());
			sn.setOrigin(6); // MO sales note 
			sn.setDeliverFrom(2); // mounting order sales note
			if (mountingOrder.getCustomer().isDirectInvSalesNotes())
				sn.setDirectInvoice(true);  // value from customer 
			else 
				sn.setDirectInvoice(AppServer.getBooleanSettingValue("MOSALESNOTEDIRECTINVOICE"));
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
				
				// The PLPC lookup runs only when product, size or finishing method differs from
				// the previous line, so consecutive lines with the same combination share one
				// lookup. Lines that are not grouped only cause extra lookups.
				if ( prevProductID != wol.getProduct().getID() || prevSizeID != wol.getSizeDefinition().getID() ||
					 prevFinMethID != wol.getFinishingMethod().getID() ){
					if (logger.isInfoEnabled()) logger.info("prod/size/finMeth changed look for plpc ");
					// The PLPC that is active today is looked up first and an inactive one only as
					// a fallback; without either, the whole sales note is rejected with error 2
					// before anything is stored.
					plpc = pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()),// actual plpc 
							sn.getCustomer().getID(), wol.getProduct().getID(), 
							wol.getSizeDefinition().getID(),wol.getFinishingMethod().getID());
					if (plpc == null){
						if (logger.isInfoEnabled()) logger.info("active plpc not found, loog for inactive plpc");
						plpc = pdProductListPerCustomer.getProductListPerCustomer(null, // inactive
							sn.getCustomer().getID(), wol.getProduct().getID(), 
							wol.getSizeDefinition().getID(),wol.getFinishingMethod().getID());
					}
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
				snl.setQuantityOrdered(wol.getQuantityOrdered());
				snl.setCompletionDate(mountingOrder.getCompletionDate());
				snl.setSalesItem(wol.isSalesItem());
				snl.setSalesPrice(wol.getSalesPrice());
				snl.setStartService(wol.isStartService());
				snl.setToBeMounted(wol.isToBeMounted());
				snl.setQtyFirstDelivery(wol.getQtyFirstDelivery());
				snl.setQtyMounted(wol.getQtyMounted());
				snl.setRentalQuantityAdjustment(wol.getRentalQuantityAdjustment());
				// The filled quantity is set to the ordered quantity, so every sales note line is
				// fully filled.
				snl.setQuantityFilled(wol.getQuantityOrdered());
				snl.setSalesEmployee1(wol.getSalesEmployee1());
				snl.setSalesEmployee2(wol.getSalesEmployee2());
				sn.getAllWorkOrderLines().add(snl);
			}
			if (logger.isInfoEnabled()) logger.info("create SalesNote and lines");
			// Header and lines are created in one call, and only when at least one line was found;
			// an empty or null list creates nothing and does not raise an error.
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
		if (logger.isInfoEnabled()) logger.info("determine RQA records to update" + 
				(isDismountingOrder ? " for dismounting order" : " for mounting order") + " ID:" + workOrderID);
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

				// For dismounting orders the rental total of a PLPD is checked once its last RQA
				// has been stored, which happens when the next RQA belongs to another PLPD. This
				// relies on the list being grouped by PLPD; otherwise a PLPD would be checked more
				// than once or before all its records are stored.
				if (isDismountingOrder && rqa.getProductListPerDistributionPoint().getID() != prevPlpdID){
					if (prevPlpdID != -1){
						qtyRQAPLPD = pdRentalQuantityAdjustment.getRentalQuantitiesForDismounting(prevPlpdID, mountingDate);
					}
					// On the first record qtyRQAPLPD is still 0 and prevPlpdID is -1, so nothing
					// is checked until a previous PLPD exists.
					if (isDismountingOrder && qtyRQAPLPD < 0){
						ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException("", "", 8);
						cfEx.setDate(rqa.getAdjustmentDate()); 
						throw cfEx;
					}
					prevPlpdID = rqa.getProductListPerDistributionPoint().getID();
				}
				
				wol = pdWorkOrderLine.getWorkOrderLineForRentalQuantityAdjustment(workOrderID, rqa.getID()); 
				if (logger.isInfoEnabled()) logger.info("processing RQA id:" + rqa.getID() + ", isStartService:" + 
						rqa.isStartService() + ", wol ID=" + (wol==null? -1 : wol.getID()));
				
				if (wol != null){
					// Scales the mounted quantity above the first delivery back to a full rental
					// quantity, e.g. mounted 15, first delivery 10 and percentage 50 gives
					// 100*5/50 = 10. Integer division truncates, and a percentage of zero throws
					// ArithmeticException.
					qty = (100 * (wol.getQtyMounted() - wol.getQtyFirstDelivery())) / wol.getProduct().getPercentageFirstDelivery();
				} else {
					qty = 0;
				}
				
				if (rqa.isStartService()){
					rqa.setAdjustmentDate(mountingDate);
				}
				rqa.setQuantity(rqa.getQuantity() + qty);
				rqa.setQuantityFirstDelivery((wol != null ? wol.getQtyMounted() : 0)); // the new qty mounted 
				pdRentalQuantityAdjustment.store(rqa);

				// Only mounting orders move the start date of the standard delivery line;
				// dismounting orders only adjust RQA records.
				if (rqa.isStartService() && !isDismountingOrder){
					if (logger.isInfoEnabled()) logger.info("updateStartDateForConfirmMountingOrder for PLPD id:" 
							+ rqa.getProductListPerDistributionPoint().getID());
					pdStandardDeliveryLine.updateStartDateForConfirmMountingOrder(
							rqa.getProductListPerDistributionPoint().getID(), mountingDate);
				}
			}
			// The loop only checks a PLPD when the next one starts, so the last PLPD is checked
			// here after the loop ends.
			if (isDismountingOrder){
				if (prevPlpdID != -1){
					qtyRQAPLPD = pdRentalQuantityAdjustment.getRentalQuantitiesForDismounting(prevPlpdID, mountingDate);
				}
				if (isDismountingOrder && qtyRQAPLPD < 0){
					ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException("", "", 8);
					// The date is taken from the last RQA processed, which is not necessarily from
					// the PLPD whose total went negative.
					cfEx.setDate(rqa.getAdjustmentDate()); 
					throw cfEx;
				}
			}
		} else {
			// An empty or null RQA list is an error (1), unlike the sales note case.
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
		boolean recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
		
		if (!recordOnSiteInventory) return;
		
		ArrayList woLines = pdWorkOrder.getLinesForUpdatingOnSiteInventory(wo.getID());
		if (woLines == null || woLines.size()==0) return;
		
		Iterator it = woLines.iterator();
		WorkOrderLine wol = null;
		while (it.hasNext()){
			wol = (WorkOrderLine) it.next();
			if (logger.isInfoEnabled()) logger.info("processing WOL id=" + wol.getID() + ", qtyMounted=" + wol.getQtyMounted());
			if (wol.getQtyMounted() > 0){
				if (logger.isInfoEnabled()) logger.info("updateOnSiteInventoryAdjustment for date/custID/dipID/prodId/sizeId/fmID/reference/amount: " +
					mountingDate + "/" + wo.getCustomer().getID() + "/" + wo.getDistributionPoint().getID() + "/" 
					+ wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID() + "/" + wol.getFinishingMethod().getID()
					+ "/" + String.valueOf(wo.getWorkOrderNumber()) + "/" + (-1) * wol.getQtyMounted());
				// The dismounted quantity is booked as a negative adjustment with the work order
				// number as reference; lines with nothing mounted are skipped.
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
						// Every content item of the pack is also reduced, by the mounted quantity
						// times the content amount, e.g. 4 packs of 3 items gives -12.
						pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(mountingDate, 
							wo.getCustomer().getID(), wo.getDistributionPoint().getID(), pc.getProduct().getID(), 
							pc.getSizeDefinition().getID(), pc.getFinishingMethod().getID(), 1,
							String.valueOf(wo.getWorkOrderNumber()), (-1) * wol.getQtyMounted() * pc.getAmount(), false, null);
						
					}
				}
			}
			
			// Processed lines are removed from the list returned by
			// getLinesForUpdatingOnSiteInventory, so when the loop ends that list is empty.
			it.remove();
		}
	}

	/**
	 * Returns 1 when RQA records exist, 4 when SDL amounts exist, and 0 when there are none; the
	 * RQA check comes first, so 1 is returned when both exist.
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
        SelectionCriteria sc = new SelectionCriteria();
        QualityGrade qualityGrade = null;
        ArrayList qualityGrades = null;
        // Selects the grades whose newGarment flag is "Y".
        sc.addCondition("newGarment", 1, "Y", 9);
        qualityGrades = pdQualityGrade.getCollection(sc);

        if (qualityGrades != null && qualityGrades.size() > 0) {
            // Only the first grade marked as new garment is used; no grade at all raises an
            // exception instead of returning null.
            qualityGrade = (QualityGrade) qualityGrades.get(0);
        } else {
            throw new ServerArchipelException(getResourceBundle().getString("msgQualityGradeNotFound"));
        }

        return qualityGrade;
    }

    public long getDefaultNewWearerNumber(long customerID) throws ServerArchipelException {
        return getDefaultNewWearerNumber(customerID, false);
    }
}
