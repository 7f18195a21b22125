/*
 * Binds IPersistenceDelegate to DeliveryTerm and adds no methods of its own.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.DeliveryTerm;
import obvatia.dal.IPersistenceDelegate;

public interface IPDDeliveryTerm extends IPersistenceDelegate<DeliveryTerm> {

}
