package obvatia.dal.contract;

import obvatia.bl.contract.CompliancyTemplate;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate of {@link CompliancyTemplate},
 * implemented by {@link PDCompliancyTemplate}.
 */
public interface IPDCompliancyTemplate extends IPersistenceDelegate<CompliancyTemplate> {
}
