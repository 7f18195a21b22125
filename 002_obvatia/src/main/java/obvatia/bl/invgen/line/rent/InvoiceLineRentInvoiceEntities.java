package obvatia.bl.invgen.line.rent;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Rent data of a customer shared by the rent line generators: the status quo found for the
 * invoice period, the correction period of rent invoiced in advance, the delivered amounts per
 * delivery scheme and the rent prices per date.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentInvoiceEntities {

	/* last status quo found in the period (year 0 when none) */
	private int lastYearSQItemsInCirculation;
	private int lastWeekSQItemsInCirculation;
	private int lastYearSQMats;
	private int lastWeekSQMats;
	private int lastYearSQSets;
	private int lastWeekSQSets;
	private boolean useReferenceSQItems;
	private boolean useReferenceSQMats;
	private ArrayList sqSubTypesReferenceOrCombined;
	private ArrayList sqSubTypesRegularOrCombined;

	/* period of rent invoiced in advance that is corrected */
	private Date startDateCorrections;
	private Date endDateCorrections;
	private int startYearCorrections;
	private int startWeekCorrections;
	private int endYearCorrections;
	private int endWeekCorrections;

	/** delivered quantity per "deliverySchemeId*distributionPointId" */
	private HashMap<String, Integer> delAmountsPerScheme;

	/** origin of the loss lines made (1 periodical rent) */
	private int lossOrigin;

	/** closed days of the customer in the invoice period, read on first use */
	private ArrayList<?> nonBusinessDaysInArrear;

	/** sizes already invoiced per customer/product/finishing method */
	private HashMap<InvoiceLineRentUtilityBean.KeyFrom3Longs, ArrayList<?>> plpcInvoicedCPFM = new HashMap<InvoiceLineRentUtilityBean.KeyFrom3Longs, ArrayList<?>>();

	private InvoiceLineRentUtilityBean iLR_UtilityBean;

	/**
	 * The bean is fetched on first use and then kept. The delegating methods go through here and
	 * never read the field directly.
	 */
	private InvoiceLineRentUtilityBean getRentUtilityBean() {
		if (iLR_UtilityBean == null)
			iLR_UtilityBean = Main.getBean(InvoiceLineRentUtilityBean.class);
		return iLR_UtilityBean;
	}

	/**
	 * Looks up the last status quo (items, mats and sets) of the invoice period and keeps it here;
	 * returns whether the reference status quo is used for the items.
	 */
	public boolean isUseReferenceSQItems(AbstractCustomerInvoiceGenerator<?> custInvGen, BusinessUnit invoiceBU, Date startDate,
			Date endDate, boolean usePrevSQ, InvoiceFrequency invoiceFrequency) throws ServerArchipelException {
		// The call gets this object and fills its status quo fields. useReferenceSQItems is read
		// only after it returns, so the call must stay first.
		getRentUtilityBean().determineLastRunSQDates(custInvGen, this, invoiceBU, startDate, endDate, true, true, true, usePrevSQ,
				invoiceFrequency);
		return useReferenceSQItems;
	}

	/** Sizes to be considered for the customer/product/finishing method of the line. */
	public ArrayList<SizeDefinition> retriveSizesInvoicedPerCPFM(ProductListPerCustomer plpc) {
		// Passes this object's plpcInvoicedCPFM map. Whatever the call records there stays for
		// later calls on the same instance.
		return getRentUtilityBean().retriveSizesInvoicedPerCPFM(plpc, plpcInvoicedCPFM);
	}

	/**
	 * The cut-off date of the customer activity of the product, else the cut-off date of the run,
	 * else the day before the invoice period.
	 */
	public Date getCutOffDate(ProductListPerCustomer plpc, AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceHeader invoiceHeader) {
		Date cutOffDate = getRentUtilityBean().retrieveCutOffDatePerPLPCActivity(plpc, custInvGen, invoiceHeader);
		// The fallback order is the plpc activity cut-off date, then the cut-off date of a
		// periodical run, then the day before the invoice start. An invoice starting on the 1st
		// falls back to the last day of the previous month.
		if (cutOffDate == null && custInvGen.getGlobalParam() instanceof InvoiceParametersForPeriodicalInvoiceDTO)
			cutOffDate = ((InvoiceParametersForPeriodicalInvoiceDTO) custInvGen.getGlobalParam()).getCutOffDate();
		if (cutOffDate == null)
			cutOffDate = ABSUtil.getDatePlusDays(invoiceHeader.getStartDate(), -1);
		return cutOffDate;
	}

	/**
	 * Rent price of the line per week end of the invoice period (the price lists active at each
	 * week end).
	 */
	public HashMap<Date, Double> getAllActiveRENTPricesPerDate(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			AbstractCustomerInvoiceGenerator<?> custInvGen) throws ServerArchipelException {
		InvoiceLineRentUtilityBean rentUtility = getRentUtilityBean();
		boolean directInvoiceAllServices = custInvGen.getInvoiceEntities().isDirectInvoiceAllServices();
		boolean forCompanyLLG = custInvGen.getSettingOrModule().isForCompanyLLG();
		ArrayList<?> deliveryNotes = custInvGen.getInitialCollection(CustomerCollection.DELIVERYNOTE);
		@SuppressWarnings("unchecked")
		ArrayList<ProductListPerCustomer> plpcLines = (ArrayList<ProductListPerCustomer>) custInvGen
				.getInitialCollection(CustomerCollection.PLPC);
		@SuppressWarnings("unchecked")
		ArrayList<Date> helperDates = custInvGen.getInvoiceEntities().getHelperDates();

		ArrayList priceLists = rentUtility.getPriceLists(invoiceHeader);
		ArrayList replacementPriceLists = rentUtility.getReplacementPriceLists(invoiceHeader, directInvoiceAllServices);
		ArrayList<Date> weekEnds = rentUtility.retrieveWeekEndsForPriceDetermination(false, invoiceHeader.getEndDate(), helperDates,
				deliveryNotes, invoiceHeader, directInvoiceAllServices, forCompanyLLG, plpcLines);

		// Both maps are output parameters of the next call, filled per week end.
		HashMap<Date, ArrayList<?>> rentPriceListsPerDate = new HashMap<Date, ArrayList<?>>();
		HashMap<Date, ArrayList<?>> replacePriceListsPerDate = new HashMap<Date, ArrayList<?>>();
		rentUtility.getAllActiveRent_ReplacementPRicesForRent(custInvGen, invoiceHeader, custInvGen.getInvoiceEntities(),
				directInvoiceAllServices, priceLists, replacementPriceLists, weekEnds, rentPriceListsPerDate,
				replacePriceListsPerDate, deliveryNotes);

		// A new map is built on every call. Nothing is cached, so every call repeats the price
		// list lookups.
		HashMap<Date, Double> rentPricesPerDate = new HashMap<Date, Double>();
		Main.getBean(InvoiceLineUtilityBean.class).buildPricesPerDate(custInvGen.getSettingOrModule(),
				invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 2, rentPriceListsPerDate, rentPricesPerDate,
				directInvoiceAllServices);
		return rentPricesPerDate;
	}

	/** Quantities already billed per week when only additions are billed for the max SQ, else null. */
	public ArrayList<?> getAlreadyBilledQtyPerWeek(InvoiceHeader invoiceHeader, AbstractCustomerInvoiceGenerator<?> custInvGen)
			throws ServerArchipelException {
		return getRentUtilityBean().retrieveAlreadyBilledQtyPerWeek(invoiceHeader, custInvGen);
	}

	/** Factor of the rent in advance left after the closed days of the next period (of 30 days). */
	public Double getRentStopFactor(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		// The closed days are completed before the factor is worked out, because the factor is
		// computed from them.
		return getRentUtilityBean().retrieveRetFactor(custInvGen, invoiceHeader, getNonBusinessDaysInArrear(custInvGen, invoiceHeader));
	}

	/** Closed days of the customer in the invoice period; read on the first call. */
	public ArrayList<?> getNonBusinessDaysInArrear(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		// The field is replaced by the result. The list passed in is whatever the previous call
		// left there, or null on the first call.
		nonBusinessDaysInArrear = getRentUtilityBean().completeNonBusinessDays(custInvGen, invoiceHeader, nonBusinessDaysInArrear);
		return nonBusinessDaysInArrear;
	}

	/** Closed days read by getNonBusinessDaysInArrear(custInvGen, invoiceHeader), null before. */
	public ArrayList getNonBusinessDaysInArrear() {
		// Stays null until the overload taking custInvGen and invoiceHeader has run.
		return nonBusinessDaysInArrear;
	}

	/** Invoices made in advance for the period after the previous invoice. */
	public ArrayList getPreviousIHsInAdvanceToCorrect(Customer customer, BusinessUnit invoiceBU, InvoiceHeader previousIH)
			throws ServerArchipelException {
		return getRentUtilityBean().getPreviousIHsInAdvanceToCorrect(customer, invoiceBU, previousIH);
	}

	public int getLastYearSQItemsInCirculation() {
		return lastYearSQItemsInCirculation;
	}

	public void setLastYearSQItemsInCirculation(int lastYearSQItemsInCirculation) {
		this.lastYearSQItemsInCirculation = lastYearSQItemsInCirculation;
	}

	public int getLastWeekSQItemsInCirculation() {
		return lastWeekSQItemsInCirculation;
	}

	public void setLastWeekSQItemsInCirculation(int lastWeekSQItemsInCirculation) {
		this.lastWeekSQItemsInCirculation = lastWeekSQItemsInCirculation;
	}

	public int getLastYearSQMats() {
		return lastYearSQMats;
	}

	public void setLastYearSQMats(int lastYearSQMats) {
		this.lastYearSQMats = lastYearSQMats;
	}

	public int getLastWeekSQMats() {
		return lastWeekSQMats;
	}

	public void setLastWeekSQMats(int lastWeekSQMats) {
		this.lastWeekSQMats = lastWeekSQMats;
	}

	public int getLastYearSQSets() {
		return lastYearSQSets;
	}

	public void setLastYearSQSets(int lastYearSQSets) {
		this.lastYearSQSets = lastYearSQSets;
	}

	public int getLastWeekSQSets() {
		return lastWeekSQSets;
	}

	public void setLastWeekSQSets(int lastWeekSQSets) {
		this.lastWeekSQSets = lastWeekSQSets;
	}

	public boolean isUseReferenceSQItems() {
		return useReferenceSQItems;
	}

	public void setUseReferenceSQItems(boolean useReferenceSQItems) {
		this.useReferenceSQItems = useReferenceSQItems;
	}

	public boolean isUseReferenceSQMats() {
		return useReferenceSQMats;
	}

	public void setUseReferenceSQMats(boolean useReferenceSQMats) {
		this.useReferenceSQMats = useReferenceSQMats;
	}

	public ArrayList getSqSubTypesReferenceOrCombined() {
		return sqSubTypesReferenceOrCombined;
	}

	public void setSqSubTypesReferenceOrCombined(ArrayList sqSubTypesReferenceOrCombined) {
		this.sqSubTypesReferenceOrCombined = sqSubTypesReferenceOrCombined;
	}

	public ArrayList getSqSubTypesRegularOrCombined() {
		return sqSubTypesRegularOrCombined;
	}

	public void setSqSubTypesRegularOrCombined(ArrayList sqSubTypesRegularOrCombined) {
		this.sqSubTypesRegularOrCombined = sqSubTypesRegularOrCombined;
	}

	public Date getStartDateCorrections() {
		return startDateCorrections;
	}

	public void setStartDateCorrections(Date startDateCorrections) {
		this.startDateCorrections = startDateCorrections;
	}

	public Date getEndDateCorrections() {
		return endDateCorrections;
	}

	public void setEndDateCorrections(Date endDateCorrections) {
		this.endDateCorrections = endDateCorrections;
	}

	public int getStartYearCorrections() {
		return startYearCorrections;
	}

	public void setStartYearCorrections(int startYearCorrections) {
		this.startYearCorrections = startYearCorrections;
	}

	public int getStartWeekCorrections() {
		return startWeekCorrections;
	}

	public void setStartWeekCorrections(int startWeekCorrections) {
		this.startWeekCorrections = startWeekCorrections;
	}

	public int getEndYearCorrections() {
		return endYearCorrections;
	}

	public void setEndYearCorrections(int endYearCorrections) {
		this.endYearCorrections = endYearCorrections;
	}

	public int getEndWeekCorrections() {
		return endWeekCorrections;
	}

	public void setEndWeekCorrections(int endWeekCorrections) {
		this.endWeekCorrections = endWeekCorrections;
	}

	public HashMap<String, Integer> getDelAmountsPerScheme() {
		return delAmountsPerScheme;
	}

	public void setDelAmountsPerScheme(HashMap<String, Integer> delAmountsPerScheme) {
		this.delAmountsPerScheme = delAmountsPerScheme;
	}

	public int getLossOrigin() {
		return lossOrigin;
	}

	public void setLossOrigin(int lossOrigin) {
		this.lossOrigin = lossOrigin;
	}
}
