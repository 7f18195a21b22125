package obvatia.dal.contract;

import obvatia.bl.contract.ContractAmendment;
import obvatia.dal.IPDPOChild;

/**
 * Persistence delegate of {@link ContractAmendment},
 * implemented by {@link PDContractAmendment}.
 */
public interface IPDContractAmendment extends IPDPOChild<ContractAmendment> {
}
