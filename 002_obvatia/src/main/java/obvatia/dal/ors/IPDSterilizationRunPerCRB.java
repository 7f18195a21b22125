package obvatia.dal.ors;

import obvatia.bl.ors.SterilizationRunPerCRB;
import obvatia.dal.IPersistenceDelegate;

/**
 * Data access for SterilizationRunPerCRB, implemented by PDSterilizationRunPerCRB.
 */
public interface IPDSterilizationRunPerCRB extends IPersistenceDelegate<SterilizationRunPerCRB> {
}
