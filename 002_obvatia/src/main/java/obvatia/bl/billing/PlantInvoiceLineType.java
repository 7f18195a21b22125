/*
 * Holds an InvoiceLineType with a sequence number, as a plain bean on PersistentObject with
 * accessors only.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * Invoice line type enabled for a plant.
 */
public class PlantInvoiceLineType extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private InvoiceLineType invoiceLineType;
    /**
     * Int ordering value; nothing here sorts by it or keeps it unique.
     */
    private int sequenceNumber;

    public PlantInvoiceLineType() {
        super();
    }

    /**
     * Passes the given ID on to PersistentObject.
     */
    public PlantInvoiceLineType(long ID) {
        super(ID);
    }

    public InvoiceLineType getInvoiceLineType() {
        return invoiceLineType;
    }

    public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
