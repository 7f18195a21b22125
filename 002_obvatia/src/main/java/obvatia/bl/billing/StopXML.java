/*
 * Holds one stop for the XML exchange: its ID, customer ID, arrival and departure times, travel
 * and visit minutes, and the calls and invoice headers under it. Both lists start empty, and their
 * setters keep the caller's list by reference. Times here are java.sql.Time values rather than the
 * raw text that StopRouteTransactionXML keeps.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.sql.Time;
import java.util.ArrayList;

/**
 * Stop element of the route assistant XML exchange.
 */
public class StopXML implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, so a stop without calls yields an empty list rather than null unless
     * setAllCalls(null) was called.
     */
    private ArrayList<CallXML> allCalls = new ArrayList<>();
    private ArrayList<InvoiceHeaderXML> allInvoices = new ArrayList<>();
    private Time arrivalTime;
    private Time departureTime;
    private long ID;
    private int travelMinutes;
    private int visitMinutes;
    /**
     * Customer identified by a plain long, 0 until set; no Customer object is held.
     */
    private long custID;

    public StopXML() {
        super();
    }

    public ArrayList<CallXML> getAllCalls() {
        return allCalls;
    }

    public void setAllCalls(ArrayList<CallXML> allCalls) {
        this.allCalls = allCalls;
    }

    public ArrayList<InvoiceHeaderXML> getAllInvoices() {
        return allInvoices;
    }

    public void setAllInvoices(ArrayList<InvoiceHeaderXML> allInvoices) {
        this.allInvoices = allInvoices;
    }

    public Time getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Time arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public Time getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(Time departureTime) {
        this.departureTime = departureTime;
    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public int getTravelMinutes() {
        return travelMinutes;
    }

    public void setTravelMinutes(int travelMinutes) {
        this.travelMinutes = travelMinutes;
    }

    public int getVisitMinutes() {
        return visitMinutes;
    }

    public void setVisitMinutes(int visitMinutes) {
        this.visitMinutes = visitMinutes;
    }

    public long getCustID() {
        return custID;
    }

    public void setCustID(long custID) {
        this.custID = custID;
    }
}
