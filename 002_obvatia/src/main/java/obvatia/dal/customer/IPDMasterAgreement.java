/*
 * Persistence contract for MasterAgreement, which adds a query driven by selection criteria to the
 * inherited generic operations.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.MasterAgreement;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDMasterAgreement extends IPersistenceDelegate<MasterAgreement> {
    /**
     * The result is typed as an ArrayList of MasterAgreement rather than a raw list.
     */
    public ArrayList<MasterAgreement> dynamicGetCollection(SelectionCriteria selectionCriteria)
            throws ServerArchipelException;


}
