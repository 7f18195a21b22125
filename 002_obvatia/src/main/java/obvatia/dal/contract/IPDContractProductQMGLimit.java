/*
 * Child persistence contract for ContractProductQMGLimit records, loading them by contract product
 * and QMG limit IDs.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductQMGLimit;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDContractProductQMGLimit extends IPDPOChild<ContractProductQMGLimit> {

	ArrayList<ContractProductQMGLimit> loadAll(long contractProductID, long qmgLimitID) throws ServerArchipelException;

}
