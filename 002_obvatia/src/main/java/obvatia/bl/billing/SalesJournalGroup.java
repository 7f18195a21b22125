/*
 * Describes a sales journal group by a code and an active flag on top of the PersistentObjectDesc
 * base.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

/**
 * Group of turnover groups reported together in the sales journal.
 */
public class SalesJournalGroup extends PersistentObjectDesc {

    private static final long serialVersionUID = 1L;

    private String code;
    /**
     * A group made by either constructor starts inactive until setActive(true) is called.
     */
    private boolean active;

    public SalesJournalGroup() {
        super();
    }

    public SalesJournalGroup(long ID) {
        super(ID);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
