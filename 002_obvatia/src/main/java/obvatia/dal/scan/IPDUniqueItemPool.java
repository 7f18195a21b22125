package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for pool unique items: the UNIQUEITEM row with the UNIQUEITEMPOOL row of
 * the distribution point, active stock location, residual value scheme and unrelated loan.
 */
public interface IPDUniqueItemPool extends IPersistenceDelegate<UniqueItemPool> {
}
