/*
 * Declares the work order stock transaction delegate, adding nothing to IPersistenceDelegate typed
 * to WorkOrderStockTransaction.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderStockTransaction;
import obvatia.dal.IPersistenceDelegate;

public interface IPDWorkOrderStockTransaction  extends IPersistenceDelegate<WorkOrderStockTransaction> {
	
}
