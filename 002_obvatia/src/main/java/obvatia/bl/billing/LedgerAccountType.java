/*
 * A mutable record built on PersistentObject that pairs a code with a description; both are
 * strings stored unchecked.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * Type of a general ledger account (revenue, tax, debtor ...).
 */
public class LedgerAccountType extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String code;
    private String factoryDescription;

    public LedgerAccountType() {
        super();
    }

    /**
     * Passes the identifier to the superclass, while code and description stay null until set.
     */
    public LedgerAccountType(long ID) {
        super(ID);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }
}
