package obvatia.dal.garment;

import obvatia.bl.garment.ShipmentList;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Clob;

/**
 * Persistence contract for ShipmentList; the methods report database failures as ServerArchipelException.
 */
public interface IPDShipmentList extends IPersistenceDelegate<ShipmentList> {

	/**
	 * The result is a JDBC Clob, which is generally valid only within the transaction that
	 * produced it, so read it before that ends.
	 */
	public Clob generateCustomsFile(long shipmentListId) throws ServerArchipelException;

	public boolean isWorkOrderOnSL(long shipmentListId, long woID) throws ServerArchipelException;
}
