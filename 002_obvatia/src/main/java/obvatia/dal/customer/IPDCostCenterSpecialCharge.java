/*
 * Cost center special charge persistence contract, typed as a child delegate, that adds removal,
 * selection, bulk store and existence checks keyed by cost center, customer and special charge
 * IDs.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CostCenterSpecialCharge;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence of cost center special charge rows, implemented by PDCostCenterSpecialCharge.
 */
public interface IPDCostCenterSpecialCharge extends IPDPOChild<CostCenterSpecialCharge> {

	/**
	 * Needs all three IDs to single out one link.
	 */
	public void removeCostCenterSpecialCharge(long costCenterID, long customerID, long specialchargeID) throws ServerArchipelException;

	/**
	 * Combines SelectionCriteria with a parent ID.
	 */
	public ArrayList loadAll(SelectionCriteria sc, long parentID) throws ServerArchipelException;

	public ArrayList getAllAvailableCostCenterSpecialCharges(long costCenterID) throws ServerArchipelException;

	/**
	 * Returns an ArrayList, unlike the void removal, and takes the special charges as a raw list.
	 */
	public ArrayList storeAllCostCenterSpecialCharges(long costCenterID, long customerID, ArrayList specialCharges) throws ServerArchipelException;

	public ArrayList getCostCenterSpecialCharges(long parentID) throws ServerArchipelException;

	public boolean existsCostCenterSpecialCharges(long costCenterID, long specialChargeID) throws ServerArchipelException;
}
