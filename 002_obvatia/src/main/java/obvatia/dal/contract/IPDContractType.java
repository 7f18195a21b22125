package obvatia.dal.contract;

import obvatia.bl.contract.ContractType;
import obvatia.dal.IPersistenceDelegate;

/**
 * Contract types (code and description).
 */
public interface IPDContractType extends IPersistenceDelegate<ContractType> {
}
