package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Safety checks of a route in the route assistant XML exchange.
 */
public class SafetyRouteXML implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both ids are 0 until set.
     */
    private long ID;
    private long routeID;
    private ArrayList<SafetyXML> safetyList = new ArrayList<>();

    public SafetyRouteXML() {
        super();
    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public long getRouteID() {
        return routeID;
    }

    public void setRouteID(long routeID) {
        this.routeID = routeID;
    }

    public ArrayList<SafetyXML> getSafetyList() {
        return safetyList;
    }

    public void setSafetyList(ArrayList<SafetyXML> safetyList) {
        this.safetyList = safetyList;
    }

    /** Adds a safety check result read from the device XML. */
    public void addSafety(SafetyXML safety) {
        // A null result is dropped, so the list never gains null through this method. After
        // setSafetyList(null) this line throws NullPointerException.
        if (safety != null) {
            safetyList.add(safety);
        }
    }
}
