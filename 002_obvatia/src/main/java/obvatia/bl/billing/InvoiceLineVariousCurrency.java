/*
 * Holds the amounts of one various invoice line converted into one additional currency, kept as a
 * child persistent object of that line. For a tax line, the manual invoice maintenance builds one
 * of these per currency row of the invoice. It copies the line price and stores the line amount
 * times the exchange rate, rounded to cents.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

/**
 * Various invoice line amounts in an additional currency.
 */
public class InvoiceLineVariousCurrency extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    private Currency currency;
    /**
     * The maintenance reads 1 as the invoice currency of the customer and 2 as the currency of the
     * plant country.
     */
    private int invoiceCurrencyType;
    private double overAmount;
    private double price;
    private double vatAmount;
    /**
     * New rows made by the maintenance get 'I' before they are written.
     */
    private char dbFlag;

    public InvoiceLineVariousCurrency() {
        super();
    }

    public InvoiceLineVariousCurrency(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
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

    public double getOverAmount() {
        return overAmount;
    }

    public void setOverAmount(double overAmount) {
        this.overAmount = overAmount;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getVatAmount() {
        return vatAmount;
    }

    public void setVatAmount(double vatAmount) {
        this.vatAmount = vatAmount;
    }

}
