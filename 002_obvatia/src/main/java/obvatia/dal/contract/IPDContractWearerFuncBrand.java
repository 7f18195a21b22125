package obvatia.dal.contract;

import obvatia.bl.contract.ContractWearerFuncBrand;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Links between contract wearer functions and contract brands.
 */
public interface IPDContractWearerFuncBrand extends IPDPOChild<ContractWearerFuncBrand> {

	/**
	 * Wearer functions of the contract that can still be linked to the brand.
	 */
	public ArrayList<ContractWearerFuncBrand> getAvailableContractWearerFunctionsForBrand(long contractID, long brandID) throws ServerArchipelException;
}
