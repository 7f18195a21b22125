/*
 * Persistence contract for ContractProductBgProtection records, adding per-contract-product reads
 * of an int compliancy rule and three boolean settings, one clearing call, and bulk store and
 * remove calls driven by a ContractComponentBgProtection.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.bl.contract.ContractProductBgProtection;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractProductBgProtection extends IPersistenceDelegate<ContractProductBgProtection> {

	public int getBgProtectionCompliancyRuleForContractProduct(long contractProductID)
			throws ServerArchipelException;

	public boolean getGarmentLossForContractProduct(long contractProductID) throws ServerArchipelException;

	public boolean getMBYOForContractProduct(long contractProductID) throws ServerArchipelException;

	public void clearMBYOForContractProduct(long contractProductID) throws ServerArchipelException;

	public boolean getGarmentMaintenanceForContractProduct(long contractProductID) throws ServerArchipelException;

	/**
	 * The bulk store and remove calls take a ContractComponentBgProtection rather than a contract
	 * product ID. Interface methods are implicitly public, so the missing modifier on the remove
	 * call changes nothing.
	 */
	public void storeAllProductBudgetProtectionForContractProduct(ContractComponentBgProtection po)
			throws ServerArchipelException;

	void removeAllProductBudgetProtectionForContractProduct(
			ContractComponentBgProtection po) throws ServerArchipelException;

}
