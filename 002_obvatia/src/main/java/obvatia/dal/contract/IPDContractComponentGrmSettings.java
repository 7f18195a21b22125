/*
 * Declares GRM settings persistence of a contract component with one existence check for a name
 * label layout.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentGrmSettings;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate of {@link ContractComponentGrmSettings},
 * implemented by {@link PDContractComponentGrmSettings}.
 */
public interface IPDContractComponentGrmSettings extends IPersistenceDelegate<ContractComponentGrmSettings> {

	/**
	 * Answers with a long, not a boolean, for the contract's name label layout.
	 */
	public long existsNameLabelLayout(long contractID) throws ServerArchipelException;
}
