package obvatia.dal.contract;

import obvatia.bl.contract.ContractEmbTempLinePrice;
import obvatia.dal.IPDPOChild;

/**
 * Prices of a contract emblem template line without product.
 */
public interface IPDContractEmbTempLinePrice extends IPDPOChild<ContractEmbTempLinePrice> {
}
