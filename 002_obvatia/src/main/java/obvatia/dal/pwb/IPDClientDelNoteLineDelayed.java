package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientDelNoteLineDelayed;
import obvatia.dal.IPersistenceDelegate;

/**
 * Data access for delayed client delivery note lines (items delivered later than their note).
 */
public interface IPDClientDelNoteLineDelayed extends IPersistenceDelegate<ClientDelNoteLineDelayed> {
}
