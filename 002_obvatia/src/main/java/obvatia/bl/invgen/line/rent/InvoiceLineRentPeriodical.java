/*
 * Builds the periodical rent invoice lines for one product-per-customer line (plpc) and hands the
 * work to specialised line generators fetched from Main.getBean. The entry method first sets up
 * start/end date corrections and the processed delivery notes. It then tests merchandise type,
 * billing method, inventory billing type and the in-advance dates in a chain of independent ifs,
 * so one plpc can get several kinds of lines, for example delivery-note rent plus loan lines.
 * Loss, loan and replacement (EU) lines follow, and the shared rent and replacement price maps are
 * cleared at the end. Most helpers read and write inherited state: custInvGen,
 * iLR_InvoiceEntities, the price-per-date maps, cutOffDate, deliveryNotes and the helper date
 * lists.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;
import obvatia.bl.invgen.line.InvoiceLineAutoReplace;
import obvatia.bl.invgen.line.InvoiceLineLossCharge_Garments;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Periodical rent services
 */

@Service
@Scope("prototype")
public class InvoiceLineRentPeriodical extends AbstractInvoiceLineRentGenerator{

	/**
	 * Days the customer is visited between the invoice start and end dates; it is set only by
	 * createRentBM2 and passed from there to the delivery-note rent generator.
	 */
	protected ArrayList<java.sql.Date> visitDates;

	public InvoiceLineRentPeriodical() {
		super(1, 0);
	}

	/**
	 * Runs once per plpc. Each branch below checks its own condition and none returns early, so
	 * the order matters: rent lines come first, then EU replacement lines that use the replacement
	 * prices built for the same plpc, then loss and loan lines. The price maps are cleared last.
	 * Apart from the early return on a failed correction setup, every branch is reached in turn.
	 */
	@Override
	protected void doGeneratePeriodicalLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {

		InvoiceEntities invoiceEntities = custInvGen.getInvoiceEntities();
		boolean directInvoiceAllServices = custInvGen.getInvoiceEntities().isDirectInvoiceAllServices();

		// The correction period starts the day after cutOffDate and ends at the invoice end date.
		// Other helpers later read the start and end year, week and date corrections from
		// iLR_InvoiceEntities, so this call has to come before any rent generation.
		try{
			//initialize CorrectionFactors HashMap
			iLR_UtilityBean.calculateStartEndDateCorrection(custInvGen, ABSUtil.getDatePlusDays(cutOffDate, 1), invoiceHeader.getEndDate(), invoiceHeader, iLR_InvoiceEntities);
		}catch(RuntimeException e){
			// With the INVOICEPERACTIVITY module, a failed correction setup ends processing of
			// this plpc without any lines or log entry.
			if (settingsAndModules.hasModule("INVOICEPERACTIVITY")){
				return;
			} else {
				// Without that module, the customer is written to the not-invoiced log at level 3
				// and counted. The method does not return here, so the rent branches below still
				// run for this plpc.
				custInvGen.addToLog(custInvGen.getParentInvoiceGenerator().logNotInvoicedCustomers, customer.getNumber()+","+customer.getName()+","+"There is a gap between the in-advance period of the previous invoice and the standard correction period of the current invoice", 3);
				custInvGen.getParentInvoiceGenerator().incrementNoOfNotInvoicedCustomers();
			}
		}

		InvoiceParametersForCustomerDTO param = custInvGen.getParam();

		// Marks every delivery note in the customer's initial DELIVERYNOTE collection as processed
		// before any rent line is created.
		addDeliveryNotesToProcessedEntitiesDuringRent(invoiceEntities);

		custInvGen.write_debugMessage(2, "PROCESS "+plpc.getProduct().getCode()+", "+plpc.getSizeDefinition().getCode() +", "+ plpc.getFinishingMethod().getCode() +
				", billingMeth="+ plpc.getBillingMethod()+", dateActive="+ plpc.getDateActive()+", dateInactive="+ plpc.getDateInactive()+", "+
				"merchType="+ plpc.getProduct().getTypeOfMerchandise()+", changesPerWeek="+ plpc.isChangesPerWeek()+", "+
				"invBillingType="+ plpc.getInventoryBillingType()+", invInCirc="+ plpc.getInventoryInCirc()+", "+
				"qtyReturned="+ plpc.getQuantityReturned()+", "+
				"percAfterDepreciation ="+plpc.getPercentageAfterDepreciation()+", "+
				"chargeRentNoReturnPoolAfterWeeks ="+plpc.getChargeRentNoReturnPoolAfterWeeks());

		// BILL INSTRCUTION1 - ALL PRODUCTS (BM=IN ARREAR)
		if(plpc.getProduct().getTypeOfMerchandise() == 1 && plpc.getBillingMethod() == 1 && !plpc.isChangesPerWeek()){
			// Merchandise type 1 with billing method 1 and no changes-per-week billing: SDL-based
			// rent in arrear, or in-advance rent when a next period is set. Replacement (EU) lines
			// for the same plpc follow, and this branch has no check on the invoice frequency.
			createRentBM1(invoiceHeader, plpc, currHelperDates);
			InvoiceLineAutoReplace ilar = Main.getBean(InvoiceLineAutoReplace.class);
			ilar.doGenerateEULines(plpc, custInvGen, invoiceHeader, invoiceEntities, param, allActiveREPLACEMENTPricesPerDate);
		}

		// BILL INSTRCUTION2 - ALL PRODUCTS (BM=PER DELIVERY NOTE)
		if(plpc.getBillingMethod() == 2){
			// Billing method 2 runs whatever the merchandise type. For merchandise type 1 this
			// plpc can also reach the loan branch further down.
			createRentBM2(invoiceHeader, plpc, iLR_InvoiceEntities, currHelperDates);
		}

		// BILL INSTRCUTION3 - ALL PRODUCTS (BM=PERIODICAL)
		// BILL INSTRCUTION6 - ALL PRODUCTS (BM=PERIODICAL)
		if((plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType()==0)){//means bill rental of products at "Real quantities in overall inventory" 

			// The inner "== null" test can never hold once the outer test has passed. In effect,
			// in-advance rent is used when a next period start date exists and either
			// invoice-per-activity is off or the plpc has a frequency-related rent price.
			// Otherwise the in-arrear path runs.
			if(invoiceHeader.getNextPeriodStartDate() != null && (invoiceHeader.getNextPeriodStartDate() == null || !isInvoicePerActivity || plpc.isInvoiceFreqRelatedRentPrice())){
				createRentBM3_InAdvance(invoiceHeader, plpc, currHelperDates);
			}else{
				createRentBM3_inArrear(invoiceHeader, plpc, currHelperDates);
			}

			//EU COUNTER for replacements
			if (invoiceHeader.getInvoiceFrequency().getID()!=0 || directInvoiceAllServices) {
				InvoiceLineAutoReplace ilar = Main.getBean(InvoiceLineAutoReplace.class);
				ilar.doGenerateEULines(plpc, custInvGen, invoiceHeader, invoiceEntities, param, allActiveREPLACEMENTPricesPerDate);
			}
		}


		// Inventory billing type 3 is billed from on-site inventory only when the on-site
		// inventory setting is on. Without it, the process log gets the product, size and
		// finishing codes and no rent line is made.
		if(plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType()==3) {
			if(custInvGen.getSettingOrModule().isRecOnSiteInventory()){
				InvoiceLineRentOnSiteInv ilSite = Main.getBean(InvoiceLineRentOnSiteInv.class);
				ilSite.createRENTInvoiceLinesFromOSIA(invoiceHeader, currHelperDates, plpc, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);

				InvoiceLineAutoReplace ilar = Main.getBean(InvoiceLineAutoReplace.class);
				ilar.doGenerateEULines(plpc, custInvGen, invoiceHeader, invoiceEntities, param, allActiveREPLACEMENTPricesPerDate);
			}else custInvGen.write_processLOG(res.getString("On_Site_Inventory")+" "+plpc.getProduct().getCode()+"," +" "+
					res.getString("Size")+" "+plpc.getSizeDefinition().getCode()+"," +" "+
					res.getString("Finishing_Method")+" "+plpc.getFinishingMethod().getCode());}

		//BILL INSTRCUTION4 - UNIFORMS (BM=PERIOD, BIA=SQ MAX & GARMENT SELLING/INVOICING METHOD=PER ORDER LINE OR CONSUMPTIONS)
		// BILL INSTRCUTION5 - UNIFORMS (BM=PERIOD, BIA=SQ ITEMS)
		//BILL INSTRCUTION7 - ALL PRODUCTS (BM= ONCE PER YEAR, BIA= NO RETURN OF POOL ITEM)
		boolean rentForNonReturnedPool = plpc.getInventoryBillingType()==4 && plpc.getChargeRentNoReturnPoolAfterWeeks() > 0 
				&&(plpc.getProduct().getTypeOfMerchandise() == 2 || plpc.getProduct().isUniquePoolItem()) && plpc.isCodeUniquely();

		// Before this test, rentForNonReturnedPool needs inventory billing type 4, a positive
		// weeks threshold, merchandise type 2 or a unique pool item, and unique coding. This
		// branch also needs billing method 3, plus one of these: inventory type 1, inventory type
		// 2 with garment rent specification 4, or the non-returned pool case.
		if((plpc.getProduct().getTypeOfMerchandise() == 2 || (plpc.getProduct().getTypeOfMerchandise() == 1 && rentForNonReturnedPool)) && plpc.getBillingMethod() == 3 &&
				(plpc.getInventoryBillingType() == 1 
				|| (plpc.getInventoryBillingType() == 2 && invoiceHeader.getCustomer().getGarmentRentSpecification()==4) 
				|| rentForNonReturnedPool)){

			// For a size code of "*", per-size dummy lines are billed first. createRentBM3b still
			// runs next for the original plpc either way.
			if (plpc.getSizeDefinition().getCode().equals("*")) createRentBM3b_SpecialCode(invoiceHeader, plpc, rentForNonReturnedPool, iLR_InvoiceEntities);

			// The same rentForNonReturnedPool flag goes to createRentBM3b, where it forces billing
			// from items in circulation even if BDE or RENTBASEDONMAX is active.
			createRentBM3b(iLR_InvoiceEntities, invoiceHeader, plpc, rentForNonReturnedPool);

			//EU COUNTER for replacements
			if (invoiceHeader.getInvoiceFrequency().getID()!=0 || directInvoiceAllServices) {
				InvoiceLineAutoReplace ilar = Main.getBean(InvoiceLineAutoReplace.class);
				ilar.doGenerateEULines(plpc, custInvGen, invoiceHeader, invoiceEntities, param, allActiveREPLACEMENTPricesPerDate);
			}
		}

		//BILL INSTRUCTION8 - Uniforms BM3, Billing Inventory in Circulation at Fixed Wearers
		if((plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && plpc.isBm1FixedWearers())){
			createRentBM1_Garments_FixedWearers(invoiceHeader, plpc, currHelperDates);
		}


		//Linen BM1
		if((plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && !plpc.isBm1FixedWearers())){			
			// Without fixed wearers, rent comes from the SQ sets in circulation, one pass per
			// distinct changes-per-week value.
			createRentBM1_Garments(invoiceHeader, plpc);

		}

		// LOSS LINES
		if((invoiceHeader.getInvoiceFrequency().getID()!=0 || directInvoiceAllServices)) {
			// A loss line needs four things: an invoice frequency other than 0 (or a direct
			// invoice of all services), a customer that charges loss, a billing method other than
			// 5, and a merchandise type other than 1.
			if (invoiceHeader.getCustomer().isChargeLossCharge() &&  plpc.getBillingMethod()!=5 && plpc.getProduct().getTypeOfMerchandise() != 1) createLossLine(invoiceHeader, plpc);
		}

		//RENTED MATS 
		boolean customerHasNonBusinessDay = iLR_UtilityBean.checkIfCustomerHasNonBusinessDay(custInvGen, invoiceHeader);
		// The non-business-day check runs for every plpc, but it only decides this branch. Loan
		// lines need the related-loan billing flag, invoice type 1 and no non-business day.
		if(hasRELATEDLOANBILLING && invoiceHeader.getInvoiceType()==1 && !customerHasNonBusinessDay){
			// Only merchandise type 1 with billing method 2 or 4 gets loan lines. New loans are
			// always created here, while outstanding loans can be switched off per plpc.
			if(plpc.getProduct().getTypeOfMerchandise() == 1 && (plpc.getBillingMethod()==2 || plpc.getBillingMethod()==4)){
				createRentNewLoan(invoiceHeader, plpc);
				if(!plpc.isNotChargeOutstandingLoans()){
					createRentOutstandingLoanInvoiceLines(plpc, invoiceHeader, customerHasNonBusinessDay);
				}
			} 
		}

		// The maps are inherited and are filled again for each plpc by buildPricesPerDate.
		// Emptying them here keeps one plpc's dated prices out of the next plpc's lines. The null
		// checks cover maps that were never created.
		if(allActiveRENTPricesPerDate != null){
			allActiveRENTPricesPerDate.clear();
		}

		if(allActiveREPLACEMENTPricesPerDate != null){
			allActiveREPLACEMENTPricesPerDate.clear();
		}

	}

	/**
	 * The list cast is unchecked, so an element that is not a PackingNote would only fail when a
	 * later reader uses it.
	 */
	private void addDeliveryNotesToProcessedEntitiesDuringRent(
			InvoiceEntities invoiceEntities) throws ServerArchipelException {
		@SuppressWarnings("unchecked")
		ArrayList<PackingNote> deliveryNotes = (ArrayList<PackingNote>)custInvGen.getInitialCollection(CustomerCollection.DELIVERYNOTE);
		// The processed-delivery-note list is replaced with the whole initial collection, not
		// added to.
		invoiceEntities.getProcessedInvoiceEntities().setProcessedDeliveryNotes(deliveryNotes);
	}

	/**
	 * Bills loans still outstanding for this plpc through the outstanding-loan generator, using
	 * the shared rent invoice entities.
	 */
	private void createRentOutstandingLoanInvoiceLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, boolean customerHasNonBusinessDay) throws ServerArchipelException{

		InvoiceLineRentOutstandingLoan ilol = Main.getBean(InvoiceLineRentOutstandingLoan.class);
		ilol.createInvoiceLine(custInvGen, iLR_InvoiceEntities, invoiceHeader, plpc);

	}

	/**
	 * Builds new-loan lines from delivery variations. It stores the customer's delivery notes in
	 * the inherited deliveryNotes field as a side effect, and later helpers that read the field
	 * see this list.
	 */
	private void createRentNewLoan(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) throws ServerArchipelException{

		@SuppressWarnings("unchecked")
		ArrayList<ProductListPerCustomer> plpcLines = (ArrayList<ProductListPerCustomer>)custInvGen.getInitialCollection(CustomerCollection.PLPC);
		deliveryNotes =  (ArrayList<PackingNote>)custInvGen.getInitialCollection(CustomerCollection.DELIVERYNOTE);

		HashMap<?, ?> deliveryVariations = iLR_UtilityBean.getDeliveryVariationForBillingLoan(custInvGen, invoiceHeader, plpcLines, deliveryNotes);

		// deliveryVariations.keySet() contains ProductID*SizeDefinitionID*FinishingMethodID
		if(deliveryVariations != null && deliveryVariations.size() > 0){
			// Keys follow ProductID*SizeDefinitionID*FinishingMethodID. For example, product 12,
			// size 3 and finishing 7 look up "12*3*7". No map entry, or an empty list, means no
			// new-loan line is created.
			ArrayList<?> deliveryVariationsPerPLPC = (ArrayList<?>)deliveryVariations.get(plpc.getProduct().getID()+"*"+plpc.getSizeDefinition().getID()+"*"+plpc.getFinishingMethod().getID());
			if(deliveryVariationsPerPLPC != null && deliveryVariationsPerPLPC.size() > 0){
				InvoiceLineRentNewLoan ilNL = Main.getBean(InvoiceLineRentNewLoan.class);
				ilNL.createRentNewLoanInvoiceLines(plpc, invoiceHeader, deliveryVariationsPerPLPC);
			}
		}
	}

	/**
	 * This generator returns before doing any work unless invoice line type 9 is defined for the
	 * customer.
	 */
	private void createLossLine(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) throws ServerArchipelException{

		// check if the LOSS LINE type is defined
		if(!custInvGen.isInvoiceLineTypeDefined(9)) return;

		@SuppressWarnings("unchecked")
		List<WearerInventory> wInvLinesDepreciation = (List<WearerInventory>)custInvGen.getInitialCollection(CustomerCollection.OLD_WEARERINV);

		// With no old wearer inventory collection, no loss line is made.
		if(wInvLinesDepreciation == null) return;
		
		// When the customer uses depreciation loss charging and the plpc has a scheme, the list is
		// replaced by the wearer inventory that the depreciation rules select up to the invoice
		// end date.
		if (invoiceHeader.getCustomer().isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null) {
			wInvLinesDepreciation = pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(wInvLinesDepreciation, invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc);//only for Wearer Inventory
		}


		//Set the origin of the lost wearer inventory lines
		iLR_InvoiceEntities.setLossOrigin(1);


		// The loss origin on iLR_InvoiceEntities is set to 1 just before this generator runs. The
		// replacement price lists come from the utility bean with its flag set to true.
		InvoiceLineLossCharge_Garments ilg = Main.getBean(InvoiceLineLossCharge_Garments.class);
		ilg.createPeriodicalLossInvoiceLinePerSubtype(invoiceHeader, plpc, wInvLinesDepreciation, iLR_UtilityBean.getReplacementPriceLists(invoiceHeader, true), true);
	}

	/**
	 * Bills SQ sets once for each distinct positive changes-per-week value. It returns without
	 * lines when the SQSETS collection is missing.
	 */
	private void createRentBM1_Garments(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) throws ServerArchipelException{

		@SuppressWarnings("unchecked")
		ArrayList<SQSetInCirculation> sqSetLines = (ArrayList<SQSetInCirculation>)custInvGen.getInitialCollection(CustomerCollection.SQSETS);
		if(sqSetLines == null){
			return;
		}
		// The list keeps distinct positive values in first-seen order. For example, sets with 2,
		// 0, 3, 2 changes per week give [2, 3], so two passes run and sets with 0 are never billed
		// here.
		ArrayList<Integer> acw = new ArrayList<Integer>(); // a list with different ChangesPerWeek values will be filled from sqSetLines existing in DB

		// fill acw list with all different ChangesPerWeek values
		for(Iterator<SQSetInCirculation> itSQSetLines = sqSetLines.iterator();itSQSetLines.hasNext();){
			SQSetInCirculation sqSetInCirculation = itSQSetLines.next();
			if(sqSetInCirculation.getChangesPerWeek() > 0){
				Integer icw = Integer.valueOf(sqSetInCirculation.getChangesPerWeek());
				if(!acw.contains(icw)) acw.add(icw);
			}
		}

		// for every different ChangesPerWeek value check if there is an existing Price and a corresponding SQSetInCirculation line
		for(Iterator<Integer> itcw = acw.iterator();itcw.hasNext();){

			// The plpc is changed on each pass: both its special-treatment wash count and its
			// current rent price are overwritten, so after the loop they hold the last value's
			// data.
			int changesPerWeek = itcw.next().intValue();

			custInvGen.write_debugMessage(5, "ChangesPerWeek="+changesPerWeek);

			plpc.setNumberWashesSpecialTreatment(changesPerWeek);

			long invFrecuencyID = invoiceHeader.getInvoiceFrequency().getID();
			// Types 2 and 3 fill the inherited rent and replacement price-per-date maps for this
			// plpc. These are the maps the later createSqSetLine and EU calls for plpc read.
			iL_UtilityBean.buildPricesPerDate(settingsAndModules, invFrecuencyID, plpc, invoiceHeader, 2, allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDate, custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());
			iL_UtilityBean.buildPricesPerDate(settingsAndModules, invFrecuencyID, plpc, invoiceHeader, 3, allActiveREPLACEPriceListsPerDate, allActiveREPLACEMENTPricesPerDate, custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());

			// The rent price is looked up for this exact changes-per-week value as of the invoice
			// end date, and then stored as the plpc's current type 2 price.
			plpc.setCurrentPrice(2, pdPrices.findChangesPerWeekPrice(2, changesPerWeek, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false));

			// With a "*" size, each dummy plpc gets its own fresh rent and replacement maps, so
			// per-size prices never mix with the shared maps used for the wildcard plpc.
			if (plpc.getSizeDefinition().getCode().equals("*")) {
				ArrayList<?> dummyPLPCs = getDummyPLPCLinesFromSQSet(invoiceHeader, plpc, sqSetLines, changesPerWeek, priceLists, discountLists, 2);

				if (dummyPLPCs != null) {
					for(Iterator<?> itDummy = dummyPLPCs.iterator();itDummy.hasNext();){
						ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();

						custInvGen.write_debugMessage(5, "determine for Size="+dummyPLPC.getSizeDefinition().getCode());

						// These per-size maps are local to one loop pass. They are filled from the
						// same active price lists as the shared maps, but keyed for this dummy's
						// size.
						HashMap<Date, Double> allActiveRENTPricesPerDateForSize = new HashMap<Date, Double>();
						HashMap<Date, Double> allActiveREPLACEMENTPricesPerDateForSize = new HashMap<Date, Double>();

						iL_UtilityBean.buildPricesPerDate(settingsAndModules, invFrecuencyID, dummyPLPC, invoiceHeader, 2, allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDateForSize, custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());
						iL_UtilityBean.buildPricesPerDate(settingsAndModules, invFrecuencyID, dummyPLPC, invoiceHeader, 3, allActiveREPLACEPriceListsPerDate, allActiveREPLACEMENTPricesPerDateForSize, custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());

						createSqSetLine(invoiceHeader, sqSetLines,
								changesPerWeek, dummyPLPC,allActiveRENTPricesPerDateForSize, allActiveREPLACEMENTPricesPerDateForSize
								);

						// The per-size maps are emptied and dropped right after use. The next
						// dummy always starts with new maps.
						allActiveRENTPricesPerDateForSize.clear();
						allActiveRENTPricesPerDateForSize = null;
						allActiveREPLACEMENTPricesPerDateForSize.clear();
						allActiveREPLACEMENTPricesPerDateForSize = null;
					}

				}
			}

			// Runs for the original plpc on every changes-per-week pass, whether or not per-size
			// dummy lines were produced before.
			createSqSetLine(invoiceHeader, sqSetLines, changesPerWeek, plpc,  allActiveRENTPricesPerDate, allActiveREPLACEMENTPricesPerDate);
			InvoiceLineAutoReplace ilar = Main.getBean(InvoiceLineAutoReplace.class);
			ilar.doGenerateEULines(plpc, custInvGen, invoiceHeader, invoiceEntities, custInvGen.getParam(), allActiveREPLACEMENTPricesPerDate);
		}//for(Iterator itcw...
	}

	/**
	 * Works out the delivered amounts for the given plpc, then creates the SQ-set rent lines and
	 * the EU replacement lines with the price maps the caller passes in.
	 */
	private void createSqSetLine(InvoiceHeader invoiceHeader, ArrayList<?> sqSetLines, int changesPerWeek,
			ProductListPerCustomer dummyPLPC, HashMap<?, ?> allActiveRENTPricesPerDateForSize, HashMap<Date, Double> allActiveREPLACEMENTPricesPerDateForSize)
	throws ServerArchipelException {
		HashMap<?, ?> deliveredAmtIncludingNoChargeCC = iLR_UtilityBean.getDeliveredAmtIncludingNoCharge(dummyPLPC, deliveryNotes, true, allActiveRENTPricesPerDateForSize, deliveredAmtIncludingNoChargePerPrice, deliveredAmtPerDelSchemePerPrice, forCompanyLLG);

		// strPrice only feeds the debug message. The invoice lines use the price that is stored on
		// the plpc and in the price maps.
		String strPrice="Price="+dummyPLPC.getCurrentPriceValue(2);
		// For frequency ID 115 the shown price is converted with transformInMonthlyPrice, using
		// the factor 4.33, the BM2EXCESS module flag and the configured SS coefficient.
		if(invoiceHeader.getInvoiceFrequency().getID() == 115L){
			strPrice = "Price/month="+iL_UtilityBean.transformInMonthlyPrice(dummyPLPC.getCurrentPriceValue(2), invoiceHeader, 4.33, settingsAndModules.hasModule("BM2EXCESS"), settingsAndModules.getCoefficientCalculationSS());
		}else if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())){
			strPrice = "Price/month="+dummyPLPC.getCurrentPriceValue(2);
		}
		custInvGen.write_debugMessage(5, strPrice);



		InvoiceLineRentSQSet ilrsqset = Main.getBean(InvoiceLineRentSQSet.class);
		// The billing window starts on the day after cutOffDate. The start and end year and week
		// corrections prepared at the start of doGeneratePeriodicalLines are passed on here.
		ilrsqset.createRENTInvoiceLinesFromSQSet(invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), dummyPLPC, changesPerWeek, deliveredAmtIncludingNoChargeCC, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDateForSize, iLR_InvoiceEntities.getStartYearCorrections(), iLR_InvoiceEntities.getStartWeekCorrections(), iLR_InvoiceEntities.getEndYearCorrections(), iLR_InvoiceEntities.getEndWeekCorrections(), priceLists, iLR_InvoiceEntities.retriveSizesInvoicedPerCPFM(dummyPLPC), dummyPLPC, iLR_InvoiceEntities);

		InvoiceLineAutoReplace ilra = Main.getBean(InvoiceLineAutoReplace.class);
		ilra.doGenerateEULines(dummyPLPC, custInvGen, invoiceHeader, custInvGen.getInvoiceEntities(), custInvGen.getParam(), allActiveREPLACEMENTPricesPerDateForSize);
	}

	/**
	 * With a next period start date, fixed-wearer rent is billed in advance over the next period's
	 * end-of-week dates. Otherwise it is billed in arrear over the inherited currHelperDates, not
	 * the currhelperDates parameter.
	 */
	private void createRentBM1_Garments_FixedWearers(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList<Date> currhelperDates) throws ServerArchipelException{

		InvoiceLineRentWearer ilrw = Main.getBean(InvoiceLineRentWearer.class);

		//rent in advance for beginning changes
		if(invoiceHeader.getNextPeriodStartDate() != null){
			// The dates are the end-of-week dates from the next period start to the next period
			// end, and rent is counted per week on them.
			ArrayList<Date> nextHelperDates = ABSUtil.calculateAllEndOfWeekDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate());//the first day of advance changes
			custInvGen.write_debugMessage(3, "process PLPCFixedWearers in advance");
			ilrw.createRENTInvoiceLinesFromFixedWearers(invoiceHeader, nextHelperDates, plpc, allActiveRENTPricesPerDate);

		}else{
			custInvGen.write_debugMessage(3, "process PLPCFixedWearers in arrear");
			ilrw.createRENTInvoiceLinesFromFixedWearers(invoiceHeader, currHelperDates, plpc, allActiveRENTPricesPerDate);
		}

	}


	/**
	 * Chooses the source for rent of uniforms or unique pool items. Items in circulation are used
	 * when neither BDE nor RENTBASEDONMAX is active, or for non-returned pool items. Maximum items
	 * in circulation are used only under stricter conditions. In any other case the method makes
	 * no lines.
	 */
	private void createRentBM3b(InvoiceLineRentInvoiceEntities ilR_InvoiceEntities, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, boolean rentForNonReturnedPool) throws ServerArchipelException{

		@SuppressWarnings("unchecked")
		ArrayList<DTOSQItemsInCirculation> sqItemLines = (ArrayList<DTOSQItemsInCirculation>)custInvGen.getInitialCollection(CustomerCollection.SQITEMS);
		boolean directInvoiceAllServices = custInvGen.getInvoiceEntities().isDirectInvoiceAllServices();

		// The non-returned pool flag overrides the BDE and RENTBASEDONMAX modules, so such items
		// are always billed from actual items in circulation.
		if((!hasBDE && !hasRENTBASEDONMAX ) || rentForNonReturnedPool) {//means rent lines based on items in circulation
			if(invoiceHeader.getNextPeriodStartDate() != null){
				// When an in-advance period is set, the in-advance SQ items collection replaces
				// the standard one. The same list is then passed in both SQ-item positions of the
				// generator call.
				sqItemLines = (ArrayList<DTOSQItemsInCirculation>)custInvGen.getInitialCollection(CustomerCollection.SQITEMSINADVCANCE);
			}

			HashMap<?, ?> deliveredAmtIncludingNoChargeCC = iLR_UtilityBean.getDeliveredAmtIncludingNoCharge(plpc, deliveryNotes, true, allActiveRENTPricesPerDate, deliveredAmtIncludingNoChargePerPrice, deliveredAmtPerDelSchemePerPrice, forCompanyLLG);

			InvoiceLineRentSQItem ilsq = Main.getBean(InvoiceLineRentSQItem.class);
			ilsq.createRENTInvoiceLinesFromSQItem(invoiceHeader, plpc, sqItemLines, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate, deliveredAmtIncludingNoChargeCC, sqItemLines, priceLists, ilR_InvoiceEntities.retriveSizesInvoicedPerCPFM(plpc), ilR_InvoiceEntities);

		} else if (plpc.getInventoryBillingType() == 1 && (invoiceHeader.getInvoiceFrequency().getID()==0 || directInvoiceAllServices || invoiceHeader.getCustomer().getGarmentRentSpecification()!=1) && invoiceHeader.getNextPeriodStartDate() == null  ){ // means rent lines based on max items in circulation

			// Billing from maximum items in circulation needs inventory type 1 and no next period
			// start date. It also needs a frequency of 0, a direct invoice of all services, or a
			// garment rent specification other than 1.
			@SuppressWarnings("unchecked")
			ArrayList<DTOSQItemsInCirculation> sqMaxItemLines = (ArrayList<DTOSQItemsInCirculation>)custInvGen.getInitialCollection(CustomerCollection.SQMAX);

			// Quantities already billed per week are passed in so that the max-based generator can
			// take them into account when it bills the period.
			ArrayList<?> alreadyBilledQtyPerWeek = ilR_InvoiceEntities.getAlreadyBilledQtyPerWeek(invoiceHeader, custInvGen);

			InvoiceLineRentSQMax ilrsq = Main.getBean(InvoiceLineRentSQMax.class);
			ilrsq.createRENTInvoiceLinesFromSQMaxItem(invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), plpc, sqMaxItemLines, ilR_InvoiceEntities.getAllActiveRENTPricesPerDate(invoiceHeader,plpc,custInvGen), alreadyBilledQtyPerWeek, plpc, ilR_InvoiceEntities);

		}else if(plpc.getInventoryBillingType()==1) {
			// This only writes a debug message when inventory type 1 fails the max-based
			// conditions. Other inventory types fall through without any line or message.
			custInvGen.write_debugMessage(4, "No rent lines generated either because InventoryBillingType of the productlistpercustomer is not set to 'Real Quantity'  OR "
					+ "NextPeriodStartDate is not filled OR (it is not a Direct invoice and customer is set on Products per Wearer) !");
		}
	}

	/**
	 * Bills a "*" size plpc through per-size dummy lines. It uses the same items-versus-max choice
	 * as createRentBM3b, but each dummy gets its own price maps and EU lines.
	 */
	private void createRentBM3b_SpecialCode(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, boolean rentForNonReturnedPool, InvoiceLineRentInvoiceEntities ilR_InvoiceEntities) throws ServerArchipelException{
		boolean directInvoiceAllServices = custInvGen.getInvoiceEntities().isDirectInvoiceAllServices();

		@SuppressWarnings("unchecked")
		ArrayList<DTOSQItemsInCirculation> sqMaxItemLines = (ArrayList<DTOSQItemsInCirculation>)custInvGen.getInitialCollection(CustomerCollection.SQMAX);
		@SuppressWarnings("unchecked")
		ArrayList<DTOSQItemsInCirculation> sqItemLines = (ArrayList<DTOSQItemsInCirculation>)custInvGen.getInitialCollection(CustomerCollection.SQITEMS);
		@SuppressWarnings("unchecked")
		ArrayList<ProductListPerCustomer> plpcLines = (ArrayList<ProductListPerCustomer>)custInvGen.getInitialCollection(CustomerCollection.PLPC);

		// The dummy lines come from SQ items or from SQ max lines, and the choice follows the same
		// module and non-returned pool test used for billing below.
		ArrayList<?> dummyPLPCs = getDummyPLPCLinesFromSQ(invoiceHeader, plpc, (!hasBDE && !hasRENTBASEDONMAX) || rentForNonReturnedPool ? sqItemLines : sqMaxItemLines, priceLists, discountLists, 2,plpcLines);

		if (dummyPLPCs != null) {
			for(Iterator<?> itDummy = dummyPLPCs.iterator();itDummy.hasNext();){
				ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();

				HashMap<Date, Double> allActiveRENTPricesPerDateForSize = new HashMap<Date, Double>();
				HashMap<Date, Double> allActiveREPLACEMENTPricesPerDateForSize = new HashMap<Date, Double>();
				iL_UtilityBean.buildPricesPerDate(settingsAndModules, invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC, invoiceHeader, 2, allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDateForSize, custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());

				// Replacement prices are built only when the invoice frequency is not 0 or the
				// invoice is direct. That is the same gate used for the EU lines further down.
				if(invoiceHeader.getInvoiceFrequency().getID()!=0 || directInvoiceAllServices){ 
					iL_UtilityBean.buildPricesPerDate(settingsAndModules, invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC, invoiceHeader, 3, allActiveREPLACEPriceListsPerDate, allActiveREPLACEMENTPricesPerDateForSize, custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());
				}

				// In this branch sqItemLinesForAdvance is always the in-advance collection. The
				// standard sqItemLines list is passed alongside it, unlike in createRentBM3b.
				if((!hasBDE && !hasRENTBASEDONMAX) || rentForNonReturnedPool){

					@SuppressWarnings("unchecked")
					ArrayList<DTOSQItemsInCirculation> sqItemLinesForAdvance = (ArrayList<DTOSQItemsInCirculation>)custInvGen.getInitialCollection(CustomerCollection.SQITEMSINADVCANCE);

					HashMap<?, ?> deliveredAmtIncludingNoChargeCC = iLR_UtilityBean.getDeliveredAmtIncludingNoCharge(dummyPLPC, deliveryNotes, true, allActiveRENTPricesPerDateForSize, deliveredAmtIncludingNoChargePerPrice, deliveredAmtPerDelSchemePerPrice, forCompanyLLG);

					InvoiceLineRentSQItem ilsq = Main.getBean(InvoiceLineRentSQItem.class);
					ilsq.createRENTInvoiceLinesFromSQItem(invoiceHeader, dummyPLPC, sqItemLines, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDateForSize, deliveredAmtIncludingNoChargeCC, sqItemLinesForAdvance, priceLists, ilR_InvoiceEntities.retriveSizesInvoicedPerCPFM(dummyPLPC), ilR_InvoiceEntities);

				} else if (plpc.getInventoryBillingType() == 1 && (invoiceHeader.getInvoiceFrequency().getID()==0 || directInvoiceAllServices || invoiceHeader.getCustomer().getGarmentRentSpecification()!=1) && invoiceHeader.getNextPeriodStartDate() == null ){

					ArrayList<?> alreadyBilledQtyPerWeek = ilR_InvoiceEntities.getAlreadyBilledQtyPerWeek(invoiceHeader, custInvGen);

					// This local cutOffDate, taken from the rent invoice entities for the original
					// plpc, hides the inherited field for the rest of this branch. So the SQ-max
					// window starts the day after this date.
					Date cutOffDate = iLR_InvoiceEntities.getCutOffDate(plpc, custInvGen, invoiceHeader);

					InvoiceLineRentSQMax ilrsq = Main.getBean(InvoiceLineRentSQMax.class);
					ilrsq.createRENTInvoiceLinesFromSQMaxItem(invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), dummyPLPC, sqMaxItemLines, allActiveRENTPricesPerDateForSize, alreadyBilledQtyPerWeek, plpc, ilR_InvoiceEntities);

				}

				if(invoiceHeader.getInvoiceFrequency().getID()!=0 || directInvoiceAllServices){ 
					InvoiceLineAutoReplace ilra = Main.getBean(InvoiceLineAutoReplace.class);
					ilra.doGenerateEULines(dummyPLPC, custInvGen, invoiceHeader, custInvGen.getInvoiceEntities(), custInvGen.getParam(), allActiveREPLACEMENTPricesPerDateForSize);
				}

				// Both per-size maps are emptied after each dummy. The replacement map may never
				// have been filled when the frequency gate was closed.
				allActiveRENTPricesPerDateForSize.clear();
				allActiveRENTPricesPerDateForSize = null;
				allActiveREPLACEMENTPricesPerDateForSize.clear();
				allActiveREPLACEMENTPricesPerDateForSize = null;
			}
		}
	}

	/**
	 * There are three in-advance sources, tested in order: daily RQA for invoice-per-activity with
	 * a frequency-related price, weekly RQA when the setting Bm3RentBasedOnRQA is 1, and otherwise
	 * SQ mats over the correction helper dates.
	 */
	private void createRentBM3_InAdvance(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList<Date> currHelperDates) throws ServerArchipelException{
		/**BM3**if run for advance period (service start date filled in invoice wizard) ports RENT from SQ mats or from RQA per ppc. 
		 * Rent is ported according to units in circulation EXCEPT if custom setting BM3RentBasedOnRQA has value yes. in this 
		 * case method createRENTInvoiceLinesFromRQA of iLR_RQA is used even for current period if setting is yes.
		 * If invoice per activity (PPC says per credit note) and InvoiceFreqRelatedRentPrice is checked for current ppc, then rent per start/end date of DN is created*/

		if(isInvoicePerActivity && plpc.isInvoiceFreqRelatedRentPrice()) {

			ArrayList<?> allDatesInInvoicePeriod = ABSUtil.calculateAllDatesInPeriod(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate());
			HashMap<?, ?> allInvoiceCorrectionTypesCodePerID = pdInvoiceCorrectionType.allInvoiceCorrectionTypesCodePerID();

			// standardStartDate is one frequency step before the invoice end date when the
			// INVOICEPERACTIVITY module is present, and null otherwise.
			Date standardStartDate = custInvGen.hasModule("INVOICEPERACTIVITY") ? invoiceHeader.getInvoiceFrequency().getNextDateForFrequency(invoiceHeader.getEndDate(), -1): null;

			InvoiceLineRentRqa ilr = Main.getBean(InvoiceLineRentRqa.class);
			ilr.createRENTInAdvanceInvoiceLinesFromRQA(invoiceHeader, plpc, allDatesInInvoicePeriod, allInvoiceCorrectionTypesCodePerID, ABSUtil.getDatePlusDays(cutOffDate, 1), standardStartDate, iLR_InvoiceEntities);


		} else if(custInvGen.getSettingOrModule().getBm3RentBasedOnRQA() == 1){
			custInvGen.write_debugMessage(3, "Create RENT From RQA between "+invoiceHeader.getStartDate()+" and "+invoiceHeader.getEndDate());
			InvoiceLineRentRqa ilr = Main.getBean(InvoiceLineRentRqa.class);
			// The RQA rent covers the next period's end-of-week dates, and its last argument is
			// true. The correction call that follows uses currHelperDates, so both the advance
			// period and the current correction period get lines.
			ilr.createRENTInvoiceLinesFromRQA(invoiceHeader, ABSUtil.calculateAllEndOfWeekDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate()), plpc, deliveredAmtIncludingNoChargePerPrice, 
					allActiveRENTPricesPerDate, invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate(), true);

			//THIS is RENT, but it will be put in ArrearCorrection lines because AdvanceStartDate was filled, but it shall not be BM2-like Advance period
			//RENT lines created above wiht RQA, are created for Advance period, because AdvanceStartDate is filled as well.

			ilr.createRENTInAdvanceCorrectionFromRQAbm3RentBasedOnRQA(invoiceHeader, currHelperDates, plpc, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
		} else {

			// Delivered amounts are worked out with the shared per-price maps before the SQ-mats
			// generator runs over corrHelperDates.
			InvoiceLineRentSQMats ils = Main.getBean(InvoiceLineRentSQMats.class); 
			HashMap<?, ?> deliveredAmtIncludingNoCharge = iLR_UtilityBean.getDeliveredAmtIncludingNoCharge(plpc, deliveryNotes, true, allActiveRENTPricesPerDate, deliveredAmtIncludingNoChargePerPrice, deliveredAmtPerDelSchemePerPrice, forCompanyLLG);
			ils.createRENTInAdvanceInvoiceLinesFromSQMats(invoiceHeader, plpc, deliveredAmtIncludingNoCharge, priceLists, corrHelperDates, iLR_InvoiceEntities);
		}
	}

	/**
	 * Rent in arrear for billing method 3, real quantities. BDE or RENTBASEDONMAX billing from max
	 * items always comes first, before any invoice-per-activity handling.
	 */
	private void createRentBM3_inArrear(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList<Date> currHelperDates) throws ServerArchipelException{
		if((hasBDE || hasRENTBASEDONMAX )){ //means rent lines based on max items in circulation
			createRentBM3_BDEOrRENTBASEDONMAX(invoiceHeader, plpc, iLR_InvoiceEntities); 
		}else{
			// Per-activity billing needs no next period start date and a frequency-related rent
			// price. Any other case bills RQA over currHelperDates.
			if(isInvoicePerActivity && invoiceHeader.getNextPeriodStartDate() == null && plpc.isInvoiceFreqRelatedRentPrice()){
				createRentBM3_InvoicePerActivity(invoiceHeader, plpc);
			}else{
				createRentBM3(invoiceHeader, plpc, currHelperDates);
			}
		}
	}

	/**
	 * A null next period start date means rent in arrear from SDL over currHelperDates. Otherwise
	 * delivered amounts are worked out first and the in-advance path is taken.
	 */
	private void createRentBM1(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList<Date> currHelperDates) throws ServerArchipelException{
		if(invoiceHeader.getNextPeriodStartDate() == null){
			InvoiceLineRentSdl ilSDL = Main.getBean(InvoiceLineRentSdl.class);
			ilSDL.createRENTInvoiceLinesFromSDL(invoiceHeader, currHelperDates, plpc, allActiveRENTPricesPerDate, discountLists, deliveredAmtIncludingNoChargePerPrice, deliveredAmtPerDelSchemePerPrice);
		}else{
			HashMap<?, ?> deliveredAmtIncludingNoChargeCC = iLR_UtilityBean.getDeliveredAmtIncludingNoCharge(plpc, deliveryNotes, true, allActiveRENTPricesPerDate, deliveredAmtIncludingNoChargePerPrice, deliveredAmtPerDelSchemePerPrice, forCompanyLLG);
			createRentInAdvanceBM1(invoiceHeader, plpc, deliveredAmtIncludingNoChargeCC);
		}
	}

	/**
	 * Plain RQA rent over the invoice start to end dates. The last argument is false, unlike the
	 * in-advance call in createRentBM3_InAdvance, which passes true.
	 */
	private void createRentBM3(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc , ArrayList<Date> currHelperDates ) throws ServerArchipelException{
		InvoiceLineRentRqa ilr = Main.getBean(InvoiceLineRentRqa.class);
		ilr.createRENTInvoiceLinesFromRQA(invoiceHeader, currHelperDates, plpc, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate, invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), false);
	}

	/**
	 * Bills RQA rent day by day from the day after cutOffDate through the invoice end date, over
	 * all distribution points of the plpc.
	 */
	private void createRentBM3_InvoicePerActivity(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) throws ServerArchipelException{

		custInvGen.write_debugMessage(3, "Create RENT From RQA between "+ABSUtil.getDatePlusDays(cutOffDate, 1)+" and "+invoiceHeader.getEndDate());
		
		// Frequency info is loaded before getNextDateForFrequency is used a few lines below.
		pdInvoiceFrequency.loadInfo(invoiceHeader.getInvoiceFrequency());

		ArrayList<?> allDipForCustAndPLPC = pdDistributionPoint.getAllDistrPointsForPLPC(plpc);
		// Every calendar date in the window is listed. For example, a cutOffDate of the 31st and
		// an end date of the 7th of the next month give seven dates, the 1st to the 7th.
		ArrayList<?> allDatesInInvoicePeriod = ABSUtil.calculateAllDatesInPeriod(ABSUtil.getDatePlusDays(cutOffDate, 1), invoiceHeader.getEndDate());

		HashMap<?, ?> allInvoiceCorrectionTypesCodePerID = pdInvoiceCorrectionType.allInvoiceCorrectionTypesCodePerID();

		Date standardStartDate = custInvGen.hasModule("INVOICEPERACTIVITY") ? invoiceHeader.getInvoiceFrequency().getNextDateForFrequency(invoiceHeader.getEndDate(), -1): null;


		InvoiceLineRentRqa ilr = Main.getBean(InvoiceLineRentRqa.class);
		ilr.createRENTInvoiceLinesFromRQA(invoiceHeader, plpc, allDatesInInvoicePeriod, ABSUtil.getDatePlusDays(cutOffDate, 1), invoiceHeader.getEndDate(), allDipForCustAndPLPC, false, null, allInvoiceCorrectionTypesCodePerID, false, 9, false, false, standardStartDate, iLR_InvoiceEntities);
	}

	/**
	 * Max-based rent when BDE or RENTBASEDONMAX is active. For a "*" size, each dummy line is
	 * billed with its own rent price map, and then the original plpc is always billed with the
	 * shared map.
	 */
	private void createRentBM3_BDEOrRENTBASEDONMAX(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, InvoiceLineRentInvoiceEntities ilR_InvoiceEntities) throws ServerArchipelException{

		@SuppressWarnings("unchecked")
		ArrayList<DTOSQItemsInCirculation> sqMaxItemLines = (ArrayList<DTOSQItemsInCirculation>)custInvGen.getInitialCollection(CustomerCollection.SQMAX);
		@SuppressWarnings("unchecked")
		ArrayList<ProductListPerCustomer> plpcLines = (ArrayList<ProductListPerCustomer>)custInvGen.getInitialCollection(CustomerCollection.PLPC);

		ArrayList<?> alreadyBilledQtyPerWeek = ilR_InvoiceEntities.getAlreadyBilledQtyPerWeek(invoiceHeader, custInvGen);

		// The local cutOffDate from the rent invoice entities hides the inherited field, so both
		// SQ-max calls start on the day after this value.
		Date cutOffDate = iLR_InvoiceEntities.getCutOffDate(plpc, custInvGen, invoiceHeader);

		InvoiceLineRentSQMax ilrsq = Main.getBean(InvoiceLineRentSQMax.class);
		// Each dummy gets a fresh rent price map that is emptied after its call. The same
		// alreadyBilledQtyPerWeek list and original plpc are passed to every call.
		if (plpc.getSizeDefinition().getCode().equals("*")) {
			ArrayList<?> dummyPLPCs = getDummyPLPCLinesFromSQ(invoiceHeader, plpc, sqMaxItemLines, priceLists, discountLists, 2,plpcLines);

			if (dummyPLPCs != null) {
				for(Iterator<?> itDummy = dummyPLPCs.iterator();itDummy.hasNext();){
					ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();

					HashMap<Date, Double> allActiveRENTPricesPerDateForSize = new HashMap<Date, Double>();
					iL_UtilityBean.buildPricesPerDate(settingsAndModules, invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC, invoiceHeader, 2, allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDateForSize, custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());

					ilrsq.createRENTInvoiceLinesFromSQMaxItem(invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), dummyPLPC, sqMaxItemLines, allActiveRENTPricesPerDateForSize, alreadyBilledQtyPerWeek, plpc, ilR_InvoiceEntities);

					allActiveRENTPricesPerDateForSize.clear();
					allActiveRENTPricesPerDateForSize = null;
				}
			}
		}

		// Runs whether or not dummy lines were billed, using the shared rent price map built for
		// the original plpc.
		ilrsq.createRENTInvoiceLinesFromSQMaxItem(invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), plpc, sqMaxItemLines, allActiveRENTPricesPerDate, alreadyBilledQtyPerWeek, plpc, ilR_InvoiceEntities);

	}

	/**
	 * Billing method 2 (per delivery note). It may first add in-advance RQA rent, then always
	 * builds rent from delivery notes, visit dates and delivery dates.
	 */
	private void createRentBM2(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, InvoiceLineRentInvoiceEntities ilR_InvoiceEntities, ArrayList<Date> currHelperDates ) throws ServerArchipelException{

		CostCenter cc = pdCostCenter.getFirstCostCenterForPLPC(plpc);
		InvoiceLineRentRqa ilr = Main.getBean(InvoiceLineRentRqa.class); 
		// The plpc's first cost center is used if it exists. If not, the customer's default cost
		// center is used.
		CostCenter costCenter = cc!=null?cc : custInvGen.getInvoiceEntities().getDefaultCostCenter(invoiceHeader.getCustomer().getID());

		deliveryNotes = (ArrayList<PackingNote>)custInvGen.getInitialCollection(CustomerCollection.DELIVERYNOTE);

		/**BM2**RENT IN ADVANCE: B - 2)  If customer billing method = BM2 and Customer the NextPeriodEndDate is filled, Then rent in advance will be ported according to units issued 
		 * from BeginDate of invoice wizard until next period end date (according to the BM according BM2 method) */
		if(invoiceHeader.getNextPeriodEndDate() != null){
			// In-advance rent is added only when a next period end date exists, and it is scaled
			// by the rent stop factor taken from the rent invoice entities.
			Double rentStopFactor = ilR_InvoiceEntities.getRentStopFactor(custInvGen, invoiceHeader);
			ilr.createRENTInAdvanceInvoiceLinesFromRQA_BM2StartDate(invoiceHeader, plpc, costCenter, rentStopFactor, priceLists);
		}

		@SuppressWarnings("unchecked")
		ArrayList<ProductListPerCustomer> plpcLines = (ArrayList<ProductListPerCustomer>)custInvGen.getInitialCollection(CustomerCollection.PLPC);

		InvoiceLineRentDn ilrdn = Main.getBean(InvoiceLineRentDn.class);
		customer = invoiceHeader.getCustomer();
		// Overwrites both the inherited customer and the visitDates field for this plpc. The
		// delivery-note generator then receives visitDates.
		visitDates = iLR_UtilityBean.calculateDeliveries(custInvGen, customer, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
		HashSet deliveryDates = iLR_UtilityBean.getDistinctDeliveryDates(deliveryNotes);

		ArrayList<?> nonBusinessDaysInArrear = iLR_InvoiceEntities.getNonBusinessDaysInArrear(custInvGen, invoiceHeader);

		// Passes a flag saying whether a next period start date exists, together with the
		// non-business days in arrear for the invoice.
		ilrdn.createRENTInvoiceLinesFromDN(invoiceHeader, currHelperDates, plpc, deliveryNotes, visitDates, deliveryDates, costCenter, allActiveRENTPricesPerDate, 
				allActiveREPLACEMENTPricesPerDate, helperDates, invoiceHeader.getNextPeriodStartDate()!=null, plpcLines,priceLists, nonBusinessDaysInArrear);

	}

	/**
	 * Subscription customers get SDL rent in advance with the prepared date, year and week
	 * corrections. In-arrear SDL rent over corrHelperDates is added only when
	 * calcInArrearRentForCorrPer is set. Other customers are billed from SQ mats.
	 */
	private void createRentInAdvanceBM1(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, HashMap<?, ?> deliveredAmtIncludingNoChargeCC) throws ServerArchipelException{

		if (hasInvoiceSubscriptions)  {
			InvoiceLineRentSdl ilSDL = Main.getBean(InvoiceLineRentSdl.class);
			ilSDL.createRENTInAdvanceInvoiceLinesFromSDL(invoiceHeader, plpc, iLR_InvoiceEntities.getStartDateCorrections(), iLR_InvoiceEntities.getEndDateCorrections(), iLR_InvoiceEntities.getStartYearCorrections(), iLR_InvoiceEntities.getStartWeekCorrections(), iLR_InvoiceEntities.getEndYearCorrections(), 
					iLR_InvoiceEntities.getEndWeekCorrections(), correctionInvoiceLines, priceLists, iLR_InvoiceEntities);
			// This second SDL call bills the correction period in arrear, using the shared
			// delivered-amount maps and not the per-call map.
			if (calcInArrearRentForCorrPer) {
				ilSDL.createRENTInvoiceLinesFromSDL(invoiceHeader, corrHelperDates, plpc, allActiveRENTPricesPerDate, discountLists, deliveredAmtIncludingNoChargePerPrice, deliveredAmtPerDelSchemePerPrice);
			}
		} else {
			InvoiceLineRentSQMats ilSQMat = Main.getBean(InvoiceLineRentSQMats.class);
			ilSQMat.createRENTInAdvanceInvoiceLinesFromSQMats(invoiceHeader, plpc, deliveredAmtIncludingNoChargeCC, priceLists, corrHelperDates, iLR_InvoiceEntities);
		}
	}
	
	/**
	 * Returns null, so callers get no class name from this generator.
	 */
	@Override
	protected String getClassName() {
		return null;
	}

	/**
	 * Adds direct rent lines per wearer for customers with garment rent specification 6 or 7, and
	 * for no other value.
	 */
	protected void createRentForWearers(
			AbstractCustomerInvoiceGenerator<?> custInvGen,
			InvoiceHeader invoiceHeader,
			InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO,
			boolean rentInAdvanceSubscriptions) throws ServerArchipelException {
		//RENT Lines per Wearer
		boolean directInvoiceAllServices = custInvGen.getInvoiceEntities().isDirectInvoiceAllServices();
		// Skipped for in-advance subscriptions. Otherwise it needs a non-zero invoice frequency or
		// a direct invoice of all services, the same gate used for the EU and loss lines.
		if (!rentInAdvanceSubscriptions && (invoiceHeader.getInvoiceFrequency().getID()!=0 || directInvoiceAllServices)) {
			if (invoiceHeader.getCustomer().getGarmentRentSpecification()==6||
					invoiceHeader.getCustomer().getGarmentRentSpecification()==7) {
				InvoiceLineRentWearer ilRW = Main.getBean(InvoiceLineRentWearer.class);
				ilRW.doGenerateDirectLines(invoiceHeader);
			}
		}				
	}
	
	
}
