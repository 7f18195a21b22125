/*
 * Groups the garments to replace that one device upload reports for a customer, with the route,
 * the stop and an imported flag. The ids are set either by setCustID or by setCust_RouteID, which
 * splits a combined value. The list starts empty, and its getter hands out the stored list itself.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Garments to replace of one customer uploaded by the route assistant device.
 */
public class GarmToReplacePerCustXML implements Serializable {

    private static final long serialVersionUID = 1L;

    private long custID;
    private ArrayList<GarmToReplaceXML> garmToReplaces = new ArrayList<>();
    private long routeID;
    private long stopID = -1;
    private boolean imported;

    public GarmToReplacePerCustXML() {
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
        // Split drops trailing empty parts, so "12_" sets only custID 12. Parts after the third
        // are ignored, and a later call overwrites only the ids its value carries, keeping the
        // others.
        String[] parts = value.trim().split("_");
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

    public ArrayList<GarmToReplaceXML> getGarmToReplaces() {
        return garmToReplaces;
    }

    @SuppressWarnings("unchecked")
    public void setGarmToReplaces(ArrayList garmToReplaces) {
        this.garmToReplaces = garmToReplaces;
    }

}
