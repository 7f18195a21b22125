/*
 * Supports receiving an OR shipment list. It lists the lines still to receive, checks whether a
 * unique item is on the list or the list is fully received, and closes the list. Every call is
 * keyed by the list ID.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ShipmentListOR;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.garment.DTOShipmentListLineOR;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Persistence contract for ShipmentListOR; the methods report database failures as ServerArchipelException.
 */
public interface IPDShipmentListOR extends IPersistenceDelegate<ShipmentListOR> {

	/**
	 * Closes the list identified by the ID, and returns nothing.
	 */
	public void closeShipmentListOR(long shipmentListORId) throws ServerArchipelException;

	/**
	 * Returns typed DTO lines rather than ShipmentListOR objects.
	 */
	public List<DTOShipmentListLineOR> getShipmentListLinesToReceive(long shipmentListORId) throws ServerArchipelException;

	/**
	 * Answers for the whole list, unlike the per-item check below.
	 */
	public boolean isListCompletelyReceived(long shipmentListORId) throws ServerArchipelException;

	/**
	 * Checks a single unique item against the list.
	 */
	public boolean isUniqueItemOnShipmentList(long uniqueItemID, long shipmentListORId) throws ServerArchipelException;
}
