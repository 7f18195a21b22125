package obvatia.dal.scan;

import obvatia.bl.scan.ProofOfVisitHistory;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for the proof of visit history of route stops.
 */
public interface IPDProofOfVisitHistory extends IPersistenceDelegate<ProofOfVisitHistory> {
}
