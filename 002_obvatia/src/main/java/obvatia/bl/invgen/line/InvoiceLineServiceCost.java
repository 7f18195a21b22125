/*
 * Builds the service-cost invoice lines (line type 28) for a customer's periodic invoice by
 * matching product-list-per-customer (PLPC) entries against status-quo item records.
 * doGeneratePeriodicalLines checks the preconditions, caches the line type in ilType and calls
 * createSERVICE_COSTS_InvoiceLines. That method sorts the PLPC entries into three groups with
 * getPLPClistsToProcess and passes each group to its own builder, in a fixed order. Each builder
 * feeds matching item quantities into cost-center report, cost-center invoice and activity lists,
 * prices them and creates invoice lines. Every item record that matches is removed from the shared
 * item list, so a later group never counts it again.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerServiceCostsPrice;
import obvatia.bl.customer.PlpcServiceCostsPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.rent.InvoiceLineRentInvoiceEntities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.customer.IPDCustomerServiceCostsPrice;
import obvatia.dal.customer.IPDPlpcServiceCostsPrice;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope means each bean request returns a new instance, so the ilType state cached by
 * one run is not shared with another.
 */
@Service
@Scope("prototype")
public class InvoiceLineServiceCost extends AbstractInvoiceLineGenerator {

    /**
     * Source of per-PLPC prices, looked up by PLPC ID, end date and a price kind (0 or 1) in
     * createInvoiceLinePLPCSpecific.
     */
    private IPDPlpcServiceCostsPrice pdPLPCServiceCostsPrice;

    /**
     * Source of customer-wide prices, looked up by customer ID, end date and a price kind (0 or 1)
     * in the max-quantity and real-quantity builders.
     */
    private IPDCustomerServiceCostsPrice pdCustomerServiceCostsPrice;

    /**
     * Set by doGeneratePeriodicalLines and read by every line-creation call, so the create methods
     * must only run after it has been assigned.
     */
    private InvoiceLineType ilType;

    /**
     * Passes 28 as the first superclass argument; 28 is also the key used below to look up this
     * generator's invoice line type.
     */
    InvoiceLineServiceCost() {
        super(28, 0);
    }

    /**
     * Entry point for periodic generation; does nothing unless line type 28 is configured and all
     * three customer and invoice conditions hold.
     */
    public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Returning here leaves ilType unset, which is why the create methods are only reached
        // through the branch below.
        if (!custInvGen.isInvoiceLineTypeDefined(28)) return;
        ilType = custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(28);

        // Lines are produced only for invoice type 1, only for customers flagged to be charged
        // service costs, and only when the "SERVICECOSTS" module is active.
        if ((invoiceHeader.getCustomer().isChargeServiceCosts()) && custInvGen.hasModule("SERVICECOSTS")
                && (invoiceHeader.getInvoiceType() == 1)) {
            createSERVICE_COSTS_InvoiceLines(invoiceHeader);
        }
    }

    /**
     * Sorts the PLPC entries into groups and runs one builder per non-empty group. All three
     * builders consume the same item list.
     */
    protected void createSERVICE_COSTS_InvoiceLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        ArrayList plpcLines = custInvGen.getInitialCollection(CustomerCollection.PLPC);
        // A new entities bean is placed on the shared parameters before the empty check, so it is
        // set even when no lines are produced.
        InvoiceLineRentInvoiceEntities iLR_InvoiceEntities = Main.getBean(InvoiceLineRentInvoiceEntities.class);
        InvoiceParametersForCustomerDTO param = custInvGen.getParam();
        param.setiLR_InvoiceEntities(iLR_InvoiceEntities);

        ArrayList<DTOSQItemsInCirculation> sqItemLines = (ArrayList<DTOSQItemsInCirculation>) custInvGen.getInitialCollection(CustomerCollection.SQITEMSOTHERS);
        // With no PLPC entries or no item records there is nothing to match, so no service-cost
        // lines are created.
        if (plpcLines == null || plpcLines.size() == 0 || sqItemLines == null || sqItemLines.size() == 0)
            return;

        custInvGen.write_debugMessage(2, "Create SERVICE COSTS Invoice Lines");

        /*
       This function will only create SERVICE COST information for plpc having the following parameters: 
        - ProductListPerCustomer.ChargeServiceCosts  == 1 OR 2
        */
        ArrayList allArrays = getPLPClistsToProcess(plpcLines);//ArrayList of type ProductListPerCustomer
        // A slot holds null rather than an empty list when no entry fell into it, hence the null
        // checks before each builder call.
        ArrayList plpcSpecificLines = (ArrayList) allArrays.get(0);//plpc.ChargeServiceCosts=2
        ArrayList plpcMaxQtyCustSpecificLines = (ArrayList) allArrays.get(1);//plpc.ChargeServiceCosts=1 and plpc.ChargeServiceCostsFor==1
        ArrayList plpcRealQtyCustSpecificLines = (ArrayList) allArrays.get(2);//plpc.ChargeServiceCosts=1 and plpc.ChargeServiceCostsFor==0

        //working with ProductListPerCustomer.ChargeServiceCosts==2
        if (plpcSpecificLines != null && plpcSpecificLines.size() > 0) {
            // Runs first, so items matched by a PLPC-priced entry are removed before the
            // customer-priced real and max groups see them. Reordering these calls would change
            // which group bills an item.
            createInvoiceLinePLPCSpecific(invoiceHeader, sqItemLines, plpcSpecificLines);
        }

        //working with ProductListPerCustomer.ChargeServiceCosts==1 and billing for REAL qty
        if (plpcRealQtyCustSpecificLines != null && plpcRealQtyCustSpecificLines.size() > 0) {
            createInvoiceLineRealQtyCustSpecific(invoiceHeader, sqItemLines, plpcRealQtyCustSpecificLines);
        }

        //working with ProductListPerCustomer.ChargeServiceCosts==1 and billing for MAX qty
        if (plpcMaxQtyCustSpecificLines != null && plpcMaxQtyCustSpecificLines.size() > 0) {
            createInvoiceLineMaxQtyCustSpecific(invoiceHeader, sqItemLines, plpcMaxQtyCustSpecificLines);
        }
    }

    /**
     * Bills the maximum inventory quantity of matching items at one customer-wide price (kind 0)
     * and creates a single "SERVICE COST" line of subtype 2. Report, invoice and activity lists
     * are shared by every PLPC in the group.
     */
    private void createInvoiceLineMaxQtyCustSpecific(InvoiceHeader invoiceHeader, ArrayList<DTOSQItemsInCirculation> sqItemLines, ArrayList plpcMaxQtyCustSpecificLines) throws ServerArchipelException {
        ProductListPerCustomer plpc;
        DTOSQItemsInCirculation sqic;
        InvoiceLine invLine;

        // Helper beans that build and price the per-cost-center and per-business-unit breakdowns.
        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
        InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);
        Iterator it = plpcMaxQtyCustSpecificLines.iterator();
        double crtMaxBilledQty;
        double billQuantity;
        ArrayList costCenterReportLines = new ArrayList<>();
        ArrayList costCenterInvoiceLines = new ArrayList<>();
        ArrayList invoicelineActivitiesPerProcBU = new ArrayList<>();
        // A single price for the whole group, valid at the invoice end date.
        CustomerServiceCostsPrice customerServiceCostsPrice = (CustomerServiceCostsPrice) pdCustomerServiceCostsPrice.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 0);
        // -999 marks "no price found". It is checked before computing the amount, but it is still
        // passed to the processing calls and stored on the line.
        double price = customerServiceCostsPrice == null ? -999 : customerServiceCostsPrice.getPrice();

        billQuantity = 0;
        // For each PLPC, scans the remaining item records. Because the lists are created outside
        // this loop, entries accumulate across all PLPCs of the group.
        while (it.hasNext()) {
            plpc = (ProductListPerCustomer) it.next();
            Iterator itLines = sqItemLines.iterator();
            while (itLines.hasNext()) {
                sqic = (DTOSQItemsInCirculation) itLines.next();
                // An item matches on product and finishing method, and on size unless the PLPC
                // size code is "*", which accepts any size.
                if (plpc.getProduct().getID() == sqic.getProductID() &&
                        (plpc.getSizeDefinition().getID() == sqic.getSizeDefID() || plpc.getSizeDefinition().getCode().equals("*")) &&
                        plpc.getFinishingMethod().getID() == sqic.getFinishingMethodID()) {
                    // Only the item's maximum inventory is billed in this group.
                    crtMaxBilledQty = sqic.getMaxInv();

                    custInvGen.write_debugMessage(5, new StringBuilder("ProductID").append(plpc.getProduct().getCode()).append(", sizeDefID=").append(plpc.getSizeDefinition().getCode()).append(", finMethID=").append(plpc.getFinishingMethod().getCode()).append(", Price=").append(price).append(", QTY=").append(crtMaxBilledQty).append(", YEAR=").append(sqic.getStatusQuoHeader().getYear()).append(", WEEK=").append(sqic.getStatusQuoHeader().getWeek()).toString());
                    // The same quantity goes into all three breakdowns: per cost center by year
                    // and week, per cost center for the invoice, and per processing business unit
                    // by year and week.
                    ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtMaxBilledQty, true);
                    ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, new CostCenter(sqic.getCostCenterID()), crtMaxBilledQty, crtMaxBilledQty, false, true);
                    ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, new BusinessUnit(sqic.getStatusQuoHeader().getProcessBusinessUnitID()), null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtMaxBilledQty, 0);
                    // Removing the matched item keeps it from being counted by another PLPC or by
                    // a later group.
                    itLines.remove();
                }
            }
            // The report list is never null here, so the guard depends on the invoice list. Once
            // any item has matched, the guard also holds for every later PLPC in the group.
            if (costCenterReportLines != null && costCenterInvoiceLines.size() > 0) {
                // Processes the accumulated report entries at precision decimals+2 (for example 4
                // for a 2-decimal currency), using the current PLPC's finishing-method price
                // factor. billQuantity keeps the result of the last PLPC that reached this block.
                billQuantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());

                ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);
                // The activity breakdown is priced only when there are at least two business-unit
                // entries.
                if (invoicelineActivitiesPerProcBU.size() > 1) {
                    ila.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);
                }

            }
            // Empties the group list as it goes; the list comes from getPLPClistsToProcess, not
            // from the initial PLPC collection.
            it.remove();
        }
        double amount = 0.0;

        // Example: billQuantity 12.5, price 0.8 and a 2-decimal currency give an amount of 10.00.
        // With no price the amount stays 0.
        if (price != -999) {
            amount = ABSUtil.round(billQuantity * price, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
        }
        // Created unconditionally after the loop, so a line with quantity 0 is produced even if no
        // item matched. It uses the customer's default business unit and the type-28 description
        // in the customer and plant languages.
        invLine = createVariousInvoiceLine(ilType, invoiceHeader, "SERVICE COST", getInvLineDescription(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(Integer.valueOf(28)), invoiceHeader.getCustomer().getLanguage(), custInvGen.getInvoiceEntities().getPlantLanguage()), billQuantity, 0, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 0, invoiceHeader.getCustomer().getDefaultBU().getID(), "", 0, 0, 0, 0);
        invLine.setInvoiceLineSubType(2L);

        invLine.setPrice(price);
        // Attaches the three accumulated breakdowns to the new line.
        setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoicelineActivitiesPerProcBU, invLine);
    }

    /**
     * Bills each matching item twice: a LOG quantity at customer price kind 0 and a COG quantity
     * at kind 1. It produces up to two "SERVICE COST" lines, subtype 0 for LOG and 1 for COG.
     */
    private void createInvoiceLineRealQtyCustSpecific(InvoiceHeader invoiceHeader, ArrayList<DTOSQItemsInCirculation> sqItemLines, ArrayList plpcRealQtyCustSpecificLines) throws ServerArchipelException {
        ProductListPerCustomer plpc;
        DTOSQItemsInCirculation sqic;
        InvoiceLine invLine;
        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
        InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);
        double crtLOGBilledQty;
        double crtCOGBilledQty;

        Iterator it = plpcRealQtyCustSpecificLines.iterator();
        // Both prices are customer-wide and use the same end date; only the last argument differs
        // (0 for LOG, 1 for COG). Either may be missing and become -999.
        CustomerServiceCostsPrice customerServiceCostsPrice_LOG = (CustomerServiceCostsPrice) pdCustomerServiceCostsPrice.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 0);
        double price_LOG = customerServiceCostsPrice_LOG == null ? -999 : customerServiceCostsPrice_LOG.getPrice();
        CustomerServiceCostsPrice customerServiceCostsPrice_COG = (CustomerServiceCostsPrice) pdCustomerServiceCostsPrice.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 1);
        double price_COG = customerServiceCostsPrice_COG == null ? -999 : customerServiceCostsPrice_COG.getPrice();
        ArrayList costCenterReportLines_LOG = new ArrayList<>();
        ArrayList costCenterInvoiceLines_LOG = new ArrayList<>();
        ArrayList invoicelineActivitiesPerProcBU_LOG = new ArrayList<>();
        ArrayList costCenterReportLines_COG = new ArrayList<>();
        ArrayList costCenterInvoiceLines_COG = new ArrayList<>();
        ArrayList invoicelineActivitiesPerProcBU_COG = new ArrayList<>();
        double billQuantity_LOG = 0;
        double billQuantity_COG = 0;
        // As in the max-quantity builder, all six lists are shared across the PLPCs of the group
        // and grow with every match.
        while (it.hasNext()) {
            plpc = (ProductListPerCustomer) it.next();
            Iterator itLines = sqItemLines.iterator();
            while (itLines.hasNext()) {
                sqic = (DTOSQItemsInCirculation) itLines.next();
                if (plpc.getProduct().getID() == sqic.getProductID() &&
                        (plpc.getSizeDefinition().getID() == sqic.getSizeDefID() || plpc.getSizeDefinition().getCode().equals("*")) &&
                        plpc.getFinishingMethod().getID() == sqic.getFinishingMethodID()) {
                    // The LOG quantity comes from the rented quantity per piece.
                    crtLOGBilledQty = sqic.getQtyRentedPerPiece();

                    // The COG quantity comes from the COG circulating inventory.
                    crtCOGBilledQty = sqic.getCogCircInv();

                    custInvGen.write_debugMessage(5, new StringBuilder("ProductID").append(plpc.getProduct().getCode()).append(", sizeDefID=").append(plpc.getSizeDefinition().getCode()).append(", finMethID=").append(plpc.getFinishingMethod().getCode()).append(", Price=").append(price_LOG).append(", LOG QTY=").append(crtLOGBilledQty).append(", YEAR=").append(sqic.getStatusQuoHeader().getYear()).append(", WEEK=").append(sqic.getStatusQuoHeader().getWeek()).toString());
                    // LOG figures go only into the _LOG lists.
                    ccrp.insertOrUpdateCostCenterReport(costCenterReportLines_LOG, new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtLOGBilledQty, true);
                    ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_LOG, new CostCenter(sqic.getCostCenterID()), crtLOGBilledQty, crtLOGBilledQty, false, true);
                    ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_LOG, new BusinessUnit(sqic.getStatusQuoHeader().getProcessBusinessUnitID()), null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtLOGBilledQty, 0);

                    custInvGen.write_debugMessage(5, new StringBuilder("ProductID").append(plpc.getProduct().getCode()).append(", sizeDefID=").append(plpc.getSizeDefinition().getCode()).append(", finMethID=").append(plpc.getFinishingMethod().getCode()).append(", Price=").append(price_COG).append(", COG QTY=").append(crtCOGBilledQty).append(", YEAR=").append(sqic.getStatusQuoHeader().getYear()).append(", WEEK=").append(sqic.getStatusQuoHeader().getWeek()).toString());
                    // COG figures go only into the _COG lists, so each set is priced separately
                    // below.
                    ccrp.insertOrUpdateCostCenterReport(costCenterReportLines_COG, new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtCOGBilledQty, true);
                    ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_COG, new CostCenter(sqic.getCostCenterID()), crtCOGBilledQty, crtCOGBilledQty, false, true);
                    ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_COG, new BusinessUnit(sqic.getStatusQuoHeader().getProcessBusinessUnitID()), null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtCOGBilledQty, 0);

                    // One removal covers both the LOG and COG uses of this item.
                    itLines.remove();
                }
            }
            // Reprocesses the accumulated LOG entries at decimals+2 with the current PLPC's price
            // factor. billQuantity_LOG ends with the last processed value.
            if (costCenterReportLines_LOG != null && costCenterInvoiceLines_LOG.size() > 0) {
                billQuantity_LOG = ccrp.processCostCenterReport(costCenterReportLines_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
                ccil.processCostCenterInvoice(costCenterInvoiceLines_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);
                if (invoicelineActivitiesPerProcBU_LOG.size() > 1) {
                    ila.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);
                }
            }
            // The same processing for COG, at the COG price.
            if (costCenterReportLines_COG != null && costCenterInvoiceLines_COG.size() > 0) {
                billQuantity_COG = ccrp.processCostCenterReport(costCenterReportLines_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
                ccil.processCostCenterInvoice(costCenterInvoiceLines_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);
                if (invoicelineActivitiesPerProcBU_COG.size() > 1) {
                    ila.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);
                }
            }
            it.remove();
        }
        double amount;
        // Unlike the max-quantity builder, a line is created only when at least one item fed this
        // set.
        if (costCenterReportLines_LOG != null && costCenterInvoiceLines_LOG.size() > 0) {
            amount = 0;
            if (price_LOG != -999) {
                amount = ABSUtil.round(billQuantity_LOG * price_LOG, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
            }
            // The amount is billQuantity_LOG times price_LOG rounded to the currency decimals, or
            // 0 when no LOG price exists.
            invLine = createVariousInvoiceLine(ilType, invoiceHeader, "SERVICE COST", getInvLineDescription(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(Integer.valueOf(28)), invoiceHeader.getCustomer().getLanguage(), custInvGen.getInvoiceEntities().getPlantLanguage()), billQuantity_LOG, 0, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 0, invoiceHeader.getCustomer().getDefaultBU().getID(), "", 0, 0, 0, 0);
            // Subtype 0 marks the LOG line, so it can be told apart from the COG line of the same
            // type.
            invLine.setInvoiceLineSubType(0L);

            invLine.setPrice(price_LOG);
            setAllRelatedInfo(costCenterReportLines_LOG, costCenterInvoiceLines_LOG, invoicelineActivitiesPerProcBU_LOG, invLine);

        }
        // The COG line follows the same rules, with its own quantity and price.
        if (costCenterReportLines_COG != null && costCenterInvoiceLines_COG.size() > 0) {
            amount = 0;
            if (price_COG != -999) {
                amount = ABSUtil.round(billQuantity_COG * price_COG, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
            }
            invLine = createVariousInvoiceLine(ilType, invoiceHeader, "SERVICE COST", getInvLineDescription(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(Integer.valueOf(28)), invoiceHeader.getCustomer().getLanguage(), custInvGen.getInvoiceEntities().getPlantLanguage()), billQuantity_COG, 0, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 0, invoiceHeader.getCustomer().getDefaultBU().getID(), "", 0, 0, 0, 0);
            // Subtype 1 marks the COG line.
            invLine.setInvoiceLineSubType(1L);
            invLine.setPrice(price_COG);
            setAllRelatedInfo(costCenterReportLines_COG, costCenterInvoiceLines_COG, invoicelineActivitiesPerProcBU_COG, invLine);
        }
    }

    /**
     * Handles PLPCs priced individually (ChargeServiceCosts 2). Each PLPC gets its own lists and
     * prices and yields up to three product lines: MAX (subtype 5), LOG (3) and COG (4).
     */
    private void createInvoiceLinePLPCSpecific(InvoiceHeader invoiceHeader, ArrayList<DTOSQItemsInCirculation> sqItemLines, ArrayList plpcSpecificLines) throws ServerArchipelException {
        ProductListPerCustomer plpc;
        DTOSQItemsInCirculation sqic;
        InvoiceLineProduct invLine;
        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
        InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);

        double crtMaxBilledQty;
        double crtLOGBilledQty;
        double crtCOGBilledQty;

        // No breakdown is shared between PLPCs here; new lists are created on each pass.
        Iterator it = plpcSpecificLines.iterator();
        while (it.hasNext()) {
            plpc = (ProductListPerCustomer) it.next();
            ArrayList costCenterReportLines_MAX = new ArrayList<>();
            ArrayList costCenterInvoiceLines_MAX = new ArrayList<>();
            ArrayList costCenterReportLines_LOG = new ArrayList<>();
            ArrayList costCenterInvoiceLines_LOG = new ArrayList<>();
            ArrayList costCenterReportLines_COG = new ArrayList<>();
            ArrayList costCenterInvoiceLines_COG = new ArrayList<>();
            ArrayList invoicelineActivitiesPerProcBU_LOG = new ArrayList<>();
            ArrayList invoicelineActivitiesPerProcBU_COG = new ArrayList<>();
            ArrayList invoicelineActivitiesPerProcBU_MAX = new ArrayList<>();

            // Prices come from the PLPC's own price table: kind 0 as the LOG price, kind 1 as the
            // COG price. A missing price becomes -999.
            PlpcServiceCostsPrice plplcServiceCostsPrice_LOG = pdPLPCServiceCostsPrice.getActualPrice(plpc.getID(), invoiceHeader.getEndDate(), 0);
            double price_LOG = plplcServiceCostsPrice_LOG == null ? -999 : plplcServiceCostsPrice_LOG.getPrice();

            PlpcServiceCostsPrice plplcServiceCostsPrice_COG = pdPLPCServiceCostsPrice.getActualPrice(plpc.getID(), invoiceHeader.getEndDate(), 1);
            double price_COG = plplcServiceCostsPrice_COG == null ? -999 : plplcServiceCostsPrice_COG.getPrice();
            Iterator itLines = sqItemLines.iterator();
            while (itLines.hasNext()) {
                sqic = (DTOSQItemsInCirculation) itLines.next();
                if (plpc.getProduct().getID() == sqic.getProductID() &&
                        (plpc.getSizeDefinition().getID() == sqic.getSizeDefID() || plpc.getSizeDefinition().getCode().equals("*")) &&
                        plpc.getFinishingMethod().getID() == sqic.getFinishingMethodID()) {
                    // Fixed per PLPC: a ChargeServiceCostsFor value of 1 sends every match to the
                    // MAX lists, and any other value sends it to both the LOG and COG lists.
                    boolean isMaxQty = plpc.getChargeServiceCostsFor() == 1;
                    if (isMaxQty == true) {
                        // The MAX quantity is priced at the kind-0 (LOG) price, as the later
                        // processing shows.
                        crtMaxBilledQty = sqic.getMaxInv();

                        custInvGen.write_debugMessage(5, new StringBuilder("ProductID").append(plpc.getProduct().getCode()).append(", sizeDefID=").append(plpc.getSizeDefinition().getCode()).append(", finMethID=").append(plpc.getFinishingMethod().getCode()).append(", Price=").append(price_LOG).append(", QTY=").append(crtMaxBilledQty).append(", YEAR=").append(sqic.getStatusQuoHeader().getYear()).append(", WEEK=").append(sqic.getStatusQuoHeader().getWeek()).toString());
                        ccrp.insertOrUpdateCostCenterReport(costCenterReportLines_MAX, new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtMaxBilledQty, true);
                        ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_MAX, new CostCenter(sqic.getCostCenterID()), crtMaxBilledQty, crtMaxBilledQty, false, true);
                        ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_MAX, new BusinessUnit(sqic.getStatusQuoHeader().getProcessBusinessUnitID()), null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtMaxBilledQty, 0);

                    } else {
                        // Each match feeds both the LOG and COG sets, as in the real-quantity
                        // builder.
                        crtLOGBilledQty = sqic.getQtyRentedPerPiece();
                        crtCOGBilledQty = sqic.getCogCircInv();

                        custInvGen.write_debugMessage(5, new StringBuilder("ProductID").append(plpc.getProduct().getCode()).append(", sizeDefID=").append(plpc.getSizeDefinition().getCode()).append(", finMethID=").append(plpc.getFinishingMethod().getCode()).append(", Price=").append(price_LOG).append(", LOG QTY=").append(crtLOGBilledQty).append(", YEAR=").append(sqic.getStatusQuoHeader().getYear()).append(", WEEK=").append(sqic.getStatusQuoHeader().getWeek()).toString());
                        ccrp.insertOrUpdateCostCenterReport(costCenterReportLines_LOG, new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtLOGBilledQty, true);
                        ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_LOG, new CostCenter(sqic.getCostCenterID()), crtLOGBilledQty, crtLOGBilledQty, false, true);
                        ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_LOG, new BusinessUnit(sqic.getStatusQuoHeader().getProcessBusinessUnitID()), null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtLOGBilledQty, 0);

                        custInvGen.write_debugMessage(5, new StringBuilder("ProductID").append(plpc.getProduct().getCode()).append(", sizeDefID=").append(plpc.getSizeDefinition().getCode()).append(", finMethID=").append(plpc.getFinishingMethod().getCode()).append(", Price=").append(price_COG).append(", COG QTY=").append(crtCOGBilledQty).append(", YEAR=").append(sqic.getStatusQuoHeader().getYear()).append(", WEEK=").append(sqic.getStatusQuoHeader().getWeek()).toString());
                        ccrp.insertOrUpdateCostCenterReport(costCenterReportLines_COG, new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtCOGBilledQty, true);
                        ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_COG, new CostCenter(sqic.getCostCenterID()), crtCOGBilledQty, crtCOGBilledQty, false, true);
                        ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_COG, new BusinessUnit(sqic.getStatusQuoHeader().getProcessBusinessUnitID()), null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtCOGBilledQty, 0);
                    }
                    // Removed after either branch, so no other PLPC or later group can bill this
                    // item.
                    itLines.remove();
                }
            }

            // The report list is always non-null, so a line is created only when this PLPC matched
            // at least one MAX item.
            if (costCenterReportLines_MAX != null && costCenterInvoiceLines_MAX.size() > 0) {
                // Quantity from the report breakdown, at precision decimals+2 with this PLPC's
                // finishing-method price factor.
                double billQuantity = ccrp.processCostCenterReport(costCenterReportLines_MAX, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
                double notRoundedAmount = 0;
                // The amount comes from the cost-center invoice processing and is left unrounded.
                // With no price it stays 0 and that processing is skipped.
                if (price_LOG != -999) {
                    notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines_MAX, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);
                }
                // Here the activity breakdown is processed whatever its size, unlike the threshold
                // of two entries used by the customer-priced builders.
                ila.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_MAX, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);
                // A product line carrying this PLPC's product, size, finishing method, custom code
                // and description, billing and soil-count methods, and processing business unit,
                // with the unrounded amount.
                invLine = createProductInvoiceLine(ilType, invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price_LOG, 0, billQuantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", null, 0, 0);
                invLine.setInvoiceLineSubType(5L);
                setAllRelatedInfo(costCenterReportLines_MAX, costCenterInvoiceLines_MAX, invoicelineActivitiesPerProcBU_MAX, invLine);

            }

            // The LOG set follows the same steps, priced at price_LOG.
            if (costCenterReportLines_LOG != null && costCenterInvoiceLines_LOG.size() > 0) {
                double billQuantity = ccrp.processCostCenterReport(costCenterReportLines_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
                double notRoundedAmount = 0;
                if (price_LOG != -999) {
                    notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);
                }
                ila.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);
                invLine = createProductInvoiceLine(ilType, invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price_LOG, 0, billQuantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", null, 0, 0);
                // Subtype 3 marks the PLPC-specific LOG line.
                invLine.setInvoiceLineSubType(3L);
                setAllRelatedInfo(costCenterReportLines_LOG, costCenterInvoiceLines_LOG, invoicelineActivitiesPerProcBU_LOG, invLine);

            }

            // The COG set is priced at price_COG.
            if (costCenterReportLines_COG != null && costCenterInvoiceLines_COG.size() > 0) {
                double billQuantity = ccrp.processCostCenterReport(costCenterReportLines_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
                double notRoundedAmount = 0;
                if (price_COG != -999) {
                    notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);
                }
                ila.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);
                invLine = createProductInvoiceLine(ilType, invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price_COG, 0, billQuantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", null, 0, 0);
                // Subtype 4 marks the PLPC-specific COG line.
                invLine.setInvoiceLineSubType(4L);
                setAllRelatedInfo(costCenterReportLines_COG, costCenterInvoiceLines_COG, invoicelineActivitiesPerProcBU_COG, invLine);

            }

            // Drops the processed PLPC from the group list.
            it.remove();
        }
    }

    /**
     * Splits the PLPC entries into three lists by their service-cost settings. Entries that fit
     * none of them are dropped.
     */
    private ArrayList getPLPClistsToProcess(ArrayList plpcLines) {
        ProductListPerCustomer plpc;
        // Returns null for a null input; any other input gives a list with exactly three slots.
        if (plpcLines == null) return null;
        ArrayList allArrays = new ArrayList();
        ArrayList plpcMaxQtyCustSpecificLines = null;
        ArrayList plpcRealQtyCustSpecificLines = null;
        ArrayList plpcSpecificLines = null;
        Iterator it = plpcLines.iterator();
        while (it.hasNext()) {
            plpc = (ProductListPerCustomer) it.next();
            // Only product-type 2 entries with billing method 3 can carry service costs.
            if (plpc.getProduct().getTypeOfMerchandise() != 2 || plpc.getBillingMethod() != 3) continue;//not loose item or not stock billing; skip line
            // ChargeServiceCosts 1 goes to the real-quantity list when ChargeServiceCostsFor is 0
            // and to the max-quantity list when it is 1. Any other ChargeServiceCostsFor value is
            // not added to either list.
            if (plpc.getChargeServiceCosts() == 1) {
                // Customer specific price based on REAL or MAX quantity
                if (plpc.getChargeServiceCostsFor() == 0) {
                    // Each list is created only on its first entry, so an unused slot stays null.
                    if (plpcRealQtyCustSpecificLines == null) {
                        plpcRealQtyCustSpecificLines = new ArrayList<>();
                    }
                    plpcRealQtyCustSpecificLines.add(plpc);
                } else if (plpc.getChargeServiceCostsFor() == 1) {
                    if (plpcMaxQtyCustSpecificLines == null) {
                        plpcMaxQtyCustSpecificLines = new ArrayList<>();
                    }
                    plpcMaxQtyCustSpecificLines.add(plpc);
                }

            } else if (plpc.getChargeServiceCosts() == 2) {
                // price is taken per product list line
                if (plpcSpecificLines == null) {
                    plpcSpecificLines = new ArrayList<>();
                }
                plpcSpecificLines.add(plpc);
            }

        }
        // The slot order (specific, max, real) must match the get(0), get(1), get(2) reads in
        // createSERVICE_COSTS_InvoiceLines.
        allArrays.add(plpcSpecificLines);
        allArrays.add(plpcMaxQtyCustSpecificLines);
        allArrays.add(plpcRealQtyCustSpecificLines);
        return allArrays;
    }

}
