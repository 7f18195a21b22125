/*
 * Stored invoice or credit note. It carries the customer, debtor and address data printed on it,
 * its periods, payment terms and amounts, and its list of InvoiceLine objects. makeCreditCopy
 * builds an unstored credit note from the inherited makeCopy, negates its totals, credits its
 * lines through makeCreditInvoiceLines and links it back to this invoice;
 * makeCreditInvoiceLineDetails does the same for line details. roundEUAmounts cash-rounds
 * payThisAmount and books the difference in roundingAmount, and getInvoiceLine searches the
 * product lines. Four transient flags set together by setAllowableFor are read back as names by
 * allowableFor.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.customer.DTOCustomer;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Invoice (or credit note) with its lines, amounts, periods and the customer data printed on it.
 */
public class InvoiceHeader extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String acceptGiroCodeLine;
    private String acceptGiroReference;
    private String accountingString;
    private String accountingStringFromBillTo;
    private String activityReference;
    private Address address;
    private boolean addtoConsolidatedInv;
    private ReasonCode adjustmentReason;
    /**
     * The lists start empty, not null, on a new header. Setters replace them with the caller's
     * list as is, and getters return the live list.
     */
    private ArrayList allCostCenterHistInvData = new ArrayList();
    /**
     * Shared by setAllInvoiceHeaderCurrencies and setAllInvoiceLineHeaderCurrencies, which both
     * replace this one list.
     */
    private ArrayList allInvoiceHeaderCurrencies = new ArrayList();
    private boolean alreadyExportedToBookeepingSystem;
    private boolean alreadyPaid;
    private boolean attachInvoiceCopies;
    private String bankAccount;
    private Customer billToCustomer;
    private String billToEANNumber;
    private double cashCollected;
    private String checkNumber;
    private String city;
    private Cluster cluster;
    private ContactPerson contactPerson;
    private int containResidentialService;
    private String contractCode;
    private Date contractEndDate;
    private Date contractStartDate;
    private boolean convertedFromLegacy;
    private CostCenter costCenter;
    private int costCenterHistInvDataStatus;
    private double creditLimitAmount;
    private double creditLimitPerc;
    /**
     * makeCreditCopy sets this to 1 on every credit note it builds; it is 0 on a new header.
     */
    private int credited;
    /**
     * On a credit note from makeCreditCopy, this is the invoice being credited. That invoice
     * itself is not changed, so the link runs one way only.
     */
    private InvoiceHeader creditedInvoiceHeader;
    private Currency currency;
    private Customer customer;
    private ArrayList customerActivitiesInvoiced = new ArrayList();
    private String customerMarkingGarment;
    private DTOCustomer dtoCustomer;
    private DTOCustomer dtoDebtor;
    private Debtor debtor;
    private String delToEANNumber;
    private Address deliveryAddress;
    private String deltoCustVATNumber;
    private int discountdays2;
    private int documentType;
    private double dummyDouble;
    private String dummyPurchaseOrder;
    private ContactPerson ediContactPerson;
    private Date ediDate;
    private int ediMethod;
    private String emaiAddress;
    private int emailStatus;
    private Date endDate;
    private int endMonth;
    private int endWeek;
    private int endYear;
    private Date exportDocuware;
    private boolean exported;
    private Date externalPrintDate;
    private String extraName1;
    private String extraName2;
    private String formLayoutCode;
    private long houseNumber;
    private String houseNumberExt;
    private String internalRemark;
    private BusinessUnit invoiceBusinessUnit;
    private String invoiceComments;
    private int invoiceCopies;
    private Date invoiceDate;
    private InvoiceFrequency invoiceFrequency;
    private InvoiceHeaderClient invoiceHeaderClient;
    private InvoiceHeaderUS invoiceHeaderUS;
    private InvoiceJobSchedule invoiceJobSchedule;
    /**
     * Typed as InvoiceLine, but setInvoiceLines and makeCreditCopy store raw lists. The methods
     * that walk it therefore test each element with instanceof instead of relying on the type.
     */
    private ArrayList<InvoiceLine> invoiceLines = new ArrayList<>();
    /**
     * makeCreditCopy copies this into the credit note's parentInvoiceHeaderNumber.
     */
    private long invoiceNumber;
    private int invoiceType;
    private BankInstitution laundryBankInstitution;
    private int netPaymentDays;
    private Date nextPeriodEndDate;
    private int nextPeriodEndWeek;
    private int nextPeriodNoWeeks;
    private Date nextPeriodStartDate;
    private int nextPeriodStartWeek;
    private boolean notLastFinalInvoice;
    private int originalCollectionType;
    private double paidAmount;
    /**
     * 0 on a header built by the constructors. makeCreditCopy sets it, together with the number
     * below, to the credited invoice's id and number.
     */
    private long parentInvoiceHeaderID;
    private long parentInvoiceHeaderNumber;
    private Customer payByCustomer;
    /**
     * The amount to pay. roundEUAmounts overwrites it with its value rounded to 0.05, and
     * makeCreditCopy negates it.
     */
    private double payThisAmount;
    private double paymentDiscount;
    private double paymentDiscount2;
    private int paymentDiscountDays;
    private String paymentTermsDescription;
    private Date paymentTermsDueDate;
    private int paymentTermsType;
    private int paymentType;
    private double preBilledAmount;
    private Date printDate;
    private String purchaseOrder;
    private int realCollectionType;
    private BigDecimal reference;
    private Date rentStopEndDate;
    private Date rentStopStartDate;
    private String requisitionNumber;
    /**
     * Running sum of cash-rounding differences, kept to two decimals by roundEUAmounts and negated
     * on a credit note.
     */
    private double roundingAmount;
    private RouteControl routeControl;
    private int routeNumber;
    private RouteStop routeStop;
    private String sicCode;
    private int sendInvoiceBy;
    private boolean shouldGetInAdvanceLines;
    private int showOnWeb;
    private long showOnWebSystemUserId;
    private Timestamp showOnWebTimestamp;
    private boolean special;
    private int splitLevel;
    private String splitUpCode;
    private String splitUpDesc;
    private Date startDate;
    private int startMonth;
    private int startWeek;
    private int startYear;
    private boolean statementGenerated;
    private Status status;
    private Stop stop;
    private String street1;
    private String street2;
    private double sumInvoiceLineAmounts;
    private boolean taxable;
    /**
     * Negated on a credit note along with the other totals around it.
     */
    private double totalAmountExclVAT;
    private double totalMinusAdjustment;
    private double totalPlusAdjustment;
    private double underUseAmount;
    private String zipCode;

    /**
     * Leaves every list empty and every related object null, with the id at PersistentObject's
     * default.
     */
    public InvoiceHeader() {
        super();
    }

    /**
     * Passes the id to PersistentObject. The related objects stay null; the two-argument form can
     * fill three of them.
     */
    public InvoiceHeader(long id) {
        super(id);
    }

    /**
     * Outputs the invoice is allowed for, set by the invoice finalization per debtor.
     */
    private transient boolean allowPrint;
    /**
     * Transient like allowPrint, so Java serialization leaves all four out. A header read back
     * from a stream starts with all four false, and allowableFor then returns an empty list.
     */
    private transient boolean allowExportToPdf;
    private transient boolean allowWeekStatistics;
    private transient boolean allowFinalizeRevenue;

    /**
     * Light invoice header holding only its id; the flag tells whether the related objects are
     * created empty (true) or left null (false).
     */
    public InvoiceHeader(long id, boolean withRelatedObjects) {
        // The id goes to PersistentObject first, since Java requires the super call before any
        // other statement.
        super(id);
        // Only customer, debtor and currency get empty objects. Every other related object, such
        // as address, stays null either way, so callers still need null checks for those.
        if (withRelatedObjects) {
            this.customer = new Customer();
            this.debtor = new Debtor();
            this.currency = new Currency();
        }
    }

    /**
     * Sets the outputs the invoice is allowed for: printing, export to PDF, filling of the week
     * statistics and finalization of revenue invoices.
     */
    public void setAllowableFor(boolean print, boolean exportToPdf, boolean weekStatistics, boolean finalizeRevenue) {
        // Each call replaces all four flags, so a flag that should not change must be passed with
        // its current value.
        this.allowPrint = print;
        this.allowExportToPdf = exportToPdf;
        this.allowWeekStatistics = weekStatistics;
        this.allowFinalizeRevenue = finalizeRevenue;
    }

    /**
     * Names of the outputs the invoice is allowed for ("PRINT", "PDF", "WEEKSTATISTICS",
     * "FINALIZEREVENUE"); empty when it is allowed for none.
     */
    public ArrayList<String> allowableFor() {
        // Builds a new list on each call, with the names always in this order. For example, print
        // and revenue finalization alone give [PRINT, FINALIZEREVENUE].
        ArrayList<String> allowed = new ArrayList<String>();
        if (allowPrint) {
            allowed.add("PRINT");
        }
        if (allowExportToPdf) {
            allowed.add("PDF");
        }
        if (allowWeekStatistics) {
            allowed.add("WEEKSTATISTICS");
        }
        if (allowFinalizeRevenue) {
            allowed.add("FINALIZEREVENUE");
        }
        return allowed;
    }

    /**
     * Credit note for this invoice with credit copies of its lines.
     */
    public InvoiceHeader makeCreditCopy() {
        // Delegates with withLines set, so every InvoiceLine entry is credited with its id reset.
        return makeCreditCopy(true);
    }

    /**
     * Credit note for this invoice: a copy that is not stored yet, refers to this invoice as
     * parent and has all amounts negated. With withLines the lines are copied as credit lines,
     * otherwise the credit note has no lines.
     */
    public InvoiceHeader makeCreditCopy(boolean withLines) {
        // The inherited makeCopy supplies the starting copy. The cast requires it to return an
        // InvoiceHeader, or a ClassCastException is thrown.
        InvoiceHeader credit = (InvoiceHeader) makeCopy();
        // Clearing the copy's id does not affect the parent link below, because that id is read
        // from this header through getID().
        credit.setID(0);
        credit.setTimestamp(null);
        // Three links to the credited invoice: its id, its invoice number and the object itself.
        credit.parentInvoiceHeaderID = getID();
        credit.parentInvoiceHeaderNumber = invoiceNumber;
        credit.creditedInvoiceHeader = this;
        credit.credited = 1;
        // Each total is negated. For example, payThisAmount 121.00 on the invoice gives -121.00 on
        // the credit note, and a roundingAmount of -0.02 gives 0.02.
        credit.payThisAmount = -payThisAmount;
        credit.totalAmountExclVAT = -totalAmountExclVAT;
        credit.preBilledAmount = -preBilledAmount;
        credit.roundingAmount = -roundingAmount;
        credit.totalMinusAdjustment = -totalMinusAdjustment;
        credit.totalPlusAdjustment = -totalPlusAdjustment;
        credit.sumInvoiceLineAmounts = -sumInvoiceLineAmounts;
        credit.underUseAmount = -underUseAmount;
        // Payment, print and export state are reset rather than copied. paidAmount is 0, not
        // negated, and both print dates are null, so the credit note starts unpaid, unprinted and
        // unexported.
        credit.paidAmount = 0;
        credit.alreadyPaid = false;
        credit.printDate = null;
        credit.externalPrintDate = null;
        credit.exported = false;
        credit.alreadyExportedToBookeepingSystem = false;
        credit.statementGenerated = false;
        // resetIDs is always true here, so credit lines never keep the ids of the invoice's lines.
        // With withLines false the credit note gets a new empty list and shares nothing with this
        // invoice's list.
        credit.invoiceLines = withLines ? makeCreditInvoiceLines(invoiceLines, true) : new ArrayList();
        return credit;
    }

    /**
     * Credit copies of the given invoice lines: copies not stored yet with negated quantities
     * and amounts (prices stay positive). With resetIDs the copies get no id.
     */
    public static ArrayList makeCreditInvoiceLines(ArrayList lines, boolean resetIDs) {
        // Delegates with skipWeek off, so the 0 passed as weekToSkip is never compared and every
        // InvoiceLine is credited.
        return makeCreditInvoiceLines(lines, resetIDs, false, 0);
    }

    /**
     * As makeCreditInvoiceLines(lines, resetIDs); with skipWeek the product lines that only cover
     * the week weekToSkip (their weeks of year) are not credited.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList makeCreditInvoiceLines(ArrayList lines, boolean resetIDs, boolean skipWeek, int weekToSkip) {
        // The result is always a new list, empty for null input, and the input list is never
        // changed.
        ArrayList credits = new ArrayList();
        if (lines == null) {
            return credits;
        }
        for (Object o : lines) {
            // Elements that are not InvoiceLine are dropped without notice, so the result can be
            // shorter than the input.
            if (!(o instanceof InvoiceLine)) {
                continue;
            }
            InvoiceLine line = (InvoiceLine) o;
            // Only InvoiceLineProduct lines can be skipped; other line types are always credited.
            if (skipWeek && line instanceof InvoiceLineProduct) {
                ArrayList weeks = ((InvoiceLineProduct) line).getWeeksOfYear();
                // A line is skipped only when it has exactly one week and that week matches
                // weekToSkip. Comparing the String.valueOf forms lets the week be held as Integer
                // or String, so weekToSkip 12 matches 12 or "12". Lines with null, empty or
                // multi-week lists are credited.
                if (weeks != null && weeks.size() == 1 && String.valueOf(weekToSkip).equals(String.valueOf(weeks.get(0)))) {
                    continue;
                }
            }
            // The copy's four values are then overwritten from the original line, not from the
            // copy, so each value is negated exactly once whatever makeCopy carries over.
            InvoiceLine credit = (InvoiceLine) line.makeCopy();
            // With resetIDs false, the credit keeps the line's id and timestamp.
            if (resetIDs) {
                credit.setID(0);
                credit.setTimestamp(null);
            }
            // Only quantities and amounts are negated. For example, billed quantity 10 and amount
            // 25.50 become -10 and -25.50, and all other line values come from makeCopy.
            credit.setBilledQty(-line.getBilledQty());
            credit.setAmount(-line.getAmount());
            credit.setAdjustmentBilledQty(-line.getAdjustmentBilledQty());
            credit.setAdjustmentAmount(-line.getAdjustmentAmount());
            credits.add(credit);
        }
        return credits;
    }

    /**
     * Rounds the amount to pay to the nearest 0.05 (cash rounding of euro amounts) when the
     * rounding mode is not 0; the difference is added to the rounding amount.
     */
    public void roundEUAmounts(int roundingMode) {
        // Mode 0 leaves both amounts untouched. Every other mode, negative ones included, applies
        // the same 0.05 rounding.
        if (roundingMode == 0) {
            return;
        }
        // For example, 12.32 becomes 12.30 and 12.33 becomes 12.35.
        double rounded = roundToFiveCents(payThisAmount);
        // Rounded to cents to drop floating-point noise. 12.30 - 12.32 computes to about
        // -0.0199999 and is stored as -0.02.
        double difference = Math.round((rounded - payThisAmount) * 100.0) / 100.0;
        // Added to the earlier rounding rather than replacing it. A second call on an already
        // rounded amount adds 0, because its difference is 0.
        roundingAmount = Math.round((roundingAmount + difference) * 100.0) / 100.0;
        // Assigned last, because the difference above has to be taken from the unrounded value.
        payThisAmount = rounded;
    }

    /** The amount rounded to the nearest multiple of 0.05. */
    static double roundToFiveCents(double amount) {
        // Scales to twentieths, rounds to a whole number and scales back: 12.32 × 20 = 246.4,
        // which rounds to 246 and gives 12.30. Negative amounts work the same way: -12.33 × 20 =
        // -246.6, which rounds to -247 and gives -12.35.
        return Math.round(amount * 20.0) / 20.0;
    }
    /**
     * The first product line of the invoice for the product, size and finishing method; null
     * when there is none.
     */
    public InvoiceLine getInvoiceLine(Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod) {
        // -1 turns off the changes-per-week test, so the first line that matches product, size and
        // finishing method is returned.
        return getInvoiceLine(product, sizeDefinition, finishingMethod, -1);
    }

    /**
     * The first product line of the invoice for the product, size and finishing method that was
     * billed with the given number of changes per week (-1: any number); null when there is none.
     */
    public InvoiceLine getInvoiceLine(Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod,
            int changesPerWeek) {
        // The list is null only after setInvoiceLines(null); a fresh header starts with an empty
        // list.
        if (invoiceLines == null) {
            return null;
        }
        for (Object o : invoiceLines) {
            // Only InvoiceLineProduct entries can match; all other lines are skipped.
            if (!(o instanceof InvoiceLineProduct)) {
                continue;
            }
            InvoiceLineProduct line = (InvoiceLineProduct) o;
            // All four tests must pass, and the first match in list order wins, so a later
            // duplicate is never returned. Any negative changesPerWeek, not only -1, matches every
            // line.
            if (same(line.getProduct(), product) && same(line.getSizeDefinition(), sizeDefinition)
                    && same(line.getFinishingMethod(), finishingMethod)
                    && (changesPerWeek < 0 || line.getChangesPerWeek() == changesPerWeek)) {
                return line;
            }
        }
        return null;
    }

    private static boolean same(Object first, Object second) {
        // Null-tolerant equality. Two nulls match, and a null never matches a non-null; otherwise
        // the first object's equals decides. So a null size finds only lines whose size is null.
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Credit copies of invoice line details for the credit note creditInvoiceHeader: copies not
     * stored yet with negated quantity and amount, linked to the credit note.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList makeCreditInvoiceLineDetails(ArrayList details, InvoiceHeader creditInvoiceHeader) {
        // Returns a new list, even for null input.
        ArrayList credits = new ArrayList();
        if (details == null) {
            return credits;
        }
        for (Object o : details) {
            // Elements that are not InvoiceLineDetail are dropped.
            if (!(o instanceof InvoiceLineDetail)) {
                continue;
            }
            InvoiceLineDetail detail = (InvoiceLineDetail) o;
            InvoiceLineDetail credit = (InvoiceLineDetail) detail.makeCopy();
            // Unlike makeCreditInvoiceLines there is no resetIDs option here, so every copy loses
            // its id and timestamp.
            credit.setID(0);
            credit.setTimestamp(null);
            // For example, quantity 3 and amount 45.00 become -3 and -45.00.
            credit.setInvQty(-detail.getInvQty());
            credit.setInvCalcAmount(-detail.getInvCalcAmount());
            // Points each copy at the credit note; a null creditInvoiceHeader is stored as given.
            credit.setInvoiceHeader(creditInvoiceHeader);
            credits.add(credit);
        }
        return credits;
    }
    /**
     * Sets the invoice amounts in the additional currencies (same list as
     * setAllInvoiceHeaderCurrencies).
     */
    public void setAllInvoiceLineHeaderCurrencies(ArrayList<InvoiceHeaderCurrency> invoiceHeaderCurrencies) {
        // Writes the same field as setAllInvoiceHeaderCurrencies. The header keeps the given list,
        // not a copy, so later changes made by the caller show through.
        this.allInvoiceHeaderCurrencies = invoiceHeaderCurrencies;
    }

    public String getAcceptGiroCodeLine() {
        return acceptGiroCodeLine;
    }

    public void setAcceptGiroCodeLine(String acceptGiroCodeLine) {
        this.acceptGiroCodeLine = acceptGiroCodeLine;
    }

    public String getAcceptGiroReference() {
        return acceptGiroReference;
    }

    public void setAcceptGiroReference(String acceptGiroReference) {
        this.acceptGiroReference = acceptGiroReference;
    }

    public String getAccountingString() {
        return accountingString;
    }

    public void setAccountingString(String accountingString) {
        this.accountingString = accountingString;
    }

    public String getAccountingStringFromBillTo() {
        return accountingStringFromBillTo;
    }

    public void setAccountingStringFromBillTo(String accountingStringFromBillTo) {
        this.accountingStringFromBillTo = accountingStringFromBillTo;
    }

    public String getActivityReference() {
        return activityReference;
    }

    public void setActivityReference(String activityReference) {
        this.activityReference = activityReference;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public boolean isAddtoConsolidatedInv() {
        return addtoConsolidatedInv;
    }

    public void setAddtoConsolidatedInv(boolean addtoConsolidatedInv) {
        this.addtoConsolidatedInv = addtoConsolidatedInv;
    }

    public ReasonCode getAdjustmentReason() {
        return adjustmentReason;
    }

    public void setAdjustmentReason(ReasonCode adjustmentReason) {
        this.adjustmentReason = adjustmentReason;
    }

    public ArrayList getAllCostCenterHistInvData() {
        return allCostCenterHistInvData;
    }

    public void setAllCostCenterHistInvData(ArrayList allCostCenterHistInvData) {
        this.allCostCenterHistInvData = allCostCenterHistInvData;
    }

    public ArrayList getAllInvoiceHeaderCurrencies() {
        return allInvoiceHeaderCurrencies;
    }

    public void setAllInvoiceHeaderCurrencies(ArrayList allInvoiceHeaderCurrencies) {
        // Replaces the list that setAllInvoiceLineHeaderCurrencies also writes; whichever is
        // called last wins.
        this.allInvoiceHeaderCurrencies = allInvoiceHeaderCurrencies;
    }

    public boolean isAlreadyExportedToBookeepingSystem() {
        return alreadyExportedToBookeepingSystem;
    }

    public void setAlreadyExportedToBookeepingSystem(boolean alreadyExportedToBookeepingSystem) {
        this.alreadyExportedToBookeepingSystem = alreadyExportedToBookeepingSystem;
    }

    public boolean isAlreadyPaid() {
        return alreadyPaid;
    }

    public void setAlreadyPaid(boolean alreadyPaid) {
        // False on a credit note from makeCreditCopy, whatever the invoice had.
        this.alreadyPaid = alreadyPaid;
    }

    public boolean isAttachInvoiceCopies() {
        return attachInvoiceCopies;
    }

    public void setAttachInvoiceCopies(boolean attachInvoiceCopies) {
        this.attachInvoiceCopies = attachInvoiceCopies;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public Customer getBillToCustomer() {
        return billToCustomer;
    }

    public void setBillToCustomer(Customer billToCustomer) {
        this.billToCustomer = billToCustomer;
    }

    public String getBillToEANNumber() {
        return billToEANNumber;
    }

    public void setBillToEANNumber(String billToEANNumber) {
        this.billToEANNumber = billToEANNumber;
    }

    public double getCashCollected() {
        return cashCollected;
    }

    public void setCashCollected(double cashCollected) {
        this.cashCollected = cashCollected;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public ContactPerson getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(ContactPerson contactPerson) {
        this.contactPerson = contactPerson;
    }

    public int getContainResidentialService() {
        return containResidentialService;
    }

    public void setContainResidentialService(int containResidentialService) {
        this.containResidentialService = containResidentialService;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public Date getContractEndDate() {
        return contractEndDate;
    }

    public void setContractEndDate(Date contractEndDate) {
        this.contractEndDate = contractEndDate;
    }

    public Date getContractStartDate() {
        return contractStartDate;
    }

    public void setContractStartDate(Date contractStartDate) {
        this.contractStartDate = contractStartDate;
    }

    public boolean isConvertedFromLegacy() {
        return convertedFromLegacy;
    }

    public void setConvertedFromLegacy(boolean convertedFromLegacy) {
        this.convertedFromLegacy = convertedFromLegacy;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public int getCostCenterHistInvDataStatus() {
        return costCenterHistInvDataStatus;
    }

    public void setCostCenterHistInvDataStatus(int costCenterHistInvDataStatus) {
        this.costCenterHistInvDataStatus = costCenterHistInvDataStatus;
    }

    public double getCreditLimitAmount() {
        return creditLimitAmount;
    }

    public void setCreditLimitAmount(double creditLimitAmount) {
        this.creditLimitAmount = creditLimitAmount;
    }

    public double getCreditLimitPerc() {
        return creditLimitPerc;
    }

    public void setCreditLimitPerc(double creditLimitPerc) {
        this.creditLimitPerc = creditLimitPerc;
    }

    public int getCredited() {
        return credited;
    }

    public void setCredited(int credited) {
        // makeCreditCopy sets 1 on the credit note, while this setter accepts any int.
        this.credited = credited;
    }

    public InvoiceHeader getCreditedInvoiceHeader() {
        return creditedInvoiceHeader;
    }

    public void setCreditedInvoiceHeader(InvoiceHeader creditedInvoiceHeader) {
        // Sets the link only. It does not touch parentInvoiceHeaderID or
        // parentInvoiceHeaderNumber, which makeCreditCopy fills alongside it.
        this.creditedInvoiceHeader = creditedInvoiceHeader;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        // Replaces the empty Customer the two-argument constructor may have created. The same
        // holds for setDebtor and setCurrency.
        this.customer = customer;
    }

    public ArrayList getCustomerActivitiesInvoiced() {
        return customerActivitiesInvoiced;
    }

    public void setCustomerActivitiesInvoiced(ArrayList customerActivitiesInvoiced) {
        this.customerActivitiesInvoiced = customerActivitiesInvoiced;
    }

    public String getCustomerMarkingGarment() {
        return customerMarkingGarment;
    }

    public void setCustomerMarkingGarment(String customerMarkingGarment) {
        this.customerMarkingGarment = customerMarkingGarment;
    }

    public DTOCustomer getDTOCustomer() {
        return dtoCustomer;
    }

    public void setDTOCustomer(DTOCustomer dtoCustomer) {
        this.dtoCustomer = dtoCustomer;
    }

    public DTOCustomer getDTODebtor() {
        return dtoDebtor;
    }

    public void setDTODebtor(DTOCustomer dtoDebtor) {
        this.dtoDebtor = dtoDebtor;
    }

    public Debtor getDebtor() {
        return debtor;
    }

    public void setDebtor(Debtor debtor) {
        this.debtor = debtor;
    }

    public String getDelToEANNumber() {
        return delToEANNumber;
    }

    public void setDelToEANNumber(String delToEANNumber) {
        this.delToEANNumber = delToEANNumber;
    }

    public Address getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(Address deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public String getDeltoCustVATNumber() {
        return deltoCustVATNumber;
    }

    public void setDeltoCustVATNumber(String deltoCustVATNumber) {
        this.deltoCustVATNumber = deltoCustVATNumber;
    }

    public int getDiscountdays2() {
        return discountdays2;
    }

    public void setDiscountdays2(int discountdays2) {
        this.discountdays2 = discountdays2;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public double getDummyDouble() {
        return dummyDouble;
    }

    public void setDummyDouble(double dummyDouble) {
        this.dummyDouble = dummyDouble;
    }

    public String getDummyPurchaseOrder() {
        return dummyPurchaseOrder;
    }

    public void setDummyPurchaseOrder(String dummyPurchaseOrder) {
        this.dummyPurchaseOrder = dummyPurchaseOrder;
    }

    public ContactPerson getEDIContactPerson() {
        return ediContactPerson;
    }

    public void setEDIContactPerson(ContactPerson ediContactPerson) {
        this.ediContactPerson = ediContactPerson;
    }

    public Date getEDIDate() {
        return ediDate;
    }

    public void setEDIDate(Date ediDate) {
        this.ediDate = ediDate;
    }

    public int getEDIMethod() {
        return ediMethod;
    }

    public void setEDIMethod(int ediMethod) {
        this.ediMethod = ediMethod;
    }

    public String getEmaiAddress() {
        return emaiAddress;
    }

    public void setEmaiAddress(String emaiAddress) {
        this.emaiAddress = emaiAddress;
    }

    public int getEmailStatus() {
        return emailStatus;
    }

    public void setEmailStatus(int emailStatus) {
        this.emailStatus = emailStatus;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(int endMonth) {
        this.endMonth = endMonth;
    }

    public int getEndWeek() {
        return endWeek;
    }

    public void setEndWeek(int endWeek) {
        this.endWeek = endWeek;
    }

    public int getEndYear() {
        return endYear;
    }

    public void setEndYear(int endYear) {
        this.endYear = endYear;
    }

    public Date getExportDocuware() {
        return exportDocuware;
    }

    public void setExportDocuware(Date exportDocuware) {
        this.exportDocuware = exportDocuware;
    }

    public boolean isExported() {
        return exported;
    }

    public void setExported(boolean exported) {
        // Set to false on a credit note by makeCreditCopy, as is
        // alreadyExportedToBookeepingSystem.
        this.exported = exported;
    }

    public Date getExternalPrintDate() {
        return externalPrintDate;
    }

    public void setExternalPrintDate(Date externalPrintDate) {
        this.externalPrintDate = externalPrintDate;
    }

    public String getExtraName1() {
        return extraName1;
    }

    public void setExtraName1(String extraName1) {
        this.extraName1 = extraName1;
    }

    public String getExtraName2() {
        return extraName2;
    }

    public void setExtraName2(String extraName2) {
        this.extraName2 = extraName2;
    }

    public String getFormLayoutCode() {
        return formLayoutCode;
    }

    public void setFormLayoutCode(String formLayoutCode) {
        this.formLayoutCode = formLayoutCode;
    }

    public long getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(long houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getHouseNumberExt() {
        return houseNumberExt;
    }

    public void setHouseNumberExt(String houseNumberExt) {
        this.houseNumberExt = houseNumberExt;
    }

    public String getInternalRemark() {
        return internalRemark;
    }

    public void setInternalRemark(String internalRemark) {
        this.internalRemark = internalRemark;
    }

    public BusinessUnit getInvoiceBusinessUnit() {
        return invoiceBusinessUnit;
    }

    public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
        this.invoiceBusinessUnit = invoiceBusinessUnit;
    }

    public String getInvoiceComments() {
        return invoiceComments;
    }

    public void setInvoiceComments(String invoiceComments) {
        this.invoiceComments = invoiceComments;
    }

    public int getInvoiceCopies() {
        return invoiceCopies;
    }

    public void setInvoiceCopies(int invoiceCopies) {
        this.invoiceCopies = invoiceCopies;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public InvoiceHeaderClient getInvoiceHeaderClient() {
        return invoiceHeaderClient;
    }

    public void setInvoiceHeaderClient(InvoiceHeaderClient invoiceHeaderClient) {
        this.invoiceHeaderClient = invoiceHeaderClient;
    }

    public InvoiceHeaderUS getInvoiceHeaderUS() {
        return invoiceHeaderUS;
    }

    public void setInvoiceHeaderUS(InvoiceHeaderUS invoiceHeaderUS) {
        this.invoiceHeaderUS = invoiceHeaderUS;
    }

    public InvoiceJobSchedule getInvoiceJobSchedule() {
        return invoiceJobSchedule;
    }

    public void setInvoiceJobSchedule(InvoiceJobSchedule invoiceJobSchedule) {
        this.invoiceJobSchedule = invoiceJobSchedule;
    }

    public ArrayList<InvoiceLine> getInvoiceLines() {
        // Returns the live list, so adding or removing lines changes what getInvoiceLine and
        // makeCreditCopy see.
        return invoiceLines;
    }

    @SuppressWarnings("unchecked")
    public void setInvoiceLines(ArrayList invoiceLines) {
        // Stores the raw list without checks, which is why the searching and crediting methods
        // test each element. Null is accepted; after that getInvoiceLine returns null and
        // makeCreditCopy credits no lines.
        this.invoiceLines = invoiceLines;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public int getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(int invoiceType) {
        this.invoiceType = invoiceType;
    }

    public BankInstitution getLaundryBankInstitution() {
        return laundryBankInstitution;
    }

    public void setLaundryBankInstitution(BankInstitution laundryBankInstitution) {
        this.laundryBankInstitution = laundryBankInstitution;
    }

    public int getNetPaymentDays() {
        return netPaymentDays;
    }

    public void setNetPaymentDays(int netPaymentDays) {
        this.netPaymentDays = netPaymentDays;
    }

    public Date getNextPeriodEndDate() {
        return nextPeriodEndDate;
    }

    public void setNextPeriodEndDate(Date nextPeriodEndDate) {
        this.nextPeriodEndDate = nextPeriodEndDate;
    }

    public int getNextPeriodEndWeek() {
        return nextPeriodEndWeek;
    }

    public void setNextPeriodEndWeek(int nextPeriodEndWeek) {
        this.nextPeriodEndWeek = nextPeriodEndWeek;
    }

    public int getNextPeriodNoWeeks() {
        return nextPeriodNoWeeks;
    }

    public void setNextPeriodNoWeeks(int nextPeriodNoWeeks) {
        this.nextPeriodNoWeeks = nextPeriodNoWeeks;
    }

    public Date getNextPeriodStartDate() {
        return nextPeriodStartDate;
    }

    public void setNextPeriodStartDate(Date nextPeriodStartDate) {
        this.nextPeriodStartDate = nextPeriodStartDate;
    }

    public int getNextPeriodStartWeek() {
        return nextPeriodStartWeek;
    }

    public void setNextPeriodStartWeek(int nextPeriodStartWeek) {
        this.nextPeriodStartWeek = nextPeriodStartWeek;
    }

    public boolean isNotLastFinalInvoice() {
        return notLastFinalInvoice;
    }

    public void setNotLastFinalInvoice(boolean notLastFinalInvoice) {
        this.notLastFinalInvoice = notLastFinalInvoice;
    }

    public int getOriginalCollectionType() {
        return originalCollectionType;
    }

    public void setOriginalCollectionType(int originalCollectionType) {
        this.originalCollectionType = originalCollectionType;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(double paidAmount) {
        // A credit note from makeCreditCopy starts at 0 here, not at the negated paid amount.
        this.paidAmount = paidAmount;
    }

    public long getParentInvoiceHeaderID() {
        return parentInvoiceHeaderID;
    }

    public void setParentInvoiceHeaderID(long parentInvoiceHeaderID) {
        // makeCreditCopy fills this with the credited invoice's id. It stays 0 on a header built
        // only by the constructors.
        this.parentInvoiceHeaderID = parentInvoiceHeaderID;
    }

    public long getParentInvoiceHeaderNumber() {
        return parentInvoiceHeaderNumber;
    }

    public void setParentInvoiceHeaderNumber(long parentInvoiceHeaderNumber) {
        this.parentInvoiceHeaderNumber = parentInvoiceHeaderNumber;
    }

    public Customer getPayByCustomer() {
        return payByCustomer;
    }

    public void setPayByCustomer(Customer payByCustomer) {
        this.payByCustomer = payByCustomer;
    }

    public double getPayThisAmount() {
        return payThisAmount;
    }

    public void setPayThisAmount(double payThisAmount) {
        // Stored without rounding; the 0.05 rounding happens only when roundEUAmounts is called.
        this.payThisAmount = payThisAmount;
    }

    public double getPaymentDiscount() {
        return paymentDiscount;
    }

    public void setPaymentDiscount(double paymentDiscount) {
        this.paymentDiscount = paymentDiscount;
    }

    public double getPaymentDiscount2() {
        return paymentDiscount2;
    }

    public void setPaymentDiscount2(double paymentDiscount2) {
        this.paymentDiscount2 = paymentDiscount2;
    }

    public int getPaymentDiscountDays() {
        return paymentDiscountDays;
    }

    public void setPaymentDiscountDays(int paymentDiscountDays) {
        this.paymentDiscountDays = paymentDiscountDays;
    }

    public String getPaymentTermsDescription() {
        return paymentTermsDescription;
    }

    public void setPaymentTermsDescription(String paymentTermsDescription) {
        this.paymentTermsDescription = paymentTermsDescription;
    }

    public Date getPaymentTermsDueDate() {
        return paymentTermsDueDate;
    }

    public void setPaymentTermsDueDate(Date paymentTermsDueDate) {
        this.paymentTermsDueDate = paymentTermsDueDate;
    }

    public int getPaymentTermsType() {
        return paymentTermsType;
    }

    public void setPaymentTermsType(int paymentTermsType) {
        this.paymentTermsType = paymentTermsType;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public double getPreBilledAmount() {
        return preBilledAmount;
    }

    public void setPreBilledAmount(double preBilledAmount) {
        this.preBilledAmount = preBilledAmount;
    }

    public Date getPrintDate() {
        return printDate;
    }

    public void setPrintDate(Date printDate) {
        // Null on a credit note from makeCreditCopy, and so is externalPrintDate.
        this.printDate = printDate;
    }

    public String getPurchaseOrder() {
        return purchaseOrder;
    }

    public void setPurchaseOrder(String purchaseOrder) {
        this.purchaseOrder = purchaseOrder;
    }

    public int getRealCollectionType() {
        return realCollectionType;
    }

    public void setRealCollectionType(int realCollectionType) {
        this.realCollectionType = realCollectionType;
    }

    public BigDecimal getReference() {
        return reference;
    }

    public void setReference(BigDecimal reference) {
        this.reference = reference;
    }

    public Date getRentStopEndDate() {
        return rentStopEndDate;
    }

    public void setRentStopEndDate(Date rentStopEndDate) {
        this.rentStopEndDate = rentStopEndDate;
    }

    public Date getRentStopStartDate() {
        return rentStopStartDate;
    }

    public void setRentStopStartDate(Date rentStopStartDate) {
        this.rentStopStartDate = rentStopStartDate;
    }

    public String getRequisitionNumber() {
        return requisitionNumber;
    }

    public void setRequisitionNumber(String requisitionNumber) {
        this.requisitionNumber = requisitionNumber;
    }

    public double getRoundingAmount() {
        return roundingAmount;
    }

    public void setRoundingAmount(double roundingAmount) {
        // Overwrites the total, whereas roundEUAmounts adds to it. Setting it after rounding
        // discards the difference that was recorded.
        this.roundingAmount = roundingAmount;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public RouteStop getRouteStop() {
        return routeStop;
    }

    public void setRouteStop(RouteStop routeStop) {
        this.routeStop = routeStop;
    }

    public String getSICCode() {
        return sicCode;
    }

    public void setSICCode(String sicCode) {
        this.sicCode = sicCode;
    }

    public int getSendInvoiceBy() {
        return sendInvoiceBy;
    }

    public void setSendInvoiceBy(int sendInvoiceBy) {
        this.sendInvoiceBy = sendInvoiceBy;
    }

    public boolean isShouldGetInAdvanceLines() {
        return shouldGetInAdvanceLines;
    }

    public void setShouldGetInAdvanceLines(boolean shouldGetInAdvanceLines) {
        this.shouldGetInAdvanceLines = shouldGetInAdvanceLines;
    }

    public int getShowOnWeb() {
        return showOnWeb;
    }

    public void setShowOnWeb(int showOnWeb) {
        this.showOnWeb = showOnWeb;
    }

    public long getShowOnWebSystemUserId() {
        return showOnWebSystemUserId;
    }

    public void setShowOnWebSystemUserId(long showOnWebSystemUserId) {
        this.showOnWebSystemUserId = showOnWebSystemUserId;
    }

    public Timestamp getShowOnWebTimestamp() {
        return showOnWebTimestamp;
    }

    public void setShowOnWebTimestamp(Timestamp showOnWebTimestamp) {
        this.showOnWebTimestamp = showOnWebTimestamp;
    }

    public boolean isSpecial() {
        return special;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

    public int getSplitLevel() {
        return splitLevel;
    }

    public void setSplitLevel(int splitLevel) {
        this.splitLevel = splitLevel;
    }

    public String getSplitUpCode() {
        return splitUpCode;
    }

    public void setSplitUpCode(String splitUpCode) {
        this.splitUpCode = splitUpCode;
    }

    public String getSplitUpDesc() {
        return splitUpDesc;
    }

    public void setSplitUpDesc(String splitUpDesc) {
        this.splitUpDesc = splitUpDesc;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(int startMonth) {
        this.startMonth = startMonth;
    }

    public int getStartWeek() {
        return startWeek;
    }

    public void setStartWeek(int startWeek) {
        this.startWeek = startWeek;
    }

    public int getStartYear() {
        return startYear;
    }

    public void setStartYear(int startYear) {
        this.startYear = startYear;
    }

    public boolean isStatementGenerated() {
        return statementGenerated;
    }

    public void setStatementGenerated(boolean statementGenerated) {
        this.statementGenerated = statementGenerated;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public double getSumInvoiceLineAmounts() {
        return sumInvoiceLineAmounts;
    }

    public void setSumInvoiceLineAmounts(double sumInvoiceLineAmounts) {
        // Stored as given. The class never computes it from the lines; makeCreditCopy only negates
        // it.
        this.sumInvoiceLineAmounts = sumInvoiceLineAmounts;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    public double getTotalAmountExclVAT() {
        return totalAmountExclVAT;
    }

    public void setTotalAmountExclVAT(double totalAmountExclVAT) {
        // A plain value that makeCreditCopy negates along with the other totals.
        this.totalAmountExclVAT = totalAmountExclVAT;
    }

    public double getTotalMinusAdjustment() {
        return totalMinusAdjustment;
    }

    public void setTotalMinusAdjustment(double totalMinusAdjustment) {
        this.totalMinusAdjustment = totalMinusAdjustment;
    }

    public double getTotalPlusAdjustment() {
        return totalPlusAdjustment;
    }

    public void setTotalPlusAdjustment(double totalPlusAdjustment) {
        this.totalPlusAdjustment = totalPlusAdjustment;
    }

    public double getUnderUseAmount() {
        return underUseAmount;
    }

    public void setUnderUseAmount(double underUseAmount) {
        this.underUseAmount = underUseAmount;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        // Stored as given, next to the street, house number and city fields. These are separate
        // from the Address objects held in address and deliveryAddress.
        this.zipCode = zipCode;
    }

}
