package obvatia.dal.contract;

import obvatia.bl.contract.ContractDefWearInvPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Default prices of a contract standard (wearer) inventory line.
 */
public interface IPDContractDefWearInvPrice extends IPDPOChild<ContractDefWearInvPrice> {

	/**
	 * Price valid today for the given contract standard inventory line, 0 when there is none.
	 */
	public double getActualPrice(long contractStdInventoryID) throws ServerArchipelException;
}
