package obvatia.exceptions;

import java.util.Date;

/**
 * Thrown when a mounting (or dismounting) order cannot be confirmed. The type says why
 * (1: no rental quantities, 2: a line has no matching product list, 7: no reason code,
 * 8: a later rental quantity adjustment exists); the work order number, the product, size and
 * finishing method codes and the adjustment date identify the offending data when known.
 */
public class ConfirmMountingOrderException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    private final int type;
    /**
     * -1 means that no work order number was given. The shorter constructors leave it at -1.
     */
    private long workOrderNumber = -1L;
    /**
     * The codes are "" unless the longest constructor sets them. That constructor stores them as
     * given, null included.
     */
    private String productCode = "";
    private String sizeCode = "";
    private String finishingMethodCode = "";
    /**
     * Set only through setDate, so it is null otherwise.
     */
    private Date date;

    public ConfirmMountingOrderException(String message, String originalMessage, int type) {
        super(message, originalMessage);
        this.type = type;
    }

    public ConfirmMountingOrderException(String message, String originalMessage, int type, long workOrderNumber) {
        // Chains to the base constructor, so type is assigned there before the work order number
        // is added.
        this(message, originalMessage, type);
        this.workOrderNumber = workOrderNumber;
    }

    public ConfirmMountingOrderException(String message, String originalMessage, int type, long workOrderNumber,
            String productCode, String sizeCode, String finishingMethodCode) {
        this(message, originalMessage, type, workOrderNumber);
        this.productCode = productCode;
        this.sizeCode = sizeCode;
        this.finishingMethodCode = finishingMethodCode;
    }

    public int getType() {
        return type;
    }

    public long getWorkOrderNumber() {
        return workOrderNumber;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public String getFinishingMethodCode() {
        return finishingMethodCode;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
