package obvatia.dal.scan;

import obvatia.bl.ors.UniqueORPackRagContents;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for the contents of a ragged OR pack.
 */
public interface IPDUniqueORPackRagContents extends IPersistenceDelegate<UniqueORPackRagContents> {
}
