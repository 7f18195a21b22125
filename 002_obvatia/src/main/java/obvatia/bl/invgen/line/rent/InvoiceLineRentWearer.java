/*
 * Builds the rent invoice lines of invoice line type 1 for one customer invoice, along three paths
 * that share the inherited generator state (custInvGen, invoiceEntities, settingsAndModules,
 * session and the data-access helpers). doGenerateDirectLines checks that the type is defined and
 * that no garment rent stop applies, then hands the wearer inventories to
 * createGarmentRentInvLines. That method writes one line per wearer employment under specification
 * 3, or one line per distinct employment price under 5. doGenerateLinesEU turns status-quo wearer
 * counts into one line per wearer function, each backed by cost center report and invoice lines.
 * createRENTInvoiceLinesFromFixedWearers prices the fixed wearers of one product list entry per
 * changes-per-week value and writes one line per resulting price.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.SQWearer;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.dal.customer.IPDPlpcFixedWearers;
import obvatia.dal.garment.IPDDefaultWearerPrice;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring hand out a new instance on every lookup, so state held on the
 * instance is not shared between lookups.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentWearer extends AbstractInvoiceLineGenerator {

    /**
     * Supplies fixed-wearer quantities per cost center for a product list entry; read only by
     * createRENTInvoiceLinesFromFixedWearers.
     */
    private IPDPlpcFixedWearers pdPlpcFixedWearers;
    /**
     * Supplies the default price of a wearer function; read only when the customer's rent
     * specification is 7.
     */
    private IPDDefaultWearerPrice pdDefaultWearerPrice;


    InvoiceLineRentWearer() {
        super(1, 0);
    }

    @Override
    public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {

        // Every line this class creates uses invoice line type 1, so nothing is generated when the
        // customer's invoice setup lacks that type.
        if (!custInvGen.isInvoiceLineTypeDefined(1))
            return;

        // garment rent stop
        boolean garmentRentStop = invoiceEntities.isGarmentRentStop();

        Customer customer = invoiceHeader.getCustomer();

        // The delivery notes are passed down so that delivered quantities are counted only against
        // these notes.
        ArrayList<PackingNote> deliveryNotes = (ArrayList<PackingNote>) custInvGen.getInitialCollection(CustomerCollection.DELIVERYNOTE);

        // Invoice-level special charges; they are later merged with the customer's own type-1
        // charges through PersistentObject.union.
        ArrayList<SpecialCharge> specialCharges = invoiceEntities.getSpecialCharges(custInvGen, invoiceHeader, null);

        // If customer has rent stop, no invoice lines from wearers are created
        if (!garmentRentStop) {
            // Special charge amounts valid on the invoice date; the same map is passed to every
            // line the wearer path creates.
            Map<SpecialCharge, Double> specialChargeE = invoiceEntities.getCustSpecChargeAmounts(customer, invoiceHeader.getInvoiceDate());
            // Only specifications 3 and 5 are handled here, so inside createGarmentRentInvLines
            // the else branch always means specification 5.
            if (customer.getGarmentRentSpecification() == 3 || customer.getGarmentRentSpecification() == 5)
                createGarmentRentInvLines(customer, invoiceHeader, PersistentObject.union(specialCharges, (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(1)), specialChargeE, deliveryNotes, custInvGen.getParam());
        }
    }

    /**
     * Consumes the customer's wearer inventory collection. Inventories of the same wearer
     * employment must be next to each other in the list, because a group is closed only when the
     * employment differs from the previous one; a split group yields extra lines under 3 and is
     * counted twice under 5. An empty or null collection produces nothing.
     */
    private void createGarmentRentInvLines(Customer customer, InvoiceHeader invoiceHeader,
                                           ArrayList specialChargesW, Map<SpecialCharge, Double> specialChargeE,
                                           ArrayList deliveryNotes, InvoiceParametersForCustomerDTO param) throws ServerArchipelException {
        ArrayList<WearerInventory> wearerInventories = (ArrayList<WearerInventory>) custInvGen.getInitialCollection(CustomerCollection.WEARERINVENTORIES);

        if (wearerInventories == null || wearerInventories.size() == 0)
            return;

        // Per-employment flags. haveWInvSameTempRentStop stays true while every inventory of the
        // group sits inside the same stop window as the first one, relative to the invoice date.
        // existWInvWithoutTempRentStop turns true once an inventory of the group is outside any
        // running stop.
        boolean haveWInvSameTempRentStop = true;
        boolean hasTempRentStop = false;
        boolean existWInvWithoutTempRentStop = true;
        boolean forCompanyWMU = settingsAndModules.isForCompanyWMU();
        settingsAndModules.isDeliveryDaysUS();
        // create invoice lines
        if (customer.getGarmentRentSpecification() == 3) {
            // Running totals for the current employment group; they are reset each time the
            // employment changes.
            int billedQty = 0;
            int inventoryQty = 0;
            int deliveredQty = 0;
            InvoiceLineProduct productInvLine;
            WearerEmployment lastWEmp = null;

            Iterator it = wearerInventories.iterator();

            if (forCompanyWMU)
                existWInvWithoutTempRentStop = false;

            // weChanged marks the first inventory of a new group; that inventory's stop dates
            // become the group's reference window in tempStartDate and tempEndDate.
            boolean weChanged = true;
            Date tempStartDate = null;
            Date tempEndDate = null;
            // -1 means no process business unit has been resolved yet; the session's current
            // business unit is the fallback when the customer lookup also returns -1.
            long processBU_ID = -1;

            // With the US delivery-days setting, the line is extended only when the customer is
            // billed on the invoice date; without it, bExtend is always true.
            boolean bExtend = settingsAndModules.isDeliveryDaysUS() ? custInvGen.isBilledOnDay(customer, invoiceHeader.getInvoiceDate()) : true;
            // The system setting CHARGELOSSUSINGSTAY equal to 1 switches how the loss-charged
            // quantity is loaded; that quantity is subtracted from circulating inventory further
            // down.
            boolean chargeLossBasedOnStay = (custInvGen.getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY") == 1);
            // run through weareremployments
            while (it.hasNext()) {
                WearerInventory wInventory = (WearerInventory) it.next();
                wInventory.setLossChargedQty(pdWearerInventory.loadLossChargedQty(wInventory.getID(), chargeLossBasedOnStay));

                // A change of employment closes the previous group. For example, with inventories
                // A, A, B, reaching B emits A's line with the totals of both A items, then resets
                // the counters before B is counted.
                if ((lastWEmp != null) && (!lastWEmp.equals(wInventory.getWearerEmployment()))) {
                    // check if there is pricing
                    if (lastWEmp.getActualPrice() == null)
                        custInvGen.write_warningLOG("\t\tCustomer " + customer.getNumber() + ": " +
                                "Employment price not found for : " +
                                "Wearer=" + lastWEmp.getWearer().getWearerNumber() + ", Employment=" + lastWEmp.getSequenceNumber());

                    // Non-WMU companies always get a line. For WMU companies the group is dropped
                    // when its items disagree on the stop window and none of them is outside a
                    // stop.
                    if (!forCompanyWMU || haveWInvSameTempRentStop || existWInvWithoutTempRentStop) {
                        // The business unit is looked up with the product of the inventory now
                        // being read, which is the first item of the next group, and falls back to
                        // the session's unit.
                        processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), wInventory.getProduct().getID());
                        if (processBU_ID == -1)
                            processBU_ID = session.getCurrentBusinessUnit().getID();

                        // The description is "RENT STOP SINCE <start>" for a WMU group fully
                        // inside one stop, null for other WMU groups, and the wearer's full name
                        // otherwise. A missing employment price is billed as 0.0.
                        productInvLine = createProductInvoiceLine_DummyPLPC(invoiceEntities.getInvoiceLineTypes().get(1),
                                invoiceHeader, lastWEmp, null, (forCompanyWMU) ? (haveWInvSameTempRentStop && !existWInvWithoutTempRentStop) ? "RENT STOP SINCE " + ABSUtil.getABSDateFormatted(session.getLocale(), tempStartDate) : null : lastWEmp.getWearer().getFullName(),
                                1, (lastWEmp.getActualPrice() == null) ? 0.0d : lastWEmp.getActualPrice().getPrice(), 0.0d,
                                deliveredQty, 1, inventoryQty,
                                (settingsAndModules.isDeliveryDaysUS()) ? customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) : (customer.getPaymentMethod() == 1),
                                null, specialChargesW, specialChargeE, -999.0d, processBU_ID, true);

                        // add it to the collection
                        productInvLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
                        // The subtype carries the rent specification, which is always 3 on this
                        // branch.
                        productInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
                        productInvLine.setInvoiceQtyColumn(0);
                        // A group fully under one stop is never extended; every other line follows
                        // bExtend.
                        if (forCompanyWMU && haveWInvSameTempRentStop && !existWInvWithoutTempRentStop)
                            productInvLine.setExtend(false);
                        else
                            productInvLine.setExtend(bExtend);

                        invoiceHeader.getInvoiceLines().add(productInvLine);
                    }

                    // existWInvWithoutTempRentStop is not reset here; for WMU companies the
                    // weChanged branch below clears it on the first inventory of the next group.
                    billedQty = 0;
                    inventoryQty = 0;
                    deliveredQty = 0;

                    hasTempRentStop = false;
                    haveWInvSameTempRentStop = true;

                    weChanged = true;
                    tempStartDate = null;
                    tempEndDate = null;
                }

                // Once a business unit is resolved it is kept, so these lookups only run while
                // processBU_ID is still -1.
                lastWEmp = wInventory.getWearerEmployment();
                if (processBU_ID == -1)
                    processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), wInventory.getProduct().getID());
                if (processBU_ID == -1)
                    processBU_ID = session.getCurrentBusinessUnit().getID();

                // If there is a temporary stop, do not taken into inventory qty
                if ((wInventory.getTemporaryRentStopStartDate() == null) || (wInventory.getTemporaryRentStopStartDate() == null) ||
                        (ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate()) > 0) ||
                        (ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate()) < 0)) {
                    billedQty++;
                    // Only the circulating quantity not yet charged as loss is billed; for example
                    // 5 in circulation with 2 loss-charged adds 3.
                    inventoryQty += (wInventory.getCircInventory() - wInventory.getLossChargedQty());
                    // Delivered quantity is matched on employment, customer, product, size and
                    // finishing method, within the given delivery notes.
                    int deliveredQtyA = pdDeliveryScan.getRealDeliveredQty(
                            lastWEmp.getID(), invoiceHeader.getCustomer().getID(), wInventory.getProduct().getID(),
                            wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID(), false, deliveryNotes);
                    deliveredQty += deliveredQtyA;

                }
                // Every inventory is removed as it is read, so the list is empty by the time it is
                // passed to reduceDataToProcess.
                it.remove();

                // On the first inventory of a group, its stop window becomes the reference. A
                // window that covers the invoice date sets hasTempRentStop; any other window marks
                // the group as having an item outside a stop.
                if (weChanged) {
                    if (forCompanyWMU)
                        existWInvWithoutTempRentStop = false;

                    tempStartDate = wInventory.getTemporaryRentStopStartDate();
                    tempEndDate = wInventory.getTemporaryRentStopEndDate();
                    if ((tempStartDate != null) && (tempEndDate != null) &&
                            (ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate()) <= 0) &&
                            (ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate()) >= 0)) {
                        hasTempRentStop = true;
                    } else
                        existWInvWithoutTempRentStop = true;

                    weChanged = false;
                } else {
                    // A later inventory whose stop starts after the invoice date or ends before it
                    // does not share the reference stop, which clears haveWInvSameTempRentStop.
                    if (((wInventory.getTemporaryRentStopStartDate() != null) && (tempStartDate != null) && (ABSUtil.compareSQLDates(invoiceHeader.getInvoiceDate(), wInventory.getTemporaryRentStopStartDate()) < 0)) ||
                            ((wInventory.getTemporaryRentStopEndDate() != null) && (tempEndDate != null) && (ABSUtil.compareSQLDates(invoiceHeader.getInvoiceDate(), wInventory.getTemporaryRentStopEndDate()) > 0)))
                        haveWInvSameTempRentStop = false;

                    // An inventory with no stop dates at all proves the group has an item outside
                    // any stop.
                    if ((wInventory.getTemporaryRentStopStartDate() == null) && (wInventory.getTemporaryRentStopEndDate() == null))
                        existWInvWithoutTempRentStop = true;
                }
            }

            custInvGen.reduceDataToProcess(CustomerCollection.WEARERINVENTORIES, wearerInventories);

            // The last group is never closed inside the loop, so it is flushed here. lastWEmp is
            // not null because the list was checked to be non-empty.
            double price = 0d;
            if (lastWEmp.getActualPrice() == null)
                custInvGen.write_warningLOG("\t\tCustomer " + invoiceHeader.getCustomer() + ": " +
                        "Employment price not found for : " +
                        "Wearer=" + lastWEmp.getWearer().getWearerNumber() + ", Employment=" + lastWEmp.getSequenceNumber());
            else
                price = lastWEmp.getActualPrice().getPrice();

            // This is the exact negation of the test inside the loop, so the last group is skipped
            // under the same WMU rule.
            if (forCompanyWMU && !haveWInvSameTempRentStop && !existWInvWithoutTempRentStop)
                return;

            // Built the same way as the in-loop line, except that the price was resolved just
            // above.
            productInvLine = createProductInvoiceLine_DummyPLPC(invoiceEntities.getInvoiceLineTypes().get(1),
                    invoiceHeader, lastWEmp, null, (forCompanyWMU) ? (haveWInvSameTempRentStop && !existWInvWithoutTempRentStop) ? "RENT STOP SINCE " + ABSUtil.getABSDateFormatted(session.getLocale(), tempStartDate) : null : lastWEmp.getWearer().getFullName(),
                    1, price, 0.0d,
                    deliveredQty, 1, inventoryQty,
                    (settingsAndModules.isDeliveryDaysUS()) ? customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) : (customer.getPaymentMethod() == 1),
                    null, specialChargesW, specialChargeE, -999.0d, processBU_ID, true);

            // add it to the collection
            productInvLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
            productInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
            productInvLine.setInvoiceQtyColumn(0);
            if (forCompanyWMU && haveWInvSameTempRentStop && !existWInvWithoutTempRentStop)
                productInvLine.setExtend(false);
            else
                productInvLine.setExtend(bExtend);
            invoiceHeader.getInvoiceLines().add(productInvLine);
        }
        // create invoice lines
        else {
            // Specification 5: maps each employment price to the number of employments at that
            // price, and an employment without a price counts under 0.0.
            HashMap priceEmployees = new HashMap();
            Integer noOfEmp;
            InvoiceLineProduct productInvLine;
            WearerEmployment lastWEmp = null;
            Double price = null;

            Iterator it = wearerInventories.iterator();
            long processBU_ID = -1;

            boolean bExtend = settingsAndModules.isDeliveryDaysUS() ? custInvGen.isBilledOnDay(customer, invoiceHeader.getInvoiceDate()) : true;
            // run through weareremployments
            while (it.hasNext()) {
                WearerInventory wInventory = (WearerInventory) it.next();
                // The business unit comes from the first inventory that resolves one and is shared
                // by all price lines.
                if (processBU_ID == -1)
                    processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), wInventory.getProduct().getID());
                if (processBU_ID == -1)
                    processBU_ID = session.getCurrentBusinessUnit().getID();

                // Each employment is counted once, when the next employment starts; the same
                // contiguity rule as under specification 3 applies.
                if ((lastWEmp != null) && (!lastWEmp.equals(wInventory.getWearerEmployment()))) {
                    // check if there is pricing
                    if (lastWEmp.getActualPrice() == null) {
                        custInvGen.write_warningLOG("\t\tCustomer " + invoiceHeader.getCustomer() + ": " +
                                "Employment price not found for : " +
                                "Wearer=" + lastWEmp.getWearer().getWearerNumber() + ", Employment=" + lastWEmp.getSequenceNumber());
                        price = 0.0;
                    } else
                        price = lastWEmp.getActualPrice().getPrice();

                    // Boxed Double keys compare by value, so employments with equal prices share
                    // one counter.
                    noOfEmp = (Integer) priceEmployees.get(price);
                    if (noOfEmp == null)
                        priceEmployees.put(price, 1);
                    else
                        priceEmployees.put(price, ++noOfEmp);
                }

                lastWEmp = wInventory.getWearerEmployment();
                it.remove();
            }

            custInvGen.reduceDataToProcess(CustomerCollection.WEARERINVENTORIES, wearerInventories);
            // Counts the final employment, which the loop never closes; lastWEmp is set because
            // the list is non-empty.
            if (lastWEmp.getActualPrice() == null) {
                custInvGen.write_warningLOG("\t\tCustomer " + invoiceHeader.getCustomer() + ": " +
                        "Employment price not found for : " +
                        "Wearer=" + lastWEmp.getWearer().getWearerNumber() + ", Employment=" + lastWEmp.getSequenceNumber());
                price = 0.0;
            } else
                price = lastWEmp.getActualPrice().getPrice();

            noOfEmp = (Integer) priceEmployees.get(price);
            if (noOfEmp == null)
                priceEmployees.put(price, 1);
            else
                priceEmployees.put(price, ++noOfEmp);

            // HashMap key order is unspecified, so the price lines do not come out sorted by
            // price.
            Set<Double> enumIter = priceEmployees.keySet();
            for (Double price1 : enumIter) {

                noOfEmp = (Integer) priceEmployees.get(price1);

                // One line per price with no employment attached. For example, two employments at
                // 10.0 and one at 12.5 give "MAN AT <currency code> 10.0" with 2 wearers and "MAN
                // AT <currency code> 12.5" with 1. Delivered and inventory quantities are 0.
                productInvLine = createProductInvoiceLine_DummyPLPC(invoiceEntities.getInvoiceLineTypes().get(1),
                        invoiceHeader, null, noOfEmp.toString(), "MAN AT " + invoiceHeader.getCurrency().getCode() + " " + price1.toString(),
                        1, price1, 0.0d,
                        0, noOfEmp, 0,
                        (settingsAndModules.isDeliveryDaysUS()) ? customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) : (customer.getPaymentMethod() == 1),
                        null, specialChargesW, specialChargeE, -999.0d, processBU_ID, true);

                // add it to the collection
                productInvLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
                productInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
                productInvLine.setInvoiceQtyColumn(0);
                // Lines grouped by price are never extended.
                productInvLine.setExtend(false);
                invoiceHeader.getInvoiceLines().add(productInvLine);
            }
        }
    }


    /**
     * Delegates straight to the status-quo wearer path.
     */
    public void doGenerateLinesEU(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader,
                                  InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO) throws ServerArchipelException {
        createRENTInvoiceLinesFromSQWearer(customerInvoiceGenerator, invoiceHeader, invoiceEntities, invoiceParametersForCustomerDTO);
    }

    /**
     * only for EU settings
     */
    protected void createRENTInvoiceLinesFromSQWearer(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader,
                                                      InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO param) throws ServerArchipelException {

        // Each status-quo wearer row is added to the totals of its wearer function. For each
        // distinct function, active wearers are added up per cost center into report lines (by
        // year and week) and invoice lines. A price is then set from the rent specification, and
        // one product line is created per function.
        ArrayList<SQWearer> sqWearers = (ArrayList<SQWearer>) customerInvoiceGenerator.getInitialCollection(CustomerCollection.SQWEARERS);
        if (sqWearers == null || sqWearers.size() == 0)
            return;

        // The cost center processors are fetched from the application context on every call, not
        // held as fields.
        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);

        // Collects each wearer function once, in order of first appearance; rows without a
        // function are ignored.
        ArrayList<WearerFunction> wearerFunctions = new ArrayList<WearerFunction>();
        Iterator it = sqWearers.iterator();

        while (it.hasNext()) {
            SQWearer sqWearer = (SQWearer) it.next();
            if (sqWearer.getWearerFunction() != null && !wearerFunctions.contains(sqWearer.getWearerFunction()))
                wearerFunctions.add(sqWearer.getWearerFunction());
        }

        it = wearerFunctions.iterator();

        boolean nullPrice;
        Iterator itLines;

        while (it.hasNext()) {
            WearerFunction wf = (WearerFunction) it.next();

            ArrayList costCenterReportLines = new ArrayList();
            ArrayList costCenterInvoiceLines = new ArrayList();

            itLines = sqWearers.iterator();

            while (itLines.hasNext()) {
                SQWearer sqWearer = (SQWearer) itLines.next();
                // Rows are matched to the function by ID, not by equals.
                if (sqWearer.getWearerFunction() != null && sqWearer.getWearerFunction().getID() == wf.getID()) {
                    customerInvoiceGenerator.write_debugMessage(4, "WF=" + wf.getCode() + ", BILLQTY=" + sqWearer.getActiveWearersWithFunction() +
                            ", year=" + sqWearer.getStatusQuoHeader().getYear() + ", week=" + sqWearer.getStatusQuoHeader().getWeek());

                    // Rows with zero active wearers add nothing, so a function whose rows are all
                    // zero is skipped below.
                    if (sqWearer.getActiveWearersWithFunction() != 0) {

                        // Add cost center report line
                        ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, sqWearer.getDistributionPoint().getCostCenter(),
                                sqWearer.getStatusQuoHeader().getYear(), sqWearer.getStatusQuoHeader().getWeek(), sqWearer.getActiveWearersWithFunction());

                        // Add cost center invoice line
                        ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, sqWearer.getDistributionPoint().getCostCenter(), sqWearer.getActiveWearersWithFunction());
                    }
                }
            }

            if (costCenterReportLines == null || costCenterReportLines.size() == 0)
                continue;


            // Specifications other than 6 and 7 leave the price at 0.
            double price = 0;
            ArrayList stdInventoryLines = pdStandardInventory.getStdInventoryWFTotal(wf.getID());
            double productPrice;

            nullPrice = false;
            StringBuilder sbRemark = new StringBuilder("");
            // Specification 6 sums product price times put-in-use quantity over the function's
            // standard inventory. For example, a product at 2.0 with 3 in use and one at 1.5 with
            // 2 give 6.0 + 3.0 = 9.0.
            if ((invoiceHeader.getCustomer().getGarmentRentSpecification() == 6) && stdInventoryLines != null && stdInventoryLines.size() != 0) {
                itLines = stdInventoryLines.iterator();
                while (itLines.hasNext()) {
                    StandardInventory si = (StandardInventory) itLines.next();

                    productPrice = pdPrices.findCustomerProductPrice(invoiceHeader.getCustomer().getID(), si.getProduct().getID(), invoiceHeader.getEndDate());
                    customerInvoiceGenerator.write_debugMessage(5, "Product=" + si.getProduct().getCode() + ", productPrice=" + productPrice + ", putInUse=" + si.getPutInUse());
                    // -999.0 marks a product without a customer price; its code is collected for
                    // the remark instead of being added.
                    if (productPrice != -999.0)
                        price += (productPrice * si.getPutInUse());
                    else {
                        nullPrice = true;
                        // Codes are joined with commas and no leading comma, for example "A" and
                        // then "A,B".
                        if (sbRemark.toString().equals(""))
                            sbRemark.append(si.getProduct().getCode());
                        else
                            sbRemark.append(new StringBuilder(",").append(si.getProduct().getCode()).toString());

                    }
                }
            } else if (invoiceHeader.getCustomer().getGarmentRentSpecification() == 7) {
                IPOPrice poPrice = pdDefaultWearerPrice.getActualPrice(wf.getID(), invoiceHeader.getEndDate());
                // A missing default wearer price is marked with -999.
                price = (poPrice == null) ? -999d : poPrice.getPrice();
            }

            // need to round price here as this is base for further calculation on this
            price = ABSUtil.round(price, 6);
            // A single missing product price turns the whole function price into -999, even when
            // other products were priced.
            if (nullPrice)
                price = -999d;

            // Process cost center report
            double quantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2 /* this is number of decimals for quantity */, 1);
            double notRoundedAmount = 0d;

            // Process cost center invoice
            if (price != -999.0) {
                notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2 /* this is number for amount */, 1, 1.0);
            }

            // Create the invoice line product
            InvoiceLineProduct invLine = createProductInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(1),
                    invoiceHeader, null, null, null, wf.getCode(), wf.getDescription(), 3,
                    0, price, 0.0d, quantity, 0,
                    0, notRoundedAmount, session.getCurrentBusinessUnit().getID(), 0, null, null, 0, 0.0);
            // The remark lists the codes of the products without a price, so the -999 price can be
            // traced.
            if (nullPrice)
                invLine.setRemark(sbRemark.toString());

            // The cost center lines are attached to the product line so the per-cost-center split
            // travels with it.
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        }

    }

    /**
     * Prices one product list entry's fixed wearers per cost center and creates one line per
     * distinct price. The entry's current rent price and wash count are overwritten during the run
     * and keep the values of the last changes-per-week group.
     */
    public void createRENTInvoiceLinesFromFixedWearers(InvoiceHeader invoiceHeader, ArrayList datesToInvoice, ProductListPerCustomer plpc,
                                                       HashMap<Date, Double> allActiveRENTPricesPerDate) throws ServerArchipelException {
        if (datesToInvoice == null || datesToInvoice.size() == 0)
            return;

        // The type-2 discount of the entry is applied to every price line, or folded into the
        // price under the net-price setting.
        double discount = plpc.getCurrentDiscountValue(2);
        double price;

        ArrayList endWeekends = datesToInvoice;
        // For frequencies 115 and 112, or a monthly price frequency, only one week is invoiced:
        // the first date when a next period start exists, otherwise the last. For example, [w1,
        // w2, w3, w4] without a next period becomes [w4].
        if (invoiceHeader.getInvoiceFrequency().getID() == 115L || invoiceHeader.getInvoiceFrequency().getID() == 112L || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
            endWeekends = new ArrayList();
            if (invoiceHeader.getNextPeriodStartDate() != null)
                endWeekends.add(datesToInvoice.get(0));
            else endWeekends.add(datesToInvoice.get(datesToInvoice.size() - 1));
        }
        ArrayList costCenterReportLinesFromFixedWearers = pdPlpcFixedWearers.getFixedWearerstoInvoicePerCostCenter(plpc.getID(), endWeekends, invoiceHeader.getEndDate());
        if (costCenterReportLinesFromFixedWearers == null || costCenterReportLinesFromFixedWearers.size() == 0) {
            return;
        }

        // A contract coefficient of 0 is treated as 1.
        double coef = (invoiceHeader.getCustomer().getContractCoefficient() == 0) ? 1 : invoiceHeader.getCustomer().getContractCoefficient();

        Iterator itFixedWearers, itcw, itCostCenterReportLinesPerPrice;

        HashMap costCenterReportLinesPerPrice = new HashMap();
        HashMap costCenterInvoiceLinesPerPrice = new HashMap();

        CostCenterReport ccri;
        ArrayList costCenterReportLines;
        ArrayList costCenterInvoiceLines;

        int changesPerWeek;
        // Collects each distinct changes-per-week value once, so each price lookup runs once per
        // value.
        ArrayList acw = new ArrayList();

        itFixedWearers = costCenterReportLinesFromFixedWearers.iterator();
        while (itFixedWearers.hasNext()) {
            CostCenterReport cr = (CostCenterReport) itFixedWearers.next();
            Integer icw = cr.getChangesPerWeek();
            if (!acw.contains(icw))
                acw.add(icw);
        }
        itcw = acw.iterator();
        while (itcw.hasNext()) {
            changesPerWeek = (Integer) itcw.next();
            custInvGen.write_debugMessage(5, "ChangesPerWeek=" + changesPerWeek);
            // Sets the wash count and type-2 price on the entry, so getCurrentPriceValue below
            // returns the price for this changes-per-week value.
            plpc.setNumberWashesSpecialTreatment(changesPerWeek);
            plpc.setCurrentPrice(2, pdPrices.findChangesPerWeekPrice(2, changesPerWeek, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false));
            Iterator it = costCenterReportLinesFromFixedWearers.iterator();
            while (it.hasNext()) {
                ccri = (CostCenterReport) it.next();
                // The week start comes from the default Calendar's first day of week, so the
                // week's end date depends on the JVM locale.
                Calendar calendar = Calendar.getInstance();
                // last day of the week of this report line
                Date endOfWeek = ABSUtil.getDateLastDayOfWeek(ABSUtil.getDateFromYearWeekDayClear(ccri.getYear(), ccri.getWeek(), calendar.getFirstDayOfWeek()));
                // A report line is priced only when the entry is active at the end of its week and
                // the line matches the current changes-per-week value.
                if (plpc.isActive(endOfWeek) && ccri.getChangesPerWeek() == changesPerWeek) {
                    price = plpc.getCurrentPriceValue(2);
                    // For frequency 115 the weekly price is converted with a factor of 4.33. The
                    // coefficient is then 4.33 only when the coefficient-calculation setting is 1,
                    // and otherwise 1.
                    if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
                        price = transformInMonthlyPrice(price, invoiceHeader, 4.33, false, settingsAndModules.getCoefficientCalculationSS());
                        coef = (settingsAndModules.getCoefficientCalculationSS() == 1) ? 4.33 : 1;
                    } else if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
                        // For frequency 112 the conversion uses the rent price's own coefficient
                        // when the price is a CustomerRentPrice, and otherwise keeps the current
                        // coef. coef carries over between report lines, so all price groups below
                        // use the value left by the last priced line.
                        GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
                        if (rentPriceFromPLPC instanceof CustomerRentPrice)
                            coef = ((CustomerRentPrice) rentPriceFromPLPC).getCoefficient();
                        price = transformInMonthlyPrice(price, invoiceHeader, coef, false, settingsAndModules.getCoefficientCalculationSS());
                        coef = (settingsAndModules.getCoefficientCalculationSS() == 1) ? coef : 1;
                    }
                    // Both maps are keyed by price, so cost centers sharing a price end up in the
                    // same bucket and become one invoice line.
                    ccrp.insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, ccri.getCostCenter(), endOfWeek, ccri.getQuantity(), price, false, 0.0d);
                    ccil.insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, ccri.getCostCenter(), ccri.getQuantity(), price);
                }
            }
        }

        if (costCenterReportLinesPerPrice == null || costCenterReportLinesPerPrice.size() == 0)
            return;

        itCostCenterReportLinesPerPrice = costCenterReportLinesPerPrice.keySet().iterator();
        while (itCostCenterReportLinesPerPrice.hasNext()) {
            // One invoice line per distinct price.
            Double dPrice = (Double) itCostCenterReportLinesPerPrice.next();
            costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(dPrice);
            costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(dPrice);

            price = dPrice;
            double discount1 = discount;

            boolean isNETPRICEONINVOICE = settingsAndModules.isNETPRICEONINVOICE();
            // With net prices on the invoice, a known price has the discount folded in at the
            // customer currency's decimals, and the line's discount becomes 0.
            if (isNETPRICEONINVOICE && price != -999.0) {
                price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
                discount1 = 0;
            }

            // Process cost center report
            double quantity = ccrp.processCostCenterReport(costCenterReportLines, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2 /* this is number of decimals for quantity */, true, plpc.getFinishingMethod().getPriceFactor(), coef);

            double notRoundedAmount = 0d;
            // Process cost center invoice
            if (price != -999.0) {
                notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2 /* this is number for amount */, plpc.getFinishingMethod().getPriceFactor(), coef);
            }
            // The line carries the entry's product, size, finishing method, custom code and
            // description, billing and soil count methods, and its rent business unit.
            InvoiceLine invLine = createProductInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(1),
                    invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
                    plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                    price, discount1, quantity, 0, 0, notRoundedAmount,
                    plpc.getRentBusinessUnit().getID(), 0, "", plpc, 0, 0.0);

            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            // Only frequency 112 stores the coefficient on the line.
            if (invoiceHeader.getInvoiceFrequency().getID() == 112L)
                invLine.setContractCoefficient(coef);
            // Subtype 7 marks lines of an invoice that has a next period start date.
            if (invoiceHeader.getNextPeriodStartDate() != null)
                invLine.setInvoiceLineSubType(7L);
        }

        // Both maps are local and cleared once every price line has been built.
        costCenterReportLinesPerPrice.clear();
        costCenterInvoiceLinesPerPrice.clear();
    }


}
