/*
 * Holds one line of a customer statement: the amount, debit or credit text, percentage, date and
 * reference of a transaction. It also links to the AR transaction, its type, the invoice line
 * type, the delivery customer and the header the line belongs to. The header is typed
 * InvoiceHeader, and nothing here checks any of the links.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;

import java.sql.Date;

/**
 * Line of a customer statement.
 */
public class StatementLine extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * The field carries the same name as its type; in expressions such as the getter's return, the
     * name resolves to the field.
     */
    private ARTransaction ARTransaction;
    private double amount;
    /**
     * Free String; no allowed values are checked here.
     */
    private String debitCredit;
    private CustomerLink delToCustomer;
    private InvoiceLineType invoiceLineType;
    /**
     * A double, unlike the int percentage of SpecificLedgerAccountLink.
     */
    private double percentage;
    private InvoiceHeader statementHeader;
    /**
     * The transaction type, a separate reference from the ARTransaction field; setting one leaves
     * the other as it was.
     */
    private ARTransactionType transaction;
    /**
     * java.sql.Date; null until set.
     */
    private Date transactionDate;
    private String transactionReference;

    public StatementLine() {
        super();
    }

    public StatementLine(long ID) {
        super(ID);
    }

    public ARTransaction getARTransaction() {
        return ARTransaction;
    }

    public void setARTransaction(ARTransaction ARTransaction) {
        this.ARTransaction = ARTransaction;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getDebitCredit() {
        return debitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    public CustomerLink getDelToCustomer() {
        return delToCustomer;
    }

    public void setDelToCustomer(CustomerLink delToCustomer) {
        this.delToCustomer = delToCustomer;
    }

    public InvoiceLineType getInvoiceLineType() {
        return invoiceLineType;
    }

    public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public InvoiceHeader getStatementHeader() {
        return statementHeader;
    }

    public void setStatementHeader(InvoiceHeader statementHeader) {
        this.statementHeader = statementHeader;
    }

    public ARTransactionType getTransaction() {
        return transaction;
    }

    public void setTransaction(ARTransactionType transaction) {
        this.transaction = transaction;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTransactionReference() {
        return transactionReference;
    }

    public void setTransactionReference(String transactionReference) {
        this.transactionReference = transactionReference;
    }
}
