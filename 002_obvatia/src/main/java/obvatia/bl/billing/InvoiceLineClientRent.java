/*
 * Pairs one Client with a rented quantity. It holds no reference to an invoice line, so the owning
 * line must keep the link, for example through the allInvoiceLineClientRents list of
 * InvoiceLineProduct.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.Client;

/**
 * Rent of a client billed on an invoice line.
 */
public class InvoiceLineClientRent extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private Client client;
    private double quantity;

    public InvoiceLineClientRent() {
        super();
    }

    public InvoiceLineClientRent(long id) {
        super(id);
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

}
