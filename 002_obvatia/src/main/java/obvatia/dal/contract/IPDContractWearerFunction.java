package obvatia.dal.contract;

import obvatia.bl.contract.ContractWearerFunction;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Wearer functions of a contract.
 */
public interface IPDContractWearerFunction extends IPDPOChild<ContractWearerFunction> {

	/**
	 * Wearer functions that can still be added to the contract.
	 */
	public ArrayList<ContractWearerFunction> getAvailableContractWearerFunctions(long contractID) throws ServerArchipelException;
}
