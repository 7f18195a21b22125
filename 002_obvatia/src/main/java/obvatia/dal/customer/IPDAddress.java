/*
 * Persistence delegate contract for Address records, adding a check whether a zip code matching
 * the criteria exists.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Address;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDAddress extends IPersistenceDelegate<Address> {
    public boolean zipCodeExists(SelectionCriteria sc)throws ServerArchipelException;
}
