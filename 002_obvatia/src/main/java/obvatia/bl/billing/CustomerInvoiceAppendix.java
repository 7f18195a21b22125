/*
 * Records that a customer has chosen an invoice appendix, identified by an int type, as a
 * persistent IPOChild object. The customer is kept as a plain long id rather than a Customer
 * reference, next to a one-character dbFlag.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Invoice appendix chosen for a customer.
 */
public class CustomerInvoiceAppendix extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    private int invoiceAppendixType;
    /**
     * This is a plain id, so an unset value is 0, and no Customer object is loaded here.
     */
    private long customerID;
    private char dbFlag;

    public CustomerInvoiceAppendix() {
        super();
    }

    public CustomerInvoiceAppendix(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public int getInvoiceAppendixType() {
        return invoiceAppendixType;
    }

    public void setInvoiceAppendixType(int invoiceAppendixType) {
        this.invoiceAppendixType = invoiceAppendixType;
    }


    /** The customer the appendix is set up for (its owner in CUSTOMERINVOICEAPPENDIX). */
    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }
}
