package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortSession;
import obvatia.dal.IPersistenceDelegate;

/**
 * Data access for LTXSortSession, implemented by PDLTXSortSession.
 */
public interface IPDLTXSortSession extends IPersistenceDelegate<LTXSortSession> {
}
