/*
 * Holds one general ledger account as a mutable record built on PersistentObject: an account
 * number, a description, an export code and links to a TaxGroup and a LedgerAccountType. Each
 * field has a plain getter and setter that stores whatever it is given, with no checks.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * General ledger account of the bookkeeping system.
 */
public class LedgerAccount extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an account whose number was never set reads as 0 rather than null.
     */
    private long accountNumber;
    private String description;
    private String exportCode;
    private TaxGroup taxGroup;
    private LedgerAccountType ledgerAccountType;

    /**
     * Leaves every field at its default, 0 or null, so callers fill them in through the setters.
     */
    public LedgerAccount() {
        super();
    }

    /**
     * Passes the identifier to the PersistentObject constructor, and the fields of this class keep
     * their defaults.
     */
    public LedgerAccount(long ID) {
        super(ID);
    }

    public long getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(long accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExportCode() {
        return exportCode;
    }

    public void setExportCode(String exportCode) {
        this.exportCode = exportCode;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public LedgerAccountType getLedgerAccountType() {
        return ledgerAccountType;
    }

    public void setLedgerAccountType(LedgerAccountType ledgerAccountType) {
        this.ledgerAccountType = ledgerAccountType;
    }
}
