/*
 * Declares persistence for invoice frequency loss periods on top of the generic
 * IPersistenceDelegate contract. It adds a load of all periods for one parent ID, plus parent-ID
 * and error-message hooks that accept any PersistentObject.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequencyLossPeriod;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for InvoiceFrequencyLossPeriod
 */
public interface IPDInvoiceFrequencyLossPeriod extends IPersistenceDelegate<InvoiceFrequencyLossPeriod> {

    /**
     * Returns a raw ArrayList, so callers cast each element themselves.
     */
    public ArrayList loadAllInvoiceFrequencyLossPeriods(long parentID) throws ServerArchipelException;

    public long getParentID(PersistentObject po);

    public String getErrorMessage(PersistentObject po);

}
