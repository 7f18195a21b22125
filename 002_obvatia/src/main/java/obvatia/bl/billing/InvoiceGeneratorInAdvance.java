package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import java.util.Hashtable;
import java.util.Collections;
import java.util.Comparator;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerEmployment;
import java.util.HashMap;
import obvatia.bl.garment.SQMatInCirculation;
import java.util.Arrays;
import obvatia.dal.garment.SQProcessHelper;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.SQItemInCirculation;
import java.util.Set;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.SelectionCriteria;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.CostCenter;
import java.util.Calendar;
import java.util.Enumeration;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.RentalQuantityAdjustment;

/**
 * The flags (hasBDE, isNETPRICEONINVOICE, isCustomerBNL, checkInvoicedBU and others), the pd* data
 * objects, sqProcessHelper and helpers such as showDebugMessage, insertOrUpdateCostCenterReport,
 * createCCLines and createProductInvoiceLine used throughout are inherited, since none of them is
 * declared in this class. The raw ArrayList and Hashtable collections used everywhere are why
 * rawtypes and unchecked warnings are suppressed for the whole class.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@Deprecated
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic
{
	// Year and week of the latest mats status quo found by determineLastRunSQDates; both stay 0
	// when none was found, and createRENTInAdvanceInvoiceLinesFromSQMats then builds no in-advance
	// lines and only logs. When set, only status quo rows of exactly this year/week are copied
	// into every week of the next period, so the values must be refreshed before each invoice is
	// processed.
	protected int lastYearSQMats = 0;
	protected int lastWeekSQMats = 0;
	
	// Same pair for status quo sets, found with status quo type 2 in determineLastRunSQDates.
	// createRENTInvoiceLinesFromSQSet reads it to choose the rows whose charged employments are
	// projected onto every week of the next period, and logs instead of billing in advance when
	// either value is 0.
	protected int lastYearSQSets = 0;
	protected int lastWeekSQSets = 0;
	
	// Same pair for items in circulation, found with status quo type 1.
	// createRENTInAdvanceInvoiceLinesFromSQItem builds in-advance, beyond-lifetime and
	// free-of-charge advance lines only when both values are above 0, and only from rows of this
	// exact year/week.
	protected int lastYearSQItemsInCirculation = 0;
	protected int lastWeekSQItemsInCirculation = 0;
	
	// The previous generated invoice, assigned by addCorrectionRENTInvoiceLines. The SDL path uses
	// it for the late-week BDE shift and, when it had a next period, to subtract the quantities it
	// already billed in advance; the SQItem path takes the price and discount of its matching line
	// as the correction price.
	protected InvoiceHeader previousIH;
	// Invoices whose in-advance lines are to be corrected. Only the first element feeds the
	// late-week date check, the monthly price corrections and the RQA corrections, while
	// getAlreadyInvoicedLines reads the lines of every element. A null or empty list is treated as
	// nothing billed in advance yet, so getAlreadyInvoicedLines returns no lines.
	protected ArrayList previousIHsInAdvanceToCorrect;
	
	// When true, determineLastRunSQDates searches mats status quo headers with subtypes 1 and 2
	// instead of 0 and 2, and the previous-record lookup in
	// createCCLinesFromSQMatInCirculationCorrections receives the same flag; useReferenceSQItems
	// below plays the same role for items in circulation.
	boolean useReferenceSQMats = false;
	boolean useReferenceSQItems = false;



	/**
	 * create RentInAdvance invoice lines or correction invoice lines from standard delivery lines
	 * 
	 * @param proxyPL
	 * @param logProcessing 
	 * @param invoiceHeader
	 * @param plpc
	 * @param invoicePeriod_startDate
	 * @param invoicePeriod_endDate
	 * @param nextInvoicePeriod_startYear
	 * @param nextInvoicePeriod_startWeek
	 * @param nextInvoicePeriod_endYear
	 * @param nextInvoicePeriod_endWeek
	 * @param correctionInvoiceLines
	 * @param priceLists
	 * 
	 * @throws ServerArchipelException
	 */
	protected void createRENTInAdvanceInvoiceLinesFromSDL(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, Date invoicePeriod_startDate, Date invoicePeriod_endDate,
			int nextInvoicePeriod_startYear, int nextInvoicePeriod_startWeek, int nextInvoicePeriod_endYear, int nextInvoicePeriod_endWeek,
			ArrayList correctionInvoiceLines, ArrayList priceLists) throws ServerArchipelException
	{
		// start date of the next period; moved one week further in the special case below
		Date startDate = invoiceHeader.getNextPeriodStartDate();
		// standard delivery lines to be processed when "rent in advance" is generated
		ArrayList standardDeliveryLines = null;
		// differentiate between final (sdl rem=true) and fictive invoices
		boolean isFinal_forRentInAdvance = true;
		
		// Phase one bills the next period in advance and runs only for headers that should get
		// in-advance lines; phase two further down always recomputes corrections for the invoice
		// period. With the corrections module on and a next period that begins before the header
		// end date, SDL selection starts at the end date instead, so the window runs from the
		// later of the two dates to the next period end; a next period starting three days before
		// the end date is therefore read from the end date on.
		if(invoiceHeader.isShouldGetInAdvanceLines())
		{
			// "rent in advance" delivery lines to generate the new invoice lines
			standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(
					plpc.getID(), hasModuleCorrectionsInvoicesInAdvance &&
					ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0 ?
							invoiceHeader.getEndDate() : invoiceHeader.getNextPeriodStartDate(),
					invoiceHeader.getNextPeriodEndDate(), isFinal_forRentInAdvance, 0);
	
			// A null or empty SDL list skips week filling and line creation for the next period,
			// but the correction phase below still runs with its own, separately selected SDL
			// list.
			if(standardDeliveryLines != null && standardDeliveryLines.size() > 0)
			{
				/*
				 * special case - connected to the abs days: when the previous invoice ended late in the week
				 * in which the next period starts, the in advance period starts one week later
				 */
				if(hasBDE && invoiceHeader.getNextPeriodStartDate() != null && previousIH != null &&
						previousIH.getNextPeriodStartDate() == null &&
						ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) &&
								ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate()) == ABSUtil.getWeekNumber(previousIH.getEndDate()))
				{
					// Late-week rule: when BDE is active, the previous invoice had no next period,
					// it ended on or after the day mapped from Java day 5 (Calendar.THURSDAY), and
					// that end falls in the week the next period starts, the in-advance start
					// moves seven days on. This shifted startDate is only used when
					// doNotProcessInArrearPeriod is set; otherwise week filling uses the same
					// end-date-or-next-start choice as the SDL query above.
					startDate = ABSUtil.getDatePlusDays(invoiceHeader.getNextPeriodStartDate(), 7);
				}
				/*
				 * filling the array with the delivery periods for the standard delivery lines
				 * (if canceled lines, more info in the standard delivery lines than in the invoice header)
				 */
				fillDeliveryWeeksPerYear(standardDeliveryLines, doNotProcessInArrearPeriod ? startDate :
					hasModuleCorrectionsInvoicesInAdvance &&
					ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0 ?
							invoiceHeader.getEndDate() : invoiceHeader.getNextPeriodStartDate(),
					invoiceHeader.getNextPeriodEndDate());
				// fillDeliveryWeeksPerYear has just received the SDLs and the window; the grouping
				// called below reads each SDL's getAllDeliveryWeeksPerYear, so the filling has to
				// run first. The log repeats the window used by the SDL query.
				showDebugMessage(proxyPL, logProcessing, 3,
						new StringBuilder("Create RENT in Advance line, process SDL between ").append(
								hasModuleCorrectionsInvoicesInAdvance &&
								ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0 ?
										invoiceHeader.getEndDate() : invoiceHeader.getNextPeriodStartDate())
								.append(" and ").append(invoiceHeader.getNextPeriodEndDate()).toString());
				// With a frequency-based rent price the price is looked up per delivery scheme
				// during grouping, so the whole SDL list is grouped against the PLPC in a single
				// call; otherwise the '*' size case needs its own split.
				if(plpc.isRentPriceFrequency())
				{
					showDebugMessage(proxyPL, logProcessing, 3, "Rent price frequency");
					createRENTInAdvanceInvoiceLinesFromSDL(proxyPL, logProcessing, invoiceHeader,
							plpc, standardDeliveryLines, priceLists);
				}
				else
				{
					showDebugMessage(proxyPL, logProcessing, 3, "Rent price no frequency");
					/**
					 * for rent per size, if a dummy price list is used,
					 * the normal invoice will have different price frequencies, but this will be not true for the invoice in advance
					 * solution: process the sdl lines in an invoice same as the frequency
					 */
					if(plpc.getSizeDefinition().getCode().equals("*"))
					{
						// For a '*' size definition the SDLs are grouped once per PLPC returned by
						// getDummyPLPCLinesFromSDL_NeglectPricesAndDates, and each call receives
						// the full SDL list; a null result creates no in-advance lines at all for
						// this PLPC.
						ArrayList dummyPLPCs = getDummyPLPCLinesFromSDL_NeglectPricesAndDates(invoiceHeader, plpc, standardDeliveryLines);
						if(dummyPLPCs != null)
						{
							for(Iterator itDummy = dummyPLPCs.iterator(); itDummy.hasNext();)
							{
								ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) itDummy.next();
								createRENTInAdvanceInvoiceLinesFromSDL(proxyPL, logProcessing, invoiceHeader,
										dummyPLPC, standardDeliveryLines, priceLists);
							}
						}
					}
					else createRENTInAdvanceInvoiceLinesFromSDL(proxyPL, logProcessing, invoiceHeader,
							plpc, standardDeliveryLines, priceLists);
				}
			} // if standardDeliveryLines != null
		}
		// apply correction differences (takes care of all standard delivery lines)
		standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(
				plpc.getID(), invoicePeriod_startDate, invoicePeriod_endDate, isFinal_forRentInAdvance, 0);
		// standard delivery lines to be processed when "rent in advance" corrections are generated
		if(standardDeliveryLines != null)
		{
			//flag needed later for create or update corr line for each period
			boolean justAdditions = invoiceHeader.getCustomer().getRentPeriod() == 1;
			
			/*
			 * special case - connected to the abs days: the correction period
			 * starts one week later
			 */
			if(hasBDE && invoiceHeader.getNextPeriodStartDate() != null && previousIH != null &&
					previousIH.getNextPeriodStartDate() == null)
			{
				// Inner test of the late-week rule for the correction window, checked against the
				// invoice period start instead of the next period start. justAdditions, set just
				// above for customers with rent period 1, later makes subtractInvoiceQuantities
				// clamp every negative difference to zero.
				if(ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) &&
						ABSUtil.getWeekNumber(invoicePeriod_startDate) == ABSUtil.getWeekNumber(previousIH.getEndDate()))
				{
					// Example: an invoice period starting in week 10 becomes one starting in week
					// 11, and nextInvoicePeriod_startYear/Week are recomputed from the shifted
					// date so a year boundary is handled by ABSUtil. These are local copies of the
					// parameters, so the caller's values stay unchanged.
					invoicePeriod_startDate = ABSUtil.getDatePlusDays(invoicePeriod_startDate, 7);
					nextInvoicePeriod_startYear = ABSUtil.getYearNumberOfWeek(invoicePeriod_startDate);
					nextInvoicePeriod_startWeek = ABSUtil.getWeekNumber(invoicePeriod_startDate);
				}
			}
			else if(previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() > 0 &&
					previousIHsInAdvanceToCorrect.get(0) != null)
			{
				// When the previous-invoice case does not apply, the first invoice to correct is
				// used instead: its next period start is compared with the final invoice preceding
				// it, looked up through pdInvoiceHeader, and the same late-week test decides
				// whether the correction window starts one week later.
				Date nextInAdvanceStartDate = ((InvoiceHeader) previousIHsInAdvanceToCorrect.get(0)).getNextPeriodStartDate();
				InvoiceHeader beforePreviousIH = pdInvoiceHeader.getPreviousFinalInvoice(
						invoiceHeader.getCustomer().getID(), nextInAdvanceStartDate,
						((InvoiceHeader) previousIHsInAdvanceToCorrect.get(0)).getID());
				/*
				 * here startDate should be remade as nextPeriodStartDate is before
				 * nextPeriodEndDate of previous invoice
				 */
				if(hasBDE && invoiceHeader.getNextPeriodStartDate() != null && beforePreviousIH != null &&
						beforePreviousIH.getNextPeriodStartDate() == null &&
						ABSUtil.getABSDayOfWeek(beforePreviousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) &&
						ABSUtil.getWeekNumber(nextInAdvanceStartDate) == ABSUtil.getWeekNumber(beforePreviousIH.getEndDate()))
				{
					invoicePeriod_startDate = ABSUtil.getDatePlusDays(invoicePeriod_startDate, 7);
					nextInvoicePeriod_startYear = ABSUtil.getYearNumberOfWeek(invoicePeriod_startDate);
					nextInvoicePeriod_startWeek = ABSUtil.getWeekNumber(invoicePeriod_startDate);
				}
			}
			
			// filling the array with the delivery periods for the standard delivery lines
			fillDeliveryWeeksPerYear(standardDeliveryLines, invoicePeriod_startDate,
					ABSUtil.compareSQLDates(plpc.getDateInactive(), invoicePeriod_endDate) <= 0 ?
							plpc.getDateInactive() : invoicePeriod_endDate);
			
			// Corrections cover the invoice period, cut at the PLPC inactive date when that comes
			// earlier, as passed to fillDeliveryWeeksPerYear just above; the start may already
			// have been moved by one week.
			showDebugMessage(proxyPL, logProcessing, 3,
					new StringBuilder("Create Corrections for the previous RENT in Advance, process SDL between ").append(
							invoicePeriod_startDate).append(" and ").append(invoicePeriod_endDate).toString());
			
			// The '*' size split is repeated for corrections; every dummy PLPC receives the same
			// SDL list and the same correctionInvoiceLines list, and a null result builds no
			// correction lines.
			if(plpc.getSizeDefinition().getCode().equals("*"))
			{
				ArrayList dummyPLPCs = getDummyPLPCLinesFromSDL_NeglectPricesAndDates(invoiceHeader, plpc, standardDeliveryLines);
				
				if(dummyPLPCs != null)
				{
					for(Iterator itDummy = dummyPLPCs.iterator(); itDummy.hasNext();)
					{
						ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) itDummy.next();
						// Null is passed for the price-list table, so when
						// compressAndCreateInvoiceLines has to find a missing non-frequency price
						// it skips buildPriceListsPerDate and uses the PLPC's current price value.
						createRENTInAdvanceCorrectionInvoiceLinesFromSDL(proxyPL, logProcessing, invoiceHeader,
								dummyPLPC, standardDeliveryLines, correctionInvoiceLines, justAdditions, null,
								nextInvoicePeriod_startYear, nextInvoicePeriod_startWeek, nextInvoicePeriod_endYear,
								nextInvoicePeriod_endWeek);
					}
				}
			}
			else 
			{
				
				createRENTInAdvanceCorrectionInvoiceLinesFromSDL(proxyPL, logProcessing, invoiceHeader,
						plpc, standardDeliveryLines, correctionInvoiceLines, justAdditions, null, nextInvoicePeriod_startYear,
						nextInvoicePeriod_startWeek, nextInvoicePeriod_endYear, nextInvoicePeriod_endWeek);
			}
		} // if(standardDeliveryLines != null)
	}

	/**
	 * create rent in advance invoice lines from standard delivery lines
	 * each invoice line contain all the standard delivery lines included in a frequency
	 * 
	 * @param proxyPL
	 * @param logProcessing 
	 * @param invoiceHeader
	 * @param plpc
	 * @param standardDeliveryLines
	 * @param priceLists
	 * 
	 * 
	 * @throws ServerArchipelException
	 */
	protected void createRENTInAdvanceInvoiceLinesFromSDL(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			ArrayList standardDeliveryLines, ArrayList priceLists) throws ServerArchipelException
	{
		// Base price and discount for every group built here;
		// createOrUpdateRENTInAdvanceInvoiceLineFromSDL may replace the price with a frequency,
		// price-date or future price, and only folds the discount into the price when net prices
		// are shown.
		double priceNoFreq = plpc.getCurrentPriceValue(2);
		double discount = plpc.getCurrentDiscountValue(2);

		// Delivery scheme of the group being collected; a change of scheme closes the group. It
		// stays null until the first SDL is read, and its final value is what the last flush after
		// the loop uses.
		DeliveryScheme previousDeliveryScheme_forFrequency = null;
		// The four collections of the current group. A flush hands them to an invoice line that
		// keeps the same list objects, so after each flush they are replaced by new lists instead
		// of being cleared, which would empty lines already built.
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		ArrayList invoiceLineAdditions = new ArrayList();
		ArrayList weeksPerYear = new ArrayList();
		
		// Sum of fixed rent quantities over all SDLs; the group left open after the loop is only
		// flushed when this total is not zero, so a list of SDLs that all have zero fixed quantity
		// produces no line.
		long fixedQty = 0;
		for(Iterator itSDL = standardDeliveryLines.iterator(); itSDL.hasNext();)
		{
			StandardDeliveryLine sdl = (StandardDeliveryLine) itSDL.next();
			fixedQty += sdl.getFixedRentQuantity();

			showDebugMessage(proxyPL, logProcessing, 5, new StringBuilder("StdDelLineID=").append(sdl.getID())
					.append(", delScheme=").append(sdl.getDeliveryScheme() != null ? sdl.getDeliveryScheme().getCode() : "null")
					.append(sdl.getDeliveryScheme() != null ? new StringBuilder(", frequency=").append(
							sdl.getDeliveryScheme().getFrequency()).toString() : "")
					.append(", costCenterID= ").append(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().getID())
					.append(", fixedRentQty=").append(sdl.getFixedRentQuantity())
					.append(", delivery weeks/year (YYYYWW)=").append(sdl.getAllDeliveryWeeksPerYear()).toString());

			// A group is closed when lines were already collected and the new SDL has a scheme
			// that differs from the last one (including the first scheme after none), or the same
			// scheme code but delivery weeks that join the collected weeks at neither end
			// (canCompressSdls). An SDL without a scheme never closes a group here.
			if(costCenterReportLines.size() > 0 && // lines were already collected
					// a different delivery scheme or a java weeks scheme will close all weeks found previously
					((previousDeliveryScheme_forFrequency == null && sdl.getDeliveryScheme() != null) ||
					(previousDeliveryScheme_forFrequency != null && sdl.getDeliveryScheme() != null &&
							!previousDeliveryScheme_forFrequency.getCode().equals(sdl.getDeliveryScheme().getCode())) ||
							// java schemes parallel with del sch
							(previousDeliveryScheme_forFrequency != null && sdl.getDeliveryScheme() != null &&
									previousDeliveryScheme_forFrequency.getCode().equals(sdl.getDeliveryScheme().getCode()) &&
									!canCompressSdls(weeksPerYear, sdl.getAllDeliveryWeeksPerYear()))))
			{
				// create or update invoiceline
				if(sdl.getFixedRentQuantity() != 0)
				{
					// The closed group is priced with the previous SDL's scheme, because the
					// collected weeks belong to that scheme and not to the SDL that triggered the
					// close.
					createOrUpdateRENTInAdvanceInvoiceLineFromSDL(proxyPL, logProcessing, invoiceHeader, costCenterReportLines, costCenterInvoiceLines,
							invoiceLineAdditions, priceNoFreq, discount, plpc, weeksPerYear, previousDeliveryScheme_forFrequency, priceLists);
				}
				// start over
				costCenterReportLines = new ArrayList();
				costCenterInvoiceLines = new ArrayList();
				invoiceLineAdditions = new ArrayList();
				weeksPerYear = new ArrayList();
			}
			
			// search for strng with no or more than one weeks between them
			int previousYear = 0;
			int previousWeek = 0;
			// Inside one SDL, each break in the week sequence closes the group, so each invoice
			// line covers consecutive weeks only; previousYear/previousWeek restart at 0 for every
			// SDL, and the first week of each SDL is compared against that starting value.
			for(Iterator itYW = sdl.getAllDeliveryWeeksPerYear().iterator(); itYW.hasNext();)
			{
				int deliveryYearWeek = ((Integer) itYW.next()).intValue();
				// Delivery weeks are encoded as 100 * year + week, so integer division by 100
				// gives the year and the remainder the week; 123407 splits into year 1234 and week
				// 7.
				int year = deliveryYearWeek / 100;
				int week = deliveryYearWeek - year * 100;
				// A gap in the weeks closes the group using the current SDL's own scheme, since
				// the collected weeks within this SDL share it.
				if(!ABSUtil.areWeeksConsecutive(previousYear, previousWeek, year, week))
				{
					// close weeks collected until now - create or update invoice line
					if(sdl.getFixedRentQuantity() != 0)
					{
						createOrUpdateRENTInAdvanceInvoiceLineFromSDL(proxyPL, logProcessing, invoiceHeader, costCenterReportLines, costCenterInvoiceLines,
								invoiceLineAdditions, priceNoFreq, discount, plpc, weeksPerYear, sdl.getDeliveryScheme(), priceLists);
					}
					// start over
					costCenterReportLines = new ArrayList();
					costCenterInvoiceLines = new ArrayList();
					invoiceLineAdditions = new ArrayList();
					weeksPerYear = new ArrayList();
				}
				// Overlapping SDLs can deliver in the same week; the week list keeps that week
				// once, while the quantities below are still added once per SDL.
				if(!weeksPerYear.contains(new Integer(deliveryYearWeek)))
					weeksPerYear.add(new Integer(deliveryYearWeek));
				/*
				 * the invoice line addition (with the fixed quantity)
				 * is created from SDL and not from the cost center report lines
				 */
				// update the invoice line addition and cost center report lines
				if(sdl.getFixedRentQuantity() != 0)
				{
					// The invoice line addition and the cost center report are keyed by year/week
					// and receive this SDL's fixed quantity, and the cost center invoice line is
					// keyed by cost center with amount 0.0; amounts are computed later from the
					// price when the group is flushed.
					insertOrUpdateInvoiceLineAddition(invoiceLineAdditions, null, year, week,
							sdl.getFixedRentQuantity(), 1, true);
					insertOrUpdateCostCenterReport(costCenterReportLines, 
							sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(),
							year, week, sdl.getFixedRentQuantity(), true);
					// reporting - costcenter invoice
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines,
							sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(),
							sdl.getFixedRentQuantity(), 0.0, false, true/*true for auto reporting*/);
				}
				previousYear = year;
				previousWeek = week;
			}
			// use current delivery scheme for the next sequence (few sdl-s with the same del sch)
			previousDeliveryScheme_forFrequency = sdl.getDeliveryScheme();
		} // for processing delivery lines
		
		// create or update invoiceline (in any case for the last frequency)
		if(fixedQty != 0)
		{
			// Final flush for the group still open after the loop, priced with the last SDL's
			// scheme.
			createOrUpdateRENTInAdvanceInvoiceLineFromSDL(proxyPL, logProcessing, invoiceHeader, costCenterReportLines, costCenterInvoiceLines,
					invoiceLineAdditions, priceNoFreq, discount, plpc, weeksPerYear, previousDeliveryScheme_forFrequency, priceLists);
		}
	}
	
	/*
	 * checks whether the delivery weeks of an sdl join the collected weeks at either end
	 */
	private boolean canCompressSdls(ArrayList weeksPerYear, ArrayList sdlDeliveryWeeks)
	{
		// Either list being null or empty means there is nothing to join, so the SDL starts a new
		// group.
		if(weeksPerYear == null || weeksPerYear.size() == 0) return false;
		if(sdlDeliveryWeeks == null || sdlDeliveryWeeks.size() == 0) return false;
			// check if the biggest week of the first sdl and the smallest week of second area consecutive 
			int deliveryYearWeek = ((Integer) sdlDeliveryWeeks.get(0)).intValue();
			// First check: the SDL's first delivery week and the last collected week, both split
			// from the 100 * year + week encoding, are passed to areWeeksConsecutive with the SDL
			// week as the first pair, the same position that holds the earlier week in the loop of
			// the caller.
			int year = deliveryYearWeek / 100;
			int week = deliveryYearWeek - year * 100;
			
			deliveryYearWeek = ((Integer) weeksPerYear.get(weeksPerYear.size() - 1)).intValue();
			// they should be consecutive if they will be compressed
			boolean b = ABSUtil.areWeeksConsecutive(year, week, deliveryYearWeek / 100,
					deliveryYearWeek - (deliveryYearWeek / 100) * 100);
			if(b) return true;
			
			// check if the biggest week of the second and the smallest week of first area consecutive 
			deliveryYearWeek = ((Integer) sdlDeliveryWeeks.get(sdlDeliveryWeeks.size() - 1)).intValue();
			// Second check: the SDL's last week against the first collected week, for an SDL whose
			// weeks come just before the group. Both lists are read by position, so they are
			// assumed to be in ascending week order.
			year = deliveryYearWeek / 100;
			week = deliveryYearWeek - year * 100;
			
			deliveryYearWeek = ((Integer) weeksPerYear.get(0)).intValue();
			b = ABSUtil.areWeeksConsecutive(year, week, deliveryYearWeek / 100,
					deliveryYearWeek - (deliveryYearWeek / 100) * 100);
			
			return b;
		
	}

	// Prices one group of weeks collected from SDLs, then either merges it into an in-advance line
	// already on the header with the same product, size, finishing method, scheme, week set and
	// price, or creates a new line of type 1 and subtype 7.
	protected void createOrUpdateRENTInAdvanceInvoiceLineFromSDL(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ArrayList costCenterReportLines,
			ArrayList costCenterInvoiceLines, ArrayList additionInvoiceLines, 
			double priceNoMatterFrequency, double discount, ProductListPerCustomer plpc,
			ArrayList weeksPerYear, DeliveryScheme previousDeliveryScheme, ArrayList<PriceListPerCustomer> priceLists)
			throws ServerArchipelException {

		// Without a scheme the frequency stays 0 and the scheme code stays an empty string;
		// frequency 0 is then what the frequency price lookup and the price-list lookups receive.
		int frequency = 0;
		String previousDeliverySchemeCode = "";
		if (previousDeliveryScheme != null) {
			previousDeliverySchemeCode = previousDeliveryScheme.getCode();
			frequency = previousDeliveryScheme.getFrequency();
		}
		
		double price = priceNoMatterFrequency;
	
		//If the rent price must be picked from the price list, first verify if a RENT price for given weeksPerYear & frequency exists
		if (plpc.isRentPriceFrequency()) {
			// Frequency price valid at the header end date, or at the next period end date when
			// the PLPC becomes active only after the header end; it is -999.0 when none exists,
			// which, if it survives the steps below, createInvoiceLine records in the line remark.
			GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(plpc.getRentType(hasUnderUse), frequency, invoiceHeader.getCustomer().getID(),
					plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 
					(plpc.getDateActive() != null && ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getEndDate()) > 0 ?
							//if the plpc is activated after the invoice end date, take the price at the next period end date
							invoiceHeader.getNextPeriodEndDate() : invoiceHeader.getEndDate()));
			price = (gPrice == null ? -999.0 : gPrice.getPrice());
			
			showDebugMessage(proxyPL, logProcessing, 4, "Frequency=" + frequency + ", date=" + invoiceHeader.getEndDate() + ", Price=" + price);
		}

		// Price-date mode tries each price list on its own, in list order, through a one-element
		// list. The break test looks at price rather than priceInAdv, so when price already held a
		// real value the loop ends after the first list whether or not that list supplied a price.
		if (inAdvancePriceDate == 1) {
			// First verify if there is a pricing in advance on given date, 
			// and use it instead of a future price or a price at invoice date
			for (PriceListPerCustomer pr : priceLists) {
				ArrayList ar = new ArrayList<PriceListPerCustomer>();
				ar.add(pr);
				double priceInAdv = getRentPriceAtDate(plpc, invoiceHeader, ar, frequency);
				if (priceInAdv != -999.0) {
					price = priceInAdv; //if price available for date, save it
				}
				//else keep looking
				if (price != -999.0) //if any price was ever found, use it
					break;
			} 
		} else 
		if (isInvoiceFuturePrice) {
			// Future-price mode overwrites the price with whatever getRentPriceInFuture returns,
			// including -999.0 when it finds nothing.
			price = getRentPriceInFuture(plpc, invoiceHeader, priceLists, frequency);
		}
		
		// Net pricing folds the discount into the price and clears the discount, so the line shows
		// a net price with 0 %. The -999.0 marker must not go through getNETPrice, or the
		// not-found state would be lost.
		if (isNETPRICEONINVOICE && price != -999.0) { //important to check if price!=-999.0 otherwise nothing is found
			price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
			discount = 0.0;
		}
		
		// An existing line matches only with line type 1, subtype 7, the same product, size and
		// finishing method, the same scheme code (both null or equal), exactly the same set of
		// weeks (each contains the other, so order is ignored) and an identical double price.
		boolean found = false;
		if (invoiceHeader.getInvoiceLines() != null) {
			Iterator it = invoiceHeader.getInvoiceLines().iterator();
			
			//Search to see if a rent in advance invoice line has already been created
			while (it.hasNext()) {
				InvoiceLine crtInvLine = (InvoiceLine) it.next();
				if ((crtInvLine.getInvoiceLineType().getType() == 1) &&
						(crtInvLine.getInvoiceLineSubType() == 7L) && 
						(((InvoiceLineProduct)crtInvLine).getProduct().equals(plpc.getProduct())) && 
						(((InvoiceLineProduct)crtInvLine).getSizeDefinition().equals(plpc.getSizeDefinition())) && 
						(((InvoiceLineProduct)crtInvLine).getFinishingMethod().equals(plpc.getFinishingMethod())) && 
						//check delivery scheme as well
						((((InvoiceLineProduct)crtInvLine).getDeliverySchemeCode() == null && previousDeliverySchemeCode == null) || 
						(	((InvoiceLineProduct)crtInvLine).getDeliverySchemeCode() != null &&
							previousDeliverySchemeCode != null &&
							((InvoiceLineProduct)crtInvLine).getDeliverySchemeCode().equals(previousDeliverySchemeCode)
						)) && 
						((InvoiceLineProduct)crtInvLine).getWeeksOfYear().containsAll(weeksPerYear) &&
						weeksPerYear.containsAll(((InvoiceLineProduct)crtInvLine).getWeeksOfYear()) &&
						crtInvLine.getPrice() == price) {
					found = true;		
					
					//we found a rent in advance invoice line, merge the loose CCRLs, CCILs and IALs into it, 
					//process them and expand the quantity of the invoice line
					mergeCostCenterInvoiceLines(crtInvLine.getAllCostCenterInvoiceLines(), costCenterInvoiceLines);
					// The loose collections are merged into the found line, and its billed
					// quantity and amount are recomputed over the merged lists with two extra
					// decimals for the intermediate amount; only the first matching line is
					// updated because of the break.
					mergeCostCenterReportLines(crtInvLine.getAllCostCenterReportLines(), costCenterReportLines);
					mergeInvoiceLineAdditions(crtInvLine.getAllInvoiceLineAdditions(), additionInvoiceLines);					
					double quantity = processCostCenterReport(crtInvLine.getAllCostCenterReportLines(), price, discount, 
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
							plpc.getFinishingMethod().getPriceFactor(),invoiceHeader, 1);		
					double amount = processCostCenterInvoiceWithPriceCoefficient(crtInvLine.getAllCostCenterInvoiceLines(), price, discount, 
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(),invoiceHeader, 1);
					crtInvLine.setBilledQty(quantity);					
					crtInvLine.setAmount(amount);
					break;
				}
			}
		}
		// No match: a new line of type 1 and subtype 7 is built from the group. It is null when
		// the group had no cost center report lines, which happens when every SDL in it had zero
		// fixed quantity.
		if (!found) { //no rent in advance invoice line found, so create new loose invoice lines
			InvoiceLine invLine = createInvoiceLine (proxyPL, logProcessing, invoiceHeader, costCenterReportLines, 
					costCenterInvoiceLines, additionInvoiceLines, price, discount, plpc, previousDeliverySchemeCode, 
					1, 7);
			// The week set is stored on the new line so that a later group with the same weeks and
			// price can be merged into it by the search above.
			if (invLine != null) { //== null if there are no cost center report lines
				((InvoiceLineProduct)invLine).setWeeksOfYear(weeksPerYear);
			}
		}
	}
	
	// Splits cost center report lines into runs of consecutive weeks and creates one invoice line
	// per run through createInvoiceLine. The input is expected in week order, as
	// compressAndCreateInvoiceLines sorts it; for weeks 10, 11 and 13 of one year it creates one
	// line for weeks 10-11 and one for week 13.
	protected void createInvoiceLineConsecutiveWeeks(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ArrayList costCenterReportLines,
			double price, double discount, ProductListPerCustomer plpc, String deliverySchemeCode,
			int invoiceLineType, int subType) throws ServerArchipelException {
		ArrayList costCenterReportLinesCW;
		ArrayList costCenterInvoiceLinesCW;
		ArrayList additionInvoiceLinesCW;
		// Nothing to split: no invoice line is created and nothing is returned.
		if (costCenterReportLines == null || costCenterReportLines.size() <= 0) 
			return;

		// 0/0 as the starting previous week means the first report line is compared against that
		// value; a run is only flushed when it already holds report lines, so an empty first run
		// creates nothing.
		int previousYear = 0;
		int previousWeek = 0;
		
		/*
		 * Create different invoice line for each series of consecutive weeks
		 */
		costCenterReportLinesCW = new ArrayList();
		costCenterInvoiceLinesCW = new ArrayList();
		additionInvoiceLinesCW = new ArrayList();

		Iterator it = costCenterReportLines.iterator();
		while (it.hasNext()) {
			CostCenterReport costReportInfo = (CostCenterReport) it.next();
			int year = costReportInfo.getYear();
			int week = costReportInfo.getWeek();

			//check if 2 consecutive weeks are getting calculated (SPECIAL HANDLING FOR RENT)
			if (!ABSUtil.areWeeksConsecutive(previousYear, previousWeek, year, week)) {
				//if the current week does not follow the last one, the current series of consecutive weeks ends, therefore :
				//-create invoice line for the current list of CCRL
				if (costCenterReportLinesCW.size() > 0)
					createInvoiceLine (proxyPL, logProcessing, invoiceHeader, 
							costCenterReportLinesCW, costCenterInvoiceLinesCW, additionInvoiceLinesCW,
							price, discount, plpc, deliverySchemeCode, 
							invoiceLineType, subType);
				//-init new list for the next series of consecutive weeks
				costCenterReportLinesCW = new ArrayList();
				costCenterInvoiceLinesCW = new ArrayList();
				additionInvoiceLinesCW = new ArrayList();
			}
			// Each report line is kept as it is in the run, while the run's cost center invoice
			// lines and additions are rebuilt from it; the run's lists go to the invoice line by
			// reference, which is why fresh lists are made for each new run.
			costCenterReportLinesCW.add(costReportInfo);
			insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesCW, costReportInfo.getCostCenter(), costReportInfo.getQuantity(), costReportInfo.getAmount());
			insertOrUpdateInvoiceLineAddition(additionInvoiceLinesCW, null, year, week, costReportInfo.getQuantity(), 1);
			previousYear = year;
			previousWeek = week;
		}
		// Flushes the last run left open by the loop.
		if (costCenterReportLinesCW.size() > 0)
			createInvoiceLine(proxyPL, logProcessing, invoiceHeader, 
					costCenterReportLinesCW, costCenterInvoiceLinesCW, additionInvoiceLinesCW,
					price, discount, plpc, deliverySchemeCode, invoiceLineType, subType);					
	}

	// Builds one product invoice line from collected cost center data and returns it, or null when
	// there are no report lines. The quantity comes from the report lines and the amount from the
	// invoice lines, both at the invoice amount decimals plus two; the amount stays 0 when the
	// price is the -999.0 marker.
	protected InvoiceLine createInvoiceLine(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ArrayList costCenterReportLines,
			ArrayList costCenterInvoiceLines, ArrayList additionInvoiceLines, double price, double discount, 
			ProductListPerCustomer plpc, String deliverySchemeCode, int invoiceLineType, int subType) throws ServerArchipelException {
		if (costCenterReportLines == null || costCenterReportLines.size() <= 0) 
			return null;

		double quantity = processCostCenterReport(costCenterReportLines, price, discount, 
				invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
				plpc.getFinishingMethod().getPriceFactor());
		double notRoundedAmount = 0;
		if (price != -999.0)				
			notRoundedAmount = processCostCenterInvoice (costCenterInvoiceLines, price, discount, 
				invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
				plpc.getFinishingMethod().getPriceFactor()); 

		// The line carries the PLPC's product, size, finishing method, custom code and
		// description, billing and soil count methods and process business unit; the delivered
		// amount and the two values after the quantity are 0.
		InvoiceLine invLine = createProductInvoiceLine(	proxyPL, logProcessing,
					invoiceLineTypes[invoiceLineType], 
							invoiceHeader,
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
					plpc.getCustomCode(), plpc.getCustomDescription(),
					plpc.getBillingMethod(), plpc.getSoilCountMethod(),
					price, 
					discount, quantity, 0, 0L,
					notRoundedAmount, 
					plpc.getProcessBU_ID(), 
					0, "", plpc);
		// With a frequency-based rent price and no price found, the remark records the frequency
		// of the group's scheme, looked up by its code.
		if (plpc.isRentPriceFrequency() && price == -999.0) { //if no price was found, note it on the invoice line
			int frequency = pdDeliveryScheme.getDeliverySchemeFrequencyForCode(deliverySchemeCode);
			invLine.setRemark(res.getString(" proxyPL_Message4") + ":" + " " + frequency);
		}
		// Subtype, scheme code and the three collections are attached after creation; the
		// collections are stored by reference, not copied here.
		invLine.setInvoiceLineSubType(subType);
		((InvoiceLineProduct)invLine).setDeliverySchemeCode(deliverySchemeCode);
		invLine.setAllCostCenterReportLines(costCenterReportLines);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		invLine.setAllInvoiceLineAdditions(additionInvoiceLines);
		return invLine;
	}
		
	// Builds the in-advance corrections for one PLPC from SDLs: what should have been billed per
	// scheme, cost center and week, minus what earlier in-advance invoices already billed, then
	// grouped by scheme and consecutive weeks into correction lines of subtype 8.
	protected void createRENTInAdvanceCorrectionInvoiceLinesFromSDL(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			ArrayList standardDeliveryLines, ArrayList correctionInvoiceLines, boolean justAdditions,
			Hashtable allActiveRENTPriceListsPerDate,
			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections)
			throws ServerArchipelException {
		
		ArrayList invLinesToBeInvoiced;
		ArrayList invLinesAlreadyInvoiced;
		
		//Get the lines that should have been invoiced:		
		invLinesToBeInvoiced = getDummyRENTInAdvanceInvoiceLinesFromSDL(proxyPL, logProcessing, invoiceHeader,
				plpc, standardDeliveryLines);
		
		// Subtraction only happens when the previous invoice itself had a next period, meaning it
		// billed in advance; otherwise every expected quantity becomes a correction line in full.
		if (previousIH != null && previousIH.getNextPeriodStartDate() != null) {
			//get the lines that already have been invoiced:
			invLinesAlreadyInvoiced = getAlreadyInvoicedLines(plpc, 
					startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, 
					standardDeliveryLines);
			
			// The result holds the corrected differences first and, after them, the expected lines
			// that had no billed counterpart; matched entries are removed from the expected list
			// and every billed line from its list.
			invLinesToBeInvoiced = subtractInvoiceQuantities(justAdditions, 
					invLinesToBeInvoiced, invLinesAlreadyInvoiced, standardDeliveryLines);
		}
		
		//...and create the invoice lines
		if (invLinesToBeInvoiced != null && invLinesToBeInvoiced.size() > 0)
			compressAndCreateInvoiceLines(proxyPL, logProcessing, 
					invoiceHeader, plpc, invLinesToBeInvoiced, allActiveRENTPriceListsPerDate);	
	}

	// Builds pseudo invoice lines with exactly one cost center report each, keyed by scheme, cost
	// center and week, holding the fixed quantity the SDLs say should be billed. They are not
	// attached to the header here; they only feed subtractInvoiceQuantities and
	// compressAndCreateInvoiceLines.
	protected ArrayList getDummyRENTInAdvanceInvoiceLinesFromSDL(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			ArrayList standardDeliveryLines) throws ServerArchipelException {
		ArrayList invLines = new ArrayList(); //"pseudo-invoice lines" that we want to build

		showDebugMessage(proxyPL, logProcessing, 5, "Calculate what should have been invoiced between "
						+ invoiceHeader.getStartDate() + " and " + invoiceHeader.getEndDate());
		
		Iterator itSDL = standardDeliveryLines.iterator();
		while (itSDL.hasNext()) {
			StandardDeliveryLine sdl = (StandardDeliveryLine)itSDL.next();
			showDebugMessage(proxyPL, logProcessing, 4, "StdDelLineID=" + sdl.getID()
					+ ", delScheme=" + (sdl.getDeliveryScheme() != null ? sdl.getDeliveryScheme().getCode() : "null")
					+ (sdl.getDeliveryScheme() != null ? ", frequency=" + sdl.getDeliveryScheme().getFrequency() : "")
					+ ", costCenterID= " + sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().getID()
					+ ", fixedRentQty=" + sdl.getFixedRentQuantity() + ", delivery weeks/year (YYYYWW)="
					+ sdl.getAllDeliveryWeeksPerYear());

			Iterator itYW = sdl.getAllDeliveryWeeksPerYear().iterator();
			while (itYW.hasNext()) {
				int deliveryYearWeek = ((Integer) itYW.next()).intValue();
				int year = deliveryYearWeek / 100;
				int week = deliveryYearWeek - year * 100;

				// A week counts only for an SDL with a delivery scheme that shouldBillRentFromSDL
				// accepts at the last date of that week, so an SDL whose rent should not be billed
				// then adds nothing for that week.
				if (sdl.getDeliveryScheme() != null && shouldBillRentFromSDL(sdl, ABSUtil.getLastWeekDate(year, week), false)) { 
					
					InvoiceLineProduct ilp = new InvoiceLineProduct();
					ilp.setProduct(plpc.getProduct());
					ilp.setSizeDefinition(plpc.getSizeDefinition());
					ilp.setFinishingMethod(plpc.getFinishingMethod());
					ilp.setDeliverySchemeCode(sdl.getDeliveryScheme() != null ? sdl.getDeliveryScheme().getCode() : null);
					ilp.setDeliverySchemeFrequency(sdl.getDeliveryScheme() != null ? sdl.getDeliveryScheme().getFrequency() : 0);

					CostCenterReport ccr = new CostCenterReport();
					ccr.setCostCenter(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
					ccr.setYear(year);
					ccr.setWeek(week);
					ccr.setQuantity(sdl.getFixedRentQuantity());
					ilp.setAllCostCenterReportLines(new ArrayList());
					ilp.getAllCostCenterReportLines().add(ccr);
					// -999.0 marks the pseudo line as unpriced; subtractInvoiceQuantities replaces
					// it with the price already billed when it finds a match, and
					// compressAndCreateInvoiceLines looks up a rent price for groups that still
					// carry it.
					ilp.setPrice(-999.0);

					// Two SDLs sharing scheme, cost center and week are summed into one pseudo
					// line: fixed quantities 3 and 4 give a single report of 7.
					InvoiceLine ilpAlreadyInArray = getInvoiceLineFromArray(ilp, invLines);
					if (ilpAlreadyInArray != null) {
						CostCenterReport ccrAlreadyInArray = (CostCenterReport) ilpAlreadyInArray.getAllCostCenterReportLines().get(0);
						ccrAlreadyInArray.setQuantity(ccrAlreadyInArray.getQuantity() + sdl.getFixedRentQuantity());
						// The summed report is put back as the single element of a new list; every
						// pseudo line keeps exactly one report, which all matching code reads at
						// index 0.
						ilpAlreadyInArray.setAllCostCenterReportLines(new ArrayList());
						ilpAlreadyInArray.getAllCostCenterReportLines().add(ccrAlreadyInArray);
					} else {
						invLines.add(ilp);
					}
				}
			}
		}
		return invLines;
	}


	// Linear search for a pseudo line with the same product, size, finishing method, scheme code
	// (both null or equal) and the same cost center, year and week in its first report line;
	// returns the first match or null. Every element must hold at least one report line.
	protected InvoiceLineProduct getInvoiceLineFromArray(InvoiceLineProduct ilp, ArrayList invLines) {
		CostCenterReport ccr = (CostCenterReport) ilp.getAllCostCenterReportLines().get(0);
		Iterator it = invLines.iterator();
		while (it.hasNext()) {
			InvoiceLineProduct ilpx = (InvoiceLineProduct)it.next();
			CostCenterReport ccrx = (CostCenterReport) ilpx.getAllCostCenterReportLines().get(0);
			if ((ilpx.getProduct().equals(ilp.getProduct())) && 
					(ilpx.getSizeDefinition().equals(ilp.getSizeDefinition())) && 
					(ilpx.getFinishingMethod().equals(ilp.getFinishingMethod())) && 
					((ilpx.getDeliverySchemeCode() == null && ilp.getDeliverySchemeCode() == null) || 
							(ilpx.getDeliverySchemeCode() != null &&
							ilp.getDeliverySchemeCode() != null &&
							ilpx.getDeliverySchemeCode().equals(ilp.getDeliverySchemeCode()))) && 
					(ccr.getCostCenter().equals(ccrx.getCostCenter())) &&
					(ccr.getYear() == ccrx.getYear()) &&
					(ccr.getWeek() == ccrx.getWeek()) ) {
				return ilpx;
			}
		}
		return null;
	}

	// Collects, from every invoice to correct, the in-advance (7) and correction (8) product lines
	// for this PLPC's product, size and finishing method, split into one copy per cost center
	// report inside the correction window. The copies feed subtractInvoiceQuantities as the
	// quantities already billed.
	protected ArrayList getAlreadyInvoicedLines(ProductListPerCustomer plpc, int startYearCorrections, 
			int startWeekCorrections, int endYearCorrections, int endWeekCorrections, 
			ArrayList standardDeliveryLines) throws ServerArchipelException {
		
		ArrayList invLines = new ArrayList();
		InvoiceLineProduct line;
		InvoiceLine crtIl;
		// No invoices to correct gives an empty list, so every expected quantity is later billed
		// in full.
		if (previousIHsInAdvanceToCorrect == null || previousIHsInAdvanceToCorrect.size() <= 0)
			return invLines; // no lines found already invoiced
		
		Iterator itH = previousIHsInAdvanceToCorrect.iterator();
		while (itH.hasNext()) {
			InvoiceHeader ih = (InvoiceHeader) itH.next();
			if (ih.getInvoiceLines() == null)
				continue;

			Iterator itL = ih.getInvoiceLines().iterator();
			while (itL.hasNext()) {
				crtIl = (InvoiceLine)itL.next();
				if ((crtIl.getInvoiceLineSubType() == 7L || 
						crtIl.getInvoiceLineSubType() == 8L) && 
						(crtIl instanceof InvoiceLineProduct) &&
						((InvoiceLineProduct) crtIl).getProduct().equals(plpc.getProduct())
						&& ((InvoiceLineProduct) crtIl).getSizeDefinition().equals(plpc.getSizeDefinition())
						&& ((InvoiceLineProduct) crtIl).getFinishingMethod().equals(plpc.getFinishingMethod())) {
					
					// Get all the Costcenter-report lines
					ArrayList allccrLines = pdInvoiceLine.getCostCenterReportLines(crtIl.getID());
					// The report lines are reloaded through pdInvoiceLine for each matching line
					// and replace whatever the in-memory line held.
					crtIl.setAllCostCenterReportLines(allccrLines);
					Iterator itCC = crtIl.getAllCostCenterReportLines().iterator();
					while (itCC.hasNext()) {
						CostCenterReport ccr = (CostCenterReport) itCC.next();
						// A report is kept when its week lies between the correction start and end
						// weeks (both included), is not before the PLPC activation week, and, when
						// a DateUtilCorrection is set, lies strictly before that date's week.
						if (ABSUtil.compareYearWeeks(startYearCorrections, startWeekCorrections,
								ccr.getYear(), ccr.getWeek()) <= 0 &&
								ABSUtil.compareYearWeeks(ccr.getYear(), ccr.getWeek(), 
										endYearCorrections, endWeekCorrections) <= 0 &&
								//not before the activation date
								ABSUtil.compareYearWeeks(ccr.getYear(), ccr.getWeek(), 
										ABSUtil.getYearNumberOfWeek(plpc.getDateActive()), 
										ABSUtil.getWeekNumber(plpc.getDateActive())) >= 0 &&
								//if deactivation date is given, implement it too
								(plpc.getDateUtilCorrection() == null || 
										(plpc.getDateUtilCorrection() != null &&
										ABSUtil.compareYearWeeks(ABSUtil.getYearNumberOfWeek(plpc.getDateUtilCorrection()), 
												ABSUtil.getWeekNumber(plpc.getDateUtilCorrection()), 
												ccr.getYear(), ccr.getWeek()) > 0))) {
							// Each copy holds only this one report, matching the one-report shape
							// of the pseudo lines; subtractInvoiceQuantities takes price,
							// discount, scheme code and frequency from it.
							line = (InvoiceLineProduct) crtIl.makeCopy();
							line.setAllCostCenterReportLines(new ArrayList());
							line.getAllCostCenterReportLines().add(ccr);
							invLines.add(line);
						}
					}
				}
			}
		}
		return invLines;
	}

	// Normal subtraction: quantities already billed are deducted rather than added.
	protected ArrayList subtractInvoiceQuantities(boolean justAdditions, ArrayList invLinesToBeInvoiced,
			ArrayList invLinesAlreadyInvoiced, ArrayList standardDeliveryLines) {
		return subtractInvoiceQuantities(justAdditions, invLinesToBeInvoiced, invLinesAlreadyInvoiced, false, standardDeliveryLines);
	}

    /**
     * This subtracts the quantity per COST-CENTER-WEEK that has already been invoiced from what has to be invoiced.
     * 
     * In the case of CORRECTIONS, the already invoiced quantity is added instead of subtracted.
     * Already invoiced lines without a matching line to be invoiced are returned with a negated quantity, unless
     * an active standard delivery line with another delivery scheme of the same frequency and the same fixed
     * rent quantity covers them.
     *
     * @param justAdditions If true it means that it will not deduct quantities but just add some, if more have been invoiced than we wrote on the invoice we wont subtract.
     * @param invLinesToBeInvoiced What new InvoiceLines have been going to be invoiced in this invoice
     * @param invLinesAlreadyInvoiced What InvoiceLines have already been invoiced and have to be deducted
     * @param fromCorrections true if it comes from corrections because then we add and don't subtract
     * @param standardDeliveryLines the standard delivery lines used to decide whether an unmatched already invoiced line is left uncorrected
     * @return the corrected invoice lines followed by the remaining lines to be invoiced
     */
    protected ArrayList subtractInvoiceQuantities(boolean justAdditions, ArrayList invLinesToBeInvoiced, ArrayList invLinesAlreadyInvoiced, boolean fromCorrections, ArrayList standardDeliveryLines) {
        // Collects the lines to bill; the expected lines that no billed line matched are appended
        // after the loop, so the order is corrections first.
        ArrayList invLinesCorrected = new ArrayList();
        
        // Every billed line is removed from its list once handled, so the caller's list of billed
        // lines is empty afterwards.
        Iterator itAlreadyInvoiced = invLinesAlreadyInvoiced.iterator();
        while (itAlreadyInvoiced.hasNext()) {
            InvoiceLineProduct ilpAlreadyInvoiced = (InvoiceLineProduct)itAlreadyInvoiced.next();
            CostCenterReport ccrAlreadyInvoiced = (CostCenterReport)ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0);

            boolean foundInToBeInvoiced = false;
            int index=0;
            int indexForDeleting = -1;
            Iterator itToBeInvoiced = invLinesToBeInvoiced.iterator();
            // A match needs the same product, size, finishing method, cost center, year and week,
            // and the same scheme code (both null or equal); an expected line with billing method
            // 3 matches whatever the scheme codes are.
            while (!foundInToBeInvoiced && itToBeInvoiced.hasNext()) {
                InvoiceLineProduct ilpToBeInvoiced = (InvoiceLineProduct)itToBeInvoiced.next();
                CostCenterReport ccrToBeInvoiced = (CostCenterReport)ilpToBeInvoiced.getAllCostCenterReportLines().get(0);
                 
                if ((ilpToBeInvoiced.getProduct().equals(ilpAlreadyInvoiced.getProduct()))
                    && (ilpToBeInvoiced.getSizeDefinition().equals(ilpAlreadyInvoiced.getSizeDefinition()))
                    && (ilpToBeInvoiced.getFinishingMethod().equals(ilpAlreadyInvoiced.getFinishingMethod()))
                    && (((ilpToBeInvoiced.getDeliverySchemeCode() == null && ilpAlreadyInvoiced.getDeliverySchemeCode() == null) || 
                         (ilpToBeInvoiced.getDeliverySchemeCode() != null && ilpAlreadyInvoiced.getDeliverySchemeCode() != null && ilpToBeInvoiced.getDeliverySchemeCode().equals(ilpAlreadyInvoiced.getDeliverySchemeCode())) || ilpToBeInvoiced.getBillingMethod() == 3))
                    && (ccrAlreadyInvoiced.getCostCenter().equals(ccrToBeInvoiced.getCostCenter()))
                    && (ccrAlreadyInvoiced.getYear()==ccrToBeInvoiced.getYear()) && (ccrAlreadyInvoiced.getWeek()==ccrToBeInvoiced.getWeek())) {
                    
                    foundInToBeInvoiced = true;
                    
                    // Example: 10 expected and 7 billed give 3; with fromCorrections the two are
                    // added and give 17.
                    double newQty = 0;
                    if(fromCorrections) {//if we come from Corrections, then we have to add the quantity and not subtract it
                        newQty = ccrToBeInvoiced.getQuantity() + ccrAlreadyInvoiced.getQuantity();
                    } else {//normal case...
                        newQty = ccrToBeInvoiced.getQuantity() - ccrAlreadyInvoiced.getQuantity();
                    }
                    
                    // With justAdditions a negative difference is clamped to 0: 5 expected against
                    // 8 billed gives -3, then 0, and no line is added.
                    if (justAdditions && newQty<0) newQty = 0;
                    
                    // A non-zero difference is billed at the billed line's price and discount, so
                    // the correction uses the rates of the original billing instead of the -999.0
                    // marker.
                    if (newQty != 0) {
                        ccrToBeInvoiced.setQuantity(newQty);
                        ilpToBeInvoiced.setPrice(ilpAlreadyInvoiced.getPrice());
                        ilpToBeInvoiced.setDiscountPercentage(ilpAlreadyInvoiced.getDiscountPercentage());
                        ilpToBeInvoiced.setAllCostCenterReportLines(new ArrayList());
                        ilpToBeInvoiced.getAllCostCenterReportLines().add(ccrToBeInvoiced);
                        invLinesCorrected.add(ilpToBeInvoiced);
                    }
                    
                    // The matched expected line leaves the list even when the difference is 0, so
                    // it is not billed again at the end; the loop then ends because
                    // foundInToBeInvoiced is set.
                    itToBeInvoiced.remove();
                } else if (ilpToBeInvoiced.getProduct().equals(ilpAlreadyInvoiced.getProduct())
                        && ilpToBeInvoiced.getSizeDefinition().equals(ilpAlreadyInvoiced.getSizeDefinition())
                        && ilpToBeInvoiced.getFinishingMethod().equals(ilpAlreadyInvoiced.getFinishingMethod())
                        && ccrAlreadyInvoiced.getCostCenter().equals(ccrToBeInvoiced.getCostCenter())
                        && ccrAlreadyInvoiced.getYear() == ccrToBeInvoiced.getYear()
                        && ccrAlreadyInvoiced.getWeek() == ccrToBeInvoiced.getWeek()) {
                    //same product, cost center and week but another delivery scheme: remember its index so it can be removed later
                    indexForDeleting = index;
                }
                // index follows the position in the expected list. Since the loop stops right
                // after a removal, a position recorded earlier stays valid; indexForDeleting keeps
                // the last expected line that differs from the billed one only by scheme.
                index++;
            }
            
            // An unmatched billed line is left uncorrected when an SDL active in that week has a
            // different scheme code of the same frequency and a fixed quantity equal to the billed
            // quantity, meaning the rent moved to an equivalent scheme.
            if(!foundInToBeInvoiced) {//the already invoiced line has no matching line to be invoiced
                boolean lineShouldNotBeCorrected = false;
                
                if(standardDeliveryLines != null && standardDeliveryLines.size()>0){
                    Iterator it = standardDeliveryLines.iterator();
                    while(!lineShouldNotBeCorrected && it.hasNext() && ilpAlreadyInvoiced.getAllCostCenterReportLines() != null && ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0) != null){
                        StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
                        if(sdl.getDeliveryScheme()!= null && sdl.isActive(ABSUtil.getLastWeekDate(((CostCenterReport)ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0)).getYear(),((CostCenterReport)ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0)).getWeek())) && sdl.getDeliveryScheme().getFrequency() == ilpAlreadyInvoiced.getDeliverySchemeFrequency() && !sdl.getDeliveryScheme().getCode().equals(ilpAlreadyInvoiced.getDeliverySchemeCode())){
                            if(sdl.getFixedRentQuantity() == ((CostCenterReport)ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0)).getQuantity())
                                lineShouldNotBeCorrected = true;
                        }
                    }
                }
                
                // Both the billed line and the expected line recorded under the other scheme are
                // dropped; continue skips the removal at the end of the loop because the billed
                // line was already removed here.
                if(lineShouldNotBeCorrected) {
                    itAlreadyInvoiced.remove();
                    if(invLinesToBeInvoiced.size()>0 && indexForDeleting >= 0){
                        invLinesToBeInvoiced.remove(indexForDeleting);
                    }
                    continue;
                }
                else {
                    // Otherwise the billed quantity is credited: 4 billed and nothing expected
                    // gives -4, or 0 and no line when justAdditions is set.
                    double newQty = 0-ccrAlreadyInvoiced.getQuantity();
                    
                    if (justAdditions && newQty<0) newQty = 0;
                    
                    if (newQty != 0) {
                        ccrAlreadyInvoiced.setQuantity(newQty);
                        ilpAlreadyInvoiced.setAllCostCenterReportLines(new ArrayList());
                        ilpAlreadyInvoiced.getAllCostCenterReportLines().add(ccrAlreadyInvoiced);
                        invLinesCorrected.add(ilpAlreadyInvoiced);
                    }
                }
            }
            
            itAlreadyInvoiced.remove();
        }
        
        invLinesCorrected.addAll(invLinesToBeInvoiced);
        return invLinesCorrected;
    }    
    
    /**
     * Groups the invoice lines per delivery scheme and creates the invoice lines for consecutive weeks of each group.
     * A price of -999 means no price was found yet, so the rent price is looked up.
     */
    protected void compressAndCreateInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList invoiceLines, Hashtable allActiveRENTPriceListsPerDate) throws ServerArchipelException {
        // Sorting puts pseudo lines of one scheme next to each other with weeks ascending, which
        // the scheme grouping here and the consecutive-week split in
        // createInvoiceLineConsecutiveWeeks both need.
        Collections.sort(invoiceLines, new MyInvoiceLineDSC_WEEKSComparator());
        
        // These variables describe the group being collected: its scheme code and frequency, and
        // the price and discount of its latest line.
        String previousDeliverySchemeCode = null;
        int previousFrequency = 0;
        ArrayList costCenterReportLines = new ArrayList();
        double price = 0; double discount = 0;
        Iterator it = invoiceLines.iterator();
        while (it.hasNext()) {
            InvoiceLineProduct ilp = (InvoiceLineProduct)it.next();
            CostCenterReport ccr = (CostCenterReport)ilp.getAllCostCenterReportLines().get(0);
            
            // A group closes when a non-null scheme code follows a null one or differs from the
            // previous code; a null code after a non-null one does not close it.
            if (costCenterReportLines.size()>0 && ((previousDeliverySchemeCode == null && ilp.getDeliverySchemeCode()!=null)||(previousDeliverySchemeCode != null && ilp.getDeliverySchemeCode()!=null && !previousDeliverySchemeCode.equals(ilp.getDeliverySchemeCode())))) {
                // -999.0 means the group ends with an unpriced pseudo line: the price is the
                // frequency price at the header end date for the group's frequency, or otherwise
                // the PLPC's current price value after a temporary per-date price table is built
                // and discarded.
                if(price == -999){
                    if(plpc.isRentPriceFrequency()){
                        GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(plpc.getRentType(hasUnderUse), previousFrequency, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate());
                        price = (gPrice == null)?-999:gPrice.getPrice();
                    } else {
                        Hashtable allActiveRENTPricesPerDate = new Hashtable();
                        if (allActiveRENTPriceListsPerDate!=null) buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 2, allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDate);
                        price = plpc.getCurrentPriceValue(2); allActiveRENTPricesPerDate.clear(); allActiveRENTPricesPerDate = null;
                    }
                    // Net pricing only when a price was found, so -999.0 still reaches
                    // createInvoiceLine as the marker.
                    if(isNETPRICEONINVOICE && price != -999){
                        price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
                        discount = 0;
                    }
                }
                // Correction lines: line type 1, subtype 8, one per run of consecutive weeks
                // within the group.
                createInvoiceLineConsecutiveWeeks(proxyPL, logProcessing, invoiceHeader, costCenterReportLines, price, discount, plpc, previousDeliverySchemeCode, 1, 8);
                costCenterReportLines= new ArrayList();
            }
            // price and discount are taken from the current line only after the flush, so a
            // flushed group is priced with the values of its own last line, not those of the line
            // that starts the next group.
            price = ilp.getPrice();
            discount = ilp.getDiscountPercentage();            

            // Zero quantities, such as differences that cancelled out, add no report line.
            if (ccr.getQuantity()!=0) insertOrUpdateCostCenterReport(costCenterReportLines, ccr.getCostCenter(), ccr.getYear(), ccr.getWeek(), ccr.getQuantity(), true);
            
            previousDeliverySchemeCode = ilp.getDeliverySchemeCode();
            previousFrequency = ilp.getDeliverySchemeFrequency();
        }
        
        // Last group, priced the same way as in the loop.
        if (costCenterReportLines.size()>0) {
            if(price == -999){
                if(plpc.isRentPriceFrequency()){
                    GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(plpc.getRentType(hasUnderUse), previousFrequency, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate());
                    price = (gPrice == null)?-999:gPrice.getPrice();
                } else {
                    Hashtable allActiveRENTPricesPerDate = new Hashtable();
                    if (allActiveRENTPriceListsPerDate!=null) buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 2, allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDate);
                    price = plpc.getCurrentPriceValue(2); allActiveRENTPricesPerDate.clear(); allActiveRENTPricesPerDate = null;
                }
                if(isNETPRICEONINVOICE && price != -999){
                    price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
                    discount = 0;
                }
            }
            
            createInvoiceLineConsecutiveWeeks(proxyPL, logProcessing, invoiceHeader, costCenterReportLines, price, discount, plpc, previousDeliverySchemeCode, 1, 8);
        }
    }
    
    /**
     * Sorts InvoiceLines with an empty DELIVERYSCHEMECODE first, then by DELIVERYSCHEMECODE, YEAR and WEEK,
     * and within the same week by cost center ID.
     */
    protected static class MyInvoiceLineDSC_WEEKSComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            InvoiceLineProduct ilp1 = (InvoiceLineProduct)o1;
            InvoiceLineProduct ilp2 = (InvoiceLineProduct)o2;
            
            // A null or blank code sorts before a non-blank one, and two different non-blank codes
            // sort by String.compareTo.
            if ((ilp1.getDeliverySchemeCode() == null || ilp1.getDeliverySchemeCode().trim().equals("")) && (ilp2.getDeliverySchemeCode() != null && !ilp2.getDeliverySchemeCode().trim().equals("")))
                return -1;
            else if ((ilp2.getDeliverySchemeCode() == null || ilp2.getDeliverySchemeCode().trim().equals("")) && (ilp1.getDeliverySchemeCode() != null && !ilp1.getDeliverySchemeCode().trim().equals("")))
                return 1;
            else if (ilp1.getDeliverySchemeCode() != null && ilp2.getDeliverySchemeCode() != null && !ilp1.getDeliverySchemeCode().equals(ilp2.getDeliverySchemeCode()))
                return ilp1.getDeliverySchemeCode().compareTo(ilp2.getDeliverySchemeCode());
            else {
                // Equal or blank codes: weeks compare as 100 * year + week, so week 52 of year Y
                // (100Y+52) comes before week 1 of year Y+1 (100Y+101); lines of the same week
                // sort by cost center ID. Both lines must hold at least one report line.
                CostCenterReport ccr1 = (CostCenterReport)ilp1.getAllCostCenterReportLines().get(0);
                CostCenterReport ccr2 = (CostCenterReport)ilp2.getAllCostCenterReportLines().get(0);
                return (ccr1.getYear()==ccr2.getYear() && ccr1.getWeek()==ccr2.getWeek())?Long.compare(ccr1.getCostCenter().getID(),ccr2.getCostCenter().getID()):Integer.compare(100*ccr1.getYear()+ccr1.getWeek(), 100*ccr2.getYear()+ccr2.getWeek());
            }
        }
    }

	//campuri pentru facturarea in advance a textile controlling 
	
	
	
	
	protected void createRENTInvoiceLinesFromSQSet(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
			Date startDate, ProductListPerCustomer plpc, int changesPerWeek, 
			ArrayList sqLines, 
			Hashtable deliveredAmtIncludingNoChargeCC,
			Hashtable deliveredAmtIncludingNoChargePerPrice,
			Hashtable allActiveRENTPricesPerDate, 
			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections, 
			ArrayList priceLists, 
			ArrayList sizesInvoicedPerCPFM)
		throws ServerArchipelException {		
		
		// Rent from status quo sets for one PLPC and one number of changes per week: in-arrear
		// lines per price and budget, an in-advance line copied from the latest status quo, and
		// PLUS/MINUS correction lines per distribution point and wearer employment, plus
		// price-change corrections for monthly price. The PLPC's current discount applies to every
		// line unless net pricing folds it into the price.
		double discount = plpc.getCurrentDiscountValue(2);
		
		//determinam toate punctele de distributie in acest sqset
		ArrayList allDIPs = getAllDistributionPoints(plpc, sqLines, changesPerWeek);						
		//determinam toti angajatii acestui tip de articol, returnati de catre acest status quo
		ArrayList allWearerEmployments = getAllWearerEmployments(plpc, sqLines, changesPerWeek);
		
		// Arrear quantities are grouped per price and budget code through KeyStructure keys filled
		// by createCCLinesHTBudget, giving one arrear line per key.
		Hashtable costCenterReportLinesPerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();
		// Collections for the single in-advance line built from the latest status quo.
		ArrayList costCenterReportLinesAdvance = new ArrayList();
		ArrayList costCenterInvoiceLinesAdvance = new ArrayList();
		
		// Correction collections: PLUS for increases and MINUS for decreases against earlier
		// status quo, each with its own invoice line additions.
		ArrayList costCenterReportLinesCorrections_PLUS = new ArrayList();
		ArrayList costCenterInvoiceLinesCorrections_PLUS = new ArrayList();
		ArrayList invoiceLineAdditions_PLUS = new ArrayList();
		
		ArrayList costCenterReportLinesCorrections_MINUS = new ArrayList();
		ArrayList costCenterInvoiceLinesCorrections_MINUS = new ArrayList();
		ArrayList invoiceLineAdditions_MINUS = new ArrayList();
		
		// The arrear start comes from the startDate argument; the end is the last complete week
		// before the header end date, computed just below.
		int startYear = ABSUtil.getYearNumberOfWeek(startDate);
		int startWeek = ABSUtil.getWeekNumber(startDate);

		// end year / week are taken from the last week before the invoice end date
		Date lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
		
		int endYear = ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
		int endWeek = ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);
		
		// december rule: end week still in the previous year => use start year / week
		if (startYear > endYear && endWeek > 50) {
			// December rule: a start in week 1 of one year with an end mapped to week 52 of the
			// year before would give an empty range, so the range collapses to the start week.
			endYear = startYear;
			endWeek = startWeek;
		}
		
		// State of the monthly price corrections: correctPriceChanges turns on price-difference
		// correction, ihToCorrect is the first invoice to correct, and invoiceLineToCorrect tells
		// whether that invoice has a matching line.
		boolean correctPriceChanges = false; 
		InvoiceHeader ihToCorrect = null;
		boolean invoiceLineToCorrect = false;
		
		// A contract coefficient of 0 counts as 1; for spot frequency it is replaced by the
		// coefficient of the PLPC's rent price when that is a CustomerRentPrice.
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0.0 ? 1.0 : invoiceHeader.getCustomer().getContractCoefficient();
		
		// The arrear part runs without a next period, or, for frequencies that are neither monthly
		// price nor spot (112), when the correction weeks end before the arrear end week;
		// corrections ending in week 20 with an arrear end in week 22 leave weeks 21-22 to bill in
		// arrear.
		showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("process SQSetInCirculation: start date=").append(startDate).append(", start year=").append(startYear).append(", start week=").append(startWeek).toString());			
		
		// rent in arrear: no next period, or a next period for weekly prices with weeks left after the corrections
		if (invoiceHeader.getNextPeriodStartDate() == null ||
			(invoiceHeader.getNextPeriodStartDate() != null &&
			(!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L) &&
			(endYearCorrections < endYear || (endYearCorrections == endYear && endWeekCorrections +1 <= endWeek)))
		) {
			
			// start right after the last correction week
			if (invoiceHeader.getNextPeriodStartDate() != null) {
				
				showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("Calculate rent in arrear between end year / week corrections (").append(endYearCorrections).append("/").append(endWeekCorrections).append(") and end year / week in arrear period (").append(endYear).append("/").append(endWeek).append(")").toString());			
				
				// With a next period, arrear billing starts the week after the last correction
				// week, so week 21 follows corrections ending in week 20.
				startYear = endYearCorrections;
				startWeek = endWeekCorrections + 1;
				
			}
			
			// check if the budget is active at the invoice end date
			boolean useBudget = false;
			// The budget applies when textile controlling is on, the PLPC budget usage is 2, and
			// its budget definition covers the header end date and is used for invoicing.
			if ((hasTextileControlling && plpc.getBudgetUsage() == 2) && 
					plpc.getCustomerBudegetDef() != null) {
				
				CustomerBudgetDefinition budget  = plpc.getCustomerBudegetDef();
				if (ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0 &&	
					ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0	&&
					budget.isUsedForInvoicing()) {	
					useBudget = true;
				}
				
			}
			
			
			Iterator it = sqLines.iterator();
			while (it.hasNext()) {				
				SQSetInCirculation sqSetInCirculation = (SQSetInCirculation) it.next();
				
				boolean dateOk = true;
				
				// spot, monthly and monthly price: only the status quo of the end week
				if (invoiceHeader.getInvoiceFrequency().getID() == 112L ||
						invoiceHeader.getInvoiceFrequency().getID() == 115L ||
						isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {

					// Spot, monthly (115) and monthly price frequencies bill only the status quo
					// of the arrear end week; other frequencies take every status quo from the
					// start week on.
					dateOk = endYear == sqSetInCirculation.getStatusQuoHeader().getYear() &&
						endWeek == sqSetInCirculation.getStatusQuoHeader().getWeek(); 
				} else {
					dateOk = (startYear < sqSetInCirculation.getStatusQuoHeader().getYear()) ||
						  (startYear == sqSetInCirculation.getStatusQuoHeader().getYear() && 
						  startWeek <= sqSetInCirculation.getStatusQuoHeader().getWeek());	//status quo from start week on
				}
				
				// Rows must match the PLPC product, size (any size for '*'), finishing method and
				// the changes per week being processed; rows with zero charged employments still
				// pass this test but add no cost center lines.
				if (dateOk &&
					(plpc.getProduct().getID() == sqSetInCirculation.getProduct().getID()) &&
					(plpc.getSizeDefinition().getID() == sqSetInCirculation.getSizeDefinition().getID() ||
					 plpc.getSizeDefinition().getCode().equals("*")) &&
					(plpc.getFinishingMethod().getID() == sqSetInCirculation.getFinishingMethod().getID()) &&					
					changesPerWeek == sqSetInCirculation.getChangesPerWeek() 
				   ) {
					
					showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("SqSetInCircID=").append(sqSetInCirculation.getID()).append(", CHANGES=").append(sqSetInCirculation.getChangesPerWeek()).append(", NOEMPL=").append(sqSetInCirculation.getNumberEmploymentsCharge()).append(", YEAR=").append(sqSetInCirculation.getStatusQuoHeader().getYear()).append(", WEEK=").append(sqSetInCirculation.getStatusQuoHeader().getWeek()).toString());			
					
					//generate cost center lines
					if (sqSetInCirculation.getNumberEmploymentsCharge() != 0) {	

						// Budget code: empty without textile controlling or an applicable budget,
						// empty for rows flagged with no department budget, and otherwise the PLPC
						// budget code unless the row's distribution point is in the PLPC's
						// no-budget list.
						String budgetCode = "";
						if (hasTextileControlling) {

							if (useBudget) {
								
								if (sqSetInCirculation.isNoDepartmentBudget()) {
									budgetCode = "";
								} else {	//define budget for plpc
									budgetCode = plpc.getCustomerBudegetDef().getCode();
								}
								
							}
							
							//no budget for distribution points in the no budget list
							if (!budgetCode.equals("")) {
								
								ArrayList list = (ArrayList)
									plpc.getAllPLPCDistribPointNoBudget();
								if (list != null) {
									
									Iterator iterator = list.iterator();
									while (iterator.hasNext()) {
				
										PLPCDistribPointNoBudget plpcDistribPointNoBudget = 
											(PLPCDistribPointNoBudget) iterator.next();
										if (sqSetInCirculation.getDistributionPoint().equals(plpcDistribPointNoBudget.getDistributionPoint())) {
											budgetCode = "";
											break;
										}
									}
			
								}
								
							}
							
						}								
						// Price per status quo row: a row of another size than the PLPC, possible
						// with '*', takes the changes-per-week price of that size at the status
						// quo date, monthly-transformed with 4.33 for frequency 115; otherwise, or
						// if none exists, the price valid at the status quo week end in
						// allActiveRENTPricesPerDate.
						Double dPrice = -999.0;
						//other size than the plpc: take the price for that size
						if (sqSetInCirculation.getSizeDefinition().getID() != plpc.getSizeDefinition().getID()) {

							//price valid at the status quo date
							GenericRentPrice rentPriceForCorrectSize = pdPrices.findChangesPerWeekPrice(
									2,
									changesPerWeek, 
									invoiceHeader.getCustomer().getID(),
									plpc.getProduct().getID(),
									sqSetInCirculation.getSizeDefinition().getID(),
									plpc.getFinishingMethod().getID(),
									sqSetInCirculation.getStatusQuoHeader().getStatusQuoDate(),
									true);
														
							if (rentPriceForCorrectSize != null) {
		
								dPrice = rentPriceForCorrectSize.getPrice();
								
								//monthly frequency: monthly price instead of weekly price
								if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
									
									dPrice = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(dPrice,invoiceHeader, 4.33);
									
								}	
									
							} else {
								
								//take price from allActiveRENTPricesPerDate based on status quo date
								dPrice = getPriceAtWeekend(sqSetInCirculation.getStatusQuoHeader().getStatusQuoDate(), allActiveRENTPricesPerDate);
								
							}
							
						} else {

							//take price from allActiveRENTPricesPerDate based on status quo date
							dPrice = getPriceAtWeekend(sqSetInCirculation.getStatusQuoHeader().getStatusQuoDate(), allActiveRENTPricesPerDate);

						}

						//not found in allActiveRENTPricesPerDate => current rent price of the plpc
						if (dPrice == -999.0) {
							
							// Still -999.0: the PLPC's current rent price, when it has one.
							GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);								
							dPrice = (rentPriceFromPLPC != null) ? rentPriceFromPLPC.getPrice() : dPrice;
							
						} 
						
						//spot: monthly price with the price coefficient
						if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
							
							// Spot frequency: the coefficient of a customer rent price replaces
							// coef for the rest of the method, and the price becomes a monthly
							// price computed with it.
							GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
							if (rentPriceFromPLPC instanceof CustomerRentPrice) {
								coef = ((CustomerRentPrice) rentPriceFromPLPC).getCoefficient();
							}
									
							dPrice = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(dPrice, invoiceHeader, coef);
							
						}
						
						// Cost center lines are added under the key of this price and budget code,
						// so rows with different prices or budgets end up on different arrear
						// lines.
						createCCLinesHTBudget(sqSetInCirculation.getDistributionPoint().getCostCenter(),
											 costCenterReportLinesPerPrice,
											 costCenterInvoiceLinesPerPrice,
											 sqSetInCirculation.getStatusQuoHeader().getYear(),
											 sqSetInCirculation.getStatusQuoHeader().getWeek(),
											 sqSetInCirculation.getNumberEmploymentsCharge(),
											 dPrice, budgetCode);					
					} 			
					
					//keep only the status quo sets of the end week
					if (endWeek != sqSetInCirculation.getStatusQuoHeader().getWeek()) {
						// Matching rows from weeks other than the end week leave sqLines, so later
						// steps and the caller see fewer rows for this PLPC.
						it.remove();
					}
					
				}
			}
			
		}
		
		
		// IN ADVANCE section for the next period
		if (invoiceHeader.getNextPeriodStartDate() != null) { // in advance
			
			// Next period weeks run from the next start week to the last complete week before the
			// next period end.
			int nextStartYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getNextPeriodStartDate());
			int nextStartWeek = ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate());
			Date previousEndOfWeek = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodEndDate());
			int nextEndYear = ABSUtil.getYearNumberOfWeek(previousEndOfWeek);
			int nextEndWeek = ABSUtil.getWeekNumber(previousEndOfWeek);
			
			// 1. december rule
			if (nextStartYear > nextEndYear && nextEndWeek > 50) {
				// December rule, as for the arrear range.
				nextEndYear = nextStartYear;
				nextEndWeek = nextStartWeek;
			}
			// 2. monthly price and spot: only the first week of the next period
			if ((isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) || invoiceHeader.getInvoiceFrequency().getID() == 112L)) {
				// Monthly price and spot bill one week in advance: for monthly price the advance
				// price is later multiplied by the months of the period, and spot uses a
				// monthly-transformed price.
				nextEndYear = nextStartYear;
				nextEndWeek = nextStartWeek;
			}
			
			//only for customers that get in advance lines
			if (invoiceHeader.isShouldGetInAdvanceLines()) {

				// determinam max year / week din status quo sets
				if (lastYearSQSets > 0 && lastWeekSQSets > 0) { //avem status quo

					// Only rows of the latest sets status quo feed the advance line; every
					// matching row, of that week or not, is removed from sqLines afterwards.
					int maxYear = lastYearSQSets;
					int maxWeek = lastWeekSQSets;
										
					showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("max year=").append(maxYear).append(", max week=").append(maxWeek).toString());			
					
					Iterator it = sqLines.iterator();
					while (it.hasNext()) {				
						SQSetInCirculation sqSetInCirculation = (SQSetInCirculation) it.next();

						if ((plpc.getProduct().getID() == sqSetInCirculation.getProduct().getID()) &&
								(plpc.getSizeDefinition().getID() == sqSetInCirculation.getSizeDefinition().getID() ||
								 plpc.getSizeDefinition().getCode().equals("*")) &&
								(plpc.getFinishingMethod().getID() == sqSetInCirculation.getFinishingMethod().getID()) &&
								changesPerWeek == sqSetInCirculation.getChangesPerWeek() 
						   ) {							
							
							if ((maxYear == sqSetInCirculation.getStatusQuoHeader().getYear())&&
									(maxWeek == sqSetInCirculation.getStatusQuoHeader().getWeek())) {

								showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("CHANGES=").append(sqSetInCirculation.getChangesPerWeek()).append(", NOEMPL=").append(sqSetInCirculation.getNumberEmploymentsCharge()).append(", YEAR=").append(sqSetInCirculation.getStatusQuoHeader().getYear()).append(", WEEK=").append(sqSetInCirculation.getStatusQuoHeader().getWeek()).toString());			
								
								//generate cost center lines for in advance weeks
								if (sqSetInCirculation.getNumberEmploymentsCharge() != 0) {	
									
									// Every week of the next period receives the status quo's
									// charged employments. Across a year end three loops run:
									// start week to the last week of the start year, full middle
									// years, then week 1 to the end week; weeks 50 to 3 with 52
									// weeks in the start year give 50-52 and 1-3.
									if (nextStartYear == nextEndYear) {

										//we are in the same year
										for (int week = nextStartWeek; week <= nextEndWeek; week++) {

											createCCLines( sqSetInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance,
													costCenterInvoiceLinesAdvance, nextStartYear, week,
													sqSetInCirculation.getNumberEmploymentsCharge());
											
										} 	
										
									} else { //switch between years

										for (int week = nextStartWeek; week <= ABSUtil.getWeeksInYear(nextStartYear); week++) {

											createCCLines(sqSetInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance,
													costCenterInvoiceLinesAdvance, nextStartYear, week,
													sqSetInCirculation.getNumberEmploymentsCharge());

										} 									

										for (int year = nextStartYear + 1; year < nextEndYear; year++) {
				
											for (int week = 1; week <= ABSUtil.getWeeksInYear(year); week++) {
															 
												createCCLines(sqSetInCirculation.getDistributionPoint().getCostCenter(),
														costCenterReportLinesAdvance,
														costCenterInvoiceLinesAdvance, year, week,
														sqSetInCirculation.getNumberEmploymentsCharge());

											} 
											
										} 	
										
										for (int week = 1; week <= nextEndWeek; week++) {
											
											createCCLines(sqSetInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance,
													costCenterInvoiceLinesAdvance, nextEndYear, week,
													sqSetInCirculation.getNumberEmploymentsCharge());
											
										}
										
									}

								}
								
							}
							
							//eliminam status quo
							it.remove();		

						}
					}		

				} else {
					
					showDebugMessage(proxyPL, logProcessing, 4, "No RENT in advance generated based SQsETSInCirculation, no Status Quo found in selected past period! ");
				}
				
			}
			
			//monthly price: corrections against the previous in advance invoice
			if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getNextPeriodStartDate() != null) {
				
				// Monthly price with a next period: the first invoice to correct is taken and its
				// invoice frequency loaded, which isMonthlyPrice1 and the month count of that
				// frequency need further down.
				if (previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() >= 0) {

					//take the first invoice header to correct
					Iterator itm = previousIHsInAdvanceToCorrect.iterator();
					if (itm.hasNext()) {
						ihToCorrect = (InvoiceHeader) itm.next();
						pdInvoiceFrequency.loadInfo(ihToCorrect.getInvoiceFrequency());
					}

				}

				//correct only when there is no invoice to correct or it has a next period
				if (ihToCorrect == null || ihToCorrect.getNextPeriodStartDate() != null) {
					
					// When there is no invoice to correct or it billed in advance, corrections
					// shrink to the single end week and use the full status quo quantity for
					// price-difference correction instead of week-to-week changes.
					startYearCorrections = endYearCorrections;
					startWeekCorrections = endWeekCorrections;
	
					correctPriceChanges = true;	
				}
			}
			
			//corrections
			if (allDIPs != null && allWearerEmployments != null) {			
	
				WearerEmployment crtWEmp = null;
				DistributionPoint dip = null;							
								
				showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("Calculate corrections for period ").append(startYearCorrections).append("/").append(startWeekCorrections).append(", ").append(endYearCorrections).append("/").append(endWeekCorrections).append(" based on sqSetInCirculation").toString());
				
				ArrayList sumsOfPreviousQtys = new ArrayList();
				// loop through all distribution points found
				Iterator itDIP = allDIPs.iterator();
				// Prepared statements are opened for sets (status quo type 2, as in
				// determineLastRunSQDates) and closed in finally even when a lookup throws.
				try {
					
					sqProcessHelper.prepareStatementsForInvInAdvance( checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, 2, null, false, false);
					
					while (itDIP.hasNext()) {	
						
						dip = (DistributionPoint) itDIP.next();
						
						//vedem toti WearerEmployment
						Iterator itWEmps = allWearerEmployments.iterator();
						while (itWEmps.hasNext()) {
							
							crtWEmp = (WearerEmployment) itWEmps.next();	
															
							//correction sequence numbers start at 0 for BNL customers, otherwise at 1
							ArrayList seqCorrections = new ArrayList(2);
							// The helper increments these counters only for BNL customers, so
							// non-BNL customers book every change under sequence 1, while BNL
							// customers get a new sequence for each increase (index 0) or decrease
							// (index 1).
							seqCorrections.add(0, isCustomerBNL ? 0 : 1);
							seqCorrections.add(1, isCustomerBNL ? 0 : 1);
							
							// Per-sequence sums are reset for each distribution point and wearer
							// employment pair and keep accumulating over the weeks of that pair.
							sumsOfPreviousQtys = new ArrayList(2);

							sumsOfPreviousQtys.add(new HashMap());
							sumsOfPreviousQtys.add(new HashMap());
							sumsOfPreviousQtys.set(0, new HashMap());
							sumsOfPreviousQtys.set(1, new HashMap());

							// Weeks of the correction window, split at year ends like the advance
							// loops; price-change mode is passed only when the window lies in one
							// year, while the cross-year loops pass false.
							if (startYearCorrections == endYearCorrections) {

								for (int week = startWeekCorrections; week <= endWeekCorrections; week++) {

									createCCLinesFromSQSetInCirculationCorrections(
											proxyPL,
											logProcessing,
											sqProcessHelper,
											startYearCorrections,week,
											invoiceHeader,
											crtWEmp,
											dip,
											plpc,
											changesPerWeek,											
											costCenterReportLinesCorrections_PLUS,
											costCenterInvoiceLinesCorrections_PLUS,
											invoiceLineAdditions_PLUS, 
											costCenterReportLinesCorrections_MINUS,
											costCenterInvoiceLinesCorrections_MINUS,
											invoiceLineAdditions_MINUS, 
											sumsOfPreviousQtys,
											seqCorrections,
											sizesInvoicedPerCPFM,
											correctPriceChanges);
								
								}
								
							} else {
								
								//first year: till the last week of the year							
								for (int week = startWeekCorrections; week <= ABSUtil.getWeeksInYear(startYearCorrections); week++) {
									
									createCCLinesFromSQSetInCirculationCorrections(proxyPL, logProcessing, sqProcessHelper,
											startYearCorrections, week, invoiceHeader, crtWEmp, dip, plpc, changesPerWeek,
											costCenterReportLinesCorrections_PLUS,
											costCenterInvoiceLinesCorrections_PLUS, invoiceLineAdditions_PLUS, 
											costCenterReportLinesCorrections_MINUS,
											costCenterInvoiceLinesCorrections_MINUS, invoiceLineAdditions_MINUS, 
											sumsOfPreviousQtys,
											seqCorrections,
											sizesInvoicedPerCPFM,
											false);
									
								}
								
								//years in between
								for (int year = startYearCorrections + 1; year < endYearCorrections; year++) {

									for (int week = 1; week <= ABSUtil.getWeeksInYear(year); week++) {
	
										createCCLinesFromSQSetInCirculationCorrections(proxyPL, logProcessing, sqProcessHelper,
												year, week, invoiceHeader, crtWEmp, dip, plpc, changesPerWeek,
												costCenterReportLinesCorrections_PLUS,
												costCenterInvoiceLinesCorrections_PLUS, invoiceLineAdditions_PLUS, 
												costCenterReportLinesCorrections_MINUS,
												costCenterInvoiceLinesCorrections_MINUS, invoiceLineAdditions_MINUS, 
												sumsOfPreviousQtys,
												seqCorrections,
												sizesInvoicedPerCPFM,
												false);
	
									}
									
								}	
								
								//final year loop
								for (int week = 1; week <= endWeekCorrections; week++) {

									createCCLinesFromSQSetInCirculationCorrections(proxyPL, logProcessing, sqProcessHelper, 
											endYearCorrections, week, invoiceHeader, crtWEmp, dip, plpc, changesPerWeek,
											costCenterReportLinesCorrections_PLUS,
											costCenterInvoiceLinesCorrections_PLUS, invoiceLineAdditions_PLUS, 
											costCenterReportLinesCorrections_MINUS,
											costCenterInvoiceLinesCorrections_MINUS, invoiceLineAdditions_MINUS, 
											sumsOfPreviousQtys,
											seqCorrections,
											sizesInvoicedPerCPFM,
											false);

								}									
							
							}
							
						}
					}
					 
				} finally {
					sqProcessHelper.closeStatementsForInvInAdvance();
				}
	
			}	
		}
		
		/*********************************** BUILD INVOICE LINES ****************************/
		if ((invoiceHeader.getNextPeriodStartDate() == null ||
				(
				(!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L) &&
				(endYearCorrections < endYear || (endYearCorrections == endYear && endWeekCorrections +1 <= endWeek)))
			) && 
			(costCenterReportLinesPerPrice != null && costCenterReportLinesPerPrice.size() != 0)) {
			
            // One arrear line per price and budget key; Hashtable key order is not defined, so
            // these lines are created in no fixed order.
            Iterator it = costCenterReportLinesPerPrice.keySet().iterator();
			
			while (it.hasNext()) {

				KeyStructure key = (KeyStructure) it.next();
				double price = key.getPrice();
				double discount1 = discount;
				
		        //normal rental line
		        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);		        
		        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);		                
		        // Delivered amounts including no-charge are looked up per price for this line.
		        Hashtable ht = (Hashtable) deliveredAmtIncludingNoChargePerPrice.get(price);		        

				//net price on line when a discount is applied
				if (isNETPRICEONINVOICE && price != -999.0) {
					price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discount1 = 0.0;
				}
				
				// factor is the price used for quantity and amount: for monthly price it covers
				// all months of the period, and with price per change it is multiplied by the
				// changes per week. For example 2.00 over 3 months gives 6.00, and with 3 changes
				// per week the factor is 18.00.
				double factor = price;
				if (price != -999.0) { 
					
					//monthly price: price for the whole invoice period
					if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
						price = price * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
					}
					
					factor = setPricePerChange ? price * changesPerWeek : price;
				}
				
				// Quantity and amount use two extra decimals; the amount stays 0 when no price was
				// found.
				double quantity = processCostCenterReport(costCenterReportLines, factor, discount1, 
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
						plpc.getFinishingMethod().getPriceFactor(),
						invoiceHeader, 1);

				double notRoundedAmount = 0;
				if(price != -999.0) {
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines,
				        	factor, discount1, 
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
							plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

				}
				
				int deliveredAmtIncludingNoCharge = processCCDelAmounts(ht, costCenterInvoiceLines);

		        // The line shows the factor as price and the key's budget code; the invoice
		        // quantity column is set to the changes per week for the rules on special
		        // additions.
		        InvoiceLineProduct invLine=createProductInvoiceLine(
                    proxyPL, logProcessing,
                	invoiceLineTypes[1], 
                	invoiceHeader, 
                	plpc.getProduct(), 
                	plpc.getSizeDefinition(), 
                	plpc.getFinishingMethod(),
                	plpc.getCustomCode(),
                	plpc.getCustomDescription(),
                	plpc.getBillingMethod(),
                	plpc.getSoilCountMethod(),
                	factor,
                	discount1,
                	quantity,
                	deliveredAmtIncludingNoCharge,
                	0,
                	notRoundedAmount,
                	plpc.getProcessBU_ID(),
                	0,
                	key.getBudget(),
                	plpc);
				
				//sets attribute for processing via rules for special additions
				invLine.setInvoiceQtyColumn(changesPerWeek);

				//spot: contract coefficient
				if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
					invLine.setContractCoefficient(coef);
				}
				
				//need price on invoice line
				if (setPricePerChange) {
					// With price per change the line shows the unit price while its amount was
					// computed with the factor.
					invLine.setPrice(price);
				}
				
				//storing all report and invoice lines of this product
				invLine.setAllCostCenterReportLines(costCenterReportLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);				
			}
		}		
		
		/*************** BUILD INVOICE LINES IN ADVANCE AND CORRECTIONS IF NEEDED ***************/
		if (invoiceHeader.getNextPeriodStartDate() != null) { // in advance
		
			// In-advance and correction lines start from the PLPC's current rent price, or the
			// future price when that mode is on; a future price that was found is already monthly
			// where needed, so the spot transform below is skipped for it.
			GenericPrice priceG = plpc.getCurrentPrice(2);
			
			boolean alreadyTransformedMonthlyPrice = false;
			if (isInvoiceFuturePrice) {
				priceG = getRentPriceFuture(plpc, invoiceHeader, priceLists, 0);
				
				if (priceG == null) {
					priceG = plpc.getCurrentPrice(2);
				} else {
					alreadyTransformedMonthlyPrice = true;
				}
			}

			// priceForCorrections starts as the current price and becomes the old price when a
			// price change is corrected.
			double price = priceG != null ? priceG.getPrice() : -999.0;
			double priceForCorrections = price;
			int monthsToCorrect = 0;
			
			//spot: monthly price with the price coefficient
			if (invoiceHeader.getInvoiceFrequency().getID() == 112L && price != -999.0 && !alreadyTransformedMonthlyPrice) {
				
				if (priceG instanceof CustomerRentPrice) {
					coef = ((CustomerRentPrice) priceG).getCoefficient();
				}
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
				
			}
			
			double discountForCorrections = discount;
			
			//previous in advance invoice: compare its price and discount with the current ones
			if (invoiceHeader.getNextPeriodStartDate() != null && ihToCorrect != null && ihToCorrect.getNextPeriodStartDate() != null && correctPriceChanges) {
				
				// The invoice to correct supplies the old price and discount from its line with
				// the same product, size, finishing method and changes per week.
				InvoiceLine previousInvoiceLine = ihToCorrect.getInvoiceLine(plpc.getProduct(),
					plpc.getSizeDefinition(), plpc.getFinishingMethod(), 
					changesPerWeek);					
				
				if (previousInvoiceLine != null) {
					
					// The old line's price covers all months when that invoice used monthly price,
					// so it is divided back to one month and rounded to the currency decimals:
					// 30.00 over 3 months gives 10.00.
					priceForCorrections = ABSUtil.round(previousInvoiceLine.getPrice() / 
							(isMonthlyPrice1(ihToCorrect.getInvoiceFrequency().getID()) ?
									ihToCorrect.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod() 
							: 1), 
							invoiceHeader.getCustomer().getCurrency().getDecimals());
					
					discountForCorrections = previousInvoiceLine.getDiscountPercentage();
					
					// Price changes are corrected only when the old price or discount differs from
					// the current ones.
					correctPriceChanges = priceForCorrections != price || discountForCorrections != discount;

					if (correctPriceChanges) {
						showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("Calculate corrections for price: old ").append(priceForCorrections).append("/ new ").append(price).append(", discount old").append(discountForCorrections).append("/ new ").append(discount).toString());			
					}
					
					invoiceLineToCorrect = true;
				}
				
			}
			
						
			//net price on line when a discount is applied
			if (isNETPRICEONINVOICE && priceForCorrections != -999.0) {
				priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discountForCorrections = 0.0;
			}
			
			// Correction factor, scaled by the changes per week when price per change is on.
			double factor = priceForCorrections; 
			if (priceForCorrections != -999.0) { 				
				factor = setPricePerChange ? priceForCorrections * changesPerWeek : priceForCorrections;
			}
			
			//plus corrections, not for monthly price or spot
			if (costCenterReportLinesCorrections_PLUS != null && costCenterReportLinesCorrections_PLUS.size() != 0 &&
					(!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L) ) {

				// PLUS corrections become a positive correction line (subtype 8) at the correction
				// price; monthly price and spot skip this line.
				double quantity = processCostCenterReport(costCenterReportLinesCorrections_PLUS, factor, discountForCorrections, 
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
						plpc.getFinishingMethod().getPriceFactor(),
						invoiceHeader, 1);

				double notRoundedAmount = 0;
				if(price != -999.0) {
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesCorrections_PLUS,
					        factor, discountForCorrections,
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
							plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

				}

				int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC,
						costCenterInvoiceLinesCorrections_PLUS);

		        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,
		        	invoiceLineTypes[1],
		        	invoiceHeader,
		        	plpc.getProduct(),
		        	plpc.getSizeDefinition(),
		        	plpc.getFinishingMethod(),
		        	plpc.getCustomCode(),
		        	plpc.getCustomDescription(),
		        	plpc.getBillingMethod(),
		        	plpc.getSoilCountMethod(),
		        	factor,
		        	discountForCorrections,
		        	quantity,
		        	deliveredAmtIncludingNoCharge,
		        	0,
		        	notRoundedAmount,
		        	plpc.getProcessBU_ID(),
		        	0,
		        	"",
		        	plpc);
				
				//mark as correction line
				invLine.setInvoiceLineSubType(8L);
				//weekly minimum invoice amount: correction line not subject to minimum
				if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) {
					// With a weekly minimum invoice amount, correction lines are kept out of the
					// minimum check.
					invLine.setSubjectToMinimum(false);
				}
				
				//sets attribute for processing via rules for special additions
				invLine.setInvoiceQtyColumn(changesPerWeek);
				
				//need price on invoice line
				if (setPricePerChange) {
					invLine.setPrice(priceForCorrections);
				}
				
				//storing all report and invoice lines of this product
				invLine.setAllCostCenterReportLines(costCenterReportLinesCorrections_PLUS);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrections_PLUS);		
				invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);
				
			}
			
			
			//minus corrections, not for monthly price or spot
			if (costCenterReportLinesCorrections_MINUS != null && costCenterReportLinesCorrections_MINUS.size() != 0 &&
									(!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L) ) {

				// MINUS corrections follow the same steps with the decrease collections.
				double quantity = processCostCenterReport(costCenterReportLinesCorrections_MINUS, factor, discountForCorrections, 
                	invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
                	plpc.getFinishingMethod().getPriceFactor(),
                	invoiceHeader, 1);
				
				double notRoundedAmount = 0;
				if (price != -999.0) {
					notRoundedAmount = 	processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesCorrections_MINUS,
					        factor, discountForCorrections,
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
							plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

				}

				int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC,
						costCenterInvoiceLinesCorrections_MINUS);

		        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,
		        	invoiceLineTypes[1],
		        	invoiceHeader,
		        	plpc.getProduct(),
		        	plpc.getSizeDefinition(),
		        	plpc.getFinishingMethod(),
		        	plpc.getCustomCode(),
		        	plpc.getCustomDescription(),
		        	plpc.getBillingMethod(),
		        	plpc.getSoilCountMethod(),
		        	factor,
		        	discountForCorrections,
		        	quantity,
		        	deliveredAmtIncludingNoCharge,
		        	0,
		        	notRoundedAmount,
		        	plpc.getProcessBU_ID(),
		        	0,
		        	"",
		        	plpc);
				
				//mark as correction line
				invLine.setInvoiceLineSubType(8L);
				//weekly minimum invoice amount: correction line not subject to minimum
				if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) {
					invLine.setSubjectToMinimum(false);
				}
				
				invLine.setInvoiceQtyColumn(changesPerWeek);

				//need price on invoice line
				if (setPricePerChange) {
					invLine.setPrice(priceForCorrections);
				}
				
				//storing all report and invoice lines of this product
				invLine.setAllCostCenterReportLines(costCenterReportLinesCorrections_MINUS);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrections_MINUS);		
				invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_MINUS);
				
			}
			
			
			/*********** RENTAL LINE IN advance, based on the current price ***/
			
			if (invoiceHeader.isShouldGetInAdvanceLines()) {
					
				if (costCenterReportLinesAdvance != null && costCenterReportLinesAdvance.size() != 0) {

					// Price-date mode replaces the advance price when a price exists at that date.
					if (inAdvancePriceDate == 1) {
						
						double priceInAdv = getRentPriceAtDate(plpc, invoiceHeader, priceLists, 0);
						if (priceInAdv != -999.0) {
							price = priceInAdv;
						}
						
					}
										
					//net price on line when a discount is applied
					if (isNETPRICEONINVOICE && price != -999.0) {
						price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
						discount = 0.0;
					}					
					
					// Advance factor: all months of the period for monthly price, times the
					// changes per week with price per change.
					factor = price; 
					if (price != -999.0) { 
						
						//monthly price: price for the whole invoice period
						if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
							price = price * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
						}
						
						factor = setPricePerChange ? price * changesPerWeek : price;
					}
					
					double quantity = processCostCenterReport(costCenterReportLinesAdvance, 
							factor,
							discount, 
		                	invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
		                	plpc.getFinishingMethod().getPriceFactor(),
		                	invoiceHeader, 1);

					double notRoundedAmount = 0;
					if (price != -999.0) {
						notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvance,
								 factor, discount,
								invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
								plpc.getFinishingMethod().getPriceFactor(),
								invoiceHeader, 1);
					}

			        InvoiceLineProduct invLine=createProductInvoiceLine(proxyPL, logProcessing,
		            	invoiceLineTypes[1],
		            	invoiceHeader,
		            	plpc.getProduct(),
		            	plpc.getSizeDefinition(),
		            	plpc.getFinishingMethod(),
		            	plpc.getCustomCode(),
			            plpc.getCustomDescription(),
		            	plpc.getBillingMethod(),
		            	plpc.getSoilCountMethod(),
		            	factor,
		            	discount,
		            	quantity,
		            	0,
		            	0,
		            	notRoundedAmount,
		            	plpc.getProcessBU_ID(),
		            	0,
		            	"",
		            	plpc);
		            
			        //mark as in advance line
			        invLine.setInvoiceLineSubType(7L);
					
					invLine.setInvoiceQtyColumn(changesPerWeek);
					
					//need price on invoice line
					if (setPricePerChange) {
						invLine.setPrice(price);
					}
		            
		            if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
		            	invLine.setContractCoefficient(coef);
					}
					
					//storing all report and invoice lines of this product
					invLine.setAllCostCenterReportLines(costCenterReportLinesAdvance);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvance);
									
				}					
				
				//monthly price: price for the months the plpc or the price is active in the invoice period
				if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && price != -999.0) {
					
					// Monthly price: the price is divided by the months of the period, then
					// charged for the months the PLPC or its price was active in the invoice
					// period when that count fits within the period, else for the whole period. A
					// 3-month period with the PLPC active for its last 2 months gives the monthly
					// price times 2.
					price = price / invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
					
					if (ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getStartDate()) > 0 && ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()) {
						price = price * ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
					} else if (priceG != null && ABSUtil.compareSQLDates(priceG.getStartDate(), invoiceHeader.getStartDate()) > 0 && (ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()) ) {
						price = price * ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
					} else {
						price = price * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
					}
					
					if (isNETPRICEONINVOICE && priceForCorrections != -999.0) {
						price = getNETPrice(price, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
						discountForCorrections = 0.0;
					}
				}
				
				
				//monthly price: correction price for the months the plpc or the price is active in the invoice period
				if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && priceForCorrections != -999.0) {
					
					// The same month count scales the correction price and is kept in
					// monthsToCorrect, which is stored as the number of weeks on the price-change
					// lines.
					if (ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getStartDate()) > 0 && ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()) {
						priceForCorrections = priceForCorrections * ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
						monthsToCorrect = ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
					} else if (priceG != null && ABSUtil.compareSQLDates(priceG.getStartDate(), invoiceHeader.getStartDate()) > 0 && (ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()) ) {
						priceForCorrections = priceForCorrections * ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
						monthsToCorrect = ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
					} else {
						priceForCorrections = priceForCorrections * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
						monthsToCorrect = invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
					}
				}
				
				//net price on line when a discount is applied
				if (isNETPRICEONINVOICE && priceForCorrections != -999.0) {
					priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discountForCorrections = 0.0;
				}	
				
				/*********** price change corrections **********/
				if (correctPriceChanges && costCenterReportLinesCorrections_PLUS.size() != 0 ) {
					
					//new price
					double quantity = processCostCenterReport(costCenterReportLinesCorrections_PLUS, factor, discount, 
		                	invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
		                	plpc.getFinishingMethod().getPriceFactor(),
		                	invoiceHeader, 1);

					// Price-change correction, new side: the PLUS collections priced with the
					// current factor and discount.
					double notRoundedAmount = 0;
					if (price != -999.0) {
						notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesCorrections_PLUS,
						        factor, discount,
			                	invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
			                	plpc.getFinishingMethod().getPriceFactor(),
			                	invoiceHeader, 1);

					}

					int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC,
							costCenterInvoiceLinesCorrections_PLUS);

			        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,
			        	invoiceLineTypes[1],
			        	invoiceHeader,
			        	plpc.getProduct(),
			        	plpc.getSizeDefinition(),
			        	plpc.getFinishingMethod(),
			        	plpc.getCustomCode(),
			        	plpc.getCustomDescription(),
			        	plpc.getBillingMethod(),
			        	plpc.getSoilCountMethod(),
		            	factor,
		            	discount,
			        	quantity,
			        	deliveredAmtIncludingNoCharge,
			        	0,
			        	notRoundedAmount,
			        	plpc.getProcessBU_ID(),
			        	0,
			        	"",
			        	plpc);
				
					//mark as correction line
					invLine.setInvoiceLineSubType(8L);	
					//weekly minimum invoice amount: correction line not subject to minimum
					if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) {
						invLine.setSubjectToMinimum(false);
					}
					
					invLine.setInvoiceQtyColumn(changesPerWeek);
					invLine.setNumberOfWeeks(monthsToCorrect);
					
					//need price on invoice line
					if (setPricePerChange) {
						invLine.setPrice(price);
					}
					
					invLine.setAllCostCenterReportLines(costCenterReportLinesCorrections_PLUS);					
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrections_PLUS);	
					invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);

			        
			        /********* line with the old price of the invoice to correct **/
					if (ihToCorrect != null && ihToCorrect.getNextPeriodStartDate() != null && invoiceLineToCorrect) {
						
						// Old side: the MINUS collections priced with the old price and discount,
						// built only when the invoice to correct billed in advance and had a
						// matching line.
						factor = priceForCorrections; 
						if (priceForCorrections != -999.0) { 
							factor = setPricePerChange ? priceForCorrections * changesPerWeek : priceForCorrections;
						}
						
						quantity = processCostCenterReport(costCenterReportLinesCorrections_MINUS, factor, 
		                	discountForCorrections,
		                	invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
		                	plpc.getFinishingMethod().getPriceFactor(),
		                	invoiceHeader, 1);

						notRoundedAmount = 0;
						if (price != -999.0) {
							notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesCorrections_MINUS,
							        factor, discountForCorrections,
				                	invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
				                	plpc.getFinishingMethod().getPriceFactor(),
				                	invoiceHeader, 1);

						}

				        InvoiceLineProduct invLineOldPrice = createProductInvoiceLine(proxyPL, logProcessing,
				        	invoiceLineTypes[1],
				        	invoiceHeader,
				        	plpc.getProduct(),
				        	plpc.getSizeDefinition(),
				        	plpc.getFinishingMethod(),
				        	plpc.getCustomCode(),
				        	plpc.getCustomDescription(),
				        	plpc.getBillingMethod(),
				        	plpc.getSoilCountMethod(),
			            	factor,
			            	discountForCorrections,
				        	quantity,
				        	deliveredAmtIncludingNoCharge,
				        	0,
				        	notRoundedAmount,
				        	plpc.getProcessBU_ID(),
				        	0,
				        	"",
				        	plpc);
						
						//mark as correction line
				        invLineOldPrice.setInvoiceLineSubType(8L);	
						//weekly minimum invoice amount: correction line not subject to minimum
						if (invLineOldPrice.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) {
							invLineOldPrice.setSubjectToMinimum(false);
						}
						
						invLineOldPrice.setNumberOfWeeks(monthsToCorrect);
						
						invLineOldPrice.setInvoiceQtyColumn(changesPerWeek);
						
						//need price on invoice line						
						if (setPricePerChange) {
							invLineOldPrice.setPrice(priceForCorrections);
						}
						
						invLineOldPrice.setAllCostCenterReportLines(costCenterReportLinesCorrections_MINUS);	
						invLineOldPrice.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrections_MINUS);
						invLineOldPrice.setAllInvoiceLineAdditions(invoiceLineAdditions_MINUS);
						
						
					}
				}
			
			}
			
		}

		
		//clean
		allDIPs = null;
		allWearerEmployments = null;

		// The per-price tables can be cleared because their lists were already handed to the
		// arrear lines; the tables themselves are not attached to any line.
		costCenterReportLinesPerPrice.clear();
		costCenterInvoiceLinesPerPrice.clear();
		
		costCenterReportLinesPerPrice = null;
		costCenterInvoiceLinesPerPrice = null;
		costCenterReportLinesAdvance = null;
		costCenterInvoiceLinesAdvance = null;

		costCenterReportLinesCorrections_PLUS = null;
		costCenterInvoiceLinesCorrections_PLUS = null;
		invoiceLineAdditions_PLUS = null;

		costCenterReportLinesCorrections_MINUS = null;
		costCenterInvoiceLinesCorrections_MINUS = null;
		invoiceLineAdditions_MINUS = null;
	}

	/**
	 * create cost center lines from SQ
	 * @param invoiceHeader
	 * @param plpc
	 * @param sqMatInCirculationLines
	 * @throws ServerArchipelException
	 */
	protected void createRENTInAdvanceInvoiceLinesFromSQMats(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList sqMatInCirculationLines, Hashtable deliveredAmtIncludingNoChargeCC, int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections, ArrayList sqMatInCirculationLinesForAdvance, ArrayList priceLists, ArrayList corrHelperDates, ArrayList sizesInvoicedPerCPFM) throws ServerArchipelException
	{
		
		// Mats in circulation for one PLPC: in-advance lines from the latest status quo (with
		// separate zero-priced sample lines), PLUS/MINUS corrections per distribution point,
		// price-change corrections for monthly price, and an arrear line for the weeks between the
		// correction period and the advance period.
		double priceForCorrections;
		double priceInAdv;
		
		ArrayList allDIPs = getAllDistributionPoints(plpc, sqMatInCirculationLines);		
		
		ArrayList costCenterReportLines_PLUS = new ArrayList();	
		ArrayList costCenterInvoiceLines_PLUS = new ArrayList();	
		ArrayList invoiceLineAdditions_PLUS = new ArrayList();
		
		ArrayList costCenterReportLines_MINUS = new ArrayList();
		ArrayList costCenterInvoiceLines_MINUS = new ArrayList();
		ArrayList invoiceLineAdditions_MINUS = new ArrayList();
		
		ArrayList costCenterReportLinesAdvance = new ArrayList();
		ArrayList costCenterInvoiceLinesAdvance = new ArrayList();
		// Sample quantities get their own in-advance collections and line, subtype 40, shown at
		// price 0.
		ArrayList costCenterReportLinesAdvanceForSampleProduct = new ArrayList();
		ArrayList costCenterInvoiceLinesAdvanceForSampleProduct = new ArrayList();
		// Arrear collections for the weeks described by corrHelperDates.
		ArrayList costCenterReportLinesArrear = new ArrayList();
		ArrayList costCenterInvoiceLinesArrear = new ArrayList();
		
		Date correctionEndDate =null;
		Date correctionStartDate =null;
		//if plpc have been deactivated and new correction is to be performed
		if(plpc.getDateUtilCorrection() != null && 
			ABSUtil.compareSQLDates(plpc.getDateInactive(), plpc.getDateUtilCorrection()) < 0 && 
			ABSUtil.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getEndDate()) < 0){
			
			// A PLPC made inactive before its DateUtilCorrection and before the header end ends
			// corrections at the earlier of the header end and the last complete week before the
			// inactive date; if the helper throws, the header end is used.
			correctionEndDate = invoiceHeader.getEndDate();
			try{correctionEndDate = ABSUtil.getMinDate(ABSUtil.getPrevEndOfWeekBeforeDate(plpc.getDateInactive()), invoiceHeader.getEndDate());}
			catch (Exception e) {correctionEndDate = invoiceHeader.getEndDate();}
			
			endYearCorrections = ABSUtil.getYearNumberOfWeek(correctionEndDate);
			endWeekCorrections = ABSUtil.getWeekNumber(correctionEndDate);
		}
		//if plpc becomes active in current period
		if(ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getStartDate())>0){
			
			// A PLPC activated during the period starts corrections at its activation date instead
			// of the header start; if the helper throws, the header start is used.
			correctionStartDate = invoiceHeader.getStartDate();
			try{correctionStartDate = ABSUtil.getMaxDate(plpc.getDateActive(), invoiceHeader.getStartDate());}
			catch (Exception e) {correctionStartDate = invoiceHeader.getStartDate();}
			
			startYearCorrections = ABSUtil.getYearNumberOfWeek(correctionStartDate);
			startWeekCorrections = ABSUtil.getWeekNumber(correctionStartDate);
		}
		
		// Spot: coef from a customer rent price and a monthly-transformed price, as in the sets
		// path.
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
		double price = plpc.getCurrentPriceValue(2);
		if(invoiceHeader.getInvoiceFrequency().getID() == 112L){
			//in case of contract coefficients the coefficient is applied when calculating the total amount for the invoice 
			GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
			if(rentPriceFromPLPC instanceof CustomerRentPrice ){
				coef = ((CustomerRentPrice)rentPriceFromPLPC).getCoefficient();
			}
			if (price != -999.0){
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
		}
		double discount = plpc.getCurrentDiscountValue(2);
		
		// Next period weeks, the December rule and the one-week collapse for monthly price and
		// spot work as in the sets path.
		int nextStartYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getNextPeriodStartDate());
		int nextStartWeek = ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate());
		Date previousEndOfWeek = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodEndDate());

		int nextEndYear = ABSUtil.getYearNumberOfWeek(previousEndOfWeek);
		int nextEndWeek = ABSUtil.getWeekNumber(previousEndOfWeek);
		if(nextStartYear>nextEndYear && nextEndWeek>50){
			
			nextEndYear = nextStartYear;
			nextEndWeek = nextStartWeek;
		}
		//in case of monthly price the prices not corrected as wwe use the real price amd the it calculated at the end
		if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) || invoiceHeader.getInvoiceFrequency().getID() == 112L){
			
			nextEndYear = nextStartYear;
			nextEndWeek = nextStartWeek;
		}

		GenericPrice priceG;
		InvoiceHeader ihToCorrect =null ;
		boolean invoiceLineToCorrect = false;
		boolean correctPriceChanges = false;
		
		if(invoiceHeader.isShouldGetInAdvanceLines()){
		
			if(lastYearSQMats > 0 && lastWeekSQMats>0){
			
				showDebugMessage(proxyPL, logProcessing, 3, "process SQMat: start date="+invoiceHeader.getStartDate()+", end date="+invoiceHeader.getEndDate()); 
				
				int maxSQYear = lastYearSQMats;
				int maxSQWeek = lastWeekSQMats;
				
				for (Iterator iterator = sqMatInCirculationLinesForAdvance.iterator(); iterator.hasNext();) {
					SQMatInCirculation sqMatInCirculation = (SQMatInCirculation) iterator.next();
					
					// Only rows of the latest mats status quo week count, and only when the next
					// period holds at least one complete week, its start not being after the last
					// end of week before the next period end.
					boolean dateOk = maxSQYear==sqMatInCirculation.getStatusQuoHeader().getYear() && maxSQWeek==sqMatInCirculation.getStatusQuoHeader().getWeek() // check if it is the SQ from the latest year
										&& ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), previousEndOfWeek)<=0; 
					
					if(plpc.getProduct().getID() == sqMatInCirculation.getProduct().getID() && 
						(plpc.getSizeDefinition().getID() == sqMatInCirculation.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) && //if the product size definition is "*"
						plpc.getFinishingMethod().getID() == sqMatInCirculation.getFinishingMethod().getID()){
						
						if(dateOk){
		
							showDebugMessage(proxyPL, logProcessing, 4,
									"RENTED MATS=" + sqMatInCirculation.getQtyRented() + ", RentStop MATS=" +
											sqMatInCirculation.getQtyRentStop() + ",SAMPLE MATS="+ sqMatInCirculation.getQtySample()+", YEAR="+sqMatInCirculation.getStatusQuoHeader().getYear() + ", WEEK=" +
											sqMatInCirculation.getStatusQuoHeader().getWeek());
		
							// Rented and sample quantities each go to their own collections for
							// every week of the next period.
							if (sqMatInCirculation.getQtyRented() != 0 || sqMatInCirculation.getQtySample() != 0) { //QTY SQ for SAMPLE PRODUCT
								//create lines for all weeks of next period
								//in case next invoice start and end date are same year 
								if (nextStartYear == nextEndYear) {
									for (int week = nextStartWeek; week <= nextEndWeek; week++) {
										if (sqMatInCirculation.getQtyRented() != 0) {
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance,
													costCenterInvoiceLinesAdvance,
													nextStartYear,
													week,
													sqMatInCirculation.getQtyRented());
										}
										//QTY SQ for SAMPLE PRODUCT
										if (sqMatInCirculation.getQtySample() != 0) {
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvanceForSampleProduct,
													costCenterInvoiceLinesAdvanceForSampleProduct,
													nextStartYear,
													week,
													sqMatInCirculation.getQtySample());
										}
									}
								}
								//invoice period starts in one year and ends in the next one
								else {
									// create lines for the first year
									for (int week = nextStartWeek; week <= ABSUtil.getWeeksInYear(nextStartYear); week++) {
										if (sqMatInCirculation.getQtyRented() != 0) {
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance,
													costCenterInvoiceLinesAdvance,
													nextStartYear,
													week,
													sqMatInCirculation.getQtyRented());
										}
										//QTY SQ for SAMPLE PRODUCT
										if (sqMatInCirculation.getQtySample() != 0) {
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvanceForSampleProduct,
													costCenterInvoiceLinesAdvanceForSampleProduct,
													nextStartYear,
													week,
													sqMatInCirculation.getQtySample());
										}
									}
									//create lines for all intermediate years
									for (int year = nextStartYear + 1; year < nextEndYear; year++) {
										for (int week = 1; week <= ABSUtil.getWeeksInYear(year); week++) {
											if (sqMatInCirculation.getQtyRented() != 0) {
												createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
														costCenterReportLinesAdvance,
														costCenterInvoiceLinesAdvance,
														year,
														week,
														sqMatInCirculation.getQtyRented());
											}
											//QTY SQ for SAMPLE PRODUCT
											if (sqMatInCirculation.getQtySample() != 0) {
												createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
														costCenterReportLinesAdvanceForSampleProduct,
														costCenterInvoiceLinesAdvanceForSampleProduct,
														year,
														week,
														sqMatInCirculation.getQtySample());
											}
										}
									}
									//create lines for the last year
									for (int week = 1; week <= nextEndWeek; week++) {
										if (sqMatInCirculation.getQtyRented() != 0) {
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance,
													costCenterInvoiceLinesAdvance,
													nextEndYear,
													week,
													sqMatInCirculation.getQtyRented());
										}
										//QTY SQ for SAMPLE PRODUCT
										if (sqMatInCirculation.getQtySample() != 0) {
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvanceForSampleProduct,
													costCenterInvoiceLinesAdvanceForSampleProduct,
													nextEndYear,
													week,
													sqMatInCirculation.getQtySample());
										}
									}
		
								}
							} //if (qtyRented!=0 || getQtySample!=0)
						}
						// Every matching row leaves sqMatInCirculationLinesForAdvance, whether or
						// not it came from the latest week.
						iterator.remove();
					}
				}
			}
			else{
				showDebugMessage(proxyPL, logProcessing, 4, "No RENT in advance generated based SQMatsInCirculation, no Status Quo found in selected past period! ");
			}
		}
		
		// Arrear for the weeks between the correction end and the advance start, taken from the
		// first and last element of corrHelperDates and clipped to the PLPC activation date and
		// the last complete week before its inactive date; skipped for monthly price and spot.
		if(corrHelperDates.size()>0 && sqMatInCirculationLines != null && sqMatInCirculationLines.size()>0 && 
				!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L){
			
			showDebugMessage(proxyPL, logProcessing, 3, "Calculate rent in arrear for weeks between end date correction period and start date in advance period" ); 
			Date cDate = (Date) corrHelperDates.get(0);
			try{cDate = ABSUtil.getMaxDate((Date) corrHelperDates.get(0), plpc.getDateActive());}
			catch (Exception e) {cDate = (Date) corrHelperDates.get(0);}
			int startYearCorr = ABSUtil.getYearNumberOfWeek(cDate);
			int startWeekCorr = ABSUtil.getWeekNumber(cDate);
			
			cDate = (Date) corrHelperDates.get(corrHelperDates.size()-1);
			try{cDate = ABSUtil.getMinDate((Date) corrHelperDates.get(corrHelperDates.size()-1), ABSUtil.getPrevEndOfWeekBeforeDate(plpc.getDateInactive()));}
			catch (Exception e) {cDate = (Date) corrHelperDates.get(corrHelperDates.size()-1);}
			int endYearCorr = ABSUtil.getYearNumberOfWeek(cDate);
			int endWeekCorr = ABSUtil.getWeekNumber(cDate);
			
			SQMatInCirculation sqm = null;
			
			for (Iterator iterator = sqMatInCirculationLines.iterator(); iterator.hasNext();) {
					
				sqm = (SQMatInCirculation) iterator.next();
				// Rows before the start week or after the end week are skipped; the remaining
				// matching rows are billed by rented quantity.
				if(!((sqm.getStatusQuoHeader().getYear()<=startYearCorr && 
						(sqm.getStatusQuoHeader().getYear()!=startYearCorr || sqm.getStatusQuoHeader().getWeek()<startWeekCorr)) || //skip weeks before start corrections for mid week correction
						(sqm.getStatusQuoHeader().getYear()>=endYearCorr && //skip weeks after end corrections
								(sqm.getStatusQuoHeader().getYear()!=endYearCorr ||
										sqm.getStatusQuoHeader().getWeek()>endWeekCorr)))){
					
					if(plpc.getProduct().getID() == sqm.getProduct().getID() && 
						(plpc.getSizeDefinition().getID() == sqm.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) && //if the product size definition is "*"
						plpc.getFinishingMethod().getID() == sqm.getFinishingMethod().getID()){
		
						showDebugMessage(proxyPL, logProcessing, 4, "RENTED MATS="+sqm.getQtyRented()+", RentStop MATS="+sqm.getQtyRentStop()+", YEAR="+sqm.getStatusQuoHeader().getYear()+", WEEK="+sqm.getStatusQuoHeader().getWeek());
						createCCLines(sqm.getDistributionPoint().getCostCenter(), costCenterReportLinesArrear, costCenterInvoiceLinesArrear, sqm.getStatusQuoHeader().getYear(), sqm.getStatusQuoHeader().getWeek(), sqm.getQtyRented());
					}
				}					
			}
		}
		
		//calculate corrections of old periods
		if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getNextPeriodStartDate()!=null){//in case of monthl;y price makes sens to perform correction when we create the invoice in advance on next period start date
			
			// Monthly price: as for sets, corrections collapse to the end week and price changes
			// are corrected when there is no invoice to correct or it billed in advance.
			if((previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size()>=0)){
				
				Iterator itm = previousIHsInAdvanceToCorrect.iterator();
				if(itm.hasNext()){
					
					ihToCorrect = (InvoiceHeader)itm.next();
					pdInvoiceFrequency.loadInfo(ihToCorrect.getInvoiceFrequency());
				}
			}
			
			if(ihToCorrect == null || ihToCorrect.getNextPeriodStartDate()!= null){
				startYearCorrections = endYearCorrections;
				startWeekCorrections = endWeekCorrections;
				correctPriceChanges = true;
			}
		}
		
		if(allDIPs != null){
		
			DistributionPoint dip = null;
			ArrayList sumsOfPreviousQtys = new ArrayList();
			showDebugMessage(proxyPL, logProcessing, 3, "Calculate corrections for period "+startYearCorrections+"/"+startWeekCorrections+", "+endYearCorrections+"/"+endWeekCorrections+" based on SQMatInCirculation");
			
			Iterator itDIP = allDIPs.iterator();
		
			// Status quo subtypes are 0 regular, 1 reference and 2 combined (see
			// determineLastRunSQDates); three statement sets are prepared for mats (type 7), the
			// last one with the reference/combined subtypes.
			ArrayList<Integer> subTypesRegular = new ArrayList<Integer>(Arrays.asList(0, 2));
			ArrayList<Integer> subTypesReference = new ArrayList<Integer>(Arrays.asList(1, 2));
			try{
				sqProcessHelper.prepareStatementsForInvInAdvance(checkInvoicedBU?invoiceHeader.getInvoiceBusinessUnit().getID():-1, 7, subTypesRegular ,false,false);
				sqProcessHelper.prepareStatementsForInvInAdvance(checkInvoicedBU?invoiceHeader.getInvoiceBusinessUnit().getID():-1, 7, subTypesRegular ,false,true);
				sqProcessHelper.prepareStatementsForInvInAdvance(checkInvoicedBU?invoiceHeader.getInvoiceBusinessUnit().getID():-1, 7, subTypesReference ,true,true);
		
				while(itDIP.hasNext()){
					dip = (DistributionPoint) itDIP.next();
					
					// Sums and sequence counters restart for each distribution point and
					// accumulate over its weeks.
					sumsOfPreviousQtys = new ArrayList(2);
					sumsOfPreviousQtys.add(new HashMap());
					sumsOfPreviousQtys.add(new HashMap());
					sumsOfPreviousQtys.set(0,new HashMap<>());
					sumsOfPreviousQtys.set(1, new HashMap<>());
					
					ArrayList seqCorrections = new ArrayList(2);
					seqCorrections.add(0, (isCustomerBNL?0: 1));	
					seqCorrections.add(1,(isCustomerBNL?0: 1));	
					
					// The start week of the window is flagged, so the helper can take the previous
					// record from the header start week for monthly invoices.
					if(startYearCorrections == endYearCorrections){
						for (int week = startWeekCorrections; week <= endWeekCorrections; week++) {

							createCCLinesFromSQMatInCirculationCorrections(proxyPL, logProcessing, sqProcessHelper, startYearCorrections, week, invoiceHeader, dip, plpc, costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS, costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS,invoiceLineAdditions_MINUS, sumsOfPreviousQtys, seqCorrections, sizesInvoicedPerCPFM, week==startWeekCorrections,correctPriceChanges);
						}
					}
					else{
						//create weeks of the first year
						for (int week = startWeekCorrections; week <= ABSUtil.getWeeksInYear(startYearCorrections); week++) {

							createCCLinesFromSQMatInCirculationCorrections (proxyPL, logProcessing, sqProcessHelper, startYearCorrections, week, invoiceHeader, dip, plpc, costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS, costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS,invoiceLineAdditions_MINUS, sumsOfPreviousQtys, seqCorrections, sizesInvoicedPerCPFM, week==startWeekCorrections, false);
						}	
						
						//create weeks of the middle years
						for(int year = startYearCorrections+1; year < endYearCorrections; year++){
							
							for (int week = 1; week <=  ABSUtil.getWeeksInYear(year); week++) {

								createCCLinesFromSQMatInCirculationCorrections (proxyPL, logProcessing, sqProcessHelper, year, week, invoiceHeader, dip, plpc, costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS, costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS,invoiceLineAdditions_MINUS, sumsOfPreviousQtys, seqCorrections,sizesInvoicedPerCPFM, false,false);
							}
						}
						
						//create weeks of the last year
						for (int week = 1; week <= endWeekCorrections; week++) {

							createCCLinesFromSQMatInCirculationCorrections (proxyPL, logProcessing, sqProcessHelper, endYearCorrections, week, invoiceHeader, dip, plpc, costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS, costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS,invoiceLineAdditions_MINUS, sumsOfPreviousQtys, seqCorrections,sizesInvoicedPerCPFM, false,false);
						}
					}
				}
			}finally{
				//close statements
				sqProcessHelper.closeStatementsForInvInAdvance();
			}
		}
			
		// The correction price starts as the current, possibly spot-transformed price; with future
		// price the price itself changes, while priceForCorrections keeps the current value.
		priceForCorrections = price;
		
		int monthsToCorrect = 0;
	
		priceG = plpc.getCurrentPrice(2);
		// use the future rent price, falling back to the current one
		if (isInvoiceFuturePrice)
		{
			priceG = getRentPriceFuture(plpc, invoiceHeader, priceLists, 0);
			if(priceG == null){
				priceG = plpc.getCurrentPrice(2);
			}
			
			price = priceG!=null?priceG.getPrice():-999.0;
		}
			
		double discountForCorrections = discount;
		
		if(invoiceHeader.getNextPeriodStartDate()!=null 
				&& ihToCorrect != null 
				&& ihToCorrect.getNextPeriodStartDate()!=null 
				&& correctPriceChanges){
		
			// Old price and discount come from the matching line of the invoice to correct, with
			// the price divided back to one month for monthly price.
			InvoiceLine previousInvoiceLine = ihToCorrect.getInvoiceLine(plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod() );
			if(previousInvoiceLine!=null){
				
				invoiceLineToCorrect = true;
				
				priceForCorrections = ABSUtil.round(previousInvoiceLine.getPrice()/(isMonthlyPrice1(ihToCorrect.getInvoiceFrequency().getID())? ihToCorrect.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod():1), invoiceHeader.getCustomer().getCurrency().getDecimals());

				discountForCorrections = previousInvoiceLine.getDiscountPercentage();
				correctPriceChanges = priceForCorrections != price || discountForCorrections != discount;
				if(correctPriceChanges){
					showDebugMessage(proxyPL, logProcessing, 3, "Calculate corrections for price: old "+priceForCorrections+"/ new "+price+", discount old"+discountForCorrections+"/ new "+discount);
				}
			}
			
		}
				if(isNETPRICEONINVOICE && priceForCorrections!=-999.0 ){
					
					//use net price instead of gross prices
					priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discountForCorrections = 0.0D;
       			}
	
		// PLUS and MINUS corrections are billed at the correction price; not for monthly price or
		// spot.
		if (!costCenterReportLines_PLUS.isEmpty() && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L) {

			double quantity = processCostCenterReport(costCenterReportLines_PLUS, priceForCorrections, discountForCorrections, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0.0;
			
			if(price!=-999.0){
				
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_PLUS, priceForCorrections, discountForCorrections, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines_PLUS); 
			
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], 
					invoiceHeader, plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrections, discountForCorrections, quantity, 
					deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
				
			invLine.setInvoiceLineSubType(8L);
			
			if(invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()){
				
				invLine.setSubjectToMinimum(false);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLines_PLUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_PLUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);
		}	
		
		if (!costCenterReportLines_MINUS.isEmpty() && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L) {

			double quantity = processCostCenterReport(costCenterReportLines_MINUS, priceForCorrections, discountForCorrections, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0.0;
			
			if(price!=-999.0){
				
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_MINUS, priceForCorrections, discountForCorrections, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines_MINUS); 
			
			
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], 
					invoiceHeader, plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrections, discountForCorrections, quantity, 
					deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getRentBusinessUnit().getID(), 0, "", plpc);
				
			invLine.setInvoiceLineSubType(8L);
			
			if(invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()){
				
				invLine.setSubjectToMinimum(false);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLines_MINUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_MINUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_MINUS);
		}	
		
		//get price future or other according to structure value
		priceInAdv = price;		
		// Advance price: the price-date price when one is found, otherwise the current or future
		// price.
		if(inAdvancePriceDate == 1)
		{
			priceInAdv = getRentPriceAtDate(plpc, invoiceHeader, priceLists, 0);
			if(priceInAdv == -999.0)
			{
				priceInAdv = price;
			}	
				
		}

		if (!costCenterReportLinesAdvance.isEmpty()){
			
			double discount1 = discount;
			// Monthly price charges all months of the period on the advance line.
			if( isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && price!=-999.0){
				
				priceInAdv *= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
			}			
			
			if(isNETPRICEONINVOICE && price!=-999.0 ){
				
				//use net price instead of gross prices
				priceInAdv = getNETPrice(priceInAdv, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discount1 = 0.0D;
    		}
			
			double quantity = processCostCenterReport(costCenterReportLinesAdvance, priceInAdv, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0.0;
			
			if(price!=-999.0){
				
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvance, priceInAdv, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], 
							invoiceHeader, plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(),plpc.getCustomCode(), 
								plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceInAdv, discount1,
								quantity, 0, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
				
			invLine.setInvoiceLineSubType(7L);
			
			if(invoiceHeader.getInvoiceFrequency().getID() == 112L){
				
				//save the coefficient to multiply the total amount once the invoice line total amount has been calculated
				invLine.setContractCoefficient(coef);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLinesAdvance);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvance);
		}
		
			//QTY SQ for SAMPLE PRODUCT
		if (!costCenterReportLinesAdvanceForSampleProduct.isEmpty()){

				// Sample line: the quantity is computed with the advance price but the amount with
				// price 0, and the line is set to price 0, not extended and not subject to the
				// minimum; its delivered amount is the quantity cast to int.
				double quantity = processCostCenterReport(costCenterReportLinesAdvanceForSampleProduct, priceInAdv, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
				double notRoundedAmount = 0.0;

				if(price!=-999.0){

					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvanceForSampleProduct, 0, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
				}

				InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],
								invoiceHeader, plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(),plpc.getCustomCode(),
									plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceInAdv, 0,
									quantity, (int) quantity, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);

				invLine.setInvoiceLineSubType(40L);

				invLine.setAllCostCenterReportLines(costCenterReportLinesAdvanceForSampleProduct);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvanceForSampleProduct);
				invLine.setExtend(false);
				invLine.setSubjectToMinimum(false);
				invLine.setPrice(0);

			}
		
		// Month scaling of the correction price and then the current price, as in the sets path.
		if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && priceForCorrections!=-999.0){
			
			if(ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getStartDate())>0 && ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate())<=invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()){
				
				priceForCorrections *= ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
				monthsToCorrect = ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
			}
			else if(priceG != null && 
						ABSUtil.compareSQLDates(priceG.getStartDate(), invoiceHeader.getStartDate())>0 && 
						ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate())<=invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()){
				priceForCorrections *= ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
				monthsToCorrect = ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
			}
			else{
				
				priceForCorrections *= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
				monthsToCorrect = invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
			}
		}
		
		if(isNETPRICEONINVOICE && priceForCorrections!=-999.0 ){
				
			//use net price instead of gross prices
			priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
				    			
			discountForCorrections = 0.0D;
       	}
		
		if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && price!=-999.0){
			
			if(ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getStartDate())>0 && ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate())<=invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()){
				
				price *= ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
			}
			else if(priceG != null && 
						ABSUtil.compareSQLDates(priceG.getStartDate(), invoiceHeader.getStartDate())>0 && 
						ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate())<=invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()){
				
				price *= ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
			}
			else{
				
				price *= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
			}
		}
		
		// Price-change corrections only while the PLPC is still active at the header end: the PLUS
		// side at the new price, then the MINUS side at the old price when the invoice to correct
		// had a matching line.
		if (correctPriceChanges && !costCenterReportLines_PLUS.isEmpty() && ABSUtil.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getEndDate())>=0) {

			double quantity = processCostCenterReport(costCenterReportLines_PLUS, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0.0;
			
			if(price!=-999.0){
				
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_PLUS, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			
			int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines_PLUS); 
			
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], 
					invoiceHeader, plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(), plpc.getCustomCode(), 
							plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, quantity, 
							deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);		
			
			invLine.setInvoiceLineSubType(8L);
			
			invLine.setNumberOfWeeks(monthsToCorrect);
			
			if(invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()){
				
				invLine.setSubjectToMinimum(false);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLines_PLUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_PLUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);
			
			if(ihToCorrect != null && ihToCorrect.getNextPeriodStartDate() != null && invoiceLineToCorrect){
				
				//calculate correction for difference price/discount
				
				quantity = processCostCenterReport(costCenterReportLines_MINUS, priceForCorrections, discountForCorrections, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
				notRoundedAmount = 0.0;
				
				if(price!=-999.0){
					
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_MINUS, priceForCorrections, discountForCorrections, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
				}
				
				InvoiceLineProduct invLineOldPrice = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], 
						invoiceHeader, plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(), plpc.getCustomCode(), 
								plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrections, discountForCorrections, quantity, 
								deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
					
				
				invLineOldPrice.setInvoiceLineSubType(8L);
				
				invLineOldPrice.setNumberOfWeeks(monthsToCorrect);
				
				if(invLineOldPrice.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()){
					
					invLineOldPrice.setSubjectToMinimum(false);
				}
				
				invLineOldPrice.setAllCostCenterReportLines(costCenterReportLines_MINUS);
				invLineOldPrice.setAllCostCenterInvoiceLines(costCenterInvoiceLines_MINUS);
				invLineOldPrice.setAllInvoiceLineAdditions(invoiceLineAdditions_MINUS);
				
			}
		}
		
		// Arrear line with subtype 4 when price changes are not corrected or the PLPC is still
		// active at the end; report lines that also appear in the correction lists, by equals, are
		// removed first.
		if (!costCenterReportLinesArrear.isEmpty() && (!correctPriceChanges || ABSUtil.compareSQLDates(plpc.getDateInactive(),invoiceHeader.getEndDate())>=0)){
			
			double discount1 = discount;
			
			if(isNETPRICEONINVOICE && price!=-999.0 ){
				
				//use net price instead of gross prices
				price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discount1 = 0.0D;
    		}
			
			costCenterReportLinesArrear.removeAll(costCenterReportLines_PLUS);
			costCenterReportLinesArrear.removeAll(costCenterReportLines_MINUS);
			
			double quantity = processCostCenterReport(costCenterReportLinesArrear, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0.0;
			
			if(price!=-999.0){
				
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesArrear, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], 
						invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), 
						plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount1, 
						quantity, 0, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
			
			invLine.setInvoiceLineSubType(4L);
			
			if(invoiceHeader.getInvoiceFrequency().getID() == 112L){
				
				//save the coefficient to multiply the total amount once the invoice line total amount has been calculated
				invLine.setContractCoefficient(coef);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLinesArrear);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesArrear);

		}	
		
		costCenterReportLines_PLUS = null;	
		costCenterInvoiceLines_PLUS = null;	
		invoiceLineAdditions_PLUS = null;
		
		costCenterReportLines_MINUS = null;
		costCenterInvoiceLines_MINUS = null;
		invoiceLineAdditions_MINUS = null;
		
		costCenterReportLinesAdvance = null;
		costCenterInvoiceLinesAdvance = null;

		costCenterReportLinesArrear = null;
		costCenterInvoiceLinesArrear = null;
	}

	// Adds one week's mats correction for a distribution point: the change in rented mats against
	// the previous status quo record, accumulated per sequence number and written as the running
	// total of all sequences into the PLUS or MINUS collections. In price-change mode the full
	// current quantity is used instead of a change.
	protected void createCCLinesFromSQMatInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			SQProcessHelper sqHelperSQMats, 
			int year, int week, InvoiceHeader invoiceHeader, DistributionPoint dip, ProductListPerCustomer plpc, 
			ArrayList costCenterReportLines_PLUS, ArrayList costCenterInvoiceLines_PLUS, ArrayList invoiceLineAdditions_PLUS,
			ArrayList costCenterReportLines_MINUS, ArrayList costCenterInvoiceLines_MINUS, ArrayList invoiceLineAdditions_MINUS,
			ArrayList sums, ArrayList seqCorrections, ArrayList sizesInvoicedPerCPFM, 
			boolean firstWeekMonthlyInvoice, boolean correctPriceChanges)
	throws ServerArchipelException {
		
		// firstWeek keeps the caller's flag for choosing the previous record's week, while
		// firstWeekMonthlyInvoice is passed on only for monthly frequencies.
		boolean firstWeek = firstWeekMonthlyInvoice;
		firstWeekMonthlyInvoice = firstWeekMonthlyInvoice && invoiceHeader.getInvoiceFrequency().isMonthly();
		
		// Current record for the week; a '*' size passes -1 instead of a size id. Without a
		// current record the week adds nothing.
		SQMatInCirculation sqMatInCirculation = pdSQMatInCirculation.getCurrentOrPreviousRecord(sqHelperSQMats,
				year, week, dip.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), true,
						checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, sizesInvoicedPerCPFM, false, false, invoiceHeader.getStartDate(),invoiceHeader.getEndDate() );
		if (sqMatInCirculation==null) return; // no record for current year/week
		
		SQMatInCirculation prevSQMatInCirculation = null;		
		// For the first week of the window the previous record is searched from the header start
		// week.
		if (!correctPriceChanges) {
			prevSQMatInCirculation = pdSQMatInCirculation.getCurrentOrPreviousRecord(sqHelperSQMats,
					year, firstWeek ? ABSUtil.getWeekNumber(invoiceHeader.getStartDate()) : week, dip.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false, 
							checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, sizesInvoicedPerCPFM, firstWeekMonthlyInvoice, useReferenceSQMats,invoiceHeader.getStartDate(),invoiceHeader.getEndDate() );
		}
		if (prevSQMatInCirculation==null && !correctPriceChanges) return; // no record for previous year/week
		
		// Example: 12 rented now and 9 before gives +3; in price-change mode the 12 is used as it
		// is.
		long qtyRented = sqMatInCirculation.getQtyRented() - (correctPriceChanges ? 0 : prevSQMatInCirculation.getQtyRented()) ;
		if (invoiceHeader.getCustomer().getRentPeriod()==1 && qtyRented<0) {
			qtyRented = 0; // no negative corrections for rent period 1
		}
		
		// Current correction sequence numbers (index 0 = PLUS, index 1 = MINUS)
		Integer seqCorrection_PLUS = (Integer)seqCorrections.get(0);
		Integer seqCorrection_MINUS = (Integer)seqCorrections.get(1);
				
		// For BNL customers each correction gets its own sequence number
		if (qtyRented > 0 && isCustomerBNL) {
			seqCorrection_PLUS = seqCorrection_PLUS + 1;
			seqCorrections.set(0, seqCorrection_PLUS);
		}
		if (qtyRented < 0 && isCustomerBNL) {
			seqCorrection_MINUS = seqCorrection_MINUS + 1;
			seqCorrections.set(1, seqCorrection_MINUS);
		}
		
		// Sums per sequence number (index 0 = PLUS, index 1 = MINUS)
		HashMap qtyRentedPerSEQ_PLUS = (HashMap)sums.get(0);
		HashMap qtyRentedPerSEQ_MINUS = (HashMap)sums.get(1);
		Long sumPerSeq_PLUS = (Long)qtyRentedPerSEQ_PLUS.get(seqCorrection_PLUS);
		Long sumPerSeq_MINUS = (Long)qtyRentedPerSEQ_MINUS.get(seqCorrection_MINUS);
		
		// Add the correction to the sum of its sequence number
		if ((qtyRented > 0)) {
			if (sumPerSeq_PLUS==null) {
				sumPerSeq_PLUS = 0L;
			}
			sumPerSeq_PLUS = sumPerSeq_PLUS + qtyRented;
			qtyRentedPerSEQ_PLUS.put(seqCorrection_PLUS, sumPerSeq_PLUS);
		}
		if ((qtyRented < 0)) {
			if (sumPerSeq_MINUS==null) {
				sumPerSeq_MINUS = 0L;
			}			
			sumPerSeq_MINUS = sumPerSeq_MINUS + qtyRented;
			qtyRentedPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
		}
		// Price-change mode also books the negated quantity on the MINUS side, so 12 appears as
		// +12 on PLUS and -12 on MINUS; the two sides are later priced with the new and the old
		// price.
		if (correctPriceChanges) {
			if (sumPerSeq_MINUS==null) {
				sumPerSeq_MINUS = 0L;
			}			
			sumPerSeq_MINUS = sumPerSeq_MINUS + (qtyRented * -1);
			qtyRentedPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
		}

		// The totals add up all sequences so far, not only this week's change: with sequence 1
		// only, changes of +2 and then +3 in two weeks give report quantities 2 and 5.
		long qtyRentedSUM_PLUS = 0;
		long qtyRentedSUM_MINUS = 0;
		
		if (qtyRentedPerSEQ_PLUS.values()!=null && qtyRentedPerSEQ_PLUS.values().size() > 0) {
			for (Iterator it = qtyRentedPerSEQ_PLUS.values().iterator(); it.hasNext();) {
				qtyRentedSUM_PLUS += (Long)it.next();
			}
		}
		if (qtyRentedPerSEQ_MINUS.values()!=null && qtyRentedPerSEQ_MINUS.values().size() > 0) {
			for (Iterator it = qtyRentedPerSEQ_MINUS.values().iterator(); it.hasNext();) {
				qtyRentedSUM_MINUS += (Long)it.next();
			}
		}
		
		// A week is written as soon as any sequence holds a sum, even when this week's own change
		// is 0.
		if ((qtyRentedPerSEQ_PLUS.values()!=null && qtyRentedPerSEQ_PLUS.values().size() != 0) || (qtyRentedPerSEQ_MINUS.values()!=null && qtyRentedPerSEQ_MINUS.values().size() != 0)) {
			showDebugMessage(proxyPL, logProcessing, 4, "Corrections mat("+(qtyRented > 0 ? "+" : (qtyRented < 0 ? "-" : ""))+"): dip="+dip.getID()+", VARQTYRENTED="+qtyRented + (isCustomerBNL ? ", sequence="+(qtyRented > 0 ? seqCorrection_PLUS.intValue() : seqCorrection_MINUS.intValue()) : "") +", YEAR="+year+", WEEK="+week);
			
			if (qtyRentedPerSEQ_PLUS.values()!=null && qtyRentedPerSEQ_PLUS.values().size() > 0) {
				// Create CC lines for the total qty rented
				createCCLines(dip.getCostCenter(), costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, year, week, qtyRentedSUM_PLUS);
				// Create Invoice Line Addition
				insertOrUpdateInvoiceLineAddition (invoiceLineAdditions_PLUS, null, year, week, qtyRentedPerSEQ_PLUS);
			}

			if (qtyRentedPerSEQ_MINUS.values()!=null && qtyRentedPerSEQ_MINUS.values().size() > 0) {
				// Create CC lines for the total qty rented
				createCCLines(dip.getCostCenter(), costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, year, week, qtyRentedSUM_MINUS);
				// Create Invoice Line Addition
				insertOrUpdateInvoiceLineAddition (invoiceLineAdditions_MINUS, null, year, week, qtyRentedPerSEQ_MINUS);
			}
		}
		
	}
	
	// Same correction logic for status quo sets, per wearer employment, distribution point and
	// changes per week, counting charged employments instead of mats.
	protected void createCCLinesFromSQSetInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			SQProcessHelper sqHelperSQSets, 
			int year, int week, InvoiceHeader invoiceHeader, WearerEmployment wemp, DistributionPoint dip, ProductListPerCustomer plpc, 
			int changesPerWeek,	ArrayList costCenterReportLines_PLUS, ArrayList costCenterInvoiceLines_PLUS, ArrayList invoiceLineAdditions_PLUS,
			ArrayList costCenterReportLines_MINUS, ArrayList costCenterInvoiceLines_MINUS, ArrayList invoiceLineAdditions_MINUS,
			ArrayList sums, ArrayList seqCorrections, ArrayList sizesInvoicedPerCPFM, boolean correctPriceChanges)
	throws ServerArchipelException {
		
		SQSetInCirculation sqSetInCirculation = pdSQSetInCirculation.getCurrentOrPreviousRecord(sqHelperSQSets,
				year, week, wemp.getID(), dip.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), changesPerWeek, true,
						checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, sizesInvoicedPerCPFM, invoiceHeader.getStartDate(), invoiceHeader.getEndDate() );
		if (sqSetInCirculation==null) return;

		SQSetInCirculation prevSQSetInCirculation = null;
		if (!correctPriceChanges) {
			prevSQSetInCirculation = pdSQSetInCirculation.getCurrentOrPreviousRecord(sqHelperSQSets,
					year, week, wemp.getID(), dip.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), changesPerWeek, false, 
							checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, sizesInvoicedPerCPFM, invoiceHeader.getStartDate(), invoiceHeader.getEndDate() );
		}
		if (prevSQSetInCirculation==null && !correctPriceChanges) return;
		
		// Change in charged employments: 5 now against 4 before gives +1, while price-change mode
		// uses the full 5.
		long noOfEmplCharges = sqSetInCirculation.getNumberEmploymentsCharge() - (correctPriceChanges ? 0 : prevSQSetInCirculation.getNumberEmploymentsCharge()) ;

		// Increases are dropped when checkValidityOfCorrection rejects them for this wearer
		// employment, product, size and finishing method.
		if (noOfEmplCharges > 0 && !pdSQSetInCirculation.checkValidityOfCorrection(year, week, wemp.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID())) {
			// Positive correction is not valid for this wearer employment
			showDebugMessage(proxyPL, logProcessing, 4, "No corrections for wemp = "+wemp.getID());
			return;
		}
		
		// Current correction sequence numbers (index 0 = PLUS, index 1 = MINUS)
		Integer seqCorrection_PLUS = (Integer)seqCorrections.get(0);
		Integer seqCorrection_MINUS = (Integer)seqCorrections.get(1);
				
		// For BNL customers each correction gets its own sequence number
		if (noOfEmplCharges > 0 && isCustomerBNL ) {
			seqCorrection_PLUS = seqCorrection_PLUS + 1;
			seqCorrections.set(0, seqCorrection_PLUS);
		}
		if (noOfEmplCharges < 0 && isCustomerBNL) {
			seqCorrection_MINUS = seqCorrection_MINUS + 1;
			seqCorrections.set(1, seqCorrection_MINUS);
		}
		
		// Sums per sequence number (index 0 = PLUS, index 1 = MINUS)
		HashMap noOfEmplChargesPerSEQ_PLUS = (HashMap)sums.get(0);
		HashMap noOfEmplChargesPerSEQ_MINUS = (HashMap)sums.get(1);
		Long sumPerSeq_PLUS = (Long)noOfEmplChargesPerSEQ_PLUS.get(seqCorrection_PLUS);
		Long sumPerSeq_MINUS = (Long)noOfEmplChargesPerSEQ_MINUS.get(seqCorrection_MINUS);
		
		// Add the correction to the sum of its sequence number
		if ((noOfEmplCharges > 0)) {
			if (sumPerSeq_PLUS==null) {
				sumPerSeq_PLUS = 0L;
			}
			sumPerSeq_PLUS = sumPerSeq_PLUS + noOfEmplCharges;
			noOfEmplChargesPerSEQ_PLUS.put(seqCorrection_PLUS, sumPerSeq_PLUS);
		}
		if ((noOfEmplCharges < 0)) {
			if (sumPerSeq_MINUS==null) {
				sumPerSeq_MINUS = 0L;
			}			
			sumPerSeq_MINUS = sumPerSeq_MINUS + noOfEmplCharges;
			noOfEmplChargesPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
		}
		if (correctPriceChanges) {
			if (sumPerSeq_MINUS==null) {
				sumPerSeq_MINUS = 0L;
			}			
			sumPerSeq_MINUS = sumPerSeq_MINUS + (noOfEmplCharges * -1);
			noOfEmplChargesPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
		}

		// Running totals over all sequences, as in the mats corrections.
		long noOfEmplChargesSUM_PLUS = 0;
		if (noOfEmplChargesPerSEQ_PLUS.values()!=null && noOfEmplChargesPerSEQ_PLUS.values().size() > 0) {
			for (Iterator it = noOfEmplChargesPerSEQ_PLUS.values().iterator(); it.hasNext();) {
				noOfEmplChargesSUM_PLUS += (Long)it.next();
			}
		}
		long noOfEmplChargesSUM_MINUS = 0;
		if (noOfEmplChargesPerSEQ_MINUS.values()!=null && noOfEmplChargesPerSEQ_MINUS.values().size() > 0) {
			for (Iterator it = noOfEmplChargesPerSEQ_MINUS.values().iterator(); it.hasNext();) {
				noOfEmplChargesSUM_MINUS += (Long)it.next();
			}
		}
		
		// Additions are stored per wearer employment and week with the per-sequence sums.
		if ( (noOfEmplChargesPerSEQ_PLUS.values()!=null && noOfEmplChargesPerSEQ_PLUS.values().size() != 0) || (noOfEmplChargesPerSEQ_MINUS.values()!=null && noOfEmplChargesPerSEQ_MINUS.values().size() != 0) ) {
			showDebugMessage(proxyPL, logProcessing, 4, "Corrections("+(noOfEmplCharges > 0 ? "+" : (noOfEmplCharges < 0 ? "-" : ""))+"): dip="+dip.getID()+", wEmp="+wemp.getID()+", CHANGES="+changesPerWeek + (isCustomerBNL ? ", sequence="+(noOfEmplCharges > 0 ? seqCorrection_PLUS.intValue() : seqCorrection_MINUS.intValue()) : "") + ", VAREMPL="+noOfEmplCharges+", YEAR="+year+", WEEK="+week);

			if (noOfEmplChargesPerSEQ_PLUS.values()!=null && noOfEmplChargesPerSEQ_PLUS.values().size() > 0) {
				// Create CC lines for the total noOfEmplCharges
				createCCLines(dip.getCostCenter(), costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, year, week, noOfEmplChargesSUM_PLUS);
	
				// Create Invoice Line Addition
				insertOrUpdateInvoiceLineAddition (invoiceLineAdditions_PLUS, wemp, year, week, noOfEmplChargesPerSEQ_PLUS);
			}
			
			if (noOfEmplChargesPerSEQ_MINUS.values()!=null && noOfEmplChargesPerSEQ_MINUS.values().size() > 0) {
				// Create CC lines for the total noOfEmplCharges				
				createCCLines(dip.getCostCenter(), costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, year, week, noOfEmplChargesSUM_MINUS);
	
				// Create Invoice Line Addition
				insertOrUpdateInvoiceLineAddition (invoiceLineAdditions_MINUS, wemp, year, week, noOfEmplChargesPerSEQ_MINUS);
			}
		}
		
	}
	
	// Overload that bills by rented and beyond-lifetime quantities rather than by maximum
	// inventory, delegating with fromMaxInv false.
	protected void createRENTInAdvanceInvoiceLinesFromSQItem(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader, Date startDate, ProductListPerCustomer plpc, WearerEmployment wEmp, 
			ArrayList sqLinesForInAdvance,
			Hashtable allWePerDip,
			Hashtable deliveredAmtIncludingNoChargeCC,
			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections, 
			ArrayList priceLists,
			ArrayList sizesAlreadyInvoiced)
	throws ServerArchipelException {
		
		createRENTInAdvanceInvoiceLinesFromSQItem(
				proxyPL, logProcessing,
				invoiceHeader, startDate, plpc, null,
				sqLinesForInAdvance,
				allWePerDip,
				deliveredAmtIncludingNoChargeCC,
				startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections,
				priceLists,
				sizesAlreadyInvoiced,
				false);
	}

	/**
	 * Creates the in advance rent lines, the correction lines and the beyond lifetime lines
	 * of a plpc based on the SQItemInCirculation data.
	 */
	@SuppressWarnings({ "unchecked" })
	protected void createRENTInAdvanceInvoiceLinesFromSQItem(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader, Date startDate, ProductListPerCustomer plpc, WearerEmployment wEmp,
			ArrayList sqLinesForInAdvance, Hashtable allWePerDip, Hashtable deliveredAmtIncludingNoChargeCC, 
			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections, ArrayList priceLists, ArrayList sizesAlreadyInvoiced, boolean fromMaxInv)
	throws ServerArchipelException {


		// load plpc price
		double price = plpc.getCurrentPriceValue(2);
		// Seasons are loaded on demand because status quo rows are filtered by season week below.
		if (plpc.getSeasonType() != null && plpc.getSeasonType().getAllSeasons() == null){
			pdSeasonType.loadInfo(plpc.getSeasonType());
			pdSeasonType.loadDetails(plpc.getSeasonType());
		}

		double discount = plpc.getCurrentDiscountValue(2);

		// Inventory quantities for wearer-level lines: invQuantity from the total circulating
		// inventory of the advance rows, the other two from slots 2 and 5 of the correction sums.
		long invQuantity = 0;
		long invQuantityCorrections_PLUS = 0;
		long invQuantityCorrections_MINUS = 0;

		ArrayList costCenterReportLines_PLUS = new ArrayList();
		ArrayList costCenterInvoiceLines_PLUS = new ArrayList();
		ArrayList invoiceLineAdditions_PLUS = new ArrayList();
		// Beyond-lifetime (BL) collections are billed at the percentage after depreciation through
		// a discount of 100 minus that percentage.
		ArrayList costCenterReportBeyondLines_PLUS = new ArrayList();
		ArrayList costCenterInvoiceBeyondLines_PLUS = new ArrayList();
		ArrayList invoiceLineAdditionsBeyondLine_PLUS = new ArrayList();

		ArrayList costCenterReportLines_MINUS = new ArrayList();
		ArrayList costCenterInvoiceLines_MINUS = new ArrayList();
		ArrayList invoiceLineAdditions_MINUS = new ArrayList();
		ArrayList costCenterReportBeyondLines_MINUS = new ArrayList();
		ArrayList costCenterInvoiceBeyondLines_MINUS = new ArrayList();
		ArrayList invoiceLineAdditionsBeyondLine_MINUS = new ArrayList();
		
		ArrayList costCenterReportLinesAdvance = new ArrayList();						
		ArrayList costCenterInvoiceLinesAdvance = new ArrayList();						
		ArrayList costCenterReportBeyondLinesAdvance = new ArrayList();					
		ArrayList costCenterInvoiceBeyondLinesAdvance = new ArrayList();
		
		ArrayList costCenterReportLinesAdvanceFOC = new ArrayList();					// for FOC advance
		ArrayList costCenterInvoiceLinesAdvanceFOC = new ArrayList();

		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();


		// calculate advance invoice lines
		if (invoiceHeader.isShouldGetInAdvanceLines()){

			showDebugMessage(proxyPL, logProcessing, 3, "process SQItemInCirculation, create in advance line based on sq found on " 
					+ lastWeekSQItemsInCirculation + "/" + lastYearSQItemsInCirculation);

			if (wEmp != null)
				showDebugMessage(proxyPL, logProcessing, 4, "wemp=" + wEmp.getID());

			int nextStartYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getNextPeriodStartDate());	// the next start year
			int nextStartWeek = ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate());			// the next start week
			Date previousEndOfWeek = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodEndDate());
			int nextEndYear = ABSUtil.getYearNumberOfWeek(previousEndOfWeek);							// the next end year
			int nextEndWeek = ABSUtil.getWeekNumber(previousEndOfWeek);									// the next end week

			if (nextStartYear > nextEndYear && nextEndWeek > 50){
				nextEndYear = nextStartYear;
				nextEndWeek = nextStartWeek;
			}
			// Spot collapses the advance to the next start week; unlike the sets and mats paths,
			// monthly price does not.
			if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
				nextEndYear = nextStartYear;
				nextEndWeek = nextStartWeek;
			}

			if (invoiceHeader.getInvoiceFrequency().getID() == 112L){

				GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
				if (rentPriceFromPLPC instanceof CustomerRentPrice)
					coef = ((CustomerRentPrice)rentPriceFromPLPC).getCoefficient();

				// transform in monthly price when a monthly price is shown instead of a weekly one
				if (price != -999.0)
					price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price,
							invoiceHeader, coef);

			}

			if (lastYearSQItemsInCirculation > 0 && lastWeekSQItemsInCirculation > 0){

				int maxYear = lastYearSQItemsInCirculation;
				int maxWeek = lastWeekSQItemsInCirculation;

				SQItemInCirculation sqItemInCirculation = null;

				Iterator it = sqLinesForInAdvance.iterator();
				while (it.hasNext()){

					sqItemInCirculation = (SQItemInCirculation)it.next();

					// With a wearer employment given, rows without one are skipped with a warning
					// and stay in the list.
					if (wEmp != null && sqItemInCirculation.getWearerEmployment() == null){

						// sq should be on wearer level!
						showWarningMessage(proxyPL, logProcessing, res.getString("msgSQONWEARERLEVEL"));
						continue;
					}

					boolean wearerOk = (wEmp == null || wEmp.getID() == sqItemInCirculation.getWearerEmployment().getID());

					boolean dateOk = true;
					// With a season type, a row counts only when its status quo week lies in one
					// of the seasons; a season type without seasons matches no row.
					if (plpc.getSeasonType() != null){
						ArrayList seasons = plpc.getSeasonType().getAllSeasons();
						Iterator seasonIt = seasons != null ? seasons.iterator() : null;
						boolean weekInSeason = false;
						while (!weekInSeason && seasonIt != null && seasonIt.hasNext()){
							Season season = (Season)seasonIt.next();
							weekInSeason = season.containsWeek(sqItemInCirculation.getStatusQuoHeader().getWeek());
						}
						if (!weekInSeason)
							dateOk = false;
					}

					if (wearerOk && dateOk && 
							plpc.getProduct().getID() == sqItemInCirculation.getProduct().getID() && 
							(plpc.getSizeDefinition().getID() == sqItemInCirculation.getSizeDefinition().getID() ||
									plpc.getSizeDefinition().getCode().equals("*")) &&
									plpc.getFinishingMethod().getID() == sqItemInCirculation.getFinishingMethod().getID()){	// check if sq item matches the wearer, season, product, size and finishing method

						// Only rows of the latest items status quo week are billed in advance;
						// every matching row is removed from the list afterwards.
						if (maxYear == sqItemInCirculation.getStatusQuoHeader().getYear() && 
								maxWeek == sqItemInCirculation.getStatusQuoHeader().getWeek()){

							
							showDebugMessage(proxyPL, logProcessing, 4,
									"In advance:" + (fromMaxInv ? 
											" MAXQTY=" + sqItemInCirculation.getMaxInv() + "CIRCINV=" + sqItemInCirculation.getTotalCircInv() :
									" QTYRENTED=" + sqItemInCirculation.getQtyRentedPerPiece() + ", " +
									"QTYBEYOND=" + sqItemInCirculation.getBeyondLifeTimeCirc()) +
									", YEAR=" + sqItemInCirculation.getStatusQuoHeader().getYear() + ", " +
									"WEEK=" + sqItemInCirculation.getStatusQuoHeader().getWeek());

							invQuantity += sqItemInCirculation.getTotalCircInv();

							// Free-of-charge quantities (free issued, free season, customer rent
							// stop, rent stop, and beyond lifetime when the percentage after
							// depreciation is not above 0) times the next period's weeks go into
							// the next start week only; 2+1+0+0+3 over 4 weeks gives 24.
							if (plpc.isShowFOCRentOnInvoice()){
								createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(), 
										costCenterReportLinesAdvanceFOC, costCenterInvoiceLinesAdvanceFOC,
										nextStartYear, nextStartWeek, 
										invoiceHeader.getNextPeriodNoWeeks() * (sqItemInCirculation.getFreeIssuedCircInv() + 
												                             sqItemInCirculation.getFreeSeasonCircInv() +
												                             sqItemInCirculation.getQtyCustomerRentStop() +
												                             sqItemInCirculation.getQtyRentStop() +
												                             (plpc.getPercentageAfterDepreciation() > 0 ? 0 : sqItemInCirculation.getBeyondLifeTimeCirc())));
							}

							// Per week of the next period, either the maximum inventory or the
							// rented and beyond-lifetime quantities split by the percentage after
							// depreciation.
							if (nextStartYear == nextEndYear){

								for (int j = nextStartWeek; j <= nextEndWeek; j++){ 

									if (!fromMaxInv)
										createCCLinesFromSQItemInCirculation(sqItemInCirculation.getQtyRentedPerPiece(), 
												sqItemInCirculation.getBeyondLifeTimeCirc(), 
												sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												costCenterReportBeyondLinesAdvance, costCenterInvoiceBeyondLinesAdvance,
												nextStartYear, j, plpc.getPercentageAfterDepreciation());
									
									else
										createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												nextStartYear, j, sqItemInCirculation.getMaxInv());
											
								}

							} else {

								for (int j = nextStartWeek; j <= ABSUtil.getWeeksInYear(nextStartYear); j++){

									if (!fromMaxInv)
										createCCLinesFromSQItemInCirculation(sqItemInCirculation.getQtyRentedPerPiece(), 
												sqItemInCirculation.getBeyondLifeTimeCirc(), 
												sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												costCenterReportBeyondLinesAdvance, costCenterInvoiceBeyondLinesAdvance, 
												nextStartYear, j, plpc.getPercentageAfterDepreciation());
									else
										createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												nextStartYear, j, sqItemInCirculation.getMaxInv());

								}

								for (int j = nextStartYear+1; j < nextEndYear; j++){

									for (int k = 1; k <= ABSUtil.getWeeksInYear(j); k++){

										if (!fromMaxInv)
											createCCLinesFromSQItemInCirculation(sqItemInCirculation.getQtyRentedPerPiece(), 
												sqItemInCirculation.getBeyondLifeTimeCirc(), 
												sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												costCenterReportBeyondLinesAdvance, costCenterInvoiceBeyondLinesAdvance, 
												j, k, plpc.getPercentageAfterDepreciation());
									    else
											createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												j, k, sqItemInCirculation.getMaxInv());
												
									}
								}

								for (int j = 1; j <= nextEndWeek; j++){

									if (!fromMaxInv)
										createCCLinesFromSQItemInCirculation(sqItemInCirculation.getQtyRentedPerPiece(), 
												sqItemInCirculation.getBeyondLifeTimeCirc(), 
												sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												costCenterReportBeyondLinesAdvance, costCenterInvoiceBeyondLinesAdvance, 
												nextEndYear, j, plpc.getPercentageAfterDepreciation());
									else
										createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												nextEndYear, j, sqItemInCirculation.getMaxInv());
											
								}
							}

						}

						// remove the processed sq item so that the list gets smaller
						it.remove();

					} // check sq item for the processed plpc and wearerEmployment

				} // loop over all sqItems

			} // check if year and week are set

		} // check should get in advance lines


		// Corrections run over every distribution point and its wearer employments, except for
		// spot.
		if (    (allWePerDip != null) 
				&&
				(allWePerDip.elements() != null)
				&&
				(invoiceHeader.getInvoiceFrequency().getID() != 112L)){

			showDebugMessage(proxyPL, logProcessing, 3, 
					"Calculate corrections for period " + 
					startYearCorrections + "/" + startWeekCorrections + ", " + 
					endYearCorrections + "/" + endWeekCorrections + 
					" based on SQItemInCirculation");

			WearerEmployment crtWEmp = null;
			DistributionPoint dip = null;
			ArrayList sumsOfPreviousQtys = new ArrayList();
			ArrayList wePerDip = new ArrayList();

			Set keys = allWePerDip.keySet();
			Iterator itDip = keys.iterator();

			ArrayList<Integer> subTypesRegular = new ArrayList<Integer>(Arrays.asList(0, 2));
			ArrayList<Integer> subTypesReference = new ArrayList<Integer>(Arrays.asList(1, 2));
			
			try {

				// Three statement sets for items (status quo type 1), closed in finally.
				sqProcessHelper.prepareStatementsForInvInAdvance(checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1L, 1, subTypesRegular, false, false);
				sqProcessHelper.prepareStatementsForInvInAdvance(checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1L, 1, subTypesRegular, false, true);
				sqProcessHelper.prepareStatementsForInvInAdvance(checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1L, 1, subTypesReference, true, true);
				
				while (itDip.hasNext()){

					dip = (DistributionPoint)itDip.next();

					// load the wearers for a dp
					wePerDip = (ArrayList)allWePerDip.get(dip);

					// Without wearer-level status quo, a distribution point with no wearers gets a
					// placeholder employment with id -1, which the helper turns into null for the
					// additions.
					if (!sqOnWearerLevel && wePerDip.size() == 0){
						wePerDip.add(new WearerEmployment(-1));
					}

					Iterator itWEmps2 = wePerDip.iterator();
					while (itWEmps2.hasNext()){

						crtWEmp = (WearerEmployment)itWEmps2.next();

						// init list with 6 sums of previous quantities
						sumsOfPreviousQtys = new ArrayList(6);
						sumsOfPreviousQtys.add(new HashMap());
						sumsOfPreviousQtys.add(new HashMap());
						sumsOfPreviousQtys.add((long)0);
						sumsOfPreviousQtys.add(new HashMap());
						sumsOfPreviousQtys.add(new HashMap());
						sumsOfPreviousQtys.add((long)0);

						sumsOfPreviousQtys.set(0, new HashMap());
						sumsOfPreviousQtys.set(1, new HashMap());
						sumsOfPreviousQtys.set(2, (long)0);
						sumsOfPreviousQtys.set(3, new HashMap());
						sumsOfPreviousQtys.set(4, new HashMap());
						sumsOfPreviousQtys.set(5, (long)0);

						// set the 4 sequential correction flags to 1 if sequential
						ArrayList seqCorrections = new ArrayList(4);
						// Four sequence counters (rented PLUS, beyond PLUS, rented MINUS, beyond
						// MINUS) start at 1, or at 0 for BNL customers and maximum inventory.
						seqCorrections.add(0, new Integer(!isCustomerBNL && !fromMaxInv ? 1 : 0));
						seqCorrections.add(1, new Integer(!isCustomerBNL && !fromMaxInv ? 1 : 0));
						seqCorrections.add(2, new Integer(!isCustomerBNL && !fromMaxInv ? 1 : 0));
						seqCorrections.add(3, new Integer(!isCustomerBNL && !fromMaxInv ? 1 : 0));

						if (startYearCorrections == endYearCorrections){

							for (int j = startWeekCorrections; j <= endWeekCorrections; j++){

								createCCLinesFromSQItemInCirculationCorrections(
										proxyPL, logProcessing, sqProcessHelper, startYearCorrections, j, 
										invoiceHeader, crtWEmp, dip, plpc,
										costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS,
										costCenterReportBeyondLines_PLUS, costCenterInvoiceBeyondLines_PLUS, invoiceLineAdditionsBeyondLine_PLUS, 
										costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, invoiceLineAdditions_MINUS,
										costCenterReportBeyondLines_MINUS, costCenterInvoiceBeyondLines_MINUS, invoiceLineAdditionsBeyondLine_MINUS,
										sumsOfPreviousQtys, seqCorrections, sizesAlreadyInvoiced, j == startWeekCorrections, fromMaxInv);

							}
						} else {

							for (int j = startWeekCorrections; j <= ABSUtil.getWeeksInYear(startYearCorrections); j++){

								createCCLinesFromSQItemInCirculationCorrections(
										proxyPL, logProcessing, sqProcessHelper, startYearCorrections, j,
										invoiceHeader, crtWEmp, dip, plpc,
										costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS,
										costCenterReportBeyondLines_PLUS, costCenterInvoiceBeyondLines_PLUS, invoiceLineAdditionsBeyondLine_PLUS, 
										costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, invoiceLineAdditions_MINUS,
										costCenterReportBeyondLines_MINUS, costCenterInvoiceBeyondLines_MINUS, invoiceLineAdditionsBeyondLine_MINUS,
										sumsOfPreviousQtys, seqCorrections, sizesAlreadyInvoiced, j == startWeekCorrections, fromMaxInv);
							}

							for (int j = startYearCorrections+1; j < endYearCorrections; j++){

								for (int k = 1; k <= ABSUtil.getWeeksInYear(j); k++){

									createCCLinesFromSQItemInCirculationCorrections(
											proxyPL, logProcessing, sqProcessHelper, j, k, 
											invoiceHeader, crtWEmp, dip, plpc,
											costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS,
											costCenterReportBeyondLines_PLUS, costCenterInvoiceBeyondLines_PLUS, invoiceLineAdditionsBeyondLine_PLUS, 
											costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, invoiceLineAdditions_MINUS,
											costCenterReportBeyondLines_MINUS, costCenterInvoiceBeyondLines_MINUS, invoiceLineAdditionsBeyondLine_MINUS,
											sumsOfPreviousQtys, seqCorrections, sizesAlreadyInvoiced, false, fromMaxInv);
								}
							}

							for (int j = 1; j <= endWeekCorrections; j++){

								createCCLinesFromSQItemInCirculationCorrections(
										proxyPL, logProcessing, sqProcessHelper, endYearCorrections, j,
										invoiceHeader, crtWEmp, dip, plpc,
										costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS,
										costCenterReportBeyondLines_PLUS, costCenterInvoiceBeyondLines_PLUS, invoiceLineAdditionsBeyondLine_PLUS, 
										costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, invoiceLineAdditions_MINUS,
										costCenterReportBeyondLines_MINUS, costCenterInvoiceBeyondLines_MINUS, invoiceLineAdditionsBeyondLine_MINUS,
										sumsOfPreviousQtys, seqCorrections, sizesAlreadyInvoiced, false, fromMaxInv);
							}
						}

						// update the nr of qty for the invoice quantity
						invQuantityCorrections_PLUS += (long)sumsOfPreviousQtys.get(2);
						invQuantityCorrections_MINUS += (long)sumsOfPreviousQtys.get(5);
					}
				} // end while over dips

			} finally {

				// close all prepared statements
				sqProcessHelper.closeStatementsForInvInAdvance();
			}

		}

		// corrections use the price and discount of the previous invoice line, if there is one
		double priceForCorrections = price;
		double discountForCorrections = discount;
		// Corrections use the price and discount of the previous invoice's matching line when the
		// previous invoice billed in advance; the advance lines below use the current or future
		// price.
		if (previousIH != null && previousIH.getNextPeriodStartDate() != null){

			InvoiceLine previousInvoiceLine = previousIH.getInvoiceLine(plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod());
			if (previousInvoiceLine != null){
				priceForCorrections = previousInvoiceLine.getPrice();
				discountForCorrections = previousInvoiceLine.getDiscountPercentage();
			}
		}

		double priceForCorrectionsPM = priceForCorrections;
		double discountForCorrectionsPM = discountForCorrections;
		// The PM copies are the net-price variant used for the PLUS and MINUS lines.
		if (isNETPRICEONINVOICE && priceForCorrectionsPM != -999.0){
			priceForCorrectionsPM = getNETPrice(priceForCorrectionsPM, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
			discountForCorrectionsPM = 0;
		}

		// create the PLUS corrections
		if (costCenterReportLines_PLUS != null && costCenterReportLines_PLUS.size() != 0){

			double quantity = processCostCenterReport(costCenterReportLines_PLUS,priceForCorrectionsPM, discountForCorrectionsPM, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0d;
			if (price != -999.0)		    	               
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_PLUS, priceForCorrectionsPM, discountForCorrectionsPM, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

			int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines_PLUS);

			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, 
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrectionsPM, discountForCorrectionsPM, quantity, deliveredAmtIncludingNoCharge, 0L, notRoundedAmount, plpc.getProcessBU_ID(),0,"",plpc);

			// A wearer-level correction gets subtype 1, the wearer employment and the corrected
			// inventory quantity; other corrections get subtype 8.
			if (wEmp != null){

				pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);

				invLine.setInvoiceLineSubType(1L);
				invLine.setWearerEmployment(wEmp);
				invLine.setInventoryQty(invQuantityCorrections_PLUS);

			} else {
				invLine.setInvoiceLineSubType(8L);
			}

			// not subject to the minimum when the minimum invoice amount is weekly
			if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount())
				invLine.setSubjectToMinimum(false);

			invLine.setAllCostCenterReportLines(costCenterReportLines_PLUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_PLUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);

		}

		// create the MINUS corrections
		if (costCenterReportLines_MINUS != null && costCenterReportLines_MINUS.size() != 0){

			double quantity = processCostCenterReport(costCenterReportLines_MINUS,priceForCorrectionsPM, discountForCorrectionsPM, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0d;
			if (price != -999.0)
				notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines_MINUS, priceForCorrectionsPM, discountForCorrectionsPM, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());

			int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines_MINUS);

			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, 
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrectionsPM, discountForCorrectionsPM, quantity, deliveredAmtIncludingNoCharge, 0L, notRoundedAmount, plpc.getProcessBU_ID(),0,"",plpc);

			if (wEmp != null){

				pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);

				invLine.setInvoiceLineSubType(1L);
				invLine.setWearerEmployment(wEmp);
				invLine.setInventoryQty(invQuantityCorrections_MINUS);

			} else {
				invLine.setInvoiceLineSubType(8L);
			}

			// not subject to the minimum when the minimum invoice amount is weekly
			if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount())
				invLine.setSubjectToMinimum(false);

			invLine.setAllCostCenterReportLines(costCenterReportLines_MINUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_MINUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_MINUS);

		}

		// look for the price in the price lists in case of in advance price date or futureprice to be shown on invoice
		if (inAdvancePriceDate == 1){

			// The advance price is chosen after the corrections, so price-date or future price
			// never changes the correction price.
			double priceInAdv = getRentPriceAtDate(plpc, invoiceHeader,priceLists, 0);
			if (priceInAdv != -999.0)
				price = priceInAdv;

		} else if (isInvoiceFuturePrice){

			price = getRentPriceInFuture(plpc, invoiceHeader,priceLists, 0);
		}
		
		
		// ADVANCE FOR FOC
		if (costCenterReportLinesAdvanceFOC != null && costCenterReportLinesAdvanceFOC.size() != 0){ 
		
		  	double quantity = processCostCenterReport(costCenterReportLinesAdvanceFOC, 0d, 0d, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
		    processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvanceFOC, 0d, 0d, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

		    // The subtype list is set on a copy of invoiceLineTypes[1], so the lines created
		    // later with that entry keep its own subtypes.
		    InvoiceLineType invLineType = (InvoiceLineType) invoiceLineTypes[1].makeCopy();
			ArrayList<InvoiceLineSubType> invLineSubTypes = new ArrayList<InvoiceLineSubType>(); 
			InvoiceLineSubType invLineSubType = new InvoiceLineSubType();
			invLineSubType.setSubtype(45L);
			invLineSubTypes.add(invLineSubType);
			invLineType.setSubType(invLineSubTypes);

			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invLineType, invoiceHeader, 
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), 0d, 0d, quantity, 0, 0, plpc.getProcessBU_ID(),plpc);

			// set the subtype on the invoiceline
			invLine.setInvoiceLineSubType(45L);

		  	invLine.setAllCostCenterReportLines(costCenterReportLinesAdvanceFOC);
		  	invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvanceFOC);
			
		}

		// ADVANCE lines
		if (costCenterReportLinesAdvance != null && costCenterReportLinesAdvance.size() != 0){

			// Advance line at the current, price-date or future price, subtype 7, with the wearer
			// and total inventory when billed per wearer.
			double priceAdv = price;
			double discountAdv = discount;
			if (isNETPRICEONINVOICE && priceAdv != -999.0){
				priceAdv = getNETPrice(priceAdv, discountAdv, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discountAdv = 0;
			}
			double quantity = processCostCenterReport(costCenterReportLinesAdvance, priceAdv, discountAdv, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0d;
			if (price != -999.0)
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvance, priceAdv, discountAdv, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

		  	InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, 
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceAdv, discountAdv, quantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(),0,"",plpc);

			if (wEmp != null){

				pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);

				invLine.setWearerEmployment(wEmp);
				invLine.setInventoryQty(invQuantity);

			}
			
			if (invoiceHeader.getInvoiceFrequency().getID() == 112L)
				invLine.setContractCoefficient(coef);

			// the invoiceLineSubType
			invLine.setInvoiceLineSubType(7L);

		  	invLine.setAllCostCenterReportLines(costCenterReportLinesAdvance);
		  	invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvance);

		}

		// Beyond-lifetime lines charge the percentage after depreciation through the discount: 40
		// % gives a discount of 60, so 40 % of the price is billed.
		double discountBL = 100 - plpc.getPercentageAfterDepreciation();
		double priceForCorrectionsBL = priceForCorrections;
		if (isNETPRICEONINVOICE && priceForCorrections != -999.0){
			priceForCorrectionsBL = getNETPrice(priceForCorrectionsBL, discountBL, invoiceHeader.getCustomer().getCurrency().getDecimals());
			discountBL = 0;
		}
		
		// create the PLUS corrections BL
		if (costCenterReportBeyondLines_PLUS != null && costCenterReportBeyondLines_PLUS.size() != 0){
			double quantity = processCostCenterReport(costCenterReportBeyondLines_PLUS, priceForCorrectionsBL, discountBL, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0d;
			if (price != -999.0)
	    		notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceBeyondLines_PLUS, priceForCorrectionsBL, discountBL, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, 
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrectionsBL, discountBL, quantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(),0,"",plpc);

			if (wEmp != null){
				pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
				invLine.setInvoiceLineSubType(1L);
				invLine.setWearerEmployment(wEmp);
			}
			invLine.setInvoiceLineSubType(8L);

			// not subject to the minimum when the minimum invoice amount is weekly
			if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount())
				invLine.setSubjectToMinimum(false);

			invLine.setAllCostCenterReportLines(costCenterReportBeyondLines_PLUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceBeyondLines_PLUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditionsBeyondLine_PLUS);

		}

		// create the MINUS corrections BL
		if (costCenterReportBeyondLines_MINUS != null && costCenterReportBeyondLines_MINUS.size() != 0){
			double quantity = processCostCenterReport(costCenterReportBeyondLines_MINUS, priceForCorrectionsBL, discountBL, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0d;
			if (price != -999.0)
	    		notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceBeyondLines_MINUS, priceForCorrectionsBL, discountBL, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, 
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrectionsBL, discountBL, quantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(),0,"",plpc);

			if (wEmp != null){
				pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
				invLine.setInvoiceLineSubType(1L);
				invLine.setWearerEmployment(wEmp);
			}
			invLine.setInvoiceLineSubType(8L);

			// not subject to the minimum when the minimum invoice amount is weekly
			if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount())
				invLine.setSubjectToMinimum(false);

			invLine.setAllCostCenterReportLines(costCenterReportBeyondLines_MINUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceBeyondLines_MINUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditionsBeyondLine_MINUS);

		}

		// advance lines BL
		if (costCenterReportBeyondLinesAdvance != null && costCenterReportBeyondLinesAdvance.size() != 0){

			double priceAdvBL = price;
			double discountAdvBL = 100 - plpc.getPercentageAfterDepreciation();
			if (isNETPRICEONINVOICE && priceAdvBL != -999.0){
				priceAdvBL = getNETPrice(priceAdvBL, discountAdvBL, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discountAdvBL = 0;
			}

			double quantity = processCostCenterReport(costCenterReportBeyondLinesAdvance, priceAdvBL, discountAdvBL, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0d;
			if (price != -999.0)
			    notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceBeyondLinesAdvance, priceAdvBL, discountAdvBL, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, 
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceAdvBL, discountAdvBL, quantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(),0,"",plpc);

			if (wEmp != null){

				pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);

				invLine.setWearerEmployment(wEmp);

			}

			// the invoiceLineSubType
			invLine.setInvoiceLineSubType(7L);

			invLine.setAllCostCenterReportLines(costCenterReportBeyondLinesAdvance);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceBeyondLinesAdvance);

		}

		// release the lists
		costCenterReportLines_PLUS = null;
		costCenterInvoiceLines_PLUS = null;
		invoiceLineAdditions_PLUS = null;
		costCenterReportBeyondLines_PLUS = null;
		costCenterInvoiceBeyondLines_PLUS = null;
		invoiceLineAdditionsBeyondLine_PLUS = null;

		costCenterReportLines_MINUS = null;
		costCenterInvoiceLines_MINUS = null;
		invoiceLineAdditions_MINUS = null;
		costCenterReportBeyondLines_MINUS  = null;
		costCenterInvoiceBeyondLines_MINUS  = null;
		invoiceLineAdditionsBeyondLine_MINUS  = null;

		costCenterReportLinesAdvance = null;
		costCenterInvoiceLinesAdvance = null;
		costCenterReportBeyondLinesAdvance = null;
		costCenterInvoiceBeyondLinesAdvance = null;
	}

    // Overload for rented and beyond-lifetime corrections, delegating with maxInventory false.
    protected void createCCLinesFromSQItemInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, SQProcessHelper sqHelperSQItems, int year, int week, InvoiceHeader h, WearerEmployment wemp, DistributionPoint dp, ProductListPerCustomer plpc, ArrayList ccRentLines_Plus, ArrayList ccInvoiceRentLines_Plus,
                                                                   ArrayList invoiceRentLineAdditions_PLUS,
                                                                   ArrayList ccRentBeyondLines_PLUS, ArrayList ccInvoiceRentBeyondLines_PLUS, ArrayList invoiceBeyondLineAdditions_PLUS, ArrayList ccRentLines_MINUS, ArrayList ccInvoiceRentLines_MINUS,
                                                                   ArrayList invoiceRentLineAdditions_MINUS,
                                                                   ArrayList ccRentBeyondLines_MINUS, ArrayList ccInvoiceRentBeyondLines_MINUS, ArrayList invoiceBeyondLineAdditions_MINUS,
                                                                   ArrayList sums, ArrayList seqCorrections, ArrayList lstInvoiced, boolean monthlyAnnual) throws ServerArchipelException {
        createCCLinesFromSQItemInCirculationCorrections(proxyPL, logProcessing, sqHelperSQItems, year, week, h, wemp, dp, plpc, ccRentLines_Plus, ccInvoiceRentLines_Plus, invoiceRentLineAdditions_PLUS, ccRentBeyondLines_PLUS, ccInvoiceRentBeyondLines_PLUS, invoiceBeyondLineAdditions_PLUS, ccRentLines_MINUS, ccInvoiceRentLines_MINUS, invoiceRentLineAdditions_MINUS, ccRentBeyondLines_MINUS, ccInvoiceRentBeyondLines_MINUS, invoiceBeyondLineAdditions_MINUS, sums, seqCorrections, lstInvoiced, monthlyAnnual, false);
    }

    protected void createCCLinesFromSQItemInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, SQProcessHelper sqHelperSQItems, int year, int week, InvoiceHeader h, WearerEmployment wemp, DistributionPoint dp, ProductListPerCustomer plpc, ArrayList ccRentLines_Plus, ArrayList ccInvoiceRentLines_Plus,
                                                                   ArrayList invoiceRentLineAdditions_PLUS,
                                                                   ArrayList ccRentBeyondLines_PLUS, ArrayList ccInvoiceRentBeyondLines_PLUS, ArrayList invoiceBeyondLineAdditions_PLUS, ArrayList ccRentLines_MINUS, ArrayList ccInvoiceRentLines_MINUS,
                                                                   ArrayList invoiceRentLineAdditions_MINUS,
                                                                   ArrayList ccRentBeyondLines_MINUS, ArrayList ccInvoiceRentBeyondLines_MINUS, ArrayList invoiceBeyondLineAdditions_MINUS,
                                                                   ArrayList sums, ArrayList seqCorrections, ArrayList lstInvoiced, boolean monthlyAnnual, boolean maxInventory) throws ServerArchipelException {

        // monthlyAnnual only matters for monthly frequencies, where it changes how the previous
        // record is searched.
        monthlyAnnual = monthlyAnnual && h.getInvoiceFrequency().isMonthly();

        // Current and previous records for the week, distribution point, wearer, product, size (-1
        // for '*') and finishing method; without either record the week adds nothing.
        SQItemInCirculation sqItemInCirculation = pdSQItemInCirculation.getCurrentOrPreviousRecord(sqHelperSQItems, year, week,  wemp, wemp.getID(), dp.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), true, checkInvoicedBU ? h.getInvoiceBusinessUnit().getID() : -1, lstInvoiced, false, false, h.getStartDate(), h.getEndDate());

        // If no SQ Item in Circ. in current week, nothing to do
        if (sqItemInCirculation==null) return;

        SQItemInCirculation prevSQItemInCirculation = pdSQItemInCirculation.getCurrentOrPreviousRecord(sqHelperSQItems, year, week , wemp, wemp.getID(), dp.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false, checkInvoicedBU ? h.getInvoiceBusinessUnit().getID() : -1, lstInvoiced, monthlyAnnual, useReferenceSQItems, h.getStartDate(), h.getEndDate());

        if (prevSQItemInCirculation == null) {
            return;
        }
        // Calc. variation week versus Prev. one
        long qtyRentedPerPiece = sqItemInCirculation.getQtyRentedPerPiece() - prevSQItemInCirculation.getQtyRentedPerPiece();
        // Changes against the previous record for rented per piece, beyond lifetime, total
        // inventory and maximum inventory.
        long qtyBeyondLifeTime = sqItemInCirculation.getBeyondLifeTimeCirc() - prevSQItemInCirculation.getBeyondLifeTimeCirc();
        long qtyTotalCircInv = sqItemInCirculation.getTotalCircInv() - prevSQItemInCirculation.getTotalCircInv();
        
        // The unclamped changes are kept for the log line.
        long qtyRentPerPieceSaved = qtyRentedPerPiece;
        long beyondLifeTimeSaved = qtyBeyondLifeTime;
        
        long qtyMaxItem = sqItemInCirculation.getMaxInv() - prevSQItemInCirculation.getMaxInv();
        
        if(!maxInventory) {
            // full rate after depreciation: beyond-lifetime quantity is counted as rented per piece
            if (plpc.getPercentageAfterDepreciation() == 100.0F) {
                // A 100 % percentage after depreciation bills beyond-lifetime pieces as rented
                // ones.
                qtyRentedPerPiece = qtyRentedPerPiece + qtyBeyondLifeTime;
                qtyBeyondLifeTime = 0;
            }
            // Rent period 1 drops decreases: a negative rented change is cleared unless beyond
            // lifetime grew at a percentage above 0, so rented -2 with beyond +2 at 50 % stays -2.
            if (h.getCustomer().getRentPeriod() == 1) {
                if (qtyRentedPerPiece < 0 && (qtyBeyondLifeTime <= 0 || plpc.getPercentageAfterDepreciation() == 0.0F)) {
                    qtyRentedPerPiece = 0;
                }
                if (qtyBeyondLifeTime < 0) {
                    qtyBeyondLifeTime = 0;
                }
                if (qtyTotalCircInv < 0) {
                    qtyTotalCircInv = 0;
                }
            }
        }

        // Current sequence numbers of the rent and beyond-lifetime corrections
        Integer qtyRentedPerPieceSeq_PLUS = (Integer) seqCorrections.get(0);
        Integer qtyBeyondLifeTimeSeq_PLUS = (Integer) seqCorrections.get(1);

        Integer qtyRentedPerPieceSeq_MINUS = (Integer) seqCorrections.get(2);
        Integer qtyBeyondLifeTimeSeq_MINUS = (Integer) seqCorrections.get(3);

        // BNL customers open a new sequence per direction and quantity whenever that quantity
        // changes.
        if (isCustomerBNL) {
            if (qtyRentedPerPiece > 0) {
                qtyRentedPerPieceSeq_PLUS = qtyRentedPerPieceSeq_PLUS + 1;
                seqCorrections.set(0, qtyRentedPerPieceSeq_PLUS);
            }

            if (qtyBeyondLifeTime > 0) {
                qtyBeyondLifeTimeSeq_PLUS = qtyBeyondLifeTimeSeq_PLUS + 1;
                seqCorrections.set(1, qtyBeyondLifeTimeSeq_PLUS);
            }

            if (qtyRentedPerPiece < 0) {
                qtyRentedPerPieceSeq_MINUS = qtyRentedPerPieceSeq_MINUS + 1;
                seqCorrections.set(2, qtyRentedPerPieceSeq_MINUS);
            }

            if (qtyBeyondLifeTime < 0) {
                qtyBeyondLifeTimeSeq_MINUS = qtyBeyondLifeTimeSeq_MINUS + 1;
                seqCorrections.set(3, qtyBeyondLifeTimeSeq_MINUS);
            }
        }

        // Maps sit at sums slots 0, 1, 3 and 4; slots 2 and 5 hold totals.
        HashMap<Integer,Long> qtyRentedPerPiecePerSEQ_PLUS = (HashMap<Integer,Long>) sums.get(0);
        HashMap<Integer,Long> qtyBeyondLifeTimePerSEQ_PLUS = (HashMap<Integer,Long>) sums.get(1);

        HashMap<Integer,Long> qtyRentedPerPiecePerSEQ_MINUS = (HashMap<Integer,Long>) sums.get(3);
        HashMap<Integer,Long> qtyBeyondLifeTimePerSEQ_MINUS = (HashMap<Integer,Long>) sums.get(4);


        Long sumQtyRentedPerPiecePerSEQ_PLUS = (qtyRentedPerPiecePerSEQ_PLUS.get(qtyRentedPerPieceSeq_PLUS));
        Long sumQtyBeyondLifeTimePerSEQ_PLUS = (qtyBeyondLifeTimePerSEQ_PLUS.get(qtyBeyondLifeTimeSeq_PLUS));

        Long sumQtyRentedPerPiecePerSEQ_MINUS = (qtyRentedPerPiecePerSEQ_MINUS.get(qtyRentedPerPieceSeq_MINUS));
        Long sumQtyBeyondLifeTimePerSEQ_MINUS = (qtyBeyondLifeTimePerSEQ_MINUS.get(qtyBeyondLifeTimeSeq_MINUS));

        // Changes are added to the sum of the current sequence; maximum inventory books its change
        // on the rented maps only.
        if(!maxInventory) {
            if(qtyRentedPerPiece > 0) {
                if (sumQtyRentedPerPiecePerSEQ_PLUS == null) {
                    sumQtyRentedPerPiecePerSEQ_PLUS = 0L;
                }
                sumQtyRentedPerPiecePerSEQ_PLUS = sumQtyRentedPerPiecePerSEQ_PLUS + qtyRentedPerPiece;
                qtyRentedPerPiecePerSEQ_PLUS.put(qtyRentedPerPieceSeq_PLUS, sumQtyRentedPerPiecePerSEQ_PLUS);
            }

            if(qtyBeyondLifeTime > 0) {
                if (sumQtyBeyondLifeTimePerSEQ_PLUS == null) {
                    sumQtyBeyondLifeTimePerSEQ_PLUS = 0L;
                }
                sumQtyBeyondLifeTimePerSEQ_PLUS = sumQtyBeyondLifeTimePerSEQ_PLUS + qtyBeyondLifeTime;
                qtyBeyondLifeTimePerSEQ_PLUS.put(qtyBeyondLifeTimeSeq_PLUS, sumQtyBeyondLifeTimePerSEQ_PLUS);
            }

            if(qtyRentedPerPiece < 0) {
                if (sumQtyRentedPerPiecePerSEQ_MINUS == null) {
                    sumQtyRentedPerPiecePerSEQ_MINUS = 0L;
                }
                sumQtyRentedPerPiecePerSEQ_MINUS = sumQtyRentedPerPiecePerSEQ_MINUS + qtyRentedPerPiece;
                qtyRentedPerPiecePerSEQ_MINUS.put(qtyRentedPerPieceSeq_MINUS, sumQtyRentedPerPiecePerSEQ_MINUS);
            }

            if(qtyBeyondLifeTime < 0) {
                if (sumQtyBeyondLifeTimePerSEQ_MINUS == null) {
                    sumQtyBeyondLifeTimePerSEQ_MINUS = 0L;
                }
                sumQtyBeyondLifeTimePerSEQ_MINUS = sumQtyBeyondLifeTimePerSEQ_MINUS + qtyBeyondLifeTime;
                qtyBeyondLifeTimePerSEQ_MINUS.put(qtyBeyondLifeTimeSeq_MINUS, sumQtyBeyondLifeTimePerSEQ_MINUS);
            }
        }else{
            if(qtyMaxItem > 0) {
                if (sumQtyRentedPerPiecePerSEQ_PLUS == null) {
                    sumQtyRentedPerPiecePerSEQ_PLUS = 0L;
                }
                sumQtyRentedPerPiecePerSEQ_PLUS = sumQtyRentedPerPiecePerSEQ_PLUS + qtyMaxItem;
                qtyRentedPerPiecePerSEQ_PLUS.put(qtyRentedPerPieceSeq_PLUS, sumQtyRentedPerPiecePerSEQ_PLUS);
            }

            if(qtyMaxItem < 0) {
                if (sumQtyRentedPerPiecePerSEQ_MINUS == null) {
                    sumQtyRentedPerPiecePerSEQ_MINUS = 0L;
                }
                sumQtyRentedPerPiecePerSEQ_MINUS = sumQtyRentedPerPiecePerSEQ_MINUS + qtyMaxItem;
                qtyRentedPerPiecePerSEQ_MINUS.put(qtyRentedPerPieceSeq_MINUS, sumQtyRentedPerPiecePerSEQ_MINUS);
            }
        }

        if(qtyTotalCircInv > 0) {
            Long totalQTY = (Long) sums.get(2);
            if (totalQTY == null) {
                totalQTY = 0L;
            }
            totalQTY = totalQTY + qtyTotalCircInv;
        }
        if(qtyTotalCircInv < 0) {
            Long totalQTY = (Long) sums.get(5);
            if (totalQTY == null) {
                totalQTY = 0L;
            }
            totalQTY = totalQTY + qtyTotalCircInv;
        }

        // nothing accumulated for any sequence
        if (sumQtyRentedPerPiecePerSEQ_PLUS == null && sumQtyBeyondLifeTimePerSEQ_PLUS == null && sumQtyRentedPerPiecePerSEQ_MINUS == null && sumQtyBeyondLifeTimePerSEQ_MINUS == null) return;

        // The early return just above leaves the week out when none of the four maps holds a sum
        // for its current sequence.
        showDebugMessage(proxyPL, logProcessing, 4, "Corrections: dip=" + dp.getID() + ", wEmp=" + wemp.getID() + (isCustomerBNL?", seqRENTED="+(qtyRentPerPieceSaved>0 ? qtyRentedPerPieceSeq_PLUS: qtyRentedPerPieceSeq_MINUS)+", seqBEYOND="+(beyondLifeTimeSaved>0 ? qtyBeyondLifeTimeSeq_PLUS: qtyBeyondLifeTimeSeq_MINUS):"")+", VARRENTED("+(qtyRentPerPieceSaved>0?"+":qtyRentPerPieceSaved<0?"-":"")+")="+qtyRentPerPieceSaved+", VARBEYOND("+((beyondLifeTimeSaved>0?"+":beyondLifeTimeSaved<0?"-":"")+")="+beyondLifeTimeSaved)+", YEAR=" + year + ", WEEK=" + week);

        long qtyRentPerPieceForAllSeqs_PLUS = 0;
        long beyondLifeTimeForAllSeqs_PLUS = 0;

        long qtyRentPerPieceForAllSeqs_MINUS = 0;
        long beyondLifeTimeForAllSeqs_MINUS = 0;

        // The -1 placeholder becomes null so additions are not linked to a wearer.
        if (wemp.getID() == -1) wemp = null;

        // Totals across all sequences, written as running totals like the mats and sets
        // corrections.
        if (qtyRentedPerPiecePerSEQ_PLUS.values() != null && qtyRentedPerPiecePerSEQ_PLUS.values().size() > 0) {
            for (Iterator<Long> it = qtyRentedPerPiecePerSEQ_PLUS.values().iterator(); it.hasNext(); ) {
                qtyRentPerPieceForAllSeqs_PLUS += (it.next());
            }
        }
        if (qtyBeyondLifeTimePerSEQ_PLUS.values() != null && qtyBeyondLifeTimePerSEQ_PLUS.values().size() > 0) {
            for (Iterator<Long> it = qtyBeyondLifeTimePerSEQ_PLUS.values().iterator(); it.hasNext(); ) {
                beyondLifeTimeForAllSeqs_PLUS += (it.next());
            }
        }

        if (qtyRentedPerPiecePerSEQ_MINUS.values() != null && qtyRentedPerPiecePerSEQ_MINUS.values().size() > 0) {
            for (Iterator<Long> it = qtyRentedPerPiecePerSEQ_MINUS.values().iterator(); it.hasNext(); ) {
                qtyRentPerPieceForAllSeqs_MINUS += (it.next());
            }
        }
        if (qtyBeyondLifeTimePerSEQ_MINUS.values() != null && qtyBeyondLifeTimePerSEQ_MINUS.values().size() > 0) {
            for (Iterator<Long> it = qtyBeyondLifeTimePerSEQ_MINUS.values().iterator(); it.hasNext(); ) {
                beyondLifeTimeForAllSeqs_MINUS += (it.next());
            }
        }

        if ((qtyRentedPerPiecePerSEQ_PLUS.values() != null && qtyRentedPerPiecePerSEQ_PLUS.values().size() != 0) || (qtyBeyondLifeTimePerSEQ_PLUS.values() != null && qtyBeyondLifeTimePerSEQ_PLUS.values().size() != 0) || (qtyRentedPerPiecePerSEQ_MINUS.values() != null && qtyRentedPerPiecePerSEQ_MINUS.values().size() != 0) || (qtyBeyondLifeTimePerSEQ_MINUS.values() != null && qtyBeyondLifeTimePerSEQ_MINUS.values().size() != 0)) {
            if ((qtyRentedPerPiecePerSEQ_PLUS.values() != null && qtyRentedPerPiecePerSEQ_PLUS.values().size() > 0) || (qtyBeyondLifeTimePerSEQ_PLUS.values() != null && qtyBeyondLifeTimePerSEQ_PLUS.values().size() > 0)) {
                // Maximum inventory passes a percentage of 0 to the split.
                createCCLinesFromSQItemInCirculation(qtyRentPerPieceForAllSeqs_PLUS, beyondLifeTimeForAllSeqs_PLUS, dp.getCostCenter(), ccRentLines_Plus, ccInvoiceRentLines_Plus, ccRentBeyondLines_PLUS, ccInvoiceRentBeyondLines_PLUS, year, week, !maxInventory ? plpc.getPercentageAfterDepreciation(): 0);

                // Additions: at 100 % or 0 % only the rented map is written, otherwise both the
                // rented and beyond-lifetime maps.
                if (plpc.getPercentageAfterDepreciation() == 100.0F) {
                    insertOrUpdateInvoiceLineAddition(invoiceRentLineAdditions_PLUS, wemp, year, week, qtyRentedPerPiecePerSEQ_PLUS);
                } else {
                    if (plpc.getPercentageAfterDepreciation() == 0.0F) {

                        if(qtyRentedPerPiecePerSEQ_PLUS.values() !=null) {
                            insertOrUpdateInvoiceLineAddition(invoiceRentLineAdditions_PLUS, wemp, year, week, qtyRentedPerPiecePerSEQ_PLUS);
                        }
                    } else {
                        if(qtyRentedPerPiecePerSEQ_PLUS.values() !=null){
                            insertOrUpdateInvoiceLineAddition(invoiceRentLineAdditions_PLUS, wemp, year, week, qtyRentedPerPiecePerSEQ_PLUS);
                        }
                        if (qtyBeyondLifeTimePerSEQ_PLUS !=null) {
                            insertOrUpdateInvoiceLineAddition(invoiceBeyondLineAdditions_PLUS, wemp, year, week, qtyBeyondLifeTimePerSEQ_PLUS);
                        }
                    }
                }
            }

            if ((qtyRentedPerPiecePerSEQ_MINUS.values() != null && qtyRentedPerPiecePerSEQ_MINUS.values().size() > 0) || (qtyBeyondLifeTimePerSEQ_MINUS.values() != null && qtyBeyondLifeTimePerSEQ_MINUS.values().size() > 0)) {
                createCCLinesFromSQItemInCirculation(qtyRentPerPieceForAllSeqs_MINUS, beyondLifeTimeForAllSeqs_MINUS, dp.getCostCenter(), ccRentLines_MINUS, ccInvoiceRentLines_MINUS, ccRentBeyondLines_MINUS, ccInvoiceRentBeyondLines_MINUS, year, week, !maxInventory ? plpc.getPercentageAfterDepreciation(): 0);

                if (plpc.getPercentageAfterDepreciation() == 100.0F) {
                    insertOrUpdateInvoiceLineAddition(invoiceRentLineAdditions_MINUS, wemp, year, week, qtyRentedPerPiecePerSEQ_MINUS);
                } else {
                    if (plpc.getPercentageAfterDepreciation() == 0.0F) {
                        if(qtyRentedPerPiecePerSEQ_MINUS.values() !=null) {
                            insertOrUpdateInvoiceLineAddition(invoiceRentLineAdditions_MINUS, wemp, year, week, qtyRentedPerPiecePerSEQ_MINUS);
                        }
                    } else {
                        if(qtyRentedPerPiecePerSEQ_MINUS.values() !=null){
                            insertOrUpdateInvoiceLineAddition(invoiceRentLineAdditions_MINUS, wemp, year, week, qtyRentedPerPiecePerSEQ_MINUS);
                        }
                        if (qtyBeyondLifeTimePerSEQ_MINUS !=null) {
                            insertOrUpdateInvoiceLineAddition(invoiceBeyondLineAdditions_MINUS, wemp, year, week, qtyBeyondLifeTimePerSEQ_MINUS);
                        }
                    }
                }
            }
        }
    }

	// Sets the last year/week fields for the requested status quo types: 7 for mats, 2 for sets
	// and 1 for items, searching the invoice business unit when checkInvoicedBU is set and passing
	// -1 otherwise. With usePrevSQ, a type without status quo in the period falls back to the
	// latest one before startDate.
	protected void determineLastRunSQDates(ProxyCallbackProgressListener proxyPL, 
            ScheduledProcessLogFile logProcessing, 
            BusinessUnit invoiceBU, 
            Date startDate,
            Date endDate,
            boolean detMats,
            boolean detSets,
            boolean detItems,
            boolean usePrevSQ) throws ServerArchipelException{
	    
		// status quo subtypes: 0 regular, 1 reference, 2 combined
		ArrayList<Integer> sqSubTypesReferenceOrCombined = new ArrayList<Integer>();
		sqSubTypesReferenceOrCombined.add(Integer.valueOf(1));
		sqSubTypesReferenceOrCombined.add(Integer.valueOf(2));
		
		ArrayList<Integer> sqSubTypesRegularOrCombined = new ArrayList<Integer>();
		sqSubTypesRegularOrCombined.add(Integer.valueOf(0));
		sqSubTypesRegularOrCombined.add(Integer.valueOf(2));
		
		// All six fields are reset first, so a type not requested or not found reads as 0/0.
		lastYearSQMats=0;
		lastWeekSQMats=0;
		lastYearSQSets=0;
		lastWeekSQSets=0;
		lastYearSQItemsInCirculation=0;
		lastWeekSQItemsInCirculation=0;
	    
	    if (detMats){	
			// Mats honour useReferenceSQMats for the subtype list.
			StatusQuoHeader lastStatusQuoHeaderMats= pdStatusQuoHeader.getLastSQForSQType(7, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate,useReferenceSQMats ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined);
			if (lastStatusQuoHeaderMats!=null){
				lastYearSQMats = lastStatusQuoHeaderMats.getYear();
				lastWeekSQMats = lastStatusQuoHeaderMats.getWeek();
				showDebugMessage(proxyPL,logProcessing, 2,"Last "+(useReferenceSQMats ? "Reference" : "Regular")+"/Combined SQ Mats in period "+startDate+"..."+endDate+" was found on year/week "+lastYearSQMats+"/"+lastWeekSQMats);
			}else{
				showDebugMessage(proxyPL,logProcessing, 2,"No "+(useReferenceSQMats ? "Reference" : "Regular")+"/Combined SQ Mats found in period "+startDate+"..."+endDate+" !");
				if (usePrevSQ){
					lastStatusQuoHeaderMats= pdStatusQuoHeader.getLastSQForSQType(7, checkInvoicedBU ? invoiceBU.getID() : -1, ABSUtil.getABSMinDate(), startDate,useReferenceSQMats ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined);
					if (lastStatusQuoHeaderMats!=null){
						lastYearSQMats = lastStatusQuoHeaderMats.getYear();
						lastWeekSQMats = lastStatusQuoHeaderMats.getWeek();
						showDebugMessage(proxyPL,logProcessing, 2,"Use previous SQ Mats ");
						showDebugMessage(proxyPL,logProcessing, 2,"Last "+(useReferenceSQMats ? "Reference" : "Regular")+"/Combined SQ Mats was found on year/week "+lastYearSQMats+"/"+lastWeekSQMats);
					}
				}
			}
		}
		
		if (detSets){
			// Sets are searched without a subtype filter (null).
			StatusQuoHeader lastStatusQuoHeaderSets = pdStatusQuoHeader.getLastSQForSQType(2, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate,null);
			if (lastStatusQuoHeaderSets!=null){
				lastYearSQSets = lastStatusQuoHeaderSets.getYear();
				lastWeekSQSets = lastStatusQuoHeaderSets.getWeek();
				showDebugMessage(proxyPL,logProcessing, 2,"Last SQ Sets in period "+startDate+"..."+endDate+" was found on year/week "+lastYearSQSets+"/"+lastWeekSQSets);
			}else{
				showDebugMessage(proxyPL,logProcessing, 2,"No SQ Sets found in period "+startDate+"..."+endDate+" !");
				if (usePrevSQ){
					lastStatusQuoHeaderSets= pdStatusQuoHeader.getLastSQForSQType(2, checkInvoicedBU ? invoiceBU.getID() : -1, ABSUtil.getABSMinDate(), startDate,null);
					if (lastStatusQuoHeaderSets!=null){
						lastYearSQSets = lastStatusQuoHeaderSets.getYear();
						lastWeekSQSets = lastStatusQuoHeaderSets.getWeek();
						showDebugMessage(proxyPL,logProcessing, 2,"Use previous SQ Sets ");
						showDebugMessage(proxyPL,logProcessing, 2,"Last SQ Sets was found on year/week "+lastYearSQSets+"/"+lastWeekSQSets);
					}
				}
			}
		}
		if (detItems){
			// Items honour useReferenceSQItems for the subtype list.
			StatusQuoHeader lastStatusQuoHeaderItemsInCirc = pdStatusQuoHeader.getLastSQForSQType(1,checkInvoicedBU ? invoiceBU.getID() : -1,startDate,endDate,useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined);
			if (lastStatusQuoHeaderItemsInCirc!=null){
				lastYearSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getYear();
				lastWeekSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getWeek();
				showDebugMessage(proxyPL,logProcessing, 2,"Last "+(useReferenceSQItems ? "Reference" : "Regular")+"/Combined SQ Pieces In Circulation in period "+startDate+"..."+endDate+" was found on year/week "+lastYearSQItemsInCirculation+"/"+lastWeekSQItemsInCirculation);
			}else{
				showDebugMessage(proxyPL,logProcessing, 2,"No "+(useReferenceSQItems ? "Reference" : "Regular")+"/Combined SQ Pieces In Circulation found in period "+startDate+"..."+endDate+" !");
				if (usePrevSQ){	
					lastStatusQuoHeaderItemsInCirc = pdStatusQuoHeader.getLastSQForSQType(1,checkInvoicedBU ?  invoiceBU.getID() : -1,ABSUtil.getABSMinDate(),startDate,useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined);
					if (lastStatusQuoHeaderItemsInCirc!=null){
						lastYearSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getYear();
						lastWeekSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getWeek();
						showDebugMessage(proxyPL,logProcessing, 2,"Use previous SQ Pieces In Circulation ");
						showDebugMessage(proxyPL,logProcessing, 2,"Last "+(useReferenceSQItems ? "Reference" : "Regular")+"/Combined SQ Pieces In Circulation was found on year/week "+lastYearSQItemsInCirculation+"/"+lastWeekSQItemsInCirculation);
					}
				}
			}
		}    		
    }
	
	   // Credits, on this invoice, the rent lines of invoices generated in advance for the
	   // previous invoice's next period, and stores the previous generated invoice in previousIH
	   // for the correction steps that follow.
	   protected void addCorrectionRENTInvoiceLines(ProxyCallbackProgressListener proxyPL,
               ScheduledProcessLogFile logProcessing,
               InvoiceHeader invoiceHeader,
               ArrayList custActivities) throws ServerArchipelException{

           // Per-activity invoicing restricts both invoice lookups to the customer activities.
           boolean isInvoicedPerActivity = custActivities!=null && custActivities.size()>0;
           
           //get previous generated invoice
           previousIH = pdInvoiceHeader.getPreviousGeneratedInvoice(
                   invoiceHeader.getCustomer().getID(),
                   -1,
                   null,false,
                   checkInvoicedBU ? session.getCurrentBusinessUnit().getID() : -1,
                   isInvoicedPerActivity ? custActivities : null);
           
           //get the invoices generated in advance for the next period of the previous invoice
           ArrayList invoiceHeaders = pdInvoiceHeader.getGeneratedInvoicesInAdvance(
                   invoiceHeader.getCustomer().getID(),
                   session.getCurrentBusinessUnit().getID(),
                   previousIH.getNextPeriodStartDate(),
                   previousIH.getNextPeriodEndDate(),
                   isInvoicedPerActivity ? custActivities : null);
           
           //credit all previous generated invoices if any waiting in advance
           if (invoiceHeaders==null || invoiceHeaders.size()==0){
               // Nothing was generated in advance for that period, so no credit lines are made.
               return;
           }
           
           // Only for the log: the numbers of the invoices being corrected, each prefixed with
           // '/'.
           StringBuilder builder = new StringBuilder();
           String strInvMsg = "Correcting invoices: ";
           ABSUtil.concatenateStringsToStringBuilder(builder,new String[]{strInvMsg});

           Iterator itHeader = invoiceHeaders.iterator();
           while (itHeader.hasNext()){
               InvoiceHeader invoiceHeaderToCredit = (InvoiceHeader) itHeader.next();
               ABSUtil.concatenateStringsToStringBuilder(builder,new String[]{"/"+invoiceHeaderToCredit.getInvoiceNumber()});
               
           }

           strInvMsg = builder.toString();

           showDebugMessage(proxyPL,logProcessing, 6,strInvMsg);
           
           
           itHeader = invoiceHeaders.iterator();
           while (itHeader.hasNext()){
               InvoiceHeader invoiceHeaderToCredit = (InvoiceHeader) itHeader.next();
              
               // get the rent invoice lines of the invoice to credit
               SelectionCriteria sc1 = new SelectionCriteria();

               // Selection of the lines to credit: type 1 lines of the invoice with subtype 7, or
               // subtype 8 when the invoice type is 6.
               sc1.addCondition("invoiceHeader",
                               1,
                               Long.valueOf(invoiceHeaderToCredit.getID()), 
                               9);
               
               sc1.addCondition("invoiceLineType_id",
                               1,
                               Long.valueOf(1L), 
                               9);
               
               if (invoiceHeaderToCredit.getInvoiceType()!=6){
                   sc1.addCondition("invoiceLineSubType",
                                   1,
                                   Long.valueOf(7L), 
                                   9);
               }else{
                   sc1.addCondition("invoiceLineSubType",
                                   1,
                                   Long.valueOf(8L), 
                   9);
               }

               ArrayList invoiceLines = pdInvoiceLine.getCollectionSimple(sc1);
               
               if (invoiceLines != null && invoiceLines.size()!=0){
                   
                   Iterator itInvLines = invoiceLines.iterator();
                   while (itInvLines.hasNext()){

                       // Each line gets its type, cost center invoice and report lines and
                       // additions loaded, is set to subtype 8 and moved to this invoice before
                       // being turned into a credit line.
                       InvoiceLine invLine = (InvoiceLine) itInvLines.next();
                       
                       //load the invoice line
                       pdInvoiceLine.loadInfo(invLine);
                       //load the invoicelineType
                       pdInvoiceLineType.loadInfo(invLine.getInvoiceLineType());
                       //load CCIL
                       invLine.setAllCostCenterInvoiceLines(pdInvoiceLine.getCostCenterInvoiceLines(invLine.getID()));
                       //load CCRL
                       invLine.setAllCostCenterReportLines(pdInvoiceLine.getCostCenterReportLines(invLine.getID()));
                       //load InvoiceLineAdditions
                       invLine.setAllInvoiceLineAdditions(pdInvoiceLine.getInvoiceLinesAddition(invLine.getID()));
                       //move the line to subtype 8 and to the new invoice
                       invLine.setInvoiceLineSubType(8L);
                       invLine.setInvoiceHeader(invoiceHeader);
                   }
                   
                   //with BDE, when the previous invoice ended late in the week in which this invoice starts,
                   //the credit lines of the previous invoice's next period start week are skipped
                  boolean extraCheckForBDE = hasBDE &&
                                              previousIH != null &&
                                              previousIH.getNextPeriodStartDate()!=null && 
                                              invoiceHeader.getNextPeriodStartDate()==null && 
                                              ABSUtil.getABSDayOfWeek(previousIH.getEndDate())>=ABSUtil.fromJavaToABSDayOfWeek(5) &&
                                              ABSUtil.getWeekNumber(invoiceHeader.getStartDate())==ABSUtil.getWeekNumber(previousIH.getEndDate());
                  // The week to skip stays 0 when the BDE check does not apply.
                  int weekToSkip = 0;
                  if (extraCheckForBDE){
                      weekToSkip = ABSUtil.getWeekNumber(previousIH.getNextPeriodStartDate());
                  }
                  ArrayList correctedInvoiceLines = InvoiceHeader.makeCreditInvoiceLines(invoiceLines,true,extraCheckForBDE,weekToSkip);
                  //add the credit lines to the invoice
                  if (invoiceHeader.getInvoiceLines()!=null){
                      // Credit lines go onto this invoice's line list, creating the list when it
                      // is missing.
                      invoiceHeader.getInvoiceLines().addAll(correctedInvoiceLines);
                  }else{
                      invoiceHeader.setInvoiceLines(correctedInvoiceLines);
                  }
               }
           }
       }

	// RQA path: bills the next period in advance, then either the gap before the next period or
	// corrections of the previous in-advance invoice, all through createRENTInvoiceLinesFromRQA
	// with different periods and origins.
	protected void createRENTInAdvanceInvoiceLinesFromRQA(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,InvoiceHeader _ih,
			  ProductListPerCustomer plpc, ArrayList allDatesInInvoicePeriod,HashMap allInvoiceCorrectionTypesCodePerID,
    		  Date startDate,
    		  Date standardStartDate) throws ServerArchipelException{
		showDebugMessage(proxyPL, logProcessing,3,
				"Create RENT in Advance line From RQA between "+_ih.getNextPeriodStartDate()+" and "+_ih.getNextPeriodEndDate());
		// The frequency and the plant's invoice frequency settings are loaded for the frequency
		// numbers and the correction date used below.
		pdInvoiceFrequency.loadInfo(_ih.getInvoiceFrequency());
		PlantInvoiceFrequency plantInvoiceFrequency=new PlantInvoiceFrequency();
		plantInvoiceFrequency.setPlant(session.getCurrentBusinessUnit().getPlant());
		plantInvoiceFrequency.setInvoiceFrequency(new InvoiceFrequency(_ih.getInvoiceFrequency().getID()));
		plantInvoiceFrequency.setDocumentType(1); // the plant's invoice setting, not the statement one
		pdPlantInvoiceFrequency.load(plantInvoiceFrequency);
		ArrayList allDipForCustAndPLPC = pdDistributionPoint.getAllDistrPointsForPLPC(plpc);
		// First generate those for the invoice period and then the corrections!
		// If plpc.DateInactive < NextPeriodStartDate then no in advance line is generated
		if (ABSUtil.compareSQLDates(plpc.getDateInactive(), _ih.getNextPeriodStartDate())<0){
			// A PLPC inactive before the next period start gets no advance line; the gap and
			// corrections below still run.
			showDebugMessage(proxyPL, logProcessing,3,"in Advance line is not generated because ");
			showDebugMessage(proxyPL, logProcessing,3,"Plpc.DateInactive = "+plpc.getDateInactive()+" and "+
					"InvoiceHeader.NextPeriodStartDate = "+_ih.getNextPeriodStartDate());
		}else{
			// Advance lines for the next period, with origin 0.
			createRENTInvoiceLinesFromRQA(proxyPL,logProcessing,_ih,plpc,allDatesInInvoicePeriod
					,_ih.getNextPeriodStartDate(),_ih.getNextPeriodEndDate(),allDipForCustAndPLPC,false,null,
					allInvoiceCorrectionTypesCodePerID,
					true,0,false,false, standardStartDate);
		}
		ArrayList allDatesInArrearPeriod = new ArrayList();
		// Without invoices to correct, only the gap from startDate to the day before the next
		// period is billed, with origin 2, and the method returns.
		if (previousIHsInAdvanceToCorrect == null || previousIHsInAdvanceToCorrect.size() < 0){
			// Initialize
			boolean isGAP=false;
			boolean isGAPCorrectionDate=false;
			Date firstDayOfGapPeriod=startDate;
			Date lastDayOfGapPeriod=ABSUtil.getDatePlusDays(_ih.getNextPeriodStartDate(), -1);
			Date standardStartDateForGap = null;
			// Monthly (or frequency number 40 for both invoice and price): the gap starts after
			// the plant correction date when it would start on or before it, and the standard
			// start is derived from the gap's last day.
			if (_ih.getInvoiceFrequency().getInvoiceFrequencyNumber()==InvoiceFrequency.MONTHLY ||
				(_ih.getInvoiceFrequency().getInvoiceFrequencyNumber()==40 &&
					_ih.getInvoiceFrequency().getPriceFrequencyNumber()==40)){
				if (ABSUtil.compareSQLDates(firstDayOfGapPeriod, plantInvoiceFrequency.getCorrectionDate())<=0){
					firstDayOfGapPeriod=ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(),1);
				}
				standardStartDateForGap = _ih.getInvoiceFrequency().
						getNextDateForFrequency(lastDayOfGapPeriod,-1);
			}
			// A correction date inside the gap (not the maximum date) moves the gap start to the
			// next day, unless it is the gap's last day, and marks the gap as a correction-date
			// gap.
			if ((plantInvoiceFrequency.getCorrectionDate()!=null) && (ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSUtil.getABSMaxDate())!=0)){
	    		isGAPCorrectionDate=ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), lastDayOfGapPeriod)<=0 &&
	    		ABSUtil.compareSQLDates(firstDayOfGapPeriod, plantInvoiceFrequency.getCorrectionDate())<=0;
				if (isGAPCorrectionDate && ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), lastDayOfGapPeriod)!=0){
	    			firstDayOfGapPeriod=ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(),1);
				}
	    	}
			// Process RQA for the gap before the next period
			isGAP=ABSUtil.compareSQLDates(firstDayOfGapPeriod, lastDayOfGapPeriod)<0;
    		// A gap needs its first day strictly before its last day, so a one-day gap is not
    		// billed.
    		if (isGAP){
    			showDebugMessage(proxyPL, logProcessing,3,
      				"There is a GAP period between "+firstDayOfGapPeriod+" and "+lastDayOfGapPeriod);
    			allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(firstDayOfGapPeriod,
    					lastDayOfGapPeriod);
    			createRENTInvoiceLinesFromRQA(proxyPL,logProcessing,_ih,plpc,allDatesInArrearPeriod
    					,firstDayOfGapPeriod,lastDayOfGapPeriod,allDipForCustAndPLPC,false,null,
    					allInvoiceCorrectionTypesCodePerID,
    					true,2, false, isGAPCorrectionDate,
    					standardStartDateForGap == null?standardStartDate:standardStartDateForGap);
    		}
			return;
		}
		// This local previousIH shadows the field; it is the first invoice to correct.
		InvoiceHeader previousIH=null;
		Iterator it=previousIHsInAdvanceToCorrect.iterator();
		if (it.hasNext()){
			// Create Corrections for the previous invoice
			previousIH=(InvoiceHeader) it.next();

			// Initialize
			boolean isGAP=false;
			boolean isGAPCorrectionDate=false;
			// Gap from the day after that invoice's next period end to the day before this
			// invoice's next period.
			Date firstDayOfGapPeriod=ABSUtil.getDatePlusDays(previousIH.getNextPeriodEndDate(),1);
			Date lastDayOfGapPeriod=ABSUtil.getDatePlusDays(_ih.getNextPeriodStartDate(), -1);
			Date standardStartDateForGap = null;
			// If Correction Date is after NextPeriodEndDate and lower than InvoiceHeader.NextPeriodStartDate
			// we have to process RQA
			if (plantInvoiceFrequency.getCorrectionDate()!=null &&
				ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSUtil.getABSMaxDate())!=0){
				isGAPCorrectionDate = ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfGapPeriod)<0 &&
						ABSUtil.compareSQLDates(firstDayOfGapPeriod,plantInvoiceFrequency.getCorrectionDate())<=0;
				if (isGAPCorrectionDate){
					// Adjust Start Date! 
					firstDayOfGapPeriod=ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(),1);
				}
			}
			// Monthly: a gap exists when its start lies before this next period; otherwise it
			// exists when this invoice period differs from the corrected invoice's next period.
			// Gap lines get origin 3.
			if (_ih.getInvoiceFrequency().getInvoiceFrequencyNumber()==InvoiceFrequency.MONTHLY ||
				(_ih.getInvoiceFrequency().getInvoiceFrequencyNumber()==40 &&
					_ih.getInvoiceFrequency().getPriceFrequencyNumber()==40)){
				// Check first if according above logic we don't have to actually process an RQA for the current month
				isGAP = ABSUtil.compareSQLDates(firstDayOfGapPeriod,_ih.getNextPeriodStartDate())<0;
				standardStartDateForGap = _ih.getInvoiceFrequency().
						getNextDateForFrequency(lastDayOfGapPeriod,-1);
			}else{
				isGAP=ABSUtil.compareSQLDates(_ih.getStartDate(), previousIH.getNextPeriodStartDate())!=0 ||
				ABSUtil.compareSQLDates(_ih.getEndDate(), previousIH.getNextPeriodEndDate())!=0;
			}
			if (isGAP){
    			showDebugMessage(proxyPL, logProcessing,3,
      				"There is a GAP period between "+firstDayOfGapPeriod+" and "+lastDayOfGapPeriod);
    			allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(firstDayOfGapPeriod,
    					lastDayOfGapPeriod);
    			createRENTInvoiceLinesFromRQA(proxyPL,logProcessing,_ih,plpc,allDatesInArrearPeriod
    					,firstDayOfGapPeriod,lastDayOfGapPeriod,allDipForCustAndPLPC,false,null,
    					allInvoiceCorrectionTypesCodePerID,
    					true,3, false, isGAPCorrectionDate,
    					standardStartDateForGap == null?standardStartDate:standardStartDateForGap);
    		}

			// Check cost center inventory to see if the corresponding CostCenterHistoricalInventoryData records are locked!
			SelectionCriteria sc1;
			sc1=new SelectionCriteria();
			// Status 2 of the corrected invoice's historical inventory data blocks corrections and
			// is reported as an error.
			if (previousIH.getCostCenterHistInvDataStatus()==2){
				// No corrections! 
				showErrorMessage(proxyPL, logProcessing,res.getString("Customer1")+" "+_ih.getDebtor().getNumber()+" "+
						res.getString("msgNo_corrections1")+previousIH.getInvoiceNumber()+" "+res.getString("msgNo_corrections2"));
			}else{
				// Correct the rent in advance of the previous invoice
				sc1.addCondition("invoiceHeader", 1, previousIH.getID(), 9);
				sc1.addCondition("product", 1, plpc.getProduct().getID(), 9);
				sc1.addCondition("sizedefinition", 1, plpc.getSizeDefinition().getID(), 9);
				sc1.addCondition("finishingMethod", 1, plpc.getFinishingMethod().getID(), 9);
				// The origin depends on the invoice type of the previous invoice
				if (previousIH.getInvoiceType()==6)
					sc1.addCondition("origin", 1, 1, 9);
				else
					sc1.addCondition("origin", 1, 0, 9);
				// Create lines for previous invoice
				createRENTInAdvanceCorrectionInvoiceLinesFromRQA(proxyPL, logProcessing, sc1, _ih, plpc, previousIH,
						allInvoiceCorrectionTypesCodePerID, allDipForCustAndPLPC, false, standardStartDate);
			}

			// Monthly with the same frequency as the corrected invoice: the old cost center
			// history is searched with origin 2, then 3, then 1, and indexed per distribution
			// point, the last record per point winning.
			if ((_ih.getInvoiceFrequency().getInvoiceFrequencyNumber()==InvoiceFrequency.MONTHLY ||
				(_ih.getInvoiceFrequency().getInvoiceFrequencyNumber()==40 &&
					_ih.getInvoiceFrequency().getPriceFrequencyNumber()==40))
					&& previousIH.getInvoiceFrequency().getID()==_ih.getInvoiceFrequency().getID()){
				sc1.removeCondition("origin", 1, 0, 9);
				sc1.addCondition("origin", 1, 2, 9);
				ArrayList allOldCCHID=pdCostCenterHistInvData.getCollection(sc1);
				Iterator it2 = allOldCCHID.iterator();
				if (!it2.hasNext()){
					// Nothing found with origin 2, try origin 3
					sc1.removeCondition("origin", 1, 2, 9);
					sc1.addCondition("origin", 1, 3, 9);
					allOldCCHID=pdCostCenterHistInvData.getCollection(sc1);
					it2 = allOldCCHID.iterator();
				}
				if (!it2.hasNext()){
					// Nothing found with origin 3, try origin 1
					sc1.removeCondition("origin", 1, 3, 9);
					sc1.addCondition("origin", 1, 1, 9);
					allOldCCHID=pdCostCenterHistInvData.getCollection(sc1);
					it2 = allOldCCHID.iterator();
				}
				Hashtable allCCHIDperDipHT=new Hashtable();
				while (it2.hasNext()){
					CostCenterHistInvData oldCCHID=(CostCenterHistInvData) it2.next();
					allCCHIDperDipHT.put(oldCCHID.getDistributionPoint(), oldCCHID);
				}

	    		// Initialize
	    		Date lastDayOfMonthPrevious=ABSUtil.getDatePlusDays(previousIH.getNextPeriodStartDate(), -1);
	    		Date firstDayOfCorrectionPeriod=_ih.getStartDate();
	    		
				// If Correction Date is after InvoiceHeader.StartDate and lower than LastDayOfMonthPreviousInvoice
				// we have to process RQA
				if (plantInvoiceFrequency.getCorrectionDate()!=null &&
					ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSUtil.getABSMaxDate())!=0){
		    		isGAPCorrectionDate = ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfMonthPrevious)<=0 &&
		    		ABSUtil.compareSQLDates(firstDayOfCorrectionPeriod,plantInvoiceFrequency.getCorrectionDate())<=0;
					if (isGAPCorrectionDate && 
							ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfMonthPrevious)!=0){
		    			firstDayOfCorrectionPeriod=ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(),1);
					}
				}

	    		// The current-month correction runs when the correction date lies before the day
	    		// before the previous next period and the correction period is not empty; it uses
	    		// origin 9 and compares with the old history.
	    		isGAP=ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfMonthPrevious)<0;
	    		if (isGAP && ABSUtil.compareSQLDates(firstDayOfCorrectionPeriod, lastDayOfMonthPrevious)<0){
	    			// Process RQA for the current month of the previous invoice
	    			if (previousIH.getCostCenterHistInvDataStatus()==2){
	    				// No corrections! 
	    				showErrorMessage(proxyPL, logProcessing,res.getString("Customer1")+" "+_ih.getDebtor().getNumber()+" "+
	    						res.getString("msgNo_corrections1")+previousIH.getInvoiceNumber()+" "+res.getString("msgNo_corrections2"));
	    				return;
	    			}else{
	    				showDebugMessage(proxyPL, logProcessing,3,
	    					"Create Corrections for current month of the previous invoice, process RQA between "+
	    						firstDayOfCorrectionPeriod+" and "+lastDayOfMonthPrevious);
	    				allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(firstDayOfCorrectionPeriod,
	    						lastDayOfMonthPrevious);
	    				createRENTInvoiceLinesFromRQA(proxyPL,logProcessing,_ih,plpc,allDatesInArrearPeriod
	    						,firstDayOfCorrectionPeriod,lastDayOfMonthPrevious,
	    						allDipForCustAndPLPC,true,allCCHIDperDipHT,
	    						allInvoiceCorrectionTypesCodePerID,
	    						true,9, false, isGAPCorrectionDate,
	    						standardStartDate);
	    			}
	    		}
			}
		}
	}

    // Builds the rent invoice lines per distribution point; for corrections the current period is compared
    // with the previous invoice (price, discount, quantity and rent-stop changes).
    protected void createRENTInvoiceLinesFromRQA(ProxyCallbackProgressListener proxyPL,
            ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
            ArrayList allDatesInInvoicePeriod, Date startDate, Date endDate, ArrayList allDipForCustAndPLPC,
            boolean correction, Hashtable allCCHIDperDipHT, HashMap allInvoiceCorrectionTypesCodePerID, boolean inAdvance,
            int origin, boolean corectionsOnly, boolean isGAPCorrectionDate, Date standardStartDate)
            throws ServerArchipelException {


        int decimals = invoiceHeader.getCustomer().getCurrency().getDecimals();
        // lists for header 
        ArrayList actualPrice = new ArrayList();
        ArrayList actualDiscount = new ArrayList();
        ArrayList calcPrice = new ArrayList();
        Double price = -999d;
        Double discount = 0d;
        int noOfDaysInBetween = 0;
        // Days in the period, both ends included: a period from day 1 to day 7 has 7 days, and
        // every per-day list below has this length.
        noOfDaysInBetween = ABSUtil.getNoDaysInBetween(endDate, startDate) + 1;
        // get price lists
        ArrayList changingDaysForPriceLists = new ArrayList();
        // Price-list change days within the period, with endDate appended as a last sample point.
        changingDaysForPriceLists.addAll(pdPrices.getAllChangingDaysForPriceLists(plpc.getCustomer(), startDate, endDate, true));        
        changingDaysForPriceLists.add(endDate);
        ArrayList allRentPrices = new ArrayList();
        if ((changingDaysForPriceLists != null) && (changingDaysForPriceLists.size() > 0)) {
            showDebugMessage(proxyPL, logProcessing, 3, "PriceLists load in days: ");
            for (int i = 0; i < changingDaysForPriceLists.size(); i++) {              
                // Each change day is sampled on the day before it, while the old lists still
                // apply; the appended endDate is sampled on itself.
                Date changingDateForPriceLists = ABSUtil.getDatePlusDays((Date) changingDaysForPriceLists.get(i), -1);
                if (i == changingDaysForPriceLists.size() - 1) {
                    changingDateForPriceLists = (java.sql.Date) changingDaysForPriceLists.get(i);
                }
                showDebugMessage(proxyPL, logProcessing, 3, changingDateForPriceLists.toString());
                ArrayList priceLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 2, changingDateForPriceLists, true);
                ArrayList rentPrices = pdPrices.findInvFreqRelatedPrice(priceLists, plpc, changingDateForPriceLists, endDate, invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber(), !correction, true, correction, inAdvance, startDate);
                if ((rentPrices != null) && (rentPrices.size() > 0)) {
                    allRentPrices.addAll(rentPrices);               
                }
            }
            // to check ht for all prices per date - we don't want for same date two prices...
            Hashtable allPricesPerDateHT = new Hashtable();
            // Prices are indexed by start date string, clamped to startDate. Regular invoices keep
            // the first price for a date; corrections keep the last.
            if (allRentPrices.size() > 0) {
                for (Iterator it = allRentPrices.iterator(); it.hasNext();) {
                    price = -999d;
                    GenericRentPrice genericPrice = (GenericRentPrice) it.next();
                    if (genericPrice != null) {
                        price = genericPrice.getPrice();
                        if (ABSUtil.compareSQLDates(genericPrice.getStartDate(), startDate) < 0) {
                            genericPrice.setStartDate(startDate);
                        }
                        if(correction || !allPricesPerDateHT.containsKey(genericPrice.getStartDate().toString())){
                            allPricesPerDateHT.put(genericPrice.getStartDate().toString(), price);                        
                        }
                    }
                }
            }
            else {
                price = -999d;
            }
            // calculate price according to invoice frequency
            double calcprice = -999;
            // Once any price exists, days before the first dated price count as 0 instead of -999.
            if (allRentPrices.size() > 0) {
                price = 0d;
                calcprice = 0d;
            }
            StringBuilder builder = new StringBuilder();
            String msg = "Price change in days : ";
            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{msg});
            // Per-day prices carry the last dated value forward: prices dated day 0 at 10.0 and
            // day 5 at 12.0 over 7 days give 10, 10, 10, 10, 10, 12, 12. calcPrice holds the
            // frequency-adjusted price, rounded to currency decimals.
            for (int i = 0; i < noOfDaysInBetween; i++) {
                Date changingDateForPrice = ABSUtil.getDatePlusDays(startDate, i);
                if (allPricesPerDateHT.containsKey(changingDateForPrice.toString())) {
                    price = (Double) allPricesPerDateHT.get(changingDateForPrice.toString());
                    calcprice = invoiceHeader.getInvoiceFrequency().calculatePrice(price);
                    calcprice = ABSUtil.round(calcprice, decimals);
                    ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{" date = " + changingDateForPrice.toString() + ", price = " + price + ", calcPrice = " + calcprice + ";"});
                }

                actualPrice.add(price);
                calcPrice.add(calcprice);
            }
            msg = builder.toString();
            showDebugMessage(proxyPL, logProcessing, 3, msg);
        } else {
            for (int i = 0; i < noOfDaysInBetween; i++) {
                actualPrice.add(price);
                calcPrice.add(price);
            }
        }
        //discount
        // get discount lists
        ArrayList changingDaysForDiscountLists = pdPrices.getAllChangingDaysForPriceLists(plpc.getCustomer(), startDate, endDate, false);
        // Discounts follow the same sampling; a later discount for the same date replaces an
        // earlier one, and days before the first dated discount get 0.
        changingDaysForDiscountLists.add(endDate);
        ArrayList allRentDiscounts = new ArrayList();
        if ((changingDaysForDiscountLists != null) && (changingDaysForDiscountLists.size() > 0)) {
            showDebugMessage(proxyPL, logProcessing, 3, "DiscountLists change in days: ");
            for (int i = 0; i < changingDaysForDiscountLists.size(); i++) {
                Date changingDateForDiscountLists = ABSUtil.getDatePlusDays((Date) changingDaysForDiscountLists.get(i), -1);
                if (i == changingDaysForDiscountLists.size() - 1) {
                    changingDateForDiscountLists = (java.sql.Date) changingDaysForDiscountLists.get(i);
                }
                showDebugMessage(proxyPL, logProcessing, 3, changingDateForDiscountLists.toString());
                ArrayList discountLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 2, changingDateForDiscountLists, false);
                ArrayList rentDiscounts = pdPrices.findInvFreqRelatedPrice(discountLists, plpc, changingDateForDiscountLists, endDate, invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber(),  !correction && i == 0, false, correction,inAdvance, startDate);
                if ((rentDiscounts != null) && (rentDiscounts.size() > 0)) {
                    allRentDiscounts.addAll(rentDiscounts);
                }
            }
            // discounts per date - a later discount for the same date replaces the earlier one
            Hashtable allDiscountsPerDateHT = new Hashtable();
            if ((allRentDiscounts != null) && (allRentDiscounts.size() > 0)) {
                for (Iterator it = allRentDiscounts.iterator(); it.hasNext();) {
                    discount = 0d;
                    GenericDiscount genericDiscount = (GenericDiscount) it.next();
                    if (genericDiscount != null) {
                        discount = genericDiscount.getDiscount();
                        if (ABSUtil.compareSQLDates(genericDiscount.getStartDate(), startDate) < 0) {
                            genericDiscount.setStartDate(startDate);
                        }
                        allDiscountsPerDateHT.put(genericDiscount.getStartDate().toString(), discount);
                    }
                }
            }
            discount = 0d;
            StringBuilder builder = new StringBuilder();
            String msg = "Discount change in days : ";
            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{msg});
            for (int i = 0; i < noOfDaysInBetween; i++) {
                Date changingDateForDiscount = ABSUtil.getDatePlusDays(startDate, i);
                if (allDiscountsPerDateHT.containsKey(changingDateForDiscount.toString())) {
                    discount = (Double) allDiscountsPerDateHT.get(changingDateForDiscount.toString());
                    ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{" date = " + changingDateForDiscount.toString() + ", discount = " + discount + ";"});
                }

                actualDiscount.add(discount);
            }
            msg = builder.toString();
            showDebugMessage(proxyPL, logProcessing, 3, msg);
        } else {
            for (int i = 0; i < noOfDaysInBetween; i++) {
                actualDiscount.add(discount);
            }

        }

        ArrayList allInvoiceLineDetails = new ArrayList();
        ArrayList allCostCenterHistInvData = new ArrayList();
        InvoiceHeader correctedIH = null;
        // Per distribution point: daily rent stops, RQA quantities and a cost center history
        // record, followed by detail lines or corrections.
        for (java.util.Iterator itDipForCustAndPLPC = allDipForCustAndPLPC.iterator(); itDipForCustAndPLPC.hasNext();) {
            ArrayList actualQuantity = new ArrayList();
            ArrayList actualSampleQuantity = new ArrayList();
            ArrayList rentStop = new ArrayList();
            DistributionPoint distributionPoint = (DistributionPoint) itDipForCustAndPLPC.next();

            // load rentstop dates for TemporaryDS + TemporarySRS per disctibution point
            ArrayList allDatesForTemporaryStop = new ArrayList();
            ArrayList allDatesTemporaryDeliveryStops = pdTemporaryDeliveryStop.allDatesForTemporaryDeliveryStopForRent(plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), startDate, endDate);
            ArrayList allDatesTemporaryRentStops = pdTemporaryRentStop.allDatesFortemporaryRentStopForRent(plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), startDate, endDate);
            allDatesForTemporaryStop.addAll(allDatesTemporaryDeliveryStops);
            allDatesForTemporaryStop.addAll(allDatesTemporaryRentStops);
            Collections.sort(allDatesForTemporaryStop);
            if (allDatesForTemporaryStop.size() > 0) {
                showDebugMessage(proxyPL, logProcessing, 3, "TemporaryStop in period : " + startDate + " - " + endDate + " , distribution  = " + distributionPoint.getID());
            }
            // to remove duplicate (if same date is on two tables)
            allDatesForTemporaryStop = ABSUtil.removeDuplicates(allDatesForTemporaryStop);
            for (int i = 0; i < noOfDaysInBetween; i++) {
                // A day is flagged 1 when its date string is among the merged temporary delivery
                // stop and rent stop dates.
                rentStop.add(allDatesForTemporaryStop.contains(ABSUtil.getDatePlusDays(startDate, i).toString()) == true ? 1 : 0);
            }
            // The history record keeps the per-day lists so a later correction can compare against
            // this invoice.
            CostCenterHistInvData costcenterhistinvdata = new CostCenterHistInvData();
            costcenterhistinvdata.setInvoiceHeader(invoiceHeader);
            costcenterhistinvdata.setDistributionPoint(distributionPoint);
            costcenterhistinvdata.setProduct(plpc.getProduct());
            costcenterhistinvdata.setSizedefinition(plpc.getSizeDefinition());
            costcenterhistinvdata.setFinishingMethod(plpc.getFinishingMethod());
            costcenterhistinvdata.setDeliveryScheme(null);
            costcenterhistinvdata.setCostCenter(distributionPoint.getCostCenter());
            costcenterhistinvdata.setStartdate(startDate);
            costcenterhistinvdata.setDaysInPeriod(noOfDaysInBetween);           
            // Store RQA for creating History Inv data so that CC invoice detail can be recreated easily
            actualQuantity = pdRentalQuantityAdjustment.getRQAtoInvoicePerDip(plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), allDatesInInvoicePeriod, false, isGAPCorrectionDate, plpc.getID());
            costcenterhistinvdata.setCc_actualquantity(actualQuantity);
            actualSampleQuantity = pdRentalQuantityAdjustment.getRQAtoInvoicePerDip(plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), allDatesInInvoicePeriod, true, isGAPCorrectionDate, plpc.getID());
            costcenterhistinvdata.setCc_actualsampleqty(actualSampleQuantity);
            costcenterhistinvdata.setCc_actualprice(actualPrice);
            costcenterhistinvdata.setCc_actualdiscount(actualDiscount);
            costcenterhistinvdata.setCc_rentstop(rentStop);
            costcenterhistinvdata.setCc_calcprice(calcPrice);
            costcenterhistinvdata.setOrigin(origin);
            // Records are appended to the header's existing history list when there is one.
            if (invoiceHeader.getAllCostCenterHistInvData() != null) {
                allCostCenterHistInvData = invoiceHeader.getAllCostCenterHistInvData();
            }
            allCostCenterHistInvData.add(costcenterhistinvdata);
            invoiceHeader.setAllCostCenterHistInvData(allCostCenterHistInvData);
            // For corrections, bring all the old costcenterhistinvdata for the customer and the corresponding PLPC
            if(correction && (allCCHIDperDipHT != null)){
                // For corrections, the old record of the same distribution point is compared day
                // by day with the new lists.
                CostCenterHistInvData oldCCHID = (CostCenterHistInvData) allCCHIDperDipHT.get(distributionPoint);
                if(oldCCHID != null){
                    ArrayList oldActualPrice = oldCCHID.getCc_actualprice();
                    ArrayList oldActualDiscount = oldCCHID.getCc_actualdiscount();
                    ArrayList oldActualQuantity = oldCCHID.getCc_actualquantity();
                    ArrayList oldActualSampleQuantity = oldCCHID.getCc_actualsampleqty();
                    ArrayList oldRentStop = oldCCHID.getCc_rentstop();
                    ArrayList oldCalcPrice = oldCCHID.getCc_calcprice();
                    // Set the corrected invoice header
                    correctedIH = oldCCHID.getInvoiceHeader();
                    // oldCCHID could come from a cut-off invoice: drop the days before the current start date
                    if((invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == InvoiceFrequency.MONTHLY
                            || (invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 
                                && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40))
                            && oldCCHID.getOrigin() == 2) 
                    {
                        // Origin 2 records start before this period: their leading days are
                        // dropped, 10 of them when the record starts 10 days before startDate.
                        int noDaysBeforeCutOffDate = ABSUtil.getNoDaysInBetween(oldCCHID.getStartdate(), startDate);
                        oldActualPrice = ABSUtil.getRangeFromArrayList(oldActualPrice, noDaysBeforeCutOffDate, oldActualPrice.size(), new ArrayList());
                        oldActualDiscount = ABSUtil.getRangeFromArrayList(oldActualDiscount, noDaysBeforeCutOffDate, oldActualDiscount.size(), new ArrayList());
                        oldActualQuantity = ABSUtil.getRangeFromArrayList(oldActualQuantity, noDaysBeforeCutOffDate, oldActualQuantity.size(), new ArrayList());
                        oldActualSampleQuantity = ABSUtil.getRangeFromArrayList(oldActualSampleQuantity, noDaysBeforeCutOffDate, oldActualSampleQuantity.size(), new ArrayList());
                        oldRentStop = ABSUtil.getRangeFromArrayList(oldRentStop, noDaysBeforeCutOffDate, oldRentStop.size(), new ArrayList());
                        oldCalcPrice = ABSUtil.getRangeFromArrayList(oldCalcPrice, noDaysBeforeCutOffDate, oldCalcPrice.size(), new ArrayList());
                    }
                    // current period longer than the one in oldCCHID: keep only the days covered by oldCCHID
                    if((invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == InvoiceFrequency.MONTHLY
                            || (invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 
                                && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40))
                            && oldCCHID.getOrigin() == 3 
                            && noOfDaysInBetween > oldActualPrice.size()) 
                    {
                        // Origin 3 records shorter than this period: this period's leading days
                        // are dropped and the day count shrinks to the record's length so both
                        // sides line up.
                        int noOfDaysInCCHID = ABSUtil.getNoDaysInBetween(startDate, oldCCHID.getStartdate());
                        noOfDaysInBetween = oldActualPrice.size();
                        
                        actualPrice = ABSUtil.getRangeFromArrayList(actualPrice, noOfDaysInCCHID, actualPrice.size(), new ArrayList());
                        actualDiscount = ABSUtil.getRangeFromArrayList(actualDiscount, noOfDaysInCCHID, actualDiscount.size(), new ArrayList());
                        actualQuantity = ABSUtil.getRangeFromArrayList(actualQuantity, noOfDaysInCCHID, actualQuantity.size(), new ArrayList());
                        actualSampleQuantity = ABSUtil.getRangeFromArrayList(actualSampleQuantity, noOfDaysInCCHID, actualSampleQuantity.size(), new ArrayList());
                        rentStop = ABSUtil.getRangeFromArrayList(rentStop, noOfDaysInCCHID, rentStop.size(), new ArrayList());
                        calcPrice = ABSUtil.getRangeFromArrayList(calcPrice, noOfDaysInCCHID, calcPrice.size(), new ArrayList());
                    }
                    
                    int actualQuantityIntValue = 0;
                    if (actualQuantity != null && !actualQuantity.isEmpty()) {
                        actualQuantityIntValue = actualQuantity.stream().mapToInt(t -> Integer.valueOf(t + "")).sum();
                    }
                    // A zero total quantity returns from the whole method, so later distribution
                    // points and the line creation at the end are not processed in this call.
                    if (actualQuantityIntValue == 0) {
                        // If quantity is zero, there is nothing to be corrected
                        return;
                    }
                    
                    // Compare the old and new data and then raise corrections for the differences
                    if(!oldActualQuantity.equals(actualQuantity)){
                        showDebugMessage(proxyPL, logProcessing, 3, "Quantity change");
                        ArrayList qtyDifference = new ArrayList();
                        int qtyDiff = 0;
                        // Quantity difference per day, 0 when both old and new data flag the day
                        // as a rent stop; new 5 and old 3 give 2.
                        for(int i=0; i<noOfDaysInBetween; i++){
                            // If old quantity and the new quantity are on rent-stop days, quantity on those days will be '0', So difference also will be '0'
                            if((ABSUtil.toInt(oldRentStop.get(i), 0) == ABSUtil.toInt(rentStop.get(i), 0)) && (ABSUtil.toInt(oldRentStop.get(i), 0) == 1))
                                qtyDiff = 0;
                            else
                                qtyDiff = ((Integer)actualQuantity.get(i))-((Integer)oldActualQuantity.get(i));
                            qtyDifference.add(qtyDiff);
                        }
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, qtyDifference, calcPrice, oldRentStop, 0, startDate, endDate, 102, allInvoiceCorrectionTypesCodePerID, oldActualPrice, oldActualDiscount, oldCalcPrice, oldRentStop, oldActualQuantity,standardStartDate));
                    }
                    
                    // Price correction (104): new and old prices with the current discount and
                    // quantity.
                    if(!oldActualPrice.equals(actualPrice)){
                        showDebugMessage(proxyPL, logProcessing, 3, "Price change");
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, oldRentStop, 0, startDate, endDate, 104, allInvoiceCorrectionTypesCodePerID, oldActualPrice, actualDiscount, oldCalcPrice, oldRentStop, actualQuantity,standardStartDate));           
                    }
                    
                    // Discount correction (106): current prices with new and old discounts.
                    if(!oldActualDiscount.equals(actualDiscount)){
                        showDebugMessage(proxyPL, logProcessing, 3, "Discount change");
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, oldRentStop, 0, startDate, endDate, 106, allInvoiceCorrectionTypesCodePerID, actualPrice, oldActualDiscount, calcPrice, oldRentStop, actualQuantity,standardStartDate));           
                    }
                    
                    // Rent stop change: details for codes 110 and 109 built from the new and old
                    // stop flags.
                    if(!oldRentStop.equals(rentStop)){
                        showDebugMessage(proxyPL, logProcessing, 3, "RentStop change");
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 110, allInvoiceCorrectionTypesCodePerID, oldActualPrice, oldActualDiscount, oldCalcPrice, oldRentStop, oldActualQuantity,standardStartDate));           
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 109, allInvoiceCorrectionTypesCodePerID, oldActualPrice, oldActualDiscount, oldCalcPrice, oldRentStop, oldActualQuantity,standardStartDate));           
                    }
                }
                else{
                    showDebugMessage(proxyPL, logProcessing, 3, "PLPC not invoiced at all on previous invoice");
                    // No old record: the full current quantity is booked as a quantity correction
                    // (102).
                    allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 102, allInvoiceCorrectionTypesCodePerID, actualPrice, actualDiscount, calcPrice, rentStop, actualQuantity,standardStartDate));           
                }
            } else { // Regular invoice
                // Regular invoice: a normal detail (type 0) when there is quantity, a sample
                // detail (type 2) when any day has samples, and a type 1 detail over rent stop
                // days, which createInvoiceLineDetail books negatively. The lines built at the end
                // count as in advance for origins 0 and 1.
                int actualQuantityIntValue = 0;
                if (actualQuantity != null && !actualQuantity.isEmpty()) {
                    actualQuantityIntValue = actualQuantity.stream().mapToInt(t -> Integer.valueOf(t + "")).sum();
                }
                if (actualQuantity != null && actualQuantityIntValue != 0) {
                    allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 0, allInvoiceCorrectionTypesCodePerID, null, null, null, null, null,standardStartDate));           
                }
                if (actualSampleQuantity != null) {
                    boolean hasSamples = false;
                    for (java.util.Iterator it = actualSampleQuantity.iterator(); it.hasNext();) {
                        Integer quantity = (Integer) it.next();
                        if (quantity != 0) {
                            hasSamples = true;
                            break;
                        }
                    }
                    if (hasSamples) {
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualSampleQuantity, calcPrice, rentStop, 2, startDate, endDate, 0, allInvoiceCorrectionTypesCodePerID, null, null, null, null, null,standardStartDate));           
                    }
                }
                if (actualQuantity != null && actualQuantityIntValue != 0) {
                    allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 1, startDate, endDate, 0, allInvoiceCorrectionTypesCodePerID, null, null, null, null, null,standardStartDate));           
                }
            }
        }
        // add line
        createInvoiceLines(proxyPL, logProcessing, invoiceHeader, plpc, allInvoiceLineDetails, correctedIH,(origin == 1 || origin == 0));
    }

    // Overload without progress listener or log file.
    protected void createInvoiceLines(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList invoiceLineDetails, InvoiceHeader correctedIH, boolean inAdvance) throws ServerArchipelException {
        createInvoiceLines(null, null, invoiceHeader, plpc, invoiceLineDetails, correctedIH, inAdvance);
    }

    // Turns per-day lists into detail lines, one per run of days with equal price, discount and
    // quantity (or only the corrected value for corrections), plus negative credit lines for price
    // and discount corrections.
    private ArrayList createInvoiceLineDetail(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
                                              ProductListPerCustomer plpc,
                                              DistributionPoint distributionPoint,
                                              int noOfDaysInBetween,
                                              ArrayList actualPrice, ArrayList actualDiscount, ArrayList actualQuantity, ArrayList calcPrice,
                                              ArrayList rentStops, int lineType, java.sql.Date startDate,
                                              java.sql.Date endDate, int correctionType, HashMap allInvoiceCorrectionTypesCodePerID,
                                              ArrayList oldPrice, ArrayList oldDiscount, ArrayList oldCalcPrice, ArrayList oldRentStop, ArrayList oldQuantity,
                                              java.sql.Date standardStartDate
    ) throws ServerArchipelException {


        /*Compare price, discount and quantity day by day to see if the price period has changed -->
        if changed, make a different invoice line, update end date
        This compare is between the original price and the new*/
        double prevPrice = -999;
        // The -999 start values make the first day always open a new line.
        double prevDiscount = -999;
        long prevQty = -999;

        int decimals = invoiceHeader.getCustomer().getCurrency().getInvoiceAmountDecimals();

        boolean inAdvancePriceDate = false;

        // For the next period itself, rent period price types compare against the next period;
        // otherwise against the standard start moved to the next day, after first going to the
        // month's last date for monthly frequencies.
        if (invoiceHeader.getNextPeriodStartDate() != null && ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), startDate) == 0 &&
            ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodEndDate(), endDate) == 0) {

            inAdvancePriceDate = true;
        }


        if (!inAdvancePriceDate) {
//          if invoice monthly then go back to the last date of the month
            if (invoiceHeader.getInvoiceFrequency().isMonthly()) {
                standardStartDate = ABSUtil.getLastMonthDate(standardStartDate);
            }
            standardStartDate = ABSUtil.getDatePlusDays(standardStartDate, 1);
        }

        InvoiceLineDetail ild = new InvoiceLineDetail();
        int rentStop = 0;


        java.util.ArrayList invoiceLineDetails = new ArrayList();
        /*InvoiceLinesDetails to credit for if correction necessary */
        java.util.ArrayList ildCreditLines = new ArrayList();
        InvoiceLineDetail invoiceLineDetailCredit = ild; //initialised only so the variable is definitely assigned

        double prevOldPrice = -999;
        double prevOldDiscount = -999;
        long prevOldQty = -999;

        //Is open rent situation, prev rentstop was 0 if openrent
        boolean openRent = true;

        // Correction type ids come from the code map; price (104) and discount (106) corrections
        // also need the credit types 103 and 105.
        int idInvoiceCorrectionType = -1;
        int idInvoiceCreditType = -1;
        switch (correctionType) {
            case 104:
                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("104")).intValue();
                idInvoiceCreditType = ((Long) allInvoiceCorrectionTypesCodePerID.get("103")).intValue();
                break;
            case 106:
                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("106")).intValue();
                idInvoiceCreditType = ((Long) allInvoiceCorrectionTypesCodePerID.get("105")).intValue();
                break;
            case 109:
                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("109")).intValue();
                break;

        }


        for (int i = 0; i < noOfDaysInBetween; i++) {

            //Stop for subscriptions
            rentStop = ((Integer) rentStops.get(i)).intValue();


            //Closed rent
            if (lineType == 1 && rentStop == 0) { //Unsubscription

//                    Close the line with unsubscription until prev day
                /*Check if a line is already created */
                if (invoiceLineDetails.size() > 0 && openRent) {
//                  Update the existing line and change the end date                    
                    ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
                    //Update period
                    ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
                    // Type 1 lines cover rent stop days only: the first day without a stop closes
                    // the open line on the day before.
                    setRentPeriodPriceType(ild, inAdvancePriceDate ? invoiceHeader.getNextPeriodStartDate() : standardStartDate, inAdvancePriceDate ? invoiceHeader.getNextPeriodEndDate() : endDate, plpc);
                    int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;
                    // The amount is recomputed over the shortened period, negative for this line
                    // type.
                    if (prevPrice != -999) {
//                      Recalc calc amount
                        ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / (-100));
                    }
                    //replace the last line of the list with the updated one
                    invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
                    invoiceLineDetails.add(invoiceLineDetails.size(), ild);
                    openRent = false;
                }

            } else if (correctionType == 104 && ((Double) actualPrice.get(i)).doubleValue() == ((Double) oldPrice.get(i)).doubleValue()) {
                // Days where the corrected value did not change neither open nor close a line.
                continue;
            } else if (correctionType == 106 && ((Double) actualDiscount.get(i)).doubleValue() == ((Double) oldDiscount.get(i)).doubleValue()) {
                continue;
            } else if (correctionType == 110 && ((Integer) oldRentStop.get(i)).intValue() == 0) { //Unsubscription

//              Close the line with unsubscription until prev day

                if (invoiceLineDetails.size() > 0 && openRent) {

//                  Update the existing line and change the end date                    
                    ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
                    //Update period
                    ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
                    setRentPeriodPriceType(ild, inAdvancePriceDate ? invoiceHeader.getNextPeriodStartDate() : standardStartDate, inAdvancePriceDate ? invoiceHeader.getNextPeriodEndDate() : endDate, plpc);
                    int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;
                    if (prevPrice != -999) {
//                      Recalc calc amount
                        ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / (100));
                    }
                    //replace the last line of the list with the updated one
                    invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
                    invoiceLineDetails.add(invoiceLineDetails.size(), ild);
                    openRent = false;
                }
            } else if (correctionType == 109 && ((Integer) rentStops.get(i)).intValue() == 0) { //Unsubscription

//                  Close the line with unsubscription until prev day

                if (invoiceLineDetails.size() > 0 && openRent) {

//                  Update the existing line and change the end date                    
                    ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
                    //Update period
                    ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
                    //week 53 with weekly invoice and price frequency gets no price
                    if (ABSUtil.getWeekNumber(startDate) == 53 && invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40) {

                        ild.setRentPeriodPriceType(0);
                    } else {


                        setRentPeriodPriceType(ild, inAdvancePriceDate ? invoiceHeader.getNextPeriodStartDate() : standardStartDate, inAdvancePriceDate ? invoiceHeader.getNextPeriodEndDate() : endDate, plpc);
                    }
                    int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;
                    if (prevPrice != -999) {
//                      negative copy line
                        ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / (-100));
                    }
                    //replace the last line of the list with the updated one
                    invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
                    invoiceLineDetails.add(invoiceLineDetails.size(), ild);
                    openRent = false;
                }
            } else {
//              Check prev price and current to see if we should create a new invoiceline
                boolean test;
                boolean modify = true;
                // A new line starts when price, discount or quantity changes; for corrections only
                // the corrected value counts, and 110 compares against the old values.
                test = (prevPrice != ((Double) actualPrice.get(i)).doubleValue() || prevDiscount != ((Double) actualDiscount.get(i)).doubleValue() || prevQty != ((Integer) actualQuantity.get(i)).intValue());
//              For corrections only the corrected value decides
                if (correctionType == 102) {
                    test = (prevQty != ((Integer) actualQuantity.get(i)).intValue());
                }
                if (correctionType == 104) {
                    test = (prevPrice != ((Double) actualPrice.get(i)).doubleValue());
                }
                if (correctionType == 106) {
                    test = (prevDiscount != ((Double) actualDiscount.get(i)).doubleValue());
                }
                if (correctionType == 110) {
                    test = (prevPrice != ((Double) oldPrice.get(i)).doubleValue()) || (prevDiscount != ((Double) oldDiscount.get(i)).doubleValue()) || (prevQty != ((Integer) oldQuantity.get(i)).intValue());
                }
//
//                Check rentstop, for open rent again
//                
                if (!test && lineType == 1 && rentStop == 1 && i > 0 && ((Integer) rentStops.get(i - 1)).intValue() == 0) {
                    // A type 1 line reopens on the first stop day after a non-stop day even with
                    // unchanged values, without closing any line.
                    test = true;
                    modify = false;
                }

                // Closing the previous line: its end becomes the day before, its period price type
                // is recomputed (0 in week 53 of weekly invoicing with weekly price), and its
                // amount covers the shortened days.
                if (test) {
                    //Differs from prev, create a line     
                    //close the prev interval, only if it exists
                    if (invoiceLineDetails.size() > 0 && modify) {

//                          Update the existing line and change the end date                    
                        ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
                        //Update period
                        ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
                        //week 53 with weekly invoice and price frequency gets no price
                        if (ABSUtil.getWeekNumber(startDate) == 53 && invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40) {

                            ild.setRentPeriodPriceType(0);
                        } else {

                            setRentPeriodPriceType(ild, inAdvancePriceDate ? invoiceHeader.getNextPeriodStartDate() : standardStartDate, inAdvancePriceDate ? invoiceHeader.getNextPeriodEndDate() : endDate, plpc);

                        }
                        int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;
                        if (lineType == 2) {
                            ild.setInvCalcAmount(0); //Always price 0 for shipments.                                 
                        } else if (prevPrice != -999) {
                            // Amount = calc price × days × quantity × (100 − discount) / 100,
                            // negative for type 1 and code 109: 1.50 × 7 × 4 × 90 / 100 = 37.80.
                            // Sample lines stay 0.
                            ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / (lineType != 1 && correctionType != 109 ? 100 : -100));
                        }
                        //replace the last line of the list with the updated one
                        invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
                        invoiceLineDetails.add(invoiceLineDetails.size(), ild);

                        //the matching credit line gets the same end date
                        if (correctionType == 104 || correctionType == 106) {

                            // The matching credit line ends on the same day and its amount is
                            // recomputed with the old price, discount and quantity.
                            invoiceLineDetailCredit = (InvoiceLineDetail) ildCreditLines.get(ildCreditLines.size() - 1);
                            //Update period
                            invoiceLineDetailCredit.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
                            invoiceLineDetailCredit.setCorrectionType(new InvoiceCorrectionType(idInvoiceCreditType));
                        }


                        switch (correctionType) {
                            case 104:
                            case 106:
                                //only if old prices were found before  
                                if (prevOldPrice != -999) {


                                    //update calc amount of the credit line since the end date has changed
                                    invoiceLineDetailCredit.setInvCalcAmount(ABSUtil.round(invoiceLineDetailCredit.getInvCalcPrice() * (ABSUtil.getNoDaysInBetween(ild.getEnddate(),
                                                                                                                      ild.getStartdate()) + 1) *
                                                                                           prevOldQty * (100 - prevOldDiscount) / -100, decimals)); //set negative
                                }
                                break;
                            default:
                                break;
                        } //switch

                        if (correctionType == 104 || correctionType == 106) {
                            ildCreditLines.remove(ildCreditLines.size() - 1);
                            ildCreditLines.add(invoiceLineDetailCredit);
                        }
                    }


                    //open rent again, prev interval is closed
                    openRent = true;

                    ild = new InvoiceLineDetail();
                    //link back to header
                    ild.setInvoiceHeader(invoiceHeader);
                    ild.setInvoiceLine(null);
                    ild.setDistributionPoint(distributionPoint);
                    ild.setProduct(plpc.getProduct());
                    ild.setSizedefinition(plpc.getSizeDefinition());
                    ild.setFinishingMethod(plpc.getFinishingMethod());
                    ild.setDeliveryScheme(null);
                    ild.setCostCenter(distributionPoint.getCostCenter());
                    // The new line runs from this day to endDate until a later change closes it.
                    ild.setStartdate(ABSUtil.getDatePlusDays(startDate, i)); // 0 means start at first day
                    ild.setEnddate(endDate);
                    //week 53 with weekly invoice and price frequency gets no price
                    if (ABSUtil.getWeekNumber(startDate) == 53 && invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40) {

                        ild.setRentPeriodPriceType(0);
                    } else {

                        setRentPeriodPriceType(ild, inAdvancePriceDate ? invoiceHeader.getNextPeriodStartDate() : standardStartDate, inAdvancePriceDate ? invoiceHeader.getNextPeriodEndDate() : endDate, plpc);
                    }

                    ild.setDetailLineType(lineType);
//                  For correction 110 the old values are used while the rent stop did not increase
                    if (correctionType == 110 &&
                        ((Integer) rentStops.get(i)).intValue() <=
                        ((Integer) oldRentStop.get(i)).intValue()) {
                        // Code 110 keeps the old values while the stop flag did not increase.
                        prevPrice = ((Double) oldPrice.get(i)).doubleValue();
                        prevDiscount = ((Double) oldDiscount.get(i)).doubleValue();
                        prevQty = ((Integer) oldQuantity.get(i)).intValue();

                    } else {
                        prevPrice = ((Double) actualPrice.get(i)).doubleValue();
                        prevDiscount = ((Double) actualDiscount.get(i)).doubleValue();
                        prevQty = ((Integer) actualQuantity.get(i)).intValue();
                    }


                    ild.setInvPeriodPrice(prevPrice); //Immediate Value from particular day                                

                    ild.setInvPeriodDiscount(prevDiscount);
                    ild.setInvQty(prevQty);

                    if (correctionType == 110 &&
                        ((Integer) rentStops.get(i)).intValue() <
                        ((Integer) oldRentStop.get(i)).intValue()) {

                        ild.setInvCalcPrice(((Double) oldCalcPrice.get(i)).doubleValue());
                    } else {
                        ild.setInvCalcPrice(((Double) calcPrice.get(i)).doubleValue()); //Immediate Value from particular day                  
                    }

//                  The first line with an exact rent period takes the whole period's total
                    if (lineType == 2) {
                        ild.setInvCalcAmount(0); //Always price 0 for shipments.                    
                    } else if (prevPrice != -999) {

                        // The first line whose period exactly matches the reference period is
                        // charged the whole period price: period price × weeks or months in the
                        // period × quantity × (100 − discount) / 100, so 5 × 4 × 3 = 60 without
                        // discount.
                        if ((invoiceLineDetails.size() == 0) &&
                            ild.getRentPeriodPriceType() == 1) {
                            ild.setInvCalcAmount(ABSUtil.round(ild.getInvPeriodPrice() * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()* 
                                                               prevQty * (100 - prevDiscount) / (lineType != 1 && correctionType != 109 ? 100 : -100), decimals));
                        } else {
                            ild.setInvCalcAmount(ABSUtil.round(ild.getInvCalcPrice() * (ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1) * prevQty * (100 - prevDiscount) / (lineType != 1 && correctionType != 109 ? 100 : -100), decimals));
                        }
                    }


                    //Set the correction data if necessary
                    if (correctionType == 104 || correctionType == 106) {
                        // The credit line is copied from the new line and then given the old
                        // values.
                        invoiceLineDetailCredit = (InvoiceLineDetail) ild.makeCopy();
                    }

                    switch (correctionType) {
                        case 102:
                            // Quantity corrections use code 101 for a negative difference and 102
                            // otherwise.
                            if (prevQty < 0) {
                                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("101")).intValue();
                            } else {
                                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("102")).intValue();
                            }
                            break;
                        case 104:
                        case 106:
                            invoiceLineDetailCredit.setCorrectionType(new InvoiceCorrectionType(idInvoiceCreditType));
                            prevOldPrice = ((Double) oldPrice.get(i)).doubleValue(); //Old ones used in credit
                            prevOldDiscount = ((Double) oldDiscount.get(i)).doubleValue();
                            prevOldQty = ((Integer) oldQuantity.get(i)).intValue();

                            invoiceLineDetailCredit.setInvPeriodPrice(prevOldPrice); //Immediate Value from particular day                                
                            invoiceLineDetailCredit.setInvPeriodDiscount(prevOldDiscount);
                            invoiceLineDetailCredit.setInvQty(prevOldQty);
                            if (prevOldPrice != -999) {
                                
                                invoiceLineDetailCredit.setInvCalcPrice(((Double) oldCalcPrice.get(i)).doubleValue());                                

                                //first credit line covering the whole period takes the whole period's amount
                                if ((ildCreditLines.size()==0 && invoiceLineDetailCredit.getEnddate().equals(endDate) && invoiceLineDetailCredit.getStartdate().equals(startDate))) {
                                    // A first credit line spanning the whole period takes the
                                    // whole period's old amount, negated.
                                    invoiceLineDetailCredit.setInvCalcAmount(ABSUtil.round(invoiceLineDetailCredit.getInvPeriodPrice()* invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod() * prevOldQty * (100 - prevOldDiscount) / -100, decimals)); //set negative
                                } else {
                                    invoiceLineDetailCredit.setInvCalcAmount(ABSUtil.round(invoiceLineDetailCredit.getInvCalcPrice() * (ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1) * prevOldQty * (100 - prevOldDiscount) / -100, decimals)); //set negative
                                }                        
                            }

                            break;
                        case 110:
                            // Code 110 when the stop flag dropped, else 109.
                            if (((Integer) rentStops.get(i)).intValue() < ((Integer) oldRentStop.get(i)).intValue()) {
                                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("110")).intValue();
                            } else {
                                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("109")).intValue();
                            }
                            break;
                        default:
                            break;
                    }
                    if (correctionType >= 101) {
                        ild.setCorrectionType(new InvoiceCorrectionType(idInvoiceCorrectionType));
                    }

                    if (correctionType == 104 || correctionType == 106) {
                        invoiceLineDetailCredit.setCorrectionType(new InvoiceCorrectionType(idInvoiceCreditType));

                        showDebugMessage(proxyPL, logProcessing, 3, "create invoiceLineDetailCredit with  price: " + invoiceLineDetailCredit.getInvPeriodPrice() + ", discount: " + invoiceLineDetailCredit.getInvPeriodDiscount() + ", calcPrice: " + invoiceLineDetailCredit.getInvCalcPrice() + ", amount: " + invoiceLineDetailCredit.getInvCalcAmount() + ", qty: " + invoiceLineDetailCredit.getInvQty() + ", for period: " + invoiceLineDetailCredit.getStartdate() + "  to : " + invoiceLineDetailCredit.getEnddate());
                        ildCreditLines.add(invoiceLineDetailCredit);
                    }
                    showDebugMessage(proxyPL, logProcessing, 3, "create invoiceLineDetail with  price: " + ild.getInvPeriodPrice() + ", discount: " + ild.getInvPeriodDiscount() + ", calcPrice: " + ild.getInvCalcPrice() + ", amount: " + ild.getInvCalcAmount() + ", qty: " + ild.getInvQty() + ", for period: " + ild.getStartdate() + "  to : " + ild.getEnddate());

                    invoiceLineDetails.add(ild);
                } //Check diff from prev


            }
        }
//      Add corrections if available
        if (ildCreditLines.size() > 0) {
            // Credit lines are appended after all detail lines.
            invoiceLineDetails.addAll(ildCreditLines);
        }

        return invoiceLineDetails;


    }

    // Groups detail lines into invoice lines by line type, correction code, start, end, period
    // price and discount, sums their quantities and amounts, and builds cost center invoice lines
    // and weekly report lines for each.
    private void createInvoiceLines(ProxyCallbackProgressListener proxyPL,
            ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader,
            ProductListPerCustomer plpc,
            ArrayList invoiceLineDetails,
            InvoiceHeader correctedIH,
            boolean inAdvance)
            throws ServerArchipelException {
        long sumInvQty = 0;
        double sumInvCalcAmount = 0;
        InvoiceLineDetail ild = new InvoiceLineDetail();
        Hashtable allInvoiceLineDetailsPerInvoiceLine = new Hashtable();
        String keyInvoiceLine = "";
        Iterator it = invoiceLineDetails.iterator();
        while (it.hasNext()) {
            ild = (InvoiceLineDetail) it.next();
            if (ild.getCorrectionType() != null) {
                pdInvoiceCorrectionType.loadInfo(ild.getCorrectionType());
            }
            // A type 0 detail without correction gives a key starting with '0000', followed by
            // dates, price and discount; details with identical keys share one invoice line.
            keyInvoiceLine = ild.getDetailLineType() + (ild.getCorrectionType() == null ? "000" : ild.getCorrectionType().getCode())
                    + ild.getStartdate() + ild.getEnddate() + ild.getInvPeriodPrice() + ild.getInvPeriodDiscount();
            if (allInvoiceLineDetailsPerInvoiceLine.containsKey(keyInvoiceLine)) {
                invoiceLineDetails = (ArrayList) allInvoiceLineDetailsPerInvoiceLine.get(keyInvoiceLine);
            } else {
                invoiceLineDetails = new ArrayList();
            }
            invoiceLineDetails.add(ild);
            allInvoiceLineDetailsPerInvoiceLine.put(keyInvoiceLine, invoiceLineDetails);
        }
        // Hashtable enumeration order is not defined, so the invoice lines are created in no fixed
        // order.
        Enumeration allInvoiceLine = allInvoiceLineDetailsPerInvoiceLine.keys();
        while (allInvoiceLine.hasMoreElements()) {
            keyInvoiceLine = (String) allInvoiceLine.nextElement();
            sumInvQty = 0;
            sumInvCalcAmount = 0;
            Hashtable allCostCenterInvoiceLinesHT = new Hashtable();
            ArrayList invoiceLineDetailsPerInvoiceLine = (ArrayList) allInvoiceLineDetailsPerInvoiceLine.get(keyInvoiceLine);
            Iterator iter = invoiceLineDetailsPerInvoiceLine.iterator();
            while (iter.hasNext()) {
                ild = (InvoiceLineDetail) iter.next();
                sumInvQty += ild.getInvQty();
                sumInvCalcAmount += ild.getInvCalcAmount();
                // Sample details (type 2) add to the line totals but not to the cost center
                // invoice lines.
                if (ild.getDetailLineType() != 2) {
                    if (allCostCenterInvoiceLinesHT.containsKey(ild.getCostCenter())) {
                        CostCenterInvoiceLine ccil = (CostCenterInvoiceLine) allCostCenterInvoiceLinesHT.get(ild.getCostCenter());
                        ccil.setQuantity(ccil.getQuantity() + ild.getInvQty());
                        ccil.setAmount(ccil.getAmount() + ild.getInvCalcAmount());
                        allCostCenterInvoiceLinesHT.put(ild.getCostCenter(), ccil);
                    } else {
                        CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
                        ccil.setCostCenter(ild.getCostCenter());
                        ccil.setQuantity(ild.getInvQty());
                        ccil.setAmount(ild.getInvCalcAmount());
                        allCostCenterInvoiceLinesHT.put(ild.getCostCenter(), ccil);
                    }
                }
            }
            // The price shown is the calc price of the last detail in the group, and the discount,
            // shared by the whole group through the key, comes from it as well.
            InvoiceLineProduct ilp = createProductInvoiceLine(proxyPL,
                    logProcessing,
                    invoiceLineTypes[1],
                    invoiceHeader,
                    plpc.getProduct(),
                    plpc.getSizeDefinition(),
                    plpc.getFinishingMethod(),
                    plpc.getCustomCode(),
                    plpc.getCustomDescription(),
                    plpc.getBillingMethod(),
                    plpc.getSoilCountMethod(),
                    ild.getInvCalcPrice(),
                    ild.getInvPeriodDiscount(),
                    sumInvQty,
                    0,
                    0,
                    sumInvCalcAmount,
                    plpc.getProcessBU_ID(),
                    plpc);
            ilp.setStartdate(ild.getStartdate());
            ilp.setEnddate(ild.getEnddate());
            ilp.setBasePrice(ild.getInvPeriodPrice());
            ilp.setInvoiceCorrectionType(ild.getCorrectionType());
            ilp.setCorrectedInvoiceHeader(correctedIH);
            // Sample lines are not extended.
            ilp.setExtend(ild.getDetailLineType() != 2);

            // Subtypes: in advance, 8 for corrections, 40 for samples and 7 otherwise; not in
            // advance, 0.
            if (inAdvance) {
                if (ild.getCorrectionType() != null) {
                    ilp.setInvoiceLineSubType(8L);
                } else {
                    ilp.setInvoiceLineSubType(ild.getDetailLineType() == 2 ? 40 : 7);
                }
            } else {
                ilp.setInvoiceLineSubType(0L);
            }

            ArrayList allCostCenterInvoiceLines = new ArrayList();
            Enumeration allCostCenter = allCostCenterInvoiceLinesHT.keys();
            while (allCostCenter.hasMoreElements()) {
                allCostCenterInvoiceLines.add((CostCenterInvoiceLine) allCostCenterInvoiceLinesHT.get((CostCenter) allCostCenter.nextElement()));
            }
            ilp.setAllCostCenterInvoiceLines(allCostCenterInvoiceLines);
            //calculate cost center report lines
            Iterator ite = allCostCenterInvoiceLines.iterator();
            Date startDate = ild.getStartdate();
            Date endDate = ild.getEnddate();
            int minWeek = ABSUtil.getWeekNumber(startDate);
            int maxWeek = ABSUtil.getWeekNumber(endDate);
            // The first day of the start week uses Calendar.getInstance().getFirstDayOfWeek(),
            // which depends on the default locale.
            Date firstDateStartWeek = ABSUtil.getDateFromYearWeekDay(ABSUtil.getYearNumber(startDate), minWeek, Calendar.getInstance().getFirstDayOfWeek());
            Date lastDateEndWeek = ABSUtil.getDateFromYearWeekDay(ABSUtil.getYearNumber(endDate), maxWeek, ABSUtil.getLastDayOfWeek());
            ArrayList allCostCenterReportLines = new ArrayList();
            // One report line per cost center and week; a partial first or last week prorates the
            // quantity by days, so 14 with 2 days missing gives 14 × 5 / 7 = 10. The amount is not
            // prorated.
            if (minWeek <= maxWeek) {
                while (ite.hasNext()) {
                    CostCenterInvoiceLine costCenterInvLine = (CostCenterInvoiceLine) ite.next();
                    for (int wk = minWeek; wk <= maxWeek; wk++) {
                        CostCenterReport cri = new CostCenterReport();
                        cri.setCostCenter(costCenterInvLine.getCostCenter());
                        cri.setYear(ABSUtil.getYearNumber(startDate));
                        cri.setWeek(wk);
                        //if first week, 1st day is not first date in week
                        if (wk == minWeek && ABSUtil.compareSQLDates(firstDateStartWeek, startDate) < 0) {
                            int noDays = ABSUtil.getNoDaysInBetween(firstDateStartWeek, startDate);
                            cri.setQuantity((costCenterInvLine.getQuantity() * (7 - noDays)) / 7.0);
                            cri.setAmount((costCenterInvLine.getAmount()));
                        } else if (wk == maxWeek && ABSUtil.compareSQLDates(endDate, lastDateEndWeek) < 0) {
                            //if last week, last day is not last date in week
                            int noDays = ABSUtil.getNoDaysInBetween(endDate, lastDateEndWeek);
                            cri.setQuantity((costCenterInvLine.getQuantity() * (7 - noDays)) / 7.0);
                            cri.setAmount(costCenterInvLine.getAmount());
                        } else {
                            cri.setQuantity(costCenterInvLine.getQuantity());
                            cri.setAmount(costCenterInvLine.getAmount());
                        }
                        allCostCenterReportLines.add(cri);
                    }
                }
            } else //year change in invoice period
            {
                // Across a year end: start week to the last week of the start year, then week 1 to
                // the end week.
                while (ite.hasNext()) { //process first period
                    CostCenterInvoiceLine costCenterInvLine = (CostCenterInvoiceLine) ite.next();
                    for (int wk = minWeek; wk <= ABSUtil.getWeeksInYear(startDate); wk++) {
                        CostCenterReport cri = new CostCenterReport();
                        cri.setCostCenter(costCenterInvLine.getCostCenter());
                        cri.setYear(ABSUtil.getYearNumber(startDate));
                        cri.setWeek(wk);
                        if (wk == minWeek && ABSUtil.compareSQLDates(firstDateStartWeek, startDate) < 0) {
                            int noDays = ABSUtil.getNoDaysInBetween(firstDateStartWeek, startDate);
                            cri.setQuantity((costCenterInvLine.getQuantity() * (7 - noDays)) / 7.0);
                            cri.setAmount((costCenterInvLine.getAmount()));
                        } else {
                            cri.setQuantity(costCenterInvLine.getQuantity());
                            cri.setAmount(costCenterInvLine.getAmount());
                        }
                        allCostCenterReportLines.add(cri);
                    }
                    for (int wk = 1; wk <= maxWeek; wk++) {
                        CostCenterReport cri = new CostCenterReport();
                        cri.setCostCenter(costCenterInvLine.getCostCenter());
                        cri.setYear(ABSUtil.getYearNumber(endDate));
                        cri.setWeek(wk);
                        if (wk == maxWeek && ABSUtil.compareSQLDates(endDate, lastDateEndWeek) < 0) {
                            int noDays = ABSUtil.getNoDaysInBetween(endDate, lastDateEndWeek);
                            cri.setQuantity((costCenterInvLine.getQuantity() * (7 - noDays)) / 7.0);
                            cri.setAmount(costCenterInvLine.getAmount());
                        } else {
                            cri.setQuantity(costCenterInvLine.getQuantity());
                            cri.setAmount(costCenterInvLine.getAmount());
                        }
                        allCostCenterReportLines.add(cri);
                    }
                }
            }
            ilp.setAllCostCenterReportLines(allCostCenterReportLines);
            ilp.setAllInvoiceLineDetails(invoiceLineDetailsPerInvoiceLine);
        }
    }

    /**
     * Creates correction lines for the previous RENT in advance period from the RQA data
     * between the next period start and end dates of the given invoice header.
     */
    protected void createRENTInAdvanceCorrectionInvoiceLinesFromRQA(ProxyCallbackProgressListener proxyPL,
            ScheduledProcessLogFile logProcessing,
            SelectionCriteria sc1,
            InvoiceHeader invoiceHeader,
            ProductListPerCustomer plpc,
            InvoiceHeader ih,
            HashMap allInvoiceCorrectionTypesCodePerID,
            ArrayList allDipForCustAndPLPC,
            boolean corectionsOnly,
            Date standardStartDate)
            throws ServerArchipelException {
        // The previous invoice's old cost center history is indexed per distribution point, then
        // compared over that invoice's next period with origin 1.
        ArrayList allOldCCHID = pdCostCenterHistInvData.getCollection(sc1);
        Iterator it = allOldCCHID.iterator();
        Hashtable allCCHIDperDipHT = new Hashtable();
        while (it.hasNext()) {
            CostCenterHistInvData oldCCHID = (CostCenterHistInvData) it.next();
            allCCHIDperDipHT.put(oldCCHID.getDistributionPoint(), oldCCHID);
        }
        showDebugMessage(proxyPL, logProcessing, 3, "Create Corrections for the previous RENT in Advance, process RQA between " + ih.getNextPeriodStartDate() + " and " + ih.getNextPeriodEndDate());

        ArrayList allDatesInArrearPeriod;

        allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(ih.getNextPeriodStartDate(), ih.getNextPeriodEndDate());

        createRENTInvoiceLinesFromRQA(proxyPL,
                logProcessing,
                invoiceHeader,
                plpc,
                allDatesInArrearPeriod,
                ih.getNextPeriodStartDate(),
                ih.getNextPeriodEndDate(),
                allDipForCustAndPLPC,
                true,
                allCCHIDperDipHT,
                allInvoiceCorrectionTypesCodePerID,
                true,
                1,
                corectionsOnly,
                false,
                standardStartDate);
    }

    // Sets the rent period price type to 1 when the detail, clipped to the PLPC's active dates,
    // covers exactly the given reference period, otherwise 0; the detail's own dates are used when
    // the clipping throws.
    protected void setRentPeriodPriceType(InvoiceLineDetail ild, Date startDate, Date endDate, ProductListPerCustomer plpc) {
        Date startDateP;
        Date endDateP;
        //fall back to the detail's own dates when the product list dates cannot be used
        try {
            startDateP = ABSUtil.getMaxDate(ild.getStartdate(), plpc.getDateActive());
            endDateP = ABSUtil.getMinDate(ild.getEnddate(), plpc.getDateInactive());
        } catch (Exception e) {
            startDateP = ild.getStartdate();
            endDateP = ild.getEnddate();
        }
        ild.setRentPeriodPriceType((ABSUtil.compareSQLDates(startDateP, startDate) == 0 && ABSUtil.compareSQLDates(endDateP, endDate) == 0) ? 1 : 0);
    }

    /* ----------- Generate BM2 RENT in Advance invoice lines from RQA records ------------- */
    protected void createRENTInAdvanceInvoiceLinesFromRQA_BM2(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, CostCenter defaultCostCenter,
                                                              double rentStopFactor, ArrayList nonBusinessDaysInfo, ArrayList priceLists) throws ServerArchipelException {
        // BM2 in advance: one line with a minimum quantity for the next period, then one
        // correction line per RQA of the current period.
        showDebugMessage(proxyPL, logProcessing, 3, "Create BM2 Rent in Advance line From RQA");
    
        Date firstDayOfCorrectionPeriod, lastDayOfCorrectionPeriod;
        double rentPrice, discount;
        int quantity, numberOfWeeks;
    
        // 1. Check for dateActive and DateInactive for this plpc
        if (ABSUtil.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getNextPeriodStartDate()) < 0) {
            // Inactive before the next period: no line at all.
            showDebugMessage(proxyPL, logProcessing, 3, "Skip PLPC and use it for correction because ");
            showDebugMessage(proxyPL, logProcessing, 3, "Plpc.DateInactive = " + plpc.getDateInactive() + " and InvoiceHeader.NextPeriodStartDate = " + invoiceHeader.getNextPeriodStartDate());
            return;
        }
    
        // Activated after the next period start: left to the next invoice as a correction.
        if (ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getNextPeriodStartDate()) > 0) {
            showDebugMessage(proxyPL, logProcessing, 3, "Skip PLPC and use it on next month\u2019s invoice as a correction because ");
            showDebugMessage(proxyPL, logProcessing, 3, "Plpc.DateActive = " + plpc.getDateActive() + " and InvoiceHeader.NextPeriodStartDate = " + invoiceHeader.getNextPeriodStartDate());
            return;
        }
    
        // 2. Find RQA amount to use (not 0)
        quantity = plpc.getMinimumQuantity();
        // Without a minimum quantity, the minimum is the turnaround percentage of the RQA amount
        // at the header end: 80 % of 50 gives 40.
        if (quantity == 0) {
            int rqaQuantity = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), -1L, -1, true);
            quantity = (int) Math.round(plpc.getMinimumTurnAround() * rqaQuantity / 100.0);
            showDebugMessage(proxyPL, logProcessing, 4, "MinimumTurnAround=" + plpc.getMinimumTurnAround() + ", rqaQuantity=" + rqaQuantity + ", Min quantity= " + quantity);
        }
    
        //3. Find new Price
        // First find new price on GenericPrice
        GenericPrice gPrice = pdPrices.findPrice(2, priceLists, plpc, invoiceHeader.getNextPeriodStartDate());
        // Price at the next period start, monthly-transformed with 4.33 for frequency 115, else
        // the PLPC's current price value.
        rentPrice = -999.0;
        if (gPrice != null) {
            rentPrice = gPrice.getPrice();
            // only if monthly is chosen, price must be transformed
            if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
                rentPrice = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(rentPrice, invoiceHeader, 4.33);
            }
        }
    
        if (rentPrice == -999.0) rentPrice = plpc.getCurrentPriceValue(2);
        discount = plpc.getCurrentDiscountValue(2);
    
        // Amount only for frequency 115: quantity × price × 4.333 × rent stop factor × (100 −
        // discount) / 100, so 40 × 2.00 × 4.333 × 1 × 90 / 100 = 311.976.
        double notRoundAmount = 0;
        if (invoiceHeader.getInvoiceFrequency().getID() == 115L && rentPrice != -999.0) {
            notRoundAmount = quantity * rentPrice * 4.333 * rentStopFactor * (100.0 - discount) / 100.0;
        }
    
        // 3.1 On the InvoiceLine create the corresponding CostCenterInvoice and CostCenterReport entities
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        // Everything is booked on the default cost center.
        insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter, invoiceHeader.getNextPeriodStartDate(), quantity);
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter, quantity, ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
    
        InvoiceLineProduct invLineAdvance = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                                                                     plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), rentPrice, discount, quantity, 0, 0L, notRoundAmount, plpc.getProcessBU_ID(), 0, plpc);
        // subtype of the advance line
        invLineAdvance.setInvoiceLineSubType(7L);
        invLineAdvance.setAllCostCenterReportLines(costCenterReportLines);
        invLineAdvance.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
    
    
        // 3. Create corrections lines for previous months
        firstDayOfCorrectionPeriod = invoiceHeader.getStartDate();
        // Corrections cover the current invoice period.
        lastDayOfCorrectionPeriod = invoiceHeader.getEndDate();
        // get RQAs for plpc
        ArrayList rqaForCorrection = pdRentalQuantityAdjustment.getRQAPerPLPC(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), firstDayOfCorrectionPeriod, lastDayOfCorrectionPeriod);
    
        if (rqaForCorrection != null && rqaForCorrection.size() > 0) {
            showDebugMessage(proxyPL, logProcessing, 3, "Create Corrections for the previous RENT in Advance between " + firstDayOfCorrectionPeriod + " and " + lastDayOfCorrectionPeriod);
    
            numberOfWeeks = 0;
    
            // Get the correct MinimumQuantity for this previous time period
            int minimumQuantity = plpc.getMinimumQuantity();
            double minimumTurnAround = plpc.getMinimumTurnAround();
            int oldPLPC_dateInactive_DayOfMonth = 0;
            ProductListPerCustomer oldPLPC = pdProductListPerCustomer.getProductListPerCustomer(firstDayOfCorrectionPeriod, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
                                                                                                plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), plpc.getBillingMethod(), true, false, false, false);
            // An older PLPC valid at the period start with other minimum settings supplies the
            // minimum, turnaround, price and the day of month of its inactive date.
            if (oldPLPC != null && oldPLPC.getID() != plpc.getID() && (oldPLPC.getMinimumQuantity() != plpc.getMinimumQuantity() || oldPLPC.getMinimumTurnAround() != plpc.getMinimumTurnAround())) {
                minimumQuantity = oldPLPC.getMinimumQuantity();
                oldPLPC_dateInactive_DayOfMonth = ABSUtil.getDayOfMonth(oldPLPC.getDateInactive());
                if (minimumQuantity == 0) {
                    minimumTurnAround = oldPLPC.getMinimumTurnAround();
                    showDebugMessage(proxyPL, logProcessing, 4, "MinimumTurnAround for Correction=" + minimumTurnAround);
                } else {
                    showDebugMessage(proxyPL, logProcessing, 4, "MinimumQuantity for Correction=" + minimumQuantity);
                }
                rentPrice = oldPLPC.getCurrentPriceValue(2);
    
            } else {
                gPrice = pdPrices.findPrice(2, priceLists, plpc, invoiceHeader.getStartDate());
                if (gPrice != null) rentPrice = gPrice.getPrice();
            }
            quantity = 0;
    
            Iterator itRQA = rqaForCorrection.iterator();
            while (itRQA.hasNext()) {
                RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) itRQA.next();
    
                int closedDaysNumber = 0;
                // Closed days from the RQA date to the header end, read at index 2 of the result.
                nonBusinessDaysInfo = pdNonBusinessDay.getClosedDayForCustomerToInvoice(invoiceHeader.getCustomer().getID(), rqa.getAdjustmentDate(), invoiceHeader.getEndDate(), 4);
                if (nonBusinessDaysInfo.size() > 0)
                    closedDaysNumber = ((Integer) nonBusinessDaysInfo.get(2)).intValue();
    
                //calculate number of weeks from the days left until the end of the month
                int rqa_DayOfMonth = ABSUtil.getDayOfMonth(rqa.getAdjustmentDate());
                // Weeks left, rounded up: (30 − day − closed + 6) / 7, so day 10 with 2 closed
                // days gives 24 / 7 = 3. Up to the old PLPC's inactive day, that day replaces 30.
                if (rqa_DayOfMonth > oldPLPC_dateInactive_DayOfMonth) {
                    numberOfWeeks = (30 - rqa_DayOfMonth - closedDaysNumber + 6) / 7;
                } else {
                    numberOfWeeks = (oldPLPC_dateInactive_DayOfMonth - rqa_DayOfMonth - closedDaysNumber + 6) / 7;
                }
    
                // Quantity: the turnaround percentage of the RQA quantity over those weeks, or the
                // minimum quantity per week.
                if (minimumQuantity == 0) {
                    quantity = (int) Math.round(rqa.getQuantity() * minimumTurnAround * numberOfWeeks / 100.0);
                } else {
                    quantity = minimumQuantity * numberOfWeeks;
                }
                showDebugMessage(proxyPL, logProcessing, 4, "numberOfWeeks=" + numberOfWeeks + ",rqa AdjustmentDate=" + rqa.getAdjustmentDate());
    
                // 3.1 On the InvoiceLine create the corresponding CostCenterInvoice and CostCenterReport entities
                ArrayList costCenterReportLinesCorrection = new ArrayList();
                ArrayList costCenterInvoiceLinesCorrection = new ArrayList();
    
                if (invoiceHeader.getInvoiceFrequency().getID() == 115L && rentPrice != -999.0) {
                    notRoundAmount = (quantity * rentPrice);
                }
                insertOrUpdateCostCenterReport(costCenterReportLinesCorrection, defaultCostCenter, rqa.getAdjustmentDate(), quantity);
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesCorrection, defaultCostCenter, quantity, ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
    
    
                InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                                                                      plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), rentPrice, discount, quantity, 0, 0, plpc.getProcessBU_ID(), 0, plpc);
                // subtype of the correction line
                invLine.setInvoiceLineSubType(8L);
                // The correction line keeps the RQA quantity, turnaround, weeks and adjustment
                // date.
                invLine.setInventoryQty(rqa.getQuantity());
                invLine.setMinPercentage(minimumTurnAround);
                invLine.setNumberOfWeeks(numberOfWeeks);
                invLine.setStartdate(rqa.getAdjustmentDate());
                invLine.setAllCostCenterReportLines(costCenterReportLinesCorrection);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrection);
    
            }
        }
    }

    
    
    /* ************************** GET Customer DownPayment to Invoice *********************************** */
    protected void createDownPaymentInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ArrayList<CustomerDownPayment> customerDownPayments, ArrayList<CustomerDownPaymentInvLine> customerDownPaymentInvLines) throws ServerArchipelException {
    
        InvoiceLineVarious invLine, creditInvoiceLine;
    
        // Down payment lines are booked on the week of the header end date.
        int year, week;
        year = ABSUtil.getYearNumberOfWeek(invoiceHeader.getEndDate());
        week = ABSUtil.getWeekNumber(invoiceHeader.getEndDate());
    
        /****************************  DownPayment Invoice *********************************** */
    
        if (customerDownPayments != null) {
    
            // Each down payment becomes a various line (type 32) with quantity 1 and its rounded
            // amount, subtype 0, and a link record is added to customerDownPaymentInvLines.
            Iterator itCDPR = customerDownPayments.iterator();
    
            while (itCDPR.hasNext()) {
                CustomerDownPayment cdp = (CustomerDownPayment) itCDPR.next();
    
                // 3.1 On the InvoiceLine create the corresponding CostCenterInvoice and CostCenterReport entities
                ArrayList costCenterReportLines = new ArrayList();
                ArrayList costCenterInvoiceLines = new ArrayList();
    
                showDebugMessage(proxyPL, logProcessing, 2, "CustomerDownPayment " + cdp.getAmount() + ", startDate=" + cdp.getStartDate());
                // For Down Payment the quantity is 1 and the amount is the down payment amount
                insertOrUpdateCostCenterReport(costCenterReportLines, cdp.getCostCenter(), year, week, 1.0, cdp.getAmount());
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, cdp.getCostCenter(), 1.0, cdp.getAmount());
    
    
                invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[32], invoiceHeader, "-", getInvLineDescription(invoiceLineTypes[32],
                                                                                                                                                             invoiceHeader.getCustomer().getLanguage()), 1.0, 0.0, 0.0,
                                                   ABSUtil.round(cdp.getAmount(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
                                                   session.getCurrentBusinessUnit().getID());
    
                invLine.setInvoiceLineSubType(0L);
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
    
                //save this as CustomerDownPaymentInvLine
                CustomerDownPaymentInvLine cdpil = new CustomerDownPaymentInvLine();
                cdpil.setCustomerDownPayment(cdp);
                cdpil.setInvoiceLine(invLine);
                customerDownPaymentInvLines.add(cdpil);
                invLine.setCostCenter(cdp.getCostCenter());
    
            }
        }
    
        /**************************** CreditDownPayment Invoice *********************************** */
        else if (customerDownPaymentInvLines != null) {
    
            // Without down payments, the given links are credited: negated quantity and amount,
            // subtype 1, the original cost center lines and remark.
            Iterator itCDPIL = customerDownPaymentInvLines.iterator();
    
            while (itCDPIL.hasNext()) {
                CustomerDownPaymentInvLine cdpil = (CustomerDownPaymentInvLine) itCDPIL.next();
                showDebugMessage(proxyPL, logProcessing, 2, "CustomerDownPaymentInvLine " + cdpil.getInvoiceLine().getAmount() + ", invoiceNumber=" + cdpil.getInvoiceLine().getRemark());
    
                // Credit the down payment with the negated quantity and amount of its invoice line
                creditInvoiceLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[32], invoiceHeader, "-",
                                                             getInvLineDescription(invoiceLineTypes[32], invoiceHeader.getCustomer().getLanguage()),
                                                             -cdpil.getInvoiceLine().getBilledQty(), 0.0, 0.0, -cdpil.getInvoiceLine().getAmount(), session.getCurrentBusinessUnit().getID());
    
                creditInvoiceLine.setInvoiceLineSubType(1L);
                creditInvoiceLine.setAllCostCenterInvoiceLines(cdpil.getInvoiceLine().getAllCostCenterInvoiceLines());
                creditInvoiceLine.setAllCostCenterReportLines(cdpil.getInvoiceLine().getAllCostCenterReportLines());
                creditInvoiceLine.setRemark(cdpil.getInvoiceLine().getRemark());
                cdpil.setCreditInvoiceLine(creditInvoiceLine);
                creditInvoiceLine.setCostCenter(cdpil.getCustomerDownPayment().getCostCenter());
            }
        }
    }
}
