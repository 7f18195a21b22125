package obvatia.dal.contract;

import obvatia.bl.contract.ContractEmbTempPrice;
import obvatia.dal.IPDPOChild;

/**
 * Prices of a contract emblem template.
 */
public interface IPDContractEmbTempPrice extends IPDPOChild<ContractEmbTempPrice> {
}
