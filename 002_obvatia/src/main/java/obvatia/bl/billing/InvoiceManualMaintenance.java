package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceHeaderCurrency;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDTaxDefinition;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Keeps the generated lines of an invoice up to date while the invoice is maintained by hand
 * (special orders, credit notes, lines changed on the route assistant): the tax lines (type 18),
 * the special charge lines (type 16) and the minimum invoice amount line (type 17), and fills
 * the data of invoices and lines that are created by hand.
 * <p>
 * One instance serves one maintenance action; refreshDBInfoForManualIH reads the invoice line
 * types and settings of the current plant before the other methods are used.
 */
@Service
@Scope("prototype")
public class InvoiceManualMaintenance implements MethodObject {

    /** Invoice line type of the special charge lines. */
    public static final int LINE_TYPE_SPECIAL_CHARGE = 16;
    /** Invoice line type of the minimum invoice amount line. */
    public static final int LINE_TYPE_MIN_INVOICE_AMOUNT = 17;
    /** Invoice line type of the tax lines. */
    public static final int LINE_TYPE_TAX = 18;

    /** Related tax group kinds (appliesTo) of the tax group lookup. */
    private static final int TAX_GROUP_FOR_INVOICE_LINE_TYPE = 1;
    private static final int TAX_GROUP_FOR_SPECIAL_CHARGE = 2;

    private Session session = AppServer.getCurrentSession();
    private IPDInvoiceLine pdInvoiceLine;
    private IPDInvoiceLineType pdInvoiceLineType;
    private IPDPlantInvoiceLineType pdPlantInvoiceLineType;
    private IPDTaxGroup pdTaxGroup;
    private IPDTaxDefinition pdTaxDefinition;
    private IPDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;

    private InvoiceLineType invoiceLineTypeTAX;
    private InvoiceLineType invoiceLineTypeMinInvAmount;
    private InvoiceLineType invoiceLineTypeSpecialCharge;
    private boolean settlementActive;
    private boolean taxDefinitionUS;
    /**
     * Set by refreshDBInfoForManualIH and replaced by setRoundTotalAmntInvoice. Whichever of the
     * two runs last wins.
     */
    private int roundTotalAmntInvoice;
    /**
     * Stays -1 until refreshTaxableCountry sets it. fillManualInvoiceHeaderInfo only uses a value
     * above 0.
     */
    private long customerID = -1;
    /**
     * Stays -1 until refreshTaxableCountry runs. It is passed unchanged to every tax group lookup,
     * so that call has to come first.
     */
    private long taxableCountryID = -1;
    private Currency customerInvoiceCurrency;
    private Currency plantCountryCurrency;
    /** Tax groups whose lines carry no state tax in the state loaded by loadStatesTaxGroup. */
    private ArrayList<TaxGroup> taxGroupsToSuppress = new ArrayList<TaxGroup>();
    /** Tax groups of the state loaded by loadStatesTaxGroup. */
    private ArrayList statesTaxGroups = new ArrayList();

    public InvoiceManualMaintenance() {
        super();
    }

    /**
     * A tax line found in a list of invoice lines, with its position in the list.
     */
    public static class InvLineAndIndex {

        private final InvoiceLineVarious invLineVarious;
        private final int indexOf;

        public InvLineAndIndex(InvoiceLineVarious invLineVarious, int indexOf) {
            this.invLineVarious = invLineVarious;
            this.indexOf = indexOf;
        }

        public InvoiceLineVarious getInvLineVarious() {
            return invLineVarious;
        }

        public int getIndexOf() {
            return indexOf;
        }
    }

    /* ================================================================ settings */

    /**
     * Reads the invoice line types 16, 17 and 18 of the plant and the settings used by the
     * maintenance (settlement, US tax definition, rounding of the invoice total).
     */
    public void refreshDBInfoForManualIH() throws ServerArchipelException {
        // Without a current business unit there is no plant. Then all three line types stay null,
        // so the tax, special charge and minimum updates do nothing, settlement is off and the
        // rounding is 0.
        Plant plant = getPlant();
        // only the line types the plant has among its invoice line types (PLANTINVOICELINETYPE)
        invoiceLineTypeTAX = plantInvoiceLineType(plant, LINE_TYPE_TAX);
        invoiceLineTypeMinInvAmount = plantInvoiceLineType(plant, LINE_TYPE_MIN_INVOICE_AMOUNT);
        invoiceLineTypeSpecialCharge = plantInvoiceLineType(plant, LINE_TYPE_SPECIAL_CHARGE);
        settlementActive = plant != null && AppServer.getInstance().getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
        taxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(session);
        // A later setRoundTotalAmntInvoice replaces this value. Calling this method again
        // afterwards resets it to the plant setting.
        roundTotalAmntInvoice = plant != null ? AppServer.getInstance().getIntSettingValue(plant, "ROUNDTOTALINVOICEAMNT") : 0;
    }

    /** The plant's own invoice line type of the type (its PLANTINVOICELINETYPE row), else null. */
    private InvoiceLineType plantInvoiceLineType(Plant plant, int type) throws ServerArchipelException {
        if (plant == null) {
            return null;
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("plant", 1, Long.valueOf(plant.getID()), 9);
        sc.addCondition("type", 1, Integer.valueOf(type), 9);
        ArrayList plantTypes = pdPlantInvoiceLineType.getCollection(sc);
        if (plantTypes == null || plantTypes.isEmpty()) {
            return null;
        }
        // When the plant has several rows of the type, the first one returned is used.
        InvoiceLineType invoiceLineType = ((PlantInvoiceLineType) plantTypes.get(0)).getInvoiceLineType();
        pdInvoiceLineType.load(invoiceLineType);
        // the lines made with it take the description in the session language
        obvatia.bl.DescriptionObject description = invoiceLineType.getDescription(session.getCurrentLanguage());
        // A missing description in the session language is set as null; no other language is used
        // instead.
        invoiceLineType.setAllDescriptions(session.getCurrentLanguage(), description != null ? description.getDescription() : null);
        return invoiceLineType;
    }

    /**
     * As refreshDBInfoForManualIH(), for the invoices of the customer.
     */
    public void refreshDBInfoForManualIH(long customerID) throws ServerArchipelException {
        // The line types and settings are read before the customer and the country are set.
        refreshDBInfoForManualIH();
        refreshTaxableCountry(customerID);
    }

    /**
     * Sets the customer whose invoices are maintained and the country whose tax groups apply to
     * them (the country of the plant).
     */
    public void refreshTaxableCountry(long customerID) throws ServerArchipelException {
        this.customerID = customerID;
        Plant plant = getPlant();
        // Without a plant or a country this is -1, which then goes into every tax group lookup.
        taxableCountryID = plant != null && plant.getCountry() != null ? plant.getCountry().getID() : -1;
    }

    public boolean isSettlementActive() {
        return settlementActive;
    }

    public boolean isTaxDefinitionUS() {
        return taxDefinitionUS;
    }

    public boolean isMinInvAmountInvoiceLineTypeDefinedForPlant() {
        return invoiceLineTypeMinInvAmount != null;
    }

    public boolean isSpecialChargeInvoiceLineTypeDefinedForPlant() {
        return invoiceLineTypeSpecialCharge != null;
    }

    public boolean isTaxInvoiceLineTypeDefinedForPlant() {
        return invoiceLineTypeTAX != null;
    }

    /** The invoice line type of the tax lines of the plant, null when it is not defined. */
    public InvoiceLineType getInvoiceLineTypeTAX() {
        return invoiceLineTypeTAX;
    }

    public void setCustomerInvoiceCurrency(Currency customerInvoiceCurrency) {
        this.customerInvoiceCurrency = customerInvoiceCurrency;
    }

    public void setPlantCountryCurrency(Currency plantCountryCurrency) {
        this.plantCountryCurrency = plantCountryCurrency;
    }

    /**
     * Takes the rounding of the invoice total for the invoices of the customer: the rounding
     * method of its invoice currency when it has one, else the setting of the plant.
     */
    public void setRoundTotalAmntInvoice(Customer customer) throws ServerArchipelException {
        // The rounding method of the currency wins over the plant setting, even when the plant has
        // one.
        if (customer != null && customer.getInvoiceCurrency() != null) {
            roundTotalAmntInvoice = customer.getInvoiceCurrency().getRoundingMethod();
        } else {
            Plant plant = getPlant();
            roundTotalAmntInvoice = plant != null ? AppServer.getInstance().getIntSettingValue(plant, "ROUNDTOTALINVOICEAMNT") : 0;
        }
    }

    /**
     * Reads the tax groups of the state and the ones whose lines carry no state tax there.
     */
    public void loadStatesTaxGroup(States state) throws ServerArchipelException {
        // Both lists are reset first. A null state, or a lookup that returns null, then leaves
        // empty lists instead of the groups of the previous state.
        taxGroupsToSuppress = new ArrayList<TaxGroup>();
        statesTaxGroups = new ArrayList();
        if (state == null) {
            return;
        }
        ArrayList<TaxGroup> suppress = pdTaxDefinition.getTaxGroupsToSuppress(state);
        if (suppress != null) {
            taxGroupsToSuppress = suppress;
        }
        // Reads taxableCountryID, so refreshTaxableCountry must run first; otherwise -1 is passed.
        ArrayList groups = pdTaxGroup.loadStatesTaxGroups(state.getID(), taxableCountryID);
        if (groups != null) {
            statesTaxGroups = groups;
        }
    }

    /* ================================================================ filling */

    /**
     * Fills the data of an invoice created by hand from its customer: debtor, currency,
     * addresses, invoice business unit and date, and the taxable flag.
     */
    public void fillManualInvoiceHeaderInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Only a customer id above 0 is used. With the default of -1, a header without customer
        // gets only its business unit, date, lines list and status.
        if (invoiceHeader.getCustomer() == null && customerID > 0) {
            invoiceHeader.setCustomer(new Customer(customerID));
        }
        Customer customer = invoiceHeader.getCustomer();
        if (customer != null) {
            // Debtor, currency, addresses and the taxable flag are overwritten on every call. The
            // business unit, date and status are filled only when empty.
            invoiceHeader.setDebtor(customer.getDebtor());
            invoiceHeader.setCurrency(customer.getCurrency());
            // Without an invoice address, the visit address is used for both addresses.
            invoiceHeader.setAddress(customer.getInvoiceAddress() != null ? customer.getInvoiceAddress()
                    : customer.getVisitAddress());
            invoiceHeader.setDeliveryAddress(customer.getVisitAddress());
            invoiceHeader.setTaxable(customer.isTaxable());
            if (invoiceHeader.getInvoiceBusinessUnit() == null) {
                invoiceHeader.setInvoiceBusinessUnit(customer.getDefaultBU() != null ? customer.getDefaultBU()
                        : session.getCurrentBusinessUnit());
            }
        } else if (invoiceHeader.getInvoiceBusinessUnit() == null) {
            invoiceHeader.setInvoiceBusinessUnit(session.getCurrentBusinessUnit());
        }
        if (invoiceHeader.getInvoiceDate() == null) {
            invoiceHeader.setInvoiceDate(new Date(System.currentTimeMillis()));
        }
        if (invoiceHeader.getInvoiceLines() == null) {
            // An empty list lets the update methods add the lines they generate; they add nothing
            // to a null list.
            invoiceHeader.setInvoiceLines(new ArrayList());
        }
        invoiceHeader.setParentInvoiceHeaderID(-999L);
        // a manual invoice starts not settled (test invoice), the status its finalization expects
        if (invoiceHeader.getStatus() == null) {
            invoiceHeader.setStatus(new Status(AppServer.getInstance().getStatusID("IN", "1", session.getLocale())));
        }
    }

    /**
     * Fills a product line created by hand from its product, size and finishing method and the
     * product list of the customer: code, description, price, amount and the minimum flag.
     */
    public void fillManualPSFMInvoiceLineInfo(InvoiceLineProduct invoiceLine) throws ServerArchipelException {
        ProductListPerCustomer plpc = invoiceLine.getPLPC();
        if (invoiceLine.getProduct() != null) {
            // The custom code and description of the customer product list win only when they hold
            // more than blanks.
            String code = plpc != null && notEmpty(plpc.getCustomCode()) ? plpc.getCustomCode() : invoiceLine.getProduct().getCode();
            String description = plpc != null && notEmpty(plpc.getCustomDescription()) ? plpc.getCustomDescription()
                    : invoiceLine.getProduct().getStrDescription();
            if (invoiceLine.getSizeDefinition() != null && notEmpty(invoiceLine.getSizeDefinition().getCode())) {
                // For example, the description "Shirt" with size code "XL" gives "Shirt XL".
                description = description + " " + invoiceLine.getSizeDefinition().getCode();
            }
            invoiceLine.setCode(code);
            invoiceLine.setDescription(description);
        }
        // A price already set (not 0) is kept together with its discount. The discount is taken
        // from the list only along with the price.
        if (plpc != null && invoiceLine.getPrice() == 0) {
            invoiceLine.setPrice(plpc.getCurrentPriceValue(invoiceLine.getInvoiceLineType() != null
                    ? invoiceLine.getInvoiceLineType().getType() : 1));
            invoiceLine.setDiscountPercentage(plpc.getCurrentDiscountValue(invoiceLine.getInvoiceLineType() != null
                    ? invoiceLine.getInvoiceLineType().getType() : 1));
        }
        // Recalculated on every call, also when the price was kept. Example: price 10.00, quantity
        // 3 and discount 20 give 24.00.
        invoiceLine.setAmount(lineAmount(invoiceLine.getPrice(), invoiceLine.getBilledQty(), invoiceLine.getDiscountPercentage()));
        if (invoiceLine.getInvoiceLineType() != null) {
            invoiceLine.setSubjectToMinimum(invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());
            if (invoiceLine.getTaxGroup() == null) {
                // The tax group of the type is used only when the line has none. The tax type, by
                // contrast, is always replaced.
                invoiceLine.setTaxGroup(invoiceLine.getInvoiceLineType().getTaxGroup());
            }
            invoiceLine.setTaxType(invoiceLine.getInvoiceLineType().getTaxType());
        }
        invoiceLine.setExtend(true);
        // In US tax mode, a line still without a tax group gets the one related to its line type.
        if (taxDefinitionUS && invoiceLine.getTaxGroup() == null) {
            fillRelatedTaxGroup(invoiceLine, 0);
        }
    }

    /**
     * Fills a special charge line created by hand from the special charge and its price: type,
     * code, description, tax and turnover group, price or percentage, minimum and maximum. The
     * processing business unit, cost center and turnover group are taken when given.
     */
    public void fillManualSpecialChargeInvoiceLineInfo(InvoiceLineVarious invoiceLine, SpecialCharge specialCharge,
            InvoiceHeader invoiceHeader, BusinessUnit processingBusinessUnit, obvatia.bl.customer.CostCenter costCenter,
            TurnoverGroup turnoverGroup, GenericSpecialChargePrice price) throws ServerArchipelException {
        invoiceLine.setInvoiceHeader(invoiceHeader);
        // Without the plant's special charge line type, the line keeps the type it had.
        if (invoiceLineTypeSpecialCharge != null) {
            invoiceLine.setInvoiceLineType(invoiceLineTypeSpecialCharge);
        }
        invoiceLine.setSpecialCharge(specialCharge);
        if (specialCharge != null) {
            invoiceLine.setCode(specialCharge.getCode());
            invoiceLine.setDescription(specialCharge.getStrDescription());
            invoiceLine.setTaxGroup(specialCharge.getTaxGroup());
            invoiceLine.setTurnoverGroup(turnoverGroup != null ? turnoverGroup : specialCharge.getTurnoverGroup());
            // The charge amount or percentage is read on the invoice end date, else on the invoice
            // date, else on a null date.
            java.util.Date date = invoiceHeader != null && invoiceHeader.getEndDate() != null ? invoiceHeader.getEndDate()
                    : invoiceHeader != null ? invoiceHeader.getInvoiceDate() : null;
            if (specialCharge.isFixedAmount()) {
                double amount = price != null ? price.getPrice() : specialCharge.getActiveAmount(date);
                invoiceLine.setPrice(amount);
                invoiceLine.setPercentage(-999.0);
            } else {
                // For percentage charges only the percentage is set; the price of the line stays
                // as it was.
                invoiceLine.setPercentage(price != null ? price.getPercentage() : specialCharge.getActivePercentage(date));
            }
            // When a price is given, the minimum and maximum come from the price, not from the
            // charge.
            invoiceLine.setMinimumAmount(price != null ? price.getMinimumAmount() : specialCharge.getMinimumAmount());
            invoiceLine.setMaximumAmount(price != null ? price.getMaximumAmount() : specialCharge.getMaximumAmount());
            invoiceLine.setSubjectToMinimum(specialCharge.isIncludeInInvoiceMinimum());
        }
        if (processingBusinessUnit != null) {
            invoiceLine.setProcessingBusinessUnit(processingBusinessUnit);
        } else if (invoiceHeader != null) {
            invoiceLine.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
        }
        if (costCenter != null) {
            invoiceLine.setCostCenter(costCenter);
        }
        // A line number is given only on a stored invoice (id above 0) and only to a line still
        // numbered 0. Otherwise the number stays 0.
        if (invoiceLine.getLineNumber() == 0 && invoiceHeader != null && invoiceHeader.getID() > 0) {
            invoiceLine.setLineNumber(getNextLineNumber(invoiceHeader.getID(), LINE_TYPE_SPECIAL_CHARGE));
        }
        invoiceLine.setExtend(true);
        if (taxDefinitionUS && invoiceLine.getTaxGroup() == null) {
            // With a charge id, the lookup uses the tax group related to the charge instead of the
            // one related to the line type.
            fillRelatedTaxGroup(invoiceLine, specialCharge != null ? specialCharge.getID() : 0);
        }
    }

    /**
     * Fills a miscellaneous line created by hand (for example the residual value of a lost
     * customer) from its invoice line type: code and description, turnover group and default
     * tax group of the type, the processing business unit.
     */
    public void fillManualMiscellaneousInvoiceLineInfo(InvoiceLineVarious invoiceLine, BusinessUnit businessUnit)
            throws ServerArchipelException {
        InvoiceLineType type = invoiceLine.getInvoiceLineType();
        if (type != null) {
            // Type 0 with an id means only the id is known. loadInfo reads the rest so that the
            // type number used below is real.
            if (type.getType() == 0 && type.getID() > 0) {
                pdInvoiceLineType.loadInfo(type);
            }
            if (invoiceLine.getCode() == null) {
                // For example, type 17 gives code "17". A code or description already set is kept.
                invoiceLine.setCode(String.valueOf(type.getType()));
            }
            if (invoiceLine.getDescription() == null) {
                invoiceLine.setDescription(type.getStrDescription());
            }
            // The turnover group and tax group are replaced on every call, also with null when
            // nothing is found.
            TurnoverGroup turnoverGroup = pdInvoiceLineType.getTurnoverGroupOfInvoiceLineType(type.getType());
            invoiceLine.setTurnoverGroup(turnoverGroup);
            TaxGroup taxGroup = type.getTaxGroup();
            if (taxGroup == null && turnoverGroup != null) {
                taxGroup = pdInvoiceLineType.getDefaultMiscTaxGroup(turnoverGroup.getID());
            }
            invoiceLine.setTaxGroup(taxGroup);
            invoiceLine.setTaxType(type.getTaxType());
        }
        // Set even when businessUnit is null.
        invoiceLine.setProcessingBusinessUnit(businessUnit);
        if (taxDefinitionUS && invoiceLine.getTaxGroup() == null) {
            fillRelatedTaxGroup(invoiceLine, 0);
        }
    }

    /**
     * Gives the line the tax group of the taxable country related to the special charge with the
     * id (when it is above 0), else to the invoice line type of the line.
     */
    public void fillRelatedTaxGroup(InvoiceLine invoiceLine, long specialChargeID) throws ServerArchipelException {
        TaxGroup taxGroup;
        // A charge id above 0 takes precedence over the line type of the line.
        if (specialChargeID > 0) {
            taxGroup = pdTaxGroup.getRelatedTaxGroup(TAX_GROUP_FOR_SPECIAL_CHARGE, specialChargeID, taxableCountryID);
        } else if (invoiceLine.getInvoiceLineType() != null) {
            taxGroup = pdTaxGroup.getRelatedTaxGroup(TAX_GROUP_FOR_INVOICE_LINE_TYPE, invoiceLine.getInvoiceLineType().getID(),
                    taxableCountryID);
        } else {
            taxGroup = null;
        }
        if (taxGroup == null && taxDefinitionUS && !statesTaxGroups.isEmpty() && statesTaxGroups.get(0) instanceof TaxGroup) {
            // no tax group related to the type or charge: the first tax group of the state
            taxGroup = (TaxGroup) statesTaxGroups.get(0);
        }
        // When nothing is found, the line keeps its tax group.
        if (taxGroup != null) {
            invoiceLine.setTaxGroup(taxGroup);
        }
    }

    /* ================================================================ tax lines */

    /**
     * Recalculates and stores the tax line of the tax group of the line.
     */
    public void updateTaxGroupLines(InvoiceLine invoiceLine) throws ServerArchipelException {
        updateTaxGroupLines(invoiceLine, true, true, null, null);
    }

    /**
     * Recalculates the tax line of the tax group of the line; store writes it to the database,
     * updateAmounts recalculates its amount from all lines of the invoice with that tax group.
     */
    public void updateTaxGroupLines(InvoiceLine invoiceLine, boolean store, boolean updateAmounts)
            throws ServerArchipelException {
        updateTaxGroupLines(invoiceLine, store, updateAmounts, null, null);
    }

    /**
     * As updateTaxGroupLines(invoiceLine, store, updateAmounts). taxLine is the tax line to
     * update, null to look it up on the invoice (or create it); with currencies the amounts of
     * the tax line are also written in the currencies of the invoice.
     */
    public void updateTaxGroupLines(InvoiceLine invoiceLine, boolean store, boolean updateAmounts,
            InvoiceLineVarious taxLine, ArrayList<Currency> currencies) throws ServerArchipelException {
        // Each guard returns without changing anything: no tax line type for the plant, no line,
        // or a line without a tax group.
        if (invoiceLineTypeTAX == null || invoiceLine == null || invoiceLine.getTaxGroup() == null) {
            return;
        }
        // Tax lines never get a tax line of their own.
        if (invoiceLine.getInvoiceLineType() != null && invoiceLine.getInvoiceLineType().getType() == LINE_TYPE_TAX) {
            return;
        }
        InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
        if (invoiceHeader == null) {
            return;
        }
        TaxGroup taxGroup = invoiceLine.getTaxGroup();
        // In US mode, groups suppressed in the loaded state get no tax line. An existing one is
        // left unchanged.
        if (taxDefinitionUS && isSuppressed(taxGroup)) {
            return;
        }
        String code = taxGroup.getCode();
        int index = -1;
        if (taxLine == null) {
            // The lines of the invoice in memory are searched first; for a stored invoice, the
            // stored line with the code comes next.
            InvLineAndIndex found = getInvoiceLineOfTypeAndCode(invoiceHeader.getInvoiceLines(), invoiceLineTypeTAX, code,
                    invoiceLine.getTaxType());
            if (found != null) {
                taxLine = found.getInvLineVarious();
                index = found.getIndexOf();
            } else if (invoiceHeader.getID() > 0) {
                // A line loaded here is not in the list yet, so the index stays -1 and the line is
                // added below.
                taxLine = pdInvoiceLine.getSpecialChargeInvoiceLine(code, invoiceHeader.getID());
            }
        }
        double taxRate = getTaxRate(invoiceHeader, invoiceLine, taxGroup);
        if (taxLine == null) {
            taxLine = new InvoiceLineVarious();
            taxLine.setDbFlag('I');
            taxLine.setInvoiceHeader(invoiceHeader);
            taxLine.setInvoiceLineType(invoiceLineTypeTAX);
            taxLine.setCode(code);
            taxLine.setDescription(taxGroup.getDescription());
            taxLine.setTaxGroup(taxGroup);
            taxLine.setTaxType(invoiceLine.getTaxType());
            taxLine.setTurnoverGroup(taxGroup.getTurnoverGroup());
            taxLine.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
            taxLine.setExtend(true);
            taxLine.setSubjectToMinimum(false);
            if (invoiceHeader.getID() > 0) {
                taxLine.setLineNumber(getNextLineNumber(invoiceHeader.getID(), LINE_TYPE_TAX));
            }
        }
        // The rate goes into both price and percentage. The billed quantity holds the taxable
        // base.
        taxLine.setInvoiceHeader(invoiceHeader);
        taxLine.setPrice(taxRate);
        taxLine.setPercentage(taxRate);
        // The base counts the lines in the list as they are now, including the line that triggered
        // the update. Example: a base of 250.00 at rate 21 gives 52.50.
        double base = sumOfTaxGroup(invoiceHeader.getInvoiceLines(), taxGroup, invoiceLine.getTaxType());
        taxLine.setBilledQty(base);
        taxLine.setAmount(round(base * taxRate / 100.0));
        // Only a line not found in the list, and not already in it, is added, so repeated calls
        // don't duplicate it.
        if (index < 0 && invoiceHeader.getInvoiceLines() != null && !invoiceHeader.getInvoiceLines().contains(taxLine)) {
            invoiceHeader.getInvoiceLines().add(taxLine);
        }
        // Without store the line changes only in memory. The amount update and the currency rows
        // both need the stored id.
        if (!store) {
            return;
        }
        if (taxLine.getID() <= 0) {
            // A new line gets its id here, before the amount update and the currency rows refer to
            // it.
            taxLine.setID(pdInvoiceLine.createInfo(taxLine));
        } else {
            pdInvoiceLine.storeInfo(taxLine);
        }
        if (updateAmounts) {
            // In US mode the stored amount is recalculated with the rate; otherwise it is
            // recalculated by the tax code.
            if (taxDefinitionUS) {
                pdInvoiceLine.updateAmountForStatesTaxInvoiceLine(taxLine, taxRate);
            } else {
                pdInvoiceLine.updateAmountForTaxInvoiceLine(taxLine, 0, code);
            }
        }
        // The contents of the list are not read. Any non-null list makes the rows be written from
        // the currencies of the invoice.
        if (currencies != null) {
            writeTaxLineCurrencies(invoiceHeader, taxLine);
        }
    }

    /**
     * The first tax line of the list with the invoice line type, code and tax type, with its
     * position in the list; null when there is none.
     */
    public InvLineAndIndex getInvoiceLineOfTypeAndCode(ArrayList invoiceLines, InvoiceLineType invoiceLineType, String code,
            int taxType) {
        if (invoiceLines == null || invoiceLineType == null) {
            return null;
        }
        for (int i = 0; i < invoiceLines.size(); i++) {
            Object o = invoiceLines.get(i);
            if (!(o instanceof InvoiceLineVarious)) {
                continue;
            }
            InvoiceLineVarious line = (InvoiceLineVarious) o;
            InvoiceLineType type = line.getInvoiceLineType();
            // Types match by id, or by a type number other than 0. A type known only by its id, or
            // only by its number, still matches.
            boolean sameType = type != null && (type.getID() == invoiceLineType.getID()
                    || (type.getType() != 0 && type.getType() == invoiceLineType.getType()));
            // A null code never matches.
            if (sameType && line.getTaxType() == taxType && code != null && code.equals(line.getCode())) {
                return new InvLineAndIndex(line, i);
            }
        }
        return null;
    }

    /**
     * A tax line (state, city or county tax in the US) for the invoice that is not stored yet:
     * the taxable amount and the adjustment are given, the tax and the tax on the adjustment are
     * calculated with the rate in percent. The line number is left 0.
     */
    public InvoiceLineVarious createVirtualTaxInvoiceLine(InvoiceHeader invoiceHeader, String code, String description,
            double amount, double adjustmentAmount, ReasonCode reasonCode, double taxRate, int taxType) {
        // invoiceHeader must not be null, because its business unit is read below. No tax group or
        // turnover group is set on this line.
        InvoiceLineVarious taxLine = new InvoiceLineVarious();
        taxLine.setDbFlag('I');
        taxLine.setInvoiceHeader(invoiceHeader);
        taxLine.setInvoiceLineType(invoiceLineTypeTAX);
        taxLine.setCode(code);
        taxLine.setDescription(description);
        taxLine.setTaxType(taxType);
        taxLine.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
        taxLine.setExtend(true);
        taxLine.setSubjectToMinimum(false);
        updateVirtualTaxInvoiceLine(taxLine, amount, adjustmentAmount, reasonCode, taxRate);
        return taxLine;
    }

    /**
     * Recalculates a tax line from the taxable amount and adjustment with the rate in percent.
     */
    public void updateVirtualTaxInvoiceLine(InvoiceLineVarious taxLine, double amount, double adjustmentAmount,
            ReasonCode reasonCode, double taxRate) {
        taxLine.setPrice(taxRate);
        taxLine.setPercentage(taxRate);
        taxLine.setBilledQty(amount);
        // Example: a taxable amount of 200.00 at 8.25 percent gives 16.50.
        taxLine.setAmount(round(amount * taxRate / 100.0));
        // Example: an adjustment of -40.00 at 8.25 percent gives -3.30.
        taxLine.setAdjustmentAmount(round(adjustmentAmount * taxRate / 100.0));
        taxLine.setAdjustmentReason(reasonCode);
    }

    /**
     * Next line number for a line of the type on the invoice.
     */
    public int getNextLineNumber(long invoiceHeaderID, int invoiceLineType) throws ServerArchipelException {
        // Based on the stored lines of the type; lines not yet stored are not counted.
        return pdInvoiceLine.getMaxLineNumber(invoiceHeaderID, invoiceLineType, 0) + 1;
    }

    /* ================================================================ special charges */

    /**
     * Special charges of the customer of the invoice that apply to the invoice line type of the
     * line; without special charges loaded on the customer, the special charges of the type.
     */
    public ArrayList getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        if (invoiceLine == null || invoiceLine.getInvoiceLineType() == null) {
            return result;
        }
        InvoiceLineType type = invoiceLine.getInvoiceLineType();
        Customer customer = invoiceLine.getInvoiceHeader() != null ? invoiceLine.getInvoiceHeader().getCustomer() : null;
        // the charges linked to the line type are read by its id (INVOICELINETYPECHARGE.INVOICELINETYPE_ID)
        ArrayList typeCharges = pdInvoiceLineType.getInvLineTypeSpecialCharges((int) type.getID());
        // Without special charges loaded on the customer, all charges of the type are returned.
        // Otherwise only customer charges are returned, and only those that name the type or are
        // linked to it.
        if (customer == null || customer.getAllSpecialCharges() == null) {
            if (typeCharges != null) {
                result.addAll(typeCharges);
            }
            return result;
        }
        for (Object o : customer.getAllSpecialCharges()) {
            if (!(o instanceof SpecialCharge)) {
                continue;
            }
            SpecialCharge charge = (SpecialCharge) o;
            if (appliesTo(charge, type) || (typeCharges != null && typeCharges.contains(charge))) {
                result.add(charge);
            }
        }
        return result;
    }

    /**
     * Recalculates the percentage special charge lines that apply to the line; the lines are
     * created when missing. store writes them, updateTaxLines also updates their tax lines.
     */
    public void updateSpecialChargesForInvoiceLine(InvoiceLine invoiceLine, boolean store, boolean updateTaxLines,
            ArrayList priceLists) throws ServerArchipelException {
        // Special charge lines are skipped, so a charge is never calculated on its own line.
        // Charges on special charge lines go through updateSpChargeAppliedToSpecialChargeInvLine.
        if (invoiceLineTypeSpecialCharge == null || invoiceLine == null || invoiceLine instanceof InvoiceLineVarious
                && ((InvoiceLineVarious) invoiceLine).getSpecialCharge() != null) {
            return;
        }
        InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
        for (Object o : getSpecialChargeCollection(invoiceLine)) {
            SpecialCharge charge = (SpecialCharge) o;
            // Fixed amount charges are handled by updateFixedAmountSpecialChargeLines.
            if (charge.isFixedAmount()) {
                continue;
            }
            updateSpecialChargeLine(invoiceHeader, charge, store, updateTaxLines, priceLists, false);
        }
    }

    /**
     * Creates or updates the lines of the fixed amount special charges of the customer.
     */
    public void updateFixedAmountSpecialChargeLines(InvoiceHeader invoiceHeader, boolean store, boolean updateTaxLines,
            ArrayList priceLists) throws ServerArchipelException {
        // Every fixed amount charge of the customer gets a line, whatever other lines the invoice
        // has.
        for (SpecialCharge charge : customerSpecialCharges(invoiceHeader)) {
            if (charge.isFixedAmount()) {
                updateSpecialChargeLine(invoiceHeader, charge, store, updateTaxLines, priceLists, true);
            }
        }
    }

    /**
     * Recalculates the special charge lines of the invoice whose charge is calculated on other
     * special charge lines (special charges that apply to the special charge line type).
     */
    public void updateSpChargeAppliedToSpecialChargeInvLine(InvoiceHeader invoiceHeader, boolean store,
            boolean updateTaxLines, ArrayList priceLists) throws ServerArchipelException {
        if (invoiceLineTypeSpecialCharge == null) {
            return;
        }
        for (SpecialCharge charge : customerSpecialCharges(invoiceHeader)) {
            // Only charges that already have a line are recalculated; no line is created here.
            if (!charge.isFixedAmount() && appliesTo(charge, invoiceLineTypeSpecialCharge)
                    && findSpecialChargeLine(invoiceHeader, charge) != null) {
                updateSpecialChargeLine(invoiceHeader, charge, store, updateTaxLines, priceLists, false);
            }
        }
    }

    /**
     * Recalculates the special charge lines whose charge depends on the invoice amount.
     */
    public void updateSpecialChargeInvoiceLineInvAmtDependent(InvoiceHeader invoiceHeader, boolean store,
            boolean updateTaxLines, ArrayList priceLists) throws ServerArchipelException {
        for (SpecialCharge charge : customerSpecialCharges(invoiceHeader)) {
            if (!charge.dependsOnInvoiceAmount()) {
                continue;
            }
            // Charges without a line on the invoice are skipped; no line is created here.
            InvoiceLineVarious line = findSpecialChargeLine(invoiceHeader, charge);
            if (line == null) {
                continue;
            }
            // The over amount is read only for a stored invoice. On a new invoice the line keeps
            // its current value.
            if (invoiceHeader.getID() > 0) {
                line.setOverAmount(Double.valueOf(pdInvoiceLine.getOverAmountForInvAmtDependentSpecialCharge(invoiceHeader.getID(),
                        charge.getCode())));
            }
            updateSpecialChargeLine(invoiceHeader, charge, store, updateTaxLines, priceLists, false);
        }
    }

    /* ================================================================ minimum invoice amount */

    /**
     * Creates, updates or clears the minimum invoice amount line of the invoice and stores it.
     */
    public void updateMinimumInvoiceAmountLines(InvoiceHeader invoiceHeader, boolean create, boolean updateTaxLines)
            throws ServerArchipelException {
        updateMinimumInvoiceAmountLines(invoiceHeader, create, updateTaxLines, false, true, null);
    }

    /**
     * As updateMinimumInvoiceAmountLines(invoiceHeader, create, updateTaxLines); with
     * addToInvoiceLines a new line is also added to the lines of the invoice.
     */
    public void updateMinimumInvoiceAmountLines(InvoiceHeader invoiceHeader, boolean create, boolean updateTaxLines,
            boolean addToInvoiceLines) throws ServerArchipelException {
        updateMinimumInvoiceAmountLines(invoiceHeader, create, updateTaxLines, addToInvoiceLines, true, null);
    }

    /**
     * The minimum invoice amount line (type 17) brings the amount of the lines subject to the
     * minimum up to the minimum invoice amount of the customer. With create a missing line is
     * created; an existing line gets the new difference (0 when the invoice reaches the
     * minimum). store writes the line, updateTaxLines updates its tax line, currencies writes
     * the tax in the currencies of the invoice.
     */
    public void updateMinimumInvoiceAmountLines(InvoiceHeader invoiceHeader, boolean create, boolean updateTaxLines,
            boolean addToInvoiceLines, boolean store, ArrayList<Currency> currencies) throws ServerArchipelException {
        if (invoiceLineTypeMinInvAmount == null || invoiceHeader == null || invoiceHeader.getCustomer() == null) {
            return;
        }
        double minimum = invoiceHeader.getCustomer().getMinimumInvoiceAmount(invoiceHeader);
        double sum = 0;
        InvoiceLineVarious minLine = null;
        if (invoiceHeader.getInvoiceLines() != null) {
            for (Object o : invoiceHeader.getInvoiceLines()) {
                InvoiceLine line = (InvoiceLine) o;
                // A line without a type counts as type 0.
                int type = line.getInvoiceLineType() != null ? line.getInvoiceLineType().getType() : 0;
                // When there are several type 17 lines, the last one in the list is used.
                if (type == LINE_TYPE_MIN_INVOICE_AMOUNT && line instanceof InvoiceLineVarious) {
                    minLine = (InvoiceLineVarious) line;
                } else if (type != LINE_TYPE_TAX && line.isSubjectToMinimum() && line.getDbFlag() != 'X') {
                    sum += line.getAmount() + line.getAdjustmentAmount();
                }
            }
        }
        // Example: a minimum of 100.00 and a sum of 73.40 give 26.60. A sum of 0, a sum of 100.00
        // or more, or a minimum of 0 gives 0.
        double difference = minimum > 0 && sum > 0 && sum < minimum ? round(minimum - sum) : 0;
        if (minLine == null) {
            // A missing line is created only when asked for and when there is a difference to
            // charge.
            if (!create || difference == 0) {
                return;
            }
            minLine = new InvoiceLineVarious();
            minLine.setDbFlag('I');
            minLine.setInvoiceHeader(invoiceHeader);
            // The type must be set before fillManualMiscellaneousInvoiceLineInfo, which takes the
            // code, description and tax group from it.
            minLine.setInvoiceLineType(invoiceLineTypeMinInvAmount);
            fillManualMiscellaneousInvoiceLineInfo(minLine, invoiceHeader.getInvoiceBusinessUnit());
            minLine.setSubjectToMinimum(false);
            minLine.setExtend(true);
            // With quantity 1, price and amount both equal the difference.
            minLine.setBilledQty(1);
            if (invoiceHeader.getID() > 0) {
                minLine.setLineNumber(getNextLineNumber(invoiceHeader.getID(), LINE_TYPE_MIN_INVOICE_AMOUNT));
            }
            // Without addToInvoiceLines the new line stays out of the list, so the next call does
            // not find it there.
            if (addToInvoiceLines && invoiceHeader.getInvoiceLines() != null) {
                invoiceHeader.getInvoiceLines().add(minLine);
            }
        }
        minLine.setInvoiceHeader(invoiceHeader);
        // An existing line is set to 0 when the invoice reaches the minimum; it is not removed.
        minLine.setPrice(difference);
        minLine.setAmount(difference);
        if (store) {
            if (minLine.getID() <= 0) {
                minLine.setID(pdInvoiceLine.createInfo(minLine));
            } else {
                pdInvoiceLine.storeInfo(minLine);
            }
        }
        if (updateTaxLines) {
            // The amounts of the tax line are recalculated in the database only when store is set.
            updateTaxGroupLines(minLine, store, store, null, currencies);
        }
    }

    /* ================================================================ currencies */

    /**
     * Writes the amounts of the invoice in its additional currencies: every currency row of the
     * invoice gets the totals of the invoice converted with its exchange rate, rounded as set
     * for the invoice total. With create the rows are created, else stored.
     */
    public void createOrUpdateInvoiceHeaderCurrencyWithLines(InvoiceHeader invoiceHeader, boolean create)
            throws ServerArchipelException {
        if (invoiceHeader.getAllInvoiceHeaderCurrencies() == null) {
            return;
        }
        for (Object o : invoiceHeader.getAllInvoiceHeaderCurrencies()) {
            InvoiceHeaderCurrency ihc = (InvoiceHeaderCurrency) o;
            // An exchange rate of 0 is taken as 1, which leaves the amounts unconverted.
            double rate = ihc.getExchangeRate() != 0 ? ihc.getExchangeRate() : 1;
            ihc.setTotalAmountExclVAT(round(invoiceHeader.getTotalAmountExclVAT() * rate));
            ihc.setPayThisAmount(round(invoiceHeader.getPayThisAmount() * rate));
            // The VAT is the difference of the two totals. For example, 121.00 - 100.00 at rate
            // 1.1 gives 23.10.
            ihc.setTotalVATAmount(round((invoiceHeader.getPayThisAmount() - invoiceHeader.getTotalAmountExclVAT()) * rate));
            ihc.setPreBillAmount(round(invoiceHeader.getPreBilledAmount() * rate));
            ihc.setPaidAmount(round(invoiceHeader.getPaidAmount() * rate));
            ihc.setRoundingAmount(0);
            if (ihc.getCurrency() == null) {
                // type 1: invoice currency of the customer, type 2: currency of the plant country
                ihc.setCurrency(ihc.getInvoiceCurrencyType() == 1 ? customerInvoiceCurrency : plantCountryCurrency);
            }
            // Only the rows in the customer invoice currency get the rounding of the invoice
            // total.
            if (ihc.getInvoiceCurrencyType() == 1) {
                ihc.roundEUAmounts(roundTotalAmntInvoice);
            }
            // The currency row is keyed by the invoice id.
            ihc.setID(invoiceHeader.getID());
            if (create) {
                pdInvoiceHeaderCurrency.create(ihc);
            } else {
                pdInvoiceHeaderCurrency.store(ihc);
            }
        }
    }

    /* ================================================================ helpers */

    private Plant getPlant() {
        if (session == null || session.getCurrentBusinessUnit() == null) {
            return null;
        }
        return session.getCurrentBusinessUnit().getPlant();
    }

    /** The line of the special charge on the invoice, null when there is none. */
    private InvoiceLineVarious findSpecialChargeLine(InvoiceHeader invoiceHeader, SpecialCharge charge)
            throws ServerArchipelException {
        // Lines in memory are searched first, by charge code. For a stored invoice the stored line
        // comes next.
        if (invoiceHeader.getInvoiceLines() != null) {
            for (Object o : invoiceHeader.getInvoiceLines()) {
                if (o instanceof InvoiceLineVarious) {
                    InvoiceLineVarious line = (InvoiceLineVarious) o;
                    if (line.getSpecialCharge() != null && line.getSpecialCharge().getCode() != null
                            && line.getSpecialCharge().getCode().equals(charge.getCode())) {
                        return line;
                    }
                }
            }
        }
        if (invoiceHeader.getID() > 0 && charge.getCode() != null) {
            return pdInvoiceLine.getSpecialChargeInvoiceLine(charge.getCode(), invoiceHeader.getID());
        }
        return null;
    }

    /**
     * Creates (when missing) and recalculates the line of the special charge on the invoice; the
     * amount is calculated by the persistence delegate from the lines the charge applies to.
     */
    private void updateSpecialChargeLine(InvoiceHeader invoiceHeader, SpecialCharge charge, boolean store,
            boolean updateTaxLines, ArrayList priceLists, boolean fixedAmount) throws ServerArchipelException {
        if (invoiceHeader == null) {
            return;
        }
        InvoiceLineVarious line = findSpecialChargeLine(invoiceHeader, charge);
        GenericSpecialChargePrice price = findPrice(priceLists, charge, invoiceHeader);
        if (line == null) {
            line = new InvoiceLineVarious();
            line.setDbFlag('I');
            fillManualSpecialChargeInvoiceLineInfo(line, charge, invoiceHeader, null, null, null, price);
            // Fixed amount lines count once. Percentage lines start at quantity 0 and get their
            // amount from the update in the database.
            line.setBilledQty(fixedAmount ? 1 : 0);
            if (invoiceHeader.getInvoiceLines() != null) {
                invoiceHeader.getInvoiceLines().add(line);
            }
        }
        if (fixedAmount) {
            // Example: price 15.00 with quantity 0 gives 15.00, and with quantity 2 gives 30.00.
            line.setAmount(round(line.getPrice() * (line.getBilledQty() == 0 ? 1 : line.getBilledQty())));
        }
        if (!store) {
            return;
        }
        if (line.getID() <= 0) {
            // A new line gets its id here, before the amount update below refers to it.
            line.setID(pdInvoiceLine.createInfo(line));
        }
        if (price != null) {
            // The quantity is passed as an int of at least 1: 0 becomes 1, and 2.7 becomes 2.
            pdInvoiceLine.updateAmountForSpecialChargeInvoiceLine(line, charge, (int) Math.max(1, line.getBilledQty()), price);
        } else {
            pdInvoiceLine.updateAmountForSpecialChargeInvoiceLine(line, charge);
        }
        if (updateTaxLines) {
            // Reached only when storing, so the tax line is stored and recalculated as well.
            updateTaxGroupLines(line, true, true, null, null);
        }
    }

    private GenericSpecialChargePrice findPrice(ArrayList priceLists, SpecialCharge charge, InvoiceHeader invoiceHeader) {
        if (priceLists == null || priceLists.isEmpty()) {
            return null;
        }
        for (Object o : priceLists) {
            if (o instanceof GenericSpecialChargePrice) {
                GenericSpecialChargePrice price = (GenericSpecialChargePrice) o;
                // The price must be valid on the invoice end date, else on the invoice date. Both
                // bounds are inclusive, and a missing bound or date always matches.
                java.util.Date date = invoiceHeader.getEndDate() != null ? invoiceHeader.getEndDate() : invoiceHeader.getInvoiceDate();
                boolean started = price.getStartDate() == null || date == null || !price.getStartDate().after(date);
                boolean notEnded = price.getEndDate() == null || date == null || !price.getEndDate().before(date);
                // The code of the general price list is matched against the charge code; the first
                // match in the list wins.
                if (started && notEnded && price.getGeneralPriceList() != null
                        && charge.getCode() != null && charge.getCode().equals(price.getGeneralPriceList().getCode())) {
                    return price;
                }
            }
        }
        return null;
    }

    /** The special charges of the customer of the invoice (an empty list when none are loaded). */
    private ArrayList<SpecialCharge> customerSpecialCharges(InvoiceHeader invoiceHeader) {
        ArrayList<SpecialCharge> charges = new ArrayList<SpecialCharge>();
        if (invoiceHeader == null || invoiceHeader.getCustomer() == null || invoiceHeader.getCustomer().getAllSpecialCharges() == null) {
            return charges;
        }
        for (Iterator it = invoiceHeader.getCustomer().getAllSpecialCharges().iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof SpecialCharge) {
                charges.add((SpecialCharge) o);
            }
        }
        return charges;
    }

    /** True when the special charge is charged on lines of the invoice line type. */
    private static boolean appliesTo(SpecialCharge charge, InvoiceLineType type) {
        if (charge.getInvoiceLineTypes() == null || type == null) {
            return false;
        }
        for (Object o : charge.getInvoiceLineTypes()) {
            if (o instanceof InvoiceLineType) {
                InvoiceLineType t = (InvoiceLineType) o;
                // Same matching as in getInvoiceLineOfTypeAndCode: by id, or by a type number
                // other than 0.
                if (t.getID() == type.getID() || (t.getType() != 0 && t.getType() == type.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when lines of the tax group carry no state tax in the loaded state. */
    private boolean isSuppressed(TaxGroup taxGroup) {
        for (TaxGroup suppressed : taxGroupsToSuppress) {
            // Compared by code, not by object.
            if (suppressed != null && suppressed.getCode() != null && suppressed.getCode().equals(taxGroup.getCode())) {
                return true;
            }
        }
        return false;
    }

    /** Tax rate in percent for the line on the invoice date. */
    private double getTaxRate(InvoiceHeader invoiceHeader, InvoiceLine invoiceLine, TaxGroup taxGroup) {
        // Rates are read on the invoice date, or on today when the invoice has none.
        java.util.Date date = invoiceHeader.getInvoiceDate() != null ? invoiceHeader.getInvoiceDate()
                : new java.util.Date(System.currentTimeMillis());
        // In US mode the rate comes from the customer's state, by tax type. Otherwise, and also
        // when the customer has no state, the rate of the tax group is used.
        if (taxDefinitionUS && invoiceHeader.getCustomer() != null && invoiceHeader.getCustomer().getStates() != null) {
            return invoiceHeader.getCustomer().getStates().getActiveTaxRateValue(invoiceLine.getTaxType(), date);
        }
        return taxGroup.getActiveTaxRate(date);
    }

    /** Sum of the amounts (with adjustments) of the lines of the tax group and tax type. */
    private static double sumOfTaxGroup(ArrayList lines, TaxGroup taxGroup, int taxType) {
        double sum = 0;
        if (lines == null) {
            return sum;
        }
        for (Object o : lines) {
            InvoiceLine line = (InvoiceLine) o;
            // Left out: lines without a tax group, lines flagged 'X', lines with extend off, and
            // tax lines.
            if (line.getTaxGroup() == null || line.getDbFlag() == 'X' || !line.isExtend()) {
                continue;
            }
            if (line.getInvoiceLineType() != null && line.getInvoiceLineType().getType() == LINE_TYPE_TAX) {
                continue;
            }
            if (line.getTaxType() == taxType && line.getTaxGroup().getCode() != null
                    && line.getTaxGroup().getCode().equals(taxGroup.getCode())) {
                // Adjustments count. For example, an amount of 100.00 with an adjustment of -10.00
                // adds 90.00.
                sum += line.getAmount() + line.getAdjustmentAmount();
            }
        }
        return round(sum);
    }

    /** Writes the tax of the tax line in the currencies of the invoice. */
    private void writeTaxLineCurrencies(InvoiceHeader invoiceHeader, InvoiceLineVarious taxLine) throws ServerArchipelException {
        if (invoiceHeader.getAllInvoiceHeaderCurrencies() == null || invoiceHeader.getAllInvoiceHeaderCurrencies().isEmpty()) {
            return;
        }
        ArrayList currencyLines = new ArrayList();
        for (Object o : invoiceHeader.getAllInvoiceHeaderCurrencies()) {
            InvoiceHeaderCurrency ihc = (InvoiceHeaderCurrency) o;
            // Same rate rule as for the header rows: 0 counts as 1.
            double rate = ihc.getExchangeRate() != 0 ? ihc.getExchangeRate() : 1;
            InvoiceLineVariousCurrency lineCurrency = new InvoiceLineVariousCurrency();
            lineCurrency.setDbFlag('I');
            lineCurrency.setCurrency(ihc.getCurrency());
            lineCurrency.setInvoiceCurrencyType(ihc.getInvoiceCurrencyType());
            // The price is the rate in percent and is copied unconverted; only the tax amount is
            // converted.
            lineCurrency.setPrice(taxLine.getPrice());
            lineCurrency.setVatAmount(round(taxLine.getAmount() * rate));
            currencyLines.add(lineCurrency);
        }
        taxLine.setAllInvoiceLineVariousCurrency(currencyLines);
        // New rows, each flagged 'I', are made on every call, so the tax line must already have
        // its id.
        pdInvoiceLine.createInvoiceLineVariousCurrency(taxLine.getID(), currencyLines);
    }

    private static double lineAmount(double price, double quantity, double discountPercentage) {
        // Rounded once, after the discount is applied.
        return round(price * quantity * (100.0 - discountPercentage) / 100.0);
    }

    private static double round(double amount) {
        // Rounds to cents, with halves going up: 7.125 gives 7.13, but -7.125 gives -7.12.
        return Math.round(amount * 100.0) / 100.0;
    }

    private static boolean notEmpty(String text) {
        // A string of blanks counts as empty.
        return text != null && text.trim().length() > 0;
    }
}
