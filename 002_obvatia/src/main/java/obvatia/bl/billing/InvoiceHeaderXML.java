/*
 * Carries one invoice as read from the device, with its lines, payment, adjustment and signature
 * values. It is Serializable but not a PersistentObject, so it keeps its own ID, route and stop
 * numbers. setInv_RouteID fills all three from one combined text value, and it is the only way
 * stopID can change.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Invoice settled on the route assistant device, with its lines.
 */
public class InvoiceHeaderXML implements Serializable {

    private static final long serialVersionUID = 1L;

    private String adjustmentReasonCode;
    /**
     * Starts empty, so a header without lines reads as an empty list. The getter returns this same
     * list, so callers add lines to it directly.
     */
    private ArrayList<InvoiceLineXML> allInvoiceLines = new ArrayList<>();
    private double cashCollected;
    private String checkNumber;
    private double payThisAmount;
    private String personIdentification;
    private String signature;
    private double totalMinusAdjustment;
    private double totalPlusAdjustment;
    private long ID;
    private long routeID;
    /**
     * -1 stands for no stop given. There is no setStopID, so only setInv_RouteID changes this
     * value.
     */
    private long stopID = -1;
    private String signatureStr;

    public InvoiceHeaderXML() {
        super();
    }

    /**
     * Takes the combined attribute value "ID_routeID[_stopID]" sent by the device from version 20
     * on; missing parts keep route 0 and stop -1.
     */
    public void setInv_RouteID(String value) {
        if (value == null || value.trim().length() == 0) {
            return;
        }
        // Example: "12_34_5" gives ID 12, route 34 and stop 5, while "12" sets only ID and leaves
        // route and stop as they were. split drops trailing empty parts, so "12_34_" yields just
        // two parts.
        String[] parts = value.trim().split("_");
        // An empty or non-numeric first part, as in "_34", makes Long.parseLong throw
        // NumberFormatException before any field is assigned, so the object stays unchanged.
        this.ID = Long.parseLong(parts[0]);
        // The length check skips an empty middle part, so "12__5" sets ID 12 and stop 5 but keeps
        // the current route.
        if (parts.length > 1 && parts[1].length() > 0) {
            this.routeID = Long.parseLong(parts[1]);
        }
        if (parts.length > 2 && parts[2].length() > 0) {
            this.stopID = Long.parseLong(parts[2]);
        }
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

    public long getStopID() {
        return stopID;
    }

    /** The signature captured for the invoice, as sent by the device (base64 text). */
    public String getSignatureStr() {
        return signatureStr;
    }

    public void setSignatureStr(String signatureStr) {
        this.signatureStr = signatureStr;
    }

    public String getAdjustmentReasonCode() {
        return adjustmentReasonCode;
    }

    public void setAdjustmentReasonCode(String adjustmentReasonCode) {
        this.adjustmentReasonCode = adjustmentReasonCode;
    }

    public ArrayList<InvoiceLineXML> getAllInvoiceLines() {
        return allInvoiceLines;
    }

    /**
     * Takes a raw list and stores that same list. Its elements are not checked, so a
     * non-InvoiceLineXML element only throws ClassCastException when it is read as one. Passing
     * null replaces the empty default with null.
     */
    @SuppressWarnings("unchecked")
    public void setAllInvoiceLines(ArrayList allInvoiceLines) {
        this.allInvoiceLines = allInvoiceLines;
    }

    public double getCashCollected() {
        return cashCollected;
    }

    public void setCashCollected(double cashCollected) {
        this.cashCollected = cashCollected;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    public double getPayThisAmount() {
        return payThisAmount;
    }

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public String getPersonIdentification() {
        return personIdentification;
    }

    public void setPersonIdentification(String personIdentification) {
        this.personIdentification = personIdentification;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public double getTotalMinusAdjustment() {
        return totalMinusAdjustment;
    }

    public void setTotalMinusAdjustment(double totalMinusAdjustment) {
        this.totalMinusAdjustment = totalMinusAdjustment;
    }

    public double getTotalPlusAdjustment() {
        return totalPlusAdjustment;
    }

    public void setTotalPlusAdjustment(double totalPlusAdjustment) {
        this.totalPlusAdjustment = totalPlusAdjustment;
    }

}
