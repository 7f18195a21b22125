package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseRequestAllocation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for PurchaseRequestAllocation; the methods report database failures as ServerArchipelException.
 */
public interface IPDPurchaseRequestAllocation extends IPersistenceDelegate<PurchaseRequestAllocation> {

}
