/*
 * Declares the persistence contract for ARTransactionCommission objects on top of IPDPOChild. It
 * adds a hook after storing, parent id and error message lookups, and an existence check keyed by
 * AR transaction, turnover group and employee ids.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransactionCommission;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for ARTransactionCommission
 */
public interface IPDARTransactionCommission extends IPDPOChild<ARTransactionCommission> {

    public void actionsAfterStorePO(ARTransactionCommission po) throws ServerArchipelException;

    public long getParentID(PersistentObject po);

    public String getErrorMessage(PersistentObject po);

    public boolean existsARTC(long arTransactionID, long turnoverGroupID, long employeeID) throws ServerArchipelException;

}
