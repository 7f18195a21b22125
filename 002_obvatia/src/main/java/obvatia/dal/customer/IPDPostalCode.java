/*
 * Persistence contract for PostalCode, with a lookup by code within one country.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PostalCode;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDPostalCode extends IPersistenceDelegate<PostalCode> {
    /**
     * The result is an untyped list, so callers must cast its elements.
     */
    public ArrayList getPostalCode(String code, long countryId) throws ServerArchipelException;
}
