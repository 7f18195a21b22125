/*
 * Persistent tax rate row of a city or county. CityCounty.getActiveTaxRateValue picks rows by
 * taxType and compares startDateTaxRate with a date. It returns newTaxRate when the row has
 * started, or oldTaxRate when the date lies before every start.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Tax rate of a city or county, valid from a date.
 */
public class CityCountyTaxRate extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    private double newTaxRate;
    private double oldTaxRate;
    /**
     * A java.sql.Date, which CityCounty compares with java.util.Date values through after(); a
     * null start counts as already started.
     */
    private Date startDateTaxRate;
    private int taxType;
    private char dbFlag;

    public CityCountyTaxRate() {
        super();
    }

    public CityCountyTaxRate(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public double getNewTaxRate() {
        return newTaxRate;
    }

    public void setNewTaxRate(double newTaxRate) {
        this.newTaxRate = newTaxRate;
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

    public int getTaxType() {
        return taxType;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
    }

}
