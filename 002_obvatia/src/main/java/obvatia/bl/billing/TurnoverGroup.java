/*
 * Holds a turnover group's code, legacy code, two active flags, its sales journal group, its tax
 * group and a list of ledger accounts per turnover group. It extends PersistentObjectDesc rather
 * than PersistentObject, unlike the other classes in this package.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;

/**
 * Turnover group: the group of revenue an invoice line is booked on.
 */
public class TurnoverGroup extends PersistentObjectDesc {

    private static final long serialVersionUID = 1L;

    private String code;
    /**
     * Starts as an empty list, so a new group can be iterated without a null check;
     * setLedgerAccounts can replace it with any list, null included.
     */
    private ArrayList<LedgerAcctsPerTurnovergroup> ledgerAccounts = new ArrayList<>();
    private String legacyCode;
    private SalesJournalGroup salesJournalGroup;
    /**
     * The tax group held here and the turnover groups held by TaxGroup can point at each other, so
     * code walking these links needs a stop condition.
     */
    private TaxGroup taxGroup;
    private boolean active;
    private boolean defActive;

    public TurnoverGroup() {
        super();
    }

    public TurnoverGroup(long ID) {
        super(ID);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Returns the held list itself, not a copy, so adding to it changes this group.
     */
    public ArrayList<LedgerAcctsPerTurnovergroup> getLedgerAccounts() {
        return ledgerAccounts;
    }

    public void setLedgerAccounts(ArrayList<LedgerAcctsPerTurnovergroup> ledgerAccounts) {
        this.ledgerAccounts = ledgerAccounts;
    }

    public String getLegacyCode() {
        return legacyCode;
    }

    public void setLegacyCode(String legacyCode) {
        this.legacyCode = legacyCode;
    }

    public SalesJournalGroup getSalesJournalGroup() {
        return salesJournalGroup;
    }

    public void setSalesJournalGroup(SalesJournalGroup salesJournalGroup) {
        this.salesJournalGroup = salesJournalGroup;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDefActive() {
        return defActive;
    }

    public void setDefActive(boolean defActive) {
        this.defActive = defActive;
    }
}
