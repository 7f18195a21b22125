/*
 * Builds the direct invoice for one customer at a route stop of a route control, as a Spring bean
 * that the parent invoice generator drives through the overridden hooks.
 * validateCustomerAndLogInfo decides whether the customer is processed at all, and
 * createInvoiceHeaderObject builds a one-day header for it. collect answers each named
 * per-customer collection (tickets, delivery notes, product lists, sales lines), and the other
 * methods read named collections through getInitialCollection. doGenerateInvoiceLines runs the
 * rent, wash, sales and weighing line generators and then records the collected source documents
 * as processed. saveInvoiceHeaderAndLines creates and splits the invoice, and
 * updateProcessedCustomerCollection marks those documents invoiced and adds the invoice amounts to
 * the route control totals.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.comparator.ComparatorPLPC;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;
import obvatia.bl.invgen.line.InvoiceLineSoilClean_Weighing;
import obvatia.bl.invgen.line.rent.InvoiceLineRentPeriodical;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.bl.invgen.line.wash.InvoiceLineWashGenerator;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.customer.IPDCustomerBudgetProtection;
import obvatia.dal.garment.IPDDeliveredQtyPerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the Spring container hand out a new instance on every lookup, so the
 * header, parameters and utility bean held in fields belong to a single generator run.
 */
@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorRouteControlEU extends CustomerInvoiceGeneratorRouteControlParent {

    // ----------------------------------REFERENCE TO Data access OBJECTS
    IPDCityCounty pdCityCounty;
    IPDStates pdStates;
    /**
     * Used only by initializeCustomerDetails, to load the customer's budget protection record when
     * the budget protection module and invoice line type 11 are both active.
     */
    IPDCustomerBudgetProtection pdCustomerBudgetProtection;
    IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    IPDUniqueItem pdUniqueItem;
    IPDUniqueItemNonPool pdUniqueItemNonPool;
    IPDNonUniqueItem pdNonUniqueItem;
    IPDDeliveredQtyPerInventory pdDeliveredQtyPerInventory;
    IPDWorkOrder pdWorkOrder;
    // -----------------------------------------------------------

    public static final String TAB = "\t";

    /**
     * Do generate invoice lines.
     * 
     * @param routeStop
     *            the route stop
     * @throws ServerArchipelException
     */
    @Override
    public void doGenerateInvoiceLines(RouteStop routeStop) throws ServerArchipelException {
        // delivery dates are only collected for direct delivery customers
        // that have invoice line type 2 or 5 defined

        if (invoiceHeader.getCustomer().isDirectInvDeliveries() && (isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(5))) {
            // The collected delivery notes are copied into a new list; the distinct dates and the
            // no-correction-ticket dates are both worked out from this copy.
            ArrayList<PackingNote> deliveryNotes = new ArrayList<PackingNote>(getInitialCollection(CustomerCollection.DELIVERYNOTE));
            // get the unique delivery date from delivery notes
            HashSet<Date> deliveryDates = getDistinctDeliveryDates(deliveryNotes);

            // The dates are stored on the shared invoice entities before any line generator below
            // is called, so they are already in place when the header's lines are generated.
            getInvoiceEntities().setDeliveryDates(deliveryDates);
            // set the delivery dates that have no correction tickets
            getInvoiceEntities().setDeliveryDatesNoCorrTickets(deliveryNotes, getSettingOrModule().getSsSpcChargePerDelNot());
        }

        // Periodical rent lines are generated only when the BDE module is installed and the
        // customer has direct invoice deliveries; the generator is switched to direct EU mode
        // first.
        if (getSettingOrModule().hasModule("BDE") && invoiceHeader.getCustomer().isDirectInvDeliveries()) {
            AbstractInvoiceLineRentGenerator rentGenerator = Main.getBean(InvoiceLineRentPeriodical.class);
            rentGenerator.setDirectEU(true);
            rentGenerator.doGeneratePeriodicalLines(invoiceHeader);
        }

        // Wash lines are generated for every customer that reaches this method, with no module or
        // customer check, in direct EU invoice mode.
        InvoiceLineWashGenerator washGenerator = Main.getBean(InvoiceLineWashGenerator.class);
        washGenerator.setDirectEUInvoiceRSC(true);
        washGenerator.doGenerateWashPeriodicalLines(invoiceHeader);

        // Sales lines come from a fresh generator bean working on the same invoice header, so its
        // lines are added next to the rent and wash lines.
        InvoiceLineSales salesGenerator = Main.getBean(InvoiceLineSales.class);
        salesGenerator.doGenerateDirectLinesEU(invoiceHeader);

        // The weighing generator runs twice, first with false and then with true, so both variants
        // of weighing lines land on the same header.
        InvoiceLineSoilClean_Weighing soilCleanWeighingGenerator = Main.getBean(InvoiceLineSoilClean_Weighing.class);
        soilCleanWeighingGenerator.doGeneratePeriodicalLines(invoiceHeader, false);
        soilCleanWeighingGenerator.doGeneratePeriodicalLines(invoiceHeader, true);

        // Warnings are written only after all generators have run, because they report the wearer
        // inventories still left in the collections at that point.
        showWINVWarnings(parameters, invoiceHeader.getInvoiceDate());
        // This must come last: the documents it records as processed are the ones that
        // updateInvoiceSourceDocuments later marks as invoiced.
        saveCustomerInitialCollectionIntoProcessedInvoiceEntities();
    }

    /**
     * Appends the delivery notes, soil tickets, clean tickets and sales history lines collected
     * for this customer to the processed lists of the shared invoice entities; nothing is
     * filtered, so every collected document is later marked invoiced.
     */
    private void saveCustomerInitialCollectionIntoProcessedInvoiceEntities() throws ServerArchipelException {
        ProcessedCustomerCollections processedInvoiceEntities = getInvoiceEntities().getProcessedInvoiceEntities();
        processedInvoiceEntities.getProcessedDeliveryNotes().addAll(getInitialCollection(CustomerCollection.DELIVERYNOTE));

        // the soil tickets and clean tickets collected for this customer are
        // added to the processed lists; in updateInvoiceSourceDocuments these
        // tickets are marked as invoiced
        processedInvoiceEntities.getProcessedSoilTickets().addAll(getInitialCollection(CustomerCollection.SOILTICKET));
        processedInvoiceEntities.getProcessedCleanTickets().addAll(getInitialCollection(CustomerCollection.CLEANTICKET));
        // The SALESHISTORYLINES case of collect returns a new empty list, so this step adds
        // whatever that collection holds at this point.
        processedInvoiceEntities.getSalesHistoryLines().addAll(getInitialCollection(CustomerCollection.SALESHISTORYLINES));
    }

    /**
     * Creates the invoice header object.
     * 
     * @param invoiceParametersForCustomerDTO
     *            the parameters
     * @param customer
     *            the customer
     * @param invoiceHeaderCreator
     *            the invoice header creator
     * @return the invoice header
     * @throws ServerArchipelException
     */
    @Override
    protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO, Customer customer, InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {

        // The header creator receives this generator, the customer, the parameters and the direct
        // invoice frequency from the shared entities; the fields set below override or complete
        // its result.
        InvoiceHeader invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer, invoiceParametersForCustomerDTO, getInvoiceEntities().getDirectInvoiceFrequency());

        // Start and end date are both the global invoice date, so a direct invoice always covers a
        // single day, and its invoice type is set to 1.
        invoiceHeader.setEndDate(getGlobalParam().getInvoiceDate());
        invoiceHeader.setInvoiceType(1);
        invoiceHeader.setStartDate(getGlobalParam().getInvoiceDate());
        // Route control, stop and route stop are copied from the parameters;
        // updateInvoiceSourceDocuments later adds the invoice totals to that same route control.
        invoiceHeader.setRouteControl(invoiceParametersForCustomerDTO.getRouteControl());
        invoiceHeader.setStop(invoiceParametersForCustomerDTO.getStop());
        invoiceHeader.setRouteStop(invoiceParametersForCustomerDTO.getRouteStop());
        // The status is looked up by the key "2" in the invoice status map of the shared entities.
        invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("2"));
        invoiceHeader.setInvoiceBusinessUnit(invoiceParametersForCustomerDTO.getInvoiceBU());

        // When the customer has one or more cost centers, the first in the collected list goes on
        // the header; a null or empty list leaves the header's cost center as the creator set it.
        ArrayList<CostCenter> costCenters = getInitialCollection(CustomerCollection.COSTCENTERS);
        if (costCenters != null && costCenters.size() != 0) {
            // the first cost center of the customer is used on the invoice header
            invoiceHeader.setCostCenter(costCenters.get(0));
        }

        // The utility bean is fetched lazily once and then kept in the field for later calls on
        // this instance.
        if (utilityBean == null) {// init the utilityBean if it is null
            utilityBean = Main.getBean(CustomerInvoice_UtillityBean.class);
        }

        // for garments set the Garment Rent Stop on the invoice header
        utilityBean.setGarmentRentStop(invoiceHeader, getInvoiceEntities(), parentInvoiceGenerator);
        // Billing info must be loaded onto the debtor before it is read on the next line;
        // otherwise the debtor may still carry no billing info.
        loadCustomerBillingInfo(invoiceHeader);
        CustomerBillingInfo billingInfo = invoiceHeader.getDebtor().getCustomerBillingInfo();

        // Statement settings are checked with the billing info that was just loaded.
        checkStatementSettings(customer, invoiceHeader, billingInfo);
        utilityBean.defineSkipVariables(invoiceParametersForCustomerDTO, getInvoiceEntities(), getSettingOrModule(), invoiceHeader.getInvoiceDate());
        try {
            // The unprocessed-notes check spans from the minimum ABS date up to the invoice date,
            // so every earlier date is included; an IOException from it is printed and the header
            // is still returned.
            checkNotProcessedNotes(invoiceHeader.getCustomer(), invoiceHeader.getInvoiceBusinessUnit(), ABSUtil.getABSMinDate(), invoiceHeader.getInvoiceDate(), true, false, true, true);
        } catch (IOException e) {

            e.printStackTrace();
        }

        return invoiceHeader;
    }

    /**
     * Validate customer and log info.
     * 
     * @param routeStop
     *            the route stop
     * @param customer
     *            the customer
     * @param invoiceDate
     *            the invoice date
     * @return true, if successful
     * @throws ServerArchipelException
     */
    @Override
    protected boolean validateCustomerAndLogInfo(RouteStop routeStop, Customer customer, Date invoiceDate) throws ServerArchipelException {
        // empty lists that contain info for each customer
        actionsAfterSwitchingCustomer(customer);

        // Per-customer state is cleared before anything is logged, and the visit check runs before
        // any details are loaded, so a skipped customer costs no further database reads.
        logCustomerInformation(customer);

        // Returning false tells the caller not to invoice this customer for this route stop.
        if (!isCustomerVisitedOrHasMovedStops(routeStop, customer, invoiceDate))
            return false;

        // Delivery days, surcharge pricing and budget protection are loaded only for customers
        // that passed the visit check.
        initializeCustomerDetails(customer);

        return true;
    }

    @Override
    protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
        // no credit loss invoice header is created here

    }

    /**
     * Sets the direct flag on the parameters, then lets InvoiceHeaderAndLinesCreator build and
     * possibly split the invoice; an empty result means no invoice was made for this customer.
     */
    @Override
    protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
        InvoiceHeaderAndLinesCreator ihc = Main.getBean(InvoiceHeaderAndLinesCreator.class);
        // The direct flag must be set before createAndSplitInvoice, since the same parameter
        // object is passed to it.
        getParam().setDirect(true);
        ArrayList<InvoiceHeader> generatedInvoices = ihc.createAndSplitInvoice(this, getParam(), invoiceHeader, false);

        if (generatedInvoices.isEmpty()) {

            // The not-invoiced log line has the form number;name;last invoice date and is written
            // at level 3; the parent generator's counter of not-invoiced customers is increased as
            // well.
            addToLog(getParentInvoiceGenerator().logNotInvoicedCustomers, (invoiceHeader.getCustomer().getNumber()) + ";" + invoiceHeader.getCustomer().getName() + ";"
                    + pdCustomer.getLastInvoiceDate(invoiceHeader.getCustomer().getID()), 3);

            getParentInvoiceGenerator().incrementNoOfNotInvoicedCustomers();
            return null;
        } else {
            write_processLOG("\t\tCreate invoice " + invoiceHeader.getInvoiceNumber());
            // The header's invoice number is turned into a Long and added to the proxy list.
            addObjectToProxyPL(Long.valueOf(invoiceHeader.getInvoiceNumber()));
            // When the creator split the invoice into several, only the first generated invoice is
            // returned to the caller.
            return generatedInvoices.get(0);
        }

    }

    /**
     * Show wearer inventory warnings.
     * 
     * @param param
     *            the parameters
     * @param invoiceDate
     *            the invoice date
     * @throws ServerArchipelException
     */
    private void showWINVWarnings(InvoiceParametersForCustomerDTO param, java.util.Date invoiceDate) throws ServerArchipelException {
        // Works in three passes: any current wearer inventory left in the collection is reported
        // as not charged; old inventory lines are then reported as inactive and removed; whatever
        // old lines remain are reported as active with replaced items.
        ArrayList<WearerInventory> wearerInventories = getInitialCollection(CustomerCollection.WEARERINVENTORIES);
        ArrayList<WearerInventory> oldWInvLines = getInitialCollection(CustomerCollection.OLD_WEARERINV);

        // Current wearer inventories still in this collection after line generation are reported
        // one by one under a single warning header.
        if (wearerInventories != null && wearerInventories.size() != 0) {

            write_warningLOG("\t\t WARNING No lease charged for wearer inventories, please check if OK");
            for (Iterator<?> iterator = wearerInventories.iterator(); iterator.hasNext();) {
                WearerInventory wInv = (WearerInventory) iterator.next();
                // The inventory is loaded from the lists before its wearer, product, size
                // definition and finishing method are read for the message.
                loadWearerInvntoryFromLists(wInv);

                write_warningLOG("\t\t\tWearer: " + wInv.getWearerEmployment().getWearer().getWearerNumber() + ", Employment Seq: " + wInv.getWearerEmployment().getSequenceNumber() + ", Product: " + wInv.getProduct().getCode() + ", Size Definition: "
                        + wInv.getSizeDefinition().getCode() + ", Finishing Method: " + wInv.getFinishingMethod().getCode());

            }
        }

        if (oldWInvLines != null && oldWInvLines.size() != 0) {
            boolean inactiveWIMessageGiven = false;

            // This pass removes each reported line from the old inventory list, so the third pass
            // sees only the lines this pass skipped.
            for (Iterator<?> iterator = oldWInvLines.iterator(); iterator.hasNext();) {
                WearerInventory wInv = (WearerInventory) iterator.next();

                // A line is skipped, and kept for the third pass, only when compareSQLDates is
                // positive both for the inventory's inactive date and for the wearer's inactive
                // date against the invoice date.
                if (ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceDate) > 0 && ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceDate) > 0) {
                    continue;
                }
                loadWearerInvntoryFromLists(wInv);
                // The flag makes the heading appear once, before the first reported line, and not
                // at all when every line is skipped.
                if (!inactiveWIMessageGiven) {
                    write_warningLOG("\t\tWARNING Wearer inventories (inactive) not found in product catalog:");
                    inactiveWIMessageGiven = true;
                }

                write_warningLOG("\t\t\tWearer: " + wInv.getWearerEmployment().getWearer().getWearerNumber() + ", Employment Seq: " + wInv.getWearerEmployment().getSequenceNumber() + ", Product: " + wInv.getProduct().getCode() + ", Size Definition: "
                        + wInv.getSizeDefinition().getCode() + ", Finishing Method: " + wInv.getFinishingMethod().getCode());

                // Removing through the iterator keeps the loop valid while it shrinks the list it
                // is walking.
                iterator.remove();
            }
        }

        // Only the lines skipped in the previous pass are left here; each is reported with its
        // replaced item count from getCircInventory.
        if (oldWInvLines != null && oldWInvLines.size() != 0) {
            boolean activeWIForReplacedItemsMessageGiven = false;

            for (Iterator<?> iterator = oldWInvLines.iterator(); iterator.hasNext();) {
                WearerInventory wInv = (WearerInventory) iterator.next();
                loadWearerInvntoryFromLists(wInv);
                if (!activeWIForReplacedItemsMessageGiven) {
                    write_warningLOG("\t\tWARNING Wearer inventories (active) not found in product catalog and have replaced items: ");
                    activeWIForReplacedItemsMessageGiven = true;
                }
                write_warningLOG("\t\t\tWearer: " + wInv.getWearerEmployment().getWearer().getWearerNumber() + ", Employment Seq: " + wInv.getWearerEmployment().getSequenceNumber() + ", Product: " + wInv.getProduct().getCode() + ", Size Definition: "
                        + wInv.getSizeDefinition().getCode() + ", Finishing Method: " + wInv.getFinishingMethod().getCode() + ", no of replaced items: " + wInv.getCircInventory());

            }

        }

    }

    /**
     * Check statement settings.
     * 
     * @param customer
     *            the customer
     * @param invoiceHeader
     *            the invoice header
     * @param billingInfo
     *            the billing info
     * @return the customer id the statement is delivered to, or -1
     * @throws ServerArchipelException
     */
    private long checkStatementSettings(Customer customer, InvoiceHeader invoiceHeader, CustomerBillingInfo billingInfo) throws ServerArchipelException {

        // Starts at -1, the value that means no statement customer. Only with invoice line type
        // 33, send statement equal to 1 and no e-mail statement is the last statement date looked
        // up.
        long delToCustomerID = -1;
        boolean checkStatementSettings = isInvoiceLineTypeDefined(33) && billingInfo.getSendStatement() == 1 && !billingInfo.isSendStatementByEMail();
        if (checkStatementSettings) {

            // A customer with no earlier statement date keeps -1.
            Date lastStatementDate = pdInvoiceHeader.getLastCustomerStatementDate(customer.getID());
            if (lastStatementDate == null) {
                // no previous statement for this customer
            } else {
                // With an earlier statement, the header's customer ID is returned when statements
                // are per customer, else -1; for example customer ID 42 with per-customer
                // statements gives 42.
                delToCustomerID = (billingInfo.isStatementPerCustomer() ? (invoiceHeader.getCustomer().getID()) : -1);
            }
        }
        return delToCustomerID;
    }

    /**
     * Load customer billing info.
     * 
     * @param invoiceHeader
     *            the invoice header
     * @throws ServerArchipelException
     */
    private void loadCustomerBillingInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Existing billing info on the debtor is kept; only when it is null is a new object built
        // for the debtor's ID and filled from the data layer.
        CustomerBillingInfo billingInfo = invoiceHeader.getDebtor().getCustomerBillingInfo();

        if (billingInfo == null) {

            billingInfo = new CustomerBillingInfo(invoiceHeader.getDebtor().getID());
            pdCustomerBillingInfo.loadInfo(billingInfo);

        }
        // The debtor always ends up holding billing info, either the object it already had or the
        // freshly loaded one.
        invoiceHeader.getDebtor().setCustomerBillingInfo(billingInfo);
    }

    /**
     * Load the customer information details.
     * 
     * @param customer
     *            the customer
     * @throws ServerArchipelException
     */
    private void initializeCustomerDetails(Customer customer) throws ServerArchipelException {
        // Delivery days are read with type 2 for garments and type 1 for linen, and each list is
        // stored on the customer.
        customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2));
        customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 1));
        customer.setUseProdSizeSurchargePricing(pdCustomer.getUseProdSizeSurchargePricing(customer.getID()));

        parentInvoiceGenerator.writeDebugMessage(6, "Customer GARMENT DELIVERY DAYS=" + customer.getGarmentDeliveryDays());
        parentInvoiceGenerator.writeDebugMessage(6, "Customer LINNEN DELIVERY DAYS=" + customer.getLinenDeliveryDays());

        // Budget protection details are loaded only when line type 11 is defined, the module is on
        // and the customer already has a budget protection object to fill.
        if (isInvoiceLineTypeDefined(11) && getSettingOrModule().isModuleBudgetProtection() && customer.getCustomerBudgetProtection() != null) {
            pdCustomerBudgetProtection.loadInfo(customer.getCustomerBudgetProtection());
        }

    }

    /**
     * Logs the route stop and customer, then asks DeliverySchemeProcedures whether the customer
     * was visited or moved stops on the invoice date.
     */
    private boolean isCustomerVisitedOrHasMovedStops(RouteStop routeStop, Customer customer, Date invoiceDate) {
        parentInvoiceGenerator.writeProcessLOG("Process Route Stop " + routeStop.getStopNumber() + ", Customer " + customer.getNumber());
        parentInvoiceGenerator.writeDebugMessage(2, "Garment Rent Specification: " + customer.getGarmentRentSpecification());

        try {
            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
            // True means the customer is invoiced; false is logged as not visited on this date.
            if (deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(invoiceDate, customer.getID(), true, false)) {
                return true;
            }
            parentInvoiceGenerator.writeProcessLOG("\t\tCustomer " + customer.getNumber() + ": " + "Customer is not visited on this date");
            return false;

        } catch (Exception ex) {
            // Any exception is reduced to a logged message and a false result, so a failing check
            // skips this customer instead of stopping the run.
            parentInvoiceGenerator.writeProcessLOG("\t\t" + ex.getMessage());
            return false;
        }

    }

    @Override
    protected List<?> collect(CustomerCollection name) throws ServerArchipelException {
        // Customer, invoice BU and invoice date are read from the parameters and the global
        // parameters at the time each collection is requested.
        InvoiceParametersForCustomerDTO param = getParam();
        Customer customer = param.getCustomer();
        Date invoiceDate = getGlobalParam().getInvoiceDate();
        BusinessUnit invoiceBU = param.getInvoiceBU();

        switch (name) {
        case COSTCENTERS:
            return pdCostCenter.getInfoCollection(customer.getID());

        case SOILTICKET:
            // Soil tickets are searched in the session's current business unit and then narrowed
            // to the invoice BU of the parameters; clean tickets do the same with the soil flag
            // false.
            ArrayList<WeighingTicket> array = findWeighingTicketsToInvoiceDirectEU(customer, true, invoiceDate, session.getCurrentBusinessUnit(), true);

            return filterSoilTicketsOnInvoiceBU(array, invoiceBU);
        case CLEANTICKET:
            array = findWeighingTicketsToInvoiceDirectEU(customer, false, invoiceDate, session.getCurrentBusinessUnit(), true);
            return filterSoilTicketsOnInvoiceBU(array, invoiceBU);


        case PLPC:
            // The product list per customer is loaded only for direct-delivery customers or when
            // line type 1, 2 or 5 is defined; otherwise the collection is null.
            if (customer.isDirectInvDeliveries() || isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(5) || isInvoiceLineTypeDefined(1)) {
                ArrayList<ProductListPerCustomer> plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceDate, getInvoiceEntities().getPlantLanguage().getID());
                // The lines are sorted with ComparatorPLPC before they are handed out.
                Collections.sort(plpcLines, new ComparatorPLPC());
                return plpcLines;
            } else
                return null;
        // Delivery notes depend on the PLPC collection, which is requested first and copied into a
        // new list for preparing the note lines.
        case DELIVERYNOTE:
            ArrayList<ProductListPerCustomer> plpcLines = new ArrayList<>();
            CustomerInvoice_UtillityBean utility = Main.getBean(CustomerInvoice_UtillityBean.class);

            plpcLines.addAll(getInitialCollection(CustomerCollection.PLPC));
            RouteControl routeControl = param.getRouteControl();
            ArrayList<PackingNote> deliveryNotes = findDeliveryNotesToInvoiceDirectEU(customer, routeControl, invoiceDate, session.getCurrentBusinessUnit());
            // The logged count is taken before the invoice BU filter, so it can exceed the number
            // of notes returned.
            write_debugMessage(1, "Number of Delivery Notes=" + deliveryNotes.size());
            // The note lines are prepared for every note found, including those later dropped by
            // the business unit filter.
            utility.prepareDeliveryNoteLines(this, plpcLines, deliveryNotes, true);
            deliveryNotes = filterDeliveryNoteOnInvoiceBU(deliveryNotes, invoiceBU);
            return deliveryNotes;

        case WEIGHINGCATEGORYPERCUSTOMER:
            return pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, invoiceDate);

        case SALES_CREDIT_NOTELINES:
            // Emblems on sales notes are passed on as a boolean that is true only when the setting
            // equals 1.
            int settingEmblemsOnSalesNote = getSettingOrModule().getSettingEmblemsOnSalesNote();
            Route route = param.getRoute();
            // With the trade module, sales order lines are collected; without it, sales credit
            // note lines. Both use the parameters' route ID and are narrowed to the invoice BU.
            if (getSettingOrModule().isModuleTrade()) {
                ArrayList<WorkOrderLine> arraySo = pdWorkOrderLine.getLinesToInvoiceForSalesOrder(session.getCurrentBusinessUnit(), customer,
                        route.getID(), settingEmblemsOnSalesNote == 1, null, null, null);
                return filterWorkOrderLineOnInvoiceBU(arraySo, invoiceBU);
            } else {
                ArrayList<WorkOrderLine> arraySalesOrders = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(session.getCurrentBusinessUnit(), customer, route.getID(), false, settingEmblemsOnSalesNote == 1);
                return filterWorkOrderLineOnInvoiceBU(arraySalesOrders, invoiceBU);
            }
        case SALESHISTORYLINES:
            return new ArrayList<>();
        }

        // Any other collection name yields null.
        return null;
    }

    /**
     * Keeps, in their original order, the notes whose invoice BU ID equals the given BU's ID; for
     * BU 3 and notes with BUs 3, 5 and 3, two notes remain.
     */
    private ArrayList<PackingNote> filterDeliveryNoteOnInvoiceBU(ArrayList<PackingNote> array, BusinessUnit bu) {
        ArrayList<PackingNote> collectionForInvoiceBU = new ArrayList<PackingNote>();

        for (PackingNote pn : array) {
            if (pn.getInvoiceBU().getID() == bu.getID()) {
                collectionForInvoiceBU.add(pn);
            }
        }

        return collectionForInvoiceBU;
    }

    /**
     * Same ID match as for delivery notes, applied to weighing tickets; used for both soil and
     * clean tickets.
     */
    private ArrayList<WeighingTicket> filterSoilTicketsOnInvoiceBU(ArrayList<WeighingTicket> array, BusinessUnit bu) {
        ArrayList<WeighingTicket> collectionForInvoiceBU = new ArrayList<WeighingTicket>();

        for (WeighingTicket wt : array) {
            if (wt.getInvoiceBU().getID() == bu.getID()) {
                collectionForInvoiceBU.add(wt);
            }
        }

        return collectionForInvoiceBU;
    }

    /**
     * Work order lines are matched through their work order's invoice business unit, not through
     * the line itself.
     */
    private ArrayList<WorkOrderLine> filterWorkOrderLineOnInvoiceBU(ArrayList<WorkOrderLine> array, BusinessUnit bu) {
        ArrayList<WorkOrderLine> collectionForInvoiceBU = new ArrayList<WorkOrderLine>();

        for (WorkOrderLine wol : array) {
            if (wol.getWorkOrder().getInvoiceBusinessUnit().getID() == bu.getID()) {
                collectionForInvoiceBU.add(wol);
            }
        }

        return collectionForInvoiceBU;
    }

    /**
     * Clear the per-customer information after switching to another customer.
     * 
     * @param customer
     *            the customer
     * @throws ServerArchipelException
     */
    protected void actionsAfterSwitchingCustomer(Customer customer) throws ServerArchipelException {

        // Delegates to emptyBasicInfoListsPerCustomer, so nothing is actually cleared.
        emptyBasicInfoListsPerCustomer();
    }

    /**
     * Empty the per-customer lists; there is currently nothing to clear.
     */
    private void emptyBasicInfoListsPerCustomer() {

    }

    /**
     * Log customer information.
     * 
     * @param customer
     *            the customer
     * @throws ServerArchipelException
     */
    private void logCustomerInformation(Customer customer) throws ServerArchipelException {
        // Nothing is written at debug level 0; at any other level the whole customer summary goes
        // out as one message at that level.
        try {
            if (getSettingOrModule().getDEBUG_LEVEL() == 0)
                return;
            // A customer without locker management prints the NULL text instead of the charge
            // rent, fixed number bank and charge service values.
            parentInvoiceGenerator.writeDebugMessage(getSettingOrModule().getDEBUG_LEVEL(),
                    "Customer information: " + "DateActive =" + customer.getDateActive() + ";" + "DateInactive = " + customer.getDateInactive() + ";\n" + "                    SPLITINVOICES = " + customer.getSplitInvoices() + ";\n"
                            + "                    INVOICEADDRESS = " + customer.getInvoiceAddress() + ";\n" + "                    InvoiceFrequency = " + customer.getInvoiceFrequency().getID() + ";\n" + "                    Extraname1 = " + customer.getExtraname1() + ";Extraname2 = "
                            + customer.getExtraname2() + ";\n" + "                    GarmentRentSpecification = " + customer.getGarmentRentSpecification() + ";\n" + "                    Currency:CODE = " + customer.getCurrency().getCode() + ";Decimals = "
                            + customer.getCurrency().getDecimals() + ";InvAmtDecimals = " + customer.getCurrency().getInvoiceAmountDecimals() + ";\n" + "                    LanguageID = " + customer.getLanguage().getID() + ";\n"
                            + "                    RentPeriod = " + customer.getRentPeriod() + ";\n" + "                    EmblemSpecification = " + customer.getEmblemSpecification() + ";\n" + "                    InsurancePriceType = "
                            + customer.getInsurancePriceType() + ";\n" + "                    GarmentInsurance = " + customer.getGarmentInsurance() + ";\n" + "                    States=" + customer.getStates() + ";" + "CityTaxAuthority = "
                            + customer.getCityTaxAuthority() + ";" + "CountyTaxAuthority = " + customer.getCountyTaxAuthority() + ";\n" + "                    MinimumInvoiceAmount = " + customer.getMinimumInvoiceAmount() + ";\n"
                            + "                    DirectInvDeliveries = " + customer.isDirectInvDeliveries() + (customer.getCustomerLockerManagement() != null ? "\n                    CustomerLockerManagement: ChargeRent =" + customer.getCustomerLockerManagement().getChargeRent() + ";FixedNumberBank ="
                                    + customer.getCustomerLockerManagement().getFixedNumberBank() + ";ChargeService =" + customer.getCustomerLockerManagement().getChargeService() : "\n                    CustomerLockerManagement = NULL "));

        } catch (Exception ex) {
            // Any exception while building or writing the message, for instance from a missing
            // currency or language, is only logged, so the invoice run carries on.
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
        }
    }

    @Override
    protected void resetInvoiceEntities() {
        // Clears the shared invoice entities for the current customer.
        getInvoiceEntities().resetInvoiceEntitiesForCustomer();

    }

    @Override
    protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {
        // Sample invoices get a sample number and use their primary key as invoice number, and
        // their source documents are not marked invoiced; real invoices update their source
        // documents and route control.
        if (parameters.isSampleInvoice()) {
            pdInvoiceHeader.updateSampleInvoiceNumber(invoiceHeader);
            invoiceHeader.setInvoiceNumber(invoiceHeader.getID());// on sample invoices the invoiceNo is equal to
                                                                  // invoices primary key
        } else {
            updateInvoiceSourceDocuments(processedInvoiceEntities, invoiceHeader, getInvoiceEntities(), parameters.getRouteControl());
        }

    }

    @SuppressWarnings("deprecation")
    private void updateInvoiceSourceDocuments(ProcessedCustomerCollections processedInvoiceEntities, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, RouteControl routeControl) throws ServerArchipelException {

        // Each processed delivery note, soil ticket, clean ticket and sales history line is linked
        // to this invoice header as invoiced.
        pdPackingNote.setDeliveryNotesToInvoiced(processedInvoiceEntities.getProcessedDeliveryNotes(), invoiceHeader);
        pdWeighingTicket.setWeighingTicketsToInvoiced(processedInvoiceEntities.getProcessedSoilTickets(), invoiceHeader);
        pdWeighingTicket.setWeighingTicketsToInvoiced(processedInvoiceEntities.getProcessedCleanTickets(), invoiceHeader);
        pdGarmentSalesHistory.setLinesToInvoiced(processedInvoiceEntities.getSalesHistoryLines(), invoiceHeader);

        // The swing suit set charged flag of the processed wearer inventories is updated with the
        // short values 1 and 2.
        pdWearerInventory.updateSwingSuitSetCharged(processedInvoiceEntities.getProcessedWearerInventories(), (short) 1, (short) 2);

        pdWearerInventory.updateReplStillToBeCharged(processedInvoiceEntities.getProcessedWearerInventories());

        // The route control's invoice generation status is set to 2 before the totals are added.
        routeControl.setInvoicesGenStatus(2);

        // Payment method 1 adds to the COD totals and 2 to the charge totals; any other method
        // leaves the totals unchanged. The pre-billed amount goes into both the pre-billed and the
        // pay-this totals, for example COD pre-billed 250 plus 100 gives 350.
        if (invoiceHeader.getCustomer().getPaymentMethod() == 1) {
            routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled() + invoiceHeader.getPreBilledAmount());
            routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt() + invoiceHeader.getPreBilledAmount());
            routeControl.setTotalCodPlusAdj(routeControl.getTotalCodPlusAdj() + invoiceHeader.getTotalPlusAdjustment());
            routeControl.setTotalCodMinusAdj(routeControl.getTotalCodMinusAdj() + invoiceHeader.getTotalMinusAdjustment());
        }

        if (invoiceHeader.getCustomer().getPaymentMethod() == 2) {
            routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled() + invoiceHeader.getPreBilledAmount());
            routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt() + invoiceHeader.getPreBilledAmount());
            routeControl.setTotalChargePlusAdj(routeControl.getTotalChargePlusAdj() + invoiceHeader.getTotalPlusAdjustment());
            routeControl.setTotalChargeMinusAdj(routeControl.getTotalChargeMinusAdj() + invoiceHeader.getTotalMinusAdjustment());
        }

        // Only with both the customer audit reports module and US delivery days are the customer's
        // type 1 delivery days loaded and compared with the invoice date's weekday.
        if (getSettingOrModule().isModuleCUSTOMERAUDITREPORTS()) {
            if (getSettingOrModule().isDeliveryDaysUS()) {
                ArrayList<?> deliveryDays = pdCustomer.loadDeliveryDays(invoiceHeader.getCustomer().getID(), 1);
                int day = ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate());
                if (deliveryDays != null && deliveryDays.size() > 0) {
                    for (Iterator<?> iterator = deliveryDays.iterator(); iterator.hasNext();) {
                        DeliveryDay dd = (DeliveryDay) iterator.next();
                        // The customer and wearer changes are updated once for each matching
                        // delivery day of type 'B' on the invoice weekday, so several matching
                        // days repeat the update.
                        if (dd.getDeliveryType() == 'B' && dd.getDayNumber() == day) {
                            pdInvoiceHeader.updateChanges_Customer_Wearer(invoiceHeader.getID(), invoiceHeader.getCustomer().getID());
                        }
                    }

                }
            }
        }
    }

    /**
     * Find weighing tickets to invoice.
     * 
     * @param customer
     *            the customer
     * @param soil
     *            true for soil tickets, false for clean tickets
     * @param invoiceDate
     *            the invoice date
     * @param invoiceBU
     *            the invoice BU
     * @param isDIRECTinvoiceGeneration
     *            whether this is a direct invoice generation
     * @return the array list
     */
    protected ArrayList<WeighingTicket> findWeighingTicketsToInvoiceDirectEU(Customer customer, boolean soil, Date invoiceDate, BusinessUnit invoiceBU, boolean isDIRECTinvoiceGeneration) throws ServerArchipelException {

        // The ticket status is looked up by the key "30" in the weighing ticket status map of the
        // shared entities.
        Status statusWTicket = getInvoiceEntities().getStatusWeighingTicket().get("30");

        ArrayList<WeighingTicket> tickets = pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWTicket.getID(), soil, invoiceBU.getID(), invoiceDate, isDIRECTinvoiceGeneration);
        // Filling the ticket lines requests the weighing category per customer collection, so that
        // collection is built before either ticket collection can be used.
        pdWeighingTicketLine.fillLinesToInvoice(tickets, null, getInitialCollection(CustomerCollection.WEIGHINGCATEGORYPERCUSTOMER));

        return tickets;
    }

    /**
     * Find the not invoiced delivery notes and correction tickets to invoice and fill their lines.
     * 
     * @param customer
     *            the customer
     * @param routeControl
     *            the route control
     * @param invoiceDate
     *            the invoice date
     * @param invoiceBU
     *            the invoice BU
     * @return the array list
     */
    protected ArrayList findDeliveryNotesToInvoiceDirectEU(Customer customer, RouteControl routeControl, Date invoiceDate, BusinessUnit invoiceBU) throws ServerArchipelException {
        // Delivery notes for this route control are searched with a single-status list holding the
        // printed delivery note status.
        ArrayList statuses = new ArrayList();
        Status statusDelNotePrinted = getInvoiceEntities().getStatusPackingNote().get("30");

        statuses.add(statusDelNotePrinted);

        // extract the not invoiced delivery notes for this route control
        ArrayList deliveryNotes = pdPackingNote.getNotInvoicedNotes(customer.getID(), statuses, invoiceBU.getID(), routeControl.getID(), invoiceDate, false, false, true, true);

        // collect correction tickets
        ArrayList correctionTickets = pdPackingNote.getNotInvoicedNotes(customer.getID(), statusDelNotePrinted.getID(), invoiceBU.getID(), invoiceDate, 3, false);

        // When the delivery note query gives null, the correction tickets become the whole result;
        // otherwise they are appended after the delivery notes.
        if (deliveryNotes == null) {
            deliveryNotes = correctionTickets;
        } else
            deliveryNotes.addAll(correctionTickets);

        // Note lines are filled only when invoice line type 2 or 5 is defined, the same types that
        // enable delivery date collection.
        if (isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(5)) {
            pdPackingNoteLine.fillLinesToInvoice(deliveryNotes);
        }

        return deliveryNotes;
    }

    /**
     * Orders wearer inventories by their replacement still-to-be-charged value: "Y" first, then
     * "N", then null; two entries with the same of these values compare equal.
     */
    protected static class WearerInventoryComparator implements Comparator<Object>, Serializable {

        @Override
        public int compare(Object o1, Object o2) {

            WearerInventory wi1 = (WearerInventory) o1;
            WearerInventory wi2 = (WearerInventory) o2;

            if ("Y".equals(wi1.getReplStillToBeCharged()) && !"Y".equals(wi2.getReplStillToBeCharged())) {
                return -1;
            }
            if ("N".equals(wi1.getReplStillToBeCharged()) && wi2.getReplStillToBeCharged() == null) {
                return -1;
            }
            if (wi1.getReplStillToBeCharged() == null && wi2.getReplStillToBeCharged() != null) {
                return 1;
            }

            if ("N".equals(wi1.getReplStillToBeCharged()) && "Y".equals(wi2.getReplStillToBeCharged())) {
                return 1;
            }

            return 0;
        }

    }
}
