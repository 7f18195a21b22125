package obvatia.dal.billing;

import obvatia.bl.billing.ARTransactionShadow;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for the AR transactions of the shadow ledger.
 */
public interface IPDARTransactionShadow extends IPersistenceDelegate<ARTransactionShadow> {
}
