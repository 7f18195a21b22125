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
	 * The wearer functions of the contract that can be copied to the customers added to it.
	 */
	public ArrayList<ContractWearerFunction> getAvailableContractWearerFunctions(long contractID) throws ServerArchipelException;
}
