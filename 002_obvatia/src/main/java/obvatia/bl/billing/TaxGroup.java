/*
 * Holds a tax group's code, description, country, export code, active flag and two turnover group
 * links, together with a current rate, an old rate and the date the current rate starts.
 * getActiveTaxRate is the only logic: it reads those three rate fields to pick the rate for a
 * given date, so they must be set together to give a dated answer. TurnoverGroup in turn holds a
 * TaxGroup, so the two types can refer to each other.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Country;

import java.sql.Date;

/**
 * Tax group with its current and previous tax rate.
 */
public class TaxGroup extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String code;
    private Country country;
    private String description;
    private String exportCode;
    private TurnoverGroup notAllocatableTurnoverGroup;
    /**
     * The rate before startDateTaxRate; getActiveTaxRate returns it only for a date earlier than
     * that start date.
     */
    private double oldTaxRate;
    /**
     * Null means no rate change is known, and getActiveTaxRate then returns taxRate for every
     * date.
     */
    private Date startDateTaxRate;
    private double taxRate;
    private TurnoverGroup turnoverGroup;
    private boolean active;

    public TaxGroup() {
        super();
    }

    public TaxGroup(long ID) {
        super(ID);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExportCode() {
        return exportCode;
    }

    public void setExportCode(String exportCode) {
        this.exportCode = exportCode;
    }

    public TurnoverGroup getNotAllocatableTurnoverGroup() {
        return notAllocatableTurnoverGroup;
    }

    public void setNotAllocatableTurnoverGroup(TurnoverGroup notAllocatableTurnoverGroup) {
        this.notAllocatableTurnoverGroup = notAllocatableTurnoverGroup;
    }

    public double getOldTaxRate() {
        return oldTaxRate;
    }

    public void setOldTaxRate(double oldTaxRate) {
        this.oldTaxRate = oldTaxRate;
    }

    public Date getStartDateTaxRate() {
        return startDateTaxRate;
    }

    public void setStartDateTaxRate(Date startDateTaxRate) {
        this.startDateTaxRate = startDateTaxRate;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Tax group as read with a product: ID, code, description and country.
     */
    public TaxGroup(long ID, String code, String description, Country country) {
        super(ID);
        // The rates, start date, turnover groups and active flag keep their defaults, so
        // getActiveTaxRate on an object built here returns 0.0 for any date.
        this.code = code;
        this.description = description;
        this.country = country;
    }

    /**
     * Tax rate in percent valid on the date: the current rate from its start date on, the old rate
     * before it. Without start date or date the current rate applies.
     */
    public double getActiveTaxRate(java.util.Date date) {
        // before compares millisecond instants, so a date equal to the start date is not before it
        // and gets the current rate. Example with taxRate 21, oldTaxRate 19 and start S: a date
        // one day before S returns 19, S itself or any later date returns 21, and a null date
        // returns 21.
        if (startDateTaxRate == null || date == null || !date.before(startDateTaxRate)) {
            return taxRate;
        }
        return oldTaxRate;
    }
}
