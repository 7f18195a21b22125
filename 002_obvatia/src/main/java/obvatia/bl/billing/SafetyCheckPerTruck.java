/*
 * Links one safety check to one truck and keeps the date that check was last done, plus a char
 * flag, all through plain getters and setters.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Truck;

import java.sql.Date;

/**
 * Safety check to do for a truck.
 */
public class SafetyCheckPerTruck extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set, which a caller has to tell apart from a real last check date.
     */
    private Date lastCheckDate;
    private SafetyCheck safetyCheck;
    private Truck truck;
    private char dbFlag;

    public SafetyCheckPerTruck() {
        super();
    }

    public SafetyCheckPerTruck(long ID) {
        super(ID);
    }

    public Date getLastCheckDate() {
        return lastCheckDate;
    }

    public void setLastCheckDate(Date lastCheckDate) {
        this.lastCheckDate = lastCheckDate;
    }

    public SafetyCheck getSafetyCheck() {
        return safetyCheck;
    }

    public void setSafetyCheck(SafetyCheck safetyCheck) {
        this.safetyCheck = safetyCheck;
    }

    public Truck getTruck() {
        return truck;
    }

    public void setTruck(Truck truck) {
        this.truck = truck;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
