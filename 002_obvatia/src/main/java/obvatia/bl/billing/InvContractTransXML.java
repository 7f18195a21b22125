/*
 * Carries one contract change from a device upload as plain fields with paired accessors:
 * billMethod, circQty, fixedQty, minPerc, price, dsid, tt, the stopRent flag and four
 * java.sql.Date values (start, active, end and quit). Nothing is checked, derived or ordered here,
 * so a start date after an end date is kept exactly as given.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.sql.Date;

/**
 * Contract change registered on the route assistant device.
 */
public class InvContractTransXML implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * billMethod is a plain long, not an enum, and no range is checked.
     */
    private long billMethod;
    private int circQty;
    private long dsid;
    /**
     * Dates stay null until they are set, so readers must handle null.
     */
    private Date dateActive;
    private Date dateEnd;
    private Date dateQuit;
    private Date dateStart;
    private int fixedQty;
    private int minPerc;
    /**
     * price is a double with no rounding. The quantities and minPerc are ints that read 0 when
     * never set.
     */
    private double price;
    private boolean stopRent;
    private int tt;

    public InvContractTransXML() {
        super();
    }

    public long getBillMethod() {
        return billMethod;
    }

    public void setBillMethod(long billMethod) {
        this.billMethod = billMethod;
    }

    public int getCircQty() {
        return circQty;
    }

    public void setCircQty(int circQty) {
        this.circQty = circQty;
    }

    public long getDSID() {
        return dsid;
    }

    public void setDSID(long dsid) {
        this.dsid = dsid;
    }

    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public Date getDateQuit() {
        return dateQuit;
    }

    public void setDateQuit(Date dateQuit) {
        this.dateQuit = dateQuit;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public int getFixedQty() {
        return fixedQty;
    }

    public void setFixedQty(int fixedQty) {
        this.fixedQty = fixedQty;
    }

    public int getMinPerc() {
        return minPerc;
    }

    public void setMinPerc(int minPerc) {
        this.minPerc = minPerc;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public boolean isStopRent() {
        return stopRent;
    }

    public void setStopRent(boolean stopRent) {
        this.stopRent = stopRent;
    }

    public int getTt() {
        return tt;
    }

    public void setTt(int tt) {
        this.tt = tt;
    }

}
