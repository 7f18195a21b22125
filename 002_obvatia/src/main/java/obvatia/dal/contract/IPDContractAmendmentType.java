package obvatia.dal.contract;

import obvatia.bl.contract.ContractAmendmentType;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate of {@link ContractAmendmentType},
 * implemented by {@link PDContractAmendmentType}.
 */
public interface IPDContractAmendmentType extends IPersistenceDelegate<ContractAmendmentType> {
}
