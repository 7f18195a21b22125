package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Stop and route transactions of one stop uploaded by the route assistant device.
 */
public class HeaderStopRouteTransXML implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<StopRouteTransactionXML> transStops = new ArrayList<>();
    private long routeID;
    /**
     * -1 means no stop until setStop_Route has read one.
     */
    private long stopID = -1;
    private long transactionID;

    public HeaderStopRouteTransXML() {
        super();
    }

    /**
     * Takes the combined attribute value "stopID_routeID[_stopID]" sent by the device from version 20
     * on; missing parts keep route 0 and stop -1.
     */
    public void setStop_Route(String value) {
        if (value == null || value.trim().length() == 0) {
            return;
        }
        String[] parts = value.trim().split("_");
        // The first part is the stop, the second the route, the third the transaction: "7_3_99"
        // gives stop 7, route 3, transaction 99. A missing transaction stays 0; a non-numeric part
        // throws NumberFormatException.
        this.stopID = Long.parseLong(parts[0]);
        if (parts.length > 1 && parts[1].length() > 0) {
            this.routeID = Long.parseLong(parts[1]);
        }
        if (parts.length > 2 && parts[2].length() > 0) {
            this.transactionID = Long.parseLong(parts[2]);
        }
    }

    public long getRouteID() {
        return routeID;
    }

    public long getStopID() {
        return stopID;
    }

    public long getTransactionID() {
        return transactionID;
    }

    /** Adds a transaction of the stop read from the device data. */
    public void addStop(StopRouteTransactionXML transaction) {
        // Null is ignored, so addStop never puts null in the list.
        if (transaction != null) {
            transStops.add(transaction);
        }
    }

    public ArrayList<StopRouteTransactionXML> getTransStops() {
        return transStops;
    }

    @SuppressWarnings("unchecked")
    public void setTransStops(ArrayList transStops) {
        // Replaces the list with the given raw list as it is, without a copy or element check.
        this.transStops = transStops;
    }

}
