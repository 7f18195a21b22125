package obvatia.dal.contract;

import obvatia.bl.contract.CompliancyTemplateLine;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Lines (suggested attribute rules) of a compliancy template.
 */
public interface IPDCompliancyTemplateLine extends IPDPOChild<CompliancyTemplateLine> {

	/**
	 * True when the template suggests a rule for an attribute that is not a contract attribute.
	 */
	public boolean getNonContractSuggestedRulesForTemplate(long templateID) throws ServerArchipelException;
}
