/*
 * Builds rent invoice lines for one invoice header from five sources: status quo
 * maximum-in-circulation records, loan delivery variations, weekly outstanding loan quantities,
 * residential client rent adjustments and fixed wearers. Most builders collect quantities per cost
 * center in two lists, report lines per week or date and invoice lines per cost center, grouped in
 * a table keyed by price or budget. Each group then goes to processCostCenterReport for the total
 * quantity, to a processCostCenterInvoice variant for the unrounded amount, and to
 * createProductInvoiceLine, which gets the group's lists attached. The methods read inherited
 * state such as invoiceLineTypes, directInvoiceAllServices, isNETPRICEONINVOICE and the pd* data
 * accessors. Some change their arguments: sqLines loses matched records, alreadyBilledQtyPerWeek
 * loses consumed entries, and plpc gets new current prices.
 */
package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.SQMaxItemInCirculation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 *
 * OBSOLETE DO NOT USE THIS CLASS!!!
 *
 * This class generates the invoices...
 *
 */

/*
 * This class contains functions for rent products
 */
@Deprecated
public class InvoiceGenerator_Rent extends InvoiceGenerator_1 {

    /*
     * Create RENT invoice lines from status quo stopped items
     */
    protected void createRENTInvoiceLinesFromSQMaxItem(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, Date startDate, ProductListPerCustomer plpc, ArrayList sqLines, Hashtable allActiveRENTPricesPerDate, ArrayList alreadyBilledQtyPerWeek) throws ServerArchipelException {

        // Discount for price type 2, read once and reused for every price group below; a group on
        // net prices sets its own copy to zero instead.
        double discount = plpc.getCurrentDiscountValue(2);

        // Create objects
        Hashtable costCenterReportLinesPerPrice = new Hashtable();
        // Filled alongside costCenterReportLinesPerPrice for the same status quo records and read
        // back later with the same price key, so both tables describe the same price groups.
        Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();
        // Rent-stopped quantities are gathered here without a price and become one separate
        // zero-priced invoice line at the end.
        ArrayList costCenterReportLinesFreeOfCharge = new ArrayList();
        ArrayList costCenterInvoiceLinesFreeOfCharge = new ArrayList();
        // Keyed by the plpc's processing business unit; receives only free-of-charge quantities,
        // with zero amounts.
        Hashtable invoicelineActivitiesFreeOfChargePerProcBU = new Hashtable();

        // Local variables
        int maxYear = 0;
        // maxYear and maxWeek mark the last week billed; the later already-billed correction
        // adjusts only report lines of exactly this week.
        int maxWeek = 0;
        int startYear = 0;
        // startYear and startWeek stay 0 on the invoice-date-only path, where every record passes
        // the date test anyway.
        int startWeek = 0;

        // Frequency ID 0 without directInvoiceAllServices bills just the week that holds the
        // invoice date.
        if (invoiceHeader.getInvoiceFrequency().getID() == 0L && !directInvoiceAllServices) {
            maxYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
            maxWeek = ABSUtil.getWeekNumber(invoiceHeader.getInvoiceDate());
            showDebugMessage(proxyPL, logProcessing, 3, "process SQMaxItemInCirculation: for year/week=" + maxYear + "/" + maxWeek);
        }   else {
            // Get week of startDate
            startYear = ABSUtil.getYearNumberOfWeek(startDate);
            // Start week of the invoice period; records of earlier weeks fail the date test on the
            // weekly path below.
            startWeek = ABSUtil.getWeekNumber(startDate);
            showDebugMessage(proxyPL, logProcessing, 3, "process SQMaxItemInCirculation: start date=" + startDate + ", start year=" + startYear + ", start week=" + startWeek);

            // On the BDE path the end week is included only when the period ends late in that
            // week; otherwise the last full week before the end date is used.
            Date lastDateFromWeekBeforeEndDate = null;
            if (hasBDE && invoiceHeader.getNextPeriodStartDate() == null
                    && (plpc.getInventoryBillingType() == 1 || plpc.getInventoryBillingType() == 0)) {
                // When the previous invoice ended on or after the day fromJavaToABSDayOfWeek(5)
                // maps to, in the same week number as startDate, that week was already billed and
                // counting begins one week later.
                if (previousIH != null && previousIH.getEndDate() != null && ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5)
                        && ABSUtil.getWeekNumber(startDate) == ABSUtil.getWeekNumber(previousIH.getEndDate())) {
                    startWeek++; // the previous invoice already ended late in this week, so start with the following week
                }
                // An end date at or after that same day counts its own week as billed; an earlier
                // end date falls back to the end of the week before.
                if (ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5)) {
                    lastDateFromWeekBeforeEndDate = invoiceHeader.getEndDate();
                }   else {
                    lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
                }
            }else {
                // Outside the BDE case the billed range always stops at the end of the week before
                // the invoice end date.
                lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
            }
            maxYear = ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
            maxWeek = ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);
        }

        // Check if the max item is between the year-week of the invoice
        Iterator it = sqLines.iterator();
        while (it.hasNext()) {
            SQMaxItemInCirculation sqMaxItemInCirculation = (SQMaxItemInCirculation) it.next();

            // dateOk decides whether the record's status quo year/week belongs to this invoice;
            // product, size and finishing method are checked after it.
            boolean dateOk = true;
            // Check if the max item must be invoiced
            if ((invoiceHeader.getInvoiceFrequency().getID()) == 0L && !directInvoiceAllServices) {
                // Invoice-date-only path: every record passes the date test, and the price is
                // later read at the invoice date.
                dateOk = true;
            }   else {
                // Frequencies other than 115 and the monthly price frequencies bill every week in
                // the period; those others bill only the single max week.
                if ((invoiceHeader.getInvoiceFrequency().getID() != 115L)
                        && !(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))) {
                    // The status quo week must lie within the invoice period and within the active period of the plpc
                    dateOk = (startYear < sqMaxItemInCirculation.getStatusQuoHeader().getYear()) || (startYear == sqMaxItemInCirculation.getStatusQuoHeader().getYear() && startWeek <= sqMaxItemInCirculation.getStatusQuoHeader().getWeek());

                    int startYearPLPC = ABSUtil.getYearNumberOfWeek(plpc.getDateActive());
                    int startWeekPLPC = ABSUtil.getWeekNumber(plpc.getDateActive());
                    int endYearPLPC = ABSUtil.getYearNumberOfWeek(plpc.getDateInactive());
                    int endWeekPLPC = ABSUtil.getWeekNumber(plpc.getDateInactive());

                    // The week must also be at or after the plpc activation week; e.g. activation
                    // 2023 week 10 passes a record of 2023 week 12 but rejects 2022 week 50.
                    dateOk = dateOk && ((startYearPLPC <= sqMaxItemInCirculation.getStatusQuoHeader().getYear() && startWeekPLPC <= sqMaxItemInCirculation.getStatusQuoHeader().getWeek()) || (startYearPLPC < sqMaxItemInCirculation.getStatusQuoHeader().getYear()));

                    int startYearNewPLPC = ABSUtil.getYearNumberOfWeek(plpc.getDateUtilCorrection());
                    int startWeekNewPLPC = ABSUtil.getWeekNumber(plpc.getDateUtilCorrection());
                    // When the correction date lies in the same year and week as the inactivation
                    // date, that week itself is excluded by the strict comparison; otherwise the
                    // inactivation week is still billed.
                    if (plpc.getDateUtilCorrection() != null && startYearNewPLPC == endYearPLPC && endWeekPLPC == startWeekNewPLPC) {
                        dateOk = dateOk && ((endYearPLPC >= sqMaxItemInCirculation.getStatusQuoHeader().getYear() && endWeekPLPC > sqMaxItemInCirculation.getStatusQuoHeader().getWeek()) || (endYearPLPC > sqMaxItemInCirculation.getStatusQuoHeader().getYear()));
                    }   else {
                        dateOk = dateOk && ((endYearPLPC >= sqMaxItemInCirculation.getStatusQuoHeader().getYear() && endWeekPLPC >= sqMaxItemInCirculation.getStatusQuoHeader().getWeek()) || (endYearPLPC > sqMaxItemInCirculation.getStatusQuoHeader().getYear()));
                    }
                }   else {
                    // Monthly-style frequencies bill only the record of exactly the max week, one
                    // snapshot per period.
                    dateOk = (maxYear == sqMaxItemInCirculation.getStatusQuoHeader().getYear()) && (maxWeek == sqMaxItemInCirculation.getStatusQuoHeader().getWeek());
                }
            }

            // Records must match the plpc product exactly; size matches either exactly or through
            // a plpc size code of "*", and the finishing method must match.
            if (dateOk && plpc.getProduct().getID() == sqMaxItemInCirculation.getProduct().getID()) {
                if ((plpc.getSizeDefinition().getID() == sqMaxItemInCirculation.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) && plpc.getFinishingMethod().getID() == sqMaxItemInCirculation.getFinishingMethod().getID()) {
                    double price = 0;
                    // Find price based on status quo date
                    if (invoiceHeader.getInvoiceFrequency().getID() != 0L && !directInvoiceAllServices) {
                        price = getPriceAtWeekend(sqMaxItemInCirculation.getStatusQuoHeader().getStatusQuoDate(), allActiveRENTPricesPerDate);
                    }   else {
                        price = getPriceAtWeekend(invoiceHeader.getInvoiceDate(), allActiveRENTPricesPerDate);
                    }
                    showDebugMessage(proxyPL, logProcessing, 4, "QTYRENTED+QTYPLUSADJUST=" + (sqMaxItemInCirculation.getQtyRentedPerPiece() + sqMaxItemInCirculation.getQtyPlusAdjust()) + ", QtyRentStop+QtyPlusAdjustRentStop=" + (sqMaxItemInCirculation.getQtyRentStop()+sqMaxItemInCirculation.getQtyPlusAdjustRentStop()) + ", CostCenterID = " +  sqMaxItemInCirculation.getCostCenter().getID() + ", YEAR=" + sqMaxItemInCirculation.getStatusQuoHeader().getYear() + ", WEEK=" + sqMaxItemInCirculation.getStatusQuoHeader().getWeek() + ", price=" + price);

                    // Billable quantity is rented plus adjustments minus reductions and
                    // rent-stopped pieces, e.g. 10 + 2 - 1 - 3 - 1 = 7, while the rent-stopped 3 +
                    // 1 = 4 go free of charge.
                    double qtyToInvoice = sqMaxItemInCirculation.getQtyRentedPerPiece() + sqMaxItemInCirculation.getQtyPlusAdjust() - sqMaxItemInCirculation.getQtyMinAdjust() - sqMaxItemInCirculation.getQtyRentStop() - sqMaxItemInCirculation.getQtyPlusAdjustRentStop();
                    long qtyFreeOfCharge = sqMaxItemInCirculation.getQtyRentStop() + sqMaxItemInCirculation.getQtyPlusAdjustRentStop();

                    // Records with the same price merge into one group, so each distinct price
                    // yields its own invoice line; zero or negative billable quantities are not
                    // recorded.
                    if (qtyToInvoice > 0) {
                        // Add the line per costcenter
                        // Find out if the line already exist
                        insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, sqMaxItemInCirculation.getCostCenter(), sqMaxItemInCirculation.getStatusQuoHeader().getYear(), sqMaxItemInCirculation.getStatusQuoHeader().getWeek(), qtyToInvoice, price);
                        insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, sqMaxItemInCirculation.getCostCenter(), qtyToInvoice, price);
                    }
                    if (qtyFreeOfCharge > 0) {
                        if (costCenterReportLinesFreeOfCharge != null) {
                            // Add the line per costcenter
                            // Find out if the line already exist
                            insertOrUpdateCostCenterReport(costCenterReportLinesFreeOfCharge, sqMaxItemInCirculation.getCostCenter(), sqMaxItemInCirculation.getStatusQuoHeader().getYear(), sqMaxItemInCirculation.getStatusQuoHeader().getWeek(), qtyFreeOfCharge);
                            insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesFreeOfCharge, sqMaxItemInCirculation.getCostCenter(), qtyFreeOfCharge);
                            // Add the line per processing business unit
                            if (plpc.getProcessingBU() != null) {
                                // The processing business unit copy is kept only when the plpc has
                                // a processing business unit, and it carries zero amounts.
                                insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoicelineActivitiesFreeOfChargePerProcBU, plpc.getProcessingBU(), sqMaxItemInCirculation.getStatusQuoHeader().getYear(), sqMaxItemInCirculation.getStatusQuoHeader().getWeek(), qtyFreeOfCharge, 0d, 0d, sqMaxItemInCirculation.getCostCenter());
                            }
                        }
                    }

                    // Remove the line
                    it.remove();
                }
            }
        }

        // Check if there are lines to be added to the invoice
        if (costCenterReportLinesPerPrice != null && costCenterReportLinesPerPrice.size() != 0) {
            // Process the lines per price
            Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesPerPrice.keySet().iterator();
            // One invoice line per price group; the key is the Double price under which the lines
            // were inserted.
            while (itCostCenterReportLinesPerPrice.hasNext()) {
                Double dPrice = (Double)itCostCenterReportLinesPerPrice.next();

                ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(dPrice);
                ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(dPrice);

                double price = dPrice.doubleValue();
                // A per-group copy of the discount, so zeroing it for net prices does not affect
                // the other groups.
                double discount1 = discount;
                // Override the price and the discount in case of net price
                if (isNETPRICEONINVOICE && price != -999.0) {
                    // Net pricing folds the discount into the unit price, rounded to the customer
                    // currency decimals, and drops the discount so it is not applied twice.
                    price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
                    discount1 = 0d;
                }
                // Quantities already billed on earlier invoice lines are taken off this group's
                // max-week report lines, per cost center.
                if (alreadyBilledQtyPerWeek != null) {
                    Iterator itCCIL = costCenterInvoiceLines.iterator();
                    while (itCCIL.hasNext()) {
                        CostCenterInvoiceLine costCenterInvoiceLine = (CostCenterInvoiceLine)itCCIL.next();
                        double alreadyBilledQty = 0;
                        // 1 subtract this from the costcenterreport in the invoice for this invoice period and
                        // 2 mark as not needed the already invoiced line
                        boolean oneQtyFound = false;
                        // The first already-billed entry that matches product, size (or the "*"
                        // wildcard) and finishing method is used, with the cost center taken from
                        // that entry's first cost center invoice line.
                        Iterator itX = alreadyBilledQtyPerWeek.iterator();
                        while (!oneQtyFound && itX.hasNext()) {
                            InvoiceLineProduct ilp = (InvoiceLineProduct)itX.next();
                            CostCenterInvoiceLine ccil =  (CostCenterInvoiceLine)ilp.getAllCostCenterInvoiceLines().get(0);
                            // look for the already invoiced quantity attached to the costcenter
                            if (plpc.getProduct().equals(ilp.getProduct())
                                    && (plpc.getSizeDefinition().equals(ilp.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*"))
                                    && plpc.getFinishingMethod().equals(ilp.getFinishingMethod())
                                    && ccil.getCostCenter().equals(costCenterInvoiceLine.getCostCenter())) {
                                alreadyBilledQty = ccil.getQuantity();
                                // The matched entry is removed from the caller's list, so a later
                                // price group or cost center cannot subtract it again.
                                itX.remove();
                                oneQtyFound = true;
                            }
                        }
                        // With nothing billed before, or no match found, the group's quantities
                        // stay as collected.
                        if (alreadyBilledQty > 0) {
                           showDebugMessage(proxyPL, logProcessing, 4, "Already invoiced QTY/CostCenter=" + alreadyBilledQty + " /  "+ costCenterInvoiceLine.getCostCenter().getID());
                           // look in the stopped lines for max circulation stopped lines for this costcenter in the invoice period
                           Iterator itCRIL = costCenterReportLines.iterator();
                           while (itCRIL.hasNext()) {
                               CostCenterReport costReportInfo = (CostCenterReport) itCRIL.next();
                               if (costReportInfo.getCostCenter().equals(costCenterInvoiceLine.getCostCenter()) &&
                                       costReportInfo.getYear() == maxYear && costReportInfo.getWeek() == maxWeek) {
                                       // Subtraction is capped at the report line's quantity, e.g.
                                       // report 8 with 5 already billed leaves 3, while 10 already
                                       // billed takes all 8; the invoice line is reduced by the
                                       // same amount.
                                       double qtyToSubtract = Math.min(costReportInfo.getQuantity(), alreadyBilledQty);
                                       costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToSubtract);
                                       costCenterInvoiceLine.setQuantity(costCenterInvoiceLine.getQuantity() - qtyToSubtract);
                               }
                           }
                        }
                    }
                }

                // Process the rental costcenter report lines -- calculate the total quantity
                double qty = processCostCenterReport(costCenterReportLines, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
                double notRoundedAmount = 0d;
                // The amount is computed only for a real price; with -999.0 it stays 0.
                if (price != -999.0) {
                    notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
                }
                // Create the invoice line only if there is a quantity (the quantity can be 0 for the movingstock-record)
                if (qty > 0) {
                    // The priced line is booked on the session's current business unit.
                    InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount1, qty, 0, 0L, notRoundedAmount, session.getCurrentBusinessUnit().getID(), 0, "" /*Invoice Category ID*/, plpc);
                    invLine.setAllCostCenterReportLines(costCenterReportLines);
                    invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                }
            }
        }
        if (costCenterReportLinesFreeOfCharge != null && costCenterReportLinesFreeOfCharge.size() != 0) {
            // Process the rental costcenter report lines -- calculate the total quantity
            double qty = processCostCenterReport(costCenterReportLinesFreeOfCharge, 0d, 0d, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
            processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesFreeOfCharge, 0d, 0d, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

            // This changes a copy of invoiceLineTypes[1], so the later lines created with that
            // type keep its own subtypes.
            InvoiceLineType invLineType = (InvoiceLineType) invoiceLineTypes[1].makeCopy();
            ArrayList<InvoiceLineSubType> invLineSubTypes = new ArrayList<InvoiceLineSubType>();
            InvoiceLineSubType invLineSubType = new InvoiceLineSubType();
            // Subtype 45 marks the free-of-charge rent line, both on the copied type and, below,
            // on the line itself.
            invLineSubType.setSubtype(45L);
            invLineSubTypes.add(invLineSubType);
            invLineType.setSubType(invLineSubTypes);
            // Unlike the priced lines, this one is booked on the plpc rent business unit and
            // carries no amount argument.
            InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invLineType, invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), 0d/*price*/, 0d /*discount*/, qty, 0, 0, plpc.getRentBusinessUnit().getID(), 0, null, plpc);
            invLine.setInvoiceLineSubType(45L);
            // The line is detached from any wearer employment and reports no inventory quantity.
            invLine.setWearerEmployment(null);
            invLine.setInventoryQty(0);

            invLine.setAllCostCenterReportLines(new ArrayList(costCenterReportLinesFreeOfCharge));
            invLine.setAllCostCenterInvoiceLines(new ArrayList(costCenterInvoiceLinesFreeOfCharge));
        }
        // The lists are cleared after the invoice lines have been handed their list references.
        // Clearing them again here or elsewhere also empties the lines attached to those invoice
        // lines. The free-of-charge invoice line was handed copies, so clearing those lists here
        // leaves its lines intact.
        costCenterReportLinesPerPrice.clear();
        costCenterInvoiceLinesPerPrice.clear();
        costCenterReportLinesFreeOfCharge.clear();
        costCenterInvoiceLinesFreeOfCharge.clear();
        costCenterReportLinesPerPrice = null;
        costCenterInvoiceLinesPerPrice = null;
        costCenterInvoiceLinesFreeOfCharge = null;
        costCenterReportLinesFreeOfCharge = null;

    }

    /*
     * Create rent invoice lines
     */
    protected void createRentNewLoanInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, ArrayList deliveryVariations) throws ServerArchipelException {
        // Groups delivery variations into consecutive runs with equal reference, delivery date and
        // end date, and writes one loan line (subtype 41) per run; only neighbours are compared,
        // so the list must already be ordered with equal keys adjacent.
        showDebugMessage(proxyPL, logProcessing, 3, "Create New Loan Invoice Lines");

        // -999.0 stands for a missing price type 104; quantities are still billed but the amount
        // stays 0.
        double price = -999.0;
        if (plpc.getCurrentPrice(104) != null) {
            price = plpc.getCurrentPrice(104).getPrice();
        }

        // Go through all the lines and accumulate
        Iterator it = deliveryVariations.iterator();
        // prevReference, prevDeliveryDate and prevEndDate describe the run being collected, and
        // the run's line is written with these values.
        String prevReference = null;
        Date prevDeliveryDate = null, prevEndDate = null;
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        while (it.hasNext()) {
            DeliveryVariations dv = (DeliveryVariations)it.next();

            // Check if the reference ID is different from the previous one or the delivery date is different from the previous one. In that case the
            // old line should be added to the invoice
            if ((prevEndDate != null && prevDeliveryDate != null) && ((prevReference == null && dv.getReference() != null) || (prevReference != null && dv.getReference() == null) || (prevReference != null && dv.getReference() != null && !dv.getReference().equals(prevReference)) || ABSUtil.compareSQLDates(dv.getDeliveryDate(), prevDeliveryDate) != 0 || ABSUtil.compareSQLDates(dv.getEndDate(), prevEndDate) != 0)) {
                double billQuantity = processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
                double notRoundedAmount = 0d;
                if (price != -999.0) {
                    notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
                }

                // Loan lines use the plpc processing business unit and no discount.
                InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0, billQuantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
                invLine.setInvoiceLineSubType(41);
                invLine.setStartdate(prevDeliveryDate);
                invLine.setEnddate(prevEndDate);
                // Without a reference the remark is "Loan" followed by the run's delivery date.
                invLine.setRemark(prevReference != null ? prevReference : "Loan" + prevDeliveryDate);
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

                // Fresh lists are needed because the line just written keeps the old list
                // references.
                costCenterReportLines = new ArrayList();
                costCenterInvoiceLines = new ArrayList();
            }

            // Add the line per costcenter
            // Find out if the line already exist
            insertOrUpdateCostCenterReport(costCenterReportLines, dv.getDistributionPoint().getCostCenter(), dv.getDeliveryDate(), dv.getAmount());
            // Each variation's amount is merged per distribution point cost center, summing
            // amounts for the same cost center.
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, dv.getDistributionPoint().getCostCenter(), dv.getAmount());

            showDebugMessage(proxyPL, logProcessing, 5, "DeliveryVariationID=" + dv.getID() + ", Amount=" + dv.getAmount() + ", date=" + dv.getDeliveryDate() + ", costCenterID=" + dv.getDistributionPoint().getCostCenter().getID());

            // Remember last reference
            prevReference = dv.getReference();
            prevDeliveryDate = dv.getDeliveryDate();
            prevEndDate = dv.getEndDate();
        }

        // Add the last line
        double billQuantity = processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
        double notRoundedAmount = 0d;
        if (price != -999.0) {
            notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
        }
        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0, billQuantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
        invLine.setInvoiceLineSubType(41);
        invLine.setStartdate(prevDeliveryDate);
        invLine.setEnddate(prevEndDate);
        invLine.setRemark(prevReference != null ? prevReference : "Loan" + prevDeliveryDate);
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
    }

    /*
     * Create rent invoice lines for items that were loaned and not returned before the end of the month. This method is called in the past and should create the
     * rental amount result for the outstanding rental quantities
     */
    protected void createRentOutstandingLoanInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, CostCenter defaultCostCenter, ArrayList nonBusinessDaysInArrear) throws ServerArchipelException {

        // Customers with split invoice mode 2 are billed per active distribution point; otherwise
        // one placeholder point carrying defaultCostCenter collects everything.
        ArrayList distributionPoints = null;
        if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
            distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(invoiceHeader.getCustomer().getID(), -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L);
        }
        // The placeholder is also used when mode 2 finds no active points.
        if (distributionPoints == null || distributionPoints.size() < 1) {
            distributionPoints = new ArrayList();
            DistributionPoint ds = new DistributionPoint();
            ds.setCostCenter(defaultCostCenter);
            distributionPoints.add(ds);
        }
        showDebugMessage(proxyPL, logProcessing, 3, "Create Outstanding Loan Invoice Lines");

        Iterator distPointIt = distributionPoints.iterator();
        // Quantities are read up to the Saturday before the invoice end date (Calendar.SATURDAY is
        // 7).
        Date lastSaturday = ABSUtil.getPrevDayBeforeDate(invoiceHeader.getEndDate(), 7); // last saturday

        double price = -999.0;
        if (plpc.getCurrentPrice(104) != null) {
            price = plpc.getCurrentPrice(104).getPrice();
        }

        // Each distribution point gives at most one outstanding loan line, booked on the point's
        // cost center.
        while (distPointIt.hasNext()) {
            DistributionPoint dp = (DistributionPoint) distPointIt.next();
            CostCenter firstCostCenter = dp.getCostCenter();
            // Weekly rented quantities for this customer, product, size and finishing method
            // between the invoice start date and lastSaturday, keyed by year times 100 plus week.
            HashMap rentQtyPerYearWeek = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomerPerYearWeek(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                    invoiceHeader.getStartDate(), lastSaturday, dp.getID(), false, true, forCompanyLLG, null, false);
            if (rentQtyPerYearWeek != null && rentQtyPerYearWeek.size() > 0) {
                ArrayList costCenterReportLines = new ArrayList();
                ArrayList costCenterInvoiceLines = new ArrayList();
                double billQuantity = 0;

                Iterator itRQAPerYearWeek = rentQtyPerYearWeek.keySet().iterator();
                while (itRQAPerYearWeek.hasNext()) {
                    Long yearWeek = (Long) itRQAPerYearWeek.next();
                    // The key is split into year and week, e.g. 202315 gives year 2023 and week
                    // 15.
                    int year = (int) (yearWeek / 100);
                    int week = (int) (yearWeek % 100);
                    // lines need to be added in the week of the invoice <= lastSaturday !!!
                    if (nonBusinessDaysInArrear != null && nonBusinessDaysInArrear.contains(ABSUtil.getDateFromYearWeekDayClear(year, week, Calendar.SATURDAY))) {
                        continue;
                    }   else {
                        long qty = ((Long) rentQtyPerYearWeek.get(yearWeek)).longValue();
                        // Only positive weekly quantities are merged into the cost center lists.
                        if (qty > 0) {
                            insertOrUpdateCostCenterReport(costCenterReportLines, firstCostCenter, year, week, qty);
                            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, qty);
                        }
                    }
                }
                // A line is still created when every week was skipped or zero, with a bill
                // quantity of 0.
                billQuantity = processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
                double notRoundedAmount = 0d;
                if (price != -999.0) {
                  notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
                }
                InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0, billQuantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
                // Subtype 42 marks outstanding loan lines, as 41 marks new loan lines.
                invLine.setInvoiceLineSubType(42);
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            }   else {
                // Points with no weekly quantities in the period produce no line, only a debug
                // message.
                showDebugMessage(proxyPL, logProcessing, 3, "RentOutstandingLoan Line not created; no rental quantities found in period: " + invoiceHeader.getStartDate() + "," + lastSaturday);
            }
        }
    }

    /*
    * In case of max 1 charged per size, we need to find out the price that should be invoiced in case of charge over all sizes
    */
    protected ArrayList getPriceAndMinQuantityOnPlpcChargedOverAllSizes(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc, ArrayList plpcLines, Date date, ArrayList priceLists) throws ServerArchipelException {
        // The result list holds the highest rent price as a Double first and the summed minimum
        // quantity as an Integer second.
        ArrayList priceAndMinQuantity = new ArrayList();
        int minQuantity = 0;
        Iterator it = plpcLines.iterator();
        // Stays -999.0 when no matching size line has a type 2 price.
        double rentPrice = -999.0;
        while (it.hasNext()){
            int minQuantityPLPC = 0;
            int rqaQuantity = 0;
            ProductListPerCustomer plpcIt = (ProductListPerCustomer)it.next();
            // Only size lines active on the given date and for the same product as plpc are
            // considered.
            if (plpcIt.isActive(date)) {
                if (plpcIt.getProduct().getID() == plpc.getProduct().getID()) {
                    // Charge-excess mode 2 is the only mode that contributes a minimum quantity
                    // and a price.
                    if (plpcIt.getChargeExcess() == 2) {
                        // The minimum quantity is read from each size line plpcIt. Only when that
                        // minimum is 0 is a per-size minimum derived from the turnaround percentage.
                        minQuantityPLPC = plpcIt.getMinimumQuantity();
                        if (minQuantityPLPC == 0) {
                            rqaQuantity = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpcIt.getSizeDefinition().getID(), -1L, date, -1L, -1, true);
                            // The derived minimum is the turnaround percentage of the rented
                            // quantity, rounded, e.g. 85% of 25 is 21.25, giving 21.
                            minQuantityPLPC = (int) Math.round((plpcIt.getMinimumTurnAround() * rqaQuantity / 100.0));
                        }
                        showDebugMessage(proxyPL, logProcessing, 4, "MinimumTurnAround=" + plpcIt.getMinimumTurnAround() + ", rqaQuantity=" + rqaQuantity + ", Min quantity= " + minQuantityPLPC);
                        // Sibling size lines are flagged as already invoiced so they are not
                        // billed again separately; plpc itself is left unflagged.
                        if (plpcIt.getID()!= plpc.getID())
                            plpcIt.setAlreadyInvoiced(true);
                        GenericPrice gp = pdPrices.findPrice(2, priceLists, plpcIt, date);
                        // The highest type 2 price among the size lines wins.
                        if (gp != null && (rentPrice == -999.0 || rentPrice < gp.getPrice())) {
                           rentPrice = gp.getPrice();
                        }

                    }
                }
                // Lines of other products or modes add 0 here, so the sum covers only the matching
                // mode 2 size lines.
                minQuantity += minQuantityPLPC;
            }
        }

        showDebugMessage(proxyPL, logProcessing, 5,"MinQuantity calculated base on all plpc charged OverAllSizes with the same product = "+ minQuantity);
        showDebugMessage(proxyPL, logProcessing, 5,"MaxPrice calculated base on all plpc charged OverAllSizes with the same product = "+ rentPrice);

        // Primitive values are autoboxed, so callers must read Double and Integer objects back.
        priceAndMinQuantity.add(rentPrice);
        priceAndMinQuantity.add(minQuantity);
        return priceAndMinQuantity;
    }


    /**
     * Create residential rental invoice lines
     */
    protected void createRESIDENTIAL_RENTInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, Client client, HashMap clientRentAdjustmentLines, long clientCategoryID) throws ServerArchipelException {

        // Each key maps to a table of clients, each holding quantities keyed by year times 100
        // plus week.
        if (clientRentAdjustmentLines == null || clientRentAdjustmentLines.size() <= 0) {
            return;
        }

        Iterator itBudgetPSFM = clientRentAdjustmentLines.keySet().iterator();
        String budget = "";
        long productID = -1L;
        long sizeID = -1L;
        long fmID = -1L;
        long residentialRentBU_ID = -1L;
        while (itBudgetPSFM.hasNext()) {
            // Each key gives its own invoice lines, one per budget collected under it.
            String keyBudgetPSFM = (String)itBudgetPSFM.next();
            // Keys have the form budget*product*size*fm[*bu]. A missing token keeps the previous
            // key's value, because these variables are declared outside the loop; only a missing
            // bu token gives -1.
            residentialRentBU_ID = -1L;
            // The key is tokenized on "*".
            StringTokenizer st = new StringTokenizer(keyBudgetPSFM, "*");
            if (st.hasMoreTokens()) {
                budget = st.nextToken().trim();
            }
            if (st.hasMoreTokens()) {
                productID = Long.parseLong(st.nextToken());
            }
            if (st.hasMoreTokens()) {
                sizeID = Long.parseLong(st.nextToken());
            }
            if (st.hasMoreTokens()) {
                fmID = Long.parseLong(st.nextToken());
            }
            if (st.hasMoreTokens()) {
                residentialRentBU_ID = Long.parseLong(st.nextToken());
            }
            // Reset for every key; the header-level lookup below fills it only for a given client
            // invoiced per inventory category.
            InventoryCategory ic = null;
            // Create objects
            ArrayList costCenterReportLines = new ArrayList();
            ArrayList costCenterInvoiceLines = new ArrayList();
            ArrayList invoiceLineClientRents = new ArrayList();
            Hashtable costCenterReportLinesBudget = new Hashtable();
            Hashtable costCenterInvoiceLinesBudget = new Hashtable();

            double price = -999.0;
            // Objects are built from bare IDs and completed from the preloaded lists before use.
            Product product = new Product(productID);
            SizeDefinition sizeDef = new SizeDefinition(sizeID);
            FinishingMethod fm = new FinishingMethod(fmID);
            loadProductFromList(product);
            loadSizeDefinitionFromList(sizeDef);
            loadFinishingMethodFromList(fm);
            getProductGroupFromList(product.getProductGroup());
            showDebugMessage(proxyPL, logProcessing, 2, "PROCESS " + product.getCode() + ", " + sizeDef.getCode() + ", " + fm.getCode());
            // Find the inventory category price according to the client category (if needed)
            if (invoiceHeader.getDocumentType() == 3 && (hasCappedClientInvoices || hasResidentialFlatRate) && allInventoryCategory != null && allInventoryCategory.size() > 0 && clientCategoryID > 0 && client != null && client.getBillingInfo().getInvoiceCategory().getInvoiceTo() == 2) {
                // Inventory categories are keyed as client category, 1 and product ID joined by
                // "*".
                ic = (InventoryCategory) allInventoryCategory.get(clientCategoryID + "*" + 1 + "*" + productID);
            }

            // A key whose category was found with invoiceTo 0 produces nothing.
            if (ic == null || ic.getClientCategoryInventoryInvoiceTo() != 0) {
                ResidentialRent rr = new ResidentialRent();
                rr.setCustomer(invoiceHeader.getCustomer());
                rr.setProduct(product);
                rr.setSizedefinition(sizeDef);
                rr.setFinishingMethod(fm);
                updateStrDescription(product, invoiceHeader.getCustomer().getLanguage());
                // Find the right processingbuid
                ArrayList allProcessingBU = (ArrayList)allProcessingBUPerActivity.get(product.getProductGroup().getActivity());
                // Processing business unit: the key's value when positive, else the customer
                // default business unit when defaultBUisProcessBU, else the first processing
                // business unit of the product group's activity.
                long processBU_ID = residentialRentBU_ID > 0 ? residentialRentBU_ID : (defaultBUisProcessBU ? invoiceHeader.getCustomer().getDefaultBU().getID() : -1L);
                if (processBU_ID == -1L) {
                    // With one or more candidates the first is taken; with none the ID stays -1.
                    if (allProcessingBU.size() > 1) {
                        processBU_ID = ((BusinessUnit) allProcessingBU.get(0)).getID();
                    }   else {
                        if (allProcessingBU.size() == 1) {
                            processBU_ID = ((BusinessUnit) allProcessingBU.get(0)).getID();
                        }
                    }
                }

                GenericPrice gPrice = null;
                // Residential rent price type 106 at the invoice end date; -999.0 remains when
                // none is found, and the amount then stays 0.
                gPrice = pdPrices.findPrice(106, rr, invoiceHeader.getEndDate(), true);
                if (gPrice != null) {
                    price = gPrice.getPrice();
                }
                HashMap qtyPerYearWeekForClientsPerPSFM = (HashMap) clientRentAdjustmentLines.get(keyBudgetPSFM);
                Iterator itClients = qtyPerYearWeekForClientsPerPSFM.keySet().iterator();
                while (itClients.hasNext()) {
                    // Client objects are the keys of the per-key table, and each one's weekly
                    // quantities are read with that same object.
                    Client cl = (Client)itClients.next();
                    // With no single client given, each client's own category is checked, and
                    // clients invoiced per inventory category with a non-zero invoiceTo on that
                    // category are skipped. ic and the category are looked up afresh per client.
                    if (client == null){
                        // ic and clientCategoryID are overwritten per client, so after this loop
                        // ic reflects the last client examined.
                        ic = null;
                        clientCategoryID = -1L;
                        // Only resident clients carry a client category; others keep -1 and never
                        // match a category.
                        if (cl instanceof ClientResident) {
                            ClientResident cr = (ClientResident) cl;
                            if (cr.getClientCategory() != null)
                                clientCategoryID = cr.getClientCategory().getID();
                        }   else {
                            clientCategoryID = -1L;
                        }
                        // Look up the inventory category when the client is invoiced per inventory category
                        if ((hasCappedClientInvoices || hasResidentialFlatRate) && clientCategoryID > 0 && cl.getBillingInfo().getInvoiceCategory().getInvoiceTo() == 2) {
                            ic = (InventoryCategory) allInventoryCategory.get(clientCategoryID + "*" + 1 + "*" + productID);
                        }
                        // Clients billed per inventory category whose category has a non-zero
                        // invoiceTo are left out of this line.
                        if (cl.getBillingInfo().getInvoiceCategory().getInvoiceTo() == 2 && ic != null && ic.getClientCategoryInventoryInvoiceTo() != 0) {
                            continue;
                        }
                    }
                    HashMap qtyPerYearWeek = (HashMap)qtyPerYearWeekForClientsPerPSFM.get(cl);
                    // Clients without a cost center are skipped entirely and get no client rent
                    // record.
                    CostCenter costCenter = getClientCostCenter(proxyPL, logProcessing, cl.getID());
                    if (costCenter == null) {
                        continue;
                    }
                    double quantity = 0;
                    Iterator itYearWeek = qtyPerYearWeek.keySet().iterator();
                    while (itYearWeek.hasNext()) {
                        Long yearWeek = (Long) itYearWeek.next();
                        // The client's total over all weeks, e.g. 3 in week 10 and 4 in week 11
                        // give 7.
                        quantity += ((Long)qtyPerYearWeek.get(yearWeek));
                        // Add the line per costcenter
                        // Find out if the line already exist

                        insertOrUpdateCostCenterReportBudget(costCenterReportLinesBudget, costCenter, (int)(yearWeek / 100), (int)(yearWeek % 100), ((Long)qtyPerYearWeek.get(yearWeek)).longValue(), budget);
                        insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesBudget, costCenter, ((Long)qtyPerYearWeek.get(yearWeek)).longValue(), false, budget);
                    }
                    // One client rent record per client, holding the client's total.
                    InvoiceLineClientRent clr = new InvoiceLineClientRent();
                    clr.setClient(cl);
                    clr.setQuantity(quantity);
                    invoiceLineClientRents.add(clr);
                }
                // Create the new invoice line
                if (costCenterReportLinesBudget != null && costCenterReportLinesBudget.size() > 0) {
                    Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesBudget.keySet().iterator();
                    while (itCostCenterReportLinesPerBudget.hasNext()) {
                        // Process the lines per budget
                        String budgetCode = (String) itCostCenterReportLinesPerBudget.next();
                        costCenterReportLines = (ArrayList)costCenterReportLinesBudget.get(budgetCode);
                        costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesBudget.get(budgetCode);

                        // Process the rental costcenter report lines -- calculate the total quantity
                        double billQuantity = processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 1);
                        double notRoundedAmount = 0d;
                        if (price != -999.0) {
                           notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
                        }

                        // Create the residential rent invoice line
                        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[30], invoiceHeader, product, sizeDef, fm, "", "", 0, 0, price, 0, billQuantity, 0, 0L, notRoundedAmount, processBU_ID, 0, budgetCode);
                        // Lines are tagged with the inventory category when one is set at this
                        // point.
                        if (ic != null) {
                            invLine.setInventoryCategoryID(ic.getID());
                            invLine.setInventoryCategoryCode(ic.getCategoryCode());
                        }
                        invLine.setAllCostCenterReportLines(costCenterReportLines);
                        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                        invLine.setAllInvoiceLineClientRents(invoiceLineClientRents);
                    }

                }
            }
        }
    }

    /**
     * Create rent invoice lines from fixed wearers
     */
    protected void createRENTInvoiceLinesFromFixedWearers(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList helperDates, ProductListPerCustomer plpc, Hashtable allActiveRENTPricesPerDate) throws ServerArchipelException {

        // Nothing is billed without week-end dates.
        if (helperDates == null || helperDates.size() == 0) {
            return;
        }
        double discount = plpc.getCurrentDiscountValue(2);
        ArrayList endWeekends = helperDates;
        // Frequencies 115, 112 and the monthly price ones bill one snapshot: the first week end
        // when a next period start is set, otherwise the last.
        if (invoiceHeader.getInvoiceFrequency().getID() == 115L || (invoiceHeader.getInvoiceFrequency().getID() == 112L) || (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))) {
            endWeekends = new ArrayList();
            if (invoiceHeader.getNextPeriodStartDate() != null) {
                endWeekends.add((Date)helperDates.get(0));
            } else {
                endWeekends.add((Date)helperDates.get(helperDates.size() - 1));
            }
        }
        // Fixed wearer report lines per cost center for the chosen week ends, each carrying a
        // changes-per-week value.
        ArrayList costCenterReportLinesFromFixedWearers = pdPlpcFixedWearers.getFixedWearerstoInvoicePerCostCenter(plpc.getID(), endWeekends, invoiceHeader.getEndDate());
        if (costCenterReportLinesFromFixedWearers == null || costCenterReportLinesFromFixedWearers.size() == 0) {
            return;
        }
        // Contract coefficient, replaced below by a CustomerRentPrice's own coefficient for
        // frequency 112.
        double coef = invoiceHeader.getCustomer().getContractCoefficient()==0.0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient(); // contract coefficient, 1 when not set
        Hashtable costCenterReportLinesPerPrice = new Hashtable();
        Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();
        Hashtable coefPerPrice = new Hashtable();

        // Prices depend on changes per week, so each distinct value is priced once.
        ArrayList acw = new ArrayList(); // select all the number of changes per week from the cost center report (distinct)
        Iterator itFixedWearers = costCenterReportLinesFromFixedWearers.iterator();
        while (itFixedWearers.hasNext()) {
            CostCenterReport cr = (CostCenterReport)itFixedWearers.next();
            Integer icw = cr.getChangesPerWeek();
            if (!acw.contains(icw)) {
                acw.add(icw);
            }
        }
        Iterator itcw = acw.iterator();
        while (itcw.hasNext()) {
            int changesPerWeek = ((Integer)itcw.next()).intValue();
            showDebugMessage(proxyPL, logProcessing, 5, "ChangesPerWeek=" + changesPerWeek);
            // plpc itself is changed: its wash count and current type 2 price stay set to the last
            // changes-per-week value after this method.
            plpc.setNumberWashesSpecialTreatment(changesPerWeek);

            // Find correct price
            plpc.setCurrentPrice(2, pdPrices.findChangesPerWeekPrice(2, changesPerWeek, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false));
            // Add the fixed wearers lines to the right category with the right price
            Iterator it = costCenterReportLinesFromFixedWearers.iterator();
            while (it.hasNext()) {
                CostCenterReport ccri = (CostCenterReport)it.next();
                // The week's last day, found from the year, week and the default calendar's first
                // day of week, decides plpc activity.
                Date endOfWeek = ABSUtil.getDateLastDayOfWeek(ABSUtil.getDateFromYearWeekDayClear(ccri.getYear(), ccri.getWeek(), Calendar.getInstance().getFirstDayOfWeek()));
                // Get the price from the plpc if the plpc is active and the changes per week are equal to the changeperweek of the fixed wearer line
                if (plpc.isActive(endOfWeek) && ccri.getChangesPerWeek() == changesPerWeek) {
                    double price = plpc.getCurrentPriceValue(2);
                    if(invoiceHeader.getInvoiceFrequency().getID() == 115L){
                        // Frequency 115 converts the weekly price to a monthly one with a fixed
                        // factor of 4.33.
                        price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);
                    }   else if(invoiceHeader.getInvoiceFrequency().getID() == 112L){
                        GenericPrice rentPriceFromPLPC =  plpc.getCurrentPrice(2);
                        if(rentPriceFromPLPC instanceof CustomerRentPrice){
                            // coef is not reset per line, so after a CustomerRentPrice sets it,
                            // later prices without one keep that value.
                            coef = ((CustomerRentPrice)rentPriceFromPLPC).getCoefficient();
                        }
                        price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
                        // The coefficient is remembered per converted price, so the price group
                        // can report it later.
                        coefPerPrice.put(price, coef);
                    }

                    // Lines are grouped by their final price, one invoice line per distinct price.
                    insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, ccri.getCostCenter(), endOfWeek, ccri.getQuantity(), price, false, 0);
                    insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, ccri.getCostCenter(), ccri.getQuantity(), price);

                }
            }
        }

        // When no fixed wearer line was active with a matching changes-per-week value, no line is
        // created.
        if (costCenterReportLinesPerPrice == null || costCenterReportLinesPerPrice.size() == 0) {
            return;
        }
        // Process the lines per price
        Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesPerPrice.keySet().iterator();
        while (itCostCenterReportLinesPerPrice.hasNext()) {
            Double dPrice = (Double)itCostCenterReportLinesPerPrice.next();
            ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(dPrice);
            ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(dPrice);

            double price = dPrice.doubleValue();
            double discount1 = discount;
            // Override the price and the discount in case of net price
            if (isNETPRICEONINVOICE && price != -999.0) {
                // Net pricing folds the discount into the price, rounded to the customer currency
                // decimals, and then drops the discount.
                price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
                discount1 = 0d;
            }
            // Process the rental costcenter report lines -- calculate the total quantity
            double quantity = processCostCenterReport(costCenterReportLines, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
            double notRoundedAmount = 0d;
            if (price != -999.0) {
              // The amount is computed only when a real price exists.
              notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
            }
            // Create the new invoice line
            InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount1, quantity, 0, 0L, notRoundedAmount, plpc.getRentBusinessUnit().getID(), 0, "", plpc);
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
                // Frequency 112 lines record their coefficient, or the last coef value when their
                // price has none stored.
                invLine.setContractCoefficient(coefPerPrice.containsKey(dPrice) ? ((Double)coefPerPrice.get(dPrice)).doubleValue() : coef);
            }

            if (invoiceHeader.getNextPeriodStartDate() != null) {
                // Subtype 7 marks lines of invoices that have a next period start date.
                invLine.setInvoiceLineSubType(7);
            }
        }

        // Clearing the tables removes only their entries; the lists already attached to invoice
        // lines stay intact.
        costCenterReportLinesPerPrice.clear();
        costCenterInvoiceLinesPerPrice.clear();
    }

}
