package obvatia.dal.garment;

import obvatia.bl.garment.ShipmentListLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for ShipmentListLine; the methods report database failures as ServerArchipelException.
 */
public interface IPDShipmentListLine extends IPersistenceDelegate<ShipmentListLine> {

}
