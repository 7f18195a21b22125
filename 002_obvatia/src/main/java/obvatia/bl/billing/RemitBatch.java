package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;

/**
 * Batch of cash receipts (remittances) posted together.
 */
public class RemitBatch extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private Date batchDate;
    private long batchNumber;
    private BusinessUnit businessUnit;
    /**
     * The computed amount and the total amount are stored separately, and nothing in this class
     * compares them.
     */
    private double computedAmount;
    private int paymentType;
    private Route route;
    private Status status;
    private double totalAmount;

    /** A batch not stored yet: its id is -1, as the card settlement tells a new batch by its negative id. */
    public RemitBatch() {
        super(-1);
    }

    public RemitBatch(long ID) {
        super(ID);
    }

    public Date getBatchDate() {
        return batchDate;
    }

    public void setBatchDate(Date batchDate) {
        this.batchDate = batchDate;
    }

    public long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(long batchNumber) {
        this.batchNumber = batchNumber;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public double getComputedAmount() {
        return computedAmount;
    }

    public void setComputedAmount(double computedAmount) {
        this.computedAmount = computedAmount;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Creates the batch with the ID; with defaults it gets an empty business unit and today as
     * batch date, so the batch can be shown before it is loaded.
     */
    public RemitBatch(long ID, boolean withDefaults) {
        super(ID);
        // Without defaults, the business unit and the batch date stay null.
        if (withDefaults) {
            this.businessUnit = new BusinessUnit();
            // Today's date, with the current time of day kept in its milliseconds.
            this.batchDate = new Date(System.currentTimeMillis());
        }
    }
}
