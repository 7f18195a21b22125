package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * Export of AR transactions to the general ledger (the export run a transaction belongs to).
 */
public class GLExport extends PersistentObject {

    private static final long serialVersionUID = 1L;


    /**
     * No fields of its own; only what PersistentObject holds.
     */
    public GLExport() {
        super();
    }

    public GLExport(long id) {
        super(id);
    }

}
