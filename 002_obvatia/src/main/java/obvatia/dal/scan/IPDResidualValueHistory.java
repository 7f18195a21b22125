package obvatia.dal.scan;

import obvatia.bl.customer.ResidualValueHistory;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for the residual value history of unique items (module
 * RESIDUALVALUEHISTORY).
 */
public interface IPDResidualValueHistory extends IPersistenceDelegate<ResidualValueHistory> {
}
