/*
 * Records one safety check result: which check, which truck, the check date and whether
 * maintenance is needed, with getters and setters only.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Truck;

import java.sql.Date;

/**
 * Result of a safety check done for a route.
 */
public class SafetyCheckHistory extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * java.sql.Date carries a calendar day for database columns; null until setCheckDate runs.
     */
    private Date checkDate;
    /**
     * Defaults to false, so a record whose flag was never set reads as needing no maintenance.
     */
    private boolean needsMaintenance;
    private SafetyCheck safetyCheck;
    private Truck truck;

    public SafetyCheckHistory() {
        super();
    }

    public SafetyCheckHistory(long ID) {
        super(ID);
    }

    public Date getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    public boolean isNeedsMaintenance() {
        return needsMaintenance;
    }

    public void setNeedsMaintenance(boolean needsMaintenance) {
        this.needsMaintenance = needsMaintenance;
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
}
