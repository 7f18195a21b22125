/*
 * Carries one invoice line as settled on the route assistant device: its codes, the ordered and
 * picked-up quantities, and the adjusted quantities with their amount and reason codes. It is a
 * plain serializable bean rather than a persistent object, so it keeps its own id field.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * Invoice line settled on the route assistant device.
 */
public class InvoiceLineXML implements Serializable {

    /**
     * Kept fixed so a serialized instance still reads back after the class is rebuilt, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private double adjustmentAmount;
    /**
     * The quantities use mixed types: billed and ordered quantities are double, the delivered
     * quantity long and the pick-up quantity int. Any code that copies between them must watch for
     * truncation.
     */
    private double adjustmentBilledQty;
    private long adjustmentDeliveredQty;
    private String adjustmentReasonCode;
    private String code;
    private String finCode;
    private long id;
    private double orderQty;
    private String orderingReasonCode;
    private double overAmount;
    private int pickUpQty;
    private int ser;
    private String sizeCode;

    /**
     * No field is set here, so unset numbers read 0 and unset codes read null.
     */
    public InvoiceLineXML() {
        super();
    }

    public double getAdjustmentAmount() {
        return adjustmentAmount;
    }

    public void setAdjustmentAmount(double adjustmentAmount) {
        this.adjustmentAmount = adjustmentAmount;
    }

    public double getAdjustmentBilledQty() {
        return adjustmentBilledQty;
    }

    public void setAdjustmentBilledQty(double adjustmentBilledQty) {
        this.adjustmentBilledQty = adjustmentBilledQty;
    }

    public long getAdjustmentDeliveredQty() {
        return adjustmentDeliveredQty;
    }

    public void setAdjustmentDeliveredQty(long adjustmentDeliveredQty) {
        this.adjustmentDeliveredQty = adjustmentDeliveredQty;
    }

    public String getAdjustmentReasonCode() {
        return adjustmentReasonCode;
    }

    public void setAdjustmentReasonCode(String adjustmentReasonCode) {
        this.adjustmentReasonCode = adjustmentReasonCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFinCode() {
        return finCode;
    }

    public void setFinCode(String finCode) {
        this.finCode = finCode;
    }

    /**
     * The accessors are spelled getID/setID and getSER/setSER. Bean introspection therefore
     * exposes them as the properties ID and SER, not id and ser.
     */
    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public double getOrderQty() {
        return orderQty;
    }

    public void setOrderQty(double orderQty) {
        this.orderQty = orderQty;
    }

    public String getOrderingReasonCode() {
        return orderingReasonCode;
    }

    public void setOrderingReasonCode(String orderingReasonCode) {
        this.orderingReasonCode = orderingReasonCode;
    }

    public double getOverAmount() {
        return overAmount;
    }

    public void setOverAmount(double overAmount) {
        this.overAmount = overAmount;
    }

    public int getPickUpQty() {
        return pickUpQty;
    }

    public void setPickUpQty(int pickUpQty) {
        this.pickUpQty = pickUpQty;
    }

    public int getSER() {
        return ser;
    }

    public void setSER(int ser) {
        this.ser = ser;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

}
