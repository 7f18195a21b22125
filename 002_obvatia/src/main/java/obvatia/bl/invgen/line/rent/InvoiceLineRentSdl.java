/*
 * Builds rental invoice lines for one customer product from its standard delivery lines (SDLs). It
 * covers three cases: rent for the current invoice period, rent billed in advance for the next
 * period, and correction lines for earlier in-advance invoices. SDLs are fetched per product, and
 * for in-advance work their delivery weeks are filled in as packed year-week integers. They are
 * then grouped by price, delivery-scheme frequency, scheme code or run of consecutive weeks, and
 * summed into cost-center report and invoice lines before being handed to the inherited
 * createProductInvoiceLine. Corrections compare what should have been invoiced with what earlier
 * in-advance headers billed, subtract the two, then compress the difference into lines. All
 * methods share inherited settings, data-access beans, invoice entities and the debug writer on
 * custInvGen.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.Main;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineAddition;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.invgen.comparator.InvoiceLineDSC_WEEKSComparator;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Spring bean with prototype scope, so each lookup through the container yields a new instance.
 * The methods below keep no fields of their own and work through the inherited beans and entities.
 */
@Service
@Scope(value="prototype")
public class InvoiceLineRentSdl extends AbstractInvoiceLineGenerator {

	/**
	 * Bills rent when prices depend on delivery-scheme frequency. The first pass walks every
	 * helper date and every SDL that should bill rent on that date. It files the SDL and the date
	 * as a pair under frequency, then under the price found for that frequency. The second pass
	 * makes one rent line per frequency and price, with delivered amounts per cost center taken
	 * from the supplied map or computed from the grouped SDLs.
	 */
	private void createRENTInvoiceLinesFromSDL_PriceFrequency(InvoiceHeader invoiceHeader, ArrayList helperDates, ProductListPerCustomer plpc, ArrayList standardDeliveryLines, double discount, HashMap
            deliveredAmtPerDelSchemePerPrice, HashMap deliveredAmtIncludingNoChargePerPrice) throws ServerArchipelException
    {
        // Points at the inner price map of the frequency currently being filled. It is reassigned
        // whenever the frequency changes, and cleared per frequency in the second pass.
        HashMap<Double,ArrayList<?>> sdlPerPrice = null;
        // Two-level grouping: frequency maps to price, and price maps to a flat list of
        // alternating SDL and date entries.
        HashMap<Integer,HashMap<Double,ArrayList<?>>> sdlPerPricePerFrequency = new HashMap<Integer,HashMap<Double,ArrayList<?>>>();
        int frequency = -1;
        ArrayList standardDeliveryLinesAndDates = null;
        Date date;
        StandardDeliveryLine sdl;
        double price;
        String txtPrice;

        Iterator itHelperDates = helperDates.iterator();
        while (itHelperDates.hasNext())
        {
            date = (Date)itHelperDates.next();
            // Resetting per date forces a fresh price lookup for the first billable SDL of every
            // helper date, because the price may depend on the date.
            frequency = -1;
            Iterator itSDL = standardDeliveryLines.iterator();

            while (itSDL.hasNext())
            {
                sdl = (StandardDeliveryLine)itSDL.next();
                // An SDL without a delivery scheme has no frequency to price by, so it is never
                // grouped here.
                if (sdl.getDeliveryScheme() != null)
                {
                    if (ilR_UtilityBean.shouldBillRentFromSDL(custInvGen, sdl, date, false, false))
                    {
                        // The price lookup runs only when this SDL's frequency differs from the
                        // previous billable SDL on the same date. Otherwise the pair goes into the
                        // list already selected. For frequencies 2, 2, 4 there are two lookups;
                        // for 2, 4, 2 there are three, because only the last frequency is
                        // remembered.
                        if (frequency == -1 ||
                            frequency != sdl.getDeliveryScheme().getFrequency())
                        {
                            frequency = sdl.getDeliveryScheme().getFrequency();
                            if (sdlPerPricePerFrequency.get(frequency) == null)
                            {
                            	sdlPerPrice = new HashMap<Double,ArrayList<?>>();
                            	sdlPerPricePerFrequency.put(frequency, sdlPerPrice);
                            }else
                                sdlPerPrice = sdlPerPricePerFrequency.get(frequency);

                            boolean hasUnderUse = settingsAndModules.hasModule("UNDERUSE");
                            // With price-determination method 0 the price is taken at the invoice
                            // end date; any other method uses the helper date being processed.
                            // Under the UNDERUSE module, plpc.getRentType receives true.
                            GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(plpc.getRentType(hasUnderUse), frequency, invoiceHeader.getCustomer().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID(), (settingsAndModules.getInvoicePriceDeterminationMethod() == 0)?invoiceHeader.getEndDate():date);
                            // -999 is what a missing price becomes. Later steps test for it to
                            // skip amount calculation and to add a remark.
                            price = (gPrice == null)?-999:gPrice.getPrice();
                            txtPrice = ", Price=" + price;
                            // For invoice frequency ID 115 the weekly price is converted through
                            // transformInMonthlyPrice with factor 4.33 and the BM2EXCESS and
                            // coefficient settings. The converted value becomes the grouping key,
                            // so dates with different weekly prices can fall into one group if
                            // they convert to the same figure. The other monthly branch changes
                            // only the debug label.
                            if (invoiceHeader.getInvoiceFrequency().getID() == 115 )
                            {
                                price = transformInMonthlyPrice(price, invoiceHeader, 4.33, settingsAndModules.hasModule("BM2EXCESS"), settingsAndModules.getCoefficientCalculationSS());
                                txtPrice = ", Price/month=" + price;
                            }
                            else if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
                                txtPrice =", Price/month=" + price;

                            // Fetches or creates the pair list for this price. Putting it back is
                            // harmless when it already exists.
                            standardDeliveryLinesAndDates = (ArrayList)sdlPerPrice.get(new Double(price));
                            if (standardDeliveryLinesAndDates == null)
                                standardDeliveryLinesAndDates = new ArrayList();

                            sdlPerPrice.put(new Double(price), standardDeliveryLinesAndDates);

                            custInvGen.write_debugMessage(4, "Frequency=" + frequency + ", date=" + date + txtPrice);
                        }
                        // Entries are appended as SDL then date. createRENTInvoiceLineFromSDL
                        // reads them two at a time, so this order must be kept.
                        standardDeliveryLinesAndDates.add(sdl);
                        standardDeliveryLinesAndDates.add(date);
                    }
                }
            }
        }

        HashMap<DeliveryScheme,Integer> delAmountsPerScheme;
        HashMap<CostCenter,Integer> deliveredAmtIncludingNoChargeCC;
        // Second pass: each frequency bucket, then each price inside it, becomes one call to
        // createRENTInvoiceLineFromSDL.
        Set<Integer> enumFreqIter = sdlPerPricePerFrequency.keySet();
        Iterator <Integer>itFreq= enumFreqIter.iterator();
        Integer freqKey;
        while (itFreq.hasNext())
        {
            freqKey = itFreq.next();
            sdlPerPrice = sdlPerPricePerFrequency.get(freqKey);
            Set<Double> enumIter = sdlPerPrice.keySet();
            Iterator<Double> itPrice = enumIter.iterator();
            while (itPrice.hasNext())
            {
                price = itPrice.next();
                // When no per-price no-charge amounts were supplied (the caller passes null for
                // straight even exchange), they are computed from the grouped entries and the
                // per-scheme delivered amounts for this price, if any.
                if (deliveredAmtIncludingNoChargePerPrice == null)
                {
                    delAmountsPerScheme = (deliveredAmtPerDelSchemePerPrice == null)?null:(HashMap<DeliveryScheme,Integer>)deliveredAmtPerDelSchemePerPrice.get(new Double(price));
                    deliveredAmtIncludingNoChargeCC = ilR_UtilityBean.calculateCCDeliveredAmount((ArrayList<StandardDeliveryLine>)sdlPerPrice.get(new Double(price)), delAmountsPerScheme, true);
                } else
                    deliveredAmtIncludingNoChargeCC = (HashMap<CostCenter,Integer>)deliveredAmtIncludingNoChargePerPrice.get(new Double(price));

                createRENTInvoiceLineFromSDL(invoiceHeader, plpc, helperDates, sdlPerPrice.get(new Double(price)), price, discount, deliveredAmtIncludingNoChargeCC);
            }
            // The inner map is emptied once its lines are made, so a bucket is never billed twice.
            sdlPerPrice.clear();
            sdlPerPrice = null;
        }
    }

    /**
     * Bills rent when the price does not depend on frequency. The price for each helper date comes
     * from the precomputed per-date map, and every billable SDL on that date is filed as an SDL
     * and date pair under that price. One rent line is then created per distinct price.
     */
    private void createRENTInvoiceLinesFromSDL_PriceNoFrequency(InvoiceHeader invoiceHeader, ArrayList helperDates, ProductListPerCustomer plpc, ArrayList standardDeliveryLines, double discount, HashMap
            deliveredAmtIncludingNoChargePerPrice, HashMap allActiveRENTPricesPerDate)throws ServerArchipelException
    {
        HashMap<Double,ArrayList<?>> sdlPerPrice = new HashMap<Double,ArrayList<?>>();
        ArrayList standardDeliveryLinesAndDates = null;
        Date date;
        StandardDeliveryLine sdl;
        double price;
        String txtPrice;
        Double dPrice;

        Iterator itHelperDates = helperDates.iterator();
        while (itHelperDates.hasNext())
        {
            date = (Date)itHelperDates.next();
            // A date missing from the map gets -999, so its SDLs are grouped under the
            // missing-price key rather than dropped.
            dPrice = (Double)allActiveRENTPricesPerDate.get(date);
            price = (dPrice != null)?dPrice.doubleValue():-999;
            txtPrice = ", Price=" + price;
            // Frequency IDs 115 and 112 and the monthly-price check only change the debug label
            // here; the price itself is not converted in this method.
            if (invoiceHeader.getInvoiceFrequency().getID() == 115 ||
                        invoiceHeader.getInvoiceFrequency().getID() == 112 ||
                        isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
                txtPrice = ", Price/month=" + price;

            Iterator itSDL = standardDeliveryLines.iterator();
            while (itSDL.hasNext())
            {
                sdl = (StandardDeliveryLine)itSDL.next();
                // Unlike the frequency variant, SDLs without a delivery scheme are not excluded
                // here; shouldBillRentFromSDL alone decides.
                if (ilR_UtilityBean.shouldBillRentFromSDL(custInvGen, sdl, date, false, false))
                {
                    standardDeliveryLinesAndDates = (ArrayList)sdlPerPrice.get(new Double(price));
                    if (standardDeliveryLinesAndDates == null)
                        standardDeliveryLinesAndDates = new ArrayList();

                    // Same SDL-then-date pairing as the frequency variant, which
                    // createRENTInvoiceLineFromSDL depends on.
                    standardDeliveryLinesAndDates.add(sdl);
                    standardDeliveryLinesAndDates.add(date);
                    sdlPerPrice.put(new Double(price), standardDeliveryLinesAndDates);
                    custInvGen.write_debugMessage(6, "StDelLineID=" + sdl.getID() + ",Date=" + date + txtPrice);
                }
            }
        }

        Set<Double> enumIter = sdlPerPrice.keySet();
        Iterator<Double> itPrice = enumIter.iterator();
        while (itPrice.hasNext())
        {
            Object obj = itPrice.next();
            if (obj == null)
                continue;

            price = (Double)obj;
            // No-charge delivered amounts are looked up by the same price key. When no map was
            // supplied, null is passed and cost-center amounts are left to processCCDelAmounts.
            createRENTInvoiceLineFromSDL(invoiceHeader, plpc, helperDates, sdlPerPrice.get(new Double(price)), price, discount, (deliveredAmtIncludingNoChargePerPrice != null)?(HashMap<CostCenter,Integer>)deliveredAmtIncludingNoChargePerPrice.get(new Double(price)):null);
        }
        sdlPerPrice.clear();
        sdlPerPrice = null;
        standardDeliveryLinesAndDates = null;
    }

    /**
     * Entry point for in-advance rent. First, if the header asks for in-advance lines, it bills
     * the next period (nextPeriodStartDate to nextPeriodEndDate) from active SDLs. Then, whether
     * or not that ran, it builds correction lines for earlier in-advance invoices over the
     * correction date and week range. With the BDE module, both ranges can start one week later
     * when the previous invoice ended late in the same week.
     */
    public void createRENTInAdvanceInvoiceLinesFromSDL(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, Date startDateCorrections, Date endDateCorrections, int startYearCorrections, int
            startWeekCorrections, int endYearCorrections, int endWeekCorrections, ArrayList correctionInvoiceLines, ArrayList priceLists
            ,InvoiceLineRentInvoiceEntities iLR_InvoiceEntities)throws ServerArchipelException
    {
        // Default start of the in-advance range; it is replaced only by the BDE shift below.
        Date startDate = invoiceHeader.getNextPeriodStartDate();
        ArrayList standardDeliveryLines;
        InvoiceHeader previousIH = invoiceEntities.getPreviousIH();
        // Earlier in-advance headers of this customer and business unit whose lines the correction
        // step compares against.
        ArrayList previousIHsInAdvanceToCorrect = iLR_InvoiceEntities.getPreviousIHsInAdvanceToCorrect(invoiceHeader.getCustomer(), invoiceHeader.getInvoiceBusinessUnit(), previousIH);
        boolean hasBDE = settingsAndModules.hasModule("BDE");
        if (invoiceHeader.isShouldGetInAdvanceLines())
        {
        	boolean hasModuleCorrectionsInvoicesInAdvance = 
        			settingsAndModules.hasModule("CORRECTIONSINVOICESINADVANCE");
        	
            // With the CORRECTIONSINVOICESINADVANCE module, and when the next period starts before
            // the invoice end date, SDLs are fetched from the invoice end date instead. This stops
            // the overlap already covered by the current invoice from being billed again in
            // advance.
            standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(plpc.getID(),
            		(hasModuleCorrectionsInvoicesInAdvance && 
            				ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0)?
            						invoiceHeader.getEndDate():
            							invoiceHeader.getNextPeriodStartDate(),
            								invoiceHeader.getNextPeriodEndDate(), true, 0);
            if (standardDeliveryLines != null && standardDeliveryLines.size() > 0)
            {
                // BDE only: when the previous invoice was in arrears (no next-period start) and
                // ended on a day at or after the converted Java day 5, in the same week in which
                // the next period starts, the in-advance start moves seven days later. That week
                // was already billed.
                if (hasBDE && invoiceHeader.getNextPeriodStartDate() != null && previousIH != null && previousIH.getNextPeriodStartDate() == null)
                {
                    if (ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate()) == ABSUtil.getWeekNumber(previousIH.getEndDate()))
                        startDate = ABSUtil.getDatePlusDays(invoiceHeader.getNextPeriodStartDate(), 7);
                }

                boolean doNotProcessInArrearPeriod = invoiceEntities.isDoNotProcessInArrearPeriod();
                // When in-arrear processing is switched off, weeks are filled from startDate,
                // which may carry the BDE shift. Otherwise they start from the same date rule used
                // for the SDL query above.
                fillDeliveryWeeksPerYear(standardDeliveryLines, (doNotProcessInArrearPeriod)?startDate:
                		(hasModuleCorrectionsInvoicesInAdvance && 
    				ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0)?
    						invoiceHeader.getEndDate():
    							invoiceHeader.getNextPeriodStartDate(), 
    						invoiceHeader.getNextPeriodEndDate());
                custInvGen.write_debugMessage(3, "Create RENT in Advance line, process SDL between " + ((hasModuleCorrectionsInvoicesInAdvance && 
        				ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0)?
								invoiceHeader.getEndDate():
									invoiceHeader.getNextPeriodStartDate()) + " and " + invoiceHeader.getNextPeriodEndDate());
                // With frequency-based prices, and for sizes other than the wildcard "*", the SDLs
                // are billed against the product line itself.
                if (plpc.isRentPriceFrequency())
                {
                    custInvGen.write_debugMessage(3, "Rent price frequency");
                    createRENTInAdvanceInvoiceLinesFromSDL(invoiceHeader, plpc, standardDeliveryLines, priceLists);
                } else
                {
                    custInvGen.write_debugMessage(3, "Rent price no frequency");
                    // For the wildcard size "*", one copy of the product line is made per distinct
                    // size found on the SDLs. Each copy is billed with the full SDL list.
                    if (plpc.getSizeDefinition().getCode().equals("*"))
                    {
                        ArrayList<ProductListPerCustomer> dummyPLPCs = getDummyPLPCLinesFromSDL_NeglectPricesAndDates(invoiceHeader, plpc, standardDeliveryLines);
                        if (dummyPLPCs != null)
                        {
                            ProductListPerCustomer dummyPLPC;
                            // The loop body assigns the next copy, then the update clause bills
                            // it, so every copy is processed once, in list order.
                            for (Iterator itDummy = dummyPLPCs.iterator(); itDummy.hasNext(); createRENTInAdvanceInvoiceLinesFromSDL(invoiceHeader, dummyPLPC, standardDeliveryLines, priceLists))
                                dummyPLPC = (ProductListPerCustomer)itDummy.next();

                        }
                    } else
                        createRENTInAdvanceInvoiceLinesFromSDL(invoiceHeader, plpc, standardDeliveryLines, priceLists);
                }
            }
        }
        // The corrections pass runs even when no in-advance lines were requested. It fetches
        // active SDLs over the correction date range.
        standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(plpc.getID(), startDateCorrections, endDateCorrections, true, 0);
        if (standardDeliveryLines != null)
        {
            // Customer rent period 1 turns on justAdditions: negative differences are clamped to
            // zero, so corrections can add quantity but never credit it.
            boolean justAdditions = invoiceHeader.getCustomer().getRentPeriod() == 1;
            // Same BDE week-skip rule as above, applied to the correction start. The year and week
            // are recomputed so the week-range filter in getAlreadyInvoicedLines matches the
            // shifted date.
            if (hasBDE && invoiceHeader.getNextPeriodStartDate() != null && previousIH != null && previousIH.getNextPeriodStartDate() == null)
            {
                if (ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && ABSUtil.getWeekNumber(startDateCorrections) == ABSUtil.getWeekNumber(previousIH.getEndDate()))
                {
                    startDateCorrections = ABSUtil.getDatePlusDays(startDateCorrections, 7);
                    startYearCorrections = ABSUtil.getYearNumberOfWeek(startDateCorrections);
                    startWeekCorrections = ABSUtil.getWeekNumber(startDateCorrections);
                }
            } else
            {
                // Without the previous-header shift, the rule is checked against the final invoice
                // before the first in-advance header being corrected, using that header's
                // next-period start date.
                InvoiceHeader ihToCorrect = null;
                if (previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() > 0 && previousIHsInAdvanceToCorrect.get(0) != null)
                {
                    Date nextInAdvanceStartDate = ((InvoiceHeader)previousIHsInAdvanceToCorrect.get(0)).getNextPeriodStartDate();
                    InvoiceHeader beforePreviousIH = pdInvoiceHeader.getPreviousFinalInvoice(invoiceHeader.getCustomer().getID(), nextInAdvanceStartDate, ((InvoiceHeader)previousIHsInAdvanceToCorrect.get(0)).getID());
                    if (hasBDE && invoiceHeader.getNextPeriodStartDate() != null && beforePreviousIH != null && beforePreviousIH.getNextPeriodStartDate() == null)
                    {
                        if (ABSUtil.getABSDayOfWeek(beforePreviousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && ABSUtil.getWeekNumber(nextInAdvanceStartDate) == ABSUtil.getWeekNumber(beforePreviousIH.getEndDate()))
                        {
                            startDateCorrections = ABSUtil.getDatePlusDays(startDateCorrections, 7);
                            startYearCorrections = ABSUtil.getYearNumberOfWeek(startDateCorrections);
                            startWeekCorrections = ABSUtil.getWeekNumber(startDateCorrections);
                        }
                    }
                }
            }
            // Delivery weeks end at the product line's inactive date when that comes on or before
            // the correction end date.
            fillDeliveryWeeksPerYear(standardDeliveryLines, startDateCorrections, (ABSUtil.compareSQLDates(plpc.getDateInactive(), endDateCorrections) <= 0)?plpc.getDateInactive() : endDateCorrections);
            custInvGen.write_debugMessage(3, "Create Corrections for the previous RENT in Advance, process SDL between " + startDateCorrections + " and " + endDateCorrections);
            // Corrections for the wildcard size follow the same per-size copy pattern as the
            // in-advance path; the return only ends the method early.
            if (plpc.getSizeDefinition().getCode().equals("*"))
            {
                ArrayList<ProductListPerCustomer> dummyPLPCs = getDummyPLPCLinesFromSDL_NeglectPricesAndDates(invoiceHeader, plpc, standardDeliveryLines);
                if (dummyPLPCs != null)
                {
                    ProductListPerCustomer dummyPLPC;
                    for (Iterator itDummy = dummyPLPCs.iterator(); itDummy.hasNext(); createRENTInAdvanceCorrectionInvoiceLinesFromSDL(invoiceHeader, dummyPLPC, standardDeliveryLines,
            				  correctionInvoiceLines, justAdditions, null, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, previousIHsInAdvanceToCorrect))
                        dummyPLPC = (ProductListPerCustomer)itDummy.next();

                    return;
                }
            } else
                createRENTInAdvanceCorrectionInvoiceLinesFromSDL(invoiceHeader, plpc, standardDeliveryLines, correctionInvoiceLines, justAdditions, null, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, previousIHsInAdvanceToCorrect);
        }
    }

    /**
     * Stores on each SDL the packed year-week integers (year * 100 + week) of its rent weeks
     * inside the given range. The SDL's own active and inactive dates narrow the range first. The
     * end is pulled back to the end of the previous week, per getPrevEndOfWeekBeforeDate. SDLs
     * left with an empty range are removed from the caller's list.
     */
    public void fillDeliveryWeeksPerYear(ArrayList stdDelLines, Date startDate, Date endDate) throws ServerArchipelException
    {
        if (stdDelLines == null || stdDelLines.size() <= 0)
            return;
        try
        {
            Iterator it = stdDelLines.iterator();
            while (it.hasNext()) 
            {
                StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
                // A null active date counts as the minimum date and a null inactive date as the
                // maximum date, so open-ended SDLs are limited only by the requested range.
                Date minDate = ABSUtil.getMaxDate(startDate, ((sdl.getDateActive() != null)?sdl.getDateActive():ABSUtil.getABSMinDate()));
                Date maxDate = ABSUtil.getPrevEndOfWeekBeforeDate(ABSUtil.getMinDate(endDate, (sdl.getDateInactive() != null)?sdl.getDateInactive():ABSUtil.getABSMaxDate()));
                // Removed through the iterator, so the SDL disappears from the list the caller
                // later bills. Its stale week list is never read.
                if (ABSUtil.compareSQLDates(minDate, maxDate) > 0)
                {
                    it.remove();
                    continue;
                }
                
                int startYear = ABSUtil.getYearNumberOfWeek(minDate);
                int startWeek = ABSUtil.getWeekNumber(minDate);
                int endYear = ABSUtil.getYearNumberOfWeek(maxDate);
                int endWeek = ABSUtil.getWeekNumber(maxDate);
                ArrayList deliveryYears = new ArrayList();
                // Across years, weeks are gathered from startWeek to the last week of the first
                // year, then whole years in between, then week 1 to endWeek. For a start of year
                // 1233 week 50 and an end of year 1235 week 3, that gives 1233/50-end, all of
                // 1234, then 1235/1-3.
                if (startYear != endYear)
                {
                	deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(startYear, startWeek, ABSUtil.getWeeksInYear(startYear)));
                    for (int crtYear = startYear + 1; crtYear <= endYear - 1; crtYear++)
                    	deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(crtYear, 1, ABSUtil.getWeeksInYear(crtYear)));

                    deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(endYear, 1, endWeek));
                } else
                	deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(startYear, startWeek, endWeek));

                sdl.setAllDeliveryWeeksPerYear(deliveryYears);
                continue;
            }
        }
        catch(Exception e)
        {
            // Any exception, including a failed cast, is passed to ExceptionHandlerServer.handle
            // instead of being rethrown directly. SDLs already filled keep their weeks.
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Rent for the current period. The helper dates run from the first date (start) to the last
     * date (end). They are adjusted for the BDE week rules and collapsed to one date for monthly
     * invoicing. The method then fetches the SDLs, drops those with zero fixed rent, and
     * dispatches to frequency-based or per-date pricing. It does nothing when there are no helper
     * dates or no SDLs.
     */
    public void createRENTInvoiceLinesFromSDL(InvoiceHeader invoiceHeader, ArrayList helperDates, ProductListPerCustomer plpc, HashMap<Date, Double> allActiveRENTPricesPerDate, ArrayList discountLists, HashMap 
            deliveredAmtIncludingNoChargePerPrice, HashMap deliveredAmtPerDelSchemePerPrice)throws ServerArchipelException
    {
        if (helperDates == null || helperDates.size() == 0)
            return;

        Date startDate = (Date)helperDates.get(0);
        Date endDate = (Date)helperDates.get(helperDates.size() - 1);
        // No copy is made, so the removals and additions below change the caller's helperDates
        // list.
        ArrayList endWeekends = helperDates;
        boolean hasBDE = settingsAndModules.hasModule("BDE");
        InvoiceHeader previousIH = invoiceEntities.getPreviousIH();
        // BDE with an in-arrear header: the first date is dropped when the previous invoice ended
        // late in that same week, and the invoice end date is added when it falls late in a week
        // that the last helper date does not close. In the other branch, the end date is added
        // when it is missing, falls late in the week, and lies in a different week from the next
        // period's start.
        if (hasBDE && invoiceHeader.getNextPeriodStartDate() == null && previousIH != null && previousIH.getEndDate() != null)
        {
            if (ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && ABSUtil.getWeekNumber(startDate) == ABSUtil.getWeekNumber(previousIH.getEndDate()) && endWeekends.contains(startDate))
                endWeekends.remove(0);
            if (ABSUtil.compareSQLDates(ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getEndDate()), endDate) != 0 && ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5))
                endWeekends.add(invoiceHeader.getEndDate());
        } else
        if (hasBDE && !ABSUtil.containsDate(endWeekends, invoiceHeader.getEndDate()) && ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate()) != ABSUtil.getWeekNumber(invoiceHeader.getEndDate()))
            endWeekends.add(invoiceHeader.getEndDate());
        // A header that has an in-advance part, following an in-arrear previous invoice, also
        // drops its first date when the previous invoice ended late in that week. That week was
        // billed then.
        if (hasBDE && invoiceHeader.getNextPeriodStartDate() != null && previousIH != null && previousIH.getNextPeriodStartDate() == null && ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && ABSUtil.getWeekNumber(startDate) == ABSUtil.getWeekNumber(previousIH.getEndDate()) && endWeekends.contains(startDate))
            endWeekends.remove(0);
        // For frequency ID 115 or a monthly price, the start collapses to the end date and a
        // single billing date is used. For dates d1…d4, SDLs are then fetched for d4 only and
        // billed once at the monthly price.
        if (invoiceHeader.getInvoiceFrequency().getID() == 115 || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
        {
            startDate = endDate;
            endWeekends = new ArrayList();
            if (hasBDE && invoiceHeader.getNextPeriodStartDate() == null && previousIH != null && previousIH.getEndDate() != null)
            {
                if (ABSUtil.compareSQLDates(ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getEndDate()), endDate) != 0 && ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5))
                    endWeekends.add(invoiceHeader.getEndDate());
            } else
                endWeekends.add(endDate);
        }
        custInvGen.write_debugMessage(3, "process SDL: start date=" + startDate + ", end date=" + endDate);
        // Fetches inactive SDLs as well (false flag), with the inactive-product setting passed
        // through. The range is startDate to endDate, which for monthly invoicing is a single
        // date.
        ArrayList<StandardDeliveryLine> standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(plpc.getID(), startDate, endDate, false, settingsAndModules.getInvoiceInactiveCPLProducts());
        if (standardDeliveryLines == null || standardDeliveryLines.size() == 0)
            return;

        // SDLs with zero fixed rent quantity would add nothing and are dropped before grouping.
        for (Iterator<StandardDeliveryLine> it = standardDeliveryLines.iterator(); it.hasNext();)
        {
            StandardDeliveryLine sdl = it.next();
            if (sdl.getFixedRentQuantity() == 0)
                it.remove();
        }

        // Discount kind 2 is the same kind used for prices elsewhere in this rent code.
        double discount = plpc.getCurrentDiscountValue(2);
        if (plpc.isRentPriceFrequency())
        {
            custInvGen.write_debugMessage(3, "Rent price frequency");
            // For straight even exchange the no-charge map is replaced by null, so the frequency
            // variant recomputes delivered amounts per cost center from the grouped SDLs.
            createRENTInvoiceLinesFromSDL_PriceFrequency(invoiceHeader, endWeekends, plpc, standardDeliveryLines, discount, deliveredAmtPerDelSchemePerPrice, (plpc.isStraightEvenExchange())?null:deliveredAmtIncludingNoChargePerPrice);
        } else
        {
            custInvGen.write_debugMessage(3, "Rent price no frequency");
            // For the wildcard size, per-size copies come from the utility bean, which also
            // receives the billing dates. Each copy is billed with its own current discount rather
            // than the discount of the original product line.
            if (plpc.getSizeDefinition().getCode().equals("*"))
            {
                ArrayList<ProductListPerCustomer> dummyPLPCs = ilR_UtilityBean.getDummyPLPCLinesFromSDL_NeglectPrices(custInvGen, invoiceHeader, plpc, standardDeliveryLines, endWeekends);
                if (dummyPLPCs != null)
                {
                    ProductListPerCustomer dummyPLPC;
                    // Body assigns, update clause bills. The return that follows skips the
                    // non-wildcard branch only when copies were produced.
                    for (Iterator<ProductListPerCustomer> itDummy = dummyPLPCs.iterator(); itDummy.hasNext(); createRENTInvoiceLinesFromSDL_PriceNoFrequency(invoiceHeader, endWeekends, dummyPLPC, standardDeliveryLines, dummyPLPC.getCurrentDiscountValue(2), deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate))
                        dummyPLPC = itDummy.next();

                    return;
                }
            } else
            {
                createRENTInvoiceLinesFromSDL_PriceNoFrequency(invoiceHeader, endWeekends, plpc, standardDeliveryLines, discount, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
            }
        }
    }

    /**
     * Turns one group of SDL and date pairs into invoice lines, one per budget code. It sums fixed
     * rent per cost center and per cost center and week, applies monthly scaling, the net-price
     * setting and the coefficient, and then creates the product line. A frequency-priced line
     * whose price is -999 gets a remark listing the frequencies involved.
     */
    private void createRENTInvoiceLineFromSDL(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList endWeekends, ArrayList standardDeliveryLinesAndDates, double price, double discount
            , HashMap<?, ?> deliveredAmtPerCostCenter)throws ServerArchipelException
    {
    	// Fetched from the container on each call, and they shadow any same-named inherited
    	// members inside this method.
    	CostCenterReportProcess ccrp=Main.getBean(CostCenterReportProcess.class);
    	CostCenterInvoiceLineProcess ccil=Main.getBean(CostCenterInvoiceLineProcess.class);
        Iterator<?> it = standardDeliveryLinesAndDates.iterator();
        int frequency = -1;
        String frequencies = "";
        DeliveryScheme delSchemeWithMinFrequency = null;
        HashMap costCenterInvoiceLinesPerBudget = new HashMap();
        HashMap costCenterReportLinesPerBudget = new HashMap();
        // Reads two items per round, the SDL then its date, matching the order in which the
        // grouping methods append them.
        while (it.hasNext()) 
        {
            StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
            Date date = (Date)it.next();
            // Keeps the scheme with the lowest frequency seen in the group. Its code is stamped on
            // every line produced from this group.
            if (sdl.getDeliveryScheme() != null && (delSchemeWithMinFrequency == null || delSchemeWithMinFrequency.getFrequency() > sdl.getDeliveryScheme().getFrequency()))
            {
                delSchemeWithMinFrequency = sdl.getDeliveryScheme();
            }
            int year = ABSUtil.getYearNumberOfWeek(date);
            int week = ABSUtil.getWeekNumber(date);
            boolean useBudget = false;
            // A budget applies only with budget usage 2, when the budget definition covers the
            // invoice end date and is marked for invoicing.
            if (plpc.getBudgetUsage() == 2 && plpc.getCustomerBudegetDef() != null)
            {
                CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
                if (ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0 && ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0 && budget.isUsedForInvoicing())
                    useBudget = true;
            }
            String budgetCode = "";
            if (useBudget)
            {
                // A product line that allows return to stock is never charged to the budget. An
                // empty budget code means the no-budget bucket.
                if (sdl.getProductListPerCustomer().getAllowReturnToStock() > 0)
                    budgetCode = "";
                else
                    budgetCode = plpc.getCustomerBudegetDef().getCode();
                if (!budgetCode.equals(""))
                {
                    // Distribution points listed as exempt also fall back to the empty budget
                    // code, so their quantities land on the no-budget line.
                    ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
                    if (list != null)
                    {
                        for (Iterator iterator = list.iterator(); iterator.hasNext();)
                        {
                            PLPCDistribPointNoBudget plpcDistribPointNoBudget = (PLPCDistribPointNoBudget)iterator.next();
                            if (sdl.getProductListPerDistrPoint().getDistributionPoint().equals(plpcDistribPointNoBudget.getDistributionPoint()))
                            {
                                budgetCode = "";
                                break;
                            }
                        }

                    }
                }
            }
            // Quantities are summed per budget code, first per cost center for amounts, then per
            // cost center and week for the report. Two SDLs with 3 and 5 units at one cost center
            // and week yield a report entry of 8.
            ccil.insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), sdl.getFixedRentQuantity(), false, budgetCode);
            ccrp.insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), year, week, sdl.getFixedRentQuantity(), budgetCode);
            custInvGen.write_debugMessage(6, "StdDelLineID=" + sdl.getID() + ", FixedRentQty=" + sdl.getFixedRentQuantity() + ", date=" + date + ", costCenterID=" + sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().getID());
            // Collects each frequency change while the price is missing. For frequencies 2, 2, 4
            // in pair order the text becomes ",2,4", and the remark below strips the leading
            // comma.
            if (plpc.isRentPriceFrequency() && price == -999D && sdl.getDeliveryScheme() != null && sdl.getDeliveryScheme().getFrequency() != frequency)
            {
                frequency = sdl.getDeliveryScheme().getFrequency();
                frequencies = frequencies + "," + frequency;
            }
        }
        // One invoice line is created per budget code present in the report map.
        if (costCenterReportLinesPerBudget != null && costCenterReportLinesPerBudget.size() != 0)
        {
            // each budget line starts from the price and discount as received
            double basePrice = price;
            double baseDiscount = discount;
        	Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesPerBudget.keySet().iterator();
            while (itCostCenterReportLinesPerBudget.hasNext()) 
            {
                price = basePrice;
                discount = baseDiscount;
                String budget = (String)itCostCenterReportLinesPerBudget.next();
                ArrayList<CostCenterReport> costCenterReportLines = (ArrayList)costCenterReportLinesPerBudget.get(budget);
                ArrayList<CostCenterInvoiceLine> costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerBudget.get(budget);
                // The default coefficient for this header. Monthly pricing may replace it below.
                double coef = iL_UtilityBean.getCoefficientCalculation(invoiceHeader, 1, settingsAndModules.getCoefficientCalculationSS());
                // For a monthly price with coefficient setting 0, the price itself is multiplied
                // by the number of weeks or months in the period; for example 2.50 over 4 gives
                // 10.00. Otherwise the price stays and that count becomes the coefficient.
                if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && price != -999D)
                    if (settingsAndModules.getCoefficientCalculationSS() == 0)
                        price *= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
                    else
                        coef = invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
                // With net prices on the invoice, the discount is folded into the price and set to
                // zero, so it is not applied twice. A missing price is left untouched.
                if (settingsAndModules.isNETPRICEONINVOICE() && price != -999D)
                {
                    price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
                    discount = 0.0D;
                }
                // Quantity comes from the week-level report. Amounts are computed with two
                // decimals more than the invoice currency, to keep precision before rounding.
                double quantity = ccrp.processCostCenterReport(costCenterReportLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, plpc.getFinishingMethod().getPriceFactor(), coef);
                // Delivered amount including no-charge, per cost center, from the map passed in
                // (which may be null).
                int deliveredAmtIncludingNoCharge = ilR_UtilityBean.processCCDelAmounts(deliveredAmtPerCostCenter, costCenterInvoiceLines);
                double notRoundedAmount = 0.0D;
                // A missing price leaves the amount at 0 rather than multiplying by -999.
                if (price != -999D)
                    notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), coef);
                // Line type 1 from the invoice entities, with the budget code attached. The
                // delivered amount and unrounded amount are passed twice, as
                // createProductInvoiceLine's signature takes them.
                InvoiceLine invLine = createProductInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(new Integer(1)), invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, quantity, deliveredAmtIncludingNoCharge, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, budget, plpc, deliveredAmtIncludingNoCharge, notRoundedAmount);
                // The remark resource is followed by the collected frequencies, e.g. "2,4".
                if (plpc.isRentPriceFrequency() && price == -999D)
                    invLine.setRemark(res.getString(" invLine_Remark") + " " + frequencies.substring(1));
                if (delSchemeWithMinFrequency != null)
                    ((InvoiceLineProduct)invLine).setDeliverySchemeCode(delSchemeWithMinFrequency.getCode());
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            }
        }
    }

    /**
     * Returns one copy of the product line per distinct size definition found on the SDLs,
     * compared with equals. Each copy gets the process business unit for the product and a size
     * description loaded in the customer's language. The list is empty, not null, when no SDLs are
     * given.
     */
    public ArrayList getDummyPLPCLinesFromSDL_NeglectPricesAndDates(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList stdDelLines)
            throws ServerArchipelException
    {
        ArrayList dummyPLPCs = new ArrayList();
        ArrayList sizeDefinitions = new ArrayList();
        
        Iterator it = stdDelLines.iterator();
        while (it.hasNext()) 
        {
            StandardDeliveryLine stdDelLine = (StandardDeliveryLine)it.next();
            if (!sizeDefinitions.contains(stdDelLine.getProductListPerDistrPoint().getSizeDefinition()))
            {
                sizeDefinitions.add(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());
                ProductListPerCustomer dummyPLPC =  (ProductListPerCustomer)plpc.makeCopy();
                dummyPLPC.setSizeDefinition(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());
                dummyPLPC.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID()));
                iL_UtilityBean.loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
                iL_UtilityBean.updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
                dummyPLPCs.add(dummyPLPC);
            }
        }

        return dummyPLPCs;
    }

    /**
     * Correction pass for earlier in-advance invoices. It computes per week and cost center what
     * the SDLs should have billed. When the previous header was in advance, it subtracts what
     * those headers actually billed. Any remaining differences are compressed into lines.
     */
    public void createRENTInAdvanceCorrectionInvoiceLinesFromSDL(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList standardDeliveryLines, ArrayList correctionInvoiceLines, boolean
            justAdditions, HashMap allActiveRENTPriceListsPerDate, int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections, ArrayList previousIHsInAdvanceToCorrect)
            throws ServerArchipelException
    {
    	boolean hasModuleCorrectionsInvoicesInAdvance = settingsAndModules.hasModule("CORRECTIONSINVOICESINADVANCE");
        ArrayList invLinesThatShouldHaveBeenInvoiced = getDummyRENTInAdvanceInvoiceLinesFromSDL(invoiceHeader, plpc, standardDeliveryLines);
        ArrayList correctedInvoiceLines = invLinesThatShouldHaveBeenInvoiced;
        boolean hasBDE = settingsAndModules.hasModule("BDE");
        InvoiceHeader previousIH = invoiceEntities.getPreviousIH();
        // Without an in-advance previous header, nothing is subtracted and the full expected
        // quantities are billed as corrections.
        if (previousIH != null && previousIH.getNextPeriodStartDate() != null)
        {
            ArrayList invLinesThatHaveBeenInvoiced = getAlreadyInvoicedLines(plpc, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, standardDeliveryLines, previousIHsInAdvanceToCorrect)
                    ;
            correctedInvoiceLines = subtractInvoiceQuantities(justAdditions, invLinesThatShouldHaveBeenInvoiced, invLinesThatHaveBeenInvoiced, false, standardDeliveryLines);
        }
        if (correctedInvoiceLines != null && correctedInvoiceLines.size() > 0)
            compressAndCreateInvoiceLines(invoiceHeader, plpc, correctedInvoiceLines, allActiveRENTPriceListsPerDate);
    }

    /**
     * Collects, from earlier in-advance headers, lines of subtype 7 or 8 for the same product,
     * size and finishing method. Subtypes 7 and 8 are the ones this file gives in-advance and
     * correction lines. Each cost-center report row inside the correction week range becomes a
     * copy of its line holding that single row.
     */
    protected ArrayList getAlreadyInvoicedLines(ProductListPerCustomer plpc, int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections, ArrayList
            standardDeliveryLines, ArrayList previousIHsInAdvanceToCorrect)throws ServerArchipelException
    {
        ArrayList invLines = new ArrayList();
        if (previousIHsInAdvanceToCorrect == null || previousIHsInAdvanceToCorrect.size() <= 0)
            return invLines;
        Iterator itH = previousIHsInAdvanceToCorrect.iterator();
        do
        {
            if (!itH.hasNext())
                break;
            InvoiceHeader ih = (InvoiceHeader)itH.next();
            if (ih.getInvoiceLines() != null)
            {
                Iterator itL = ih.getInvoiceLines().iterator();
                do
                {
                    if (!itL.hasNext())
                        break;
                    InvoiceLine crtIl = (InvoiceLine)itL.next();
                    // Only InvoiceLineProduct lines are compared, so the casts in the condition
                    // are reached only after the instanceof check succeeds.
                    if ((crtIl.getInvoiceLineSubType() == 7 || crtIl.getInvoiceLineSubType() == 8) && (crtIl instanceof InvoiceLineProduct) && ((InvoiceLineProduct)crtIl).getProduct().equals(plpc.getProduct()) && ((InvoiceLineProduct)crtIl).getSizeDefinition().equals(plpc.getSizeDefinition()) && ((InvoiceLineProduct)crtIl).getFinishingMethod().equals(plpc.getFinishingMethod()))
                    {
                        // Report rows are reloaded from storage and replace whatever the line held
                        // before being read.
                        ArrayList allccrLines = pdInvoiceLine.getCostCenterReportLines(crtIl.getID());
                        crtIl.setAllCostCenterReportLines(allccrLines);
                        Iterator itCC = crtIl.getAllCostCenterReportLines().iterator();
                        do
                        {
                            if (!itCC.hasNext())
                                break;
                            CostCenterReport ccr = (CostCenterReport)itCC.next();
                            // A row is kept when its week lies within the correction range and on
                            // or after the product line's active week. If a correction-until date
                            // is set, the row must also fall before that date's week.
                            if (ABSUtil.compareYearWeeks(startYearCorrections, startWeekCorrections, ccr.getYear(), ccr.getWeek()) <= 0 && ABSUtil.compareYearWeeks(ccr.getYear(), ccr.getWeek(), endYearCorrections, endWeekCorrections) <= 0 && ABSUtil.compareYearWeeks(ccr.getYear(), ccr.getWeek(), ABSUtil.getYearNumberOfWeek(plpc.getDateActive()), ABSUtil.getWeekNumber(plpc.getDateActive())) >= 0 && 
(plpc.getDateUtilCorrection() != null && ABSUtil.compareYearWeeks(ABSUtil.getYearNumberOfWeek(plpc.getDateUtilCorrection()), ABSUtil.getWeekNumber(plpc.getDateUtilCorrection()), ccr.getYear(), ccr.getWeek()) > 0 || plpc.getDateUtilCorrection() == null))
                            {
                                // Copies the line so the single-row replacement does not alter the
                                // stored header's line.
                                InvoiceLineProduct line = (InvoiceLineProduct)crtIl.makeCopy();
                                line.setAllCostCenterReportLines(new ArrayList());
                                line.getAllCostCenterReportLines().add(ccr);
                                invLines.add(line);
                            }
                        } while (true);
                    }
                } while (true);
            }
        } while (true);
        return invLines;
    }

    /**
     * Builds one expected line per SDL cost center and delivery week, using the weeks filled by
     * fillDeliveryWeeksPerYear. Lines with the same product, size, finishing, scheme code, cost
     * center and week are merged by adding quantities.
     */
    protected ArrayList getDummyRENTInAdvanceInvoiceLinesFromSDL(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList standardDeliveryLines)throws ServerArchipelException
    {
        ArrayList invLines = new ArrayList();
        custInvGen.write_debugMessage(5, "Calculate what should have been invoiced between " + invoiceHeader.getStartDate() + " and " + invoiceHeader.getEndDate());
        Iterator itSDL = standardDeliveryLines.iterator();
        StandardDeliveryLine sdl;
        while (itSDL.hasNext()) 
        {
            sdl = (StandardDeliveryLine)itSDL.next();
            custInvGen.write_debugMessage(4, "StdDelLineID=" + sdl.getID() + ", delScheme=" + ((sdl.getDeliveryScheme() != null)?sdl.getDeliveryScheme().getCode() : "null") + ((sdl.getDeliveryScheme() != null)?(", frequency=" + sdl.getDeliveryScheme().getFrequency()) : "") + ", costCenterID= "+ sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().getID() +", " 
                + "fixedRentQty=" + sdl.getFixedRentQuantity() + ", delivery weeks/year (YYYYWW)=" + sdl.getAllDeliveryWeeksPerYear());

            Iterator itYW = sdl.getAllDeliveryWeeksPerYear().iterator();
            do
            {
                if (!itYW.hasNext())
                    break;
                int deliveryYearWeek = ((Integer)itYW.next()).intValue();
                // Splits a packed value such as 123407 into year 1234 and week 7.
                int year = deliveryYearWeek/100;
                int week = deliveryYearWeek - year*100;
                // Billing is tested on the last date of the week, and SDLs without a delivery
                // scheme are skipped.
                if (sdl.getDeliveryScheme() != null && ilR_UtilityBean.shouldBillRentFromSDL(custInvGen, sdl, ABSUtil.getLastWeekDate(year, week), false, false))
                {
                    InvoiceLineProduct line = new InvoiceLineProduct();
                    line.getInvoiceLineType().setType(1);
                    line.setProduct(plpc.getProduct());
                    line.setSizeDefinition(plpc.getSizeDefinition());
                    line.setFinishingMethod(plpc.getFinishingMethod());
                    line.setDeliverySchemeCode((sdl.getDeliveryScheme() != null)?sdl.getDeliveryScheme().getCode() : null);
                    line.setDeliverySchemeFrequency((sdl.getDeliveryScheme() != null)?sdl.getDeliveryScheme().getFrequency() : 0);
                    CostCenterReport ccr = new CostCenterReport();
                    ccr.setCostCenter(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                    ccr.setYear(year);
                    ccr.setWeek(week);
                    ccr.setQuantity(sdl.getFixedRentQuantity());
                    line.setAllCostCenterReportLines(new ArrayList());
                    line.getAllCostCenterReportLines().add(ccr);
                    // -999 leaves the price open. It is either copied from the matching
                    // already-invoiced line in subtractInvoiceQuantities or looked up in
                    // compressAndCreateInvoiceLines.
                    line.setPrice(-999D);
                    // On a match, the existing single report row absorbs this SDL's quantity; two
                    // SDLs of 2 and 3 units give one row of 5.
                    InvoiceLine ilpAlreadyInArray = getInvoiceLineFromArray(line, invLines);
                    if (ilpAlreadyInArray != null)
                    {
                        CostCenterReport ccrAlreadyInArray = (CostCenterReport)ilpAlreadyInArray.getAllCostCenterReportLines().get(0);
                        ccrAlreadyInArray.setQuantity(ccrAlreadyInArray.getQuantity() + (double)sdl.getFixedRentQuantity());
                        ilpAlreadyInArray.setAllCostCenterReportLines(new ArrayList());
                        ilpAlreadyInArray.getAllCostCenterReportLines().add(ccrAlreadyInArray);
                    } else
                    {
                        invLines.add(line);
                    }
                }
            } while (true);
        }
        return invLines;
    }

    /**
     * Builds in-advance lines for the next period. SDLs are walked in list order and their weeks
     * are accumulated into runs, and a run is flushed into an invoice line on a change of scheme
     * code, on weeks that cannot join the run, or on a gap between weeks. fixedQty totals fixed
     * rent since the last flush, so runs with nothing to bill are discarded.
     */
    protected void createRENTInAdvanceInvoiceLinesFromSDL(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList standardDeliveryLines, ArrayList priceLists)
            throws ServerArchipelException
    {
        // The price and discount of kind 2 apply when the price does not depend on frequency.
        // createOrUpdateRENTInAdvanceInvoiceLineFromSDL may replace the price.
        double priceNoFreq = plpc.getCurrentPriceValue(2);
        double discount = plpc.getCurrentDiscountValue(2);
        DeliveryScheme previousDeliveryScheme = null;
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        ArrayList invoiceLineAdditions = new ArrayList();
        ArrayList weeksPerYear = new ArrayList();
        Iterator itSDL = standardDeliveryLines.iterator();
        long fixedQty = 0L;
        StandardDeliveryLine sdl;
        while (itSDL.hasNext()) 
        {
            sdl = (StandardDeliveryLine)itSDL.next();
            custInvGen.write_debugMessage(5, "StdDelLineID=" + sdl.getID() + ", delScheme=" + ((sdl.getDeliveryScheme() != null)?sdl.getDeliveryScheme().getCode() : "null") + ((sdl.getDeliveryScheme() != null)?(", frequency=" + sdl.getDeliveryScheme().getFrequency()) : "") + ", costCenterID= "+ sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().getID() +", " 
                    + "fixedRentQty=" + sdl.getFixedRentQuantity() + ", delivery weeks/year (YYYYWW)=" + sdl.getAllDeliveryWeeksPerYear());
            // The open run is closed when this SDL has a scheme and either no scheme was seen
            // before, the code differs, or the code is the same but its weeks do not join the
            // collected weeks at either end.
            if (costCenterReportLines.size() > 0 && ((previousDeliveryScheme == null && sdl.getDeliveryScheme() != null) || (previousDeliveryScheme != null && sdl.getDeliveryScheme() != null && !previousDeliveryScheme.getCode().equals(sdl.getDeliveryScheme().getCode())) || (previousDeliveryScheme != null && sdl.getDeliveryScheme() != null && previousDeliveryScheme.getCode().equals(sdl.getDeliveryScheme().getCode()) && !canCompressSdls(weeksPerYear, sdl.getAllDeliveryWeeksPerYear())))){
            	// A run whose SDLs had no fixed rent is dropped without creating a line, but the
            	// buffers are still reset.
            	if(fixedQty!=0L)
            	{
            		 createOrUpdateRENTInAdvanceInvoiceLineFromSDL(invoiceHeader, costCenterReportLines, costCenterInvoiceLines, invoiceLineAdditions, priceNoFreq, discount, plpc, weeksPerYear, previousDeliveryScheme, priceLists);
                     fixedQty = 0L;
            	}
                costCenterReportLines = new ArrayList();
                costCenterInvoiceLines = new ArrayList();
                invoiceLineAdditions = new ArrayList();
                weeksPerYear = new ArrayList();
            }
            int previousYear = 0;
            int previousWeek = 0;
            Iterator iterator = sdl.getAllDeliveryWeeksPerYear().iterator();
            do
            {
                if (!iterator.hasNext())
                    break;
                int deliveryYearWeek = ((Integer)iterator.next()).intValue();
                int year = deliveryYearWeek/100;
                int week = deliveryYearWeek - year*100;
                // A gap inside one SDL's weeks also closes the run. On the SDL's first week
                // (previousYear 0), the scheme of the previous SDL is used for the closed run.
                if (!ABSUtil.areWeeksConsecutive(previousYear, previousWeek, year, week))
                {
                	// Flushes when quantity is pending, or when this is a later week of an SDL
                	// with nonzero rent. Buffers are reset either way.
                	if(fixedQty!=0L || (previousYear != 0 && sdl.getFixedRentQuantity() != 0))
                	{
						createOrUpdateRENTInAdvanceInvoiceLineFromSDL(invoiceHeader, costCenterReportLines, costCenterInvoiceLines, invoiceLineAdditions, priceNoFreq, discount, plpc, weeksPerYear, (previousYear == 0)?previousDeliveryScheme:sdl.getDeliveryScheme(), priceLists);
						fixedQty = 0L;
	                }
					costCenterReportLines = new ArrayList();
					costCenterInvoiceLines = new ArrayList();
					invoiceLineAdditions = new ArrayList();
					weeksPerYear = new ArrayList();
                }
                // Weeks are recorded once even when several SDLs deliver in them. This list is
                // later compared as a set with existing lines' weeks.
                if (!weeksPerYear.contains(Integer.valueOf(deliveryYearWeek)))
                    weeksPerYear.add(Integer.valueOf(deliveryYearWeek));
                // Zero-quantity SDLs extend the week run but add no additions, report rows or
                // cost-center amounts.
                if (sdl.getFixedRentQuantity() != 0)
                {
                    ilR_UtilityBean.insertOrUpdateInvoiceLineAddition(invoiceLineAdditions, null, year, week, sdl.getFixedRentQuantity(), 1, true);
                    ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), year, week, sdl.getFixedRentQuantity(), true)
                            ;
                    ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), sdl.getFixedRentQuantity(), 0.0D, false, true);
                }
                previousYear = year;
                previousWeek = week;
            } while (true);
            previousDeliveryScheme = sdl.getDeliveryScheme();
            // Added after the SDL's weeks are processed, so the flush checks inside the week loop
            // see only quantity from earlier SDLs.
            fixedQty+= sdl.getFixedRentQuantity();
        }
        // Final flush for the last run, skipped when it holds no fixed rent.
        if(fixedQty!=0L)
            createOrUpdateRENTInAdvanceInvoiceLineFromSDL(invoiceHeader, costCenterReportLines, costCenterInvoiceLines, invoiceLineAdditions, priceNoFreq, discount, plpc, weeksPerYear, previousDeliveryScheme, priceLists);
    }

    // Weeks are packed as YYYYWW; checks whether the SDL weeks join the collected weeks at either end.
    private boolean canCompressSdls(ArrayList weeksPerYear, ArrayList sdlDeliveryWeeks)
    {
        if (weeksPerYear == null || weeksPerYear.size() == 0)
            return false;
        if (sdlDeliveryWeeks == null || sdlDeliveryWeeks.size() == 0)
            return false;
        // The SDL's first week is tested against the collected run's last week, then its last week
        // against the run's first week, with arguments in that order. Either success allows
        // compression.
        int deliveryYearWeek = ((Integer)sdlDeliveryWeeks.get(0)).intValue();
        int year = deliveryYearWeek/100;
        int week = deliveryYearWeek - year*100;
        deliveryYearWeek = ((Integer)weeksPerYear.get(weeksPerYear.size() - 1)).intValue();
        boolean b = ABSUtil.areWeeksConsecutive(year, week, deliveryYearWeek/100, deliveryYearWeek - (deliveryYearWeek/100)*100);
        if (b)
            return true;
        deliveryYearWeek = ((Integer)sdlDeliveryWeeks.get(sdlDeliveryWeeks.size() - 1)).intValue();
        year = deliveryYearWeek/100;
        week = deliveryYearWeek - year*100;
        deliveryYearWeek = ((Integer)weeksPerYear.get(0)).intValue();
        b = ABSUtil.areWeeksConsecutive(year, week, deliveryYearWeek/100, deliveryYearWeek - (deliveryYearWeek/100)*100);
        return b;
    }

    /**
     * Reconciles expected lines (to be invoiced) with billed lines (already invoiced). Matched
     * pairs yield the difference, priced as billed. Unmatched billed lines yield a credit unless
     * another scheme with equal frequency and quantity explains them. Unmatched expected lines are
     * kept whole. Both input lists are consumed; the billed list ends empty.
     */
    protected ArrayList subtractInvoiceQuantities(boolean justAdditions, ArrayList invLinesToBeInvoiced, ArrayList invLinesAlreadyInvoiced, boolean fromCorrections, ArrayList standardDeliveryLines)
    {
        ArrayList invLinesCorrected = new ArrayList();
        Iterator itAlreadyInvoiced = invLinesAlreadyInvoiced.iterator();
        while (itAlreadyInvoiced.hasNext()) 
        {
            InvoiceLineProduct ilpAlreadyInvoiced = (InvoiceLineProduct)itAlreadyInvoiced.next();
            CostCenterReport ccrAlreadyInvoiced = (CostCenterReport)ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0);
            boolean foundInToBeInvoiced = false;
            int index = 0;
            int indexForDeleting = -1;
            // Scanning stops at the first match. index tracks the position for the partial-match
            // case below.
            for (Iterator itToBeInvoiced = invLinesToBeInvoiced.iterator(); !foundInToBeInvoiced && itToBeInvoiced.hasNext(); index++)
            {
                InvoiceLineProduct ilpToBeInvoiced = (InvoiceLineProduct)itToBeInvoiced.next();
                CostCenterReport ccrToBeInvoiced = (CostCenterReport)ilpToBeInvoiced.getAllCostCenterReportLines().get(0);
                // A full match needs the same product, size, finishing, cost center, year and
                // week, plus an equal scheme code (both null counts as equal) or billing method 3
                // on the expected line.
                if (ilpToBeInvoiced.getProduct().equals(ilpAlreadyInvoiced.getProduct()) && ilpToBeInvoiced.getSizeDefinition().equals(ilpAlreadyInvoiced.getSizeDefinition()) && ilpToBeInvoiced.getFinishingMethod().equals(ilpAlreadyInvoiced.getFinishingMethod()) && ((ilpToBeInvoiced.getDeliverySchemeCode() == null && ilpAlreadyInvoiced.getDeliverySchemeCode() == null) || (ilpToBeInvoiced.getDeliverySchemeCode() != null && ilpAlreadyInvoiced.getDeliverySchemeCode() != null && ilpToBeInvoiced.getDeliverySchemeCode().equals(ilpAlreadyInvoiced.getDeliverySchemeCode())) || (ilpToBeInvoiced.getBillingMethod() == 3)) && ccrAlreadyInvoiced.getCostCenter().equals(ccrToBeInvoiced.getCostCenter()) && ccrAlreadyInvoiced.getYear() == ccrToBeInvoiced.getYear() && ccrAlreadyInvoiced.getWeek() == ccrToBeInvoiced.getWeek())
                {
                    foundInToBeInvoiced = true;
                    double newQty = 0.0D;
                    if (fromCorrections)
                        newQty = ccrToBeInvoiced.getQuantity() + ccrAlreadyInvoiced.getQuantity();
                    else
                        newQty = ccrToBeInvoiced.getQuantity() - ccrAlreadyInvoiced.getQuantity();
                    // Example: expected 10 and billed 7 give 3; billed 12 gives -2, which becomes
                    // 0 under justAdditions. With fromCorrections the quantities are added
                    // instead.
                    if (justAdditions && newQty < 0.0D)
                        newQty = 0.0D;
                    if (newQty != 0.0D)
                    {
                        ccrToBeInvoiced.setQuantity(newQty);
                        // A nonzero difference keeps the billed price and discount, so the
                        // correction is valued like the original line.
                        ilpToBeInvoiced.setPrice(ilpAlreadyInvoiced.getPrice());
                        ilpToBeInvoiced.setDiscountPercentage(ilpAlreadyInvoiced.getDiscountPercentage());
                        ilpToBeInvoiced.setAllCostCenterReportLines(new ArrayList());
                        ilpToBeInvoiced.getAllCostCenterReportLines().add(ccrToBeInvoiced);
                        invLinesCorrected.add(ilpToBeInvoiced);
                    }
                    // The matched expected line is removed even when the difference is zero, so it
                    // is not billed again in full at the end.
                    itToBeInvoiced.remove();
                    continue;
                }
                // A match on everything except scheme code is remembered. It is the expected line
                // to drop if the billed line turns out to be a mere scheme change.
                if (ilpToBeInvoiced.getProduct().equals(ilpAlreadyInvoiced.getProduct()) && ilpToBeInvoiced.getSizeDefinition().equals(ilpAlreadyInvoiced.getSizeDefinition()) && ilpToBeInvoiced.getFinishingMethod().equals(ilpAlreadyInvoiced.getFinishingMethod()) && ccrAlreadyInvoiced.getCostCenter().equals(ccrToBeInvoiced.getCostCenter()) && ccrAlreadyInvoiced.getYear() == ccrToBeInvoiced.getYear() && ccrAlreadyInvoiced.getWeek() == ccrToBeInvoiced.getWeek())
                    indexForDeleting = index;
            }

            // No full match: either the delivery scheme changed, or the billed quantity must be
            // reversed.
            if (!foundInToBeInvoiced)
            {
                boolean lineShouldNotBeCorrected = false;
                if (standardDeliveryLines != null && standardDeliveryLines.size() > 0)
                {
                    Iterator it = standardDeliveryLines.iterator();
                    do
                    {
                        if (lineShouldNotBeCorrected || !it.hasNext() || ilpAlreadyInvoiced.getAllCostCenterReportLines() == null || ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0) == null)
                            break;
                        StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
                        // An SDL active in that week, with the billed frequency but a different
                        // code and exactly the billed quantity, shows a scheme change only.
                        // Nothing is corrected for it.
                        if (sdl.getDeliveryScheme() != null && sdl.isActive(ABSUtil.getLastWeekDate(((CostCenterReport)ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0)).getYear(), ((CostCenterReport)ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0)).getWeek())) && sdl.getDeliveryScheme().getFrequency() == ilpAlreadyInvoiced.getDeliverySchemeFrequency() && !sdl.getDeliveryScheme().getCode().equals(ilpAlreadyInvoiced.getDeliverySchemeCode()) && sdl.getFixedRentQuantity() == ((CostCenterReport)ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0)).getQuantity())
                            lineShouldNotBeCorrected = true;
                    } while (true);
                }
                if (lineShouldNotBeCorrected)
                {
                    // Both the billed line and the remembered expected line are dropped, so the
                    // scheme change yields no net line.
                    itAlreadyInvoiced.remove();
                    if (invLinesToBeInvoiced.size() > 0 && indexForDeleting >= 0)
                        invLinesToBeInvoiced.remove(indexForDeleting);
                    continue;
                }
                // Full reversal: billed 6 becomes -6. Under justAdditions it becomes 0 and no line
                // is added.
                double newQty = 0.0D - ccrAlreadyInvoiced.getQuantity();
                if (justAdditions && newQty < 0.0D)
                    newQty = 0.0D;
                if (newQty != 0.0D)
                {
                    ccrAlreadyInvoiced.setQuantity(newQty);
                    ilpAlreadyInvoiced.setAllCostCenterReportLines(new ArrayList());
                    ilpAlreadyInvoiced.getAllCostCenterReportLines().add(ccrAlreadyInvoiced);
                    invLinesCorrected.add(ilpAlreadyInvoiced);
                }
            }
            // Removing each processed billed line empties that list as it goes.
            itAlreadyInvoiced.remove();
        }

        // Expected lines still left, with no billed counterpart, are appended with their full
        // quantity and their price still -999.
        invLinesCorrected.addAll(invLinesToBeInvoiced);
        return invLinesCorrected;
    }

    /**
     * Sorts correction lines with InvoiceLineDSC_WEEKSComparator and groups them by delivery
     * scheme code. Each group is emitted as subtype-8 lines split by consecutive weeks. A group
     * whose price is still -999 gets its price from the frequency price table or from the product
     * line before the lines are created.
     */
    protected void compressAndCreateInvoiceLines(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList invoiceLines, HashMap allActiveRENTPriceListsPerDate)
            throws ServerArchipelException
    {
        // Grouping relies on this order: a scheme code is seen as one group only while its lines
        // are adjacent.
        Collections.sort(invoiceLines, new InvoiceLineDSC_WEEKSComparator());
        String previousDeliverySchemeCode = null;
        int previousFrequency = 0;
        ArrayList costCenterReportLines = new ArrayList();
        double price = 0.0D;
        double discount = 0.0D;
        Iterator it = invoiceLines.iterator();
        boolean hasUnderUse = settingsAndModules.hasUnderUseModule();
        boolean isNETPRICEONINVOICE = settingsAndModules.isNETPRICEONINVOICE();
        while (it.hasNext()) 
        {
            InvoiceLineProduct ilp = (InvoiceLineProduct)it.next();
            CostCenterReport ccr = (CostCenterReport)ilp.getAllCostCenterReportLines().get(0);
            // A group closes on a switch to a different non-null code or from null to a code. A
            // switch from a code to null does not close it.
            if (costCenterReportLines.size() > 0 && ((previousDeliverySchemeCode == null && ilp.getDeliverySchemeCode() != null) || (previousDeliverySchemeCode != null && ilp.getDeliverySchemeCode() != null && !previousDeliverySchemeCode.equals(ilp.getDeliverySchemeCode()))))
            {
                // price and discount still hold the values of the previous line, the last one of
                // the closing group.
                if (price == -999D)
                {
                    if (plpc.isRentPriceFrequency())
                    {
                        // Frequency prices are taken at the invoice end date for the last
                        // frequency seen in the group.
                        GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(plpc.getRentType(hasUnderUse), previousFrequency, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate());
                        price = (gPrice == null)?-999:gPrice.getPrice();
                    } else
                    {
                        HashMap allActiveRENTPricesPerDate = new HashMap();
                        if (allActiveRENTPriceListsPerDate != null)
                            iL_UtilityBean.buildPricesPerDate(settingsAndModules, invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 2, allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDate, custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());
                        // buildPricesPerDate runs only when price lists were given. The price then
                        // comes from the product line's current value of kind 2, and the temporary
                        // map is discarded.
                        price = plpc.getCurrentPriceValue(2);
                        allActiveRENTPricesPerDate.clear();
                        allActiveRENTPricesPerDate = null;
                    }
                    if (isNETPRICEONINVOICE && price != -999D)
                    {
                        price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
                        discount = 0.0D;
                    }
                }
                // Type 1 and subtype 8 mark these as correction rent lines, the same subtype pair
                // that getAlreadyInvoicedLines later matches.
                createInvoiceLineConsecutiveWeeks(invoiceHeader, costCenterReportLines, price, discount, plpc, previousDeliverySchemeCode, 1, 8);
                costCenterReportLines = new ArrayList();
            }
            // Each line overwrites the group's price and discount, so a group is priced by its
            // last line.
            price = ilp.getPrice();
            discount = ilp.getDiscountPercentage();
            // Zero-quantity rows, such as clamped differences, are not added to the group.
            if (ccr.getQuantity() != 0.0D)
                ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, ccr.getCostCenter(), ccr.getYear(), ccr.getWeek(), ccr.getQuantity(), true);
            previousDeliverySchemeCode = ilp.getDeliverySchemeCode();
            previousFrequency = ilp.getDeliverySchemeFrequency();
        }
        // Last group, priced with the same rules as a closed group.
        if (costCenterReportLines.size() > 0)
        {
            if (price == -999D)
            {
                if (plpc.isRentPriceFrequency())
                {
                    GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(plpc.getRentType(hasUnderUse), previousFrequency, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate());
                    price = (gPrice == null)?-999:gPrice.getPrice();
                } else
                {
                    HashMap allActiveRENTPricesPerDate = new HashMap();
                    if (allActiveRENTPriceListsPerDate != null)
                        iL_UtilityBean.buildPricesPerDate(settingsAndModules, invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 2, allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDate, custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());
                    price = plpc.getCurrentPriceValue(2);
                    allActiveRENTPricesPerDate.clear();
                    allActiveRENTPricesPerDate = null;
                }
                if (isNETPRICEONINVOICE && price != -999D)
                {
                    price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
                    discount = 0.0D;
                }
            }
            createInvoiceLineConsecutiveWeeks(invoiceHeader, costCenterReportLines, price, discount, plpc, previousDeliverySchemeCode, 1, 8);
        }
    }

    /**
     * Finds a line in invLines with the same product, size, finishing, scheme code (null matching
     * null), cost center, year and week as the first report row of ilp. Returns null when there is
     * none.
     */
    protected InvoiceLineProduct getInvoiceLineFromArray(InvoiceLineProduct ilp, ArrayList invLines)
    {
        CostCenterReport ccr = (CostCenterReport)ilp.getAllCostCenterReportLines().get(0);
        for (Iterator it = invLines.iterator(); it.hasNext();)
        {
            InvoiceLineProduct ilpx = (InvoiceLineProduct)it.next();
            CostCenterReport ccrx = (CostCenterReport)ilpx.getAllCostCenterReportLines().get(0);
            if (ilpx.getProduct().equals(ilp.getProduct()) && ilpx.getSizeDefinition().equals(ilp.getSizeDefinition()) && ilpx.getFinishingMethod().equals(ilp.getFinishingMethod()) && ((ilpx.getDeliverySchemeCode() == null && ilp.getDeliverySchemeCode() == null) || (ilpx.getDeliverySchemeCode() != null && ilp.getDeliverySchemeCode() != null && ilpx.getDeliverySchemeCode().equals(ilp.getDeliverySchemeCode()))) && ccr.getCostCenter().equals(ccrx.getCostCenter()) && ccr.getYear() == ccrx.getYear() && ccr.getWeek() == ccrx.getWeek())
                return ilpx;
        }

        return null;
    }

    /**
     * Emits one in-advance run as an invoice line of subtype 7. It resolves the price first, then
     * merges into an existing line of the header that has the same product, size, finishing,
     * scheme code, identical week set and equal price. If no such line exists, it creates a new
     * one and records its weeks.
     */
    protected void createOrUpdateRENTInAdvanceInvoiceLineFromSDL(InvoiceHeader invoiceHeader, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList additionInvoiceLines, double
            priceNoMatterFrequency, double discount, ProductListPerCustomer plpc, ArrayList weeksPerYear, DeliveryScheme previousDeliveryScheme, ArrayList<PriceListPerCustomer> priceLists)
            throws ServerArchipelException
    {
        // Without a scheme, the code is the empty string and the frequency 0, so the frequency
        // price lookup uses frequency 0.
        String previousDeliverySchemeCode = "";
        int frequency = 0;
        if (previousDeliveryScheme != null)
        {
            previousDeliverySchemeCode = previousDeliveryScheme.getCode();
            frequency = previousDeliveryScheme.getFrequency();
        }
        double price = priceNoMatterFrequency;
        boolean hasUnderUse = settingsAndModules.hasUnderUseModule();
        if (plpc.isRentPriceFrequency())
        {
            // The frequency price is taken at the invoice end date, or at the next period's end
            // when the product line becomes active only after the invoice end.
            GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(plpc.getRentType(hasUnderUse), frequency, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), (plpc.getDateActive() != null && ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getEndDate()) > 0)?invoiceHeader.getNextPeriodEndDate():invoiceHeader.getEndDate());
            price = (gPrice == null)?-999:gPrice.getPrice();
            custInvGen.write_debugMessage(4, "Frequency=" + frequency + ", date=" + invoiceHeader.getEndDate() + ", Price=" + price);
        }
        int inAdvancePriceDate = settingsAndModules.getInAdvancePriceDate();
        // Price-date setting 1 tries the price lists one at a time. The first list is always
        // consulted, and the loop stops as soon as price is not -999. So a base price already
        // found can be overridden only by the first list. Otherwise, with future prices on,
        // getRentPriceInFuture decides the price.
        if (inAdvancePriceDate == 1)
        {
            PriceListPerCustomer pr;
            for (Iterator iterator = priceLists.iterator(); iterator.hasNext();)
            {
                pr = (PriceListPerCustomer)iterator.next();
                ArrayList singlePriceList = new ArrayList();
                singlePriceList.add(pr);
                double priceInAdv = getRentPriceAtDate(plpc, invoiceHeader, singlePriceList, frequency);
                if (priceInAdv != -999D)
                    price = priceInAdv;
                if (price != -999D)
                    break;
            }

        } else
        if (settingsAndModules.isInvoiceFuturePrice())
            price = getRentPriceInFuture(plpc, invoiceHeader, priceLists, frequency);
        boolean isNETPRICEONINVOICE = settingsAndModules.isNETPRICEONINVOICE();
        // Net pricing folds the discount into a known price and zeroes the discount before any
        // amounts are computed.
        if (isNETPRICEONINVOICE && price != -999D)
        {
            price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
            discount = 0.0D;
        }
        // Coefficient for type 1, used for both merged and new lines.
        double coef = iL_UtilityBean.getCoefficientCalculation(invoiceHeader, 1, settingsAndModules.getCoefficientCalculationSS());
        if (invoiceHeader.getInvoiceLines() != null)
        {
            Iterator it = invoiceHeader.getInvoiceLines().iterator();
            do
            {
                if (!it.hasNext())
                    break;
                InvoiceLine crtInvLine = (InvoiceLine)it.next();
                // Price equality is exact double comparison, and weeks must match as sets in both
                // directions. A run covering more or fewer weeks creates a separate line.
                if (crtInvLine.getInvoiceLineType().getType() == 1 && crtInvLine.getInvoiceLineSubType() == 7 && ((InvoiceLineProduct)crtInvLine).getProduct().equals(plpc.getProduct()) && ((InvoiceLineProduct)crtInvLine).getSizeDefinition().equals(plpc.getSizeDefinition()) && ((InvoiceLineProduct)crtInvLine).getFinishingMethod().equals(plpc.getFinishingMethod()) && ((((InvoiceLineProduct)crtInvLine).getDeliverySchemeCode() == null && previousDeliverySchemeCode == null) || (((InvoiceLineProduct)crtInvLine).getDeliverySchemeCode() != null && previousDeliverySchemeCode != null && ((InvoiceLineProduct)crtInvLine).getDeliverySchemeCode().equals(previousDeliverySchemeCode))) && ((InvoiceLineProduct)crtInvLine).getWeeksOfYear().containsAll(weeksPerYear) && weeksPerYear.containsAll(((InvoiceLineProduct)crtInvLine).getWeeksOfYear()) && crtInvLine.getPrice() == price)
                {
                    mergeCostCenterInvoiceLines(crtInvLine.getAllCostCenterInvoiceLines(), costCenterInvoiceLines);
                    mergeCostCenterReportLines(crtInvLine.getAllCostCenterReportLines(), costCenterReportLines);
                    mergeInvoiceLineAdditions(crtInvLine.getAllInvoiceLineAdditions(), additionInvoiceLines);
                    // After merging, quantity and amount are recomputed over the combined rows and
                    // set on the existing line; no new line is made.
                    double quantity = ccrp.processCostCenterReport(crtInvLine.getAllCostCenterReportLines(), price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, plpc.getFinishingMethod().getPriceFactor(), coef);
                    double amount = ccil.processCostCenterInvoice(crtInvLine.getAllCostCenterInvoiceLines(), price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), coef);
                    crtInvLine.setBilledQty(quantity);
                    crtInvLine.setAmount(amount);
                    return;
                }
            } while (true);
        }
        // createInvoiceLine returns null for an empty run, in which case no weeks are set.
        InvoiceLine invLine = createInvoiceLine(invoiceHeader, costCenterReportLines, costCenterInvoiceLines, additionInvoiceLines, price, discount, plpc, previousDeliverySchemeCode, 1, 7);
        if (invLine != null)
            ((InvoiceLineProduct)invLine).setWeeksOfYear(weeksPerYear);
    }

    /**
     * Splits report rows into runs of consecutive weeks in list order and creates one invoice line
     * per run. Cost-center amounts and additions are rebuilt from each run's rows. Rows must
     * arrive in week order for runs to form as intended.
     */
    protected void createInvoiceLineConsecutiveWeeks(InvoiceHeader invoiceHeader, ArrayList costCenterReportLines, double price, double discount, ProductListPerCustomer plpc, String deliverySchemeCode, int
            invoiceLineType, int subType)throws ServerArchipelException
    {
        if (costCenterReportLines == null || costCenterReportLines.size() <= 0)
            return;
        int previousYear = 0;
        int previousWeek = 0;
        ArrayList costCenterReportLinesCW = new ArrayList();
        ArrayList costCenterInvoiceLinesCW = new ArrayList();
        ArrayList additionInvoiceLinesCW = new ArrayList();
        CostCenterReport costReportInfo;
        for (Iterator it = costCenterReportLines.iterator(); it.hasNext();)
        {
            costReportInfo = (CostCenterReport)it.next();
            int year = costReportInfo.getYear();
            int week = costReportInfo.getWeek();
            // A break in week order flushes the run collected so far. On the first row the buffers
            // are empty, so nothing is created.
            if (!ABSUtil.areWeeksConsecutive(previousYear, previousWeek, year, week))
            {
                if (costCenterReportLinesCW.size() > 0)
                    createInvoiceLine(invoiceHeader, costCenterReportLinesCW, costCenterInvoiceLinesCW, additionInvoiceLinesCW, price, discount, plpc, deliverySchemeCode, invoiceLineType, subType);
                costCenterReportLinesCW = new ArrayList();
                costCenterInvoiceLinesCW = new ArrayList();
                additionInvoiceLinesCW = new ArrayList();
            }
            costCenterReportLinesCW.add(costReportInfo);
            // Rows for several cost centers in one run are summed per cost center for the line's
            // amounts.
            ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesCW, costReportInfo.getCostCenter(), costReportInfo.getQuantity(), costReportInfo.getAmount());
            ilR_UtilityBean.insertOrUpdateInvoiceLineAddition(additionInvoiceLinesCW, null, year, week, costReportInfo.getQuantity(), 1, false);
            previousYear = year;
            previousWeek = week;
        }

        if (costCenterReportLinesCW.size() > 0)
            createInvoiceLine(invoiceHeader, costCenterReportLinesCW, costCenterInvoiceLinesCW, additionInvoiceLinesCW, price, discount, plpc, deliverySchemeCode, invoiceLineType, subType);
    }

    /**
     * Folds each report row of From into To through insertOrUpdateCostCenterReport, adding
     * quantity and amount by cost center and week.
     */
    protected void mergeCostCenterReportLines(ArrayList costCenterReportLines_To, ArrayList costCenterReportLines_From)
    {
        for (Iterator it = costCenterReportLines_From.iterator(); it.hasNext();)
        {
            CostCenterReport ccr = (CostCenterReport)it.next();
            ccrp.insertOrUpdateCostCenterReport(costCenterReportLines_To, ccr.getCostCenter(), ccr.getYear(), ccr.getWeek(), ccr.getQuantity(), ccr.getAmount());
        }
    }

    /**
     * Adds each cost-center invoice row of From into To by cost center, with quantity and amount.
     */
    protected void mergeCostCenterInvoiceLines(ArrayList costCenterInvoiceLines_To, ArrayList costCenterInvoiceLines_From)
    {
        for (Iterator it = costCenterInvoiceLines_From.iterator(); it.hasNext();)
        {
            CostCenterInvoiceLine cciline = (CostCenterInvoiceLine)it.next();
            ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_To, cciline.getCostCenter(), cciline.getQuantity(), cciline.getAmount(), 0.0D, false);
        }
    }

    /**
     * Adds each addition of From into To, keeping the wearer employment, week and sequence number.
     */
    protected void mergeInvoiceLineAdditions(ArrayList invoiceLineAdditions_To, ArrayList invoiceLineAdditions_From)
    {
        for (Iterator it = invoiceLineAdditions_From.iterator(); it.hasNext();)
        {
            InvoiceLineAddition ila = (InvoiceLineAddition)it.next();
            ilR_UtilityBean.insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_To, ila.getWearerEmployment(), ila.getYear(), ila.getWeek(), ila.getQuantity(), ila.getSequenceNumber(), false);
        }
    }

    /**
     * Creates one product line from the given rows, or returns null when there are no report rows.
     * The amount is computed with coefficient 1 and only for a known price. A frequency-priced
     * line without a price gets a remark with the scheme's frequency.
     */
    protected InvoiceLine createInvoiceLine(InvoiceHeader invoiceHeader, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList additionInvoiceLines, double price, double discount
            , ProductListPerCustomer plpc, String deliverySchemeCode, int invoiceLineType, int subType)throws ServerArchipelException
    {
        if (costCenterReportLines != null && costCenterReportLines.size() > 0)
        {
            // Quantity and rounding use two decimals more than the invoice currency, as the other
            // line builders here do.
            double quantity = ccrp.processCostCenterReport(costCenterReportLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor())
                    ;
            double notRoundedAmount = 0.0D;
            if (price != -999D)
                notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1.0D);
            InvoiceLineType typeRent = new InvoiceLineType(invoiceLineType);
            typeRent.setType(1);
            InvoiceLine invLine = createProductInvoiceLine(typeRent, invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, quantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc, 0, 0.0D);
            // The frequency for the remark is looked up by scheme code through a container bean.
            if (plpc.isRentPriceFrequency() && price == -999D)
            {
            	IPDDeliveryScheme pdDeliveryScheme=(IPDDeliveryScheme)Main.getBean(PDDeliveryScheme.class);
                int frequency = pdDeliveryScheme.getDeliverySchemeFrequencyForCode(deliverySchemeCode);
                invLine.setRemark(res.getString(" proxyPL_Message4") + ":" + " " + frequency);
            }
            // The subtype is set after creation, and the scheme code and all row lists are
            // attached to the returned line.
            invLine.setInvoiceLineSubType(subType);
            ((InvoiceLineProduct)invLine).setDeliverySchemeCode(deliverySchemeCode);
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            invLine.setAllInvoiceLineAdditions(additionInvoiceLines);
            return invLine;
        }
        return null;
    }

    /**
     * Passes the given line type and subtype to the generator base class.
     */
    InvoiceLineRentSdl(int invoiceLineType, int invoiceLineSubType){
        super(invoiceLineType, invoiceLineSubType);
    }

	/**
	 * Default construction uses line type 1 and subtype 0.
	 */
	InvoiceLineRentSdl() { 
	  	this(1, 0); 
	}
}
