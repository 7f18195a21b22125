package obvatia.bl.invgen.line;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.rent.InvoiceLineRentInvoiceEntities;
import obvatia.bl.invgen.line.rent.InvoiceLineRentUtilityBean;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * Base of the rent line generators (invoice line type 1). A periodical invoice (and a direct EU
 * invoice) goes through doGeneratePeriodicalLines: the price lists of the customer are read once
 * per invoice, then for every product list line (specific sizes first, "*" sizes last) the
 * cut-off date, helper dates and rent prices per date are set up and
 * doGeneratePeriodicalLines(plpc, invoiceHeader) makes its lines. A direct US invoice goes through
 * doGenerateDirectLines and is dispatched per billing method to the doProcess_... methods.
 */
public abstract class AbstractInvoiceLineRentGenerator extends AbstractInvoiceLineGenerator_PLPCbased {

	protected InvoiceLineRentUtilityBean iLR_UtilityBean;
	/**
	 * Set in initializeRentData. It is taken from the customer's invoice parameters, so every rent
	 * generator in the same run shares one instance.
	 */
	protected InvoiceLineRentInvoiceEntities iLR_InvoiceEntities;

	/** true when the lines are made for a direct EU invoice (route control) */
	protected boolean directEU = false;

	/* data of the invoice */
	protected boolean directInvoiceAllServices;
	protected boolean forCompanyLLG;
	protected boolean hasBDE;
	protected boolean hasRENTBASEDONMAX;
	protected boolean hasBM2Excess;
	protected boolean isInvoicePerActivity;
	protected boolean hasRELATEDLOANBILLING;
	protected boolean hasInvoiceSubscriptions;
	protected ArrayList<Date> helperDates;
	protected ArrayList priceLists;
	protected ArrayList discountLists;
	protected ArrayList replacementPriceLists;
	protected HashMap<Date, ArrayList<?>> allActiveRENTPriceListsPerDate;
	protected HashMap<Date, ArrayList<?>> allActiveREPLACEPriceListsPerDate;

	/* data of the product list line */
	protected Date cutOffDate;
	protected ArrayList<Date> currHelperDates;
	protected ArrayList<Date> corrHelperDates;
	protected boolean calcInArrearRentForCorrPer;
	protected ArrayList correctionInvoiceLines;
	protected HashMap<Date, Double> allActiveRENTPricesPerDate;
	protected HashMap<Date, Double> allActiveREPLACEMENTPricesPerDate;
	protected HashMap deliveredAmtIncludingNoChargePerPrice;
	protected HashMap deliveredAmtPerDelSchemePerPrice;

	protected AbstractInvoiceLineRentGenerator(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
		// The utility bean is fetched once per generator and reused for every invoice and product
		// list line.
		iLR_UtilityBean = Main.getBean(InvoiceLineRentUtilityBean.class);
	}

	public void setDirectEU(boolean directEU) {
		this.directEU = directEU;
	}

	public boolean isDirectEU() {
		return directEU;
	}

	/**
	 * Makes the rent lines of a periodical (or direct EU) invoice for all product list lines of the
	 * customer.
	 */
	@SuppressWarnings("unchecked")
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// If no line is defined, the method returns before any logging or data setup.
		if (!isLineDefined()) {
			return;
		}
		custInvGen.write_debugMessage(2, "Generate lines : " + getClassName());

		// The product list lines are read once from the initial collection. Later invoices handled
		// by this generator reuse them.
		if (plpcs == null) {
			plpcs = (ArrayList<ProductListPerCustomer>) custInvGen.getInitialCollection(CustomerCollection.PLPC);
		}
		// The rent data is set up second because it reads inherited fields such as
		// invoiceEntities, settingsAndModules and customer.
		initializeMainData(invoiceHeader);
		initializeRentData(invoiceHeader);

		// If there are no product list lines, no lines are made, but the invoice data above is
		// still set up.
		if (plpcs != null) {
			// This loop takes the lines with a specific size code, and the next loop takes the
			// lines with size code "*". Each line is processed exactly once, and a line's size
			// definition must not be null.
			for (ProductListPerCustomer plpc : plpcs) {
				if (!plpc.getSizeDefinition().getCode().equals("*")) {
					processPeriodicalPLPC(invoiceHeader, plpc);
				}
			}
			for (ProductListPerCustomer plpc : plpcs) {
				if (plpc.getSizeDefinition().getCode().equals("*")) {
					processPeriodicalPLPC(invoiceHeader, plpc);
				}
			}
		}
		custInvGen.write_debugMessage(2, "End lines : " + getClassName() + "\n \n");
	}

	/**
	 * Reads the rent settings and the price lists of the customer at the week ends of the invoice.
	 */
	@SuppressWarnings("unchecked")
	protected void initializeRentData(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		directInvoiceAllServices = invoiceEntities.isDirectInvoiceAllServices();
		forCompanyLLG = settingsAndModules.isForCompanyLLG();
		hasBDE = settingsAndModules.hasModule("BDE");
		hasRENTBASEDONMAX = settingsAndModules.isRentBasedOnMax();
		hasBM2Excess = settingsAndModules.hasModule("BM2EXCESS");
		// Invoicing per activity applies only when both the setting and the customer's own flag
		// are on.
		isInvoicePerActivity = settingsAndModules.isInvoicePerActivity() && customer.isSplitInvoicesPerActivity();
		hasRELATEDLOANBILLING = settingsAndModules.isModuleRELATEDLOANBILLING();
		hasInvoiceSubscriptions = settingsAndModules.isHasInvoiceSubscriptions();

		InvoiceParametersForCustomerDTO param = custInvGen.getParam();
		iLR_InvoiceEntities = param.getiLR_InvoiceEntities();
		// The entities object is created on the first call only and stored in the parameters for
		// the following generators.
		if (iLR_InvoiceEntities == null) {
			iLR_InvoiceEntities = Main.getBean(InvoiceLineRentInvoiceEntities.class);
			param.setiLR_InvoiceEntities(iLR_InvoiceEntities);
		}

		helperDates = invoiceEntities.getHelperDates();
		// A null list of helper dates also falls back to the single week-end date.
		if (directEU || helperDates == null) {
			// A direct invoice covers the week of its invoice date only.
			helperDates = new ArrayList<Date>();
			helperDates.add(ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate()));
		}

		priceLists = iLR_UtilityBean.getPriceLists(invoiceHeader);
		discountLists = iLR_UtilityBean.getDiscountLists(invoiceHeader);
		replacementPriceLists = iLR_UtilityBean.getReplacementPriceLists(invoiceHeader, directInvoiceAllServices);

		// These maps are rebuilt per invoice and filled per week-end date by the utility bean.
		allActiveRENTPriceListsPerDate = new HashMap<Date, ArrayList<?>>();
		allActiveREPLACEPriceListsPerDate = new HashMap<Date, ArrayList<?>>();
		iLR_UtilityBean.constructPriceListsAndDiscountsAtWeekEnds(custInvGen, invoiceHeader, invoiceEntities, forCompanyLLG, helperDates,
				plpcs, invoiceHeader.getEndDate(), directInvoiceAllServices, allActiveRENTPriceListsPerDate,
				allActiveREPLACEPriceListsPerDate, deliveryNotes, hasInvoiceSubscriptions, replacementPriceLists, priceLists);
	}

	/**
	 * Sets up the data of one product list line (prices, special charges, tax group, cut-off date,
	 * helper dates, rent prices per date) and makes its lines.
	 */
	private void processPeriodicalPLPC(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) throws ServerArchipelException {
		// The entities are reset per product list line so that values from the previous line do
		// not carry into this one.
		invoiceEntities.resetInvoiceEntitiesFor_PLPC();
		bExtend = true;
		price = plpc.getCurrentPriceValue(2);
		discount = plpc.getCurrentDiscountValue(2);
		specialCharges = invoiceEntities.getSpecialCharges(custInvGen, invoiceHeader, plpc);
		taxGroup = iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer, 2, plpc.getProduct().getID());

		// For a direct EU invoice, the cut-off is the day before the start date, so every date
		// from the start counts. A start on a Monday gives the Sunday before.
		cutOffDate = directEU ? ABSUtil.getDatePlusDays(invoiceHeader.getStartDate(), -1)
				: iLR_InvoiceEntities.getCutOffDate(plpc, custInvGen, invoiceHeader);
		currHelperDates = iLR_UtilityBean.obtainFromHelperDatesOnlyDatesBiggerThanCutOffDate(invoiceHeader, directInvoiceAllServices,
				cutOffDate, helperDates);
		// This list is filled by constructCorrectionHelperDates, whose returned flag is kept for
		// the correction period.
		corrHelperDates = new ArrayList<Date>();
		calcInArrearRentForCorrPer = iLR_UtilityBean.constructCorrectionHelperDates(invoiceHeader, invoiceEntities, currHelperDates,
				corrHelperDates);
		correctionInvoiceLines = new ArrayList();

		// The price maps are new per line, so prices from one product list line never leak into
		// the next.
		allActiveRENTPricesPerDate = new HashMap<Date, Double>();
		allActiveREPLACEMENTPricesPerDate = new HashMap<Date, Double>();
		iLR_UtilityBean.constructPricesPerPLPC(custInvGen, plpc, invoiceHeader, directInvoiceAllServices, discountLists,
				allActiveRENTPriceListsPerDate, allActiveREPLACEPriceListsPerDate, settingsAndModules.getInvoicePriceDeterminationMethod(),
				forCompanyLLG, hasInvoiceSubscriptions, allActiveRENTPricesPerDate, allActiveREPLACEMENTPricesPerDate, hasBDE,
				hasBM2Excess);
		deliveredAmtIncludingNoChargePerPrice = new HashMap();
		deliveredAmtPerDelSchemePerPrice = new HashMap();

		// Calls the per-line overload. The base version only logs and makes no lines.
		doGeneratePeriodicalLines(plpc, invoiceHeader);
	}

	/**
	 * Makes the rent lines of one product list line of a periodical invoice. A generator that makes
	 * rent lines on periodical invoices overrides it; the others make none per line.
	 */
	protected void doGeneratePeriodicalLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		custInvGen.write_debugMessage(4, getClassName() + " makes no periodical rent lines for " + plpc.getProduct().getCode());
	}

	/**
	 * Rent lines of one product list line of a direct invoice, by merchandise type and billing
	 * method: linen and garments with billing method 2 by their billing method, garments with
	 * billing method 3 and inventory billing type 3 from the on-site inventory, other garments from
	 * the wearer inventories (not under a garment rent stop).
	 */
	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A line that should not be invoiced for line type 1 makes no lines at all.
		if (!plpc.shouldInvoice(1, customer.getGarmentRentSpecification())) {
			return;
		}
		// For this company rent is only billed on the delivery days of the line.
		if ("ARW".equals(settingsAndModules.getDatabaseCode()) && !plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate())) {
			return;
		}
		InvoiceParametersForCustomerDTO param = custInvGen.getParam();
		int typeOfMerchandise = plpc.getProduct().getTypeOfMerchandise();
		int billingMethod = plpc.getBillingMethod();
		// Linen with any billing method, and garments with billing method 2, are dispatched by
		// their billing method. Billing method 1 is split further by rent price frequency.
		if (typeOfMerchandise == 1 || (typeOfMerchandise == 2 && billingMethod == 2)) {
			if (billingMethod == 1) {
				if (plpc.isRentPriceFrequency()) {
					custInvGen.write_debugMessage(4, "Rent price frequency");
					doProcess_BM1_Frecuency(invoiceHeader, invoiceEntities, param, plpc);
				} else {
					doProcess_BM1(plpc, invoiceHeader, invoiceEntities);
				}
			} else {
				// Every billing method other than 1 ends up here for these product list lines.
				doProcess_otherBM(plpc, invoiceHeader, invoiceEntities, param);
			}
		} else if (typeOfMerchandise == 2 && billingMethod == 3 && plpc.getInventoryBillingType() == 3) {
			doProcess_BM3(plpc, invoiceHeader, invoiceEntities, param);
		} else if (typeOfMerchandise == 2 && !invoiceEntities.isGarmentRentStop() && billingMethod != 2) {
			doProcessGarmentRentInvLinesPerPLPC(invoiceEntities, invoiceHeader, plpc, param);
		}
	}

	/**
	 * Billing method 1 with a rent price per delivery frequency; returns the quantity billed. By
	 * default the line is billed as on a periodical invoice.
	 */
	public int doProcess_BM1_Frecuency(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO, ProductListPerCustomer plpc) throws ServerArchipelException {
		// This version always returns 0, whatever lines the periodical generation adds.
		doGeneratePeriodicalLines(plpc, invoiceHeader);
		return 0;
	}

	/**
	 * Billing method 1 with the normal rent price; returns the quantity billed. By default the line
	 * is billed as on a periodical invoice.
	 */
	protected int doProcess_BM1(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities)
			throws ServerArchipelException {
		doGeneratePeriodicalLines(plpc, invoiceHeader);
		return 0;
	}

	/** Billing methods 2 and 3. By default the line is billed as on a periodical invoice. */
	public void doProcess_otherBM(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO param) throws ServerArchipelException {
		doGeneratePeriodicalLines(plpc, invoiceHeader);
	}

	/** Garments billed from the on-site inventory. By default as on a periodical invoice. */
	public void doProcess_BM3(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO param) throws ServerArchipelException {
		doGeneratePeriodicalLines(plpc, invoiceHeader);
	}

	/** Garment rent from the wearer inventories. By default as on a periodical invoice. */
	public void doProcessGarmentRentInvLinesPerPLPC(InvoiceEntities invoiceEntities, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, InvoiceParametersForCustomerDTO param) throws ServerArchipelException {
		doGeneratePeriodicalLines(plpc, invoiceHeader);
	}
}
