/*
 * Declares lookups that return unique items as DTOs for shipment list lines of OR packs. Lookup
 * works either by a list of line ids or by one shipment list together with a transport unit
 * number.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.ShipmentListLineORPack;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.garment.DTOShipmentListLineORPack;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Data access for ShipmentListLineORPack, implemented by PDShipmentListLineORPack.
 */
public interface IPDShipmentListLineORPack extends IPersistenceDelegate<ShipmentListLineORPack> {

	public List<DTOShipmentListLineORPack> getUniqueItemsForShipmentListLinesOR(List<Long> shipmentListLineORIDs) throws ServerArchipelException;

	/**
	 * Unlike the list-based lookup above, this one is narrowed by transport unit number within one
	 * shipment list.
	 */
	public List<DTOShipmentListLineORPack> getUniqueItemsForShipmentListOR(long shipmentListORID, int transportUnitNumber) throws ServerArchipelException;
}
