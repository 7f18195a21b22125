/*
 * Binds the generic persistence delegate contract to NationalAccount and declares no further
 * operations.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.NationalAccount;
import obvatia.dal.IPersistenceDelegate;

public interface IPDNationalAccount extends IPersistenceDelegate<NationalAccount> {
}
