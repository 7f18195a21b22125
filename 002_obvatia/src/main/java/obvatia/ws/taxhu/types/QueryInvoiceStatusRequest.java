/*
 * Asks for the status of one earlier manageInvoice transaction, named by the transaction id that
 * ManageInvoiceResponseAdapter copies onto the export.
 */
package obvatia.ws.taxhu.types;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request for the processing status of the invoices sent in one transaction.
 */
@XmlRootElement(name = "QueryInvoiceStatusRequest")
public class QueryInvoiceStatusRequest extends BasicRequestType {

    private String transactionId;
    /**
     * Primitive boolean, false unless set, so it is always written, as false rather than left out.
     */
    private boolean returnOriginalRequest;

    public QueryInvoiceStatusRequest() {
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public boolean isReturnOriginalRequest() {
        return returnOriginalRequest;
    }

    public void setReturnOriginalRequest(boolean returnOriginalRequest) {
        this.returnOriginalRequest = returnOriginalRequest;
    }
}
