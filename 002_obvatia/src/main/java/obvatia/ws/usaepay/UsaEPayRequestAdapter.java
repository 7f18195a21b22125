package obvatia.ws.usaepay;

import obvatia.bl.billing.CreditCardTransaction;

import com.usaepay.api.jaxws.CustomerTransactionRequest;

/**
 * Builds the gateway request for a customer transaction from a CreditCardTransaction.
 */
public class UsaEPayRequestAdapter implements IUsaEPayAdapter {

    /**
     * ISO 4217 numeric code of the US dollar. Every request goes out in this currency, whatever
     * the transaction.
     */
    private static final String CURRENCY_USD = "840";

    private final CreditCardTransaction ccTransaction;

    private final String command;

    private final String clientIP;

    private final String version;

    /**
     * @param ccTransaction the transaction to send
     * @param command the gateway command, e.g. "sale"
     * @param clientIP the IP address the call is made from
     * @param version server version, sent as the calling software
     */
    public <T extends CreditCardTransaction> UsaEPayRequestAdapter(T ccTransaction, String command, String clientIP, String version) {
        this.ccTransaction = ccTransaction;
        this.command = command;
        this.clientIP = clientIP;
        this.version = version;
    }

    /**
     * The amount is the transaction amount; the invoice number, when the transaction has an
     * invoice, goes into invoice and order id, and the transaction id into the description.
     */
    @Override
    public Object convert() {
        CustomerTransactionRequest request = new CustomerTransactionRequest();
        request.setCommand(command);
        request.setClientIP(clientIP);
        request.setSoftware(version);
        request.setAmount(ccTransaction.getAmount());
        request.setCurrency(CURRENCY_USD);
        // Without an invoice header, invoice and order id stay unset.
        if (ccTransaction.getInvoiceHeader() != null) {
            // The invoice number is sent as its decimal text in both fields.
            String invoiceNumber = String.valueOf(ccTransaction.getInvoiceHeader().getInvoiceNumber());
            request.setInvoice(invoiceNumber);
            request.setOrderID(invoiceNumber);
        }
        // Always set, so a request without an invoice header still carries the transaction id.
        request.setDescription("Credit card transaction " + ccTransaction.getID());
        request.setCustomerReceipt(false);
        return request;
    }
}
