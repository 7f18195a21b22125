/*
 * Chain persistence contract that adds one lookup of chains by business unit.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Chain;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Persistence of chain rows, implemented by PDChain.
 */
public interface IPDChain extends IPersistenceDelegate<Chain> {

	/**
	 * Returns a typed List, unlike the raw ArrayList results of most other lookups here.
	 */
	public List<Chain> getChainsForDebtorsForBusinessUnit(long businessUnitID) throws ServerArchipelException;
}
