/*
 * Groups the contract changes that one device upload reports for a customer product, identified by
 * custID, prodID, sizeID, fmid, plpcid, routeID and stopID, plus an imported flag. Every id has
 * its own setter, and stopID starts at 0, not -1, so an unset stop reads 0. The list starts empty.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Contract changes of one customer product uploaded by the route assistant device.
 */
public class InvContractTransPerCustXML implements Serializable {

    private static final long serialVersionUID = 1L;

    private long custID;
    private long fmid;
    private ArrayList<InvContractTransXML> invContractTrans = new ArrayList<>();
    private long plpcid;
    private long prodID;
    private long routeID;
    private long sizeID;
    private long stopID;

    private boolean imported;

    public InvContractTransPerCustXML() {
        super();
    }

    public boolean isImported() {
        return imported;
    }

    public void setIsImported(boolean imported) {
        this.imported = imported;
    }

    public long getCustID() {
        return custID;
    }

    public void setCustID(long custID) {
        this.custID = custID;
    }

    public long getFMID() {
        return fmid;
    }

    public void setFMID(long fmid) {
        this.fmid = fmid;
    }

    public ArrayList<InvContractTransXML> getInvContractTrans() {
        return invContractTrans;
    }

    @SuppressWarnings("unchecked")
    public void setInvContractTrans(ArrayList invContractTrans) {
        // The list is stored as given, without copying or type checks. Entries that are not
        // InvContractTransXML fail only when read through the typed getter, and passing null makes
        // getInvContractTrans return null.
        this.invContractTrans = invContractTrans;
    }

    public long getPLPCID() {
        return plpcid;
    }

    public void setPLPCID(long plpcid) {
        this.plpcid = plpcid;
    }

    public long getProdID() {
        return prodID;
    }

    public void setProdID(long prodID) {
        this.prodID = prodID;
    }

    public long getRouteID() {
        return routeID;
    }

    public void setRouteID(long routeID) {
        this.routeID = routeID;
    }

    public long getSizeID() {
        return sizeID;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }

    public long getStopID() {
        return stopID;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
    }

}
