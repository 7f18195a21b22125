/*
 * Holds one receivable transaction with its amounts, dates, flags and links to balance, type,
 * currency, customers, route, invoice, remit batch and related transactions. Most members just
 * store and return a field. The members with logic accept light list-query objects in place of
 * full ones. setBusinessUnit turns a DTOCodeDesc or another PersistentObject into a BusinessUnit.
 * The getDTO methods return the invoice, customers or route only when the field holds the light
 * DTO type. The detail and payment lists start empty and are handed out and replaced as the list
 * itself, not as a copy.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientLink;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.billing.DTOInvoiceHeaderForCustomerFinancialDetails;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.delivery.DTORoute;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Account receivable transaction: invoice, credit note, payment or adjustment booked on a debtor.
 */
public class ARTransaction extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private ARBalance arBalance;
    private ARTransactionExtendedInfo arTransactionExtendedInfo;
    private ARTransactionType arTransactionType;
    /**
     * A raw ArrayList. addARTransactionDetail adds ARTransactionDetail objects, but
     * setAllARTransactionDetails accepts any list, including null.
     */
    private ArrayList allARTransactionDetails = new ArrayList();
    /**
     * All amounts are doubles stored as given. Nothing here rounds them or keeps amount,
     * appliedAmount, totalAppliedAmount and amountOpenDifference in step.
     */
    private double amount;
    private double amountChildRecords;
    private double amountOpenDifference;
    private double amountPlantCurrency;
    private double appliedAmount;
    private boolean appliedArtransaction;
    private Date artransactionDate;
    /**
     * Held as a plain long ID, 0 until set, not as a linked object.
     */
    private long cashApplicationID;
    private ClientLink clientLink;
    private boolean commissionCalculated;
    private CreditCardTransaction creditCardTransaction;
    private int creditCardTransactionStatus;
    private Currency currency;
    private String debitCredit;
    private double discount;
    private boolean discounted;
    private double exchangeRate;
    private Date exchangeRateDate;
    private boolean existcreditcardtransaction;
    private int exportStatus;
    private GLExport glexport;
    private boolean invoiceInEarlyPaymentTerm;
    private long invoiceNumber;
    private boolean isOpenArOnStatementLine;
    private boolean isOpen_YN;
    private Date lastApplyDate;
    private long newDebtorID;
    /**
     * Like parentARTransaction, this links to another ARTransaction object and is stored as given.
     * No back reference is set on the other transaction.
     */
    private ARTransaction openDifference;
    /**
     * The int codes origin, paymenttype, exportStatus and creditCardTransactionStatus default to
     * 0. This class never interprets their values.
     */
    private int origin;
    private String originalArtransTypeDesc;
    private long originalArtransaction;
    private Date originalArtransactionDate;
    private ARTransaction parentARTransaction;
    /**
     * A raw list like allARTransactionDetails, but it has no add method. setPayments replaces it,
     * and null is accepted.
     */
    private ArrayList payments = new ArrayList();
    private int paymenttype;
    private Currency plantCountryCurrency;
    private BusinessUnit processBusinessUnit;
    private String remark;
    private RemitBatch remitBatch;
    private String remitIdentification;
    private double taxAmount;
    private double totalAppliedAmount;
    private ARTransactionType writeOff;
    /**
     * These four links may hold a light DTO object from a list query in place of the full one. The
     * matching getDTO methods report which kind is held.
     */
    private InvoiceHeader invoiceHeader;
    private BusinessUnit businessUnit;
    private CustomerLink billToCustomerLinK;
    private CustomerLink delToCustomerLink;
    private Route route;

    /**
     * Leaves every link null and both lists empty.
     */
    public ARTransaction() {
        super();
    }

    public ARTransaction(long id) {
        super(id);
    }

    /**
     * Light object read by list queries; the second argument is the invoice of the transaction,
     * null when not known yet.
     */
    public ARTransaction(long id, InvoiceHeader invoiceHeader) {
        super(id);
        this.invoiceHeader = invoiceHeader;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    /**
     * The light invoice data set by the memory saving list queries, null when the invoice was
     * loaded as a full invoice header.
     */
    public DTOInvoiceHeaderForCustomerFinancialDetails getDTOInvoiceHeader() {
        // Widening to Object first keeps the instanceof test compiling, whatever the relation
        // between InvoiceHeader and the DTO type. A null header fails the test and gives null.
        Object header = invoiceHeader;
        return header instanceof DTOInvoiceHeaderForCustomerFinancialDetails
                ? (DTOInvoiceHeaderForCustomerFinancialDetails) header : null;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    /**
     * Takes a business unit, or the code and description of one (DTOCodeDesc) as read by the
     * memory saving list queries; the latter is kept as a business unit with that id and code.
     */
    public void setBusinessUnit(PersistentObject businessUnit) {
        // Null takes this branch and clears the field. A real BusinessUnit is stored as the same
        // object, not a copy.
        if (businessUnit == null || businessUnit instanceof BusinessUnit) {
            this.businessUnit = (BusinessUnit) businessUnit;
        } else if (businessUnit instanceof DTOCodeDesc) {
            // For example, a DTOCodeDesc with ID 42 becomes a new BusinessUnit with ID 42 and the
            // same code and description, so getBusinessUnit always returns a BusinessUnit or null.
            DTOCodeDesc codeDesc = (DTOCodeDesc) businessUnit;
            BusinessUnit bu = new BusinessUnit(codeDesc.getID(), codeDesc.getCode());
            bu.setDescription(codeDesc.getDescription());
            this.businessUnit = bu;
        } else {
            // Any other PersistentObject keeps only its ID. An object with ID 42 becomes new
            // BusinessUnit(42) with no code or description.
            this.businessUnit = new BusinessUnit(businessUnit.getID());
        }
    }

    public CustomerLink getBillToCustomerLinK() {
        return billToCustomerLinK;
    }

    public void setBillToCustomerLinK(CustomerLink billToCustomerLinK) {
        this.billToCustomerLinK = billToCustomerLinK;
    }

    /** The bill-to customer when it was read as a light DTOCustomer, else null. */
    public DTOCustomer getDTOBillToCustomerLinK() {
        // Also returns null when the field is null, because instanceof is false for null.
        return billToCustomerLinK instanceof DTOCustomer ? (DTOCustomer) billToCustomerLinK : null;
    }

    public CustomerLink getDelToCustomerLink() {
        return delToCustomerLink;
    }

    public void setDelToCustomerLink(CustomerLink delToCustomerLink) {
        this.delToCustomerLink = delToCustomerLink;
    }

    /** The deliver-to customer when it was read as a light DTOCustomer, else null. */
    public DTOCustomer getDTODelToCustomerLink() {
        // Works the same way as the bill-to check, but on the deliver-to link.
        return delToCustomerLink instanceof DTOCustomer ? (DTOCustomer) delToCustomerLink : null;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    /** The route when it was read as a light DTORoute, else null. */
    public DTORoute getDTORoute() {
        // Returns null both when no route is set and when a full Route is held.
        return route instanceof DTORoute ? (DTORoute) route : null;
    }

    /**
     * Sets the business unit that processes the transaction (only its id is used).
     */
    public void setProcessBusinessUnitID(BusinessUnit processBusinessUnit) {
        // Writes the same field as setProcessBusinessUnit, so whichever of the two runs last wins.
        // The reference is stored as passed.
        this.processBusinessUnit = processBusinessUnit;
    }

    /**
     * Adds a detail line to the transaction.
     */
    @SuppressWarnings("unchecked")
    public void addARTransactionDetail(ARTransactionDetail detail) {
        // The list can be null after setAllARTransactionDetails(null), so a new one is made before
        // adding. Adding the same detail twice stores it twice.
        if (allARTransactionDetails == null) {
            allARTransactionDetails = new ArrayList();
        }
        allARTransactionDetails.add(detail);
    }

    public ARBalance getARBalance() {
        return arBalance;
    }

    public void setARBalance(ARBalance arBalance) {
        this.arBalance = arBalance;
    }

    public ARTransactionExtendedInfo getARTransactionExtendedInfo() {
        return arTransactionExtendedInfo;
    }

    public void setARTransactionExtendedInfo(ARTransactionExtendedInfo arTransactionExtendedInfo) {
        this.arTransactionExtendedInfo = arTransactionExtendedInfo;
    }

    public ARTransactionType getARTransactionType() {
        return arTransactionType;
    }

    public void setARTransactionType(ARTransactionType arTransactionType) {
        this.arTransactionType = arTransactionType;
    }

    /**
     * Returns the list itself, so a caller that adds to or removes from it changes this
     * transaction directly.
     */
    public ArrayList getAllARTransactionDetails() {
        return allARTransactionDetails;
    }

    public void setAllARTransactionDetails(ArrayList allARTransactionDetails) {
        this.allARTransactionDetails = allARTransactionDetails;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Stored as given. It is not summed here from allARTransactionDetails or payments.
     */
    public double getAmountChildRecords() {
        return amountChildRecords;
    }

    public void setAmountChildRecords(double amountChildRecords) {
        this.amountChildRecords = amountChildRecords;
    }

    public double getAmountOpenDifference() {
        return amountOpenDifference;
    }

    public void setAmountOpenDifference(double amountOpenDifference) {
        this.amountOpenDifference = amountOpenDifference;
    }

    /**
     * Set apart from amount; no conversion through exchangeRate happens here. With amount 100 and
     * rate 1.1, this field still holds whatever its setter last received.
     */
    public double getAmountPlantCurrency() {
        return amountPlantCurrency;
    }

    public void setAmountPlantCurrency(double amountPlantCurrency) {
        this.amountPlantCurrency = amountPlantCurrency;
    }

    public double getAppliedAmount() {
        return appliedAmount;
    }

    public void setAppliedAmount(double appliedAmount) {
        this.appliedAmount = appliedAmount;
    }

    /**
     * This flag is stored apart from appliedAmount, so an applied amount of 0.0 does not clear it.
     */
    public boolean isAppliedArtransaction() {
        return appliedArtransaction;
    }

    public void setAppliedArtransaction(boolean appliedArtransaction) {
        this.appliedArtransaction = appliedArtransaction;
    }

    public Date getArtransactionDate() {
        return artransactionDate;
    }

    public void setArtransactionDate(Date artransactionDate) {
        this.artransactionDate = artransactionDate;
    }

    public long getCashApplicationID() {
        return cashApplicationID;
    }

    public void setCashApplicationID(long cashApplicationID) {
        this.cashApplicationID = cashApplicationID;
    }

    public ClientLink getClientLink() {
        return clientLink;
    }

    public void setClientLink(ClientLink clientLink) {
        this.clientLink = clientLink;
    }

    public boolean isCommissionCalculated() {
        return commissionCalculated;
    }

    public void setCommissionCalculated(boolean commissionCalculated) {
        this.commissionCalculated = commissionCalculated;
    }

    public CreditCardTransaction getCreditCardTransaction() {
        return creditCardTransaction;
    }

    public void setCreditCardTransaction(CreditCardTransaction creditCardTransaction) {
        this.creditCardTransaction = creditCardTransaction;
    }

    public int getCreditCardTransactionStatus() {
        return creditCardTransactionStatus;
    }

    public void setCreditCardTransactionStatus(int creditCardTransactionStatus) {
        this.creditCardTransactionStatus = creditCardTransactionStatus;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    /**
     * A free String with no check on which values it may take.
     */
    public String getDebitCredit() {
        return debitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public boolean isDiscounted() {
        return discounted;
    }

    public void setDiscounted(boolean discounted) {
        this.discounted = discounted;
    }

    /**
     * Holds 0.0 until set. Nothing in this class divides by it or reads it with exchangeRateDate.
     */
    public double getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    /**
     * Stored apart from creditCardTransaction, so this flag and a null link can coexist.
     */
    public boolean isExistcreditcardtransaction() {
        return existcreditcardtransaction;
    }

    public void setExistcreditcardtransaction(boolean existcreditcardtransaction) {
        this.existcreditcardtransaction = existcreditcardtransaction;
    }

    public int getExportStatus() {
        return exportStatus;
    }

    public void setExportStatus(int exportStatus) {
        this.exportStatus = exportStatus;
    }

    public GLExport getGlexport() {
        return glexport;
    }

    public void setGlexport(GLExport glexport) {
        this.glexport = glexport;
    }

    public boolean isInvoiceInEarlyPaymentTerm() {
        return invoiceInEarlyPaymentTerm;
    }

    public void setInvoiceInEarlyPaymentTerm(boolean invoiceInEarlyPaymentTerm) {
        this.invoiceInEarlyPaymentTerm = invoiceInEarlyPaymentTerm;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    /**
     * isOpenArOnStatementLine and isOpen_YN are two independent booleans, both false by default.
     * The accessor names keep the doubled "is" of the field names.
     */
    public boolean isIsOpenArOnStatementLine() {
        return isOpenArOnStatementLine;
    }

    public void setIsOpenArOnStatementLine(boolean isOpenArOnStatementLine) {
        this.isOpenArOnStatementLine = isOpenArOnStatementLine;
    }

    public boolean isIsOpen_YN() {
        return isOpen_YN;
    }

    public void setIsOpen_YN(boolean isOpen_YN) {
        this.isOpen_YN = isOpen_YN;
    }

    public Date getLastApplyDate() {
        return lastApplyDate;
    }

    public void setLastApplyDate(Date lastApplyDate) {
        this.lastApplyDate = lastApplyDate;
    }

    public long getNewDebtorID() {
        return newDebtorID;
    }

    public void setNewDebtorID(long newDebtorID) {
        this.newDebtorID = newDebtorID;
    }

    /**
     * Returns the linked transaction. amountOpenDifference is a separate number and is not read
     * from it.
     */
    public ARTransaction getOpenDifference() {
        return openDifference;
    }

    public void setOpenDifference(ARTransaction openDifference) {
        this.openDifference = openDifference;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public String getOriginalArtransTypeDesc() {
        return originalArtransTypeDesc;
    }

    public void setOriginalArtransTypeDesc(String originalArtransTypeDesc) {
        this.originalArtransTypeDesc = originalArtransTypeDesc;
    }

    /**
     * A long ID, 0 when unset. It is not an ARTransaction link like parentARTransaction.
     */
    public long getOriginalArtransaction() {
        return originalArtransaction;
    }

    public void setOriginalArtransaction(long originalArtransaction) {
        this.originalArtransaction = originalArtransaction;
    }

    public Date getOriginalArtransactionDate() {
        return originalArtransactionDate;
    }

    public void setOriginalArtransactionDate(Date originalArtransactionDate) {
        this.originalArtransactionDate = originalArtransactionDate;
    }

    public ARTransaction getParentARTransaction() {
        return parentARTransaction;
    }

    public void setParentARTransaction(ARTransaction parentARTransaction) {
        this.parentARTransaction = parentARTransaction;
    }

    public ArrayList getPayments() {
        return payments;
    }

    /**
     * Replaces the list reference. Unlike the detail list, nothing recreates it after null is
     * passed, so getPayments then returns null.
     */
    public void setPayments(ArrayList payments) {
        this.payments = payments;
    }

    public int getPaymenttype() {
        return paymenttype;
    }

    public void setPaymenttype(int paymenttype) {
        this.paymenttype = paymenttype;
    }

    public Currency getPlantCountryCurrency() {
        return plantCountryCurrency;
    }

    public void setPlantCountryCurrency(Currency plantCountryCurrency) {
        this.plantCountryCurrency = plantCountryCurrency;
    }

    /**
     * Returns whatever setProcessBusinessUnit or setProcessBusinessUnitID stored last.
     */
    public BusinessUnit getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
        this.processBusinessUnit = processBusinessUnit;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public RemitBatch getRemitBatch() {
        return remitBatch;
    }

    public void setRemitBatch(RemitBatch remitBatch) {
        this.remitBatch = remitBatch;
    }

    public String getRemitIdentification() {
        return remitIdentification;
    }

    public void setRemitIdentification(String remitIdentification) {
        this.remitIdentification = remitIdentification;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public double getTotalAppliedAmount() {
        return totalAppliedAmount;
    }

    public void setTotalAppliedAmount(double totalAppliedAmount) {
        this.totalAppliedAmount = totalAppliedAmount;
    }

    /**
     * A second ARTransactionType link besides arTransactionType. The two are stored and returned
     * independently.
     */
    public ARTransactionType getWriteOff() {
        return writeOff;
    }

    public void setWriteOff(ARTransactionType writeOff) {
        this.writeOff = writeOff;
    }

}
