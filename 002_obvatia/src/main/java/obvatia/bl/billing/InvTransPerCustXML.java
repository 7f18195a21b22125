/*
 * Groups the inventory changes that one device upload reports for a customer, with the route, the
 * stop and an imported flag. The ids are set by setCustID or by setCust_RouteID. The list starts
 * empty, and getInvTrans returns the stored list itself.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Inventory changes of one customer uploaded by the route assistant device.
 */
public class InvTransPerCustXML implements Serializable {

    private static final long serialVersionUID = 1L;

    private long custID;
    private ArrayList<InvTransXML> invTrans = new ArrayList<>();
    private long routeID;
    private long stopID = -1;
    private boolean imported;

    public InvTransPerCustXML() {
        super();
    }

    /**
     * Takes the combined attribute value "custID_routeID[_stopID]" sent by the device from version 20
     * on; missing parts keep route 0 and stop -1.
     */
    public void setCust_RouteID(String value) {
        if (value == null || value.trim().length() == 0) {
            return;
        }
        String[] parts = value.trim().split("_");
        // custID is assigned before the later parts are parsed. So "12_x" sets custID 12 and then
        // throws NumberFormatException, leaving the ids partly updated.
        this.custID = Long.parseLong(parts[0]);
        if (parts.length > 1 && parts[1].length() > 0) {
            this.routeID = Long.parseLong(parts[1]);
        }
        if (parts.length > 2 && parts[2].length() > 0) {
            this.stopID = Long.parseLong(parts[2]);
        }
    }

    public long getRouteID() {
        return routeID;
    }

    public long getStopID() {
        return stopID;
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

    public ArrayList<InvTransXML> getInvTrans() {
        return invTrans;
    }

    @SuppressWarnings("unchecked")
    public void setInvTrans(ArrayList invTrans) {
        // The list is kept as given, not copied or type-checked. Entries of another type fail only
        // when read through getInvTrans, and null makes that getter return null.
        this.invTrans = invTrans;
    }

}
