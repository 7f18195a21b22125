package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {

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
                // The correction type is loaded before its code is read into the key below.
                pdInvoiceCorrectionType.loadInfo(ild.getCorrectionType());
            }
            // Details sharing this key become one invoice line: line type, correction code ("000"
            // when there is none), period dates, period price and period discount. Two details
            // that differ in any of these give separate lines.
            keyInvoiceLine = ild.getDetailLineType() + (ild.getCorrectionType() == null ? "000" : ild.getCorrectionType().getCode())
                    + ild.getStartdate() + ild.getEnddate() + ild.getInvPeriodPrice() + ild.getInvPeriodDiscount();
            if (allInvoiceLineDetailsPerInvoiceLine.containsKey(keyInvoiceLine)) {
                // The parameter is reused to hold the bucket for this key. The iterator above was
                // taken from the original list, so the loop still walks every passed-in detail.
                invoiceLineDetails = (ArrayList) allInvoiceLineDetailsPerInvoiceLine.get(keyInvoiceLine);
            } else {
                invoiceLineDetails = new ArrayList();
            }
            invoiceLineDetails.add(ild);
            allInvoiceLineDetailsPerInvoiceLine.put(keyInvoiceLine, invoiceLineDetails);
        }
        // Hashtable key order is unspecified, so the invoice lines for one product are not created
        // in a fixed order.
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
                // Details of line type 2 count toward the line totals but get no cost center line.
                // Line 103 marks the same lines as not extended.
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
            // Here ild is the last detail of the group. Its calc price, discount, dates and base
            // price stand for the whole group. The dates, period price and discount are equal
            // across the group because they are part of the key.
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
            ilp.setExtend(ild.getDetailLineType() != 2);

            // Subtype for in-advance lines: 8 for a correction, 40 for line type 2, 7 otherwise.
            // It is 0 when not in advance.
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
            Date firstDateStartWeek = ABSUtil.getDateFromYearWeekDay(ABSUtil.getYearNumber(startDate), minWeek, Calendar.getInstance().getFirstDayOfWeek());
            Date lastDateEndWeek = ABSUtil.getDateFromYearWeekDay(ABSUtil.getYearNumber(endDate), maxWeek, ABSUtil.getLastDayOfWeek());
            ArrayList allCostCenterReportLines = new ArrayList();
            // minWeek <= maxWeek is taken to mean start and end fall in the same year. Otherwise
            // the week numbers wrapped at a year change.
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
                            // Dividing by 7.0 keeps the fraction. Integer division would round it
                            // down.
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
                // Rows run from minWeek through the last week of the start year, then from week 1
                // through maxWeek of the end year. Each part carries its own year.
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
                    // Week 1 of the end year always gets a row here, even when maxWeek is 1 and
                    // only the partial last week applies.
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
            // The report lines hold one row per cost center per week, so one cost center's total
            // appears once for each week.
            ilp.setAllCostCenterReportLines(allCostCenterReportLines);
            // The details are kept on the line they were grouped into.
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
        // Historic cost center data is indexed by distribution point. If two records share a
        // point, the one read later replaces the earlier.
        ArrayList allOldCCHID = pdCostCenterHistInvData.getCollection(sc1);
        Iterator it = allOldCCHID.iterator();
        Hashtable allCCHIDperDipHT = new Hashtable();
        while (it.hasNext()) {
            CostCenterHistInvData oldCCHID = (CostCenterHistInvData) it.next();
            allCCHIDperDipHT.put(oldCCHID.getDistributionPoint(), oldCCHID);
        }
        showDebugMessage(proxyPL, logProcessing, 3, "Create Corrections for the previous RENT in Advance, process RQA between " + ih.getNextPeriodStartDate() + " and " + ih.getNextPeriodEndDate());

        ArrayList allDatesInArrearPeriod;

        // Corrections are computed over every date of the header's next period, which is where the
        // previous in-advance charge applied.
        allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(ih.getNextPeriodStartDate(), ih.getNextPeriodEndDate());

        // The flags ask for correction lines that use the historic cost center data, with
        // in-advance handling.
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

    /**
     * The rent period price type is 1 only when the detail period, cut to the product list's
     * active window, matches the given start and end exactly. Otherwise it is 0.
     */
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
        // Example: detail 1st–31st, product active from the 10th, given period 1st–31st. The
        // clipped start is the 10th, so the type is 0.
        ild.setRentPeriodPriceType((ABSUtil.compareSQLDates(startDateP, startDate) == 0 && ABSUtil.compareSQLDates(endDateP, endDate) == 0) ? 1 : 0);
    }
}
