/*
 * Binds the generic persistence delegate contract to PriceIndex without adding any operations.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PriceIndex;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPriceIndex extends IPersistenceDelegate<PriceIndex> {

}
