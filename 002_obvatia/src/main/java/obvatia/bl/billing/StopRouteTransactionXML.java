/*
 * Carries one uploaded transaction mostly as raw strings: times, dates, GPS values, pick quantity,
 * new stop number and the scan flag stay text, so parsing and validation fall to the code that
 * reads them. IDs, status, minutes, delivered quantity, mileages and the voucher amount are
 * numeric and read 0 until set. The class is not a PersistentObject, so it keeps its own ID field.
 * Four setters at the end write the same fields as regular setters under other element names, so
 * whichever of a pair runs last determines what the getter returns.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Route, stop or delivery transaction uploaded by the route assistant device; filled from the device XML by XMLHelper (one setter per element).
 */
public class StopRouteTransactionXML implements Serializable {

    /**
     * Explicit ID so compatible changes, such as adding a field, do not alter the serialized
     * form's identifier.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Text as received; nothing here converts it to a time type.
     */
    private String arrivalTime;
    private String barcode;
    private String callNumber;
    private String category;
    private String consCode;
    private String date;
    /**
     * Delivered quantity is an int while pickQty below stays a String, so each needs different
     * handling when read.
     */
    private int delQty;
    private String departureTime;
    private String dptCode;
    private String drivingDate;
    private String endDate;
    /**
     * Start and end mileage are separate doubles; nothing checks that the end is not below the
     * start.
     */
    private double endMileage;
    private String endTime;
    private String followNotes;
    private String freqCode;
    /**
     * Kept as text as received; nothing here converts or checks it, and the same holds for gpsTime
     * and gpsWidth.
     */
    private String gpsLength;
    private String gpsTime;
    private String gpsWidth;
    /**
     * Own identifier field, 0 until set.
     */
    private long ID;
    private String initials;
    private String lineID;
    private String newStopNr;
    private String notes;
    /**
     * Raw ArrayList with no element type; it starts null, and readers must cast each element, so a
     * wrong type only fails at that cast.
     */
    private ArrayList PNList;
    private String person;
    private String pickQty;
    private String reasonCode;
    private long reliefDriverNumber;
    private long routeID;
    private String scanYN;
    /**
     * Starts as an empty list, unlike PNList and soilScans, which stay null until their setters
     * run.
     */
    private ArrayList<SoilTicketLine> soilCounts = new ArrayList<>();
    /**
     * Raw ArrayList, null until set, so getSoilScans can return null.
     */
    private ArrayList soilScans;
    private double startMileage;
    private String startTime;
    /**
     * Integer code stored as given; no values are defined here.
     */
    private int status;
    private long stopID;
    private String timeScan;
    private int travelMinutes;
    private int visitMinutes;
    /**
     * Double amount, 0 until set, with the usual binary rounding of doubles.
     */
    private double voucherAmount;

    public StopRouteTransactionXML() {
        super();
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getConsCode() {
        return consCode;
    }

    public void setConsCode(String consCode) {
        this.consCode = consCode;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getDelQty() {
        return delQty;
    }

    public void setDelQty(int delQty) {
        this.delQty = delQty;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public String getDptCode() {
        return dptCode;
    }

    public void setDptCode(String dptCode) {
        this.dptCode = dptCode;
    }

    public String getDrivingDate() {
        return drivingDate;
    }

    public void setDrivingDate(String drivingDate) {
        this.drivingDate = drivingDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public double getEndMileage() {
        return endMileage;
    }

    public void setEndMileage(double endMileage) {
        this.endMileage = endMileage;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getFollowNotes() {
        return followNotes;
    }

    public void setFollowNotes(String followNotes) {
        this.followNotes = followNotes;
    }

    public String getFreqCode() {
        return freqCode;
    }

    public void setFreqCode(String freqCode) {
        this.freqCode = freqCode;
    }

    public String getGpsLength() {
        return gpsLength;
    }

    public void setGpsLength(String gpsLength) {
        this.gpsLength = gpsLength;
    }

    public String getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(String gpsTime) {
        this.gpsTime = gpsTime;
    }

    public String getGpsWidth() {
        return gpsWidth;
    }

    public void setGpsWidth(String gpsWidth) {
        this.gpsWidth = gpsWidth;
    }

    public long getID() {
        return ID;
    }

    /**
     * Sets this object's own ID field, not a persistent identity.
     */
    public void setID(long ID) {
        this.ID = ID;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public String getLineID() {
        return lineID;
    }

    public void setLineID(String lineID) {
        this.lineID = lineID;
    }

    public String getNewStopNr() {
        return newStopNr;
    }

    public void setNewStopNr(String newStopNr) {
        this.newStopNr = newStopNr;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Returns null unless setPNList was called.
     */
    public ArrayList getPNList() {
        return PNList;
    }

    public void setPNList(ArrayList PNList) {
        this.PNList = PNList;
    }

    public String getPerson() {
        return person;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public String getPickQty() {
        return pickQty;
    }

    public void setPickQty(String pickQty) {
        this.pickQty = pickQty;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public long getReliefDriverNumber() {
        return reliefDriverNumber;
    }

    public void setReliefDriverNumber(long reliefDriverNumber) {
        this.reliefDriverNumber = reliefDriverNumber;
    }

    public long getRouteID() {
        return routeID;
    }

    public void setRouteID(long routeID) {
        this.routeID = routeID;
    }

    public String getScanYN() {
        return scanYN;
    }

    public void setScanYN(String scanYN) {
        this.scanYN = scanYN;
    }

    /**
     * Returns the stored list itself; elements added through it stay in this object.
     */
    public ArrayList<SoilTicketLine> getSoilCounts() {
        return soilCounts;
    }

    public void setSoilCounts(ArrayList<SoilTicketLine> soilCounts) {
        this.soilCounts = soilCounts;
    }

    public ArrayList getSoilScans() {
        return soilScans;
    }

    public void setSoilScans(ArrayList soilScans) {
        this.soilScans = soilScans;
    }

    public double getStartMileage() {
        return startMileage;
    }

    public void setStartMileage(double startMileage) {
        this.startMileage = startMileage;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getStopID() {
        return stopID;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
    }

    public String getTimeScan() {
        return timeScan;
    }

    public void setTimeScan(String timeScan) {
        this.timeScan = timeScan;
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

    public double getVoucherAmount() {
        return voucherAmount;
    }

    public void setVoucherAmount(double voucherAmount) {
        this.voucherAmount = voucherAmount;
    }

    /** Element "CallID" of the device XML: the call number. */
    public void setCallID(String callID) {
        // Writes the same field as setCallNumber, so whichever runs last decides getCallNumber.
        this.callNumber = callID;
    }

    /** Element "FollowupNotes" of the device XML: the follow-up notes of a call. */
    public void setFollowupNotes(String followupNotes) {
        // Shares followNotes with setFollowNotes; the later call wins.
        this.followNotes = followupNotes;
    }

    /** Element "TMinutes" of the device XML: the travel minutes to the stop. */
    public void setTMinutes(int minutes) {
        // Shares travelMinutes with setTravelMinutes; the later call wins.
        this.travelMinutes = minutes;
    }

    /** Element "DepartTime" of the device XML: the departure time at the stop. */
    public void setDepartTime(String departTime) {
        // Shares departureTime with setDepartureTime and, like it, keeps the text unparsed.
        this.departureTime = departTime;
    }
}
