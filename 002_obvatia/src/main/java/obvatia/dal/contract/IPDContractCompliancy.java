/*
 * Declares persistence for ContractCompliancy on top of IPersistenceDelegate. Records are keyed by
 * a contract ID together with either a contract attribute ID or an attribute name. Compliance
 * rules are passed and returned as int values, and every method declares ServerArchipelException.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractCompliancy;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.HashMap;

public interface IPDContractCompliancy extends IPersistenceDelegate<ContractCompliancy> {
	
	public void deleteContractCompliancyForContractIDAndContractAttributeID
						(long contractID, long contractAttributeID) throws ServerArchipelException;
	
	public ContractCompliancy getContractCompliancyForContractIDAndContractAttributeID
						(long contractID, long contractAttributeID) throws ServerArchipelException;
	
	/**
	 * A third int rule value follows the two long IDs, so the rule cannot be mistaken for an ID at
	 * compile time, but the two IDs can be swapped.
	 */
	public void updateContractCompliancyForContractIDAndCombinedWithID
						(long contractID, long contractAttributeID, int contractAttributeRule)
									throws ServerArchipelException;

	/**
	 * Returns a HashMap from String to Integer; get on an absent key returns null, and assigning
	 * that to an int throws NullPointerException.
	 */
	public HashMap<String, Integer> getComplianceRulesForContractAttribute(long contractAttributeID)
														throws ServerArchipelException;
	
	/**
	 * The rule is an int and the attribute is named by a String here, unlike the ID-based methods
	 * above.
	 */
	public void updateCompliancyRuleForAllContractProducts
						(long contractID, int contractAttributeRule, String contractAttributeName)
									throws ServerArchipelException;
	
	public int getContractCompliancyForContractAttributeName(long contractID, String contractAttributeName)
									throws ServerArchipelException;

	public boolean existsEnforcedCommonCompliancyForPLPC(long contractID) throws ServerArchipelException;

	/**
	 * Keys and values are both Integer, so nothing in the type separates a group key from a rule
	 * value.
	 */
	public HashMap<Integer, Integer> getCompliancyRulesForContractProductGroups(long contractID)
									throws ServerArchipelException;

	public void updateCompliancyRuleForEmblemTemplates(long contractID, int contractAttributeRule) throws ServerArchipelException;

	public void updateCompliancyRuleForWearerFunctions(long contractID, int contractAttributeRule) throws ServerArchipelException;

}
