/*
 * Extends IPersistenceDelegate for PhaseOutCPL with a single boolean existence check keyed by a
 * sourcePLDPID.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PhaseOutCPL;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of phase out CPL rows.
 */
public interface IPDPhaseOutCPL extends IPersistenceDelegate<PhaseOutCPL> {

	public boolean existsPhaseOutCPL(long sourcePLDPID) throws ServerArchipelException;
}
