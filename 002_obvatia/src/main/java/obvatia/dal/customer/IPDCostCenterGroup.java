/*
 * Cost center group persistence contract with one per-customer collection.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CostCenterGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of cost center group rows.
 */
public interface IPDCostCenterGroup extends IPersistenceDelegate<CostCenterGroup> {

	/**
	 * Returns a raw ArrayList keyed by customer ID.
	 */
	public ArrayList getInfoCollection(long customerID) throws ServerArchipelException;
}
