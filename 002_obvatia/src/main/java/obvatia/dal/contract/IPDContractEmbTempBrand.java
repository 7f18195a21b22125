package obvatia.dal.contract;

import obvatia.bl.contract.ContractEmbTempBrand;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Links between contract emblem templates and contract brands.
 */
public interface IPDContractEmbTempBrand extends IPDPOChild<ContractEmbTempBrand> {

	/**
	 * Emblem templates of the contract that can still be linked to the brand.
	 */
	public ArrayList<ContractEmbTempBrand> getAvailableContractEmblemTemplatesForBrand(long contractID, long brandID) throws ServerArchipelException;
}
