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

@SuppressWarnings({"rawtypes", "unchecked"})
@Deprecated
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic
{
	protected int lastYearSQMats = 0;
	protected int lastWeekSQMats = 0;
	
	protected int lastYearSQSets = 0;
	protected int lastWeekSQSets = 0;
	
	protected int lastYearSQItemsInCirculation = 0;
	protected int lastWeekSQItemsInCirculation = 0;
	
	protected InvoiceHeader previousIH;
	protected ArrayList previousIHsInAdvanceToCorrect;
	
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
		
		// The "in advance" sdl window starts at the header's end date instead of the next period
		// start when the corrections module is active and the next period starts before the end
		// date. The same choice is repeated for fillDeliveryWeeksPerYear and for the debug
		// message, so all three must stay in sync.
		if(invoiceHeader.isShouldGetInAdvanceLines())
		{
			// "rent in advance" delivery lines to generate the new invoice lines
			standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(
					plpc.getID(), hasModuleCorrectionsInvoicesInAdvance &&
					ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0 ?
							invoiceHeader.getEndDate() : invoiceHeader.getNextPeriodStartDate(),
					invoiceHeader.getNextPeriodEndDate(), isFinal_forRentInAdvance, 0);
	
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
					// The in-advance start moves one week later. fillDeliveryWeeksPerYear uses
					// this shifted date only when doNotProcessInArrearPeriod is set; the sdl query
					// above already used the unshifted dates.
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
				showDebugMessage(proxyPL, logProcessing, 3,
						new StringBuilder("Create RENT in Advance line, process SDL between ").append(
								hasModuleCorrectionsInvoicesInAdvance &&
								ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0 ?
										invoiceHeader.getEndDate() : invoiceHeader.getNextPeriodStartDate())
								.append(" and ").append(invoiceHeader.getNextPeriodEndDate()).toString());
				// When the rent price has a frequency, the plpc is priced as is. Otherwise a size
				// code of "*" splits the sdl-s into dummy plpc-s so that each group is priced like
				// a frequency.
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
						// A null result produces no in advance lines for this plpc.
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
				// The correction period start moves one week later, and the start year and week
				// are recomputed from the shifted date. Both must move together, because the
				// correction lines use the year and week numbers, not the date.
				if(ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) &&
						ABSUtil.getWeekNumber(invoicePeriod_startDate) == ABSUtil.getWeekNumber(previousIH.getEndDate()))
				{
					invoicePeriod_startDate = ABSUtil.getDatePlusDays(invoicePeriod_startDate, 7);
					nextInvoicePeriod_startYear = ABSUtil.getYearNumberOfWeek(invoicePeriod_startDate);
					nextInvoicePeriod_startWeek = ABSUtil.getWeekNumber(invoicePeriod_startDate);
				}
			}
			else if(previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() > 0 &&
					previousIHsInAdvanceToCorrect.get(0) != null)
			{
				// Only the first entry of previousIHsInAdvanceToCorrect is used. The final invoice
				// before it decides whether the same one-week shift applies.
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
			
			showDebugMessage(proxyPL, logProcessing, 3,
					new StringBuilder("Create Corrections for the previous RENT in Advance, process SDL between ").append(
							invoicePeriod_startDate).append(" and ").append(invoicePeriod_endDate).toString());
			
			if(plpc.getSizeDefinition().getCode().equals("*"))
			{
				ArrayList dummyPLPCs = getDummyPLPCLinesFromSDL_NeglectPricesAndDates(invoiceHeader, plpc, standardDeliveryLines);
				
				if(dummyPLPCs != null)
				{
					for(Iterator itDummy = dummyPLPCs.iterator(); itDummy.hasNext();)
					{
						ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) itDummy.next();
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
		// The price and the discount are read once with argument 2 and used for every invoice line
		// written from this plpc.
		double priceNoFreq = plpc.getCurrentPriceValue(2);
		double discount = plpc.getCurrentDiscountValue(2);

		DeliveryScheme previousDeliveryScheme_forFrequency = null;
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		ArrayList invoiceLineAdditions = new ArrayList();
		ArrayList weeksPerYear = new ArrayList();
		
		long fixedQty = 0;
		// The sdl-s are processed in list order. Invoice lines are grouped by run of consecutive
		// delivery weeks and by delivery scheme, so changing the order changes how lines are
		// grouped.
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

			// A group of collected weeks is closed before this sdl is added when its delivery
			// scheme differs from the previous one. It is also closed when the scheme is the same
			// but the sdl's weeks do not join the collected weeks at either end. An sdl without a
			// delivery scheme never closes the group here.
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
			for(Iterator itYW = sdl.getAllDeliveryWeeksPerYear().iterator(); itYW.hasNext();)
			{
				int deliveryYearWeek = ((Integer) itYW.next()).intValue();
				int year = deliveryYearWeek / 100;
				// Example: 202503 splits into year 2025 and week 3.
				int week = deliveryYearWeek - year * 100;
				// Starting a new sdl resets previousYear/previousWeek to 0. The first week of each
				// sdl is therefore compared against 0/0, and the result of areWeeksConsecutive
				// decides whether the weeks collected so far are closed before this sdl adds to
				// them.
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
				// A week already in the group is not added twice, but the quantities below are
				// still added once for each sdl that delivers in that week.
				if(!weeksPerYear.contains(new Integer(deliveryYearWeek)))
					weeksPerYear.add(new Integer(deliveryYearWeek));
				/*
				 * the invoice line addition (with the fixed quantity)
				 * is created from SDL and not from the cost center report lines
				 */
				// update the invoice line addition and cost center report lines
				if(sdl.getFixedRentQuantity() != 0)
				{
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
			createOrUpdateRENTInAdvanceInvoiceLineFromSDL(proxyPL, logProcessing, invoiceHeader, costCenterReportLines, costCenterInvoiceLines,
					invoiceLineAdditions, priceNoFreq, discount, plpc, weeksPerYear, previousDeliveryScheme_forFrequency, priceLists);
		}
	}
	
	/*
	 * checks whether the delivery weeks of an sdl join the collected weeks at either end
	 */
	private boolean canCompressSdls(ArrayList weeksPerYear, ArrayList sdlDeliveryWeeks)
	{
		// Empty or null lists never compress, so the caller closes the group.
		if(weeksPerYear == null || weeksPerYear.size() == 0) return false;
		if(sdlDeliveryWeeks == null || sdlDeliveryWeeks.size() == 0) return false;
			// check if the biggest week of the first sdl and the smallest week of second area consecutive 
			int deliveryYearWeek = ((Integer) sdlDeliveryWeeks.get(0)).intValue();
			// Weeks are packed as YYYYWW, e.g. 202452 gives year 2024 and week 52. The check runs
			// in both directions: first the sdl's first week against the last collected week, then
			// the sdl's last week against the first collected week.
			int year = deliveryYearWeek / 100;
			int week = deliveryYearWeek - year * 100;
			
			deliveryYearWeek = ((Integer) weeksPerYear.get(weeksPerYear.size() - 1)).intValue();
			// they should be consecutive if they will be compressed
			boolean b = ABSUtil.areWeeksConsecutive(year, week, deliveryYearWeek / 100,
					deliveryYearWeek - (deliveryYearWeek / 100) * 100);
			if(b) return true;
			
			// check if the biggest week of the second and the smallest week of first area consecutive 
			deliveryYearWeek = ((Integer) sdlDeliveryWeeks.get(sdlDeliveryWeeks.size() - 1)).intValue();
			year = deliveryYearWeek / 100;
			week = deliveryYearWeek - year * 100;
			
			deliveryYearWeek = ((Integer) weeksPerYear.get(0)).intValue();
			b = ABSUtil.areWeeksConsecutive(year, week, deliveryYearWeek / 100,
					deliveryYearWeek - (deliveryYearWeek / 100) * 100);
			
			return b;
		
	}

}
