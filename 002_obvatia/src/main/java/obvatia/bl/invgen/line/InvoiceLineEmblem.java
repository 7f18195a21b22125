/*
 * Builds the invoice lines of line type 12 for one customer invoice: preparation charges on issue
 * histories, emblem charges on emblem histories, restocking fees on out-of-circulation histories
 * and charges for printed labels. There are two entry points. doGenerateDirectLines prices
 * histories per wearer employment and per business unit and appends lines straight to the header.
 * doGeneratePeriodicalLines runs an emblem pass, a restocking pass and a label pass, each routing
 * quantities and amounts through cost-center report, cost-center invoice and activity lists before
 * setAllRelatedInfo. Every pass writes prices, amounts and statuses onto the source objects and
 * then hands the whole collection to the processed invoice entities.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.dal.customer.IPDCustomerLabelLayoutPrice;
import obvatia.dal.customer.IPDCustomerPrepCharge;
import obvatia.dal.customer.IPDCustomerRestockingFeePrice;
import obvatia.dal.garment.IPDLabelLayoutPrice;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean lookup a new instance. That matters because
 * doGenerateDirectLines keeps the loaded histories in the emblemHistories and issueHistories
 * fields while its helpers run.
 */
@Service
@Scope("prototype")
public class InvoiceLineEmblem extends AbstractInvoiceLineGenerator {
    /**
     * Filled by getDataToInvoice from the customer's EMBLEMHISTORY collection and read only by the
     * direct path. It is a raw list whose elements are cast to EmblemHistory, and it stays null
     * when the collection is absent.
     */
    ArrayList emblemHistories = null;
    /**
     * Filled from the ISSUEHISTORY collection. setWearerEmployments reads this field directly
     * instead of taking it as an argument, so getDataToInvoice must have run first.
     */
    ArrayList issueHistories = null;

    /**
     * Prep-charge price source, queried per customer, header end date and reason code ID (-1
     * without a reason code) by findPrice and createInvoiceLineforIssueHistory.
     */
    private IPDCustomerPrepCharge pdCustomerPrepCharge;
    /**
     * Customer-specific label price, queried with label type 1 for the code layout and 2 for the
     * name layout at the header's end date.
     */
    private IPDCustomerLabelLayoutPrice pdCustomerLabelLayoutPrice;
    /**
     * Default price of a label layout, used when the customer has no own price or no layout of the
     * label's type.
     */
    private IPDLabelLayoutPrice pdLabelLayoutPrice;
    /**
     * Customer restocking fee, read once per restocking pass at the header's end date.
     */
    private IPDCustomerRestockingFeePrice pdCustomerRestockingFeePrice;

    /**
     * With two constructors and neither marked for injection, Spring creates the bean through this
     * no-argument one, so container-made instances always start with 12 and 0.
     */
    InvoiceLineEmblem(){
        this(12, 0);
    }

    /**
     * Both values go to AbstractInvoiceLineGenerator unchanged; nothing in this class reads them
     * again.
     */
    public InvoiceLineEmblem(int customGarmentCharge, int subtypeSpecialSizeCharge) {
        super(customGarmentCharge, subtypeSpecialSizeCharge);
    }

    /**
     * Direct-billing entry point. Nothing happens unless line type 12 is configured. Both history
     * collections are then loaded into the fields, and lines are built only if at least one exists
     * and the direct handling-charge rule does not say to skip. Special charges for type 12 and
     * the customer's amounts at the invoice date go to createEmblemLines, which adds the lines to
     * invoiceHeader.
     */
    @Override
    public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        if (!lineIsDefined()) return;
        getDataToInvoice();
        // One non-null collection is enough to proceed; each helper below checks its own list for
        // null before using it.
        if (((emblemHistories != null) || (issueHistories != null))) {
            custInvGen.write_debugMessage(2, "CREATE EMBLEM LINES ");
            // Check Direct Handling Charges
            if (invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
                // A skipped customer gets only a process-log message. No history in either
                // collection is priced, given a status or handed to the processed entities in this
                // case.
                custInvGen.write_processLOG("\t\tCustomer " + invoiceHeader.getCustomer() + ": " +
                        " has no linen billing day. No EMBLEM lines will be created!");
            } else {
                // The untyped map is cast to a HashMap of special charge to amount; the same map
                // is passed to every line this call creates.
                HashMap<SpecialCharge, Double> custSpecChargeAmounts = (HashMap) invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer(), invoiceHeader.getInvoiceDate());
                // The special charges for this line type are the list the per-type map holds under
                // key 12, passed on as is even when null.
                createEmblemLines(invoiceHeader, emblemHistories, issueHistories,
                        (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(12),
                        custSpecChargeAmounts);
            }
        }
    }

    /**
     * Splits the work per wearer employment and shares one end-free date and one set of special
     * charges among all passes. The customer's emblem specification decides the split. With
     * specification 1 or 2 there is one pass per distinct employment found in the histories. With
     * any other value there is a single pass with a null employment that covers every history.
     */
    private void createEmblemLines(InvoiceHeader invoiceHeader,
                                   ArrayList emblemLines, ArrayList issueLines,
                                   ArrayList specialCharges,
                                   HashMap<SpecialCharge, Double> custSpecChargeAmounts) throws ServerArchipelException {
        custInvGen.write_debugMessage(2, "US=" + settingsAndModules.isDeliveryDaysUS());
        Customer customer = invoiceHeader.getCustomer();
        custInvGen.write_debugMessage(2, "EmblemSpecification=" + customer.getEmblemSpecification());
        // Outside the US delivery-day setting, the emblem specification is overwritten with 4 on
        // the Customer object itself. getDetailedValue and the per-wearer test then both see 4,
        // meaning neither detailed nor per wearer, and any other holder of this customer sees the
        // change too.
        if (!settingsAndModules.isDeliveryDaysUS()) customer.setEmblemSpecification(4);
        Date endFreeDate = setEndFreeDate(customer);
        // Must run before the loop. Besides listing the employments, in the non-per-wearer case it
        // clears the employment on every history so that the single null entry matches all of them
        // in the filters.
        ArrayList wearerEmployments = setWearerEmployments(emblemLines, customer);
        Iterator it = wearerEmployments.iterator();
        while (it.hasNext()) {
            WearerEmployment wEmployment = (WearerEmployment) it.next();
            // A null entry stands for histories without a wearer employment, so related info is
            // loaded only for real employments; the pass still runs for null.
            if (wEmployment != null)
                pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmployment);
            createEmblemLines(customer, invoiceHeader, wEmployment, endFreeDate, emblemLines, issueLines, specialCharges,
                    custSpecChargeAmounts);
        }
    }

    /**
     * Per-wearer mode applies to specifications 1 and 2. Example: specification 2, issue histories
     * for employments A, B, A and an emblem history for C give [A, B, C]. Specification 3 or 4
     * gives [null] and strips the employment from every history. Duplicates are found with
     * ArrayList.contains, which uses equals, and histories without an employment add one null
     * entry.
     */
    private ArrayList  setWearerEmployments(ArrayList emblemLines, Customer customer ) {
        ArrayList wearerEmployments = new ArrayList();
        boolean perWearer = (customer.getEmblemSpecification() == 2) || (customer.getEmblemSpecification() == 1);
        if (!perWearer)
            // Only one line is created with "null" for every issue history or emblem history.
            wearerEmployments.add(null);
        // Issue histories are scanned before emblem histories, which fixes the order of the
        // per-wearer passes and therefore the order in which their lines and line numbers are
        // produced.
        setWearerEmploymentForIssueHistory(issueHistories, wearerEmployments, perWearer);
        setWearerEmploymentEmblemLines(emblemLines, wearerEmployments, perWearer);
        return wearerEmployments;
    }

    /**
     * Does nothing for a null list. In the non-per-wearer case it mutates every EmblemHistory,
     * setting its employment to null so that the filter in createEmblemPrepCharge matches it
     * against the null pass.
     */
    private void setWearerEmploymentEmblemLines(ArrayList emblemLines, ArrayList wearerEmployments, boolean perWearer) {
        if (emblemLines != null) {
            if (perWearer) {
                emblemLines.stream().forEach(t -> {
                    if (!wearerEmployments.contains(((EmblemHistory) t).getWearerEmployment()))
                        wearerEmployments.add(((EmblemHistory) t).getWearerEmployment());
                });
            } else {
                emblemLines.stream().forEach(t->((EmblemHistory) t).setWearerEmployment(null));
            }
        }
    }

    /**
     * Same as for emblem histories: collects distinct employments per wearer, or clears the
     * employment on every IssueHistory when not per wearer.
     */
    private void setWearerEmploymentForIssueHistory(ArrayList issueHistory, ArrayList wearerEmployments, boolean perWearer) {
        if (issueHistory!= null) {
            if (perWearer) {
                issueHistory.stream().forEach(t -> {
                    if (!wearerEmployments.contains(((IssueHistory) t).getWearerEmployment()))
                        wearerEmployments.add(((IssueHistory) t).getWearerEmployment());
                });
            } else {
                issueHistory.stream().forEach(t->((IssueHistory) t).setWearerEmployment(null));
            }
        }
    }

    /**
     * Runs the issue-history prep charges and then the emblem charges for one employment, or for
     * null. The two maps are new for each pass and go to both helpers. In non-detailed mode the
     * issue totals stay in them, and createEmblemPrepCharge later reads them, so its EMBLEM lines
     * include those quantities and amounts. billQty, amount, priceNull and processBU are passed by
     * value, so the helper's changes never come back here.
     */
    private void createEmblemLines(Customer customer, InvoiceHeader invoiceHeader,
                                   WearerEmployment wEmployment, Date endFreeDate,
                                   ArrayList emblemLines, ArrayList issueLines,
                                   ArrayList specialCharges,
                                   HashMap<SpecialCharge, Double> custSpecChargeAmounts) throws ServerArchipelException {
        // Passed by value to createEmblemPrepCharge, whose own copy turns to -999 once any emblem
        // of the pass lacks a charge.
        double globalPrice = 0.0;
        if (wEmployment == null) {
            custInvGen.write_debugMessage(2, "Wearer=null");
        } else {
            custInvGen.write_debugMessage(2, "Wearer=" + wEmployment.getWearer().getWearerNumber() + ", employment="
                    + wEmployment.getSequenceNumber());
        }
        int billQty = 0;
        double amount = 0.0;
        boolean detailed = getDetailedValue(customer);
        boolean priceNull = false;
        BusinessUnit processBU = null;
        // Decided once per pass from the module setting and the customer. Each history then still
        // needs its distribution point and product entry to be protected before its quantity is
        // excluded.
        boolean excludeBudgetProtection = verifyIfExcludeBugdetProtection(customer);
        HashMap billedQtyForProcessBU = new HashMap();
        HashMap amountForProcessBU = new HashMap();

        // (IssueHistories)
        crateIssueHistoryPrepCharge(customer, invoiceHeader, wEmployment, endFreeDate, issueLines, specialCharges, custSpecChargeAmounts, billQty, amount, detailed, priceNull, processBU, excludeBudgetProtection, billedQtyForProcessBU, amountForProcessBU);
        // Hands over the complete issue list after each pass, not only the histories of this
        // employment.
        if (issueLines!= null)
            setProcessedEntities(issueLines);
        // EMBLEMHISTORIES
        // Create InvoiceLines
        if (emblemLines != null) {
            // Emblem lines are built, and the shared maps read, only when an emblem collection
            // exists. Without one, the non-detailed issue totals left in the maps lead to no line.
            createEmblemPrepCharge(customer, invoiceHeader, wEmployment, emblemLines, specialCharges, custSpecChargeAmounts, globalPrice, detailed, excludeBudgetProtection, billedQtyForProcessBU, amountForProcessBU);
            // Registers the complete emblem list on every pass, including histories skipped for
            // lack of product or template.
            invoiceEntities.getProcessedInvoiceEntities().setEmblemHistories(emblemLines);
        }
    }

    /**
     * Detailed output applies to specifications 1 and 3. In the direct path that means one line
     * per business unit for issues, and one line per emblem type, charge and unit for emblems.
     * Specifications 2 and 4 give one line per unit.
     */
    protected boolean getDetailedValue( Customer customer ) {
        boolean detailed = customer.getEmblemSpecification() == 3
                || customer.getEmblemSpecification() == 1;
        return detailed;
    }

    /**
     * Walks the issue histories of one employment in list order. Each history is priced and given
     * a status and an amount, and status-0 quantities and amounts are added to per-unit totals in
     * the shared maps. Lines are written here only in detailed mode: on each change of processing
     * unit between matching histories, and once for the last unit. Since a change is detected only
     * against the previous history, units ordered A, B, A give three lines, two of them for A.
     */
    protected void crateIssueHistoryPrepCharge(Customer customer, InvoiceHeader invoiceHeader, WearerEmployment wEmployment, Date endFreeDate, ArrayList issueLines, ArrayList specialCharges, HashMap<SpecialCharge, Double> custSpecChargeAmounts, int billQty, double amount, boolean detailed, boolean priceNull, BusinessUnit processBU, boolean excludeBudgetProtection, HashMap<Long, Integer> billedQtyForProcessBU, HashMap amountForProcessBU) throws ServerArchipelException {
        if (issueLines == null)
            return;
        Iterator it = issueLines.iterator();
        // -999 marks a missing price throughout this class. Starting with it means that histories
        // before the first priced one keep -999 and set priceNull.
        double price = -999;
        while (it.hasNext()) {
            IssueHistory ih = (IssueHistory) it.next();
            // Filter on WearerEmployment
            boolean bOK = ((ih.getWearerEmployment() == null) && (wEmployment == null))
                    || ((ih.getWearerEmployment() != null) && (wEmployment != null)
                    && (ih.getWearerEmployment().getID() == wEmployment.getID()));
            // A history matches when both employments are null or their IDs are equal, so a
            // different object for the same employment still matches.
            if (!bOK)
                continue;
            // The first matching history fixes the starting unit. In non-detailed mode it never
            // changes afterwards, so every total of the pass is kept under that first unit's ID.
            if (processBU == null) {
                processBU = ih.getProcessBusinessUnit();
            } else {
                // Check if processBU is different (if detail is "yes")
                if (detailed) {
                    // Units are compared by ID. On a change, the previous unit's entries are
                    // removed so that a later return to it starts from zero. When the unit has no
                    // entry because none of its histories had status 0, billQty and amount stay 0
                    // from the parameters or the last reset, and no line follows.
                    if (processBU.getID() != ih.getProcessBusinessUnit().getID()) {
                        // A change of bu found when detailed, so write line.
                        if (billedQtyForProcessBU.get(processBU.getID()) != null) {
                            billQty = billedQtyForProcessBU.remove(processBU.getID()).intValue();
                            amount = ((Double) amountForProcessBU.remove(processBU.getID())).doubleValue();
                        }
                        // A line is written only when the unit's amount, rounded to the invoice
                        // currency's decimals, is not zero; quantity alone never produces a line.
                        if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0) {
                            // The dummy product line is created with the running price, which is
                            // then overwritten: -999 when the last history had no price, otherwise
                            // 0. The line therefore carries quantity and amount but no unit price.
                            InvoiceLine invLine = createProductInvoiceLine_DummyPLPC(
                                    invoiceEntities.getInvoiceLineTypes().get(12), invoiceHeader,
                                    wEmployment, "PREP CHARGE",
                                    getInvLineDescription(invoiceEntities.getInvoiceLineTypes().get(12),
                                            customer.getLanguage(), null),
                                    0, price, 0, 0, billQty, 0,
                                    true, null, null, null, 0, processBU.getID(), false);
                            invLine.setPrice((priceNull) ? -999 : (0));
                            invLine.setAmount(ABSUtil.round(amount,
                                    invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                            // Set parent line type
                            if ((customer.getEmblemSpecification() == 1)
                                    || (customer.getEmblemSpecification() == 2))
                                invLine.setParentInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(1));

                            // Add special charges
                            if (iL_UtilityBean == null)
                                iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);

                            iL_UtilityBean.addSpecialChargesToInvLine(invLine, specialCharges,
                                    custSpecChargeAmounts);
                            setInvoiceLineTypeAndSubtype(invLine, customer);
                            // add line to header
                            invoiceHeader.getInvoiceLines().add(invLine);
                        }

                        // After a flush, a known price is reset to 0, so a next history without
                        // its own price gets 0 instead of the previous unit's price; -999 is kept.
                        // Example: unit A priced at 2.50, then the first history of unit B finds
                        // no price and gets 0, so its amount is 0.
                        billQty = 0;
                        amount = 0;
                        if (price != -999)
                            price = 0;
                        // Set the new Business Unit
                        processBU = ih.getProcessBusinessUnit();
                    }
                }
            }

            // Set price
            double priceFound = findPrice(invoiceHeader, ih);
            // A missing price falls back to the last price in force. Example: histories priced
            // 3.00 and then not found both use 3.00, and priceNull stays false. If the very first
            // history finds none, it gets -999 and priceNull becomes true until a price turns up.
            price = (priceFound != -999) ? priceFound : price;
            if (price == -999)
                priceNull = true;
            else
                priceNull = false;
            // Stored before the status step, which may still replace it with 0 for a status 1 or 2
            // history that has no price.
            setPrepCharge(price, ih);

            // Budget protection: exclude the quantity when both distribution point and product are protected
            boolean excludeBP = false;
            // A quantity is excluded only when the customer-level check passed and both the
            // history's distribution point and the customer's product-list entry for its product
            // and size have garment-setup budget protection. A missing product-list entry keeps
            // the history billable.
            if (excludeBudgetProtection) {
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
                        null, customer.getID(), ih.getProduct().getID(), ih.getSizeDefinition().getID(), -1);
                if ((ih.getDistributionPoint() != null)
                        && (ih.getDistributionPoint().getDistribPointBgProtection() != null)
                        && (ih.getDistributionPoint().getDistribPointBgProtection().isGarmentSetup())
                        && (plpc != null) && (plpc.getPlpcBudgetProtection() != null)
                        && (plpc.getPlpcBudgetProtection().isGarmentSetup()))
                    excludeBP = true;
            }
            // set issue status and amount on Issue History
            setStatusAndAmountOnIssueHystory(invoiceHeader, endFreeDate, price, ih, excludeBP);
            // Adjust BillQty and Amount
            setBillQtyAndAmount(processBU, billedQtyForProcessBU, amountForProcessBU, ih, excludeBP, price);
        }
        // The final unit's totals are read with get, not remove, so they stay in the shared maps;
        // createEmblemPrepCharge reads other maps in detailed mode. Special charges are added here
        // after setInvoiceLineTypeAndSubtype, the reverse of the order used in the loop.
        if (detailed) {
            // Write the line for the last Business Unit
            if ((processBU != null) && (billedQtyForProcessBU.get(processBU.getID()) != null)) {
                billQty = billedQtyForProcessBU.get(processBU.getID()).intValue();
                amount = ((Double) amountForProcessBU.get(processBU.getID())).doubleValue();
                if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0) {
                    InvoiceLine invLine = createProductInvoiceLine_DummyPLPC(
                            invoiceEntities.getInvoiceLineTypes().get(12), invoiceHeader,
                            wEmployment, "PREP CHARGE",
                            getInvLineDescription(
                                    invoiceEntities.getInvoiceLineTypes().get(12),
                                    customer.getLanguage(), null),
                            0, price, 0, 0, billQty, 0, true, null, null,
                            null, 0, processBU.getID(), false);
                    invLine.setPrice((priceNull) ? -999 : (0));
                    invLine.setAmount(ABSUtil.round(amount,
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    // Set parent line type
                    if ((customer.getEmblemSpecification() == 1)
                            || (customer.getEmblemSpecification() == 2))
                        invLine.setParentInvoiceLineType(
                                invoiceEntities.getInvoiceLineTypes().get(1));
                    // Add special charges
                    if (iL_UtilityBean == null)
                        iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
                    setInvoiceLineTypeAndSubtype(invLine, customer);
                    iL_UtilityBean.addSpecialChargesToInvLine(invLine, specialCharges,
                            custSpecChargeAmounts);
                    // add line to header
                    invoiceHeader.getInvoiceLines().add(invLine);
                }
                // reset billQty & amount & price
                billQty = 0;
                amount = 0;
                if (price != -999)
                    price = 0;

            }
        }
    }

    /**
     * Overridable gate on line type 12; doGeneratePeriodicalLines runs the same test directly.
     */
    protected boolean lineIsDefined() throws ServerArchipelException {
        if (custInvGen.isInvoiceLineTypeDefined(12))
            return true;
        return false;
    }

    /**
     * Must run before createEmblemLines, because setWearerEmployments reads the issueHistories
     * field. Either field may be null when its collection is absent.
     */
    protected void getDataToInvoice() throws ServerArchipelException {
        emblemHistories = custInvGen.getInitialCollection(CustomerCollection.EMBLEMHISTORY);
        issueHistories = custInvGen.getInitialCollection(CustomerCollection.ISSUEHISTORY);
    }

    /**
     * Histories assigned before this date fall in the free period and get status 4. The date is
     * the customer's activation date plus daysNoPrepCharge, so 30 free days put it 30 days after
     * activation.
     */
    protected Date setEndFreeDate(Customer customer) {
        Date endFreeDate = ABSUtil.getDatePlusDays(customer.getDateActive(),
                customer.getDaysNoPrepCharge());
        custInvGen.write_debugMessage(2, "End Free Date=" + endFreeDate);
        return endFreeDate;
    }

    /**
     * Only status-0 histories count. It adds to the totals under processBU's ID, starting from 0
     * when the unit has no entry. Example: unit 7 holds 3 and 7.50, and a history with quantity 2
     * and amount 5.00 leaves 5 and 12.50. With excludeBP the quantity stays 3, and the amount the
     * status step already set to 0 adds nothing.
     */
    protected void setBillQtyAndAmount(BusinessUnit processBU, HashMap<Long, Integer> billedQtyForProcessBU,
            HashMap<Long, Double> amountForProcessBU, IssueHistory ih, boolean excludeBP, double price) {
        custInvGen.write_debugMessage(3, "Issue History ID=" + ih.getID() + ", QTY=" + ih.getQuantity() + ", Price="
                + price + ", ReasonCodeID=" + ((ih.getReasonCode() == null) ? -999 : ih.getReasonCode().getID())
                + ", STATUS=" + ih.getIssueStatus() + ", ASSIGNDATE=" + ih.getAssignDate());
        int billQty = 0;
        double amount = 0;
        if (ih.getIssueStatus() == 0) {
            if (billedQtyForProcessBU.get(processBU.getID()) != null) {
                billQty = billedQtyForProcessBU.get(processBU.getID()).intValue();
                amount = amountForProcessBU.get(processBU.getID()).doubleValue();
            } else {
                billQty = 0;
                amount = 0;
            }
            amount += ih.getAmount();
            billQty += ((excludeBP) ? 0 : ih.getQuantity());
            billedQtyForProcessBU.put(processBU.getID(), billQty);
            amountForProcessBU.put(processBU.getID(), amount);
        }
    }

    /**
     * Overridable hook. This version records the price on the history as given, including -999.
     */
    protected void setPrepCharge(double price, IssueHistory ih) {
        ih.setPrepCharge(price);
    }

    /**
     * Prices the emblem histories of one employment and writes EMBLEM lines. Each charge comes
     * from a price lookup of kind 7, either on a temporary template line built from the history's
     * emblem product and size or on its own template line. Detailed mode groups status-0 histories
     * by type and charge and writes one line per type, charge and business unit. Otherwise it
     * writes one line per unit from the shared maps, which may already hold issue totals.
     */
    private void createEmblemPrepCharge(Customer customer, InvoiceHeader invoiceHeader,
            WearerEmployment wEmployment, ArrayList emblemLines, ArrayList specialCharges,
            HashMap<SpecialCharge, Double> custSpecChargeAmounts, double globalPrice, boolean detailed,
            boolean excludeBudgetProtection, HashMap billedQtyForProcessBU, HashMap amountForProcessBU)
                    throws ServerArchipelException {
        double price = 0.0;
        Iterator it = emblemLines.iterator();
        // Per emblem type: emblem histories grouped by emblem charge, and totals per Business Unit
        HashMap[] prices = new HashMap[4];
        HashMap[] billedQtyForProcessBU_detail = new HashMap[4];
        HashMap[] amountForProcessBU_detail = new HashMap[4];
        for (int i = 1; i < 4; i++) {
            prices[i] = new HashMap();
            billedQtyForProcessBU_detail[i] = new HashMap();
            amountForProcessBU_detail[i] = new HashMap();
        }
        while (it.hasNext()) {
            EmblemHistory eh = (EmblemHistory) it.next();

            // Filter on WearerEmployment
            boolean bOK = ((eh.getWearerEmployment() == null) && (wEmployment == null))
                    || ((eh.getWearerEmployment() != null) && (wEmployment != null)
                            && (eh.getWearerEmployment().getID() == wEmployment.getID()));
            if (!bOK)
                continue;

            // Emblem totals are keyed by the history's business unit. When that ID equals an issue
            // history's processing unit, both add up in the same map entry.
            long processBU_ID = eh.getBusinessUnit().getID();

            custInvGen.write_debugMessage(4, "type " + eh.getEmblemType() + " status " + eh.getStatus());

            // Test Free-Assignments
            boolean excludeBP = false;
            // The size ID passed to the product-list lookup is -1 when the history has no size
            // definition.
            if (excludeBudgetProtection) {
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(null,
                        customer.getID(), eh.getProduct().getID(),
                        (eh.getSizeDefinition() != null) ? eh.getSizeDefinition().getID() : -1, -1);

                if ((eh.getDistributionPoint() != null)
                        && (eh.getDistributionPoint().getDistribPointBgProtection() != null)
                        && (eh.getDistributionPoint().getDistribPointBgProtection().isGarmentSetup())
                        && (plpc != null) && (plpc.getPlpcBudgetProtection() != null)
                        && (plpc.getPlpcBudgetProtection().isGarmentSetup()))
                    excludeBP = true;
            }
            // Find general price
            if (eh.getEmblemProduct() != null && eh.getSizeDefinition() != null) {
                // The temporary template line keeps the history's template-line ID, or -1, but
                // gets a new template for this customer plus the emblem product and size. The
                // lookup is therefore customer- and product-specific, and the object is not kept
                // on the history.
                EmblemTemplateLine etl = new EmblemTemplateLine(
                        eh.getEmblemTemplateLine() == null ? -1 : eh.getEmblemTemplateLine().getID());

                // Set dummy Template
                etl.setEmblemTemplate(new EmblemTemplate());
                etl.getEmblemTemplate().setCustomer(customer);
                etl.setProduct(new Product(eh.getEmblemProduct().getID()));
                etl.setSizeDefinition(eh.getSizeDefinition());
                GenericPrice gp = pdPrices.findPrice(7, etl,
                        invoiceHeader.getInvoiceDate());
                custInvGen.write_debugMessage(4, "general price for " + eh.getEmblemProduct().getID() + " size "
                        + eh.getSizeDefinition().getID() + " is " + gp);
                // The charge is stored on the history, -999 when no price is found for the invoice
                // date.
                eh.setEmblemCharge((gp == null) ? -999 : gp.getPrice()); // Price

            } else {
                // A history with neither product and size nor template line is logged and skipped
                // completely: it is not priced, grouped or added to any total.
                if (eh.getEmblemTemplateLine() == null) {
                    // Emblem history with neither emblem product and size nor emblem template line
                    custInvGen.write_warningLOG("\t\tCustomer " + customer.getNumber() + ": "
                            + "Emblem History line that is nether product nor emblem template !");
                    continue;
                }
                // Here the history's own template line is changed: its template is replaced by a
                // new one that carries only this customer before the lookup.
                eh.getEmblemTemplateLine().setEmblemTemplate(new EmblemTemplate());
                eh.getEmblemTemplateLine().getEmblemTemplate().setCustomer(customer);
                GenericPrice gp = pdPrices.findPrice(7, eh.getEmblemTemplateLine(),
                        invoiceHeader.getInvoiceDate());
                eh.setEmblemCharge((gp == null) ? -999 : gp.getPrice());
            }

            // prices[type] maps each charge to its histories, with -999 as a possible key. A group
            // is created even for histories that are not status 0, so a charge can map to an empty
            // list.
            ArrayList al = (ArrayList) prices[eh.getEmblemType()].get(eh.getEmblemCharge());
            if (al == null) {
                // Create new ArrayList
                al = new ArrayList();
                prices[eh.getEmblemType()].put(eh.getEmblemCharge(), al);
            }

            // Once any history lacks a charge, price becomes -999 and is never reset; in
            // non-detailed mode it is passed to the line factory.
            if (eh.getEmblemCharge() == -999)
                price = -999;

            // Only status-0 histories enter the groups that the detailed lines are summed from.
            if (eh.getStatus() == 0)
                al.add(eh);

            // sets the amount
            if (eh.getEmblemCharge() == -999) {
                eh.setAmount(0.0);
                // globalPrice is also sticky: one unpriced emblem makes every non-detailed line of
                // this pass show -999.
                globalPrice = -999;
            } else {
                // Example: a charge of 1.25 and a quantity of 4 give 5.00 after rounding to the
                // invoice decimals.
                eh.setAmount(ABSUtil.round(eh.getEmblemCharge() * eh.getQuantity(),
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            }
            // Budget-protected histories are zeroed on the object itself, so the detailed sums,
            // which read the histories, count nothing for them.
            if (excludeBP) {
                eh.setQuantity(0);
                eh.setAmount(0);
            }
            // Make sum on the full set of data of the same BusinessUnit
            if (detailed) {
                // These totals do not test status. In the non-detailed branch every matching
                // history's quantity and amount reaches the line. The detailed branch uses its
                // per-type maps only for their unit keys and sums the status-0 groups instead.
                int billQty;
                double amount;
                if (((Integer) billedQtyForProcessBU_detail[eh.getEmblemType()].get(processBU_ID)) != null) {
                    billQty = ((Integer) billedQtyForProcessBU_detail[eh.getEmblemType()].get(processBU_ID))
                            .intValue();
                    amount = ((Double) amountForProcessBU_detail[eh.getEmblemType()].get(processBU_ID))
                            .doubleValue();
                } else {
                    billQty = 0;
                    amount = 0;
                }
                billQty += (excludeBP) ? 0 : eh.getQuantity();
                amount += (excludeBP) ? 0 : eh.getAmount();
                billedQtyForProcessBU_detail[eh.getEmblemType()].put(processBU_ID, billQty);
                amountForProcessBU_detail[eh.getEmblemType()].put(processBU_ID, amount);
            } else {
                int billQty;
                double amount;
                // Adds onto whatever the issue pass left under the same unit ID. Example: issues
                // left 2 and 6.00 under unit 5, and an emblem adds 3 and 3.75, so the EMBLEM line
                // for unit 5 shows 5 and 9.75.
                if (((Integer) billedQtyForProcessBU.get(processBU_ID)) != null) {
                    billQty = ((Integer) billedQtyForProcessBU.get(processBU_ID)).intValue();
                    amount = ((Double) amountForProcessBU.get(processBU_ID)).doubleValue();
                } else {
                    billQty = 0;
                    amount = 0;
                }
                billQty += (excludeBP) ? 0 : eh.getQuantity();
                amount += (excludeBP) ? 0 : eh.getAmount();
                billedQtyForProcessBU.put(processBU_ID, billQty);
                amountForProcessBU.put(processBU_ID, amount);
            }

        }

        // Each type, charge and unit gives its own line. Example: company emblems at charges 1.20
        // and 0.80 seen in units 5 and 6 give up to four lines. A unit with no status-0 history in
        // a charge group sums to zero and is skipped.
        if (detailed) {
            // This case is per type of emblem
            for (int i = 1; i < 4; i++) {
                Iterator enumKeys = prices[i].keySet().iterator();
                while (enumKeys.hasNext()) {
                    Double dPrice = (Double) enumKeys.next();
                    ArrayList lines = (ArrayList) prices[i].get(dPrice);
                    String description = null;
                    // Descriptions are fixed English texts here, whereas the periodical path reads
                    // them from the resource bundle.
                    if (i == 3) {
                        description = "Other Emblems";
                    } else if (i == 1) {
                        description = "Company Emblems";
                    } else if (i == 2) {
                        description = "Name Emblems";
                    }

                    // Create an invoice line for each single processBU
                    Iterator enumProcessBU = billedQtyForProcessBU_detail[i].keySet().iterator();
                    while (enumProcessBU.hasNext()) {
                        long processBU_ID = ((Long) enumProcessBU.next()).longValue();

                        Iterator itLines = lines.iterator();
                        int billQty = 0;
                        double amount = 0;
                        // Sum the qty and amount for processBU_ID
                        while (itLines.hasNext()) {
                            EmblemHistory eh = (EmblemHistory) itLines.next();
                            if (eh.getBusinessUnit().getID() == processBU_ID) {
                                billQty += eh.getQuantity();
                                amount += eh.getAmount();
                            }
                        }
                        if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0) {
                            InvoiceLine invLine = createProductInvoiceLine_DummyPLPC(
                                    invoiceEntities.getInvoiceLineTypes().get(12), invoiceHeader,
                                    wEmployment, "EMBLEM", description, 0, dPrice, 0, 0, billQty, 0, true,
                                    null, null, null, 0, processBU_ID, false);
                            invLine.setAmount(ABSUtil.round(amount,
                                    invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                            // Line numbers come from the shared counter in invoiceEntities, in the
                            // order lines are created across all passes.
                            invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());

                            // Set parent line type
                            if ((customer.getEmblemSpecification() == 1)
                                    || (customer.getEmblemSpecification() == 2))
                                invLine.setParentInvoiceLineType(
                                        invoiceEntities.getInvoiceLineTypes().get(1));
                            // Specification 2 would make the line subtype 9 with code PREP CHARGE,
                            // like the issue lines; otherwise it gets subtype 10. Within this
                            // detailed branch the specification is 1 or 3.
                            if (customer.getEmblemSpecification() == 2) {
                                invLine.setInvoiceLineSubType(9L);
                                invLine.setCode("PREP CHARGE");
                            } else {
                                invLine.setInvoiceLineSubType(10L);

                            }
                            if (iL_UtilityBean == null)
                                iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
                            // Add special charges
                            iL_UtilityBean.addSpecialChargesToInvLine(invLine, specialCharges,
                                    custSpecChargeAmounts);
                            // add line to header
                            invoiceHeader.getInvoiceLines().add(invLine);
                        }
                    }
                }
            }
        } else {
            // write a single line with all emblems together
            Iterator enumProcessBU = billedQtyForProcessBU.keySet().iterator();
            while (enumProcessBU.hasNext()) {

                long processBU_ID = ((Long) enumProcessBU.next()).longValue();
                // Every quantity key has an amount entry, because both maps are always written
                // together.
                int billQty = ((Integer) billedQtyForProcessBU.get(processBU_ID)).intValue();
                double amount = ((Double) amountForProcessBU.get(processBU_ID)).doubleValue();
                if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0) {
                    InvoiceLine invLine = createProductInvoiceLine_DummyPLPC(
                            invoiceEntities.getInvoiceLineTypes().get(12), invoiceHeader, wEmployment,
                            "EMBLEM",
                            getInvLineDescription(invoiceEntities.getInvoiceLineTypes().get(12),
                                    customer.getLanguage(), null),
                            0, price, 0, 0, billQty, 0, true, null, null, null, 0,
                            processBU_ID, false);
                    // The factory receives price, but the line ends up with globalPrice: 0, or
                    // -999 once any emblem of the pass lacked a charge.
                    invLine.setPrice(globalPrice);
                    invLine.setAmount(ABSUtil.round(amount,
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());

                    // Set parent line type
                    if ((customer.getEmblemSpecification() == 1) || (customer.getEmblemSpecification() == 2))
                        invLine.setParentInvoiceLineType(
                                invoiceEntities.getInvoiceLineTypes().get(1));
                    if (customer.getEmblemSpecification() == 2) {
                        invLine.setInvoiceLineSubType(9L);
                        invLine.setCode("PREP CHARGE");
                    } else {
                        invLine.setInvoiceLineSubType(10L);

                    }
                    if (iL_UtilityBean == null)
                        iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
                    // Add special charges
                    iL_UtilityBean.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
                    // add line to header
                    invoiceHeader.getInvoiceLines().add(invLine);
                }
            }
        }
    }

    /**
     * Sets the amount and then the status, checking in this order. Status 1 or 2 is kept, and only
     * a missing price zeroes the prep charge. A reason code that forbids prep charges turns status
     * 0 into 3. An assign date before endFreeDate gives 4. A missing price gives 5. A status 5
     * history that now has a price returns to 0. Example: status 5, assigned after the free
     * period, now priced 3.00, so it becomes 0 and is billed.
     */
    protected void setStatusAndAmountOnIssueHystory(InvoiceHeader invoiceHeader, Date endFreeDate,
            double price, IssueHistory ih, boolean excludeBP) {
        // Example: price 2.40 and quantity 3 give 7.20. A missing price or a budget-protected
        // history gives 0, whatever the status.
        ih.setAmount((price != -999 && !excludeBP)
                ? ABSUtil.round(price * ih.getQuantity(),
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals())
                : 0);
        if ((ih.getIssueStatus() == 1)
                || (ih.getIssueStatus() == 2)) {
            if (price == -999)
                ih.setPrepCharge(0);
        } else if ((ih.getReasonCode() != null) && (!ih.getReasonCode().isAllowPrepCharges()) && (ih.getIssueStatus() == 0))
            ih.setIssueStatus(3);
        else if (ABSUtil.compareSQLDates(ih.getAssignDate(), endFreeDate) < 0)
            ih.setIssueStatus(4);
        else if (price == -999)
            ih.setIssueStatus(5);
        else if (ih.getIssueStatus() == 5)
            ih.setIssueStatus(0);
    }

    /**
     * Looks up the prep-charge price for the invoice's customer at the header's end date and the
     * history's reason code, or -1 without one; the result is -999 when nothing is found.
     */
    protected double findPrice( InvoiceHeader invoiceHeader, IssueHistory ih )
            throws ServerArchipelException {
        IPOPrice poPrice = pdCustomerPrepCharge
                .getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(),
                        (ih.getReasonCode() == null) ? -1 : ih.getReasonCode().getID());
        return (poPrice == null) ? -999 : poPrice.getPrice();
    }

    /**
     * Applied to direct issue-history lines. It takes the next shared line number and marks the
     * line as subtype 9 with code PREP CHARGE.
     */
    protected void setInvoiceLineTypeAndSubtype( InvoiceLine invLine,
            Customer customer) throws ServerArchipelException {
        invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
        invLine.setInvoiceLineSubType(9L);
        invLine.setCode("PREP CHARGE");
    }

    /**
     * Requires both the budget-protection module and the customer's garment-setup flag; a customer
     * without budget-protection data gives false.
     */
    protected boolean verifyIfExcludeBugdetProtection( Customer customer ) {
        // Test for Budget Protection
        if (((settingsAndModules.isModuleBudgetProtection()))) {
            if ((customer.getCustomerBudgetProtection() != null)
                    && (customer.getCustomerBudgetProtection().isGarmentSetup()))
                return true;
        }
        return false;
    }

    /**
     * Runs the emblem, restocking and label passes in that order once line type 12 is defined.
     * Each pass reads its own collection and returns early when that collection is empty.
     */
    public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader)
            throws ServerArchipelException {
        if (!custInvGen.isInvoiceLineTypeDefined(12))
            return;
        custInvGen.write_debugMessage(1, "Create EMBLEM Invoice Lines");
        createEmblemInvoiceLines(invoiceHeader);

        custInvGen.write_debugMessage(1, "Create RESTOCKING Invoice Lines");
        createRestockingInvoiceLines(invoiceHeader);

        custInvGen.write_debugMessage(1, "Create EMBLEM Invoice Lines for Printed Labels");
        createLabelInvoiceLines(invoiceHeader);
    }

    /**
     * Reads both collections into locals instead of the fields used by the direct path. The three
     * beans are fetched once and shared by the issue and emblem steps, which keep separate lists.
     * The EXPORTPROTEUS module switches the free-period and report-week date of issue histories to
     * the in-circulation date.
     */
    protected void createEmblemInvoiceLines(InvoiceHeader invoiceHeader)
            throws ServerArchipelException {
        ArrayList emblemHistories = custInvGen
                .getInitialCollection(CustomerCollection.EMBLEMHISTORY);
        ArrayList issueLines = custInvGen
                .getInitialCollection(CustomerCollection.ISSUEHISTORY);
        if (((issueLines == null) || (issueLines.size() == 0))
                && ((emblemHistories == null) || (emblemHistories.size() == 0)))
            return;
        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
        InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);
        boolean exportProteus = custInvGen.hasModule("EXPORTPROTEUS");

        if ((issueLines != null) && (issueLines.size() != 0)) {
            createInvoiceLineforIssueHistory(custInvGen, invoiceHeader, issueLines, ccrp, ccil, ila,
                    exportProteus);
            // Issue histories are handed over right after their lines; createInvoiceLineForEmblem
            // hands over the emblem histories itself.
            setProcessedEntities(issueLines);
        }
        if ((emblemHistories != null) && (emblemHistories.size() != 0)) {
            createInvoiceLineForEmblem(custInvGen, invoiceHeader, emblemHistories, ccrp, ccil, ila);
        }
        return;
    }

    /**
     * Unlike the direct path there is no split per wearer or per unit. Lines go per emblem type in
     * detailed mode, with specification 1 or 3, or once overall, always on the session's current
     * business unit. Pricing matches createEmblemPrepCharge. Status-0 histories also feed the
     * cost-center report, cost-center invoice and activity lists, one set per type, which
     * setAllRelatedInfo attaches to the line.
     */
    private void createInvoiceLineForEmblem(AbstractCustomerInvoiceGenerator custInvGen,
            InvoiceHeader invoiceHeader, ArrayList emblemHistories, CostCenterReportProcess ccrp,
            CostCenterInvoiceLineProcess ccil, InvoiceLineActivityProcess ila)
                    throws ServerArchipelException {
        double price = 0.0;
        int billQty = 0;
        double amount = 0;
        boolean detailed = (invoiceHeader.getCustomer().getEmblemSpecification() == 3)
                || (invoiceHeader.getCustomer().getEmblemSpecification() == 1);
        Iterator it = emblemHistories.iterator();
        HashMap[] prices = new HashMap[4];
        // Slots 0 to 3 are created here, so a type-0 history is priced and grouped too.
        for (int i = 0; i < 4; i++) {
            prices[i] = new HashMap();
        }
        // data for other emblems
        ArrayList costCenterReportLines_OTHER = new ArrayList();
        ArrayList costCenterInvoiceLines_OTHER = new ArrayList();
        // data for company emblems
        ArrayList costCenterReportLines_COMPANY = new ArrayList();
        ArrayList costCenterInvoiceLines_COMPANY = new ArrayList();
        // data for name emblems
        ArrayList costCenterReportLines_NAME = new ArrayList();
        ArrayList costCenterInvoiceLines_NAME = new ArrayList();
        // data for generic emblems
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        // data for other emblems on ILAPB
        ArrayList invoiceLineActivitiesPerProcBU_OTHER = new ArrayList();
        // data for company emblems on ILAPB
        ArrayList invoiceLineActivitiesPerProcBU_COMPANY = new ArrayList();
        // data for name emblems on ILAPB
        ArrayList invoiceLineActivitiesPerProcBU_NAME = new ArrayList();
        // data for generic emblems on ILAPB
        ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
        while (it.hasNext()) {
            EmblemHistory eh = (EmblemHistory) it.next();
            // Check the price
            if ((eh.getEmblemProduct() != null) && (eh.getSizeDefinition() != null)) {
                // Without a template line on the history, the temporary template line keeps its
                // default ID, whereas the direct path passes -1.
                EmblemTemplateLine etl = new EmblemTemplateLine();
                if (eh.getEmblemTemplateLine() != null)
                    etl.setID(eh.getEmblemTemplateLine().getID());
                etl.setEmblemTemplate(new EmblemTemplate());
                etl.getEmblemTemplate().setCustomer(invoiceHeader.getCustomer());
                etl.setProduct(new Product(eh.getEmblemProduct().getID()));
                etl.setSizeDefinition(eh.getSizeDefinition());
                GenericPrice gp = pdPrices.findPrice(7, etl,
                        invoiceHeader.getInvoiceDate());
                custInvGen.write_debugMessage(4, "general price for " + eh.getEmblemProduct().getID()
                        + " size " + eh.getSizeDefinition().getID() + " is " + gp);
                eh.setEmblemCharge((gp == null) ? -999 : gp.getPrice());
            } else {
                if (eh.getEmblemTemplateLine() == null) {
                    // Emblem history with neither emblem product and size nor emblem template line
                    custInvGen.write_warningLOG("\t\tCustomer " + invoiceHeader.getCustomer().getNumber()
                            + ": " + "Emblem History line is neither product nor emblem template !");
                    continue;
                }
                eh.getEmblemTemplateLine().setEmblemTemplate(new EmblemTemplate());
                eh.getEmblemTemplateLine().getEmblemTemplate().setCustomer(invoiceHeader.getCustomer());
                GenericPrice gp = pdPrices.findPrice(7, eh.getEmblemTemplateLine(),
                        invoiceHeader.getInvoiceDate());
                eh.setEmblemCharge((gp == null) ? -999 : gp.getPrice());
            }
            ArrayList al = (ArrayList) prices[eh.getEmblemType()].get(eh.getEmblemCharge());
            if (al == null) {
                // Create new ArrayList
                al = new ArrayList();
                prices[eh.getEmblemType()].put(eh.getEmblemCharge(), al);
            }
            // Sticky as in the direct path: one history without a charge sets price to -999 on
            // every line this call writes.
            if (eh.getEmblemCharge() == -999)
                price = -999;

            if (eh.getStatus() == 0)
                al.add(eh);

            if (eh.getEmblemCharge() == -999) {
                eh.setAmount(0.0);
            } else {
                eh.setAmount(ABSUtil.round(eh.getEmblemCharge() * eh.getQuantity(),
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            }
            // Only status-0 histories feed the related lists and the running totals. In detailed
            // mode type 3 uses the OTHER set, type 1 COMPANY and type 2 NAME; otherwise the
            // generic set is used.
            if (eh.getStatus() == 0) {
                if (detailed) {
                    if (eh.getEmblemType() == 3) {
                        insertOrUpdateRelatedInfo(ccrp, ccil, ila, costCenterReportLines_OTHER,
                                costCenterInvoiceLines_OTHER, invoiceLineActivitiesPerProcBU_OTHER,
                                eh);
                    } else if (eh.getEmblemType() == 1) {
                        insertOrUpdateRelatedInfo(ccrp, ccil, ila, costCenterReportLines_COMPANY,
                                costCenterInvoiceLines_COMPANY, invoiceLineActivitiesPerProcBU_COMPANY,
                                eh);
                    } else if (eh.getEmblemType() == 2) {
                        insertOrUpdateRelatedInfo(ccrp, ccil, ila, costCenterReportLines_NAME,
                                costCenterInvoiceLines_NAME, invoiceLineActivitiesPerProcBU_NAME,
                                eh);
                    }
                } else {
                    insertOrUpdateRelatedInfo(ccrp, ccil, ila, costCenterReportLines, costCenterInvoiceLines,
                            invoiceLineActivitiesPerProcBU, eh);
                }
                billQty += eh.getQuantity();
                amount += eh.getAmount();
            }
        }

        if (detailed) {// This case is per type of emblem
            boolean hasElem = false;
            // Totals are reset for each type and summed over all of its charge groups, so each
            // type merges its charges into one line. Example: 4 company emblems at 1.00 and 2 at
            // 1.50 give one line of quantity 6 and amount 7.00. hasElem is true whenever the type
            // has a group, even an empty one.
            for (int i = 0; i < 4; i++) {
                Iterator enumKeys = prices[i].keySet().iterator();
                hasElem = false;
                billQty = 0;
                amount = 0;
                while (enumKeys.hasNext()) {
                    hasElem = true;
                    Double dPrice = (Double) enumKeys.next();
                    ArrayList lines = (ArrayList) prices[i].get(dPrice);

                    Iterator itLines = lines.iterator();
                    // Sum the qty and amount of all lines
                    while (itLines.hasNext()) {
                        EmblemHistory ehBIS = (EmblemHistory) itLines.next();
                        billQty += ehBIS.getQuantity();
                        amount += ehBIS.getAmount();
                    }
                }
                if (hasElem) {
                    String description = null;
                    if (i == 3) {
                        // Descriptions come from the resource bundle, keyed per emblem type.
                        description = res.getString("txtOtherEmblems");
                    } else if (i == 1) {
                        description = res.getString("txtCompanyEmblems");
                    } else if (i == 2) {
                        description = res.getString("txtNameEmblems");
                    }

                    if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0) {
                        // Quantity and the rounded amount go to the factory with the session's
                        // unit. Subtype and price are set afterwards, and the price is 0 unless
                        // some emblem had no charge.
                        InvoiceLine invLine = createVariousInvoiceLine(
                                custInvGen.getInvoiceEntities().getInvoiceLineTypes()
                                .get(12),
                                invoiceHeader, "EMBLEM", description, billQty,
                                0, 0, ABSUtil.round(amount,
                                        invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
                                0, session.getCurrentBusinessUnit().getID(), "", 0, 0, 0, 0);
                        invLine.setInvoiceLineSubType(10L);
                        invLine.setPrice(price);
                        if (i == 3) {
                            setAllRelatedInfo(costCenterReportLines_OTHER, costCenterInvoiceLines_OTHER,
                                    invoiceLineActivitiesPerProcBU_OTHER, invLine);
                        } else if (i == 1) {
                            setAllRelatedInfo(costCenterReportLines_COMPANY, costCenterInvoiceLines_COMPANY,
                                    invoiceLineActivitiesPerProcBU_COMPANY, invLine);
                        } else if (i == 2) {
                            setAllRelatedInfo(costCenterReportLines_NAME, costCenterInvoiceLines_NAME,
                                    invoiceLineActivitiesPerProcBU_NAME, invLine);
                        }
                    }
                }
            }
        } else {
            if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0) {
                // write a single line with all emblems together
                InvoiceLine invLine = createVariousInvoiceLine(
                        custInvGen.getInvoiceEntities().getInvoiceLineTypes()
                        .get(12),
                        invoiceHeader, "EMBLEM",
                        getInvLineDescription(custInvGen.getInvoiceEntities().getInvoiceLineTypes()
                                .get(12), invoiceHeader.getCustomer().getLanguage(),
                                custInvGen.getInvoiceEntities().getPlantLanguage()),
                        billQty, 0, 0,
                        ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
                        0, session.getCurrentBusinessUnit().getID(), "", 0, 0, 0, 0);
                invLine.setInvoiceLineSubType(10L);
                invLine.setPrice(price);
                setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines,
                        invoiceLineActivitiesPerProcBU, invLine);
            }
        }
        // The complete emblem list is handed over, including histories skipped for lack of product
        // or template.
        invoiceEntities.getProcessedInvoiceEntities().setEmblemHistories(emblemHistories);
    }

    /**
     * Prices each issue history, sets its status and amount, and collects status-0 histories into
     * cost-center report, cost-center invoice and activity lists. It then writes PREP CHARGE
     * lines: one per distinct cost center when the customer splits invoices with value 2,
     * otherwise one overall. Every line is booked on the processing unit of the first history in
     * the list.
     */
    private void createInvoiceLineforIssueHistory(AbstractCustomerInvoiceGenerator custInvGen,
            InvoiceHeader invoiceHeader, ArrayList issueLines,
            CostCenterReportProcess ccrp, CostCenterInvoiceLineProcess ccil, InvoiceLineActivityProcess ila,
            boolean exportProteus) throws ServerArchipelException {
        ArrayList distinctCostCenters = new ArrayList();
        double billQty = 0.0;
        double amount = 0;
        Date endFreeDate = ABSUtil.getDatePlusDays(invoiceHeader.getCustomer().getDateActive(),
                invoiceHeader.getCustomer().getDaysNoPrepCharge());
        custInvGen.write_debugMessage(2, "End Free Date=" + endFreeDate);
        // data for generic emblem
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
        boolean priceNull = false;
        BusinessUnit processBU = null;
        Iterator it = issueLines.iterator();
        while (it.hasNext()) {
            IssueHistory ih = (IssueHistory) it.next();
            // Only the first history fixes processBU; later histories on other units do not change
            // it.
            if (processBU == null) {
                processBU = ih.getProcessBusinessUnit();
            }
            IPOPrice poPrice = pdCustomerPrepCharge.getActualPrice(
                    invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(),
                    (ih.getReasonCode() == null) ? -1 : ih.getReasonCode().getID());

            double price = (poPrice == null) ? -999 : poPrice.getPrice();
            // Follows the status order of setStatusAndAmountOnIssueHystory with two differences.
            // The free-period test uses the in-circulation date under EXPORTPROTEUS. A status 1 or
            // 2 history without a price gets price 0 instead of only a zero prep charge.
            if ((ih.getIssueStatus() == 1)
                    || (ih.getIssueStatus() == 2)) {
                if (poPrice == null)
                    price = 0;
            } else if ((ih.getReasonCode() != null) && (!ih.getReasonCode().isAllowPrepCharges())
                    && (ih.getIssueStatus() == 0))
                ih.setIssueStatus(3);
            else if (ABSUtil.compareSQLDates((!exportProteus ? ih.getAssignDate() : ih.getInCircDate()),
                    endFreeDate) < 0)
                ih.setIssueStatus(4);
            else if (poPrice == null)
                ih.setIssueStatus(5);
            else if (ih.getIssueStatus() == 5)
                ih.setIssueStatus(0);

            // A history at status 3 without a price stores 0 instead of -999 as its prep charge.
            if ((ih.getIssueStatus() == 3) && (poPrice == null))
                price = 0;
            setPrepCharge(price, ih);

            // The amount depends on the lookup, not on the status. Example: price 2.00 and
            // quantity 5 give 10.00 even for a status 4 history, but only status-0 amounts are
            // collected below.
            ih.setAmount((poPrice == null) ? 0
                    : ABSUtil.round(price * ih.getQuantity(),
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            custInvGen.write_debugMessage(6, "IssueHistoryID=" + ih.getID() + ", QTY=" + ih.getQuantity()
                    + ", price=" + price + ", ReasonCodeID="
                    + ((ih.getReasonCode() == null) ? -999 : ih.getReasonCode().getID()) + ", STATUS="
                    + ih.getIssueStatus() + ", ASSIGNDATE=" + (!exportProteus ? ih.getAssignDate() : ih.getInCircDate())
                    + " ON BusinessUnit_ID= " + processBU.getID());
            // Only status 0 is billed. Report entries use the week of the assign or in-circulation
            // date, while activity entries always use the assign date. The cost center goes onto
            // activity entries only when invoices are split per cost center.
            if (ih.getIssueStatus() == 0) {
                ccrp.insertOrUpdateCostCenterReport(costCenterReportLines,
                        ih.getDistributionPoint().getCostCenter(),
                        ABSUtil.getYearNumberOfWeek(!exportProteus ? ih.getAssignDate() : ih.getInCircDate()),
                        ABSUtil.getWeekNumber(!exportProteus ? ih.getAssignDate() : ih.getInCircDate()),
                        ih.getQuantity(), ih.getAmount());
                ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines,
                        ih.getDistributionPoint().getCostCenter(), ih.getQuantity(), ih.getAmount(),
                        ih.getQuantity(), false);
                ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,
                        ih.getProcessBusinessUnit(),
                        invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null
                                : ih.getDistributionPoint().getCostCenter(),
                        ABSUtil.getYearNumberOfWeek(ih.getAssignDate()),
                        ABSUtil.getWeekNumber(ih.getAssignDate()), ih.getQuantity(), ih.getAmount());

                amount += ih.getAmount();
                billQty += ih.getQuantity();
                if (!existsCostCenter(distinctCostCenters,
                        ih.getDistributionPoint().getCostCenter().getID())) {
                    distinctCostCenters.add(ih.getDistributionPoint().getCostCenter());
                }
            }
            // Any history without a price, billed or not, marks every line of this call with price
            // -999.
            if (price == -999)
                priceNull = true;
        }
        // For each cost center, the billed quantity is what processCostCenterReport returns for
        // its extracted report lines, and the amount is that extract's total. A center whose
        // quantity comes out 0 gets no line.
        if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
            Iterator itCC = distinctCostCenters.iterator();
            while (itCC.hasNext()) {
                CostCenter costCenter = (CostCenter) itCC.next();
                ArrayList costCenterReportLinesSplit = ccrp.extractCostCenterReport(costCenterReportLines,
                        costCenter.getID());
                ArrayList costCenterInvoiceLinesSplit = ccil.extractCostCenterInvoice(costCenterInvoiceLines,
                        costCenter.getID());
                ArrayList invoiceLineActivitiesPerProcBUSplit = ila
                        .extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID());
                if ((costCenterReportLinesSplit != null) && (costCenterReportLinesSplit.size() > 0)) {
                    billQty = ccrp.processCostCenterReport(
                            costCenterReportLinesSplit, 0.0, 0.0, 0, false, 0, 1.0);
                    if (billQty != 0) {
                        InvoiceLine invLine = createVariousInvoiceLine(
                                custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(
                                        12),
                                invoiceHeader, "PREP CHARGE",
                                getInvLineDescription(
                                        custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(
                                                12),
                                        invoiceHeader.getCustomer().getLanguage(),
                                        custInvGen.getInvoiceEntities().getPlantLanguage()),
                                billQty, 0, 0,
                                ABSUtil.round(ccrp.getTotalAmountCostCenterReport(costCenterReportLinesSplit),
                                        invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
                                0, processBU.getID(), "", 0, 0, 0, 0);
                        invLine.setInvoiceLineSubType(9L);
                        // The price is -999 when any history lacked a price, otherwise 0; the line
                        // carries quantity and amount only.
                        invLine.setPrice(priceNull ? -999 : 0);
                        setAllRelatedInfo(costCenterReportLinesSplit, costCenterInvoiceLinesSplit,
                                invoiceLineActivitiesPerProcBUSplit, invLine);
                    }
                }
            }
        } else {
            // Uses the running sums, so a total quantity of 0 suppresses the line even when
            // amounts were collected.
            if (billQty != 0) {
                InvoiceLine invLine = createVariousInvoiceLine(
                        custInvGen.getInvoiceEntities().getInvoiceLineTypes()
                        .get(12),
                        invoiceHeader, "PREP CHARGE",
                        getInvLineDescription(
                                custInvGen.getInvoiceEntities().getInvoiceLineTypes()
                                .get(12),
                                invoiceHeader.getCustomer().getLanguage(),
                                custInvGen.getInvoiceEntities().getPlantLanguage()),
                        billQty, 0, 0,
                        ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 0,
                        processBU.getID(), "", 0, 0, 0, 0);
                invLine.setInvoiceLineSubType(9L);
                invLine.setPrice(priceNull ? -999 : 0);
                setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines,
                        invoiceLineActivitiesPerProcBU, invLine);
            }
        }

    }

    /**
     * Overridable hook shared by the direct and periodical paths to hand issue histories to the
     * processed entities.
     */
    protected void setProcessedEntities(ArrayList issueLines) {
        invoiceEntities.getProcessedInvoiceEntities().setIssueHistories(issueLines);
    }

    /**
     * Books one emblem history into the three lists under its distribution point's cost center and
     * the year and week of its issue date. Its activity entries use the history's business unit
     * and carry no cost center.
     */
    private void insertOrUpdateRelatedInfo(CostCenterReportProcess ccrp, CostCenterInvoiceLineProcess ccil,
            InvoiceLineActivityProcess ila, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines,
            ArrayList invoiceLineActivitiesPerProcBU, EmblemHistory eh) {
        ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, eh.getDistributionPoint().getCostCenter(),
                ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
                eh.getQuantity(), eh.getAmount());
        ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, eh.getDistributionPoint().getCostCenter(),
                eh.getQuantity(), eh.getAmount(), eh.getQuantity(), false);
        ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, eh.getBusinessUnit(),
                null, ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
                eh.getQuantity(), eh.getAmount());
    }

    /**
     * Prices printed labels and writes label lines. Code labels (label type 1) and all others,
     * treated as name labels, keep separate totals and lists. Prices come from getPOPriceCode and
     * getPOPriceName unless the customer has no layout of the label's type. With split invoicing a
     * code and a name line are written per cost center, otherwise at most one of each, all on the
     * business unit of the first queue entry.
     */
    protected void createLabelInvoiceLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        ArrayList printLabelLines = custInvGen.getInitialCollection(CustomerCollection.PRINTLABELS);

        if ((printLabelLines == null) || (printLabelLines.size() == 0))
            return;
        IPOPrice poPriceCode = getPOPriceCode(custInvGen, invoiceHeader);
        IPOPrice poPriceName = getPOPriceName(custInvGen, invoiceHeader);

        // data for code labels
        double billQtyCode = 0;
        double amountCode = 0;
        double priceCode = (poPriceCode == null) ? -999 : poPriceCode.getPrice();
        ArrayList costCenterReportLinesCode = new ArrayList();
        ArrayList costCenterInvoiceLinesCode = new ArrayList();
        ArrayList invoiceLineActivitiesPerProcBUCode = new ArrayList();

        // data for name labels
        double billQtyName = 0;
        double amountName = 0;
        double priceName = (poPriceName == null) ? -999 : poPriceName.getPrice();
        ArrayList distinctCostCenters = new ArrayList();
        BusinessUnit processBU = null;
        ArrayList costCenterReportLinesName = new ArrayList();
        ArrayList costCenterInvoiceLinesName = new ArrayList();
        ArrayList invoiceLineActivitiesPerProcBUName = new ArrayList();
        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
        InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);
        Iterator it = printLabelLines.iterator();
        while (it.hasNext()) {
            PrintQueue printQueue = (PrintQueue) it.next();
            if (processBU == null) {
                processBU = printQueue.getBusinessUnit();
            }
            // Label type 1 takes the code price and every other type the name price; either may be
            // -999 when no price exists.
            printQueue.setPrice(
                    (printQueue.getLabelLayout().getLabelType() == 1) ? priceCode
                            : priceName);
            // If the code or name label layout is not defined on the customer,
            // use the default label layout price.
            if (((printQueue.getLabelLayout().getLabelType() == 1)
                    && (invoiceHeader.getCustomer().getCodeLabelLayout() == null))
                    || ((printQueue.getLabelLayout().getLabelType() == 2)
                    && (invoiceHeader.getCustomer().getNameLabelLayout() == null))) {
                // Setting status 1 takes the label out of the status-0 billing below, although it
                // still gets the default layout price, or 0, and an amount.
                printQueue.setStatus(1);
                // read default label price
                IPOPrice poPriceLL = pdLabelLayoutPrice.getActualPrice(printQueue.getLabelLayout().getID(),
                        invoiceHeader.getEndDate());
                if (poPriceLL != null)
                    printQueue.setPrice(poPriceLL.getPrice());
                else {
                    printQueue.setPrice(0);
                }
            }
            // Qty * Price
            printQueue.setAmount(
                    (printQueue.getPrice() == -999) ? 0 : (printQueue.getPrice() * printQueue.getQuantity()));

            custInvGen
                    .write_debugMessage(3,
                            ((printQueue
                                    .getLabelLayout()
                                    .getLabelType() == 1
                                            ? "CODE"
                                            : "NAME"))
                                    + "LabelLayout " + printQueue.getLabelLayout().getCode() + ", QTY="
                                    + printQueue.getQuantity() + ", STATUS=" + printQueue.getStatus()
                                    + ", CREATIONDATE=" + printQueue.getCreationDate());

            // Only status-0 labels are billed. The cost center is that of the wearer's
            // distribution point, or the customer's default when the label has no wearer
            // employment. Amounts are price times quantity without rounding, for example 0.35 and
            // 10 give 3.50, and 0 for a -999 price.
            if (printQueue.getStatus() == 0) {
                CostCenter cc = null;
                if (printQueue.getWearerEmployment() != null) {
                    cc = printQueue.getWearerEmployment().getDistributionPoint().getCostCenter();
                } else {
                    cc = custInvGen.getInvoiceEntities()
                            .getDefaultCostCenter(invoiceHeader.getCustomer().getID());
                }
                // Cost centers are deduplicated by ID, so each center gets its own split lines
                // only once.
                if (!existsCostCenter(distinctCostCenters, cc.getID())) {
                    distinctCostCenters.add(cc);
                }
                if (printQueue.getLabelLayout().getLabelType() == 1) {
                    insertOrUpdateRelatedInfoPrintQueue(ccrp, ccil, ila, invoiceHeader, costCenterReportLinesCode,
                            costCenterInvoiceLinesCode, invoiceLineActivitiesPerProcBUCode, printQueue, cc);
                    amountCode += printQueue.getAmount();
                    billQtyCode += printQueue.getQuantity();
                } else {
                    insertOrUpdateRelatedInfoPrintQueue(ccrp, ccil, ila, invoiceHeader, costCenterReportLinesName,
                            costCenterInvoiceLinesName, invoiceLineActivitiesPerProcBUName, printQueue, cc);
                    amountName += printQueue.getAmount();
                    billQtyName += printQueue.getQuantity();
                }

            }
        }
        // Per cost center, a code and a name line are written whenever extraction found report
        // lines, with the quantity from processCostCenterReport. Unlike the non-split branch,
        // there is no zero-quantity test here.
        if ((invoiceHeader.getCustomer().getSplitInvoices() == 2) ) {
            Iterator itCC = distinctCostCenters.iterator();
            while (itCC.hasNext()) {
                CostCenter costCenter = (CostCenter) itCC.next();

                ArrayList costCenterReportLinesSplitCode = ccrp
                        .extractCostCenterReport(costCenterReportLinesCode, costCenter.getID());
                ArrayList costCenterInvoiceLinesSplitCode = ccil
                        .extractCostCenterInvoice(costCenterInvoiceLinesCode, costCenter.getID());
                ArrayList invoiceLineActivitiesPerProcBUSplitCode = ila
                        .extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBUCode, costCenter.getID());
                if ((costCenterReportLinesSplitCode != null) && (costCenterReportLinesSplitCode.size() > 0)) {
                    billQtyCode = ccrp.processCostCenterReport(
                            costCenterReportLinesSplitCode, 0.0, 0.0, 0, false, 0, 1.0);
                    InvoiceLine invLineCode = createVariousInvoiceLine(
                            custInvGen.getInvoiceEntities().getInvoiceLineTypes()
                            .get(12),
                            invoiceHeader, res.getString("invoiceLineCode_CodeLabel"),
                            getInvLineDescription(custInvGen.getInvoiceEntities().getInvoiceLineTypes()
                                    .get(12), invoiceHeader.getCustomer().getLanguage(),
                                    custInvGen.getInvoiceEntities().getPlantLanguage()),
                            billQtyCode, 0, 0,
                            ABSUtil.round(ccrp.getTotalAmountCostCenterReport(costCenterReportLinesSplitCode), invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
                            0, processBU.getID(), "", 0, 0, 0, 0);
                    invLineCode.setInvoiceLineSubType(11L);
                    invLineCode.setPrice(priceCode);

                    setAllRelatedInfo(costCenterReportLinesSplitCode, costCenterInvoiceLinesSplitCode,
                            invoiceLineActivitiesPerProcBUSplitCode, invLineCode);

                }
                ArrayList costCenterReportLinesSplitName = ccrp
                        .extractCostCenterReport(costCenterReportLinesName, costCenter.getID());
                ArrayList costCenterInvoiceLinesSplitName = ccil
                        .extractCostCenterInvoice(costCenterInvoiceLinesName, costCenter.getID());
                ArrayList invoiceLineActivitiesPerProcBUSplitName = ila
                        .extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBUName, costCenter.getID());
                if ((costCenterReportLinesSplitName != null) && (costCenterReportLinesSplitName.size() > 0)) {
                    billQtyName = ccrp.processCostCenterReport(
                            costCenterReportLinesSplitName, 0.0, 0.0, 0, false, 0, 1.0);
                    InvoiceLine invLineName = createVariousInvoiceLine(
                            custInvGen.getInvoiceEntities().getInvoiceLineTypes()
                            .get(12),
                            invoiceHeader, res.getString("invoiceLineCode_NameLabel"),
                            getInvLineDescription(custInvGen.getInvoiceEntities().getInvoiceLineTypes()
                                    .get(12), invoiceHeader.getCustomer().getLanguage(),
                                    custInvGen.getInvoiceEntities().getPlantLanguage()),
                            billQtyName, 0, 0,
                            ABSUtil.round(ccrp.getTotalAmountCostCenterReport(costCenterReportLinesSplitName), invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
                            0, processBU.getID(), "", 0, 0, 0, 0);
                    invLineName.setInvoiceLineSubType(11L);
                    invLineName.setPrice(priceName);

                    setAllRelatedInfo(costCenterReportLinesSplitName, costCenterInvoiceLinesSplitName,
                            invoiceLineActivitiesPerProcBUSplitName, invLineName);

                }
            }
        } else {

            // Without split invoicing each label kind gives at most one line from its running
            // totals, written only when its quantity is not 0.
            if (billQtyCode != 0) {
                InvoiceLine invLineCode = createVariousInvoiceLine(
                        custInvGen.getInvoiceEntities().getInvoiceLineTypes()
                        .get(12),
                        invoiceHeader, res.getString("invoiceLineCode_CodeLabel"),
                        getInvLineDescription(custInvGen.getInvoiceEntities().getInvoiceLineTypes()
                                .get(12), invoiceHeader.getCustomer().getLanguage(),
                                custInvGen.getInvoiceEntities().getPlantLanguage()),
                        billQtyCode, 0, 0,
                        ABSUtil.round(amountCode, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 0,
                        processBU.getID(), "", 0, 0, 0, 0);
                invLineCode.setInvoiceLineSubType(11L);
                invLineCode.setPrice(priceCode);

                setAllRelatedInfo(costCenterReportLinesCode, costCenterInvoiceLinesCode,
                        invoiceLineActivitiesPerProcBUCode, invLineCode);
            }
            if (billQtyName != 0) {
                InvoiceLine invLineName = createVariousInvoiceLine(
                        custInvGen.getInvoiceEntities().getInvoiceLineTypes()
                        .get(12),
                        invoiceHeader, res.getString("invoiceLineCode_NameLabel"),
                        getInvLineDescription(custInvGen.getInvoiceEntities().getInvoiceLineTypes()
                                .get(12), invoiceHeader.getCustomer().getLanguage(),
                                custInvGen.getInvoiceEntities().getPlantLanguage()),
                        billQtyName, 0, 0,
                        ABSUtil.round(amountName, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 0,
                        processBU.getID(), "", 0, 0, 0, 0);
                invLineName.setInvoiceLineSubType(11L);
                invLineName.setPrice(priceName);

                setAllRelatedInfo(costCenterReportLinesName, costCenterInvoiceLinesName,
                        invoiceLineActivitiesPerProcBUName, invLineName);
            }
        }
        // The complete print list is handed over, including labels set to status 1 above.
        invoiceEntities.getProcessedInvoiceEntities().setPrintLabelLines(printLabelLines);
    }

    /**
     * Returns null when the customer has no name label layout. Otherwise it uses the customer's
     * own price for label type 2 at the header's end date and falls back to the default price of
     * the customer's name layout. It returns null again when neither exists, which the caller
     * turns into -999.
     */
    private IPOPrice getPOPriceName(AbstractCustomerInvoiceGenerator custInvGen,
            InvoiceHeader invoiceHeader) throws ServerArchipelException {
        IPOPrice poPriceName = null;
        if (invoiceHeader.getCustomer().getNameLabelLayout() != null) {
            // read customer labellayout price
            poPriceName = pdCustomerLabelLayoutPrice.getActualPrice(
                    invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 2);
            if (poPriceName == null) {
                custInvGen
                        .write_debugMessage(2, "CustomerLabelLayoutPrice not defined for name label layout "
                                + invoiceHeader.getCustomer().getNameLabelLayout().getCode());
                // read default label price
                poPriceName = pdLabelLayoutPrice.getActualPrice(
                        invoiceHeader.getCustomer().getNameLabelLayout().getID(), invoiceHeader.getEndDate());
                if (poPriceName == null) {
                    custInvGen
                            .write_debugMessage(2, "LabelLayoutPrice not defined for name label layout "
                                    + invoiceHeader.getCustomer().getNameLabelLayout().getCode());
                }
            }
            if (poPriceName != null) {
                custInvGen.write_debugMessage(2,
                        "Price for Name label layout " + invoiceHeader.getCustomer().getNameLabelLayout().getCode()
                                + "=" + poPriceName.getPrice());
            }
        }
        return poPriceName;
    }

    /**
     * Same lookup for the code layout with label type 1: customer price first, then the layout's
     * default price, or null.
     */
    private IPOPrice getPOPriceCode(AbstractCustomerInvoiceGenerator custInvGen,
            InvoiceHeader invoiceHeader) throws ServerArchipelException {
        IPOPrice poPriceCode = null;
        if (invoiceHeader.getCustomer().getCodeLabelLayout() != null) {
            // read customer labellayout price
            poPriceCode = pdCustomerLabelLayoutPrice.getActualPrice(
                    invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 1);
            if (poPriceCode == null) {
                custInvGen
                        .write_debugMessage(2, "CustomerLabelLayoutPrice not defined for code label layout "
                                + invoiceHeader.getCustomer().getCodeLabelLayout().getCode());
                // read default label price
                poPriceCode = pdLabelLayoutPrice.getActualPrice(
                        invoiceHeader.getCustomer().getCodeLabelLayout().getID(), invoiceHeader.getEndDate());
                if (poPriceCode == null) {
                    custInvGen
                            .write_debugMessage(2, "LabelLayoutPrice not defined for code label layout "
                                    + invoiceHeader.getCustomer().getCodeLabelLayout().getCode());
                }
            }
            if (poPriceCode != null) {
                custInvGen.write_debugMessage(2,
                        "Price for Code label layout "
                                + invoiceHeader.getCustomer().getCodeLabelLayout().getCode() + "="
                                + poPriceCode.getPrice());
            }
        }
        return poPriceCode;
    }

    /**
     * The creation date is converted through its millisecond value into java.sql.Date for the week
     * helpers. The cost center goes onto activity entries only under split invoicing with value 2.
     */
    private void insertOrUpdateRelatedInfoPrintQueue(CostCenterReportProcess ccrp,
            CostCenterInvoiceLineProcess ccil, InvoiceLineActivityProcess ila, InvoiceHeader invoiceHeader,
            ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines,
            ArrayList invoiceLineActivitiesPerProcBU, PrintQueue printQueue, CostCenter cc) {
        ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, cc,
                ABSUtil.getYearNumberOfWeek(new Date(printQueue.getCreationDate().getTime())),
                ABSUtil.getWeekNumber(new Date(printQueue.getCreationDate().getTime())),
                printQueue.getQuantity(), printQueue.getAmount());

        ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, cc, printQueue.getQuantity(),
                printQueue.getAmount(), printQueue.getQuantity(), false);

        ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,
                printQueue.getBusinessUnit(),
                invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : cc,
                ABSUtil.getYearNumberOfWeek(new Date(printQueue.getCreationDate().getTime())),
                ABSUtil.getWeekNumber(new Date(printQueue.getCreationDate().getTime())),
                printQueue.getQuantity(), printQueue.getAmount());
    }

    /**
     * Charges out-of-circulation histories the customer's restocking fee at the header's end date
     * and stores the fee as their residual value. Histories with status 0 or 5 are billed and
     * collected into the cost-center and activity lists by their out-of-circulation week. One line
     * per cost center is written under split invoicing and one overall otherwise, all with subtype
     * 12.
     */
    protected void createRestockingInvoiceLines(InvoiceHeader invoiceHeader)
            throws ServerArchipelException {
        ArrayList outOfCircLines = custInvGen
                .getInitialCollection(CustomerCollection.RESTOCKINGLINES);

        if ((outOfCircLines == null) || (outOfCircLines.size() == 0))
            return;
        double price = 0;
        double billQty = 0;
        double amount = 0;
        String remark = "";
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        ArrayList distinctCostCenters = new ArrayList();
        ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
        BusinessUnit processBU = null;
        IPOPrice poPrice = pdCustomerRestockingFeePrice
                .getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate());
        Iterator it = outOfCircLines.iterator();
        String code = res.getString("RESTOCK");
        String description = res.getString("RESTOCK_DESCR");
        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
        InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);
        while (it.hasNext()) {
            OutOfCirculationHistory och = (OutOfCirculationHistory) it.next();
            // the restocking fee price is stored as residual value
            och.setResidualValue((poPrice == null) ? -999 : poPrice.getPrice());
            // Example: a fee of 4.00 and a quantity of 3 give 12.00; without a fee the residual
            // value is -999 and the amount 0.
            och.setAmount((poPrice == null) ? 0
                    : ABSUtil.round(och.getResidualValue() * och.getQuantity(),
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            custInvGen.write_debugMessage(3,
                    "RESVAL=" + och.getResidualValue() + ", QTY=" + och.getQuantity() + ", PERC="
                            + och.getToBeChargePercentage() + ", STATUS=" + och.getStatus());

            // Statuses 0 and 5 are both billed here, while the issue and label passes bill only 0.
            // price is set only for these, so it stays 0 when none qualifies.
            if ((och.getStatus() == 0)
                    || (och.getStatus() == 5)) {
                price = (poPrice == null) ? -999 : poPrice.getPrice();
                ccrp.insertOrUpdateCostCenterReport(costCenterReportLines,
                        och.getDistributionPoint().getCostCenter(),
                        ABSUtil.getYearNumberOfWeek(och.getOutOfCircDate()),
                        ABSUtil.getWeekNumber(och.getOutOfCircDate()), och.getQuantity(), och.getAmount());
                ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines,
                        och.getDistributionPoint().getCostCenter(), och.getQuantity(), och.getAmount(),
                        och.getQuantity(), false);

                ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,
                        och.getProcessBusinessUnit(),
                        invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null
                                : och.getDistributionPoint().getCostCenter(),
                        ABSUtil.getYearNumberOfWeek(och.getOutOfCircDate()),
                        ABSUtil.getWeekNumber(och.getOutOfCircDate()), och.getQuantity(), och.getAmount());
                amount += och.getAmount();
                billQty += och.getQuantity();
                if (!existsCostCenter(distinctCostCenters, och.getDistributionPoint().getCostCenter().getID())) {
                    distinctCostCenters.add(och.getDistributionPoint().getCostCenter());
                }
            }

        }
        if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
            Iterator itCC = distinctCostCenters.iterator();
            while (itCC.hasNext()) {
                CostCenter costCenter = (CostCenter) itCC.next();
                ArrayList costCenterReportLinesSplit = ccrp.extractCostCenterReport(costCenterReportLines,
                        costCenter.getID());
                ArrayList costCenterInvoiceLinesSplit = ccil.extractCostCenterInvoice(costCenterInvoiceLines,
                        costCenter.getID());
                ArrayList invoiceLineActivitiesPerProcBUSplit = ila
                        .extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID());
                if ((costCenterReportLinesSplit != null) && (costCenterReportLinesSplit.size() > 0)) {
                    billQty = ccrp.processCostCenterReport(
                            costCenterReportLinesSplit, 0.0, 0.0, 0, false, 0, 1.0);
                    if (billQty != 0) {
                        // The business unit is the processing unit of the first activity entry in
                        // the full list, not in the split list. That list has at least one entry
                        // whenever a quantity was collected.
                        InvoiceLine invLine = createVariousInvoiceLine(
                                custInvGen.getInvoiceEntities().getInvoiceLineTypes()
                                .get(12),
                                invoiceHeader, code, description, billQty, 0, 0,
                                ABSUtil.round(ccrp.getTotalAmountCostCenterReport(costCenterReportLinesSplit),
                                        invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
                                price,
                                ((InvoiceLineActivity) invoiceLineActivitiesPerProcBU.get(0)).getProcessingBusinessUnit().getID(), "", 0,
                                0, 0, 0);
                        if (!remark.equals(""))
                            invLine.setRemark("(Product, Size)=" + remark.substring(1));
                        invLine.setInvoiceLineSubType(12L);
                        invLine.setPrice(price);

                        setAllRelatedInfo(costCenterReportLinesSplit, costCenterInvoiceLinesSplit,
                                invoiceLineActivitiesPerProcBUSplit, invLine);
                    }

                }
            }
        } else {
            // Without split invoicing the quantity is the report list's total quantity rather than
            // the running billQty sum, while the amount is the running sum.
            billQty = ccrp.getTotalQuantityCostCenterReport(costCenterReportLines);
            if (billQty != 0) {
                InvoiceLine invLine = createVariousInvoiceLine(
                        custInvGen.getInvoiceEntities().getInvoiceLineTypes()
                        .get(12),
                        invoiceHeader, code, description, billQty, 0, 0,
                        ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), price,
                        ((InvoiceLineActivity) invoiceLineActivitiesPerProcBU.get(0)).getProcessingBusinessUnit().getID(), "", 0, 0,
                        0, 0);
                if (!remark.equals(""))
                    invLine.setRemark("(Product, Size)=" + remark.substring(1));
                invLine.setInvoiceLineSubType(12L);
                invLine.setPrice(price);

                setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines,
                        invoiceLineActivitiesPerProcBU, invLine);
            }
        }
        // The complete restocking list is handed over, including histories that were not billed.
        invoiceEntities.getProcessedInvoiceEntities().setRestockingLines(outOfCircLines);

    }
}
