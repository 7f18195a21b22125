/*
 * Carries one product line of a wearer inventory change from a device upload: chg, qty, price and
 * the ids fid, pid, sid and tid, with orgPID and orgSID beside pid and sid. All are plain fields
 * with paired accessors, no checks and no derived values; unset numbers read 0.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * Product of a wearer inventory change registered on the route assistant device.
 */
public class InvProdXML implements Serializable {

    private static final long serialVersionUID = 1L;

    private int chg;
    private long fid;
    private long orgPID;
    private long orgSID;
    private long pid;
    /**
     * price is a double and qty an int; nothing here multiplies them or rounds them.
     */
    private double price;
    private int qty;
    private long sid;
    private long tid;

    public InvProdXML() {
        super();
    }

    public int getChg() {
        return chg;
    }

    public void setChg(int chg) {
        this.chg = chg;
    }

    public long getFID() {
        return fid;
    }

    public void setFID(long fid) {
        this.fid = fid;
    }

    public long getOrgPID() {
        return orgPID;
    }

    public void setOrgPID(long orgPID) {
        this.orgPID = orgPID;
    }

    public long getOrgSID() {
        return orgSID;
    }

    public void setOrgSID(long orgSID) {
        this.orgSID = orgSID;
    }

    /**
     * Accessors spell the id fields in upper case; for example, field pid is read by getPID and
     * written by setPID.
     */
    public long getPID() {
        return pid;
    }

    public void setPID(long pid) {
        this.pid = pid;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public long getSID() {
        return sid;
    }

    public void setSID(long sid) {
        this.sid = sid;
    }

    public long getTID() {
        return tid;
    }

    public void setTID(long tid) {
        this.tid = tid;
    }

}
