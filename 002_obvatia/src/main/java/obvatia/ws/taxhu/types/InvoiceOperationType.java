package obvatia.ws.taxhu.types;

/**
 * One invoice of a manageInvoice request: its index in the request, the operation and the BASE64 encoded invoice data.
 */
public class InvoiceOperationType {

    /**
     * Primitive int: an unset index is written as 0 rather than left out.
     */
    private int index;
    private ManageInvoiceOperationType invoiceOperation;
    /**
     * Held as BASE64 text; nothing in this class encodes or decodes it.
     */
    private String invoiceData;

    public InvoiceOperationType() {
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public ManageInvoiceOperationType getInvoiceOperation() {
        return invoiceOperation;
    }

    public void setInvoiceOperation(ManageInvoiceOperationType invoiceOperation) {
        this.invoiceOperation = invoiceOperation;
    }

    public String getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(String invoiceData) {
        this.invoiceData = invoiceData;
    }
}
