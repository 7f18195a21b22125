/*
 * Holds a shadow copy of an AR transaction as plain fields behind getter and setter pairs: amount,
 * date, type, bill-to and deliver-to customer links, business unit, currency, route, payment data
 * and an exported flag. Nothing here copies from or links back to the transaction it mirrors, so
 * every field must be filled by the caller, and no method checks them.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;

/**
 * Copy of an account receivable transaction kept for the payment processing of the shadow ledger.
 */
public class ARTransactionShadow extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private double amount;
    /**
     * The same Date instance passed to the setter is returned by the getter, so changing that
     * object outside also changes this record.
     */
    private Date artransactionDate;
    private ARTransactionType artransactionType;
    /**
     * Bill-to and deliver-to links are separate references and may point to the same customer link
     * or to different ones.
     */
    private CustomerLink billToCustomerLink;
    private BusinessUnit businessUnit;
    private Currency currency;
    /**
     * Stored apart from the debitCredit of artransactionType; nothing here keeps the two equal.
     */
    private String debitCredit;
    private CustomerLink delToCustomerLink;
    /**
     * Only stored; setting it has no side effect on any other field.
     */
    private boolean exported;
    /**
     * Plain int with no range check, and it is not interpreted in this class; unset, it reads as
     * 0.
     */
    private int paymentType;
    private String remitIdentification;
    private Route route;

    public ARTransactionShadow() {
        super();
    }

    public ARTransactionShadow(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Date getArtransactionDate() {
        return artransactionDate;
    }

    public void setArtransactionDate(Date artransactionDate) {
        this.artransactionDate = artransactionDate;
    }

    public ARTransactionType getArtransactionType() {
        return artransactionType;
    }

    public void setArtransactionType(ARTransactionType artransactionType) {
        this.artransactionType = artransactionType;
    }

    public CustomerLink getBillToCustomerLink() {
        return billToCustomerLink;
    }

    public void setBillToCustomerLink(CustomerLink billToCustomerLink) {
        this.billToCustomerLink = billToCustomerLink;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public String getDebitCredit() {
        return debitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    public CustomerLink getDelToCustomerLink() {
        return delToCustomerLink;
    }

    public void setDelToCustomerLink(CustomerLink delToCustomerLink) {
        this.delToCustomerLink = delToCustomerLink;
    }

    public boolean isExported() {
        return exported;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public String getRemitIdentification() {
        return remitIdentification;
    }

    public void setRemitIdentification(String remitIdentification) {
        this.remitIdentification = remitIdentification;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

}
