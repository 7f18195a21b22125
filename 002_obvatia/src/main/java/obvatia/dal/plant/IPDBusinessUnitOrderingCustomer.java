/*
 * Persistence-delegate contract for BusinessUnitOrderingCustomer, adding one filtered table query
 * to the inherited IPersistenceDelegate operations.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnitOrderingCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * BusinessUnitOrderingCustomer PersistanceDelegate
 *
 */
public interface IPDBusinessUnitOrderingCustomer extends IPersistenceDelegate<BusinessUnitOrderingCustomer> {

    public ArrayList getCollectionForBUOrderingCustomersTable(SelectionCriteria criteria) throws ServerArchipelException;
}
