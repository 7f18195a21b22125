/*
 * Links one Activity to one InvoiceHeader, together with a restoreCutOffDate flag, as plain fields
 * behind getter and setter pairs with no logic.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Activity;

/**
 * Activity billed on an invoice.
 */
public class ActivityPerInvoice extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Both references stay null until set; nothing checks that they are filled before use.
     */
    private Activity activity;
    private InvoiceHeader invoiceHeader;
    /**
     * Only stored and returned; this class never acts on it, and it reads false until set.
     */
    private boolean restoreCutOffDate;

    public ActivityPerInvoice() {
        super();
    }

    public ActivityPerInvoice(long id) {
        super(id);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public boolean isRestoreCutOffDate() {
        return restoreCutOffDate;
    }

    public void setRestoreCutOffDate(boolean restoreCutOffDate) {
        this.restoreCutOffDate = restoreCutOffDate;
    }

}
