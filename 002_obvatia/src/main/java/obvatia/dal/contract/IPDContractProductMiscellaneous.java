/*
 * Persistence contract for ContractProductMiscellaneous records, adding a termination update per
 * contract, EAN and NAN uniqueness checks and a compliancy-rule read per contract product.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractProductMiscellaneous extends IPersistenceDelegate<ContractProductMiscellaneous> {
	public void updateContractProductsMiscForTerminatedContract(Contract contract, long terminationDate,
			long lostReasonID, long lostCompetitorID) throws ServerArchipelException;

	public boolean isEANNumberUnique(long complianceRule, long EANNumberID, long exchangeDept) throws ServerArchipelException;

	/**
	 * Unlike the EAN check, this also takes a contractProdMiscID, the fourth long argument.
	 */
	public boolean isNANNumberUnique(long complianceRule, long NANNumberID, long exchangeDept, long contractProdMiscID) throws ServerArchipelException;

	public int getMiscellaneousCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException;
}
