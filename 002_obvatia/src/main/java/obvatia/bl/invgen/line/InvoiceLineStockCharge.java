/*
 * Builds the stock charge invoice lines (line type 23) for a customer invoice, in two modes. In
 * the direct mode, quantities still to be invoiced are fetched per process business unit, and each
 * unit gets its own priced and rounded line, with a tax group resolved once for all of them. In
 * the periodical mode, the customer's weekly stock charge collection is summed into one line. The
 * same records are fed to cost center and activity accumulators, which are processed with the
 * price and then attached to that line. Both modes price with the customer stock charge price and
 * use 0 when no price is found.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.customer.IPDCustomerStockChargePrice;
import obvatia.dal.garment.IPDSQStockCharge;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring hand out a new instance per lookup, so the injected DAO fields and
 * inherited state are not shared between invoice runs.
 */
@Service
@Scope("prototype")
public class InvoiceLineStockCharge extends AbstractInvoiceLineGenerator {
    /**
     * Source of the customer's stock charge price valid at a given date; both generation modes
     * read it once per call.
     */
    IPDCustomerStockChargePrice pdCustomerStockChargePrice;


    /**
     * Supplies the unbilled stock charge quantities, both the per business unit table and the
     * overall quantity tested before any line is made.
     */
    IPDSQStockCharge pdSQStockCharge;

    InvoiceLineStockCharge() {
        // Registers this generator with the same type 23 that every lookup in the class uses, and
        // with 0, which also appears as the subtype part of the tax group key.
        super(23, 0);
    }


    /**
     * Generate the invoice line of the stock charge.
     *
     * @param invoiceHeader
     * @throws ServerArchipelException
     */
    @Override
    public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        double sqStockChargeQuantity = 0;
        // The per business unit table is fetched even when type 23 is not defined, but it is only
        // used if the separate quantity below is non-zero.
        Hashtable contentSQStockCharge = pdSQStockCharge.getQuantityToInvoiceForCustomer(invoiceHeader.getCustomer()
                .getID(), session.getCurrentBusinessUnit().getID());

        if (isInvoiceLineTypeDefined(23)) {
            //Retrieve the quantity of stockcharge not billed
            sqStockChargeQuantity = pdSQStockCharge.getQuantityToInvoice();
            custInvGen.write_debugMessage(2,
                    new StringBuilder("Quantity of SQStockCharge =").append(sqStockChargeQuantity).toString());
        }
        // A zero total, whether from an undefined line type or from nothing to bill, skips line
        // creation entirely.
        if (sqStockChargeQuantity != 0d) {
            custInvGen.write_debugMessage(2, "CREATE STOCK CHARGE LINES ");
            createSQStockChargeLine(invoiceHeader, contentSQStockCharge,
                    (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer())
                    .get(23));
        }
    }

    /**
     * Creates invoice line for stock charge.
     *
     * @param invoiceHeader
     * @param stockChargeQuantityPerBU
     * @param specialCharges
     * @throws ServerArchipelException
     */
    private void createSQStockChargeLine(InvoiceHeader invoiceHeader, Hashtable stockChargeQuantityPerBU,
            ArrayList specialCharges) throws ServerArchipelException {

        // Keys are process business unit IDs (Long) and values are quantities (Double); the casts
        // in the loop rely on these types.
        Iterator it = stockChargeQuantityPerBU.keySet().iterator();
        TaxGroup taxGroup = null;
        double lineAmount = 0d, billQty = 0d;
        Customer customer = invoiceHeader.getCustomer();



        // Look up the tax group per invoice line type and subtype
        Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(customer.getCountry()
                .getID());
        if (taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
            // The key joins line type 23 and subtype 0, matching the format of the country's tax
            // group table.
            String key = "23*0";
            taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
        }

        // Falls back to the utility lookup when the country table is empty, missing, or has no
        // entry for the key.
        if (taxGroup == null) {
            taxGroup = iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer,
                    4, 23L);
        }

        // Calculate invoice line amount
        double price = 0d;

        // Priced at the invoice date, once for all business units, so every line below uses the
        // same unit price.
        IPOPrice poPrice = pdCustomerStockChargePrice.getActualPrice(invoiceHeader.getCustomer().getID(),
                invoiceHeader.getInvoiceDate());

        price = 0d;

        long processBU_ID;
        while (it.hasNext()) {
            processBU_ID = (Long) it.next();
            billQty = (Double) stockChargeQuantityPerBU.get(processBU_ID);
            custInvGen.write_debugMessage(2,
                    new StringBuilder("Create sq stock charge line, quantity = ").append(billQty).toString());

            // With no price, the warning is repeated for each business unit and price stays 0, so
            // each line is created with amount 0 rather than skipped.
            if (poPrice == null) {
                custInvGen.write_warningLOG(new StringBuilder("\t\tCustomer ").append(invoiceHeader.getCustomer())
                        .append(": ").append("Customer stock charge price not found. ").toString());
            } else {
                price = poPrice.getPrice();
                custInvGen.write_debugMessage(3,
                        new StringBuilder("Price=").append(price).append(", QTY=").append(billQty).toString());
            }


            // Example: billQty 12.5 at price 2.0 gives 25.0, then rounded to the currency's
            // invoice decimals before being stored on the line.
            lineAmount = billQty * price;
            lineAmount = ABSUtil.round(lineAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

            InvoiceLine invLine = createVariousInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(
                    23), invoiceHeader, "",
                    getInvLineDescription(invoiceEntities.getInvoiceLineTypes().get(
                    23), invoiceHeader.getCustomer().getLanguage(), null),
                    lineAmount, 0d, true,
                    taxGroup, null, null, price, null, null, processBU_ID, 0d, 0d);

            invLine.setBilledQty(billQty);
            // Takes the next shared line number, so lines are numbered in the table's key
            // iteration order.
            invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());

        } // End of loop over stockChargeQuantityPerBU

    }

    /**
     * Creates the periodical invoice line for stock charge.
     *
     * @param invoiceHeader
     * @throws ServerArchipelException
     */
    public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Checked on custInvGen here, unlike the direct mode, which uses the inherited check.
        if (!custInvGen.isInvoiceLineTypeDefined(23)) {
            return;
        }

        custInvGen.write_debugMessage(1, "Create STOCK CHARGE Invoice Lines");

        ArrayList sqStockChargeLines = custInvGen.getInitialCollection(CustomerCollection.SQSTOCKCHARGE);
        custInvGen.write_debugMessage(1,
                sqStockChargeLines != null ? new StringBuilder("Number of SQStockCharge lines grouped on Year/week=")
                .append(sqStockChargeLines.size()).toString() : "Number of SQStockCharge lines grouped on Year/week=0");
        // An empty or missing collection returns before any price lookup, so no line and no cost
        // center data are produced.
        if (sqStockChargeLines == null || sqStockChargeLines.size() == 0) {
            return;
        }

        ArrayList costCenterReportLines = new ArrayList(),
                costCenterInvoiceLines = new ArrayList(),
                invoiceLineActivitiesPerProcBU = new ArrayList();
        double price = 0d;
        double billQty = 0d;
        // Priced at the period end date rather than the invoice date used by the direct mode.
        IPOPrice poPrice = pdCustomerStockChargePrice.getActualPrice(invoiceHeader.getCustomer().getID(),
                invoiceHeader.getEndDate());

        if (poPrice == null) {
            custInvGen.write_warningLOG(new StringBuilder("\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber())
                    .append(": ").append("Customer stock charge price not found. ").toString());
        } else {
            price = poPrice.getPrice();
            custInvGen.write_debugMessage(2,
                    new StringBuilder("Customer stock charge price=").append(price).toString());
        }

        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
        InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);

        BusinessUnit processBU = null;
        CostCenter defaultCostCenter = custInvGen.getInvoiceEntities().getDefaultCostCenter(
                invoiceHeader.getCustomer().getID());
        Iterator it = sqStockChargeLines.iterator();
        SQStockCharge sqStockCharge;
        while (it.hasNext()) {
            sqStockCharge = (SQStockCharge) it.next();
            custInvGen.write_debugMessage(3,
                    new StringBuilder("SQYear=").append(sqStockCharge.getStatusQuoHeader().getYear()).append(", SQWeek=")
                    .append(sqStockCharge.getStatusQuoHeader().getWeek()).append(", ProcessBU_ID=").append(
                    sqStockCharge.getStatusQuoHeader().getProcessBusinessUnit().getID()).append(", QTY=").append(
                    sqStockCharge.getQuantity()).toString());

            // Only the first record's process unit is kept in this variable.
            if (processBU == null) {
                processBU = sqStockCharge.getStatusQuoHeader().getProcessBusinessUnit();
            }
            // Every record, including zero quantities, is added to the activity accumulator under
            // its own process unit, year and week.
            ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,
                    sqStockCharge.getStatusQuoHeader().getProcessBusinessUnit(), defaultCostCenter,
                    sqStockCharge.getStatusQuoHeader().getYear(), sqStockCharge.getStatusQuoHeader().getWeek(),
                    sqStockCharge.getQuantity(), false);

            // Cost center processing
            if (sqStockCharge.getQuantity() != 0L) {
                // Cost center reports
                ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter,
                        sqStockCharge.getStatusQuoHeader().getYear(), sqStockCharge.getStatusQuoHeader().getWeek(),
                        sqStockCharge.getQuantity());
                // Cost center processing
                ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter,
                        sqStockCharge.getQuantity(), sqStockCharge.getQuantity(), false);
            }


            // Example: weekly quantities 10, 0 and 5 give billQty 15; at price 1.2 the line amount
            // is 18.0.
            billQty = billQty + sqStockCharge.getQuantity();

        } // End of loop over sqStockChargeLines

        // One line covers the whole period, with amount price * billQty passed unrounded and the
        // current session business unit as its unit.
        InvoiceLine invLine = createVariousInvoiceLine(
                custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(23),
                invoiceHeader,
                "", getInvLineDescription(
                custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(
                        23), invoiceHeader.getCustomer().getLanguage(),
                custInvGen.getInvoiceEntities().getPlantLanguage()), billQty, 0d, 0d, price * billQty, price,
                session.getCurrentBusinessUnit().getID(), "", 0d, 0d, 0, 0d);

        // Process cost center invoice
        ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0d,
                invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1, 1d);

        // Process invoice line activities per processBusinessUnit
        ila.processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, 0d,
                invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1,
                1d);

        // Attach cost center and invoice line activity data to the invoice line
        setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU, invLine);
    }
}
