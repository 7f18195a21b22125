/*
 * Extends IPersistenceDelegate for PostalCodeDefinition with a single loader that takes one long
 * ID and returns a PostalCodeDefinition.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PostalCodeDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of postal code definition rows.
 */
public interface IPDPostalCodeDefinition extends IPersistenceDelegate<PostalCodeDefinition> {

	public PostalCodeDefinition loadPostalCodeDef(long cID) throws ServerArchipelException;
}
