/*
 * Persistence contract for ContractProductBilling records, adding existence and compliancy-rule
 * reads per contract product and rule updates applied per contract.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductBilling;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractProductBilling extends IPersistenceDelegate<ContractProductBilling> {

	public boolean existsBillingForContractProduct(long contractProdID) throws ServerArchipelException;

	/**
	 * These rule updates take a contract ID and apply to that contract, while the getters read one
	 * contract product.
	 */
	public void updateCompliancyRulePricingForAllContractProducts(long contractID, int billingCompliancyRule) throws ServerArchipelException;

	public int getBillingCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException;

	public void updateCompliancyRuleFromAddBilling(long contractID, int billingCompliancyRule) throws ServerArchipelException;

	/**
	 * Loads a ContractProductBilling from a single long key.
	 */
	public ContractProductBilling getMinimalInfo(long pks) throws ServerArchipelException;

	public int getPricingCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException;
	

}
