package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

	ABSResourceBundle res;
	
	private IPDCustomer pdCustomer;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDRoute pdRoute;

	// Config Options
	private boolean hasLINENDELIVERYSTABILIZER;
	private boolean hasBM2Excess;
	private boolean hasFixedDeliveryAdjustCirc;
	private boolean hasRelatedLoanBilling;
	private boolean isCustomerLLG;
	private boolean generatePrePackingNotes;
	
	/**
	 * Applies the delivery variations that match this line's product, size and finishing method to
	 * its delivered amount. It removes the variations it consumes from toProcessDelVars and
	 * returns the ones it assigned to packNote.
	 */
	private ArrayList<DeliveryVariations> calculateDeliveredAmount(PackingNote packNote, PackingNoteLine packNoteLine,
			ArrayList<DeliveryVariations> toProcessDelVars, ProductListPerCustomer plpc) throws ServerArchipelException{

		ArrayList<DeliveryVariations> processedDelVars = new ArrayList<>();
		Product product = packNoteLine.getProduct();
		SizeDefinition sizeDefinition = packNoteLine.getSizeDefinition();
		FinishingMethod finishingMethod = packNoteLine.getFinishingMethod();
		boolean delAmountFixedDelAdjustCirc = false;

		if(hasFixedDeliveryAdjustCirc){
				ProductListPerDistributionPoint plpd = pdProductListPerDistributionPoint.getPLPD(packNote.getDistributionPoint().getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID());
				// Only an adjust-circulation flag of exactly 1 turns this on; a missing row leaves
				// it off.
				delAmountFixedDelAdjustCirc = plpd != null ?  plpd.getAdjustCircInventory() == 1 : false;
		}

		if(toProcessDelVars != null && !toProcessDelVars.isEmpty()){
            Collections.sort(toProcessDelVars, new MyAmountDeliveryVariationsComparator(isCustomerLLG));
		}

		int varAmount = 0;
		int manualAmount = 0;
		ReasonCode reasonCode = null;
		String reference = null;
		int loanAmount = 0;
		boolean hasManualDV = false;

		DeliveryVariations delVar = null;
		boolean found = false;
		Iterator it = null;
		if(toProcessDelVars != null && toProcessDelVars.size() != 0 ){
			it = toProcessDelVars.iterator();
			while(it.hasNext() && !found){
				delVar = (DeliveryVariations)it.next();
				if( delVar.getOrigin() != 7){
					found = delVar.getProduct().equals(product) 
							&& delVar.getSizeDefinition().equals(sizeDefinition)
							&& delVar.getFinishingMethod().equals(finishingMethod);
				}
			}
		}
		// With no matching variation, the standard amount is delivered and nothing is consumed.
		if( !found ){
			packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount());
			return processedDelVars;
		}
		
		int stockCountQty = 0;
		int normStockLevel = 0;
		int prevDeliveredQty = 0;
		int prevStandardQty = 0;
		
		boolean customerFreeOfCharge = plpc != null ? pdCustomer.isCustomerReturnCleanPerPLPC(plpc.getID()) : false;
		// only process first
		boolean fixedAmount = delVar.isFixedAmount();
		if( fixedAmount ){
			// A fixed variation replaces the standard amount, so the delivered amount becomes
			// varAmount alone.
			packNoteLine.setStandardAmount(0);
		}
		boolean toBeSold = delVar.getReasonCode() == null ? false : delVar.getReasonCode().getInventoryTrigger() == 9;

		// Removes the first matching variation from the caller's list, so later calls for other
		// lines never see it again; the loop below also removes each variation it consumes.
		it.remove();
		int[] prevAmounts = new int[2];
		Date prevLinenOrderingMethodDate = null;
		// --CLEAN TOPIC Adjustment calculation and reasoncode check
		if( 	hasLINENDELIVERYSTABILIZER
				&& 	packNote.getCustomer().getLinenOrderingMethod() == 1
				&&	!delVar.isFixedAmount()
				&& delVar.getStockCountDate() != null){

			prevAmounts = pdPackingNoteLine.computePrevStdAndNormAmounts(packNote.getDistributionPoint().getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID(), delVar.getStockCountDate());
			if( prevAmounts == null){
				prevAmounts = new int[2];
			}
			prevLinenOrderingMethodDate = delVar.getStockCountDate();

			// A reason code is kept only when this variation makes the total negative and is below
			// the running amount. On the first variation varAmount is still 0, so this means a
			// negative amount.
			if( delVar.getReasonCode() != null
					&& delVar.getAmount() + varAmount < 0
					&& delVar.getAmount() < varAmount){
				reasonCode = delVar.getReasonCode();
				reference = delVar.getReference();
			}
			prevStandardQty = prevAmounts[0];
			prevDeliveredQty = prevAmounts[1];

			if( prevStandardQty != 0 && prevDeliveredQty != 0 ){
				// Same correction as in the loop: the gap between the previous standard and
				// delivered amounts is added only when both are non-zero.
				varAmount = varAmount + delVar.getAmount() + prevStandardQty - prevDeliveredQty;
			}else{
				varAmount += delVar.getAmount();
			}
			stockCountQty += delVar.getStockCountQty();
			normStockLevel = delVar.getNormStockLevel();
		// --CLEAN TOPIC Adjustment calculation
		}else{
			if( delVar.getReasonCode() != null
					&& delVar.getAmount() + varAmount < 0
					&& delVar.getAmount() < varAmount){
				reasonCode = delVar.getReasonCode();
				reference = delVar.getReference();
			}
			// Plain assignment is fine because this is the first variation and varAmount is still
			// 0.
			varAmount = delVar.getAmount();
			
			if( hasBM2Excess && delVar.getAmount() > 0 && plpc != null && plpc.getChargeExcess() != 0 
					&& (
							(delVar.getReasonCode() != null && delVar.getReasonCode().isExcludeExcessCharge())
							|| (delVar.getOrigin() == 1 && delVar.getSoilCountSubType() == 5 && customerFreeOfCharge)
							)
					){
				packNoteLine.setDeliveredExclExcessQty(packNoteLine.getDeliveredExclExcessQty() + delVar.getAmount());
			}
			if( delVar.getOrigin() == 1 && delVar.getSoilCountSubType() == 4 ){
				packNoteLine.setHeavySoilQty(packNoteLine.getHeavySoilQty() + delVar.getAmount());
			}
			if( delVar.getOrigin() == 3 && delVar.getAmount() > 0 && ((delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() != 11 ) || delVar.getReasonCode() == null ) ){
				manualAmount += delVar.getAmount();
				hasManualDV = true;
			}
			if( delVar.getOrigin() == 3 && delVar.getAmount() != 0 && delVar.getReasonCode() != null && (delVar.getReasonCode().getInventoryTrigger() == 3 || delVar.getReasonCode().getInventoryTrigger() != 11) ){
				loanAmount += delVar.getAmount();
				packNoteLine.setExtraDelivery(loanAmount);
			}
		}
		packNoteLine.setReasonCode(reasonCode);
		packNoteLine.setReference(reference);
		
		delVar.setPackingNote(packNote);
		delVar.setProcessed(true);

		processedDelVars.add(delVar);

		int amount = -1;
		boolean finish = false;
		// Fixed lines ignore the standard amount, which was set to 0 above; otherwise the
		// variation is added to it.
		amount = fixedAmount ? varAmount : varAmount + packNoteLine.getStandardAmount();
		// Walks on from the first match and stops at the first variation for another product, size
		// or finishing method. The list sorted above is expected to keep variations for one line
		// next to each other. The loop also stops once the running amount reaches zero or below.
		while( it.hasNext() && !finish && (amount > 0) ){
			delVar = (DeliveryVariations)it.next();
			if( delVar.getProduct().equals(product) 
					&& delVar.getSizeDefinition().equals(sizeDefinition)
					&& delVar.getFinishingMethod().equals(finishingMethod)){

				if( delVar.getOrigin() == 7 ){
					// Origin 7 variations are skipped but not removed, so they stay in the
					// caller's list unprocessed.
					continue;
				}
				// fixed amounts of other origins are only marked processed and stored
				if( (delVar.isFixedAmount() && delVar.getOrigin() != 3 && delVar.getOrigin() != 6) ){
					try{
						delVar.setProcessed(true);
						pdDeliveryVariations.store(delVar);
					}catch (ServerArchipelException e) {
						// A failed store is only logged, so the packing note still gets generated.
						ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
					}
				}else{
					
					// --CLEAN TOPIC Adjustment calculation and reasoncode check
					delVar.setProcessed(true);
					if( 	hasLINENDELIVERYSTABILIZER 
							&& 	packNote.getCustomer().getLinenOrderingMethod() == 1
							&&	!delVar.isFixedAmount()
							&& delVar.getStockCountDate() != null){
						// Previous amounts are fetched again only when the stock count date
						// changes, so variations sharing one date reuse one lookup.
						if( ABSUtil.compareSQLDates(prevLinenOrderingMethodDate, delVar.getStockCountDate()) != 0){
							prevAmounts = pdPackingNoteLine.computePrevStdAndNormAmounts(packNote.getDistributionPoint().getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID(), delVar.getStockCountDate());
							if( prevAmounts == null){
								prevAmounts = new int[2];
							}
							prevLinenOrderingMethodDate = delVar.getStockCountDate();
						}

						prevStandardQty = prevAmounts[0];
						prevDeliveredQty = prevAmounts[1];

						if( prevStandardQty != 0 && prevDeliveredQty != 0 ){
							if( delVar.getReasonCode() != null
									&& delVar.getAmount() + varAmount < 0
									&& delVar.getAmount() < varAmount){
								reasonCode = delVar.getReasonCode();
								reference = delVar.getReference();
							}
							// Adds the gap between the previous standard and delivered amounts,
							// for example 12 standard and 9 delivered adds 3. This happens only
							// when both are non-zero.
							varAmount = varAmount + delVar.getAmount() + prevStandardQty - prevDeliveredQty;
						}else{
							if( delVar.getReasonCode() != null
									&& delVar.getAmount() + varAmount < 0
									&& delVar.getAmount() < varAmount){
								reasonCode = delVar.getReasonCode();
								reference = delVar.getReference();
							}
							varAmount += delVar.getAmount();
						}
						stockCountQty += delVar.getStockCountQty();
						normStockLevel = delVar.getNormStockLevel();

						delVar.setPackingNote(packNote);
						processedDelVars.add(delVar);

					}else{
						// --CLEAN TOPIC Adjustment calculation

						int newVariationAmount = delVar.getAmount() + varAmount ;
						int calculatedDeliveredAmount = 0;
						int deliveredAmount = fixedAmount ? newVariationAmount : newVariationAmount + packNoteLine.getStandardAmount();

						// Takes the extra-delivery (loan) amount off only while the delivered
						// amount stays under standard plus the manual additions.
						if( hasRelatedLoanBilling && manualAmount != 0 && deliveredAmount < packNoteLine.getStandardAmount() + manualAmount){
							calculatedDeliveredAmount = deliveredAmount - packNoteLine.getExtraDelivery();
						}	
						// For distribution points that adjust circulating inventory, only the
						// deviation from the standard amount counts. A negative result lets the
						// reason code below be kept.
						if( delAmountFixedDelAdjustCirc ){
							if( calculatedDeliveredAmount == 0 ){
								calculatedDeliveredAmount = deliveredAmount - packNoteLine.getStandardAmount();
							}else{
								calculatedDeliveredAmount -= packNoteLine.getStandardAmount();
							}
						}

						if( delVar.getReasonCode() != null
								&& (
										(delVar.getAmount() + varAmount < 0 && delVar.getAmount() < varAmount)
										|| (delAmountFixedDelAdjustCirc && calculatedDeliveredAmount  < 0 )
										)
								){
							reasonCode = delVar.getReasonCode();
							reference = delVar.getReference();
						}

						delVar.setPackingNote(packNote);
						varAmount += delVar.getAmount();
						processedDelVars.add(delVar);

						if( hasBM2Excess && delVar.getAmount() > 0 && plpc != null && plpc.getChargeExcess() != 0 
								&& ( 
									(delVar.getReasonCode() != null && delVar.getReasonCode().isExcludeExcessCharge())
									|| (delVar.getOrigin() == 1 && delVar.getSoilCountSubType() == 5 && customerFreeOfCharge)
									)
								){
							packNoteLine.setDeliveredExclExcessQty(packNoteLine.getDeliveredExclExcessQty() + delVar.getAmount());
						}
						if( delVar.getOrigin() == 1 && delVar.getSoilCountSubType() == 4 ){
							packNoteLine.setHeavySoilQty(packNoteLine.getHeavySoilQty() + delVar.getAmount());
						}
						if( delVar.getOrigin() == 3 && delVar.getAmount() > 0 &&  ((delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() != 11) || delVar.getReasonCode() == null) ){
							manualAmount += delVar.getAmount();
							hasManualDV = true;
						}
						if( delVar.getOrigin() == 3 && delVar.getAmount() != 0 && delVar.getReasonCode() != null && (delVar.getReasonCode().getInventoryTrigger() == 3 || delVar.getReasonCode().getInventoryTrigger() != 11) ){
							loanAmount += delVar.getAmount();
							packNoteLine.setExtraDelivery(loanAmount);
						}
					}
					packNoteLine.setReasonCode(reasonCode);
					packNoteLine.setReference(reference);
					it.remove();
				}
			}else{
				finish = true;
			}
			// Recomputed after each variation. For example, standard 10 and varAmount -4 gives 6;
			// a further -6 gives 0, which ends the loop.
			amount = fixedAmount ? varAmount : varAmount + packNoteLine.getStandardAmount();
		}
		if( hasRelatedLoanBilling && hasManualDV ){
				packNoteLine.setManualAmount(manualAmount);
		}

		// Quantities replaced without delivery are taken off only once, after all variations have
		// been applied.
		amount -= packNoteLine.getReplaceNoDelQty();
		packNoteLine.setDeliveredAmount(amount);
		// The sold quantity equals the delivered amount only for reason codes with inventory
		// trigger 9 or merchandise type 3; otherwise it is 0.
		packNoteLine.setQtySold(!toBeSold && packNoteLine.getProduct().getTypeOfMerchandise() != 3 ? 0 : packNoteLine.getDeliveredAmount());
		packNoteLine.setStockCountQty(stockCountQty);
		packNoteLine.setNormStockLevel(normStockLevel);
		packNoteLine.setPrevDeliveredQty(prevDeliveredQty);
		packNoteLine.setPrevStandardQty(prevStandardQty);
		

		// Without an excess charge, the whole delivered amount counts as excluded from the excess
		// charge, replacing what was added per variation.
		if( hasBM2Excess && plpc != null && plpc.getChargeExcess() == 0 ){
			packNoteLine.setDeliveredExclExcessQty(amount);
		}

		return processedDelVars;
	}
	/**
	 * Writes the chosen selection criteria to the progress listener, one message per criterion.
	 * Unknown selection or sorting types add no message.
	 */
	private void writePNSelections(ProxyCallbackProgressListener pl, int selectionType, int sortingType, Date deliveryDate, boolean skipDepartments, boolean stdDelOnly,
			String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber, long minCustomerNumber, long maxCustomerNumber, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
			String minPackingDepartmentCode, String maxPackingDepartmentCode, Date productionDate, Time packDeadlineDate
			){

		switch (selectionType) {
		case 1:
			pl.setMessage(res.getString("Selection_on_Date"));
			break;
		case 2:
			pl.setMessage(res.getString("Selection_on_Route"));
			break;
		case 3:
			pl.setMessage(res.getString("Selection_on_Customer"));
			break;

		default:
			break;
		}
		switch (sortingType) {
		case 1:
			pl.setMessage(res.getString("Sort_Notes_on_Route"));
			break;
		case 2:
			pl.setMessage(res.getString("Sort_Notes_on"));
			break;
		case 3:
			pl.setMessage(res.getString("Sort_Notes_on1"));
			break;
		default:
			break;
		}
		pl.setMessage(res.getString("Delivery_date")+"\t"+DateFormat.getDateInstance( DateFormat.MEDIUM ).format(deliveryDate)+" "+new SimpleDateFormat("EEEEE 'week' ww").format(deliveryDate));
		if( skipDepartments ){
			pl.setMessage(res.getString("Skip_departments_if"));
		}
		if( stdDelOnly ){
			pl.setMessage(res.getString("Process_Standard"));
		}
		switch (selectionType) {
		case 2:
			pl.setMessage(res.getString("From_depot")+"\t"+minDepotCode +"\t" + " to " + "\t" + maxDepotCode);
			// Route bounds are printed only when the depot range is a single depot or minDepotCode
			// is null.
			if( minDepotCode == null || minDepotCode.equals(maxDepotCode) ){
				pl.setMessage(res.getString("From_route")+"\t"+minRouteNumber+"\t" + " to " + "\t" + maxRouteNumber );
			}
			break;
		case 3:
			pl.setMessage(res.getString("From_customer")+"\t"+minCustomerNumber + "\t" + " to " + "\t"+ maxCustomerNumber );

			if( minCustomerNumber == maxCustomerNumber ){
				pl.setMessage(res.getString("From_department")+"\t"+minDepartmentCode +"\t"+" to "+"\t"+maxDepartmentCode);
				if( minDepartmentCode == maxDepartmentCode ){
					pl.setMessage(res.getString("From_distribution")+"\t"+minDistributionPointNo +"\t"+" to "+"\t"+maxDistributionPointNo);
				}
			}
		// Case 3 falls through into default, which does nothing more.
		default:
			break;
		}
		// selection on PD
		pl.setMessage(res.getString("From_packing")+"\t" + minPackingDepartmentCode +"\t" + " to "+"\t" + maxPackingDepartmentCode);
		pl.setMessage(res.getString("Production_date")+"\t"+DateFormat.getDateInstance( DateFormat.MEDIUM ).format(productionDate)+" "+new SimpleDateFormat("EEEEE 'week' ww").format(productionDate));
		pl.setMessage(res.getString("Packing_deadline")+"\t"+packDeadlineDate);

		if( generatePrePackingNotes ){
			pl.setMessage(res.getString("GeneratePrePackingNotes"));
		}
	}
	
	/**
	 * Route-control variant. Dates and the deadline are printed only when not null, because the
	 * date formatters would fail on null.
	 */
	private void writePNSelections(ProxyCallbackProgressListener proxyPL,
			long plantID, long businessUnitID, Date deliveryDate,
			ArrayList routeControls, String minPackingDepartmentCode, String maxPackingDepartmentCode, 
			Date productionDate, Time packDeadlineDate, boolean skipDepartments) {

		int noOfRouteControls = routeControls == null ? 0 : routeControls.size();
		proxyPL.setMessage(noOfRouteControls + " " + res.getString("Route_Controls"));
		if(deliveryDate != null){
			proxyPL.setMessage(res.getString("Delivery_date")+"\t"+DateFormat.getDateInstance( DateFormat.MEDIUM ).format(deliveryDate)+" "+new SimpleDateFormat("EEEEE 'week' ww").format(deliveryDate));
		}
		proxyPL.setMessage(res.getString("From_packing")+"\t" + minPackingDepartmentCode +"\t" + " to "+"\t" + maxPackingDepartmentCode);
		if(productionDate != null){
			proxyPL.setMessage(res.getString("Production_date")+"\t"+DateFormat.getDateInstance( DateFormat.MEDIUM ).format(productionDate)+" "+new SimpleDateFormat("EEEEE 'week' ww").format(productionDate));
		}
		if( packDeadlineDate != null){
			proxyPL.setMessage(res.getString("Packing_deadline")+"\t"+packDeadlineDate);
		}
		if( skipDepartments ){
			proxyPL.setMessage(res.getString("Skip_departments_if"));
		}
		if( generatePrePackingNotes ){
			proxyPL.setMessage(res.getString("GeneratePrePackingNotes"));
		}
	}
	
	/**
	 * Builds the route stops for the chosen selection type. Types 2 and 3 also add customers that
	 * have no route stop. Any other type returns null.
	 */
	private List<RouteStop> buildCustomerRouteStopMap(ProxyCallbackProgressListener pl, int selectionType, 
			Date deliveryDate, long plantID, long businessUnitID,
			String minDepotCode, String maxDepotCode, int minRouteNumber,
			int maxRouteNumber, long minCustomerNumber,
			long maxCustomerNumber, long minDistributionPointNo,
			long maxDistributionPointNo, long minDepartmentCode,
			long maxDepartmentCode) throws ServerArchipelException {
		List<RouteStop> customerRouteStopMap = null;
		pl.setMessage(res.getString("Find_customers"));
		
		ArrayList<Customer> customers = null;		
		switch (selectionType) {
		case 1:
			customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(deliveryDate, plantID, businessUnitID, null, null, -1, -1);
			break;
		case 2:
			customers = pdCustomer.getAllActiveCustomersProcessedByBUHavingDVAndNotHavingRSID( deliveryDate, 
						plantID, businessUnitID, 
						minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber);
			customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(deliveryDate, plantID, businessUnitID, 
					minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber);
			addCustomersWithoutRouteStop(customerRouteStopMap, customers);
			break;
		case 3:
			customers = pdCustomer.getAllActiveCustomersProcessedByBU( deliveryDate,	businessUnitID,
					minCustomerNumber, maxCustomerNumber, plantID);
			customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(deliveryDate, plantID, businessUnitID,
					minCustomerNumber, maxCustomerNumber, minDistributionPointNo, maxDistributionPointNo, minDepartmentCode, maxDepartmentCode);
			addCustomersWithoutRouteStop(customerRouteStopMap, customers);
			break;
			
		default:
			break;
		}
		return customerRouteStopMap;
	}
	
    private void addCustomersWithoutRouteStop(List<RouteStop> customerRouteStopMap, ArrayList<Customer> customers) {
		if( customers == null ){
    		// Returns when customers is null, so a null route-stop list with a non-null customer
    		// list gets no dummy stops back to the caller.
    		return;
    	}
    	if( customerRouteStopMap == null){
    		// The new list is only local, because Java passes the reference by value; the caller's
    		// customerRouteStopMap stays null and the added dummy stops are not returned.
    		customerRouteStopMap = new ArrayList<>();
    	}
    	for (Customer customer : customers) {
			if( !isCustomerContained(customer,customerRouteStopMap)){
				// dummy route stop with a negative ID built from the customer ID
				RouteStop dummyRS = new RouteStop(-customer.getID());
				dummyRS.setCustomer(customer);
				customerRouteStopMap.add(dummyRS);
			}
		}

	}
	
	/**
	 * Compares by customer ID. A route stop without a customer would throw here.
	 */
	private boolean isCustomerContained(Customer customer,
			List<RouteStop> customerRouteStopMap) {
		boolean found = customerRouteStopMap.stream()
				.anyMatch( rs -> rs.getCustomer().getID() == customer.getID());
		return found;				
	}
}
