/*
 * Holds an invoice line's amount, price and repair price per minute restated in another currency,
 * linked to that Currency and to the matching InvoiceHeaderCurrency. No conversion is computed
 * here, so the numbers must already be in the target currency when they are set.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

/**
 * Invoice line amounts in an additional currency.
 */
public class InvoiceLineCurrency extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private double amount;
    private Currency currency;
    /**
     * invoiceCurrencyType is an int code that is not checked or interpreted in this class, and it
     * reads 0 until set.
     */
    private int invoiceCurrencyType;
    private InvoiceHeaderCurrency invoiceHeaderCurrency;
    private double price;
    /**
     * Like price and amount, this is a double stored as given, with no rounding to the currency's
     * decimals.
     */
    private double repairPricePerMinute;

    public InvoiceLineCurrency() {
        super();
    }

    public InvoiceLineCurrency(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public int getInvoiceCurrencyType() {
        return invoiceCurrencyType;
    }

    public void setInvoiceCurrencyType(int invoiceCurrencyType) {
        this.invoiceCurrencyType = invoiceCurrencyType;
    }

    public InvoiceHeaderCurrency getInvoiceHeaderCurrency() {
        return invoiceHeaderCurrency;
    }

    public void setInvoiceHeaderCurrency(InvoiceHeaderCurrency invoiceHeaderCurrency) {
        this.invoiceHeaderCurrency = invoiceHeaderCurrency;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getRepairPricePerMinute() {
        return repairPricePerMinute;
    }

    public void setRepairPricePerMinute(double repairPricePerMinute) {
        this.repairPricePerMinute = repairPricePerMinute;
    }

}
