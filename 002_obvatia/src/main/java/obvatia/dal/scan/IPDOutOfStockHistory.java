package obvatia.dal.scan;

import obvatia.bl.scan.OutOfStockHistory;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for the out of stock history.
 */
public interface IPDOutOfStockHistory extends IPersistenceDelegate<OutOfStockHistory> {
}
