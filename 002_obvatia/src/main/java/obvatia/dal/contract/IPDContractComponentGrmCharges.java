/*
 * Adds two lookups keyed by a contract ID to the generic IPersistenceDelegate for
 * ContractComponentGrmCharges: one returns a boolean and one returns an int. Both declare
 * ServerArchipelException.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentGrmCharges;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractComponentGrmCharges extends IPersistenceDelegate<ContractComponentGrmCharges> {

	public boolean isContractProdSizeSurchargePricing(long contractID) throws ServerArchipelException;
	
	public int getContractGarmentRentSpecification(long contractID) throws ServerArchipelException;

}
