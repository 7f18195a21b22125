/*
 * Supports rent invoice-line generation. It decides whether standard delivery lines bill rent on a
 * date, sums delivered and fixed rent quantities, and collects the week-end dates for which rent
 * and replacement price lists are loaded into caller-supplied maps. It also derives correction
 * periods and the last status-quo weeks, and accumulates invoice line additions. Most methods read
 * the generator's settings and the invoice header and write results into maps, lists or entity
 * objects passed in by the caller. The price helper pdPrices is loaded lazily by several methods
 * and used directly by others, so one of the loading methods has to run first. The reference-SQ
 * flags are set by determineLastRunSQDates and then read back through their getters.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterHistInvData;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineAddition;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SeasonWeek;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.billing.IPDCostCenterHistInvData;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.garment.IPDSQMaxItemInCirculation;
import obvatia.dal.garment.IPDStatusQuoHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the container hand out a new instance on each request, so the lazily
 * loaded price helper and the reference-SQ flags belong to one instance and are not shared between
 * lookups.
 */
@Service        @Scope("prototype")
public class InvoiceLineRentUtilityBean
{
	/**
	 * Loads delivery variations by packing note line IDs in getDeliveryVariationForBillingLoan.
	 */
	IPDDeliveryVariations pdDeliveryVariation;
	/**
	 * Used only by retrieveAlreadyBilledQtyPerWeek, to read the cumulated invoice line info.
	 */
	private IPDInvoiceLine pdInvoiceLine;
	/**
	 * Supplies the SQ max item lines to invoice for a customer, BU and week range in
	 * retrieveAlreadyBilledQtyPerWeek.
	 */
	private IPDSQMaxItemInCirculation pdSQMaxItemInCirculation;
	/**
	 * Finds the previous direct or periodical invoice, and the invoices generated in advance for a
	 * previous header's in-advance window.
	 */
	IPDInvoiceHeader pdInvoiceHeader;
	/**
	 * Returns the last status-quo header of a given SQ type and subtype list within a date range;
	 * determineLastRunSQDates depends on it.
	 */
	IPDStatusQuoHeader pdStatusQuoHeader;
	/**
	 * Answers whether a numbered process is defined for a plant; determineLastRunSQDates uses it
	 * to set the reference-SQ flags.
	 */
	private IPDPlantProcess pdPlantProcess;
	/**
	 * Source of cost center historical invoice data queried by selection criteria in
	 * getAllCCHIDperDIPHT.
	 */
	IPDCostCenterHistInvData pdCostCenterHistInvData;
	/**
	 * Provides every customer delivery scheme with its days; calculateDeliveries walks these per
	 * date.
	 */
	IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	/**
	 * Closed-day lookups for completeNonBusinessDays and calculateDeliveries; retrieveRetFactor
	 * fetches its own instance instead of using this field.
	 */
	IPDNonBusinessDay pdNonBusinessDay;
	/**
	 * Filled on first use by getDiscountLists, getPriceLists, getReplacementPriceLists and
	 * constructPricesPerPLPC. getAllActiveRent_ReplacementPRicesForRent and
	 * getDeliveryVariationForBillingLoan call it without loading it, so one of the loading methods
	 * must have run on this instance before them.
	 */
	IPricesPDHelper pdPrices;
	/**
	 * Set by determineLastRunSQDates from plant process 72 for monthly frequencies and reset to
	 * false otherwise; chooses the subtype list for mats queries.
	 */
	boolean useReferenceSQMats;
	/**
	 * Same as the mats flag but based on plant process 71; chooses the subtype list for the
	 * pieces-in-circulation query.
	 */
	boolean useReferenceSQItems;

	/**
	 * Read by getPreviousIHsInAdvanceToCorrect to choose between the invoice BU ID and -1.
	 * determineLastRunSQDates reads the setting into a local variable of the same name and does
	 * not assign this field.
	 */
	private boolean checkInvoicedBU;


	/******************************************************************************************************************************************
	 * shouldBillRentFromSDL - returns true if rent should be billed for the SDL at the given date;
	 * checks temporary rent stops, optionally the delivery scheme and the season
	 ******************************************************************************************************************************************/
	protected boolean shouldBillRentFromSDL(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, StandardDeliveryLine sdl, Date date, boolean checkDeliveryScheme, boolean checkSeason)
	{
		// inactive lines are billed only if the setting allows inactive CPL products
		if (!sdl.isActive(date) && customerInvoiceGenerator.getSettingOrModule().getInvoiceInactiveCPLProducts() == 0)
		{
			// An inactive line stops here only when the setting for inactive CPL products is 0;
			// with any other value, an inactive line still goes on to the stop checks below.
			return false;
		}
		// The scheme check is optional. When it is requested, a line with no scheme, or with a
		// scheme not active on the date, bills no rent. calculateRentQtyFromSDL asks for this
		// check.
		if (checkDeliveryScheme)
		{
			if (sdl.getDeliveryScheme() == null || !DeliverySchemeProcedures.isDeliverySchemeActive(sdl.getDeliveryScheme(), date))
			{
				return false;
			}
		}

		// Three temporary stop levels are checked in turn: per weekday, per year-week and per
		// single date. A stop blocks rent only when its rent-stop flag is set, so a stop that only
		// halts deliveries still lets rent be billed.
		TemporaryDeliveryStop tdsWeek = sdl.getWeekStop(date);
		if (tdsWeek != null && tdsWeek.isTempRentStopWeek())
		{
			return false;
		}

		TemporaryDeliveryStop tdsYearWeek = sdl.getYearWeekStop(date);
		if (tdsYearWeek != null && tdsYearWeek.isTempRentStopYearWeek())
		{
			return false;
		}

		TemporaryDeliveryStop tdsDateStop = sdl.getDateStop(date);
		if (tdsDateStop != null && tdsDateStop.isTempStopRentForDate())
		{
			return false;
		}

		// The season check is optional and applies only when the line has a season. A season whose
		// week list is null or empty blocks rent outright; a season with weeks lets the method
		// return true.
		if (checkSeason)
		{
			if (sdl.getSeason() != null)
			{
				if (sdl.getSeason().getAllWeeks() == null || sdl.getSeason().getAllWeeks().size() == 0)
				{
					return false;
				}
				int week = ABSUtil.getWeekNumber(date);
				SeasonWeek sw = null;
				Iterator<?> it = sdl.getSeason().getAllWeeks().iterator();
				while (it.hasNext())
				{
					sw = (SeasonWeek) it.next();
					if (sw.getWeekNumber() == week) return true;
				}
				return true;
			}
		}

		// Reaching here means none of the active, scheme, stop or season conditions blocked the
		// line.
		return true;
	}


	/******************************************************************************************************************************************
	 * calculateDeliveredAmount - determines the delivered amount from a list of
	 * SDL. If skipDate is true, every second line is skipped.
	 *******************************************************************************************************************************************/
	protected int calculateDeliveredAmount(ArrayList<?> sdlLines, HashMap<?, ?> delAmountsPerScheme, boolean skipDate)
	{
		// Any null or empty input yields 0 rather than an error, so callers can pass missing data
		// directly.
		if (sdlLines == null || sdlLines.isEmpty() || delAmountsPerScheme == null || delAmountsPerScheme.isEmpty()) return 0;
		int amount = 0;
		Iterator<?> it = sdlLines.iterator();
		while (it.hasNext())
		{
			StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
			// With skipDate the iterator takes the following element without looking at it, so
			// only lines at positions 0, 2, 4 and so on are counted. For example, five lines count
			// positions 0, 2 and 4.
			if (skipDate && it.hasNext())
			{
				it.next();
			}
			if (sdl.getDeliveryScheme() == null) continue;
			// The map key joins the scheme ID and the distribution point ID with "*", so scheme 12
			// at point 7 reads key "12*7"; the map must be built with the same format. Lines
			// sharing a key each add the value again, and a line without a scheme was skipped just
			// above.
			Integer val = (Integer) delAmountsPerScheme.get(sdl.getDeliveryScheme().getID() + "*" + sdl.getProductListPerDistrPoint().getDistributionPoint().getID()); 
			
			if (val != null) amount += val.intValue();
		}
		return amount;
	}


	/******************************************************************************************************************************************
	 * calculateRentQtyFromSDL - determines the fixed rent qty published on
	 * StandardDeliveryLines.
	 ******************************************************************************************************************************************/
	protected int calculateRentQtyFromSDL(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, Date date, ArrayList<?> sdlines)
	{
		// A null or empty list gives quantity 0.
		if (sdlines == null || sdlines.size() == 0) return 0;
		Iterator<?> it = sdlines.iterator();
		int qty = 0;
		while (it.hasNext())
		{
			StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
			// Lines are filtered with the scheme check on and the season check off. For example,
			// lines with fixed quantities 5 and 3, where the second falls in a rent-stop week,
			// give 5.
			if (!shouldBillRentFromSDL(customerInvoiceGenerator, sdl, date, true, false)) continue;
			qty += sdl.getFixedRentQuantity();
		}
		return qty;
	}


	/******************************************************************************************************************************************
	 * calculateDelSchemeFromSDL - determines the delivery scheme published on
	 * StandardDeliveryLines.
	 ******************************************************************************************************************************************/
	protected String calculateDelSchemeFromSDL(Date date, ArrayList<?> sdlines)
	{
		// Returns null for a null or empty list, and also when no line qualifies.
		if (sdlines == null || sdlines.size() == 0) return null;
		Iterator<?> it = sdlines.iterator();
		while (it.hasNext())
		{
			StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
			// Result depends on list order: the first line that is active on the date and has a
			// scheme supplies the code, and later lines are ignored.
			if (!sdl.isActive(date) || sdl.getDeliveryScheme() == null) continue;
			return sdl.getDeliveryScheme().getCode();
		}
		return null;
	}


	/******************************************************************************************************************************************
	 * isDelivered - checks if there was any CPL line at a certain date published
	 * on StandardDeliveryLines
	 ******************************************************************************************************************************************/
	protected boolean isDelivered(Date date, ArrayList<?> sdlines)
	{
		if (sdlines == null || sdlines.size() == 0) return false;
		Iterator<?> it = sdlines.iterator();
		while (it.hasNext())
		{
			StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
			// An active line whose scheme is active on the date counts as delivered.
			if (sdl.isActive(date) && sdl.getDeliveryScheme() != null && DeliverySchemeProcedures.isDeliverySchemeActive(sdl.getDeliveryScheme(), date)) return true;
			// A line also counts as delivered when it is active and has no scheme at all. An
			// active line whose scheme is inactive on the date does not count, and the loop moves
			// on.
			if (!sdl.isActive(date) || sdl.getDeliveryScheme() != null) continue;
			return true;
		}
		return false;
	}

	/**
	 * 
	 * constructPriceListsAndDiscountsAtWeekEnds - collects the active rent and replacement price lists for all week ends relevant for price determination
	 * 
	 * @throws ServerArchipelException
	 */
	public void constructPriceListsAndDiscountsAtWeekEnds(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, 
			boolean forCompanyLLG, ArrayList<Date> helperDates, ArrayList<ProductListPerCustomer> plpcLines, 
			Date toDate, boolean directInvoiceAllServices, HashMap<Date, ArrayList<?>> allActiveRENTPriceListsPerDate, HashMap<Date, ArrayList<?>> allActiveREPLACEPriceListsPerDate, 
			ArrayList<?> deliveryNotes,boolean rentInvoiceSubscriptions, ArrayList<?> replacementPriceLists, ArrayList priceLists) throws ServerArchipelException
	{
		// The in-advance flag passed here is rentInvoiceSubscriptions, so it decides whether the
		// arrear week-end or the in-advance week-end rules apply. The two maps are filled in
		// place, and for the per-date branch pdPrices must already be loaded.
		ArrayList<Date> weekEndsForPriceDetermination = retrieveWeekEndsForPriceDetermination(rentInvoiceSubscriptions, toDate, helperDates, deliveryNotes,
				invoiceHeader, directInvoiceAllServices, forCompanyLLG, plpcLines);
		// The sorted week-end list becomes the set of keys for both price list maps.
		getAllActiveRent_ReplacementPRicesForRent(customerInvoiceGenerator, invoiceHeader, invoiceEntities, directInvoiceAllServices, priceLists, replacementPriceLists, weekEndsForPriceDetermination, allActiveRENTPriceListsPerDate, allActiveREPLACEPriceListsPerDate, deliveryNotes);
	}

	/**
	 * 
	 * getDiscountLists - loads the active discount lists of the customer at the invoice end date
	 * 
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<?> getDiscountLists(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// Lazy lookup of the price helper; the field is shared with the other price methods.
		if (pdPrices == null)
		{
			pdPrices = Main.getBean(IPricesPDHelper.class);
		}
		// Passes list type 2 at the invoice end date with the last flag false. getPriceLists
		// passes the same type with flag true and a possibly later date.
		return pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 2, invoiceHeader.getEndDate(), false);
	}

	/**
	 * 
	 * getPriceLists - loads all active price lists of the customer at the end of the next period, or at the invoice end date if there is none
	 * 
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<?> getPriceLists(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		if (pdPrices == null)
		{
			pdPrices = Main.getBean(IPricesPDHelper.class);
		}
		// When an in-advance period exists its end date is used, so the lists cover the later
		// in-advance prices; otherwise the invoice end date is used.
		return pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 2, invoiceHeader.getNextPeriodEndDate() != null ? invoiceHeader.getNextPeriodEndDate()
				: invoiceHeader.getEndDate(), true);
	}

	/**
	 * 
	 * getReplacementPriceLists - loads all active replacement price lists of the customer at the invoice end date;
	 * returns null for direct invoices unless all services are invoiced directly
	 * 
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<?> getReplacementPriceLists(InvoiceHeader invoiceHeader, boolean directInvoiceAllServices) throws ServerArchipelException
	{
		// Lazy lookup of the shared price helper, done before the early return.
		if (pdPrices == null)
		{
			pdPrices = Main.getBean(IPricesPDHelper.class);
		}
		// Frequency ID 0 without directInvoiceAllServices returns null instead of a list, so
		// callers must accept a null replacement list.
		if (invoiceHeader.getInvoiceFrequency().getID() == 0L && !directInvoiceAllServices) return null;
		// Loads list type 3 at the invoice end date.
		return pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 3, invoiceHeader.getEndDate(), true);
	}

	/**
	 * 
	 * constructCorrectionHelperDates - determines the end date of the corrections and collects the helper dates after it;
	 * returns true if there are such dates
	 **/
	public boolean constructCorrectionHelperDates(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, ArrayList currHelperDates, ArrayList<Date> corrHelperDates)
	{
		// Stays false unless an in-advance period exists and some helper date lies after the
		// correction end date.
		boolean calcInArrearRentForCorrPer = false;

		// Nothing is computed for invoices without an in-advance period, and false is returned.
		if (invoiceHeader.getNextPeriodStartDate() != null)
		{
			// When the previous header had no in-advance period, corrections end at its end date.
			// When it had one, the correction end already held by invoiceEntities is kept
			// unchanged.
			InvoiceHeader previousIH = invoiceEntities.getPreviousIH();
			if (previousIH != null && previousIH.getNextPeriodStartDate() == null)
			{
				invoiceEntities.setEndDateCorrections(previousIH.getEndDate());
			}
			// Inside this branch the next-period start date is already non-null, so with no
			// previous header the assignment below replaces the start date with the header's end
			// date. Corrections then end at the end date.
			if (previousIH == null)
			{
				invoiceEntities.setEndDateCorrections(invoiceHeader.getStartDate());
			}
			if (previousIH == null && invoiceHeader.getNextPeriodStartDate() != null)
			{
				invoiceEntities.setEndDateCorrections(invoiceHeader.getEndDate());
			}

			// The test is strict. With no previous header the correction end equals the end date,
			// so this test fails and false is returned.
			if (ABSUtil.compareSQLDates(invoiceEntities.getEndDateCorrections(), invoiceHeader.getEndDate()) < 0 )
			{
				if (corrHelperDates == null)
				{
					corrHelperDates = new ArrayList<Date>();
				}
				Iterator itcurrhd = currHelperDates.iterator();
				Date cDate = null;

				while (itcurrhd.hasNext()){
					cDate = (Date)itcurrhd.next();
					// Only helper dates strictly after the correction end are kept. For example,
					// with the correction end on day 10 and helper dates on days 7, 14 and 21,
					// days 14 and 21 are added and the result is true.
					if(ABSUtil.compareSQLDates(invoiceEntities.getEndDateCorrections(), cDate) < 0){
						corrHelperDates.add(cDate);
					}
				}
				if (corrHelperDates.size() > 0) calcInArrearRentForCorrPer = true;			
				return calcInArrearRentForCorrPer; 
			}
		}//end of if (invoiceHeader.getNextPeriodStartDate() != null)

		return calcInArrearRentForCorrPer;
	}

	/**
	 * 
	 * obtainFromHelperDatesOnlyDatesBiggerThanCutOffDate - keeps from the helper dates only the dates after the cut-off date
	 */
	public ArrayList<Date> obtainFromHelperDatesOnlyDatesBiggerThanCutOffDate(InvoiceHeader invoiceHeader, boolean directInvoiceAllServices, Date cutOffDate, ArrayList helperDates)
	{
		// Returns null rather than an empty list when nothing qualifies.
		ArrayList<Date> currHelperDates = null;

		// Frequency ID 0 without directInvoiceAllServices, or missing helper dates, gives null
		// without filtering.
		if ((!(invoiceHeader.getInvoiceFrequency().getID() == 0L) || directInvoiceAllServices) && helperDates != null && helperDates.size() > 0)
		{
			Iterator itHelperDates = helperDates.iterator();
			while (itHelperDates.hasNext())
			{
				Date myDate = (Date) itHelperDates.next();
				// The comparison is strict, so a helper date equal to the cut-off date is dropped.
				if (ABSUtil.compareSQLDates(cutOffDate, myDate) < 0)
				{
					if (currHelperDates == null) currHelperDates = new ArrayList<Date>();
					currHelperDates.add(myDate);
				}
			}
			return currHelperDates;
		}
		return currHelperDates;
	}

	/**
	 * 
	 * constructPricesPerPLPC - builds the rent and replacement prices per date and sets the current discount of the PLPC
	 * 
	 * @throws ServerArchipelException
	 */
	public void constructPricesPerPLPC(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, boolean directInvoiceAllServices,
			ArrayList discountLists, HashMap<Date, ArrayList<?>> allActiveRENTPriceListsPerDate, HashMap<Date, ArrayList<?>> allActiveREPLACEPriceListsPerDate, int invoicePriceDeterminationMethod,
			boolean forCompanyLLG, boolean hasInvoiceSubscription, HashMap<Date, Double> allActiveRENTPricesPerDate,
			HashMap<Date, Double> allActiveREPLACEMENTPricesPerDate, boolean hasBDE, boolean hasBM2Excess) throws ServerArchipelException
	{

		// The per-date price building is handed to the general invoice line helper.
		InvoiceLineUtilityBean il_utilityBean = Main.getBean(InvoiceLineUtilityBean.class);

		// A product with merchandise type 2, billing method 1 and changes-per-week set gets no
		// per-date prices. Only its discount is set below.
		if (!(plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek()))
		{
			// Replacement prices (type 3) are built before rent prices (type 2). Both are built
			// only for non-zero frequencies or when directInvoiceAllServices is set, and each is
			// written into its own per-date price map.
			if (!(invoiceHeader.getInvoiceFrequency().getID() == 0L) || directInvoiceAllServices)
			{
				il_utilityBean.buildPricesPerDate(customerInvoiceGenerator.getSettingOrModule(), invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 3,
						allActiveREPLACEPriceListsPerDate, allActiveREPLACEMENTPricesPerDate, customerInvoiceGenerator.getInvoiceEntities().isDirectInvoiceAllServices());
			}
			// The last argument comes from the generator's invoice entities, not from the
			// directInvoiceAllServices parameter; only the condition uses the parameter.
			if (!(invoiceHeader.getInvoiceFrequency().getID() == 0L) || directInvoiceAllServices)
				il_utilityBean.buildPricesPerDate(customerInvoiceGenerator.getSettingOrModule(), invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 2,
						allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDate, customerInvoiceGenerator.getInvoiceEntities().isDirectInvoiceAllServices());
		}

		// The lazy lookup here uses the concrete PricesPDHelper class, whereas the other methods
		// use the interface.
		if (pdPrices == null)
		{
			pdPrices = Main.getBean(PricesPDHelper.class);
		}
		// The discount is found at the invoice end date from the given discount lists and stored
		// on the PLPC under type 2, for any product.
		plpc.setCurrentDiscount(2, pdPrices.findDiscount(2, discountLists, plpc, invoiceHeader.getEndDate()));
	}

	/**
	 * 
	 * getDeliveryVariationForBillingLoan - collects the packing note lines of loan billed products and loads their delivery variations
	 * 
	 * @throws ServerArchipelException
	 */
	public HashMap<?, ?> getDeliveryVariationForBillingLoan(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader, ArrayList<ProductListPerCustomer> plpcLines, ArrayList deliveryNotes)
			throws ServerArchipelException
	{
		HashMap<?, ?> deliveryVariations = null;

		// Without delivery notes there is nothing to match, and null is returned.
		if (deliveryNotes == null) return null;
		// Only with the RELATEDLOANBILLING module and invoice type 1; otherwise null is returned.
		if (customerInvoiceGenerator.getSettingOrModule().hasModule("RELATEDLOANBILLING") && invoiceHeader.getInvoiceType() == 1)
		{
			ArrayList packingNoteLines = new ArrayList();
			Iterator itPLPC = plpcLines.iterator();
			while (itPLPC.hasNext())
			{
				ProductListPerCustomer plpc = (ProductListPerCustomer) itPLPC.next();
				// Only products with merchandise type 1 and billing method 2 or 4 are looked at.
				if (plpc.getProduct().getTypeOfMerchandise() == 1
						&& (plpc.getBillingMethod() == 2 || plpc.getBillingMethod() == 4))
				{
					// Stores the type 104 price at the invoice end date on the PLPC. This uses
					// pdPrices directly, so the helper has to be loaded beforehand.
					plpc.setCurrentPrice(104, pdPrices.findPrice(104, plpc, invoiceHeader.getEndDate()));
					Iterator it = deliveryNotes.iterator();
					PackingNote packingNote = null;
					while (it.hasNext())
					{
						packingNote = (PackingNote) it.next();
						// Notes delivered on a date when the PLPC is not active are skipped.
						if (!plpc.isActive(packingNote.getDeliveryDate())) continue;
						if (packingNote.getAllPackingNoteLines() == null) continue;
						Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
						PackingNoteLine pnLine = null;
						while (itLines.hasNext())
						{
							pnLine = (PackingNoteLine) itLines.next();
							// The match is by product, size and finishing method ID. A "*" size
							// does not act as a wildcard here, unlike in
							// getDeliveredAmtIncludingNoCharge.
							if (plpc.getProduct().getID() == pnLine.getProduct().getID() && plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID()
									&& plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID())
							{
								// IDs are collected without removing duplicates, so a line that
								// matches two PLPCs appears twice.
								packingNoteLines.add(Long.valueOf(pnLine.getID()));
							}
						}
					}
				}
			}
			// The variation query runs only when at least one line matched; otherwise null is
			// returned.
			if (packingNoteLines.size() > 0)
			{
				deliveryVariations = pdDeliveryVariation.getAllForPackingNoteLine(packingNoteLines);
			}
		}
		return deliveryVariations;
	}

	/**
	 * 
	 * getDeliveredAmtIncludingNoCharge - determines the delivered amounts per cost center, per week end price and per delivery scheme
	 */
	protected HashMap<?, ?> getDeliveredAmtIncludingNoCharge(ProductListPerCustomer plpc, ArrayList deliveryNotes, boolean checkDeliveryDate, HashMap<?, ?> allActiveRENTPricesPerDate,
			HashMap deliveredAmtIncludingNoChargePerPrice, HashMap deliveredAmtPerDelSchemePerPrice, boolean forCompanyLLG)
	{
		// A null note list gives null rather than an empty map.
		if (deliveryNotes == null)
			return null;

		HashMap deliveredAmtIncludingNoChargeCC = new HashMap();
		Iterator it = deliveryNotes.iterator();
		while (it.hasNext())
		{
			PackingNote packingNote = (PackingNote) it.next();
			// The note object itself is changed: its lines are cleared, so this call and any later
			// pass over the same note list see no lines for free-of-charge notes.
			if (packingNote.getFreeOfChargeReason() != null)
			{
				packingNote.setAllPackingNoteLines(null); // REMOVE ALL LINES OF NO-CHARGE PACKING NOTE FROM CONSIDERATION
				continue;
			}
			// With checkDeliveryDate set, notes delivered while the PLPC is inactive add nothing.
			if (checkDeliveryDate && !plpc.isActive(packingNote.getDeliveryDate())) continue;
			if (packingNote.getAllPackingNoteLines() == null) continue;

			// The rent price at the note's week end becomes the grouping key. Notes in weeks
			// without a price group under -999.0.
			Double price = getPriceAtWeekend(packingNote.getDeliveryDate(), allActiveRENTPricesPerDate,  forCompanyLLG);
			// An existing per-scheme table for this price is reused from the caller's map, so
			// amounts from several notes at the same price add up.
			Hashtable delivAmtPerDelScheme = deliveredAmtPerDelSchemePerPrice != null ? (Hashtable) deliveredAmtPerDelSchemePerPrice.get(price) : null;
			if (delivAmtPerDelScheme == null)
			{
				delivAmtPerDelScheme = new Hashtable();
			}

			Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
			
			while (itLines.hasNext())
			{
				PackingNoteLine pnLine = (PackingNoteLine) itLines.next();
				// The size matches when it is equal, or when the PLPC size code is "*", which then
				// takes every size.
				if (plpc.getProduct().getID() == pnLine.getProduct().getID() && 	
						( plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() || 
								plpc.getSizeDefinition().getCode().equals("*") )
						&& plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID())
				{
					// MAP FOR ALL DELIVERED ITEMS

					Integer amount = (Integer) deliveredAmtIncludingNoChargeCC.get(packingNote.getDistributionPoint().getCostCenter());
					// Running total per cost center across all prices; this is the map the method
					// returns.
					int delAmt = amount == null ? 0 : amount.intValue();
					delAmt += pnLine.getDeliveredAmount();
					deliveredAmtIncludingNoChargeCC.put(packingNote.getDistributionPoint().getCostCenter(), delAmt);

					// MAP FOR DELIVERED COSTCENTERS ITEMS PER WEEKENDPRICE
					Hashtable ht1 = deliveredAmtIncludingNoChargePerPrice != null ? (Hashtable) deliveredAmtIncludingNoChargePerPrice.get(price) : null;
					if (ht1 == null) ht1 = new Hashtable();
					amount = (Integer) ht1.get(packingNote.getDistributionPoint().getCostCenter());
					delAmt = amount == null ? 0 : amount.intValue();
					delAmt += pnLine.getDeliveredAmount();
					ht1.put(packingNote.getDistributionPoint().getCostCenter(), Integer.valueOf(delAmt));

					if (deliveredAmtIncludingNoChargePerPrice == null)
					{
						deliveredAmtIncludingNoChargePerPrice = new HashMap();
					}
					deliveredAmtIncludingNoChargePerPrice.put(price, ht1);

					// Quantities per delivery scheme come from the line's scheme breakdown, not
					// from the line's total delivered amount.
					if (pnLine.getAllDeliverySchemes() != null)
					{
						Iterator itSchemes = pnLine.getAllDeliverySchemes().iterator();
						PackingNoteLinePerDelScheme pnlds = null;
						while (itSchemes.hasNext())
						{
							pnlds = (PackingNoteLinePerDelScheme) itSchemes.next();
							if (delivAmtPerDelScheme.containsKey(pnlds.getDeliveryScheme()))
							{
								Integer amount1 = (Integer) delivAmtPerDelScheme.get(pnlds.getDeliveryScheme());
								delivAmtPerDelScheme.put(pnlds.getDeliveryScheme(), Integer.valueOf(amount1.intValue() + pnlds.getDeliveredQty()));
							}
							else delivAmtPerDelScheme.put(pnlds.getDeliveryScheme(), pnlds.getDeliveredQty());
						}
					}
				}
			}

			// The scheme table is stored under the note's price even when no line matched, so
			// every priced, non-free note leaves a possibly empty entry.
			if (deliveredAmtPerDelSchemePerPrice == null)
			{
				deliveredAmtPerDelSchemePerPrice = new HashMap();
			}
			deliveredAmtPerDelSchemePerPrice.put(price, delivAmtPerDelScheme);
		}
		// For example, two notes in the same week for cost center A with 4 and 6 pieces give A=10
		// here and A=10 in that price's table.
		return deliveredAmtIncludingNoChargeCC;
	}

	/**
	 * 
	 * getPriceAtWeekend - returns the price at the last day of the week of the given date, or -999 if there is none
	 */
	public double getPriceAtWeekend(Date date, HashMap<?, ?> allActiveRENTPricesPerDate2, boolean forCompanyLLG)
	{
		// The key is the last day of the date's week. For forCompanyLLG it is one day earlier,
		// matching the week ends built in retrieveWeekEndsForPriceDetermination.
		Date lastDayOfWeek = ABSUtil.getDateLastDayOfWeek(date);
		if(forCompanyLLG){
			lastDayOfWeek = ABSUtil.getDatePlusDays(lastDayOfWeek,-1);
		}

		Double dPrice = (Double) allActiveRENTPricesPerDate2.get(lastDayOfWeek);
		// -999 is returned when no price is stored for that week end. Callers that use the result
		// as a map key then group under -999.0.
		return dPrice != null ? dPrice.doubleValue() : -999;
	}

	/**
	 * checkIfCustomerHasNonBusinessDay - checks if the invoice end date is a non business day of the customer
	 */
	public boolean checkIfCustomerHasNonBusinessDay(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader)
	{
		boolean customerHasNonBusinessDay = false;
		ArrayList<?> nonBusinessDaysInArrear = null;

		// Closed days are looked up only with the BM2EXCESS module. A lookup failure is logged and
		// treated as no closed days.
		if (customerInvoiceGenerator.getSettingOrModule().hasModule("BM2EXCESS"))
		{
			try
			{
				nonBusinessDaysInArrear = completeNonBusinessDays(customerInvoiceGenerator, invoiceHeader, null);
			}
			catch (ServerArchipelException e)
			{
				customerInvoiceGenerator.write_debugMessage(3, "Non Business days error");
			}
		}
		// contains relies on equals, so the listed dates must compare equal to the end date with
		// its time part cleared.
		if (nonBusinessDaysInArrear != null && nonBusinessDaysInArrear.contains(ABSUtil.getDateClear(invoiceHeader.getEndDate()))) customerHasNonBusinessDay = true;
		return customerHasNonBusinessDay;
	}


	/**
	 * CHECK FOR RENT CALCULATION IF IN THE CURRENT ARREAR OR IN-ADVANCE PERIOD THERE ARE END OF WEEKS
	 */
	public boolean checkIfEndOfWeeksExistsInInvoicePeriod(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
			ArrayList<Date> helperDates, boolean hasInvoiceSubscriptions, boolean isInvoicePerActivity,
			boolean forCompanyLLG, boolean forCompanySGS) {

		int bm3RentBasedOnRQA = customerInvoiceGenerator.getSettingOrModule().getBm3RentBasedOnRQA();
		// True when any one source of week ends applies: helper dates, subscriptions, invoicing
		// per activity, the BM3 RQA setting equal to 1, or either company flag. False only when
		// none applies.
		if(((helperDates != null && helperDates.size() != 0) || hasInvoiceSubscriptions || isInvoicePerActivity
				|| bm3RentBasedOnRQA == 1) || forCompanyLLG || forCompanySGS) return true;
		return false;		
	}

	/**
	 * checkIfRentInAdvanceWillBeCreatedWhenNoEndsOfWeeksInBetween - returns true if in-advance rent will be created although there are no
	 * ends of weeks in the invoice period
	 * 
	 * @throws ServerArchipelException
	 */
	public boolean checkIfRentInAdvanceWillBeCreatedWhenNoEndsOfWeeksInBetween(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceEntities invoiceEntities, InvoiceHeader invoiceHeader, ArrayList<Date> helperDates,
			boolean hasInvoiceSubscriptions, InvoiceParametersForCustomerDTO param, ArrayList<ProductListPerCustomer> plpcLines) throws ServerArchipelException
	{

		boolean rentInAdvanceSubscriptions = false;
		// Evaluated only when there are no helper dates and the customer has invoice
		// subscriptions; otherwise false is returned.
		if ((helperDates == null || helperDates.size() == 0) && hasInvoiceSubscriptions)
		{

			// BDE special case: the previous invoice had an in-advance period, this one has none,
			// it covers a single day, and that day falls on or after the ABS weekday mapped from
			// Java day 5. The week end of that day is then added to the caller's helper date list.
			if (customerInvoiceGenerator.getSettingOrModule().isModuleBDE() && invoiceEntities.getPreviousIH() != null && invoiceEntities.getPreviousIH().getNextPeriodStartDate() != null && invoiceHeader.getNextPeriodStartDate() == null
					&& ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && ABSUtil.compareSQLDates(invoiceHeader.getStartDate(), invoiceHeader.getEndDate()) == 0)
			{
				helperDates.add(ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate()));
			}
			else 
			{
				// Outside that case an invoice with no in-advance period creates no in-advance
				// rent.
				if (invoiceHeader.getNextPeriodStartDate() == null) return false;
			}

			// Without PLPC lines there is nothing to bill in advance.
			if (plpcLines == null || plpcLines.size() ==0)
				return false;

			Iterator itBDE = plpcLines.iterator();
			ProductListPerCustomer plpcBDE = null;

			// Stops at the first PLPC with merchandise type 1, billing method 1 and no
			// changes-per-week. One such line makes the result true.
			while (itBDE.hasNext() && !rentInAdvanceSubscriptions)
			{
				plpcBDE = (ProductListPerCustomer) itBDE.next();
				if (plpcBDE.getProduct().getTypeOfMerchandise() == 1 && (plpcBDE.getBillingMethod() == 1 && !plpcBDE.isChangesPerWeek()))
				{
					rentInAdvanceSubscriptions = true;
				}
			}
		}

		return rentInAdvanceSubscriptions;
	}

	/**
	 * checkIfRentShouldBeCreated - throws an InvoiceGenerationException if the billing method of the PLPC is not ok for rent
	 */
	public void checkIfRentShouldBeCreated(ProductListPerCustomer plpc, AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader, boolean rentInAdvanceSubscriptions, boolean directInvoiceAllServices)
	{
		// With in-advance subscriptions a PLPC must either be type 1 with billing method 1 and no
		// changes-per-week, or, under INVOICEPERACTIVITY, type 1 with billing method 3 and an
		// invoice-frequency-related rent price. The method declares no checked exception, so
		// InvoiceGenerationException is unchecked and callers treat the throw as a "no".
		if (rentInAdvanceSubscriptions && 
				((plpc.getProduct().getTypeOfMerchandise() != 1 
				|| plpc.getBillingMethod() != 1 || plpc.isChangesPerWeek()) 
				&& 
				(!customerInvoiceGenerator.getSettingOrModule().hasModule("INVOICEPERACTIVITY")  
				|| plpc.getProduct().getTypeOfMerchandise() 
					!= 1 || plpc.getBillingMethod() != 3
				|| !plpc.isInvoiceFreqRelatedRentPrice()) 
				)) { throw new InvoiceGenerationException("Billingmethod not ok for rent"); }

		// Direct invoices (frequency 0 without directInvoiceAllServices) are checked with the
		// direct rule for type 1. Every other invoice goes through shouldInvoice, with the
		// UNDERUSE, cost-of-goods and RELATEDLOANBILLING flags taken from settings.
		if (invoiceHeader.getInvoiceFrequency().getID() == 0L && !directInvoiceAllServices)
		{
			if( !plpc.shouldInvoiceDirectEU(1) ) 
				throw new InvoiceGenerationException("Billingmethod not ok for rent");
		} else 
		{
			boolean hasUnderUse = customerInvoiceGenerator.getSettingOrModule().hasModule("UNDERUSE");
			boolean ssCogEnabled = customerInvoiceGenerator.getSettingOrModule().isSsCogEnabled();
			boolean hasRELATEDLOANBILLING = customerInvoiceGenerator.getSettingOrModule().hasModule("RELATEDLOANBILLING");
			if(!plpc.shouldInvoice(1, -1, hasUnderUse, ssCogEnabled, hasRELATEDLOANBILLING, false, false)) 
				throw new InvoiceGenerationException("Billingmethod not ok for rent");
		}
	}

	/**
	 * retrieveCutOffDatePerPLPCActivity - returns the cut-off date of the customer activity matching the activity of the PLPC product
	 */
	public Date retrieveCutOffDatePerPLPCActivity(ProductListPerCustomer plpc, AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader)
	{
		// Activities come from the header's customer, not from the PLPC's customer.
		ArrayList<CustomerActivities> customerActivities = invoiceHeader.getCustomer().getAllCustomerActivities();
		Date cutOffDate = null;
		if (customerActivities != null)
		{
			Iterator<?> itCustActivities = customerActivities.iterator();
			// The loop stops once a cut-off date is found. A matching activity whose cut-off date
			// is null does not stop the search.
			while (itCustActivities.hasNext() && cutOffDate == null)
			{
				CustomerActivities custActivity = (CustomerActivities) itCustActivities.next();

				if (custActivity.getActivity().getID() == plpc.getProduct().getProductGroup().getActivity().getID())
				{
					cutOffDate = custActivity.getCutOffDate();
				}
			}
			// The debug message is written only when the customer has an activity list. A null
			// list returns null silently.
			if (cutOffDate == null)
			{
				customerInvoiceGenerator.write_debugMessage(3, "Customer Activity not found !!!");
			}
		}
		return cutOffDate;
	}


	/**
	 * setRentBU - sets the rent business unit of the PLPC, either the billing BU or a processing BU of the product activity
	 */
	public void setRentBU(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, boolean hasBDE, boolean defaultBUisProcessBU)
	{
		Hashtable allProcessingBUPerActivity;
		ArrayList allProcessingBU = null;

		// A BDE customer with direct delivery invoicing and no activities takes the invoice BU as
		// its rent BU, overwriting any earlier value.
		if (hasBDE && invoiceHeader.getCustomer().isDirectInvDeliveries() && invoiceEntities.getCustomerActivities() == null)
		{ // if a customer has no activities take as BU the billing BU
			plpc.setRentBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
		} else
			// get the processing BU
		{
			allProcessingBUPerActivity = invoiceEntities.getAllProcessingBUPerActivity();

			// Without a processing-BU table the customer's default BU is set, even when the PLPC
			// already has a rent BU.
			if (allProcessingBUPerActivity == null)
			{
				plpc.setRentBusinessUnit(invoiceHeader.getCustomer().getDefaultBU());
				return;
			}
			// The table is keyed by the activity object, so the lookup depends on the activity's
			// equals and hashCode.
			allProcessingBU = (ArrayList) allProcessingBUPerActivity.get(plpc.getProduct().getProductGroup().getActivity());// PROCESSING BU

			// Only an unset rent BU is filled. Several processing BUs give the customer default BU
			// when defaultBUisProcessBU is set, otherwise the first one. A single BU is taken as
			// is, and an empty list leaves the BU unset.
			if (plpc.getRentBusinessUnit() == null && allProcessingBU != null)
			{
				if (allProcessingBU.size() > 1) plpc.setRentBusinessUnit(defaultBUisProcessBU ? invoiceHeader.getCustomer().getDefaultBU() : (BusinessUnit) allProcessingBU.get(0));
				else if (allProcessingBU.size() == 1) plpc.setRentBusinessUnit((BusinessUnit) allProcessingBU.get(0));
			}
		}
	}

	/**
	 * 
	 * retrieveWeekEndsForPriceDetermination - the week ends for which prices should be retrieved, sorted
	 * 
	 * @return ArrayList<Date>
	 */
	public ArrayList<Date> retrieveWeekEndsForPriceDetermination(boolean rentInAdvanceSubscriptions, 
			Date toDate, ArrayList<Date> helperDates, ArrayList<?> deliveryNotes, InvoiceHeader invoiceHeader, 
			boolean directInvoiceAllServices, boolean forCompanyLLG, ArrayList<ProductListPerCustomer> plpcLines)
	{
		ArrayList<Date> weekEndsForPriceDetermination = new ArrayList<Date>();

		Date firstWeekend = null;
		PackingNote pn;
		Iterator<PackingNote> itD;
		Date endWeekOfPackingNoteDate;
		// In the arrear case the first helper date marks where the arrear period's week ends
		// begin, so helperDates must then be non-empty.
		if (!rentInAdvanceSubscriptions && toDate != null) firstWeekend = helperDates.get(0);
		if (deliveryNotes != null && deliveryNotes.size() > 0)
		{
			itD = (Iterator<PackingNote>) deliveryNotes.iterator();
			while (itD.hasNext())
			{
				pn = itD.next();
				// Each note's week end is worked out like the price keys in getPriceAtWeekend,
				// with the same one-day shift for forCompanyLLG.
				endWeekOfPackingNoteDate = ABSUtil.getDateLastDayOfWeek(pn.getDeliveryDate());
				if(forCompanyLLG){
					endWeekOfPackingNoteDate = ABSUtil.getDatePlusDays(endWeekOfPackingNoteDate,-1);
				}


				// Only week ends before the first helper date are added; later ones are covered by
				// the helper dates added next.
				if (ABSUtil.compareSQLDates(endWeekOfPackingNoteDate, firstWeekend) < 0) // EVALUATE ONLY
					// THOSE DATES IN
					// THE ARREAR PERIOD
					weekEndsForPriceDetermination.add(endWeekOfPackingNoteDate);
			}
		}

		// Every helper date is added.
		weekEndsForPriceDetermination.addAll(helperDates);
		// Arrear invoicing with a to-date adds the to-date plus 7 days, so the week after the
		// period also has prices.
		if ((!(invoiceHeader.getInvoiceFrequency().getID() == 0L) || directInvoiceAllServices) && !rentInAdvanceSubscriptions && toDate != null) weekEndsForPriceDetermination.add(ABSUtil.getDatePlusDays(
				toDate, 7));

		// For in-advance subscriptions the last week end before the next period starts is added.
		if ((!(invoiceHeader.getInvoiceFrequency().getID() == 0L) || directInvoiceAllServices) && rentInAdvanceSubscriptions && invoiceHeader.getNextPeriodStartDate() != null) weekEndsForPriceDetermination
				.add(ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodStartDate()));


		// For in-advance billing, each PLPC activated after the invoice end date adds the week end
		// of its activation date, so its start week also has prices.
		if (rentInAdvanceSubscriptions && invoiceHeader.getNextPeriodEndDate() != null)
		{
			Iterator<ProductListPerCustomer> itplpc = plpcLines.iterator();
			Date dateActive = null;
			while (itplpc.hasNext())
			{
				dateActive = itplpc.next().getDateActive();
				if (ABSUtil.compareSQLDates(dateActive, invoiceHeader.getEndDate()) > 0) weekEndsForPriceDetermination.add(ABSUtil.getDateLastDayOfWeek(dateActive));
			}
		}

		// Sorted ascending. Duplicates are kept, for example two notes in the same week, but later
		// map puts under the same date simply overwrite each other.
		Collections.sort(weekEndsForPriceDetermination);

		return weekEndsForPriceDetermination;
	}


	/**
	 * 
	 * getAllActiveRent_ReplacementPRicesForRent - fills the active rent and replacement price lists per week end date
	 * 
	 * @throws ServerArchipelException
	 */
	public void getAllActiveRent_ReplacementPRicesForRent(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, 
			InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, boolean directInvoiceAllServices, 
			ArrayList priceLists, ArrayList replacementPriceLists, ArrayList<Date> weekEndsForPriceDetermination, 
			HashMap<Date, ArrayList<?>> allActiveRENTPriceListsPerDate, HashMap<Date, ArrayList<?>> allActiveREPLACEPriceListsPerDate, 
			ArrayList deliveryNotes) throws ServerArchipelException
	{

		// These entity flags add extra dates to the rent map after the main loop.
		boolean hasBDE= customerInvoiceGenerator.hasModule("BDE");
		boolean useSQItemFromPreviousWeek = invoiceEntities.isUseSQItemFromPreviousWeek();
		boolean doNotProcessInArrearPeriod = invoiceEntities.isDoNotProcessInArrearPeriod();

		// Lists are looked up per week end only when a non-zero price determination method meets a
		// frequency other than 115, the monthly set and 0, or when all services are invoiced
		// directly. Otherwise the given lists are copied to every date.
		if (!(customerInvoiceGenerator.getSettingOrModule().getInvoicePriceDeterminationMethod() == 0 || invoiceHeader.getInvoiceFrequency().getID() == 115L || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) || invoiceHeader.getInvoiceFrequency().getID() == 0L)
				|| directInvoiceAllServices)
		{


			if (weekEndsForPriceDetermination != null && weekEndsForPriceDetermination.size() > 0)
			{
				Iterator itHelperDates = weekEndsForPriceDetermination.iterator();

				while (itHelperDates.hasNext())
				{

					Date lastDayOfWeek = ((Date) itHelperDates.next());

					// This uses pdPrices without loading it, so one of the price list loaders must
					// have run on this instance first.
					ArrayList activePriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),
							2, lastDayOfWeek, true);
					// A null result leaves that date without an entry instead of storing null.
					if (activePriceLists != null) allActiveRENTPriceListsPerDate.put(lastDayOfWeek, activePriceLists);

					// Replacement lists are loaded per date only when there are delivery notes.
					if (deliveryNotes != null && deliveryNotes.size() > 0)
					{ // DELIVERY NOTE SITUATIONS
						ArrayList activeRPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader
								.getCustomer(), 3, lastDayOfWeek,
								true);
						if (activeRPriceLists != null) allActiveREPLACEPriceListsPerDate.put(lastDayOfWeek, activeRPriceLists);
					}

				}

				// For BDE without an in-advance period, the end date gets the general lists when
				// no per-date entry exists.
				if (hasBDE && invoiceHeader.getNextPeriodStartDate() == null && !allActiveRENTPriceListsPerDate.containsKey(invoiceHeader.getEndDate())) 
				{
					allActiveRENTPriceListsPerDate.put(invoiceHeader.getEndDate(),priceLists);
				}
				// When the previous week's status quo is used, the date one week before the start
				// also needs a rent entry.
				if(useSQItemFromPreviousWeek &&  !allActiveRENTPriceListsPerDate.containsKey(ABSUtil.getDatePlusWeeks(invoiceHeader.getStartDate(),-1))){
					allActiveRENTPriceListsPerDate.put(ABSUtil.getDatePlusWeeks(invoiceHeader.getStartDate(),-1),priceLists);
				}
			}

			// In this branch the week end of the end date is set to the general lists whether or
			// not any week ends were given, replacing a per-date entry.
			if(doNotProcessInArrearPeriod){
				allActiveRENTPriceListsPerDate.put(ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate()),priceLists);
			}

		} else 
		{ 


			if (weekEndsForPriceDetermination != null && weekEndsForPriceDetermination.size() > 0){ 

				Iterator itHelperDates = weekEndsForPriceDetermination.iterator();
				Date lastDayOfWeek = null;

				while (itHelperDates.hasNext()){
					lastDayOfWeek = ((Date) itHelperDates.next());
					// Every week end gets the same general rent lists.
					allActiveRENTPriceListsPerDate.put(lastDayOfWeek, priceLists);

					// Direct invoices without all services get no replacement entries.
					if (invoiceHeader.getInvoiceFrequency().getID() == 0L && !directInvoiceAllServices)
					continue;

					allActiveREPLACEPriceListsPerDate.put(lastDayOfWeek, replacementPriceLists);
				}

				if (hasBDE && invoiceHeader.getNextPeriodStartDate() == null && !allActiveRENTPriceListsPerDate.containsKey(invoiceHeader.getEndDate()))
					allActiveRENTPriceListsPerDate.put(invoiceHeader.getEndDate(),priceLists);

				if(useSQItemFromPreviousWeek && !allActiveRENTPriceListsPerDate.containsKey(ABSUtil.getDatePlusWeeks(invoiceHeader.getStartDate(),-1)))
					allActiveRENTPriceListsPerDate.put(ABSUtil.getDatePlusWeeks(invoiceHeader.getStartDate(),-1),priceLists);

				// Unlike the first branch, this assignment happens only when week ends were given.
				if(doNotProcessInArrearPeriod)
					allActiveRENTPriceListsPerDate.put(ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate()),priceLists);
			}

		}


	}

	public boolean isMonthlyPrice1(long invoiceFrequencyNumber){
		// True only for the six frequency IDs listed; any other ID gives false.
		if (invoiceFrequencyNumber == 111L || invoiceFrequencyNumber == 121L ||
				invoiceFrequencyNumber == 131L || invoiceFrequencyNumber == 141L ||
				invoiceFrequencyNumber == 161L ||
				invoiceFrequencyNumber == 171L)
			return true;
		return false;
	}

	/**
	 * completeNonBusinessDays - loads the non business days of the invoice period if they are not given yet
	 * 
	 * @throws ServerArchipelException
	 */
	public ArrayList<?> completeNonBusinessDays(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, 
			InvoiceHeader invoiceHeader, ArrayList<?> nonBusinessDaysInArrear) throws ServerArchipelException
	{

		// The lookup runs only when the caller passed null, so a list the caller already has is
		// reused. It passes closed-day type 4 over the invoice period.
		if (nonBusinessDaysInArrear == null) nonBusinessDaysInArrear = pdNonBusinessDay.getAllClosedDaysForCustomer(invoiceHeader.getCustomer().getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(),
				4);

		// The first and last entries are logged as the range.
		if (nonBusinessDaysInArrear.size() > 0)
		{
			customerInvoiceGenerator.write_processLOG("Customer has NonBusinessDay from : " + nonBusinessDaysInArrear.get(0) + " to " + nonBusinessDaysInArrear.get(nonBusinessDaysInArrear.size() - 1) + " including Rent Stop.");

		}

		return nonBusinessDaysInArrear;
	}

	/**
	 * 
	 * retrieveRetFactor - calculates the rent stop factor from the closed days of the next period, based on 30 days
	 *    
	 * @throws ServerArchipelException
	 */
	public double retrieveRetFactor(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader, ArrayList<?> nonBusinessDaysInArrear) throws ServerArchipelException
	{
		// Fetches its own data-access bean instead of using the pdNonBusinessDay field.
		IPDNonBusinessDay pdNonBusinessDay = Main.getBean(IPDNonBusinessDay.class);
		int closedDaysNumber;
		double rentStopFactor = 0.0;
		if (nonBusinessDaysInArrear == null)
		{
			nonBusinessDaysInArrear = pdNonBusinessDay.getAllClosedDaysForCustomer(invoiceHeader.getCustomer().getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), 4);
		}
		// Closed days in the current period are the gate for looking at the next period. Without
		// them the factor stays 0.0.
		if (nonBusinessDaysInArrear.size() > 0)
		{
			ArrayList nonBusinessDaysInfo = pdNonBusinessDay.getClosedDayForCustomerToInvoice(invoiceHeader.getCustomer().getID(), invoiceHeader.getNextPeriodStartDate(),
					invoiceHeader.getNextPeriodEndDate(), 4);
			if (nonBusinessDaysInfo.size() > 0)
			{
				// Element 2 of the result is read as the number of closed days; elements 0 and 1
				// are logged as the stop start and end.
				closedDaysNumber = (Integer) nonBusinessDaysInfo.get(2);
				// A count of 0 is raised to 1.
				if (closedDaysNumber == 0) closedDaysNumber = closedDaysNumber + 1;
				// The factor is (30 - closed days) / 30, but only when the count is below 30 and
				// differs from the number of days in the next period's end month; otherwise it is
				// 0.0. For example, 6 closed days give 24/30 = 0.8.
				if (ABSUtil.getNoOfDaysOfMonth(invoiceHeader.getNextPeriodEndDate()) != closedDaysNumber && closedDaysNumber < 30)
				{
					rentStopFactor = (double) Math.min(30 - closedDaysNumber, 30) / 30; // of 30 days
				} else rentStopFactor = 0.0;
				customerInvoiceGenerator.write_debugMessage(3, "rentStopFactor = " + rentStopFactor);
				// The stop dates are logged for every factor below 1.0, which includes 0.0.
				if (rentStopFactor < 1.0)
				{
					customerInvoiceGenerator.write_debugMessage(3, "rentStopStartDate = " + nonBusinessDaysInfo.get(0) + " and rentStopEndDate = " + nonBusinessDaysInfo.get(1));
				}
			}
		}

		return rentStopFactor;

	}



	/**
	 * retrieveAlreadyBilledQtyPerWeek - returns the cumulated invoice line info if only additions should be billed for the max SQ,
	 * otherwise null
	 * 
	 * @throws ServerArchipelException
	 */
	public ArrayList retrieveAlreadyBilledQtyPerWeek(InvoiceHeader invoiceHeader, AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator) throws ServerArchipelException
	{
		Customer customer = invoiceHeader.getCustomer();

		// Runs only for BDE customers invoiced per direct delivery that have a rent line type
		// defined; otherwise null is returned.
		if (customerInvoiceGenerator.hasModule("BDE") && customer.isDirectInvDeliveries() && customerInvoiceGenerator.isInvoiceLineTypeDefined(1))
		{
			// By default the billing window is the week containing the invoice date.
			Date firstDayOfBillingPeriod = ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate());
			Date lastDayOffBillingPeriod = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate());
			InvoiceHeader previousIH;
			boolean billJustAdditionsForBDEMaxSQ = false;
			previousIH = pdInvoiceHeader.getPreviousDirectOrPeriodicalInvoice(customer.getID(), invoiceHeader.getInvoiceDate());
			if (previousIH != null)
			{
				// After a periodical invoice the window starts on the first day of the week after
				// the week of that invoice's end date.
				if (previousIH.getInvoiceFrequency().getID() != 0L)
				{
					firstDayOfBillingPeriod = ABSUtil.getDatePlusDays(ABSUtil.getDateFirstDayOfWeek(previousIH.getEndDate()), 7);
				}
				else
					if (previousIH.getInvoiceFrequency().getID() == 0L)
					{
						int previousInvoiceYear = ABSUtil.getYearNumberOfWeek(previousIH.getInvoiceDate());
						int previousInvoiceWeek = ABSUtil.getWeekNumber(previousIH.getInvoiceDate());
						int crtInvoiceYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
						int crtInvoiceWeek = ABSUtil.getWeekNumber(invoiceHeader.getInvoiceDate());
						// A previous direct invoice in the same year and week means only additions
						// are billed. An earlier week moves the window start to the week after
						// that invoice's date.
						if (previousInvoiceYear == crtInvoiceYear && previousInvoiceWeek == crtInvoiceWeek)
						{ // ONLY IF THE LAST GENERATED INVOICE WAS GENERATED FOR THE SAME WEEK
							// WE BILL JUST ADDITIONS (eventual BDE MAX SQ)  
							billJustAdditionsForBDEMaxSQ = true;
						}
						else
							if (previousInvoiceYear < crtInvoiceYear || (previousInvoiceYear == crtInvoiceYear && previousInvoiceWeek < crtInvoiceWeek))
							{
								firstDayOfBillingPeriod = ABSUtil.getDatePlusDays(ABSUtil.getDateFirstDayOfWeek(previousIH.getInvoiceDate()), 7);
							}
					}

			}

			// Loads the SQ max item lines for the customer and invoice BU within the window.
			ArrayList sqMaxItemLines = pdSQMaxItemInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceBusinessUnit().getID(), firstDayOfBillingPeriod,
					lastDayOffBillingPeriod);
			customerInvoiceGenerator.write_debugMessage(1, "Number of SQMaxItemInCirculation Lines=" + sqMaxItemLines.size() + " between  " + firstDayOfBillingPeriod + ", " + lastDayOffBillingPeriod);

			// The cumulated info is returned only in the same-week case with lines present. Every
			// other path returns null, meaning nothing was billed earlier.
			if (billJustAdditionsForBDEMaxSQ && sqMaxItemLines != null && sqMaxItemLines.size() > 0)
			{
				return pdInvoiceLine.getCummulatedInvoiceLineInfo(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
			}
		}
		return null;
	}


	/**
	 * retriveSizesInvoicedPerCPFM - sizes to be considered for each customer/product/finishing method of the PLPC
	 */
	ArrayList<SizeDefinition> retriveSizesInvoicedPerCPFM(ProductListPerCustomer plpc, HashMap<KeyFrom3Longs, ArrayList<?>> plpcInvoicedCPFM)
	{
		ArrayList<SizeDefinition> sizesInvoicedPerCPFM;

		// A null map is replaced by a new local map, so the caller does not see additions made
		// through it.
		if (plpcInvoicedCPFM == null)
		{
			plpcInvoicedCPFM = new HashMap();
		}

		// The key is customer, product and finishing method, so all sizes of one product and
		// finish share a list.
		KeyFrom3Longs key = new KeyFrom3Longs(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getFinishingMethod().getID());

		sizesInvoicedPerCPFM = (ArrayList<SizeDefinition>) plpcInvoicedCPFM.get(key);

		// A "*" size is not added. The existing list, possibly null, is returned as it is.
		if (!plpc.getSizeDefinition().getCode().equals("*"))
		{
			if (sizesInvoicedPerCPFM == null)
			{
				sizesInvoicedPerCPFM = new ArrayList<SizeDefinition>();
			}
			// Specific sizes are appended on every call, so processing the same PLPC twice lists
			// its size twice.
			sizesInvoicedPerCPFM.add(plpc.getSizeDefinition());
			plpcInvoicedCPFM.put(key, sizesInvoicedPerCPFM);
		}

		return sizesInvoicedPerCPFM;
	}

	/**
	 * calculateCCDeliveredAmount - determines the delivered amount per cost center from a list of
	 * SDL. If skipDate is true, every second line is skipped.
	 */
	public HashMap<CostCenter, Integer> calculateCCDeliveredAmount(ArrayList<StandardDeliveryLine> sdlLines,
			HashMap<DeliveryScheme, Integer> delAmountsPerScheme, boolean skipDate)
	{
		// Returns null rather than an empty map for missing lines or a null amount map.
		if (sdlLines == null || sdlLines.size() == 0 || delAmountsPerScheme == null) return null;
		Integer amount;
		HashMap<CostCenter, Integer> ccamount = new HashMap<CostCenter, Integer>();
		int amt;

		Iterator<StandardDeliveryLine> it = sdlLines.iterator();
		StandardDeliveryLine sdl;
		Integer val;
		while (it.hasNext())
		{
			sdl = it.next();
			// Same skip rule as calculateDeliveredAmount: with skipDate only lines at positions 0,
			// 2, 4 and so on are read.
			if (skipDate && it.hasNext()) it.next();
			if (sdl.getDeliveryScheme() == null) continue;
			// Amounts are keyed by the delivery scheme object here, not by the string key used in
			// calculateDeliveredAmount.
			val = delAmountsPerScheme.get(sdl.getDeliveryScheme());

			if (val == null) continue;
			// Amounts add up per cost center of the line's distribution point. For example, two
			// lines at one cost center with scheme amounts 3 and 4 give 7.
			amount = ccamount.get(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
			amt = amount == null ? 0 : amount.intValue();
			amt += val.intValue();
			ccamount.put(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), Integer.valueOf(amt));
		}
		return ccamount;
	}

	/**
	 * getDummyPLPCLinesFromSDL_NeglectPrices - builds a copy of the PLPC for every size found on the active SDL lines of the product
	 * 
	 * @throws ServerArchipelException
	 */
	protected ArrayList<ProductListPerCustomer> getDummyPLPCLinesFromSDL_NeglectPrices(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, ArrayList stdDelLines, ArrayList<Date> helperDates) throws ServerArchipelException
	{
		StandardDeliveryLine stdDelLine;
		Date date;
		ArrayList<SizeDefinition> sizeDefinitions = new ArrayList<SizeDefinition>();
		SizeDefinition sDef;
		Iterator<?> it = stdDelLines.iterator();
		// Collects each distinct size from SDL lines that are active on at least one helper date
		// and share the PLPC's product and finishing method. contains uses the size definition's
		// equals.
		while (it.hasNext())
		{ // all possible size definitions in SDL
			stdDelLine = (StandardDeliveryLine) it.next();
			Iterator<Date> itHelperDates = helperDates.iterator();
			while (itHelperDates.hasNext())
			{
				date = itHelperDates.next();
				if (stdDelLine.isActive(date) && plpc.getProduct().getID() == stdDelLine.getProductListPerDistrPoint().getProduct().getID() && plpc.getFinishingMethod().getID() == stdDelLine.getProductListPerDistrPoint().getFinishingMethod().getID()
						&& !sizeDefinitions.contains(stdDelLine.getProductListPerDistrPoint().getSizeDefinition())) sizeDefinitions.add(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());
			}
		}
		// Returns null when no size was found.
		if (sizeDefinitions.size() == 0)
		{
			return null;
		}

		// build dummy plpc for all of it
		ArrayList<ProductListPerCustomer> dummyPLPCs = new ArrayList<ProductListPerCustomer>();
		it = sizeDefinitions.iterator();
		while (it.hasNext())
		{
			sDef = (SizeDefinition) it.next();
			// Each copy keeps the PLPC's other data and gets one collected size.
			ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
			dummyPLPC.setSizeDefinition(sDef);
			custInvGen.getInvoiceEntities().getSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
			// The size description is refreshed in the customer's language for display on the
			// line.
			custInvGen.getInvoiceEntities().updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
			dummyPLPCs.add(dummyPLPC);
		}
		return dummyPLPCs;
	}

	/**
	 * processCCDelAmounts - sets the delivered quantity of each cost center line and returns the total
	 */
	public int processCCDelAmounts(HashMap<?, ?> hashMap, ArrayList<CostCenterInvoiceLine> costCenterInvoiceLines)
	{
		// Each line's delivered quantity is overwritten from the map, with 0 for a missing cost
		// center. For example, A=10 and lines for A and B give A=10, B=0 and a total of 10.
		int amount = 0;
		Iterator<CostCenterInvoiceLine> it = costCenterInvoiceLines.iterator();
		CostCenterInvoiceLine costReportInfo;
		while (it.hasNext())
		{
			costReportInfo = it.next();
			costReportInfo.setDeliveredQuantity(getCCAmount(costReportInfo.getCostCenter(), hashMap));
			amount += costReportInfo.getDeliveredQuantity();
		}
		return amount;
	}

	/**
	 * getCCAmount - returns the amount of the cost center, 0 if there is none
	 */
	protected int getCCAmount(CostCenter cc, HashMap<?, ?> hashMap)
	{
		// A null map counts as 0 for every cost center.
		if (hashMap == null) return 0;
		Integer amount = (Integer) hashMap.get(cc);
		return amount == null ? 0 : amount.intValue();
	}

	/**
	 * getAllDistributionPoints - distribution points of the SQ item/mat lines matching the PLPC
	 */
	protected ArrayList getAllDistributionPoints(ProductListPerCustomer plpc, ArrayList sqLines) 
	{

		ArrayList allDIPs = new ArrayList();
		DistributionPoint dip = null;
		PersistentObject po = null;

		// Returns null for a null or empty list.
		if (sqLines != null && sqLines.size() > 0)
		{
			Iterator it = sqLines.iterator();

			boolean recordOK = false;

			while (it.hasNext())
			{
				po = (PersistentObject) it.next();
				recordOK = false;

				// Both SQ item and SQ mat lines are matched on product, size (or a "*" PLPC size)
				// and finishing method, using equals.
				if (po instanceof SQItemInCirculation)
				{
					dip = ((SQItemInCirculation) po).getDistributionPoint();

					recordOK = ((SQItemInCirculation) po).getProduct().equals(plpc.getProduct())
					&& (((SQItemInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*"))
					&& ((SQItemInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());

				} else if (po instanceof SQMatInCirculation)
				{
					dip = ((SQMatInCirculation) po).getDistributionPoint();
					recordOK = ((SQMatInCirculation) po).getProduct().equals(plpc.getProduct())

					&& (((SQMatInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*"))
					&& ((SQMatInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());

				} 

				else { return null; }

				// Each distribution point appears once.
				if (recordOK && !allDIPs.contains(dip))
				{
					allDIPs.add(dip);
				}

			}

			return allDIPs;
		}

		return null;
	}


	/**
	 * 
	 * determineLastRunSQDates - determines year and week of the last mats, sets and items in circulation SQ, optionally the previous one
	 * if none is found in the period
	 * 
	 * @throws ServerArchipelException
	 */

	protected void determineLastRunSQDates(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceLineRentInvoiceEntities iLR_InvoiceEntities, BusinessUnit invoiceBU, Date startDate, Date endDate, 
			boolean detMats, boolean detSets, boolean detItems, boolean usePrevSQ, InvoiceFrequency invoiceFrequency) throws ServerArchipelException
	{

		// Reference SQs are considered only for monthly frequencies, read from plant processes 72
		// for mats and 71 for items. Other frequencies clear both flags.
		if (invoiceFrequency != null && invoiceFrequency.isMonthly())
		{
			useReferenceSQMats = pdPlantProcess.isProcessDefinedPerPlant(72L, invoiceBU.getPlant().getID());
			useReferenceSQItems = pdPlantProcess.isProcessDefinedPerPlant(71L, invoiceBU.getPlant().getID());
			if (useReferenceSQItems)
				custInvGen.write_processLOG("Process \" Reference SQ items in circulation \" is defined per plant. \n In advance lines were be calculated for SQItemInCirculation having subtypes 1 or 2");
			if (useReferenceSQMats)
				custInvGen.write_processLOG("Process \" Reference SQ mats in circulation \" is defined per plant. \n In advance lines were be calculated for SQMatInCirculation having subtypes 1 or 2");
		} else
		{
			useReferenceSQMats = false;
			useReferenceSQItems = false;
		}

		// Subtypes 1 and 2 are queried when a reference flag is set, and 0 and 2 otherwise;
		// subtype 2 is in both lists.
		ArrayList sqSubTypesReferenceOrCombined = new ArrayList<Integer>();
		sqSubTypesReferenceOrCombined.add(Integer.valueOf(1));
		sqSubTypesReferenceOrCombined.add(Integer.valueOf(2));

		ArrayList sqSubTypesRegularOrCombined = new ArrayList<Integer>();
		sqSubTypesRegularOrCombined.add(Integer.valueOf(0));
		sqSubTypesRegularOrCombined.add(Integer.valueOf(2));

		// Year and week 0 mean no status quo was found.
		int lastYearSQMats = 0;
		int lastWeekSQMats = 0;
		int lastYearSQSets = 0;
		int lastWeekSQSets = 0;
		int lastYearSQItemsInCirculation = 0;
		int lastWeekSQItemsInCirculation = 0;


		StatusQuoHeader lastStatusQuoHeaderMats;
		StatusQuoHeader lastStatusQuoHeaderSets;
		StatusQuoHeader lastStatusQuoHeaderItemsInCirc;


		// When the setting is on, the queries are limited to the invoice BU's ID; otherwise -1 is
		// passed.
		boolean checkInvoicedBU = custInvGen.getSettingOrModule().isCheckInvoicedBU();

		// Mats use SQ type 7. The invoice period is searched first; with usePrevSQ a second search
		// runs from the minimum date up to the start date.
		if (detMats)
		{
			// first try on the interval
			lastStatusQuoHeaderMats = pdStatusQuoHeader.getLastSQForSQType(7, checkInvoicedBU ? invoiceBU.getID() : -1,
					startDate, endDate, useReferenceSQMats ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined);
			if (lastStatusQuoHeaderMats != null)
			{
				lastYearSQMats = lastStatusQuoHeaderMats.getYear();
				lastWeekSQMats = lastStatusQuoHeaderMats.getWeek();
				custInvGen.write_debugMessage(2, "Last " + (useReferenceSQMats ? "Reference" : "Regular") + "/Combined SQ Mats" + " in period " + startDate + "..." + endDate + " was found on year/week "
						+ lastYearSQMats + "/" + lastWeekSQMats);
			} else
			{
				custInvGen.write_debugMessage(2, "No " + (useReferenceSQMats ? "Reference" : "Regular") + "/Combined SQ Mats" + " found in period " + startDate + "..." + endDate
						+ " !");
				if (usePrevSQ)
				{
					// try before startDate
					lastStatusQuoHeaderMats = pdStatusQuoHeader.getLastSQForSQType(7, checkInvoicedBU ? invoiceBU.getID() : -1,
							ABSUtil.getABSMinDate(), startDate, useReferenceSQMats ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined);
					if (lastStatusQuoHeaderMats != null)
					{
						lastYearSQMats = lastStatusQuoHeaderMats.getYear();
						lastWeekSQMats = lastStatusQuoHeaderMats.getWeek();
						custInvGen.write_debugMessage(2, "Use previous SQ Mats ");
						custInvGen.write_debugMessage(2, "Last " + (useReferenceSQMats ? "Reference" : "Regular") + "/Combined SQ Mats" + " was found on year/week " + lastYearSQMats + "/"
								+ lastWeekSQMats);
					}
				}
			}
		}

		if (detSets)
		{
			// Sets use SQ type 2 with a null subtype list, so the reference flags do not affect
			// them.
			lastStatusQuoHeaderSets = pdStatusQuoHeader.getLastSQForSQType(2, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate, null);  
			if (lastStatusQuoHeaderSets != null)
			{
				lastYearSQSets = lastStatusQuoHeaderSets.getYear();
				lastWeekSQSets = lastStatusQuoHeaderSets.getWeek();
				custInvGen.write_debugMessage(2, "Last SQ Sets" + " in period " + startDate + "..." + endDate + " was found on year/week " + lastYearSQSets + "/" + lastWeekSQSets);
			} else
			{
				custInvGen.write_debugMessage(2, "No SQ Sets" + " found in period " + startDate + "..." + endDate + " !");
				if (usePrevSQ)
				{
					// try before startDate
					lastStatusQuoHeaderSets = pdStatusQuoHeader.getLastSQForSQType(2, checkInvoicedBU ? invoiceBU.getID() : -1,
							ABSUtil.getABSMinDate(), startDate, null);
					if (lastStatusQuoHeaderSets != null)
					{
						lastYearSQSets = lastStatusQuoHeaderSets.getYear();
						lastWeekSQSets = lastStatusQuoHeaderSets.getWeek();

						custInvGen.write_debugMessage(2, "Use previous SQ Sets ");
						custInvGen.write_debugMessage(2, "Last SQ Sets" + " was found on year/week " + lastYearSQSets + "/" + lastWeekSQSets);
					}
				}
			}
		}

		if (detItems)
		{

			// Pieces in circulation use SQ type 1 with the items subtype list.
			lastStatusQuoHeaderItemsInCirc = pdStatusQuoHeader.getLastSQForSQType(1, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate,
					useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined);
			if (lastStatusQuoHeaderItemsInCirc != null)
			{
				lastYearSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getYear();
				lastWeekSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getWeek();
				custInvGen.write_debugMessage(2, "Last " + (useReferenceSQItems ? "Reference" : "Regular") + "/Combined SQ Pieces In Circulation" + " in period " + startDate + "..." + endDate
						+ " was found on year/week " + lastYearSQItemsInCirculation + "/" + lastWeekSQItemsInCirculation);
			} else
			{
				custInvGen.write_debugMessage(2, "No " + (useReferenceSQItems ? "Reference" : "Regular") + "/Combined SQ Pieces In Circulation" + " found in period " + startDate + "..." + endDate + " !");
				if (usePrevSQ)
				{
					// try before startDate
					lastStatusQuoHeaderItemsInCirc = pdStatusQuoHeader.getLastSQForSQType(1, checkInvoicedBU ? invoiceBU.getID() : -1, ABSUtil.getABSMinDate(), startDate,
							useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined);
					if (lastStatusQuoHeaderItemsInCirc != null)
					{
						lastYearSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getYear();
						lastWeekSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getWeek();
						custInvGen.write_debugMessage(2, "Use previous SQ Pieces In Circulation ");
						custInvGen.write_debugMessage(2, "Last " + (useReferenceSQItems ? "Reference" : "Regular") + "/Combined SQ Pieces In Circulation" + " was found on year/week "
								+ lastYearSQItemsInCirculation + "/" + lastWeekSQItemsInCirculation);
					}
				}
			}
		}

		// Item and set values are written on every call, as zeros when not requested. Mats values
		// are written only with detMats, so earlier mats results stay when mats are not requested.
		iLR_InvoiceEntities.setLastWeekSQItemsInCirculation(lastWeekSQItemsInCirculation);
		if (detMats)
			iLR_InvoiceEntities.setLastWeekSQMats(lastWeekSQMats);
		iLR_InvoiceEntities.setLastWeekSQSets(lastWeekSQSets);
		iLR_InvoiceEntities.setLastYearSQItemsInCirculation(lastYearSQItemsInCirculation);

		if (detMats)
			iLR_InvoiceEntities.setLastYearSQMats(lastYearSQMats);
		iLR_InvoiceEntities.setLastYearSQSets(lastYearSQSets);
		iLR_InvoiceEntities.setUseReferenceSQItems(useReferenceSQItems);

		if (detMats)
			iLR_InvoiceEntities.setUseReferenceSQMats(useReferenceSQMats);
		// Both subtype lists are published so later queries use the same filters.
		iLR_InvoiceEntities.setSqSubTypesReferenceOrCombined(sqSubTypesReferenceOrCombined);
		iLR_InvoiceEntities.setSqSubTypesRegularOrCombined(sqSubTypesRegularOrCombined);
	}

	/**
	 * Reflects the most recent determineLastRunSQDates call; false before any call.
	 */
	public boolean isUseReferenceSQMats()
	{
		return useReferenceSQMats;
	}

	/**
	 * Reflects the most recent determineLastRunSQDates call; false before any call.
	 */
	public boolean isUseReferenceSQItems()
	{
		return useReferenceSQItems;
	}

	/**
	 * Map key made of three long values, used for the customer, product and finishing method
	 * lookup in retriveSizesInvoicedPerCPFM.
	 */
	public static class KeyFrom3Longs
	{
		public KeyFrom3Longs(long long1, long long2, long long3)
		{
			super();
			this.long1 = long1;
			this.long2 = long2;
			this.long3 = long3;
		}

		long long1, long2, long3;

		@Override
		public boolean equals(Object obj)
		{
			try
			{
				// An object of another type fails the cast and gives false. A null passes the cast
				// and is caught by the null check.
				KeyFrom3Longs key = (KeyFrom3Longs) obj;
				if (key == null) return false;
				if (key.long1 == this.long1 && key.long2 == this.long2 && key.long3 == this.long3) return true;

				return false;
			}
			catch (ClassCastException cce)
			{
				return false;
			}
		}

		@Override
		public int hashCode()
		{
			// Hashes the three values written one after another. For example, (1,23,4) and
			// (12,3,4) both become "1234" and share a hash, but equals still tells them apart.
			return (new StringBuilder().append(this.long1).append(this.long2).append(this.long3)).toString().hashCode();
		}

	}

	public ArrayList<InvoiceHeader> getPreviousIHsInAdvanceToCorrect(Customer customer, BusinessUnit invoiceBU, InvoiceHeader previousIH) throws ServerArchipelException
	{
		// No previous header means nothing to correct, and null is returned.
		if (previousIH == null) return null;

		// Asks for the in-advance invoices inside the previous header's in-advance window.
		return pdInvoiceHeader.getGeneratedInvoicesInAdvance(customer.getID(), checkInvoicedBU ? invoiceBU.getID() : -1,
				previousIH.getNextPeriodStartDate(), previousIH.getNextPeriodEndDate(), null);
	}

	

	public void getAllCCHIDperDIPHT(InvoiceHeader invoiceHeader, Date correctionDate, SelectionCriteria sc1, boolean isGAPCorrectionDate) throws ServerArchipelException
	{

		Iterator it;
		// Queries first with the origin condition the caller put in sc1; the code removes an
		// origin 2 condition when falling back.
		ArrayList allOldCCHID = pdCostCenterHistInvData.getCollection(sc1);
		CostCenterHistInvData oldCCHID;
		it = allOldCCHID.iterator();
		// With no rows it swaps to origin 3, and if that is empty too, to origin 1. The caller's
		// criteria object is changed and keeps the last condition used.
		if (!it.hasNext())
		{
			sc1.removeCondition("origin", 1, Integer.valueOf(2), 9);
			sc1.addCondition("origin", 1, Integer.valueOf(3), 9);

			allOldCCHID = pdCostCenterHistInvData.getCollection(sc1);
			it = allOldCCHID.iterator();
		}

		if (!it.hasNext())
		{
			sc1.removeCondition("origin", 1, Integer.valueOf(3), 9);
			sc1.addCondition("origin", 1, Integer.valueOf(1), 9);

			allOldCCHID = pdCostCenterHistInvData.getCollection(sc1);
			it = allOldCCHID.iterator();
		}

		Hashtable allCCHIDperDipHT = new Hashtable();
		while (it.hasNext())
		{
			oldCCHID = (CostCenterHistInvData) it.next();
			allCCHIDperDipHT.put(oldCCHID.getDistributionPoint(), oldCCHID);
		}

	}


	protected ArrayList getAllDistributionPoints(ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek)
	{
		// Returns null for a null or empty list.
		if (sqLines != null && sqLines.size() > 0)
		{
			ArrayList allDIPs = new ArrayList();
			DistributionPoint dip = null;
			PersistentObject po = null;

			Iterator it = sqLines.iterator();
			boolean recordOK = false;

			while (it.hasNext())
			{
				po = (PersistentObject) it.next();
				recordOK = false;

				// Only set lines are accepted, matched on product, size (or "*") and changes per
				// week; the finishing method is not compared. Any other line type makes the result
				// null.
				if (po instanceof SQSetInCirculation)
				{
					dip = ((SQSetInCirculation) po).getDistributionPoint();

					recordOK = ((SQSetInCirculation) po).getProduct().equals(plpc.getProduct())
							&& (((SQSetInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*"))
							&& ((SQSetInCirculation) po).getChangesPerWeek() == changesPerWeek;
				} else
				{
					return null;
				}

				// Each distribution point appears once.
				if (recordOK && !allDIPs.contains(dip)) allDIPs.add(dip);

			}

			return allDIPs;
		}

		return null;
	}

	protected ArrayList getAllWearerEmployments(ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek)
	{
		if (sqLines != null && sqLines.size() > 0)
		{
			ArrayList allWearerEmployments = new ArrayList();
			WearerEmployment we = null;
			PersistentObject po = null;

			boolean recordOK = false;

			Iterator it = sqLines.iterator();

			while (it.hasNext())
			{
				po = (PersistentObject) it.next();
				recordOK = false;
				// Null entries are skipped here, unlike in the distribution point methods.
				if (po == null) continue;
				if (po instanceof SQSetInCirculation)
				{
					we = ((SQSetInCirculation) po).getWearerEmployment();

					recordOK = ((SQSetInCirculation) po).getProduct().equals(plpc.getProduct()) && (((SQSetInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*")) && ((SQSetInCirculation) po).getChangesPerWeek() == changesPerWeek;
				} else { return null; }

				// Employments are kept once each, and null employments are left out.
				if (recordOK && we != null && !allWearerEmployments.contains(we)) allWearerEmployments.add(we);

			}

			return allWearerEmployments;
		}

		return null;
	}

	protected ArrayList calculateDeliveries(AbstractCustomerInvoiceGenerator<?> custInvGen, Customer customer, Date startDate, Date endDate) throws ServerArchipelException
	{

		// A customer without delivery schemes gives null instead of an empty list.
		ArrayList deliverySchemes = pdCustomerDeliveryScheme.loadAllInfo(customer.getID());
		if (deliverySchemes == null || deliverySchemes.size() == 0) return null;

		ArrayList nonDeliveryDays = pdNonBusinessDay.getClosedDaysForCustomer(customer.getID(), startDate, endDate);
		// Sorted so the closed days can be used up from the front as the date loop passes them.
		Collections.sort(nonDeliveryDays);
		Date date;
		int noOfDeliveryDays = 0;
		ArrayList deliveryDates = new ArrayList();

		// Both start and end dates are included.
		for (date = startDate; ABSUtil.compareSQLDates(date, endDate) <= 0; date = ABSUtil.getDatePlusDays(date, 1))
		{

			boolean bOk = true;
			Date firstNDD;

			if (nonDeliveryDays != null && nonDeliveryDays.size() != 0)
			{
				firstNDD = (Date) nonDeliveryDays.get(0);
				// Only the first remaining closed day is compared; when it matches, it is removed
				// and the date is skipped.
				if (ABSUtil.compareSQLDates(date, firstNDD) == 0)
				{
					custInvGen.write_debugMessage(5, "Non Business Day: " + date);
					nonDeliveryDays.remove(0);
					bOk = false;
				}
			}

			if (!bOk) continue;
			CustomerDeliverySchemePerWeek cdsw;
			boolean found = false;
			Iterator itDays;
			Day day;
			java.util.Iterator it = deliverySchemes.iterator();
			// A date is added once, even if several active schemes deliver on that weekday. For
			// example, from Monday to Sunday with delivery days Monday and Thursday and Thursday
			// closed, only Monday is returned.
			while (it.hasNext() && !found)
			{
				cdsw = (CustomerDeliverySchemePerWeek) it.next();
				if (DeliverySchemeProcedures.isDeliverySchemeActive(cdsw, date) && cdsw.getAllDays() != null)
				{
					itDays = cdsw.getAllDays().iterator();
					while (itDays.hasNext() && !found)
					{
						day = (Day) itDays.next();
						if (ABSUtil.getABSDayOfWeek(date) == day.getID())
						{
							found = true;
							deliveryDates.add(date);
						}
					}
				}
			}

		}
		return deliveryDates;
	}

	protected HashSet getDistinctDeliveryDates(ArrayList deliveryNotes)
	{
		// Returns null for a null or empty list, and also when every note is free of charge.
		if (deliveryNotes == null) return null;
		HashSet deliveryDates = null;
		Iterator itDNotes;

		if (deliveryNotes == null || deliveryNotes.size() < 1) return (deliveryDates);
		itDNotes = deliveryNotes.iterator();
		while (itDNotes.hasNext())
		{// Start WHILE itDNotes
			PackingNote pn = (PackingNote) itDNotes.next();
			if (pn.getFreeOfChargeReason() != null) continue; // no charge

			// dates
			if (deliveryDates == null) deliveryDates = new HashSet();
			// The set removes duplicates by Date.equals, which compares the full millisecond
			// value.
			deliveryDates.add(pn.getDeliveryDate());
		}

		return deliveryDates;
	}
	
	protected int getDeliveredAmtIncludingNoChargefromHTHT(Double dPrice,HashMap deliveredAmtIncludingNoChargePerPrice)  
	{
		int deliveredAmtIncludingNoCharge=0;

		// A missing map or a missing price entry gives 0.
		if(deliveredAmtIncludingNoChargePerPrice==null || deliveredAmtIncludingNoChargePerPrice.get(dPrice) == null) return deliveredAmtIncludingNoCharge;              
		Hashtable ht = (Hashtable)deliveredAmtIncludingNoChargePerPrice.get(dPrice);
		// Adds up the cost-center amounts stored under this price by
		// getDeliveredAmtIncludingNoCharge. The key must equal the stored Double, such as -999.0
		// for weeks without a price.
		for (Iterator e = ht.values().iterator(); e.hasNext();) {

			Integer val = (Integer) e.next();
			deliveredAmtIncludingNoCharge += val.intValue();
		}
		return deliveredAmtIncludingNoCharge;
	}

	/**
	 * calculateStartEndDateCorrection - determines the start and end dates, years and weeks of the corrections
	 * 
	 * @param custInvGen
	 * @param startDate
	 * @param endDate
	 * @param invoiceHeader
	 * @param iLR_InvoiceEntities
	 */
	public void calculateStartEndDateCorrection(AbstractCustomerInvoiceGenerator<?> custInvGen, Date startDate, Date endDate, InvoiceHeader invoiceHeader, InvoiceLineRentInvoiceEntities iLR_InvoiceEntities)
	{
		
		Date startDateCorrections = null;
		Date endDateCorrections = null;
		int endYearCorrections =0;
		int endWeekCorrections=0;
		int startYearCorrections= 0;
		int startWeekCorrections = 0;
		InvoiceSettingAndModulesReader settingsAndModules = custInvGen.getSettingOrModule();
		InvoiceEntities invoiceEntities = custInvGen.getInvoiceEntities();
		
		boolean doNotProcessInArrearPeriod = invoiceEntities.isDoNotProcessInArrearPeriod();
	
		// With doNotProcessInArrearPeriod the end date itself closes the range; otherwise the last
		// week end before it does.
		Date lastDateFromWeekBeforeEndDate = doNotProcessInArrearPeriod ? endDate: ABSUtil.getPrevEndOfWeekBeforeDate(endDate);
		int endYear  = ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
		int endWeek = ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);
		int startYear =ABSUtil.getYearNumberOfWeek(startDate);
		int startWeek = ABSUtil.getWeekNumber(startDate);
		// Handles a period across the turn of the year. If the start lies in a later week-year
		// while the end reference is in week 51 or later, the end takes the start's year and week.
		if(startYear > endYear && endWeek > 50) {
			endYear = startYear;
			endWeek = startWeek;
		}
		// Calculate end weeks of corrections
		InvoiceHeader previousIH = invoiceEntities.getPreviousIH();
		// Without an in-advance period every value stays zero or null and is written that way
		// below.
		if (invoiceHeader.getNextPeriodEndDate() != null) // Rent in advance is created
		{ 
		
			if ( previousIH != null &&  previousIH.getNextPeriodEndDate() != null )
			{
				// With BM2EXCESS the previous in-advance window must match the current start and
				// end dates exactly; any difference throws.
				if (settingsAndModules.hasModule("BM2EXCESS")
						&&  (ABSUtil.compareSQLDates( previousIH.getNextPeriodStartDate(), startDate) != 0 || ABSUtil.compareSQLDates(previousIH.getNextPeriodEndDate(), endDate) != 0)  )
				{
					throw new InvoiceGenerationException ("There is a gap between the in-advance period of the previous invoice and " );
				}

				// With CORRECTIONSINVOICESINADVANCE, corrections start at the current start date
				// and end at the last week end before the end date, or at the next period start
				// when there is none.
				if ( settingsAndModules.hasModule("CORRECTIONSINVOICESINADVANCE"))
				{
					startYearCorrections= startYear;
					startWeekCorrections=startWeek;
					startDateCorrections = startDate;
					boolean generateInAdvanceLines = invoiceHeader.getNextPeriodStartDate() != null;
					if (generateInAdvanceLines)
					{
						endYearCorrections = endYear;
						endWeekCorrections = endWeek;
						endDateCorrections = lastDateFromWeekBeforeEndDate;	
						
					}
					else // generate corrections just till the start date of the in-advance part
					{
						Date toDateInAdvanceGeneral = invoiceHeader.getNextPeriodStartDate();
						endDateCorrections = toDateInAdvanceGeneral;
						endYearCorrections = ABSUtil.getYearNumberOfWeek(toDateInAdvanceGeneral);
						endWeekCorrections = ABSUtil.getWeekNumber(toDateInAdvanceGeneral);
					}
				}
				// corrections cover the in-advance period of the previous invoice
				else if (invoiceEntities.isInvoiceCustomer())
				{ 
					startDateCorrections = previousIH.getNextPeriodStartDate();
					endDateCorrections = previousIH.getNextPeriodEndDate();
					
					Date lastDateFromWeekBeforeNextPeriodEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(previousIH.getNextPeriodEndDate());
					startYearCorrections= ABSUtil.getYearNumberOfWeek(previousIH.getNextPeriodStartDate());
					startWeekCorrections = ABSUtil.getWeekNumber(previousIH.getNextPeriodStartDate());
					endYearCorrections = ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeNextPeriodEndDate);
					endWeekCorrections = ABSUtil.getWeekNumber(lastDateFromWeekBeforeNextPeriodEndDate);
					
					if(startYearCorrections >endYearCorrections && endWeekCorrections > 50) {
						endYearCorrections = startYearCorrections;
						endWeekCorrections = startWeekCorrections;
					}
				}
			}
			else  // no previous in-advance period: corrections cover the current period
			{
				// With no previous in-advance window, corrections cover the current period. With
				// doNotProcessInArrearPeriod the end week drops by one, for example from 20 to 19.
				startYearCorrections= startYear;
				startWeekCorrections=startWeek;
				endYearCorrections = endYear;
				endWeekCorrections= doNotProcessInArrearPeriod? endWeek -1: endWeek;
				startDateCorrections = startDate;
				endDateCorrections = lastDateFromWeekBeforeEndDate;
			}
			
			// With no previous header the correction end date becomes the header's end date, while
			// the end year and week stay as computed.
			if(previousIH == null && invoiceHeader.getNextPeriodStartDate() != null){
				endDateCorrections = invoiceHeader.getEndDate();
			}
		
		}

		// All six values are written on every call, replacing earlier results in the rent
		// entities.
		iLR_InvoiceEntities.setEndYearCorrections(endYearCorrections);
        iLR_InvoiceEntities.setEndWeekCorrections(endWeekCorrections);
        iLR_InvoiceEntities.setStartYearCorrections(startYearCorrections);
        iLR_InvoiceEntities.setStartWeekCorrections(startWeekCorrections);   
      	iLR_InvoiceEntities.setEndDateCorrections(endDateCorrections);
        iLR_InvoiceEntities.setStartDateCorrections(startDateCorrections);   
		
		
	}

	
	/**
	 * Convenience overload that keeps lines whose quantity reaches zero.
	 */
	protected void insertOrUpdateInvoiceLineAddition(ArrayList	invoiceLineAdditions, WearerEmployment wEmp, int year, int week, double quantity, int sequence)
	{
		insertOrUpdateInvoiceLineAddition( invoiceLineAdditions,wEmp, year, week, quantity,sequence,false);
	}
	
	/**
	 * insertOrUpdateInvoiceLineAddition - adds the quantity to the matching invoice line addition or inserts a new one
	 */
	public void insertOrUpdateInvoiceLineAddition(ArrayList	invoiceLineAdditions, WearerEmployment wEmp, int year, int week, double quantity, int sequence, boolean removeZeroQtyLine  )
	{
		Iterator it = invoiceLineAdditions.iterator();
		InvoiceLineAddition ila;

		while (it.hasNext())
		{
			ila = (InvoiceLineAddition) it.next();
			// A line matches only with the same wearer employment (both null or equal IDs), the
			// same year and week, and the same sequence number.
			if ((ila.getWearerEmployment() == null && wEmp != null) || (ila.getWearerEmployment() != null && wEmp == null) || (ila.getWearerEmployment() != null && wEmp != null && ila.getWearerEmployment().getID() != wEmp.getID()) ) continue;
			if (ila.getYear() != year || ila.getWeek() != week) continue;
			if(ila.getSequenceNumber() != sequence) continue;

			// The first match absorbs the quantity, which may be negative. For example, 3 plus -3
			// gives 0, and the line is removed when removeZeroQtyLine is set.
			ila.setQuantity(ila.getQuantity() + quantity);
			if( removeZeroQtyLine && ila.getQuantity() == 0) 	// remove lines with zero quantity
				it.remove();	
			return;
		}

		// With no match a new line is appended, with a null wearer employment allowed.
		InvoiceLineAddition ila1 = new InvoiceLineAddition();
		ila1.setYear(year);
		ila1.setWeek(week);
		ila1.setWearerEmployment(wEmp); // MAY be NULL
		ila1.setQuantity(quantity);
		ila1.setSequenceNumber(sequence);
		invoiceLineAdditions.add(ila1);

	}

}
