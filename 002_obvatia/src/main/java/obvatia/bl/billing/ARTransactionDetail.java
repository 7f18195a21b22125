/*
 * Holds one detail line as plain fields behind getter and setter pairs, tying a parent AR
 * transaction to a business unit and a turnover group, with its amount in two currencies; no
 * method derives or checks a value.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * Detail line of an account receivable transaction.
 */
public class ARTransactionDetail extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    private double amount;
    /**
     * Kept apart from amount with no conversion here, so the caller must set both; setting one
     * leaves the other unchanged.
     */
    private double amountInPlantCurrency;
    private ARTransaction artransaction;
    private BusinessUnit businessUnit;
    private TurnoverGroup turnoverGroup;
    /**
     * Reads as the zero char until setDbFlag is called; the class itself never reads it.
     */
    private char dbFlag;

    public ARTransactionDetail() {
        super();
    }

    public ARTransactionDetail(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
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

    public ARTransaction getArtransaction() {
        return artransaction;
    }

    public void setArtransaction(ARTransaction artransaction) {
        this.artransaction = artransaction;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

}
