/*
 * Declares the ARTransactionDetail contract as an IPDPOChild, exposing parent id and error message
 * lookups for any PersistentObject.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransactionDetail;
import obvatia.dal.IPDPOChild;

/**
 * Persistence contract for ARTransactionDetail
 */
public interface IPDARTransactionDetail extends IPDPOChild<ARTransactionDetail> {

    public long getParentID(PersistentObject po);

    public String getErrorMessage(PersistentObject po);

}
