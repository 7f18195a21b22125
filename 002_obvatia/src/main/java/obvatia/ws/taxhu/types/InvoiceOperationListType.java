/*
 * Carries the invoice operations of one manageInvoice request, together with a flag telling
 * whether their content is compressed.
 */
package obvatia.ws.taxhu.types;

import java.util.ArrayList;
import java.util.List;

/**
 * The invoices of one manageInvoice request.
 */
public class InvoiceOperationListType {

    /**
     * Defaults to false.
     */
    private boolean compressedContent;
    /**
     * Starts empty. getInvoiceOperation returns the live list, so callers may add to it directly.
     */
    private List<InvoiceOperationType> invoiceOperation = new ArrayList<InvoiceOperationType>();

    public InvoiceOperationListType() {
    }

    public boolean isCompressedContent() {
        return compressedContent;
    }

    public void setCompressedContent(boolean compressedContent) {
        this.compressedContent = compressedContent;
    }

    public List<InvoiceOperationType> getInvoiceOperation() {
        return invoiceOperation;
    }

    public void setInvoiceOperation(List<InvoiceOperationType> invoiceOperation) {
        this.invoiceOperation = invoiceOperation;
    }
}
