/*
 * Serializable carrier for the data of one invoice in a Clieop03 collection export. It holds who
 * is billed, the bank accounts on both sides, the amount to collect and its decimals, and
 * bookkeeping keys such as the invoice header id, invoice number and business unit code. It has no
 * behaviour beyond getters and setters, and the code that builds the file reads the fields back.
 * Bank accounts are kept as strings, and two boolean flags record the eleven-proof outcome for the
 * bank institution and for the customer billing info separately.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * Data of one invoice written to the Clieop03 automatic collection file.
 */
public class DTOExportClieop03 implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Three account strings are kept (this one, customerBillingInfoBankAccount and
     * laundryBankAccount), so a reader must pick the one it needs.
     */
    private String bankAccount;
    private String billToCustomerName;
    private long billToCustomerNumber;
    /**
     * This boolean defaults to false when never set, as do the two eleven-proof flags.
     */
    private boolean clientInvoice;
    private String currencyCode;
    private String customerBillingInfoBankAccount;
    /**
     * The bank institution is held as a long id, so it reads 0 when unset.
     */
    private long customerBillingInfoBankInstitutionID;
    private String customerCity;
    /**
     * This sequence number within a day is an int that defaults to 0.
     */
    private int daySequenceNo;
    private boolean elevenProofBankInstitution;
    private boolean elevenProofCustomerBillInfo;
    /**
     * This gives the number of decimals of the invoice amount, kept beside payThisAmount, which is
     * a double and carries no scale of its own.
     */
    private int invoiceAmountDecimals;
    private String invoiceBUCode;
    /**
     * The internal header id and the invoice number are kept as two separate longs.
     */
    private long invoiceHeaderID;
    private long invoiceNumber;
    private String laundryBankAccount;
    private String originator;
    /**
     * The amount to collect is a double. No rounding happens here; invoiceAmountDecimals says how
     * many decimals apply.
     */
    private double payThisAmount;

    public DTOExportClieop03() {
        super();
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getBillToCustomerName() {
        return billToCustomerName;
    }

    public void setBillToCustomerName(String billToCustomerName) {
        this.billToCustomerName = billToCustomerName;
    }

    public long getBillToCustomerNumber() {
        return billToCustomerNumber;
    }

    public void setBillToCustomerNumber(long billToCustomerNumber) {
        this.billToCustomerNumber = billToCustomerNumber;
    }

    public boolean isClientInvoice() {
        return clientInvoice;
    }

    public void setClientInvoice(boolean clientInvoice) {
        this.clientInvoice = clientInvoice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCustomerBillingInfoBankAccount() {
        return customerBillingInfoBankAccount;
    }

    public void setCustomerBillingInfoBankAccount(String customerBillingInfoBankAccount) {
        this.customerBillingInfoBankAccount = customerBillingInfoBankAccount;
    }

    public long getCustomerBillingInfoBankInstitutionID() {
        return customerBillingInfoBankInstitutionID;
    }

    public void setCustomerBillingInfoBankInstitutionID(long customerBillingInfoBankInstitutionID) {
        this.customerBillingInfoBankInstitutionID = customerBillingInfoBankInstitutionID;
    }

    public String getCustomerCity() {
        return customerCity;
    }

    public void setCustomerCity(String customerCity) {
        this.customerCity = customerCity;
    }

    public int getDaySequenceNo() {
        return daySequenceNo;
    }

    public void setDaySequenceNo(int daySequenceNo) {
        this.daySequenceNo = daySequenceNo;
    }

    public boolean isElevenProofBankInstitution() {
        return elevenProofBankInstitution;
    }

    public void setElevenProofBankInstitution(boolean elevenProofBankInstitution) {
        this.elevenProofBankInstitution = elevenProofBankInstitution;
    }

    public boolean isElevenProofCustomerBillInfo() {
        return elevenProofCustomerBillInfo;
    }

    public void setElevenProofCustomerBillInfo(boolean elevenProofCustomerBillInfo) {
        this.elevenProofCustomerBillInfo = elevenProofCustomerBillInfo;
    }

    public int getInvoiceAmountDecimals() {
        return invoiceAmountDecimals;
    }

    public void setInvoiceAmountDecimals(int invoiceAmountDecimals) {
        this.invoiceAmountDecimals = invoiceAmountDecimals;
    }

    public String getInvoiceBUCode() {
        return invoiceBUCode;
    }

    public void setInvoiceBUCode(String invoiceBUCode) {
        this.invoiceBUCode = invoiceBUCode;
    }

    public long getInvoiceHeaderID() {
        return invoiceHeaderID;
    }

    public void setInvoiceHeaderID(long invoiceHeaderID) {
        this.invoiceHeaderID = invoiceHeaderID;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getLaundryBankAccount() {
        return laundryBankAccount;
    }

    public void setLaundryBankAccount(String laundryBankAccount) {
        this.laundryBankAccount = laundryBankAccount;
    }

    public String getOriginator() {
        return originator;
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    public double getPayThisAmount() {
        return payThisAmount;
    }

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

}
