/*
 * Declares persistence for PredefinedContactNotes and adds a reordering operation scoped to one
 * customer.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDPredefinedContactNotes extends IPersistenceDelegate<PredefinedContactNotes> {
    /**
     * Both sequence positions are short values, so each is capped at 32767.
     */
    public void switchSequence(long customerId, short oldSequence,
                               short newSequence) throws ServerArchipelException;
}
