/*
 * Declares child-object persistence for ContractDiscountList through IPDPOChild. It adds updates
 * driven by a Contract plus product IDs, a create-or-update that returns the resulting list, and
 * two boolean checks keyed by contract and contract product IDs. All methods declare
 * ServerArchipelException.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDiscountList;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDContractDiscountList extends IPDPOChild<ContractDiscountList>{
	
	/**
	 * Takes the Contract object followed by two long IDs, product first.
	 */
	public void updateContractDiscountListsForExtendedContract(Contract oOldContractDef, long ecidProduct, long ecidGarnmentSizeGrp )
								throws ServerArchipelException; 

	public void updateContractDiscountListsForTerminatedContract(Contract oContractDef, long ecidProduct)
								throws ServerArchipelException;
	/**
	 * The int order value comes first; the raw ArrayList leaves its element type unchecked. The
	 * resulting ContractDiscountList is returned to the caller.
	 */
	public ContractDiscountList createOrUpdateGeneralDiscountListForContract(int discOrder, Contract oPO, ArrayList arrGPL) throws ServerArchipelException;

	/**
	 * The rent and wash checks share the same two long parameters, contract ID first.
	 */
	public boolean hasCustomerDiscountForRent(long contractID, long contractProductID)throws ServerArchipelException;

	public boolean hasCustomerDiscountForWash(long contractID, long contractProductID)throws ServerArchipelException;
}
