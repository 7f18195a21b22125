/*
 * Holds an invoice's totals in an additional currency, together with the exchange rate and its
 * date, a currency type and a one-character flag. Besides plain accessors, its one piece of logic
 * is roundEUAmounts, which applies cash rounding to the amount to pay and books the difference in
 * the rounding amount. The five-cent rounding rule itself comes from InvoiceHeader, so both
 * classes round the same way.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

import java.sql.Date;

/**
 * Invoice amounts in an additional currency.
 */
public class InvoiceHeaderCurrency extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    private double creditSqueezeAmount;
    private Currency currency;
    private double exchangeRate;
    private Date exchangeRateDate;
    private int invoiceCurrencyType;
    private double paidAmount;
    private double payThisAmount;
    private double preBillAmount;
    private double roundingAmount;
    private double totalAmountExclVAT;
    private double totalVATAmount;
    private double underUseAmount;
    private char dbFlag;

    public InvoiceHeaderCurrency() {
        super();
    }

    public InvoiceHeaderCurrency(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
    /**
     * Rounds the amount to pay to the nearest 0.05 (cash rounding of euro amounts) when the
     * rounding mode is not 0; the difference is added to the rounding amount.
     */
    public void roundEUAmounts(int roundingMode) {
        // A mode of 0 leaves both amounts unchanged; any other value, positive or negative,
        // triggers rounding.
        if (roundingMode == 0) {
            return;
        }
        double rounded = roundToFiveCents(payThisAmount);
        // The difference is computed before payThisAmount is overwritten, and it is rounded to
        // whole cents to drop floating-point noise. For example, if payThisAmount is 12.43 and the
        // helper gives 12.45, the raw difference is about 0.0200000001, which becomes 0.02.
        double difference = Math.round((rounded - payThisAmount) * 100.0) / 100.0;
        // The difference is added to any existing rounding amount rather than replacing it. A
        // second call on an amount already at a 0.05 multiple gives a difference of 0 and changes
        // nothing. Continuing the example, 0.00 becomes 0.02.
        roundingAmount = Math.round((roundingAmount + difference) * 100.0) / 100.0;
        // This assignment must stay last, because the difference above is measured against the old
        // amount to pay.
        payThisAmount = rounded;
    }

    /** The amount rounded to the nearest multiple of 0.05. */
    private static double roundToFiveCents(double amount) {
        // Delegating keeps this class on exactly the same five-cent rule as InvoiceHeader.
        return InvoiceHeader.roundToFiveCents(amount);
    }

    public double getCreditSqueezeAmount() {
        return creditSqueezeAmount;
    }

    public void setCreditSqueezeAmount(double creditSqueezeAmount) {
        this.creditSqueezeAmount = creditSqueezeAmount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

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

    public int getInvoiceCurrencyType() {
        return invoiceCurrencyType;
    }

    public void setInvoiceCurrencyType(int invoiceCurrencyType) {
        this.invoiceCurrencyType = invoiceCurrencyType;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public double getPayThisAmount() {
        return payThisAmount;
    }

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public double getPreBillAmount() {
        return preBillAmount;
    }

    public void setPreBillAmount(double preBillAmount) {
        this.preBillAmount = preBillAmount;
    }

    public double getRoundingAmount() {
        return roundingAmount;
    }

    public void setRoundingAmount(double roundingAmount) {
        this.roundingAmount = roundingAmount;
    }

    public double getTotalAmountExclVAT() {
        return totalAmountExclVAT;
    }

    public void setTotalAmountExclVAT(double totalAmountExclVAT) {
        this.totalAmountExclVAT = totalAmountExclVAT;
    }

    public double getTotalVATAmount() {
        return totalVATAmount;
    }

    public void setTotalVATAmount(double totalVATAmount) {
        this.totalVATAmount = totalVATAmount;
    }

    public double getUnderUseAmount() {
        return underUseAmount;
    }

    public void setUnderUseAmount(double underUseAmount) {
        this.underUseAmount = underUseAmount;
    }

}
