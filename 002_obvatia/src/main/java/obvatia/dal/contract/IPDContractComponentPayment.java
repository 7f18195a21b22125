package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentPayment;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate of {@link ContractComponentPayment},
 * implemented by {@link PDContractComponentPayment}.
 */
public interface IPDContractComponentPayment extends IPersistenceDelegate<ContractComponentPayment> {
}
