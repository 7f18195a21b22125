/*
 * Pairs an invoice's index with its status at the authority and an optional message.
 */
package obvatia.ws.taxhu.types;

/**
 * Processing result of one invoice of a transaction.
 */
public class ProcessingResultType {

    /**
     * Primitive int, so an absent index reads as 0.
     */
    private int index;
    /**
     * Null when the reply has no status; values map by name onto InvoiceStatusType.
     */
    private InvoiceStatusType invoiceStatus;
    private String message;

    public ProcessingResultType() {
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public InvoiceStatusType getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(InvoiceStatusType invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
