package obvatia.dal.plant;

import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.plant.EmployeeFunctionAuthDefDet;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the maximum amounts per currency of an authorization definition.
 */
public interface IPDEmployeeFunctionAuthDefDet extends IPersistenceDelegate<EmployeeFunctionAuthDefDet> {

	/**
	 * Returns the newest matching definition for the order's currency and requested date, or null
	 * when none applies; only the first row of the descending STARTDATE order is used.
	 */
	EmployeeFunctionAuthDefDet getAuthDetPerAuthDefOrderPO(long employeeFunctionAuthDefID, PurchaseOrderHeader poh) throws ServerArchipelException;
}
