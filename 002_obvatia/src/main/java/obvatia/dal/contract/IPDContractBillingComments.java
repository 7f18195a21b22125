/*
 * Declares persistence of contract billing comments, readable as the single comment of a contract
 * and type or as all comments of a contract.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractBillingComments;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence delegate of {@link ContractBillingComments},
 * implemented by {@link PDContractBillingComments}.
 */
public interface IPDContractBillingComments extends IPersistenceDelegate<ContractBillingComments> {

	/**
	 * The comment of the contract with the given type.
	 */
	public ContractBillingComments getContractBillingCommentsForIDAndType(long contractID, int type) throws ServerArchipelException;

	/**
	 * Every billing comment of the contract.
	 */
	public ArrayList<ContractBillingComments> getContractBillingCommentsForContractID(long contractID) throws ServerArchipelException;
}
