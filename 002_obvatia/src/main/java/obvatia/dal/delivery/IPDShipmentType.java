/*
 * Persistence delegate for ShipmentType that adds nothing to the generic contract.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.ShipmentType;
import obvatia.dal.IPersistenceDelegate;

public interface IPDShipmentType extends IPersistenceDelegate<ShipmentType> {

}
