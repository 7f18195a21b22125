/*
 * A persistent object for a customer's credit history that adds no fields, only two constructors
 * that pass through to PersistentObject.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * Credit history of a customer (debtor).
 */
public class CustomerCreditHistory extends PersistentObject {

    private static final long serialVersionUID = 1L;


    public CustomerCreditHistory() {
        super();
    }

    public CustomerCreditHistory(long id) {
        super(id);
    }

}
