package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Order and delivery (logistics) settings of a contract product, stored under the contract
 * product ID.
 */
public interface IPDContractProductOrderDelivery extends IPersistenceDelegate<ContractProductOrderDelivery> {

	/**
	 * Returned as an int, unlike the boolean of isContractProductAutomaticSales.
	 */
	public int getAllowReturnToStockForContractProduct(long contractProductID) throws ServerArchipelException;

	/**
	 * Compliancy rule of the logistics settings, read by contract product ID.
	 */
	public int getLogisticCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException;

	public boolean isContractProductAutomaticSales(long contractProductID) throws ServerArchipelException;
}
