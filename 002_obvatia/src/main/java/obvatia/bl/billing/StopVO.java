/*
 * Holds a stop's ID, stop number, customer name and number and non-business-day flag as a small
 * serializable value. It is filled through setters, or with the ID through the second constructor,
 * and keeps no reference to a Stop.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * Light view of a stop for lists.
 */
public class StopVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String customerName;
    private long customerNo;
    private long ID;
    private int stopNo;
    private boolean onNonBusinessDay;

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getCustomerNo() {
        return customerNo;
    }

    public void setCustomerNo(long customerNo) {
        this.customerNo = customerNo;
    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public int getStopNo() {
        return stopNo;
    }

    public void setStopNo(int stopNo) {
        this.stopNo = stopNo;
    }

    public boolean isOnNonBusinessDay() {
        return onNonBusinessDay;
    }

    public void setOnNonBusinessDay(boolean onNonBusinessDay) {
        this.onNonBusinessDay = onNonBusinessDay;
    }

    public StopVO() {
        super();
    }

    /**
     * Sets only the ID; the name stays null, the numbers 0 and the flag false.
     */
    public StopVO(long ID) {
        this.ID = ID;
    }
//NOCTOR
}
