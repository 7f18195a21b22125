package obvatia.dal.contract;

import obvatia.bl.contract.ContractBrand;
import obvatia.dal.IPDPOChild;

/**
 * Brands of a contract, loaded per contract with loadAll.
 */
public interface IPDContractBrand extends IPDPOChild<ContractBrand> {
}
