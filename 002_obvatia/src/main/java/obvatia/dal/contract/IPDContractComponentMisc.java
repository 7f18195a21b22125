package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentMisc;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate of {@link ContractComponentMisc},
 * implemented by {@link PDContractComponentMisc}.
 */
public interface IPDContractComponentMisc extends IPersistenceDelegate<ContractComponentMisc> {
}
