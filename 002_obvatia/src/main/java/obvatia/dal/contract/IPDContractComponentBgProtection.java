/*
 * Adds no members of its own; it only fixes the IPersistenceDelegate type argument to
 * ContractComponentBgProtection.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContractComponentBgProtection extends IPersistenceDelegate<ContractComponentBgProtection>{
	
}
