package obvatia.dal.contract;

import obvatia.bl.contract.ContractQM;
import obvatia.dal.IPDPOChild;

/**
 * Persistence delegate of {@link ContractQM},
 * implemented by {@link PDContractQM}.
 */
public interface IPDContractQM extends IPDPOChild<ContractQM> {
}
