/*
 * Builds underuse invoice lines for a customer product whose billing method is 2. The quantity
 * charged is a minimum, derived from rented or in-circulation stock and the minimum turnaround
 * percentage, less the wash quantity already billed. doGeneratePeriodicalLines is the entry point:
 * it resets the per-call period fields through determineDataUnderuse, puts the rent price and
 * discount on the product through determinePrice, then picks one of three builders by the
 * configured underuse method. createUNDERUSELine bills a single minimum per distribution point,
 * createUNDERUSELinePerWeekUnderuse4 bills per year-week and cost center on one shared line, and
 * createUNDERUSELinePerWeek spreads one total shortfall over the weeks. Each builder reads the
 * wash lines already on the invoice through an index range and records cost center report and
 * invoice lists on the line it builds.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.CostReportExtraInfo;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.line.wash.InvoiceEntitiesWash;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.garment.IPDSQItemInCirculation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup. This matters because the
 * underuse period dates and the month-end flag live in fields that each doGeneratePeriodicalLines
 * call overwrites and the builders then read.
 */
@Service
@Scope("prototype")
public class InvoiceLineUnderuse extends AbstractInvoiceLineGenerator_PLPCbased {

    /**
     * Source of rental quantities, either as one total at a date or as a map from year-week keys
     * to quantities over a period.
     */
    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    /**
     * Supplies quantities of items in circulation, which are used instead of rental quantities
     * when the product's inventory billing type is 1.
     */
    private IPDSQItemInCirculation pdSQItemInCirculation;
    /**
     * Supplies the wash quantities already billed in the underuse period, either as one total or
     * merged into a per-year-week map.
     */
    private IPDInvoiceHeader pdInvoiceHeader;
    //---weekly underuse variables
    private Date endUnderUse;
    /**
     * endUnderUse starts as the invoice end date, and the method 4 paths may move it back one day.
     * startUnderUse is the first day of the month of the invoice start for method 1 at month end,
     * the first day of that week for method 4, and null otherwise. Only the method 4 paths read
     * it, as the lower bound of the wash lookup.
     */
    private Date startUnderUse;
    /**
     * Number of invoice lines when determineDataUnderuse ran; doGeneratePeriodicalLines works with
     * its own local count of the same list.
     */
    private int cSize;
    private int lastLineIndex;
    /**
     * True only for method 1 when shouldBillUnderUse accepts the invoice. It is reset to false on
     * every call, and method 1 builds nothing while it is false.
     */
    private boolean monthEnd;
    /**
     * Provides the rent price and discount lists. It must be set through the setter before
     * doGeneratePeriodicalLines, because determinePrice calls it directly.
     */
    private InvoiceEntitiesWash invoiceEntityWash;

    public InvoiceEntitiesWash getInvoiceEntityWash() {
        return invoiceEntityWash;
    }

    public void setInvoiceEntityWash(InvoiceEntitiesWash invoiceEntityWash) {
        this.invoiceEntityWash = invoiceEntityWash;
    }

    InvoiceLineUnderuse() {
        super(1, 6);
    }

    /**
     * The slice of invoice lines the builders scan for wash quantities runs from lastLineIndex to
     * the current size minus one. With no lines on the invoice the range ends at -1, so no line is
     * read when lastLineIndex is 0 or more. Order matters: the period fields and price slot 2 on
     * plpc must be filled before any builder reads them.
     */
    public void doGeneratePeriodicalLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, int lastLineIndex) throws ServerArchipelException {
        boolean hasUnderUse = settingsAndModules.hasUnderUseModule();
        int underUseMethod = settingsAndModules.getUnderUseMethod();
        boolean directInvoiceAllServices = custInvGen.getInvoiceEntities().isDirectInvoiceAllServices();
        // Runs even when no line will be built, so the period fields never keep values from a
        // previous call on this instance.
        determineDataUnderuse(invoiceHeader, hasUnderUse, underUseMethod, directInvoiceAllServices);

        // Only products with billing method 2, on invoices whose type is not 4, get underuse
        // lines, and only when the underuse module is on.
        if ((hasUnderUse) && (plpc.getBillingMethod() == 2)
                && (invoiceHeader.getInvoiceType() != 4)) {
            int cSize = (invoiceHeader.getInvoiceLines() == null) ? 0 : invoiceHeader.getInvoiceLines().size();

            determinePrice(plpc, invoiceHeader, invoiceEntityWash);
            // Method 1 bills only when the month-end check passed, method 3 always, and method 4
            // here only when services are not all invoiced directly. The branches are disjoint, so
            // at most one builder runs per call.
            if (((underUseMethod == 1) && (monthEnd))
                    || (underUseMethod == 3)
                    || ((underUseMethod == 4) && (!directInvoiceAllServices))) {
                createUNDERUSELine(invoiceHeader, plpc, lastLineIndex, cSize - 1);
            }
            if ((underUseMethod == 4) && (directInvoiceAllServices)) {
                createUNDERUSELinePerWeekUnderuse4(invoiceHeader, plpc, lastLineIndex, cSize - 1);
            }
            if (underUseMethod == 2) {
                createUNDERUSELinePerWeek(invoiceHeader, plpc, lastLineIndex, cSize - 1);
            }
        }
    }

    /**
     * Looks up the rent price and discount active at the invoice end date and stores them on plpc
     * in slot 2. Every builder reads them back with getCurrentPriceValue(2) and
     * getCurrentDiscountValue(2).
     */
    private void determinePrice(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntitiesWash invoiceEntityWash) throws ServerArchipelException {
        ArrayList rPriceLists = invoiceEntityWash.getRentPriceList(invoiceHeader);
        ArrayList rDiscountLists = invoiceEntityWash.getRentDiscountPriceList(invoiceHeader);
        // A count of -1 in this debug output means no price list came back.
        this.custInvGen.write_debugMessage(3, "Number of Rent Price Lists active at " + invoiceHeader.getEndDate() + "=" + (rPriceLists == null ? -1 : rPriceLists.size()));
        plpc.setCurrentPrice(2, this.pdPrices.findPrice(2, rPriceLists, plpc, invoiceHeader.getEndDate()));
        plpc.setCurrentDiscount(2, this.pdPrices.findDiscount(2, rDiscountLists, plpc, invoiceHeader.getEndDate()));
    }

    /**
     * The frequency check here is stricter than the caller's. With a frequency ID of 0 and no
     * direct invoicing, method 1 keeps monthEnd false and therefore builds nothing, and method 4
     * keeps startUnderUse null.
     */
    private void determineDataUnderuse(InvoiceHeader invoiceHeader, boolean hasUnderUse, int underUseMethod, boolean directInvoiceAllServices) {
        this.startUnderUse = null;
        this.endUnderUse = invoiceHeader.getEndDate();

        this.monthEnd = false;

        if ((hasUnderUse) && ((invoiceHeader.getInvoiceFrequency().getID() != 0L) || directInvoiceAllServices)
                && (invoiceHeader.getInvoiceType() != 4)) {
            // Method 1 sets a start only when the invoice is the one chosen to bill the month end;
            // the period then starts on the first day of the month of the invoice start.
            if (underUseMethod == 1) {
                this.monthEnd = shouldBillUnderUse(invoiceHeader);
                if (this.monthEnd) {
                    this.startUnderUse = ABSUtil.getDateFirstDayOfMonth(invoiceHeader.getStartDate());
                    custInvGen.write_debugMessage(3, "Start UnderUse(Monthly underuse calculation)=" + ABSUtil.getDefaultDateFormat().format(this.startUnderUse));
                }
            } else if (underUseMethod == 2) {
                // Method 2 sets no start here; createUNDERUSELinePerWeek takes its period directly
                // from the invoice dates.
                if (invoiceHeader.getInvoiceFrequency().isWeekly()) {
                    custInvGen.write_debugMessage(3, "Start UnderUse(Weekly underuse calculation)=");
                }
            } else if (underUseMethod == 4) {
                // Method 4 starts the period on the first day of the week holding the invoice
                // start, and the wash lookups use this as their lower bound.
                this.startUnderUse = ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getStartDate());
                custInvGen.write_debugMessage(3, "Start UnderUse(Weekly underuse calculation for linen and garments)=" + ABSUtil.getDefaultDateFormat().format(this.startUnderUse));
            }
        }


        this.cSize = (invoiceHeader.getInvoiceLines() == null) ? 0 : invoiceHeader.getInvoiceLines().size();
    }

    /**
     * Serves methods 1 and 3, and method 4 when not all services are invoiced directly. For each
     * distribution point it computes a minimum quantity, subtracts the wash quantity billed for
     * that point's cost center, and bills the rest. With method 4 and split invoices other than 2,
     * every point adds to one shared line, whose amount and quantity are recomputed after the
     * loop. Otherwise each billable point goes through createProductInvoiceLine on its own.
     */
    private void createUNDERUSELine(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, int fromIndex, int toIndex) throws ServerArchipelException {
        int underUseMethod = settingsAndModules.getUnderUseMethod();
        int invoiceInactiveCPLProducts = settingsAndModules.getInvoiceInactiveCPLProducts();

        custInvGen.write_debugMessage(3, "Create UNDERUSE Line");

        double price = plpc.getCurrentPriceValue(2);
        double discount = plpc.getCurrentDiscountValue(2);
        ArrayList distributionPoints = null;
        // A zero minimum turnaround stops the method before any lookup is made.
        if (plpc.getMinimumTurnAround() == 0) {
            custInvGen.write_debugMessage(3, "UNDERUSE Line not created; Plpc.Min Turn Around = 0!");
            return;
        }

        // Points are read only when split invoices is 2 or for method 4. Otherwise, or when the
        // lookup returns nothing, one placeholder point carrying the invoice cost center is used,
        // so the loop runs exactly once.
        if ((invoiceHeader.getCustomer().getSplitInvoices() == 2)
                || (underUseMethod == 4)) {
            distributionPoints =
                    this.pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(invoiceHeader.getCustomer().getID(), -1L, -1L, -1l, -1l, -1l, -1l, -1l, -1l);
        }
        if ((distributionPoints == null) || (distributionPoints.size() < 1)) {
            distributionPoints = new ArrayList();
            DistributionPoint ds = new DistributionPoint();
            ds.setCostCenter(invoiceHeader.getCostCenter());
            distributionPoints.add(ds);
        }

        // For method 4, when the invoice end is not the last day of its week, the period end moves
        // to the day before the invoice end. The field keeps this value, so the rental,
        // circulation and wash lookups below all use the shortened end.
        if ((underUseMethod == 4) && ABSUtil.compareSQLDates(this.endUnderUse, ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate())) != 0) {
            this.endUnderUse = ABSUtil.getPrevDayBeforeDate(invoiceHeader.getEndDate(), 1);
        }

        // Every cost center report entry made in this call is stamped with this year and week.
        // They come from the possibly shortened end for method 4 and from the invoice end
        // otherwise.
        int year = ABSUtil.getYearNumberOfWeek(underUseMethod == 4 ? this.endUnderUse : invoiceHeader.getEndDate());
        int week = ABSUtil.getWeekNumber(underUseMethod == 4 ? this.endUnderUse : invoiceHeader.getEndDate());

        InvoiceLineProduct invLine = null;
        // Keep track of cost centers for which the invline was created.
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        for (Iterator distPointIt = distributionPoints.iterator(); distPointIt.hasNext();) {
            java.util.HashMap rentQtyPerYearWeek = null;
            DistributionPoint dp = (DistributionPoint) distPointIt.next();
            CostCenter firstCostCenter = dp.getCostCenter();
            //1. Determine amount of rented item
            if (underUseMethod == 4) {
                int qty = 0;
                // Types other than 1 sum the per-week rental quantities of this point over the
                // period; type 1 asks for the real quantity in circulation instead.
                if (plpc.getInventoryBillingType() != 1) {
                    ArrayList standardDeliveryLines = this.pdStandardDeliveryLine.getSDLToInvoice(plpc.getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), false, invoiceInactiveCPLProducts);
                    // A missing or empty standard delivery list ends the whole method, not just
                    // this point, even if later points remain unprocessed.
                    if (standardDeliveryLines == null || standardDeliveryLines.size() == 0) {
                        custInvGen.write_debugMessage(3, "UNDERUSE Line not created; No CPL lines active");
                        return;
                    }

                    rentQtyPerYearWeek = this.pdRentalQuantityAdjustment.getRentAmountPerPLPCustomerPerYearWeek(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getStartDate(), this.endUnderUse, dp.getID(), true, false, false, standardDeliveryLines, false);
                    // An empty rental map skips only this point, and the loop moves on to the next
                    // one.
                    if (rentQtyPerYearWeek == null || rentQtyPerYearWeek.size() <= 0) {
                        custInvGen.write_debugMessage(3, "UNDERUSE Line not created; no rental quantities found in period: " + invoiceHeader.getStartDate() + "," + this.endUnderUse + (underUseMethod == 4 && invoiceHeader.getCustomer().getSplitInvoices() != 2 ? " for CostCenterID " + firstCostCenter.getID() : ""));
                        continue;
                    }
                    Iterator itRQAPerYearWeek = rentQtyPerYearWeek.keySet().iterator();
                    while (itRQAPerYearWeek.hasNext()) {
                        Long yearWeek = (Long) itRQAPerYearWeek.next();
                        long rentalQty = (Long) rentQtyPerYearWeek.get(yearWeek);
                        custInvGen.write_debugMessage(3, "UNDERUSE yearweek/ qty:  " + yearWeek + "/" + rentalQty);
                        // Example: weeks holding 40 and 35 give this point a total of 75.
                        qty += rentalQty;
                    }
                } else {
                    qty = this.pdSQItemInCirculation.getRealQtyInCirculationPerPLPC(plpc, invoiceHeader.getStartDate(), this.endUnderUse, dp.getID());
                    // A result of -999 skips this point, as the debug message records.
                    if (qty == -999) {
                        custInvGen.write_debugMessage(3, "UNDERUSE Line not created; no SQ item in circulation found in period: " + invoiceHeader.getStartDate() + "," + this.endUnderUse + (underUseMethod == 4 && invoiceHeader.getCustomer().getSplitInvoices() != 2 ? " for CostCenterID " + firstCostCenter.getID() : ""));
                        continue;
                    }
                }
                // From here on plpc carries this point's figure, and the debug output after the
                // minimum step prints it.
                plpc.setInventoryInCirc(qty);
            } else {
                // Other methods take the rental amount at the invoice end date: for this point
                // when split invoices is 2, and with -1L in place of a point otherwise.
                plpc.setInventoryInCirc(this.pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), invoiceHeader.getCustomer().getSplitInvoices() != 2 ? -1L : dp.getID()));
            }

            //2. Calculate minimum invoice quantity
            long quantity = plpc.getMinQuantityToInvoice(underUseMethod, ABSUtil.getNoWeeksInBetween(invoiceHeader.getStartDate(), invoiceHeader.getEndDate()));
            custInvGen.write_debugMessage(4, "Min Turn Around=" + plpc.getMinimumTurnAround() + " applied on " + plpc.getInventoryInCirc() + (underUseMethod == 4 && invoiceHeader.getCustomer().getSplitInvoices() != 2 ? " for CostCenterID " + firstCostCenter.getID() : ""));
            custInvGen.write_debugMessage(4, "Min quantity=" + quantity);

            //3. Determine quantity to be billed
            long billQty = 0;
            CostCenterReport costLine = null;
            // Sums the wash already billed on the scanned lines. With split invoices 2 or method 4
            // it adds report quantities belonging to this point's cost center, and method 4 also
            // drops report entries whose week ends after endUnderUse. Otherwise it adds each
            // line's billed quantity and reads the cost center from each line's first report
            // entry, so the last line scanned decides it; each such line must carry at least one
            // report entry.
            for (int i = fromIndex; i <= toIndex; i++) {
                InvoiceLine invoiceLine = invoiceHeader.getInvoiceLines().get(i);
                if ((invoiceHeader.getCustomer().getSplitInvoices() == 2) || (underUseMethod == 4)) {

                    ArrayList costCenterReports = invoiceLine.getAllCostCenterReportLines();
                    if (costCenterReports != null && costCenterReports.size() > 0) {
                        for (Iterator it = costCenterReports.iterator(); it.hasNext();) {
                            costLine = (CostCenterReport) it.next();
                            if (costLine.getCostCenter().getID() == firstCostCenter.getID()) {
                                if (underUseMethod == 4) {
                                    Date dateCostCenterReport = ABSUtil.getLastWeekDate(costLine.getYear(), costLine.getWeek());
                                    if (ABSUtil.compareSQLDates(this.endUnderUse, dateCostCenterReport) >= 0) {
                                        billQty += costLine.getQuantity();
                                    }
                                } else {
                                    billQty += costLine.getQuantity();
                                }
                            }
                        }
                    }
                } else {
                    billQty += invoiceLine.getBilledQty();
                    firstCostCenter = ((CostCenterReport) invoiceLine.getAllCostCenterReportLines().get(0)).getCostCenter();
                }
            }
            // Falls back to the invoice's cost center when neither the point nor the scanned lines
            // supplied one.
            if (firstCostCenter == null) {
                firstCostCenter = invoiceHeader.getCostCenter();
            }
            custInvGen.write_debugMessage(4, "Bill quantity for WASH on this invoice=" + billQty);
            if (underUseMethod == 4) {
                // Method 4 adds the wash quantity that pdInvoiceHeader reports for this cost
                // center between startUnderUse and endUnderUse. The special-size flag is true when
                // the product's size ID differs from the special size ID.
                billQty += (long) this.pdInvoiceHeader.getWashBilledQuantity(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), plpc.getSizeDefinition().getID() != this.pdProductListPerCustomer.getSpecialSizeID(), this.startUnderUse, this.endUnderUse, firstCostCenter.getID(), underUseMethod == 4);
                custInvGen.write_debugMessage(4, "Total bill quantity for WASH in underuse period=" + billQty);
            }

            if (underUseMethod == 4 && billQty < 0) {
                // 4. A negative wash quantity is limited to zero
                billQty = 0;
            }

            // Example: a minimum of 120 and a billed wash quantity of 90 leave 30 to invoice as
            // underuse. For methods other than 4, a result of 0 or below builds nothing for this
            // point.
            quantity -= billQty;
            custInvGen.write_debugMessage(4, "Qty invoiced for underuse(Min quantity - Total bill quantity for WASH in underuse period) =" + quantity);

            boolean createZeroAmountLine = false;

            if (underUseMethod == 4 && quantity <= 0) {
                // 5. A non-positive quantity gives a zero quantity line with 0 amount
                createZeroAmountLine = true;
                quantity = 0;
                custInvGen.write_debugMessage(4, "Qty is put to 0 =" + quantity);
                // A price of -999.0 keeps every amount computed here at 0. On a zero line it
                // becomes 0.0 so that the created line carries a zero price, and because price is
                // a method local the change holds for later points in this call.
                if (price == -999.0) {
                    price = 0.0;
                }
            }

            double notRoundAmount = 0;
            if (quantity > 0 || createZeroAmountLine) {
                // Under method 4 without split invoices 2, every point after the first billable
                // one adds its week entry to the line that point built instead of creating another
                // line.
                if (underUseMethod == 4 && invoiceHeader.getCustomer().getSplitInvoices() != 2 && invLine != null) {
                    // Split per week
                    costCenterReportLines = invLine.getAllCostCenterReportLines();
                    costCenterInvoiceLines = invLine.getAllCostCenterInvoiceLines();
                    int priceFactor = 1;
                    if (plpc.getFinishingMethod() != null && plpc.getFinishingMethod().getPriceFactor() > 0)
                    {
                        priceFactor = plpc.getFinishingMethod().getPriceFactor();
                    }
                    if (price != -999.0) {
                        // Example: 30 pieces at 2.40 with price factor 1 and a 10 percent discount
                        // give 30 × 2.40 × 90 / 100 = 64.80, before rounding to the currency's
                        // decimals.
                        notRoundAmount = (((quantity * (price / priceFactor)) * (100.0 - discount)) / 100.0);
                    }
                    this.ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, firstCostCenter, year, week, quantity, ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    this.ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, quantity, ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), invLine.getDeliveredQty(), false);
                } else {
                    // The first billable point, and every point outside the shared case, creates a
                    // product line. Fresh cost center lists then take that line's own amount.
                    invLine =
                            createProductInvoiceLine(this.invoiceEntities.getInvoiceLineTypes().get(1), invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
                                    plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, quantity, 0, underUseMethod == 3 ? plpc.getInventoryInCirc() : 0, notRoundAmount, plpc.getProcessBU_ID(), 0, "", plpc, 0, 0.0);

                    costCenterReportLines = new ArrayList();
                    this.ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, firstCostCenter, year, week, quantity, invLine.getAmount());
                    costCenterInvoiceLines = new ArrayList();
                    this.ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, quantity, invLine.getAmount(), invLine.getDeliveredQty(), false);
                }
                invLine.setInvoiceLineSubType(6L);
                // quantity + billQty gives back the computed minimum. In the zero-line case it
                // equals billQty, because quantity was reset to 0.
                invLine.setMinQuantity(quantity + billQty);
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

                if (underUseMethod == 4) {
                    // The extra-info window covers at most the five weeks before endUnderUse: its
                    // start is the later of the invoice start and endUnderUse minus five weeks.
                    Date startDateForILA = (ABSUtil.compareSQLDates(invoiceHeader.getStartDate(), ABSUtil.getDatePlusWeeks(this.endUnderUse, -5)) < 0) ?
                            ABSUtil.getDatePlusWeeks(this.endUnderUse, -5) : invoiceHeader.getStartDate();

                    ArrayList costReportExtraInfoLines = invLine.getAllCostReportExtraInfoLines();
                    if (costReportExtraInfoLines == null) {
                        costReportExtraInfoLines = new ArrayList();
                    }
                    if (plpc.getInventoryBillingType() == 1) {
                        ArrayList sqItemForLast5Weeks = this.pdSQItemInCirculation.getAllRealQtyInCirculationPerPLPC(plpc, startDateForILA, this.endUnderUse, dp.getID());
                        if (sqItemForLast5Weeks != null) {
                            sqItemForLast5Weeks = (ArrayList) sqItemForLast5Weeks.get(1);//the items in circ are per specific weeks
                            CostReportExtraInfo crei;
                            int yearweek = 0;
                            crei = null;
                            // Items are grouped by runs of equal year-week, so the grouping relies
                            // on one week's items arriving next to each other; a week that appears
                            // again later starts a new entry. Example: the value 202412 gives year
                            // 2024 and week 12.
                            for (Iterator it = sqItemForLast5Weeks.iterator(); it.hasNext();) {
                                SQItemInCirculation sqItem = (SQItemInCirculation) it.next();
                                //a new Cost Report Extra Info line for each year week; same week items are summed up
                                if (yearweek == 0 || yearweek != sqItem.getYearWeek()) {
                                    if (crei != null) {
                                        costReportExtraInfoLines.add(crei);
                                    }
                                    crei = new CostReportExtraInfo(firstCostCenter.getID());
                                    crei.setInvoiceLine(invLine);
                                    crei.setYear(sqItem.getYearWeek() / 100);
                                    crei.setWeek(sqItem.getYearWeek() % 100);
                                    crei.setStandardQuantity(sqItem.getBeyondLifeTimeCirc() + sqItem.getQtyRentedPerPiece());
                                    yearweek = sqItem.getYearWeek();
                                } else {//yearweek == sqItem.getYearWeek()
                                    if (yearweek == sqItem.getYearWeek()) {
                                        crei.setStandardQuantity(crei.getStandardQuantity() + sqItem.getQtyRentedPerPiece() + sqItem.getBeyondLifeTimeCirc());
                                    }
                                }
                            }
                            // Add the last.
                            if (crei != null) {
                                costReportExtraInfoLines.add(crei);
                            }
                            invLine.setAllCostReportExtraInfoLines(costReportExtraInfoLines);
                        }
                    } else { // --- Start Standard Delivery Lines Processing for this dp
                        int i = 1; // counter to "add" only the last five weeks
                        // rentQtyPerYearWeek is non-null here, because for types other than 1 a
                        // missing or empty map skipped this point earlier. The keys are sorted
                        // newest first, so the five-entry cap keeps the most recent weeks.
                        ArrayList rentQtyPerYearWeekKeySet = new ArrayList(rentQtyPerYearWeek.keySet()); // Sort it
                        Collections.sort(rentQtyPerYearWeekKeySet);
                        Collections.reverse(rentQtyPerYearWeekKeySet);
                        Iterator itRQAPerYearWeek = rentQtyPerYearWeekKeySet.iterator();
                        while (itRQAPerYearWeek.hasNext() && i < 6) {
                            Long yearWeek = (Long) itRQAPerYearWeek.next();
                            // Both bounds pass through getYYWK and Long.parseLong so that they
                            // compare numerically with the year-week keys. Weeks outside the
                            // window are skipped without using up the cap.
                            if (Long.parseLong(ABSUtil.getYYWK(startDateForILA)) <= yearWeek
                                    && yearWeek <= Long.parseLong(ABSUtil.getYYWK(this.endUnderUse))) {

                                boolean alreadyExists = false;
                                for (int idx = 0; idx < costReportExtraInfoLines.size(); idx++) {
                                    CostReportExtraInfo creiOld = (CostReportExtraInfo) costReportExtraInfoLines.get(idx);
                                    // An entry already present for this cost center, year and week
                                    // is increased rather than duplicated, and it does not count
                                    // toward the five new entries.
                                    if (creiOld.getID() == firstCostCenter.getID()
                                            && creiOld.getYear() == yearWeek / 100
                                            && creiOld.getWeek() == yearWeek % 100) {
                                        creiOld.setStandardQuantity(creiOld.getStandardQuantity() + (Long) rentQtyPerYearWeek.get(yearWeek));
                                        alreadyExists = true;
                                    }
                                }
                                if (!alreadyExists) {
                                    CostReportExtraInfo crei = new CostReportExtraInfo(firstCostCenter.getID());
                                    crei.setInvoiceLine(invLine);
                                    crei.setYear((int) (yearWeek / 100));
                                    crei.setWeek((int) (yearWeek % 100));
                                    crei.setStandardQuantity((Long) rentQtyPerYearWeek.get(yearWeek));
                                    i++;
                                    costReportExtraInfoLines.add(crei);
                                }
                            }
                        } // End of Standard Delivery Lines Processing for this dp
                        invLine.setAllCostReportExtraInfoLines(costReportExtraInfoLines);
                    } // End Inventory Billing type
                }
            }
        } // End for distributionPoints
        // Recalculate amount and quantity from the cost center invoice and report lines

        if ((underUseMethod == 4) && invoiceHeader.getCustomer().getSplitInvoices() != 2 && invLine != null) {
            // Reprices the shared line from its cost center invoice lists, with a discount of 0.0
            // and two extra decimals. It then sets the line amount, rounded to the currency
            // decimals, and the billed quantity as the total of the report entries.
            this.ccil.processCostCenterInvoice(costCenterInvoiceLines
                    , price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2
                    , plpc.getFinishingMethod().getPriceFactor(), 1);
            // First set the temp amount
            invLine.setAmount(ABSUtil.round(this.ccil.getTotalAmountCostCenterInvoiceLine(costCenterInvoiceLines),
                    invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

            // Get the total qty, used when creating more than 1 reporting line with differing quantities
            double tmpQty = this.ccrp.getTotalQuantityCostCenterReport(costCenterReportLines);
            invLine.setBilledQty(tmpQty);

        }
    }


    // Do a weekly UNDERUSE Line per CostCenter for method 4
    protected void createUNDERUSELinePerWeekUnderuse4(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, int fromIndex, int toIndex) throws ServerArchipelException {
        int invoiceInactiveCPLProducts = settingsAndModules.getInvoiceInactiveCPLProducts();
        int underUseMethod = settingsAndModules.getUnderUseMethod();

        custInvGen.write_debugMessage(3, "Create UNDERUSE Line");

        double price = plpc.getCurrentPriceValue(2);
        double discount = plpc.getCurrentDiscountValue(2);
        // These locals hide the inherited ccrp and ccil that createUNDERUSELine uses.
        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);

        if (plpc.getMinimumTurnAround() == 0) {
            custInvGen.write_debugMessage(3, "UNDERUSE Line not created; Plpc.Min Turn Around = 0!");
            return;
        }

        // Unlike createUNDERUSELine, points are always looked up here, with the same placeholder
        // fallback when none come back.
        ArrayList distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(invoiceHeader.getCustomer().getID(), -1L, -1L, -1L, -1l, -1l, -1l, -1l, -1l);
        if ((distributionPoints == null) || (distributionPoints.size() < 1)) {
            distributionPoints = new ArrayList();
            DistributionPoint ds = new DistributionPoint();
            ds.setCostCenter(invoiceHeader.getCostCenter());
            distributionPoints.add(ds);
        }
        // Same rule as in createUNDERUSELine: when the invoice end is not the last day of its
        // week, the period end moves back to the day before the invoice end.
        if (ABSUtil.compareSQLDates(this.endUnderUse, ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate())) != 0) {
            this.endUnderUse = ABSUtil.getPrevDayBeforeDate(invoiceHeader.getEndDate(), 1);
        }

        InvoiceLineProduct invLine = null;


        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();

        java.util.HashMap rentQtyPerYearWeek = null;
        // Collects raw rental quantities from all points before they are turned into minimums.
        // putAll copies the current entries, so later changes to the per-point map do not reach
        // it. A week seen at several points keeps the value of the later point.
        Hashtable rentQtyPerYearWeekForILA = new Hashtable();
        for (Iterator distPointIt = distributionPoints.iterator(); distPointIt.hasNext();) {
            Hashtable delQtysPerYearWeek = new Hashtable();
            DistributionPoint dp = (DistributionPoint) distPointIt.next();
            CostCenter firstCostCenter = dp.getCostCenter();
            //1. Determine amount of rented item

            if (plpc.getInventoryBillingType() == 1) {
                // Type 1 builds the per-week map itself from circulation items, summing the
                // beyond-lifetime and rented-per-piece quantities of items in the same year-week.
                // A null result, or a null element 1, skips the point.
                ArrayList sqItems = pdSQItemInCirculation.getAllRealQtyInCirculationPerPLPC(plpc, invoiceHeader.getStartDate(), this.endUnderUse, dp.getID());
                if (sqItems != null && (ArrayList) sqItems.get(1) != null) {
                    sqItems = (ArrayList) sqItems.get(1);//the items in circ are per specific weeks
                    rentQtyPerYearWeek = new HashMap();
                    for (Iterator it = sqItems.iterator(); it.hasNext();) {
                        SQItemInCirculation sqItem = (SQItemInCirculation) it.next();
                        long yearWeek = sqItem.getYearWeek();
                        if (rentQtyPerYearWeek.containsKey(yearWeek)) {
                            rentQtyPerYearWeek.put(yearWeek, (Long) rentQtyPerYearWeek.get(yearWeek) + sqItem.getBeyondLifeTimeCirc() + sqItem.getQtyRentedPerPiece());
                        } else {
                            rentQtyPerYearWeek.put(yearWeek, sqItem.getBeyondLifeTimeCirc() + sqItem.getQtyRentedPerPiece());
                        }
                    }
                } else {
                    custInvGen.write_debugMessage(3, "UNDERUSE Line not created; no SQ item in circulation found in period: " + invoiceHeader.getStartDate() + "," + this.endUnderUse + " for CostCenterID " + firstCostCenter.getID());
                    continue;
                }
            } else { // Standard Deliveries
                ArrayList<StandardDeliveryLine> standardDeliveryLines = this.pdStandardDeliveryLine.getSDLToInvoice(plpc.getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), false, invoiceInactiveCPLProducts);
                if (standardDeliveryLines == null || standardDeliveryLines.size() == 0) {
                    custInvGen.write_debugMessage(3, "UNDERUSE Line not created; No CPL lines active");
                    // As in createUNDERUSELine, a missing standard delivery list ends the whole
                    // method, so points not yet processed get no entries.
                    return;
                }

                rentQtyPerYearWeek = this.pdRentalQuantityAdjustment.getRentAmountPerPLPCustomerPerYearWeek(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getStartDate(), this.endUnderUse, dp.getID(), true, false, false, standardDeliveryLines, false);
                if (rentQtyPerYearWeek == null || rentQtyPerYearWeek.size() <= 0) {
                    custInvGen.write_debugMessage(3, "UNDERUSE Line not created; no rental quantities found in period: " + invoiceHeader.getStartDate() + "," + this.endUnderUse + (underUseMethod == 4 && invoiceHeader.getCustomer().getSplitInvoices() != 2 ? " for CostCenterID " + firstCostCenter.getID() : ""));
                    continue;
                }
            }
            //------------------------
            //populate the list for ILAs (the most recent qties per week)
            rentQtyPerYearWeekForILA.putAll(rentQtyPerYearWeek);
            //2. Calculate minimum invoice quantity
            for (Iterator it = rentQtyPerYearWeek.keySet().iterator(); it.hasNext();) {
                Long yearWeek = (Long) it.next();

                // Example: 37 rented with a minimum turnaround of 80 gives 29.6, rounded up to 30.
                // From here on the map holds minimums instead of rentals.
                double minQty = (1.0 * (Long) rentQtyPerYearWeek.get(yearWeek)) * plpc.getMinimumTurnAround();
                minQty /= 100.0; //actual min qty. But I want to see it as whole number, so round up (below)
                long minQtyPerWeek = ABSUtil.roundUp(minQty);
                custInvGen.write_debugMessage(4, "Min Turn Around=" + plpc.getMinimumTurnAround() + " applied on rentQty=" + rentQtyPerYearWeek.get(yearWeek) + " per yearWeek=" + yearWeek + " for CostCenterID=" + firstCostCenter.getID() + "; Min quantity=" + minQty);
                rentQtyPerYearWeek.put(yearWeek, minQtyPerWeek);

            }
            //3.a Determine quantities delivered on invoices in this week
            // if there are invoice lines other than UL

            CostCenterReport costLine = null;
            // Builds the per-week delivered quantities for this cost center from the scanned
            // lines, rounding each report quantity up. Only weeks that end on or before
            // endUnderUse are kept, and keys are year × 100 + week to match the rental map.
            for (int i = fromIndex; i <= toIndex; i++) {
                InvoiceLine invoiceLine = invoiceHeader.getInvoiceLines().get(i);


                ArrayList costCenterReports = invoiceLine.getAllCostCenterReportLines();
                if (costCenterReports != null && costCenterReports.size() > 0) {
                    for (Iterator it = costCenterReports.iterator(); it.hasNext();) {
                        costLine = (CostCenterReport) it.next();
                        if (costLine.getCostCenter().getID() == firstCostCenter.getID()) {
                            Date dateCostCenterReport = ABSUtil.getLastWeekDate(costLine.getYear(), costLine.getWeek());
                            if (ABSUtil.compareSQLDates(this.endUnderUse, dateCostCenterReport) >= 0) {
                                Long thisYearWeek = costLine.getYear() * 100 + (long) costLine.getWeek();
                                if (delQtysPerYearWeek.containsKey(thisYearWeek)) {
                                    delQtysPerYearWeek.put(thisYearWeek, (Long) delQtysPerYearWeek.get(thisYearWeek) + ABSUtil.roundUp(costLine.getQuantity()));
                                } else {
                                    delQtysPerYearWeek.put(thisYearWeek, ABSUtil.roundUp(costLine.getQuantity()));
                                }
                            }
                        }
                    }
                }
            }
            //3.b Determine WASH quantity to be billed with UL
            delQtysPerYearWeek = pdInvoiceHeader.getWashBilledQuantityPerYearWeek(invoiceHeader.getCustomer().getID(),
                    plpc.getProduct().getID(),
                    plpc.getSizeDefinition().getID(),
                    plpc.getFinishingMethod().getID(),
                    (plpc.getSizeDefinition().getID() != pdProductListPerCustomer.getSpecialSizeID()),
                    this.startUnderUse,
                    this.endUnderUse,
                    firstCostCenter.getID(),
                    delQtysPerYearWeek);
            //4. Calculate underuse quantity to be billed
            for (Iterator it = rentQtyPerYearWeek.keySet().iterator(); it.hasNext();) {
                Long yearWeek = (Long) it.next();
                // Weeks with no delivered entry, or a non-positive one, keep their full minimum.
                // Delivered weeks that are absent from the rental map are ignored.
                if (delQtysPerYearWeek.containsKey(yearWeek) && (Long) delQtysPerYearWeek.get(yearWeek) > 0) {
                    rentQtyPerYearWeek.put(yearWeek, (Long) rentQtyPerYearWeek.get(yearWeek) - (Long) delQtysPerYearWeek.get(yearWeek));
                }
                // if the qty goes negative as a result of the subtraction above,
                // then add it as 0 qty line

                double quantity = (Long) rentQtyPerYearWeek.get(yearWeek);
                // A negative result becomes a zero-quantity entry. A -999.0 price then becomes 0
                // for the rest of the call, across all later weeks and points.
                if (quantity < 0) {
                    quantity = 0;
                    if (price == -999.0) {
                        price = 0;
                    }
                }

                // Every week after the first one processed, including the weeks of later points,
                // appends to the line's lists. The amount is quantity × price per price factor ×
                // (100 − discount) / 100; for example, 12 pieces at 3.00 with factor 2 and no
                // discount give 18.00.
                if (invLine != null) {
                    costCenterReportLines = invLine.getAllCostCenterReportLines();
                    costCenterInvoiceLines = invLine.getAllCostCenterInvoiceLines();
                    double notRoundAmount = 0;
                    int priceFactor = 1;
                    if (plpc.getFinishingMethod() != null && plpc.getFinishingMethod().getPriceFactor() > 0)
                    {
                        priceFactor = plpc.getFinishingMethod().getPriceFactor();
                    }
                    if (price != -999.0) {
                        notRoundAmount = (((quantity * (price / priceFactor)) * (100.0 - discount)) / 100.0);
                    }
                    ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, firstCostCenter, (int) (yearWeek / 100), (int) (yearWeek % 100), quantity, ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, quantity, ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), invLine.getDeliveredQty(), false);
                } else {
                    // The first week processed creates the line with that week's quantity. Its
                    // report and invoice lists start with that week, priced at the line's own
                    // amount.
                    invLine = createProductInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(1), invoiceHeader, plpc.getProduct(),
                            plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, quantity, 0, 0L, 0, plpc.getProcessBU_ID(), 0, "", plpc, 0, 0);
                    costCenterReportLines = new ArrayList();
                    costCenterInvoiceLines = new ArrayList();

                    ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, firstCostCenter, (int) (yearWeek / 100), (int) (yearWeek % 100), quantity, invLine.getAmount());
                    ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, quantity, invLine.getAmount(), invLine.getDeliveredQty(), false);

                    invLine.setInvoiceLineSubType(6L);
                    invLine.setAllCostCenterReportLines(costCenterReportLines);
                    invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

                }
                custInvGen.write_debugMessage(4, "Underuse qty=" + rentQtyPerYearWeek.get(yearWeek) + " per yearWeek=" + yearWeek + " for CostCenterID=" + firstCostCenter.getID());
            } // end for all year weeks

            if (invLine != null) {
                ArrayList costReportExtraInfoLines = invLine.getAllCostReportExtraInfoLines();
                // When the line already carries an extra-info list, for instance from an earlier
                // point, only entries matching this cost center, year and week are increased, and
                // no new entries are made. In that mode the five-entry counter never advances, so
                // every week in the window is visited.
                boolean existsAlreadyCostCenterExtraInfo = false;
                if (costReportExtraInfoLines == null) {
                    costReportExtraInfoLines = new ArrayList();
                } else {
                    existsAlreadyCostCenterExtraInfo = true;
                }
                Date startDateForILA = (ABSUtil.compareSQLDates(invoiceHeader.getStartDate(), ABSUtil.getDatePlusWeeks(this.endUnderUse, -5)) < 0) ?
                        ABSUtil.getDatePlusWeeks(this.endUnderUse, -5) : invoiceHeader.getStartDate();
                int i = 1; // counter to "add" only the last five weeks
                // Works from the raw rental quantities gathered across all points so far, newest
                // week first, not from the per-week minimums.
                ArrayList rentQtyPerYearWeekKeySet = new ArrayList(rentQtyPerYearWeekForILA.keySet());
                Collections.sort(rentQtyPerYearWeekKeySet);
                Collections.reverse(rentQtyPerYearWeekKeySet);
                Iterator itRentQtyYearWeek = rentQtyPerYearWeekKeySet.iterator();
                while (itRentQtyYearWeek.hasNext() && i < 6) {
                    Long yearWeek = (Long) itRentQtyYearWeek.next();
                    if (Long.parseLong(ABSUtil.getYYWK(startDateForILA)) <= yearWeek
                            && yearWeek <= Long.parseLong(ABSUtil.getYYWK(this.endUnderUse))) {
                        if (existsAlreadyCostCenterExtraInfo) {
                            for (int idx = 0; idx < costReportExtraInfoLines.size(); idx++) {
                                CostReportExtraInfo creiOld = (CostReportExtraInfo) costReportExtraInfoLines.get(idx);
                                if (creiOld.getID() == firstCostCenter.getID()
                                        && creiOld.getYear() == yearWeek / 100
                                        && creiOld.getWeek() == yearWeek % 100) {
                                    creiOld.setStandardQuantity(creiOld.getStandardQuantity() + (Long) rentQtyPerYearWeekForILA.get(yearWeek));
                                }
                            }
                        } else {
                            CostReportExtraInfo crei = new CostReportExtraInfo(firstCostCenter.getID());
                            crei.setInvoiceLine(invLine);
                            crei.setYear((int) (yearWeek / 100));
                            crei.setWeek((int) (yearWeek % 100));
                            crei.setStandardQuantity((Long) rentQtyPerYearWeekForILA.get(yearWeek));
                            i++;
                            costReportExtraInfoLines.add(crei);
                        }
                    }
                }
                invLine.setAllCostReportExtraInfoLines(costReportExtraInfoLines);
            }
        } // end for distbPoints
        // Recalculate amount and quantity from the cost center invoice and report lines
        if (invLine != null) {
            // the amount and quantity can be off, because the costCenterReport and costCenterInvoice lines
            // are limited to the rentQtyPerWeek -> but we need to use the amount calculated per costCenterInvoice
            // First set the temp amount
            invLine.setAmount(ccil.getTotalAmountCostCenterInvoiceLine(costCenterInvoiceLines));
            // Get the total qty, used when creating more than 1 reporting line with differing quantities
            double tmpQty = ccrp.getTotalQuantityCostCenterReport(costCenterReportLines);
            invLine.setBilledQty(tmpQty);
        }
    }

    /**
     * Method 2 builder. It computes per-week minimums over all points (-1L) for the invoice weeks
     * and subtracts the wash billed on the scanned lines. When the total shortfall is positive, it
     * spreads that shortfall over the weeks in proportion to each week's remaining minimum. One
     * line is created at the end, priced from its cost center lists, with the sum of the minimums
     * as its minimum quantity.
     */
    protected void createUNDERUSELinePerWeek(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, int fromIndex, int toIndex) throws ServerArchipelException {
        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);

        custInvGen.write_debugMessage(3, "Create UNDERUSE Line ");
        if (plpc.getMinimumTurnAround() == 0) {
            custInvGen.write_debugMessage(3, "UNDERUSE Line not created; Plpc.Min Turn Around = 0!");
            return;
        }
        custInvGen.write_debugMessage(4, "Min Turn Around=" + plpc.getMinimumTurnAround());
        double price = plpc.getCurrentPriceValue(2);
        double discount = plpc.getCurrentDiscountValue(2);

        //1. determine rental quantity per week
        Date startDateUnderUse = invoiceHeader.getStartDate();
        // The period runs from the invoice start to the last day of the week holding the invoice
        // end, so a partial final week counts in full.
        Date endDateUnderUse = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate());
        custInvGen.write_debugMessage(4, "Determine rental quantities in period: " + startDateUnderUse + "," + endDateUnderUse);
        java.util.HashMap rentQtyPerYearWeek = this.pdRentalQuantityAdjustment.getRentAmountPerPLPCustomerPerYearWeek(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), startDateUnderUse, endDateUnderUse, -1L, false);
        if (rentQtyPerYearWeek == null || rentQtyPerYearWeek.size() <= 0) {
            custInvGen.write_debugMessage(3, "UNDERUSE Line not created; no rental quantities found in period: " + startDateUnderUse + "," + endDateUnderUse);
            return;
        }
        //2. Calculate minimum invoice quantity
        Hashtable minQtysPerYearWeek = new Hashtable();
        Hashtable delQtysPerYearWeek = new Hashtable();
        long sumAllMinQtys = 0;
        long lastYearWeek = 0;
        for (Iterator it = rentQtyPerYearWeek.keySet().iterator(); it.hasNext();) {
            Long yearWeek = (Long) it.next();
            // Each week's minimum is its rental quantity times the turnaround percentage, rounded
            // up. The map is overwritten with it and holds the remaining minimum after step 3.
            // Example: rentals of 50 and 20 at 60 percent give 30 and 12, which sum to 42.
            double qty = (1.0 * (Long) rentQtyPerYearWeek.get(yearWeek)) * plpc.getMinimumTurnAround();
            qty /= 100;
            long minQtyPerWeek = ABSUtil.roundUp(qty);
            rentQtyPerYearWeek.put(yearWeek, minQtyPerWeek);
            minQtysPerYearWeek.put(yearWeek, minQtyPerWeek);
            sumAllMinQtys += minQtyPerWeek;
            // lastYearWeek tracks the highest key seen, and that week takes the remainder in step
            // 4.
            if (lastYearWeek < yearWeek) {
                lastYearWeek = yearWeek;
            }
        }

        //3. Determine amount of delivered WASH quantity (on all invoices having same week as this UL line)
        long qtyDelivered = 0;
        CostCenterReport costLine = null;
        CostCenter firstCostCenter = null;
        StringBuilder sbDelQtysPerWeek = new StringBuilder("DeliveredQtys/yearweek: ");
        // The total delivered uses each line's billed quantity, while the per-week figures use
        // rounded-up report quantities. The cost center is read from the first report entry of the
        // first scanned line and is used for every entry. A delivered week with no rental gets a
        // negative remaining entry and can become lastYearWeek.
        for (int i = fromIndex; i <= toIndex; i++) {
            InvoiceLine invoiceLine = invoiceHeader.getInvoiceLines().get(i);
            qtyDelivered += invoiceLine.getBilledQty();
            if (firstCostCenter == null) {
                firstCostCenter = ((CostCenterReport) invoiceLine.getAllCostCenterReportLines().get(0)).getCostCenter();
            }
            for (Iterator itCC = invoiceLine.getAllCostCenterReportLines().iterator(); itCC.hasNext();) {
                costLine = (CostCenterReport) itCC.next();
                Long yearWeek = costLine.getYear() * 100 + (long) costLine.getWeek();
                sbDelQtysPerWeek.append(costLine.getQuantity() + "/" + yearWeek + "; ");

                // subtract the delivered qty from the min qty of its week
                if (rentQtyPerYearWeek.containsKey(yearWeek)) {
                    rentQtyPerYearWeek.put(yearWeek, (Long) rentQtyPerYearWeek.get(yearWeek) - ABSUtil.roundUp(costLine.getQuantity()));
                } else {
                    rentQtyPerYearWeek.put(yearWeek, -1L * ABSUtil.roundUp(costLine.getQuantity()));
                }
                if (delQtysPerYearWeek.containsKey(yearWeek)) {
                    delQtysPerYearWeek.put(yearWeek, (Long) delQtysPerYearWeek.get(yearWeek) + ABSUtil.roundUp(costLine.getQuantity()));
                } else {
                    delQtysPerYearWeek.put(yearWeek, ABSUtil.roundUp(costLine.getQuantity()));
                }

                if (lastYearWeek < yearWeek) {
                    lastYearWeek = yearWeek;
                }
            }
        }
        if (firstCostCenter == null) {
            firstCostCenter = invoiceHeader.getCostCenter();
        }
        custInvGen.write_debugMessage(4, sbDelQtysPerWeek.toString());

        custInvGen.write_debugMessage(3, "Sum of all min qtys per weeks=" + sumAllMinQtys + ";Bill qty on this invoice=" + qtyDelivered + "==> Underuse qty=" + (sumAllMinQtys - qtyDelivered));
        //4. Calculate underuse quantity to be billed


        if (sumAllMinQtys - qtyDelivered <= 0) {
            custInvGen.write_debugMessage(3, "UNDERUSE Line not created; Underuse qty < 0 (" + (sumAllMinQtys - qtyDelivered) + ")!");
            return;
        }
        long underuseTotalAmt = sumAllMinQtys - qtyDelivered;
        long underusePositiveAmt = 0;
        // sum of the positive per-week quantities, used to allocate the total underuse proportionally
        for (Iterator itR = rentQtyPerYearWeek.keySet().iterator(); itR.hasNext();) {
            Long yearWeek = (Long) itR.next();
            long underuseQtyPerWeek = (Long) rentQtyPerYearWeek.get(yearWeek);
            if (underuseQtyPerWeek > 0) {
                underusePositiveAmt += underuseQtyPerWeek;
            }
        }
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        //Calculate underuse qty per week
        //the last week gets the remainder, so the sum does not exceed underuseTotalAmt
        long qtyAlreadyBilled = 0;
        // Every week except lastYearWeek gets round(remaining × total / positiveSum), with a floor
        // of 0. The product and the quotient use long arithmetic, so the remainder is dropped; for
        // example, 7 × 12 / 10 gives 8. Each report entry records the underuse, minimum and
        // delivered quantity of its week.
        for (Iterator itCC = rentQtyPerYearWeek.keySet().iterator(); itCC.hasNext();) {
            Long yearWeek = (Long) itCC.next();
            if (yearWeek == lastYearWeek)
                continue;
            long underuseQtyPerWeek = (Long) rentQtyPerYearWeek.get(yearWeek);
            //can be negative; then limited to 0 below
            underuseQtyPerWeek = Math.round(underuseQtyPerWeek * underuseTotalAmt / underusePositiveAmt);
            if (underuseQtyPerWeek <= 0) {
                underuseQtyPerWeek = 0;
            }
            qtyAlreadyBilled += underuseQtyPerWeek;
            long minQtyPerWeek = 0;
            if (minQtysPerYearWeek.get(yearWeek) != null)
                minQtyPerWeek = (Long) minQtysPerYearWeek.get(yearWeek);
            long delQtyPerWeek = 0;
            if (delQtysPerYearWeek.get(yearWeek) != null)
                delQtyPerWeek = (Long) delQtysPerYearWeek.get(yearWeek);
            ccrp.insertOrUpdateCostCenterReport_UnderuseUK(costCenterReportLines, firstCostCenter, (int) (yearWeek / 100), (int) (yearWeek % 100), underuseQtyPerWeek, minQtyPerWeek, delQtyPerWeek);
            ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, underuseQtyPerWeek);
        }

        //after looping though all week but the last, the leftover (if any is exactly what is due to the last week)
        long underuseQtyPerLastWeek = underuseTotalAmt - qtyAlreadyBilled;
        long minQtyPerLastWeek = 0;
        if (minQtysPerYearWeek.get(lastYearWeek) != null) {
            minQtyPerLastWeek = (Long) minQtysPerYearWeek.get(lastYearWeek);
        }
        long delQtyPerYearWeek = 0;
        if (delQtysPerYearWeek.get(lastYearWeek) != null) {
            delQtyPerYearWeek = (Long) delQtysPerYearWeek.get(lastYearWeek);
        }
        // The last week receives whatever the other weeks left. Example: a total of 12 with 8
        // handed out elsewhere leaves 4 for the last week.
        ccrp.insertOrUpdateCostCenterReport_UnderuseUK(costCenterReportLines, firstCostCenter, (int) (lastYearWeek / 100), (int) (lastYearWeek % 100), underuseQtyPerLastWeek, minQtyPerLastWeek, delQtyPerYearWeek);
        double notRoundAmount = 0;
        if (price != -999.0) {
            // The last week's invoice entry carries the amount for the whole underuse total,
            // without the price factor. For example, 12 × 2.50 × 90 / 100 = 27.00 at a 10 percent
            // discount.
            notRoundAmount = (underuseTotalAmt * price * (100.0 - discount) / 100.0);
        }
        ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, underuseQtyPerLastWeek, notRoundAmount, false);

        // The line quantity comes from processing the report entries. The amount comes from
        // processing the invoice entries only when the price is not -999.0; otherwise it stays 0.
        double quantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
        double notRoundedAmount = 0;
        if (price != -999.0) {
            notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);
        }
        InvoiceLineProduct invLine = createProductInvoiceLine(this.invoiceEntities.getInvoiceLineTypes().get(1), invoiceHeader,
                plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
                plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount,
                quantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc, 0, 0);

        invLine.setInvoiceLineSubType(6L);
        // Records the sum of the weekly minimums, before any deliveries are subtracted.
        invLine.setMinQuantity(sumAllMinQtys);
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        rentQtyPerYearWeek.clear();
        rentQtyPerYearWeek = null;
        minQtysPerYearWeek.clear();
        minQtysPerYearWeek = null;
        delQtysPerYearWeek.clear();
        delQtysPerYearWeek = null;
    }


    // Underuse is billed in the week that contains the end of the month
    protected boolean shouldBillUnderUse(InvoiceHeader invoiceHeader) {
        if (invoiceHeader == null) return true;

        // This is the first day of the invoice end's week, not the end date itself, so the three
        // month checks start at the week boundary.
        Date endDate = ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getEndDate());
        int month1 = ABSUtil.getMonthNumber(endDate);
        int month2 = ABSUtil.getMonthNumber(ABSUtil.getDatePlusDays(endDate, 7));
        int month3 = ABSUtil.getMonthNumber(ABSUtil.getDatePlusDays(endDate, 7 + 7));
        if (month1 == month2 && month2 == month3)
            return false;//this week does not contain the end of the month
        else {
            Date endDateOfM1 = ABSUtil.getDateLastDayOfMonth(endDate);
            int week1 = ABSUtil.getWeekNumber(endDateOfM1);
            int week2 = ABSUtil.getWeekNumber(invoiceHeader.getEndDate());
            if (week1 == week2) {
                if (ABSUtil.getABSDayOfWeek(endDateOfM1) >= 3)
                    return true;
            } else if (week1 == week2 + 1) {//the end of the month falls in the next week
                if (ABSUtil.getABSDayOfWeek(endDateOfM1) < 3)
                    return true;
            }
        }
        return false;
    }

    @Override
    protected String getClassName() {
        return null;
    }

    @Override
    protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
    }
}
