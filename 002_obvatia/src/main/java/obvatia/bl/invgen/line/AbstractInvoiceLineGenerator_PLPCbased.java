/*
 * Base class for invoice line generators that produce lines per ProductListPerCustomer entry
 * (plpc). doGenerateDirectLines(InvoiceHeader) stops early if the line type is not defined for the
 * customer. Otherwise it loads the plpc list once, then loads per-invoice data in
 * initializeMainData. For each plpc it resets the per-plpc entities and copies that entry's price,
 * discount, charges, tax group and delivered amounts into shared protected fields before calling
 * the subclass's abstract doGenerateDirectLines(plpc, header). Those fields describe only the plpc
 * currently being processed, so a subclass may read them only inside that call.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractInvoiceLineGenerator_PLPCbased extends AbstractInvoiceLineGenerator
{
	/**
	 * Keys of the map returned by getCalculatedAmounts_perPLPC; initializePLPCData unboxes seven
	 * of them into double fields, so each of those seven keys must be present, since unboxing a
	 * missing (null) value throws NullPointerException. REPLACEAMOUNTLOSS is not copied into a
	 * field here.
	 */
	public enum AMOUNTS
	{
		DELIVEREDAMOUNT, DELIVEREDAMOUNTCOG, REPLACEAMOUNT,
		REPLACEAMOUNTLOSS, AUTOREPLACEAMOUNT,
		DELIVEREDAMOUNTINCLUDINGNOCHARGE,
		DELIVEREDQTYPERINVENTORY, AMOUNTTOMINUS
	}
	
	/*Initialized in AbstractInvoiceLineGenerator_PLPCbased.doGenerateDirectLines*/
	protected ArrayList<ProductListPerCustomer> plpcs;
	/*END Initialized in AbstractInvoiceLineGenerator_PLPCbased.doGenerateDirectLines*/
	protected ArrayList<WearerInventory> wearerInventoriesCopyForWash;
	
	/*Initialized in AbstractInvoiceLineGenerator_PLPCbased.initializePLPCData*/
	protected ArrayList<StandardDeliveryLine> standardDeliveryLines;
	/*END Initialized in AbstractInvoiceLineGenerator_PLPCbased.initializePLPCData*/
	
	/*Initialized in AbstractInvoiceLineGenerator_PLPCbased.initializeMainData*/
	protected ArrayList<PackingNote> deliveryNotes;
	protected ArrayList<PackingNote> deliveryNotesWihoutLines;
	/*END Initialized in AbstractInvoiceLineGenerator_PLPCbased.initializeMainData*/
	
	protected HashMap<AMOUNTS, Double> deliveredAmounts;
	/**
	 * Filled once per invoice in initializeMainData for the header's customer and invoice date,
	 * and passed on to createEmptyPInvoiceLine by callers.
	 */
	protected HashMap<SpecialCharge, Double> custSpecChargeAmounts;
	/**
	 * Reloaded for every plpc, and read by createEmptyPInvoiceLine when it attaches charges to a
	 * line.
	 */
	protected ArrayList<SpecialCharge> specialCharges;
	
	/**
	 * This and the following amount fields are overwritten for each plpc from deliveredAmounts, so
	 * they hold the current entry's values only.
	 */
	protected double deliveredAmount;
	/**
     *  In fact, amount for Replacements service
     */
	protected double autoReplaceAmount;
    protected double deliveredAmountCOG; // delivered amount for cost of goods only
    protected double amountToMinus;
    protected double replaceAmount;
    protected double deliveredAmountIncludingNoCharge;
    protected double deliveredQtyPerInventory;

	/*Initialized in AbstractInvoiceLineGenerator_PLPCbased.doGenerateDirectLines*/
    protected Customer customer;
    /**
     * Current price and discount of the plpc being processed, both fetched with the argument 2.
     */
    protected double price;
    protected double discount;
    /**
     * Reset to true before each plpc; a subclass may set it to false for its own lines.
     */
    protected boolean bExtend;
    /**
     * Reset to true once per invoice in initializeMainData, not per plpc.
     */
    protected boolean firstLineExtend;
    /*END Initialized in AbstractInvoiceLineGenerator_PLPCbased.doGenerateDirectLines*/

    protected String delSchemeCode = "";
    
	protected TaxGroup taxGroup;
	
    /**
     * Bounds of the week that contains the invoice date, computed in initializeMainData.
     */
    protected Date startDayOfWeek;
    protected Date endDayOfWeek;  
       
    /**
     * True only when the module is enabled, the product's merchandise type is 2, the billing
     * method is 1 and the plpc changes per week.
     */
    protected boolean isDeliveredQtyPerInventory; 
    
    protected int invoiceInsuranceMethod;
    
    
    protected int bm2TemporaryStopRentSetting;
    
    /**
     * Module flags, read again for every invoice in initializeMainData.
     */
    boolean hasImageCare;
    boolean hasEasyCare;

	protected AbstractInvoiceLineGenerator_PLPCbased(int invoiceLineType,
			int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		// Returning here skips all initialization, so the fields keep whatever the previous run
		// left in them.
		if (!isLineDefined()) {
			return;
		}

		custInvGen.write_debugMessage(2, "Generate lines : " + getClassName());

		// The list is loaded only while the field is null. If setOLDPlpcs ran first, its OLD_PLPC
		// list is kept, and a later invoice on the same instance reuses the list already loaded.
		if (plpcs == null) {
			plpcs = (ArrayList<ProductListPerCustomer>) custInvGen
					.getInitialCollection(CustomerCollection.PLPC);
		}

		// Must run before the loops, because initializePLPCData reads the deliveryNotes and
		// customer that it sets.
		initializeMainData(invoiceHeader);

		/*
		 * Specific sizes are processed first, wildcard sizes afterwards.
		 */
		for (ProductListPerCustomer plpc : plpcs) {
			// For entries with sizes M, *, L the order of processing is M, L, then *. Each entry
			// needs a non-null size definition and code.
			if (!plpc.getSizeDefinition().getCode().equals("*")) {
				createDetailsAndGenerateDirectLines(invoiceHeader, plpc);
			}
		}

		for (ProductListPerCustomer plpc : plpcs) {
			if (plpc.getSizeDefinition().getCode().equals("*")) {
				createDetailsAndGenerateDirectLines(invoiceHeader, plpc);
			}

		}

		// The default hook returns null, so the block below runs only for subclasses that supply
		// extra entries.
		ArrayList<ProductListPerCustomer> dummyPLPCs = getDummyPLPCList(invoiceHeader);
		if (dummyPLPCs != null && !dummyPLPCs.isEmpty()) {
			custInvGen.write_debugMessage(3, "Process "
					+ " remaining delivery note lines and products which are not in PLPC");
			for (ProductListPerCustomer dummyPLPC : dummyPLPCs) {
				createDetailsAndGenerateDirectLines(invoiceHeader, dummyPLPC);
			}
		}

		custInvGen.write_debugMessage(2, "End lines : "
				+ getClassName() + "\n \n");
	}

	protected boolean isLineDefined() throws ServerArchipelException {
		return custInvGen.isInvoiceLineTypeDefined(invoiceLineType);
	}

	/**
	 * Hook for a subclass. Used if there are products that is <b>not</b> in plpc but
	 * is in prendas.
	 * @return null if there are none
	 * @throws ServerArchipelException
	 */
	protected ArrayList<ProductListPerCustomer> getDummyPLPCList(
			InvoiceHeader invoiceHeader) throws ServerArchipelException {
		return null;
	}

	/**
	 * Order per plpc: log it, reset the per-plpc entities, load the plpc fields, and then let the
	 * subclass generate lines from those fields.
	 */
	private void createDetailsAndGenerateDirectLines(
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc)
					throws ServerArchipelException {
		loggingPLPCDetails(invoiceHeader, plpc);

		// Placed before initializePLPCData so that the invoiceEntities getters called there run
		// after the reset.
		invoiceEntities.resetInvoiceEntitiesFor_PLPC();
		initializePLPCData(plpc, invoiceHeader);

		doGenerateDirectLines(plpc, invoiceHeader);
	}

	protected boolean initializePeriodicalMainData(InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		return true;
	}

	/**
	 * Replaces plpcs with the OLD_PLPC collection. It only takes effect if called before
	 * doGenerateDirectLines, which keeps a non-null list.
	 */
	public void setOLDPlpcs(InvoiceParametersForCustomerDTO invoiceParameters)throws ServerArchipelException
	{
    	plpcs = (ArrayList<ProductListPerCustomer>)custInvGen.getInitialCollection(CustomerCollection.OLD_PLPC);
	}
	
	protected abstract String getClassName();

	
	/**
	 * Runs once per invoice header. It sets the delivery notes, customer, week bounds, customer
	 * special charge amounts and module settings that every plpc of that invoice shares.
	 */
	protected void initializeMainData(InvoiceHeader invoiceHeader) throws ServerArchipelException{
		deliveryNotes = (ArrayList<PackingNote>) custInvGen.getInitialCollection(CustomerCollection.DELIVERYNOTE);
		customer = invoiceHeader.getCustomer();
		firstLineExtend = true;
		delSchemeCode = "";
		startDayOfWeek = ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate());
		endDayOfWeek = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate());
		custSpecChargeAmounts = (HashMap<SpecialCharge, Double>) invoiceEntities.getCustSpecChargeAmounts(customer, invoiceHeader.getInvoiceDate());
		
		hasImageCare = settingsAndModules.isModuleImageCare();
		hasEasyCare = settingsAndModules.isModuleEasyCare();
		
		invoiceInsuranceMethod = settingsAndModules.getInvoiceInsuranceMethod();
		bm2TemporaryStopRentSetting = settingsAndModules.getBm2TemporaryStopRentSetting();
	}

	/**
	 * Loads every per-plpc field in one pass. The amount fields depend on the deliveryNotes set
	 * earlier in initializeMainData.
	 */
	private void initializePLPCData(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader)
			throws ServerArchipelException {

		// default for all lines will be true. Except in case where this variable is set to
		// false through a subclass from a service.
		this.bExtend = true;

		price = plpc.getCurrentPriceValue(2);
		discount = plpc.getCurrentDiscountValue(2);

		specialCharges = invoiceEntities.getSpecialCharges(custInvGen,
				invoiceHeader, plpc);
		standardDeliveryLines = invoiceEntities.getStandardDeliveryLines(
				custInvGen, invoiceHeader, plpc);

        isDeliveredQtyPerInventory = settingsAndModules.isModuleDeliveredQtyPerInventory()
                                     && plpc.getProduct().getTypeOfMerchandise() == 2
                                     && plpc.getBillingMethod() == 1
                                     && plpc.isChangesPerWeek();
		
		// The utility bean is fetched lazily from Main and then kept for later plpcs and for
		// createEmptyPInvoiceLine.
		if (iL_UtilityBean == null) {
			iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
		}
		this.taxGroup = iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer, 2, plpc.getProduct().getID());
		// Amounts are computed from all delivery notes of the invoice, restricted to this plpc,
		// and then unboxed into the fields below.
		deliveredAmounts = invoiceEntities.getCalculatedAmounts_perPLPC(custInvGen, deliveryNotes, plpc);
		deliveredAmount = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.DELIVEREDAMOUNT);
		autoReplaceAmount = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.AUTOREPLACEAMOUNT);
		deliveredAmountCOG = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.DELIVEREDAMOUNTCOG); // only cost of goods (not rental cost).
		amountToMinus = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.AMOUNTTOMINUS);
		replaceAmount = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.REPLACEAMOUNT);
		deliveredAmountIncludingNoCharge = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.DELIVEREDAMOUNTINCLUDINGNOCHARGE);			 
		deliveredQtyPerInventory = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.DELIVEREDQTYPERINVENTORY);
	}

	/**
	 * Reloads prices, charges, tax group and calculated amounts for the given plpc.
	 */
	private void initializePLPCWashPriceDates(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		price = plpc.getCurrentPriceValue(2);
		discount = plpc.getCurrentDiscountValue(2);

		specialCharges = invoiceEntities.getSpecialCharges(custInvGen,
				invoiceHeader, plpc);
		standardDeliveryLines = invoiceEntities.getStandardDeliveryLines(
				custInvGen, invoiceHeader, plpc);

	      isDeliveredQtyPerInventory = settingsAndModules.isModuleDeliveredQtyPerInventory()
                                     && plpc.getProduct().getTypeOfMerchandise() == 2
                                     && plpc.getBillingMethod() == 1
                                     && plpc.isChangesPerWeek();

		if (iL_UtilityBean == null) {
			iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
		}

		this.taxGroup = iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer, 2, plpc.getProduct().getID());

		deliveredAmounts = invoiceEntities.getCalculatedAmounts_perPLPC(custInvGen, deliveryNotes, plpc);

		deliveredAmount = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.DELIVEREDAMOUNT);
		autoReplaceAmount = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.AUTOREPLACEAMOUNT);
		deliveredAmountCOG = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.DELIVEREDAMOUNTCOG);
		amountToMinus = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.AMOUNTTOMINUS);
		replaceAmount = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.REPLACEAMOUNT);
		deliveredAmountIncludingNoCharge = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.DELIVEREDAMOUNTINCLUDINGNOCHARGE);
		deliveredQtyPerInventory = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.DELIVEREDQTYPERINVENTORY);
	}


	/**
	 * Builds a generated line without a product, size or tax group. Its type comes from this
	 * generator's invoiceLineType, its price from the argument and its discount from the discount
	 * field. It relies on iL_UtilityBean, which this class assigns in initializePLPCData.
	 */
	protected InvoiceLineProduct createEmptyPInvoiceLine(InvoiceLineType lineType, Object object,String description,
														 InvoiceHeader invoiceHeader, double price,int billedQty,boolean flag,String code,
                                                         HashMap<SpecialCharge, Double> custSpecChargeAmounts,
                                                         final long processBU_ID) throws ServerArchipelException
	{
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();

		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);

		InvoiceLineType invLineType = new InvoiceLineType(invoiceLineType);
		// Loading the type info must come first, because setSubjectToMinimum below reads
		// isIncludeInMinimumCalc from the loaded type.
		pdInvoiceLineType.loadInfo(invLineType);
		invoiceLine.setInvoiceLineType(invLineType);
		invoiceLine.setInvoiceLineSubType(0L);

		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWearerEmployment(null);

		invoiceLine.setWeighingCategory(null);
		invoiceLine.setCode(code);

		invoiceLine.setDescription(description);

		invoiceLine.setDeliveredQty(-999);
		invoiceLine.setBilledQty(billedQty);
		invoiceLine.setInventoryQty(0d);
		invoiceLine.setInvoiceQtyColumn(0);
		invoiceLine.setAdjustmentBilledQty(0d);
		invoiceLine.setAdjustmentPrice(0d);
		invoiceLine.setAdjustmentAmount(0d);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setSubjectToMinimum(invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());
		invoiceLine.setBillingMethod(0);
		invoiceLine.setSoilCountMethod(0);
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setTaxGroup(null);


		invoiceLine.setExtend(true);

		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setGenerated(true);


		// -999 marks a price that is not set
		double notRoundAmount = 0;
		if (invoiceLine.getPrice() != -999){
				// Example: billedQty 3, price 10 and discount 20 give 3 * 10 * 80 / 100 = 24.0.
				// With a price of -999 the amount stays 0.
				notRoundAmount = invoiceLine.getBilledQty() * invoiceLine.getPrice() * (100d - invoiceLine.getDiscountPercentage()) / 100d;
        	}

		// Rounded to the number of invoice amount decimals of the header's currency.
		invoiceLine.setAmount(ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));

		// Uses the specialCharges field of the current plpc together with the customer amounts
		// passed in.
		iL_UtilityBean.addSpecialChargesToInvLine(invoiceLine, 
                                                  specialCharges, 
                                                  custSpecChargeAmounts);

		return invoiceLine;
	}
	
	

    /**
     * Called once per plpc, after every shared per-plpc field has been loaded for that entry.
     */
    protected abstract void doGenerateDirectLines(ProductListPerCustomer plpc,
    		InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /**
     * The default implementation does nothing; a subclass can override it.
     */
    protected void createListsAndLinesForAllPLPCs(
			ArrayList<ProductListPerCustomer> plpcLines, InvoiceEntities invoiceEntities,
			InvoiceHeader invoiceHeader,
			InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO,
			ArrayList<?> deliveryNotes) throws ServerArchipelException {
	}    

	protected void loggingEUPLPCDetails(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc)
	{
		// Needs a non-null product, size definition and finishing method on the plpc, because each
		// one is dereferenced to build the message.
		custInvGen.write_debugMessage(2, "PROCESS " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode() + ", billingMeth=" + plpc.getBillingMethod() + ", dateActive=" + plpc.getDateActive()+ ", dateInactive=" + plpc.getDateInactive() + ", merchType=" + plpc.getProduct().getTypeOfMerchandise() + ", changesPerWeek=" + plpc.isChangesPerWeek() + ", invBillingType=" + plpc.getInventoryBillingType() + ", invInCirc=" + plpc.getInventoryInCirc() + ", qtyReturned=" + plpc.getQuantityReturned() + ", percAfterDepreciation =" + plpc.getPercentageAfterDepreciation() + ", chargeRentNoReturnPoolAfterWeeks =" + plpc.getChargeRentNoReturnPoolAfterWeeks());
	}
}
