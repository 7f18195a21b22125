/*
 * Holds one commission record as plain fields behind getter and setter pairs: the parent AR
 * transaction, the employee, the turnover group, the amount and percentage, three role flags and a
 * dbFlag char. No method computes or checks anything, so amount and percentage agree only if the
 * caller sets both.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;

/**
 * Commission booked for an account receivable transaction.
 */
public class ARTransactionCommission extends PersistentObject implements IPOChild {

    /**
     * Fixed serial version; changing it makes instances serialized with the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The three role flags are independent booleans; nothing stops none or several of them from
     * being true at once.
     */
    private boolean accountManager;
    /**
     * Amount is a float while the percentage is a double, so it keeps about seven significant
     * digits: 123456.78 is stored as 123456.78125.
     */
    private float amount;
    private ARTransaction artransaction;
    private double commissionPercentage;
    private boolean driver;
    private Employee employee;
    private boolean salesPerson;
    private TurnoverGroup turnoverGroup;
    /**
     * Reads as the zero char until setDbFlag is called; this class never reads or checks it.
     */
    private char dbFlag;

    public ARTransactionCommission() {
        super();
    }

    public ARTransactionCommission(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public boolean isAccountManager() {
        return accountManager;
    }

    public void setAccountManager(boolean accountManager) {
        this.accountManager = accountManager;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public ARTransaction getArtransaction() {
        return artransaction;
    }

    public void setArtransaction(ARTransaction artransaction) {
        this.artransaction = artransaction;
    }

    public double getCommissionPercentage() {
        return commissionPercentage;
    }

    public void setCommissionPercentage(double commissionPercentage) {
        this.commissionPercentage = commissionPercentage;
    }

    public boolean isDriver() {
        return driver;
    }

    public void setDriver(boolean driver) {
        this.driver = driver;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public boolean isSalesPerson() {
        return salesPerson;
    }

    public void setSalesPerson(boolean salesPerson) {
        this.salesPerson = salesPerson;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

}
