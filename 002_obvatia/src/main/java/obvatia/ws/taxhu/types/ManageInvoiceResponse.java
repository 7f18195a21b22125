package obvatia.ws.taxhu.types;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response to manageInvoice: the transaction id the status is queried with.
 */
@XmlRootElement(name = "ManageInvoiceResponse")
public class ManageInvoiceResponse extends BasicResponseType {

    /**
     * Null when the response has no transactionId element. This is the id
     * QueryInvoiceStatusRequest takes.
     */
    private String transactionId;

    public ManageInvoiceResponse() {
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
