/*
 * Declares persistence for PriceUpdateHistory and adds a query driven by selection criteria.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PriceUpdateHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDPriceUpdateHistory extends IPersistenceDelegate<PriceUpdateHistory> {
    /**
     * Unlike the typed MasterAgreement query, this returns a raw ArrayList, so callers must cast
     * its elements.
     */
    public abstract ArrayList dynamicGetCollection(SelectionCriteria criteria)
            throws ServerArchipelException;
}
