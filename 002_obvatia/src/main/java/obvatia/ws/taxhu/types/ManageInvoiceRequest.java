/*
 * Adds the exchange token and the list of invoice operations to send on top of the common request
 * header and user block.
 */
package obvatia.ws.taxhu.types;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request that sends invoices (create, modify or storno) with a data exchange token.
 */
@XmlRootElement(name = "ManageInvoiceRequest")
public class ManageInvoiceRequest extends BasicRequestType {

    private String exchangeToken;
    /**
     * Stays null until set. A null field is left out of the XML, while an empty list object is
     * written as an empty element.
     */
    private InvoiceOperationListType invoiceOperations;

    public ManageInvoiceRequest() {
    }

    public String getExchangeToken() {
        return exchangeToken;
    }

    public void setExchangeToken(String exchangeToken) {
        this.exchangeToken = exchangeToken;
    }

    public InvoiceOperationListType getInvoiceOperations() {
        return invoiceOperations;
    }

    public void setInvoiceOperations(InvoiceOperationListType invoiceOperations) {
        this.invoiceOperations = invoiceOperations;
    }
}
