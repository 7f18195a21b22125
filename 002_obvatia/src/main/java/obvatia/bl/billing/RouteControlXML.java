/*
 * Holds one route control for the route assistant XML exchange as a plain serializable bean: route
 * date, start and end times and mileages, voucher amount, safety remarks, an ID and its stops.
 * Each setter stores its value unchanged and each getter returns it, with no checks or derived
 * values, so the fields can be filled in any order.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;

/**
 * Route control element of the route assistant XML exchange.
 */
public class RouteControlXML implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so a new object gives a list ready for adds; setAllStops keeps the
     * caller's list itself, even null, and later adds through getAllStops change that same list.
     */
    private ArrayList<StopXML> allStops = new ArrayList<>();
    private double endMileage;
    private Time endTime;
    private long ID;
    private String safetyRemarks;
    private double startMileage;
    private Time startTime;
    private double voucherAmount;
    private Date dateRoute;

    public RouteControlXML() {
        super();
    }

    public ArrayList<StopXML> getAllStops() {
        return allStops;
    }

    public void setAllStops(ArrayList<StopXML> allStops) {
        this.allStops = allStops;
    }

    public double getEndMileage() {
        return endMileage;
    }

    public void setEndMileage(double endMileage) {
        this.endMileage = endMileage;
    }

    public Time getEndTime() {
        return endTime;
    }

    public void setEndTime(Time endTime) {
        this.endTime = endTime;
    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public String getSafetyRemarks() {
        return safetyRemarks;
    }

    public void setSafetyRemarks(String safetyRemarks) {
        this.safetyRemarks = safetyRemarks;
    }

    public double getStartMileage() {
        return startMileage;
    }

    public void setStartMileage(double startMileage) {
        this.startMileage = startMileage;
    }

    public Time getStartTime() {
        return startTime;
    }

    public void setStartTime(Time startTime) {
        this.startTime = startTime;
    }

    public double getVoucherAmount() {
        return voucherAmount;
    }

    public void setVoucherAmount(double voucherAmount) {
        this.voucherAmount = voucherAmount;
    }

    public Date getDateRoute() {
        return dateRoute;
    }

    public void setDateRoute(Date dateRoute) {
        this.dateRoute = dateRoute;
    }
}
