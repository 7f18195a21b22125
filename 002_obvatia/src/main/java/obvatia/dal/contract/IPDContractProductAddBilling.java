/*
 * Persistence contract for ContractProductAddBilling records, adding one boolean check per
 * contract product ID.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractProductAddBilling extends IPersistenceDelegate<ContractProductAddBilling> {
	
	public boolean existsResidualValueScheme(long contractProdID) throws ServerArchipelException;

}
