package obvatia.bl.delivery;

import obvatia.bl.AmountPerDay;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each use its own instance, because the fields below carry state between
 * calls (shortageOverdelivery grows on every call) and the session is captured when the instance
 * is created.
 */
@Service
@Scope(value=ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class PackingNoteGenerator implements MethodObject{
	private Session session = AppServer.getCurrentSession();
	private IPDDistributionPoint pdDistributionPoint;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDPlantProductSettings pdPlantProductSettings;

	private boolean hasFillPercentage;
	private boolean hasRelatedLoanBilling;
	private boolean isCustomerLLG;
	private int shortageOverdelivery;
	private int deliverSoilAbuseQuantity;


	/**
	 * Pairs positive soil-count amounts with delivery variations and creates one rental quantity
	 * adjustment per matched portion. Each side is consumed step by step until either list runs
	 * out.
	 */
	private void computeRentalQuantityAdjustments(PackingNote packNote, PackingNoteLine packNoteLine, ArrayList<DeliveryVariations> processedDelVars, ArrayList<DeliveryVariations> soilCountDelVars,long plpdpID,boolean rentalqtyadjsplitup) throws ServerArchipelException{
		int scIdx = 0, dvIdx = 0, scQty = 0, dvQty = 0;
		int mQty = 0;
		int alReadyProcessedQuantities = 0;
		boolean soilRead = false, dvRead = false;
		DeliveryVariations soilCountDelVar = null, dv = null;
		
		// Negative soil counts are not matched on their own. Their sum is kept in soilnegative and
		// offset against the first positive soil counts read.
		ArrayList<DeliveryVariations> onlyPozitiveDelVars = new ArrayList<DeliveryVariations>();
		int soilnegative = 0;
		
		for(DeliveryVariations delVar : soilCountDelVars){
			if(delVar.getAmount() < 0){
				soilnegative = soilnegative + delVar.getAmount();
				continue;
			}
			onlyPozitiveDelVars.add(delVar);
		}
		
		ArrayList<DeliveryVariations> delVarsForUpdRQA = new ArrayList<DeliveryVariations>();
		for(DeliveryVariations d : processedDelVars){
			// Only variations of origin 1, and negative rent-updating variations that do not add
			// to an existing packing note, can drive an adjustment.
			if(d.getOrigin() == 1 || (d.isUpdateRentQty() && d.getAmount() < 0 && !d.isAddToExistingPN()))
				delVarsForUpdRQA.add(d);
		}
		
		soilCountDelVars = onlyPozitiveDelVars;

		while(scIdx < soilCountDelVars.size() && dvIdx < delVarsForUpdRQA.size()){
			if(!soilRead){
				soilCountDelVar = soilCountDelVars.get(scIdx);
				scQty = soilCountDelVar.getAmount();
				soilRead = true;
				// While a negative remainder is open, the soil quantity becomes that running
				// remainder. For example, negatives of -4 and a soil count of 3 give a remainder
				// of -1.
				if(soilnegative < 0){
					soilnegative += scQty;
					scQty = soilnegative;
				}
				if(!(soilnegative < 0) || (scIdx == soilCountDelVars.size() - 1)){
				} else {
					continue;
				}
			}

			if(!dvRead){
				dv = delVarsForUpdRQA.get(dvIdx);
				// Skips variations that cannot produce an adjustment: those that do not update
				// rent quantity, those without a stored ID, and, with related loan billing,
				// non-negative ones.
				while(     (!dv.isUpdateRentQty() || 
							dv.getID() <= 0 ||
							(hasRelatedLoanBilling && (dv.getAmount() >= 0)) 
				) && dvIdx < delVarsForUpdRQA.size()){
					dvIdx++;
					if(dvIdx < delVarsForUpdRQA.size() && soilCountDelVar.getProduct().getID() == dv.getProduct().getID() && soilCountDelVar.getSizeDefinition().getID() == dv.getSizeDefinition().getID() && soilCountDelVar.getFinishingMethod().getID() == dv.getFinishingMethod().getID())
						dv = delVarsForUpdRQA.get(dvIdx);
				}
				// With no usable variation left, the remaining soil counts produce no adjustments.
				if(dvIdx == delVarsForUpdRQA.size()) return;

				dvRead = true;
				dvQty = dv.getAmount();
			}

			// Takes the smaller portion of the two, because delivery amounts here are negative and
			// soil amounts positive. For example, dvQty -5 and scQty 3 give mQty -3. The soil
			// count is then used up and the variation keeps -2.
			if(dvQty >= -scQty) mQty = dvQty; else mQty = -scQty; 

			boolean dvAdjustmentLLG = isCustomerLLG && dv.getAdjustmentReason() != null && dv.getAdjustmentReason().getInventoryTrigger()== 2;
			createRentalQuantityAdjustment(plpdpID, mQty, dv.getAdjustmentReason(), dv.getReference(), dv.getID(),
											dv.getAdjustmentReason() != null ? dv.getAdjustmentReason().isSampleIssue() : false, 
											dv.getChargeStartDate(), soilCountDelVar.getOrigin() == 3 ? soilCountDelVar.getDeliveryDate() : soilCountDelVar.getSoilCountDate(), packNoteLine, dv.getOrigin(),dvAdjustmentLLG ? packNote.getDeliveryDate() : dv.getDeliveryDate(),dv.getDeliveryDate(),rentalqtyadjsplitup,false,alReadyProcessedQuantities);
			
			// Running total of the quantities passed so far. It is handed on so the loan check in
			// createRentalQuantityAdjustment can account for earlier portions of this same run.
			alReadyProcessedQuantities = alReadyProcessedQuantities + mQty;
			if (mQty == -scQty) {scIdx++; soilRead = false;} else scQty += mQty;
			if (mQty == dvQty) {dvIdx++; dvRead = false;} else dvQty -= mQty;
		}
	}

	/**
	 * Creates an adjustment, or adds to the existing one that getUnique finds. The resulting ID is
	 * always recorded on the packing note line unless quantity is zero.
	 */
	private void createRentalQuantityAdjustment(long plpdpID, int quantity, ReasonCode reasonCode, String reference, long delVarID, boolean sampleItem, Date chargeStartDate, Date soilCountDate, PackingNoteLine packNoteLine, int origin,Date deliveryDate,Date originalDeliveryDate,boolean rentalqtyadjsplitup,boolean phaseInLinenORS,int alReadyProcessedQuantities) throws ServerArchipelException {
		// A zero portion creates no record and adds no ID to the line.
		if(quantity == 0) return;

		boolean dvAdjustmentLLG = isCustomerLLG && reasonCode != null && reasonCode.getInventoryTrigger()==2;
		Date adjustmentDate = null;
		Date currentDate = new Date(System.currentTimeMillis());

		//set the adjustment date:
		//split-up adjustments use today
		//without a charge start date, scanning and LLG adjustments use the delivery date, others the soil count date (or today)
		//otherwise the later of the charge start date and the soil count date (or today)
		if(rentalqtyadjsplitup){
			adjustmentDate = currentDate;
		}else{
		
		if(chargeStartDate == null){
		if(origin == 3 || dvAdjustmentLLG){
			adjustmentDate = deliveryDate;
		}else{
			if(soilCountDate == null)
				adjustmentDate = currentDate;
			else
				adjustmentDate = soilCountDate;
		}
		
		}else{
			if(soilCountDate == null)
				adjustmentDate = ABSUtil.getMaxDateAcceptNull(currentDate, chargeStartDate);
			else
				adjustmentDate = ABSUtil.getMaxDateAcceptNull(soilCountDate, chargeStartDate);
		}
		}
		
		
		RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
		rentalQtyAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdpID));
		// Phase-in adjustments always take the delivery date, overriding the rule above.
		rentalQtyAdjustment.setAdjustmentDate(phaseInLinenORS ? deliveryDate : adjustmentDate);
		rentalQtyAdjustment.setQuantity(quantity);
		rentalQtyAdjustment.setReasonCode(reasonCode);
		rentalQtyAdjustment.setRemark(reference);
		rentalQtyAdjustment.setOrigin(reasonCode != null && reasonCode.getInventoryTrigger() == 3 ? 2 : 0);
		rentalQtyAdjustment.setDeliveryVariation(new DeliveryVariations(delVarID));
		rentalQtyAdjustment.setSampleItem(sampleItem);
		long rqaID = pdRentalQuantityAdjustment.getUnique(rentalQtyAdjustment);
		int totalLoanRQAs = 0;
		
		// For loan adjustments, fetches the loan quantity already held by the customer for this
		// product, size and finishing method. A negative correction below is capped by that
		// quantity.
		if(rentalQtyAdjustment.getOrigin() == 2 ){
			pdProductListPerDistributionPoint.loadInfo(rentalQtyAdjustment.getProductListPerDistributionPoint());
			long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(rentalQtyAdjustment.getProductListPerDistributionPoint().getDistributionPoint().getID());
			totalLoanRQAs = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(
					customerID,
					rentalQtyAdjustment.getProductListPerDistributionPoint().getProduct().getID(),
					rentalQtyAdjustment.getProductListPerDistributionPoint().getSizeDefinition().getID(),
					rentalQtyAdjustment.getProductListPerDistributionPoint().getFinishingMethod().getID(), 
					rentalqtyadjsplitup ? currentDate :ABSUtil.getMaxDateAcceptNull((chargeStartDate != null) ? chargeStartDate : originalDeliveryDate, adjustmentDate),
					rentalQtyAdjustment.getProductListPerDistributionPoint().getDistributionPoint().getID(),
					2,
					false
			);
		}
		
		if(rqaID > 0){
			rentalQtyAdjustment.setID(rqaID);
			pdRentalQuantityAdjustment.loadInfo(rentalQtyAdjustment);
			// an adjustment already exists: add the amount to the existing one
			rentalQtyAdjustment.setDeliveryVariation(new DeliveryVariations(delVarID));
			rentalQtyAdjustment.setRemark(reference);
			
			// a negative loan correction beyond the loan quantity is reduced; the original quantity is appended to the remark
			if(rentalQtyAdjustment.getOrigin() == 2 && rentalQtyAdjustment.getQuantity() < 0 && totalLoanRQAs + rentalQtyAdjustment.getQuantity() - alReadyProcessedQuantities < 0){
					rentalQtyAdjustment.setRemark((rentalQtyAdjustment.getRemark() != null ? rentalQtyAdjustment.getRemark() : "") + ";" + rentalQtyAdjustment.getQuantity()) ;
					rentalQtyAdjustment.setQuantity(rentalQtyAdjustment.getQuantity() + totalLoanRQAs * -1);
			}else{
					rentalQtyAdjustment.setQuantity(quantity + rentalQtyAdjustment.getQuantity());
			}
			
			pdRentalQuantityAdjustment.storeInfo(rentalQtyAdjustment);
		} 
		else{
			// a new negative loan correction is limited to the loan quantity; the original quantity is appended to the remark
			if(totalLoanRQAs != 0){
					if(rentalQtyAdjustment.getOrigin() == 2 && 
						rentalQtyAdjustment.getQuantity() < 0 && 
					totalLoanRQAs + rentalQtyAdjustment.getQuantity() < 0 ){
							rentalQtyAdjustment.setRemark((rentalQtyAdjustment.getRemark() != null ? rentalQtyAdjustment.getRemark() : "") + ";" + rentalQtyAdjustment.getQuantity()) ;
							rentalQtyAdjustment.setQuantity(totalLoanRQAs * -1);
					}

			}
			rqaID = pdRentalQuantityAdjustment.create(rentalQtyAdjustment);
		}

		if(packNoteLine.getRqaIDS() == null)
			packNoteLine.setRqaIDS(new ArrayList<Long>());
		packNoteLine.getRqaIDS().add(rqaID);
	}	
	
	/**
	 * A day in the standard delivery period together with its close status.
	 */
	public static class HelperDay {
		
		public Date date;
		public int closeStatus;
		
		HelperDay(Date date, int closeStatus) {
			this.date = date;
			this.closeStatus = closeStatus;
		}
	}
	
	/**
	 * Sets the line's standard amount and always returns true. Without a delivery scheme the
	 * amount is 0.
	 */
	private boolean calculateStdAmounts(PackingNoteLine packNoteLine, StandardDeliveryLine stdDelHistory, Date deliveryDate, Department department, ArrayList<HelperDay> helperDates, boolean includeHolidayUsageFactor, ProductListPerCustomer plpc) throws ServerArchipelException {
		int totalAmount = 0, dayNo, stdDelAmount;
		
		if(stdDelHistory.getDeliveryScheme()==null){
			packNoteLine.setStandardAmount(0);
			return true;
		}
		
		dayNo = ABSUtil.getABSDayOfWeek(deliveryDate);
		
		// Definition 1 uses only the weekday of the delivery date. Any other definition sums over
		// helperDates.
		if(department.getCustomer().getStandardQtyDefinition() == 1){
			stdDelAmount = getStdAmountPerDay(stdDelHistory.getAllAmounts(), dayNo);
			if(includeHolidayUsageFactor)
				stdDelAmount = (int)ABSUtil.roundUp(stdDelAmount * stdDelHistory.getProductListPerDistrPoint().getHolydayUsageFactor() / (double)100);

			if(stdDelHistory.getProductListPerDistrPoint().getProduct().isOccupancyRelated())
				stdDelAmount = (int)ABSUtil.roundUp(stdDelAmount * department.getOccupancy() / (double)100);
			if(hasFillPercentage){
				// Defaults to 100%. The customer-specific value comes first, then plant settings.
				// A failed plant lookup is only logged and the default stays in force.
				long fillPercentage = 100;
				if(plpc != null && plpc.getSpecificFillPercentage()!= null){
					fillPercentage = plpc.getSpecificFillPercentage();
				}else{
					PlantProductSettings pps = null;
					if(plpc != null) try {
						pps = pdPlantProductSettings.getUnique(session.getCurrentBusinessUnit().getPlant().getID(), plpc.getProduct().getID());
					} catch (Exception ex) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					}
					if(pps != null && pps.getFillPercentage() != null){
						fillPercentage = pps.getFillPercentage();
					}
				}
				stdDelAmount = (int)ABSUtil.roundUp(stdDelAmount * fillPercentage / (double)100);
			}
			
			packNoteLine.setStandardAmount(stdDelAmount);
		}else{	
			
			for(HelperDay hd : helperDates){
				int status = hd.closeStatus;
				stdDelAmount = getStdAmountPerDay(stdDelHistory.getAllAmounts(), ABSUtil.getABSDayOfWeek(hd.date));				
				switch(status){
				// Status 5 counts like a normal day. Statuses without a case keep the full amount.
				case 0: // Normal day
				case 5:
					break;
				case 1: // Day off
					stdDelAmount = 0;
					break;
				case 2: // Special day - use holyday usage factor
					stdDelAmount = (int)ABSUtil.roundUp(stdDelAmount * stdDelHistory.getProductListPerDistrPoint().getHolydayUsageFactor() / (double)100);
					break;
				}
				// The holiday factor is applied to the delivery day itself only when that day has
				// status 0, so it is never applied twice to a special day.
				if(includeHolidayUsageFactor && ABSUtil.compareSQLDates(deliveryDate, hd.date) == 0 && status == 0)
					stdDelAmount = (int)ABSUtil.roundUp(stdDelAmount * stdDelHistory.getProductListPerDistrPoint().getHolydayUsageFactor() / (double)100);
				totalAmount += stdDelAmount;	
			}
			
			// Occupancy is applied once, to the total, and not per day.
			if(stdDelHistory.getProductListPerDistrPoint().getProduct().isOccupancyRelated()) totalAmount = (int)ABSUtil.roundUp(totalAmount * department.getOccupancy() / (double)100);
			packNoteLine.setStandardAmount(totalAmount);
		}

		return true;
	}
	
	/**
	 * Returns the amount of the first entry for the given day number, or 0 when none matches or
	 * the list is null or empty.
	 */
	private int getStdAmountPerDay(ArrayList<AmountPerDay> amountsPerDay, int dayNo){
		AmountPerDay amountPerDay;
		if(amountsPerDay == null || amountsPerDay.isEmpty()) return 0;
		for(Iterator iterator = amountsPerDay.iterator(); iterator.hasNext(); ) {
			amountPerDay = (AmountPerDay)iterator.next();
			if(amountPerDay.getDayNumber() == dayNo) return amountPerDay.getAmount();
		}
		return 0;
	}
	
	@SuppressWarnings("unused")
	private boolean isSDLDelivered(ArrayList<AmountPerDay> amountsPerDay, int dayNo){
		AmountPerDay amountPerDay;
		if(amountsPerDay == null || amountsPerDay.isEmpty()) return false;
		for(Iterator iterator = amountsPerDay.iterator(); iterator.hasNext(); ) {
			amountPerDay = (AmountPerDay)iterator.next();
			if(amountPerDay.getDayNumber() == dayNo) return true;
		}
		return false;
	}
	
	/**
	 * Moves the matching variations out of toProcessDelVars (the caller's list is modified), marks
	 * them processed on this packing note and returns them. The line's replacement and no-charge
	 * quantities are set even when nothing matches.
	 */
	private ArrayList<DeliveryVariations> calculateReplaceShortageRejectedAmount(PackingNote packNote,PackingNoteLine packNoteLine, ArrayList toProcessDelVars,boolean delAmountFixedDelAdjustCirc){
		ArrayList<DeliveryVariations> processedDelVars = new ArrayList<DeliveryVariations>();
		if(toProcessDelVars == null || toProcessDelVars.isEmpty()) return processedDelVars;

		Product product = packNoteLine.getProduct();
		SizeDefinition sizeDefinition = packNoteLine.getSizeDefinition();
		FinishingMethod finishingMethod = packNoteLine.getFinishingMethod();
		
		int replaceAmount = 0, shortageAmount = 0, rejectedAmount = 0,replaceLossAmount = 0;
		DeliveryVariations delVar;

		for(Iterator iterator = toProcessDelVars.iterator(); iterator.hasNext();){
			delVar = (DeliveryVariations)iterator.next();

			if(delVar.getOrigin() == 7 ||
				(delVar.getOrigin() == 1 && (delVar.getSoilCountSubType() == 2 || delVar.getSoilCountSubType() == 3)) ||
				(delAmountFixedDelAdjustCirc && delVar.getOrigin() == 5 && !delVar.isUpdateRentQty())
			){
				// Matching relies on equals of product, size and finishing method, not on IDs.
				if(	delVar.getProduct().equals(product) &&
						delVar.getSizeDefinition().equals(sizeDefinition) &&
						delVar.getFinishingMethod().equals(finishingMethod)){

					//replacements due to department stock loss are counted separately as replace loss
					if(delVar.getOrigin() == 7 && delVar.getSoilCountSubType() == 0){
						replaceAmount = replaceAmount + delVar.getAmount();
					}

					if(delVar.getOrigin() == 7 && delVar.getSoilCountSubType() == 6){
						replaceLossAmount = replaceLossAmount + delVar.getAmount();
					}else if(delVar.getOrigin() == 1 && delVar.getSoilCountSubType() == 2){
						shortageAmount = shortageAmount + delVar.getAmount();
					}else if(delVar.getOrigin() == 1 && delVar.getSoilCountSubType() == 3){
						rejectedAmount = rejectedAmount + delVar.getAmount();
					}else if(delAmountFixedDelAdjustCirc && delVar.getOrigin() == 5 && !delVar.isUpdateRentQty()){
						// Accumulated in a field, so the total carries over across lines processed
						// by this instance.
						shortageOverdelivery = shortageOverdelivery + delVar.getAmount();
					}

					iterator.remove();
					delVar.setPackingNote(packNote);
					delVar.setProcessed(true);
					processedDelVars.add(delVar);
				}
			}
		}

		packNoteLine.setReplacementQty(replaceAmount);
		packNoteLine.setReplacementLossQty(replaceLossAmount);
		packNoteLine.setNoChargePrevShortage(shortageAmount);
		packNoteLine.setNoChargePrevRejected(rejectedAmount);
		// The replacement quantity counts as not delivered only when deliverSoilAbuseQuantity is
		// 2.
		packNoteLine.setReplaceNoDelQty(deliverSoilAbuseQuantity == 2 ? replaceAmount : 0);

		return processedDelVars;
	}

	/**
	 * Sums soil-count variations (origin 1) of subtypes 0, 1 and 7. Returns 0 when the list is
	 * null or empty.
	 */
	private int calculateSoilAmount(ArrayList<DeliveryVariations> processedDelVars) {
		if(processedDelVars == null || processedDelVars.isEmpty()) return 0;
		int soilAmount = 0;

		for(DeliveryVariations delVar : processedDelVars){
			if(delVar.getOrigin() == 1){
				if(	delVar.getSoilCountSubType() == 1 ||
						delVar.getSoilCountSubType() == 0 || 
						delVar.getSoilCountSubType() == 7) {
					soilAmount += delVar.getAmount();
				}
			}
		}

		return soilAmount;
	}
	
	/**
	 * Sums variations whose reason code has inventory trigger 11. Variations without a reason code
	 * are ignored.
	 */
	private int calculateAmountForLoanCorrection(ArrayList<DeliveryVariations> processedDelVars) {
		if(processedDelVars == null || processedDelVars.isEmpty()) return 0;
		int soilAmount = 0;

		for(DeliveryVariations delVar : processedDelVars){
			if(delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11){
				soilAmount += delVar.getAmount();
			}
		}
		return soilAmount;
	}

}
