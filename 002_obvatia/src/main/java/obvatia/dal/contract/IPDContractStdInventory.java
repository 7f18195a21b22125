/*
 * Child persistence contract for ContractStdInventory records, adding a price-loading call that
 * fills the passed object and a PLPC existence check for a product item.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractStdInventory;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractStdInventory extends IPDPOChild<ContractStdInventory> {

	public void loadPrices(ContractStdInventory contractStdInventory) throws ServerArchipelException;

	public boolean existsPLPC(long prodItemID, ContractStdInventory csi) throws ServerArchipelException;
}
