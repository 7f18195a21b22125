package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {

    
    /* ----------- Generate BM2 RENT in Advance invoice lines from RQA records ------------- */
    protected void createRENTInAdvanceInvoiceLinesFromRQA_BM2(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, CostCenter defaultCostCenter,
                                                              double rentStopFactor, ArrayList nonBusinessDaysInfo, ArrayList priceLists) throws ServerArchipelException {
        showDebugMessage(proxyPL, logProcessing, 3, "Create BM2 Rent in Advance line From RQA");
    
        Date firstDayOfCorrectionPeriod, lastDayOfCorrectionPeriod;
        double rentPrice, discount;
        int quantity, numberOfWeeks;
    
        // 1. Check for dateActive and DateInactive for this plpc
        if (ABSUtil.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getNextPeriodStartDate()) < 0) {
            showDebugMessage(proxyPL, logProcessing, 3, "Skip PLPC and use it for correction because ");
            showDebugMessage(proxyPL, logProcessing, 3, "Plpc.DateInactive = " + plpc.getDateInactive() + " and InvoiceHeader.NextPeriodStartDate = " + invoiceHeader.getNextPeriodStartDate());
            return;
        }
    
        // A PLPC that becomes active after the next period start is billed later, as a correction
        // on a following invoice.
        if (ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getNextPeriodStartDate()) > 0) {
            showDebugMessage(proxyPL, logProcessing, 3, "Skip PLPC and use it on next month\u2019s invoice as a correction because ");
            showDebugMessage(proxyPL, logProcessing, 3, "Plpc.DateActive = " + plpc.getDateActive() + " and InvoiceHeader.NextPeriodStartDate = " + invoiceHeader.getNextPeriodStartDate());
            return;
        }
    
        // 2. Find RQA amount to use (not 0)
        quantity = plpc.getMinimumQuantity();
        if (quantity == 0) {
            int rqaQuantity = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), -1L, -1, true);
            // With no fixed minimum, the quantity is the minimum turnaround percentage of the RQA
            // rent amount, rounded half up. For example, 80% of 37 gives round(29.6) = 30.
            quantity = (int) Math.round(plpc.getMinimumTurnAround() * rqaQuantity / 100.0);
            showDebugMessage(proxyPL, logProcessing, 4, "MinimumTurnAround=" + plpc.getMinimumTurnAround() + ", rqaQuantity=" + rqaQuantity + ", Min quantity= " + quantity);
        }
    
        //3. Find new Price
        // First find new price on GenericPrice
        GenericPrice gPrice = pdPrices.findPrice(2, priceLists, plpc, invoiceHeader.getNextPeriodStartDate());
        // -999.0 marks "no generic price found". The value is only replaced by the PLPC's own
        // current price when no price list entry matched the next period start date.
        rentPrice = -999.0;
        if (gPrice != null) {
            rentPrice = gPrice.getPrice();
            // only if monthly is chosen, price must be transformed
            if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
                rentPrice = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(rentPrice, invoiceHeader, 4.33);
            }
        }
    
        // Falls back to the PLPC price of type 2 when the price lists gave nothing.
        if (rentPrice == -999.0) rentPrice = plpc.getCurrentPriceValue(2);
        discount = plpc.getCurrentDiscountValue(2);
    
        double notRoundAmount = 0;
        if (invoiceHeader.getInvoiceFrequency().getID() == 115L && rentPrice != -999.0) {
            // Builds a monthly amount from a weekly price using 4.333 weeks per month, scaled by
            // rentStopFactor and reduced by the discount percentage. For example, 10 * 2.00 *
            // 4.333 * 1.0 * 95 / 100 = 82.327 before rounding to the currency's invoice decimals.
            // For any other frequency the amount stays 0.
            notRoundAmount = quantity * rentPrice * 4.333 * rentStopFactor * (100.0 - discount) / 100.0;
        }
    
        // 3.1 On the InvoiceLine create the corresponding CostCenterInvoice and CostCenterReport entities
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter, invoiceHeader.getNextPeriodStartDate(), quantity);
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter, quantity, ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
    
        // The advance line is priced for the next period. Its cost center entries are dated at the
        // next period start.
        InvoiceLineProduct invLineAdvance = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                                                                     plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), rentPrice, discount, quantity, 0, 0L, notRoundAmount, plpc.getProcessBU_ID(), 0, plpc);
        // subtype of the advance line
        invLineAdvance.setInvoiceLineSubType(7L);
        invLineAdvance.setAllCostCenterReportLines(costCenterReportLines);
        invLineAdvance.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
    
    
        // 3. Create corrections lines for previous months
        firstDayOfCorrectionPeriod = invoiceHeader.getStartDate();
        lastDayOfCorrectionPeriod = invoiceHeader.getEndDate();
        // get RQAs for plpc
        ArrayList rqaForCorrection = pdRentalQuantityAdjustment.getRQAPerPLPC(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), firstDayOfCorrectionPeriod, lastDayOfCorrectionPeriod);
    
        // A null or empty RQA list means no correction lines are created.
        if (rqaForCorrection != null && rqaForCorrection.size() > 0) {
            showDebugMessage(proxyPL, logProcessing, 3, "Create Corrections for the previous RENT in Advance between " + firstDayOfCorrectionPeriod + " and " + lastDayOfCorrectionPeriod);
    
            numberOfWeeks = 0;
    
            // Get the correct MinimumQuantity for this previous time period
            int minimumQuantity = plpc.getMinimumQuantity();
            double minimumTurnAround = plpc.getMinimumTurnAround();
            int oldPLPC_dateInactive_DayOfMonth = 0;
            ProductListPerCustomer oldPLPC = pdProductListPerCustomer.getProductListPerCustomer(firstDayOfCorrectionPeriod, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
                                                                                                plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), plpc.getBillingMethod(), true, false, false, false);
            // The older PLPC's minimums and price apply to the correction period only when it is a
            // different record and its minimum quantity or turnaround differs. Otherwise the
            // current PLPC's minimums stay, and the price is looked up again for the invoice start
            // date.
            if (oldPLPC != null && oldPLPC.getID() != plpc.getID() && (oldPLPC.getMinimumQuantity() != plpc.getMinimumQuantity() || oldPLPC.getMinimumTurnAround() != plpc.getMinimumTurnAround())) {
                minimumQuantity = oldPLPC.getMinimumQuantity();
                oldPLPC_dateInactive_DayOfMonth = ABSUtil.getDayOfMonth(oldPLPC.getDateInactive());
                if (minimumQuantity == 0) {
                    minimumTurnAround = oldPLPC.getMinimumTurnAround();
                    showDebugMessage(proxyPL, logProcessing, 4, "MinimumTurnAround for Correction=" + minimumTurnAround);
                } else {
                    showDebugMessage(proxyPL, logProcessing, 4, "MinimumQuantity for Correction=" + minimumQuantity);
                }
                // This replaces rentPrice for every correction line created below, so the
                // correction lines use the old PLPC's price.
                rentPrice = oldPLPC.getCurrentPriceValue(2);
    
            } else {
                gPrice = pdPrices.findPrice(2, priceLists, plpc, invoiceHeader.getStartDate());
                // If no price is found here, rentPrice keeps the value computed for the advance
                // line.
                if (gPrice != null) rentPrice = gPrice.getPrice();
            }
            quantity = 0;
    
            Iterator itRQA = rqaForCorrection.iterator();
            while (itRQA.hasNext()) {
                RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) itRQA.next();
    
                int closedDaysNumber = 0;
                // The closed days are counted from each adjustment date to the invoice end date.
                // Element 2 of the returned list holds that count. This overwrites the
                // nonBusinessDaysInfo parameter.
                nonBusinessDaysInfo = pdNonBusinessDay.getClosedDayForCustomerToInvoice(invoiceHeader.getCustomer().getID(), rqa.getAdjustmentDate(), invoiceHeader.getEndDate(), 4);
                if (nonBusinessDaysInfo.size() > 0)
                    closedDaysNumber = ((Integer) nonBusinessDaysInfo.get(2)).intValue();
    
                //calculate number of weeks from the days left until the end of the month
                int rqa_DayOfMonth = ABSUtil.getDayOfMonth(rqa.getAdjustmentDate());
                // When no older PLPC changed the minimums, oldPLPC_dateInactive_DayOfMonth stays
                // 0, so every adjustment day is greater and the weeks always run to day 30.
                // Otherwise adjustments on or before the old PLPC's inactive day count only up to
                // that day.
                if (rqa_DayOfMonth > oldPLPC_dateInactive_DayOfMonth) {
                    // Rounds up the remaining days to whole weeks: adding 6 before the integer
                    // division by 7 takes the ceiling. For example, adjustment day 10 with 2
                    // closed days gives (30 - 10 - 2 + 6) / 7 = 24 / 7 = 3 weeks. The month is
                    // counted as 30 days whatever its real length.
                    numberOfWeeks = (30 - rqa_DayOfMonth - closedDaysNumber + 6) / 7;
                } else {
                    // Same ceiling-to-weeks rule as above, but bounded by the old PLPC's inactive
                    // day of the month. A result of zero or less gives zero or negative weeks and
                    // quantity.
                    numberOfWeeks = (oldPLPC_dateInactive_DayOfMonth - rqa_DayOfMonth - closedDaysNumber + 6) / 7;
                }
    
                if (minimumQuantity == 0) {
                    // The turnaround is a percentage of the adjusted quantity, spread over the
                    // weeks. For example, RQA quantity 50 at 80% over 3 weeks gives round(50 * 80
                    // * 3 / 100) = 120.
                    quantity = (int) Math.round(rqa.getQuantity() * minimumTurnAround * numberOfWeeks / 100.0);
                } else {
                    quantity = minimumQuantity * numberOfWeeks;
                }
                showDebugMessage(proxyPL, logProcessing, 4, "numberOfWeeks=" + numberOfWeeks + ",rqa AdjustmentDate=" + rqa.getAdjustmentDate());
    
                // 3.1 On the InvoiceLine create the corresponding CostCenterInvoice and CostCenterReport entities
                ArrayList costCenterReportLinesCorrection = new ArrayList();
                ArrayList costCenterInvoiceLinesCorrection = new ArrayList();
    
                // notRoundAmount is only reassigned for frequency 115 with a known price.
                // Otherwise it keeps the value from the advance line or from the previous
                // iteration.
                if (invoiceHeader.getInvoiceFrequency().getID() == 115L && rentPrice != -999.0) {
                    notRoundAmount = (quantity * rentPrice);
                }
                insertOrUpdateCostCenterReport(costCenterReportLinesCorrection, defaultCostCenter, rqa.getAdjustmentDate(), quantity);
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesCorrection, defaultCostCenter, quantity, ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
    
    
                InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                                                                      plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), rentPrice, discount, quantity, 0, 0, plpc.getProcessBU_ID(), 0, plpc);
                // subtype of the correction line
                invLine.setInvoiceLineSubType(8L);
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
    
        int year, week;
        year = ABSUtil.getYearNumberOfWeek(invoiceHeader.getEndDate());
        week = ABSUtil.getWeekNumber(invoiceHeader.getEndDate());
    
        /****************************  DownPayment Invoice *********************************** */
    
        if (customerDownPayments != null) {
    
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
                // The list passed in is filled here, linking each down payment to its new invoice
                // line. The caller owns this list.
                customerDownPaymentInvLines.add(cdpil);
                invLine.setCostCenter(cdp.getCostCenter());
    
            }
        }
    
        /**************************** CreditDownPayment Invoice *********************************** */
        else if (customerDownPaymentInvLines != null) {
    
            Iterator itCDPIL = customerDownPaymentInvLines.iterator();
    
            while (itCDPIL.hasNext()) {
                CustomerDownPaymentInvLine cdpil = (CustomerDownPaymentInvLine) itCDPIL.next();
                showDebugMessage(proxyPL, logProcessing, 2, "CustomerDownPaymentInvLine " + cdpil.getInvoiceLine().getAmount() + ", invoiceNumber=" + cdpil.getInvoiceLine().getRemark());
    
                // Credit the down payment with the negated quantity and amount of its invoice line
                creditInvoiceLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[32], invoiceHeader, "-",
                                                             getInvLineDescription(invoiceLineTypes[32], invoiceHeader.getCustomer().getLanguage()),
                                                             -cdpil.getInvoiceLine().getBilledQty(), 0.0, 0.0, -cdpil.getInvoiceLine().getAmount(), session.getCurrentBusinessUnit().getID());
    
                creditInvoiceLine.setInvoiceLineSubType(1L);
                // The credit line reuses the same cost center line lists as the original line
                // rather than building new ones.
                creditInvoiceLine.setAllCostCenterInvoiceLines(cdpil.getInvoiceLine().getAllCostCenterInvoiceLines());
                creditInvoiceLine.setAllCostCenterReportLines(cdpil.getInvoiceLine().getAllCostCenterReportLines());
                creditInvoiceLine.setRemark(cdpil.getInvoiceLine().getRemark());
                // Links the credit line back to its down payment link, so the pair can be tracked
                // together.
                cdpil.setCreditInvoiceLine(creditInvoiceLine);
                creditInvoiceLine.setCostCenter(cdpil.getCustomerDownPayment().getCostCenter());
            }
        }
    }
}
