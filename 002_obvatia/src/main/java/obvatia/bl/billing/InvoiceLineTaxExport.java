/*
 * Marks an invoice line for tax export by the id of its invoice header and its line number. Both
 * are plain values rather than object references.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * Invoice line exported to the tax authority.
 */
public class InvoiceLineTaxExport extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * This is a boxed Long, so it can be null, unlike lineNumber; unboxing a null into a long
     * throws NullPointerException.
     */
    private Long invoiceHeaderID;
    private int lineNumber;

    public InvoiceLineTaxExport() {
        super();
    }

    public InvoiceLineTaxExport(long id) {
        super(id);
    }

    public Long getInvoiceHeaderID() {
        return invoiceHeaderID;
    }

    public void setInvoiceHeaderID(Long invoiceHeaderID) {
        this.invoiceHeaderID = invoiceHeaderID;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

}
