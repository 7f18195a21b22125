/*
 * Declares the persistence operations for links between primary and secondary contracts: whether a
 * contract has secondaries, the primary of a secondary contract, the IDs of a primary's secondary
 * contracts, and a related end date looked up from a contract, a date and a category.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPrimaryToSecLink;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence delegate of {@link ContractPrimaryToSecLink},
 * implemented by {@link PDContractPrimaryToSecLink}.
 */
public interface IPDContractPrimaryToSecLink extends IPersistenceDelegate<ContractPrimaryToSecLink> {

	public boolean hasSecondary(long id) throws ServerArchipelException;

	public long getRelatedEndDate(long valContractID, long valDate, int queryForCategory) throws ServerArchipelException;

	public Contract getPrimaryContract(long secondaryId) throws ServerArchipelException;

	public ArrayList<Long> getAllSecondaryContracts(long primaryContractID) throws ServerArchipelException;
}
