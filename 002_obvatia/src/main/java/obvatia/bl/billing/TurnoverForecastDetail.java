/*
 * Holds one forecast amount for a turnover group, both as amount and in plant currency, with the
 * customer and debtor it concerns. It refers to its header only through turnoverForecastHeaderID,
 * a plain long rather than a TurnoverForecastHeader object, so the header is found by matching
 * that ID.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;

/**
 * Detail of a turnover forecast: forecast amount of a turnover group.
 */
public class TurnoverForecastDetail extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private double amount;
    /**
     * Set separately from amount; nothing here converts one into the other, so the caller keeps
     * both consistent.
     */
    private double amountInPlantCurrency;
    private Customer customer;
    private Debtor debtor;
    /**
     * Defaults to 0 until set; an ID taken from a header built by its no-argument constructor
     * before it is stored would be -1.
     */
    private long turnoverForecastHeaderID;
    private TurnoverGroup turnoverGroup;

    public TurnoverForecastDetail() {
        super();
    }

    public TurnoverForecastDetail(long ID) {
        super(ID);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmountInPlantCurrency() {
        return amountInPlantCurrency;
    }

    public void setAmountInPlantCurrency(double amountInPlantCurrency) {
        this.amountInPlantCurrency = amountInPlantCurrency;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Debtor getDebtor() {
        return debtor;
    }

    public void setDebtor(Debtor debtor) {
        this.debtor = debtor;
    }

    public long getTurnoverForecastHeaderID() {
        return turnoverForecastHeaderID;
    }

    public void setTurnoverForecastHeaderID(long turnoverForecastHeaderID) {
        this.turnoverForecastHeaderID = turnoverForecastHeaderID;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }
}
