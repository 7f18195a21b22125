package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentBilling;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate of {@link ContractComponentBilling},
 * implemented by {@link PDContractComponentBilling}.
 */
public interface IPDContractComponentBilling extends IPersistenceDelegate<ContractComponentBilling> {
}
