package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.Client;

/**
 * Client data of an invoice of a client.
 */
public class InvoiceHeaderClient extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private Client client;
    private int clientInvoiceType;
    private int clientType;
    private String roomNumber;
    private int sendInvoiceTo;

    /**
     * All int fields start at 0, so a type or send-to value of 0 cannot be told apart from one
     * never set.
     */
    public InvoiceHeaderClient() {
        super();
    }

    public InvoiceHeaderClient(long id) {
        super(id);
    }

    /**
     * Client data of the invoice with the given ID; with defaults set the client is an empty
     * object and the room number an empty text instead of null.
     */
    public InvoiceHeaderClient(long id, boolean withDefaults) {
        super(id);
        // Without defaults, the client and the room number stay null, as they do with the other
        // two constructors, so callers that read them must check for null.
        if (withDefaults) {
            this.client = new Client();
            this.roomNumber = "";
        }
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public int getClientInvoiceType() {
        return clientInvoiceType;
    }

    public void setClientInvoiceType(int clientInvoiceType) {
        this.clientInvoiceType = clientInvoiceType;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public int getSendInvoiceTo() {
        return sendInvoiceTo;
    }

    public void setSendInvoiceTo(int sendInvoiceTo) {
        this.sendInvoiceTo = sendInvoiceTo;
    }

}
