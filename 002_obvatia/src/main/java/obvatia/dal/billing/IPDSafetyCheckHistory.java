package obvatia.dal.billing;

import obvatia.bl.billing.SafetyCheckHistory;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence operations for the results of the safety checks done for a route.
 */
public interface IPDSafetyCheckHistory extends IPersistenceDelegate<SafetyCheckHistory> {
}
