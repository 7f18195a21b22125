package obvatia.dal.delivery;

import obvatia.bl.delivery.Truck;
import obvatia.bl.delivery.TruckReload;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * All access to the database regarding the quantities reloaded in the trucks.
 */
public interface IPDTruckReload extends IPersistenceDelegate<TruckReload> {

	/**
	 * Truck of the route control with its standard stock room location.
	 */
	public Truck getTruckStdLocationPerRouteControl(long routeControlID) throws ServerArchipelException;

	/**
	 * The rows of the route control with the given ID, returned as a list.
	 */
	public ArrayList getSelectedRouteControl(long routeControlID) throws ServerArchipelException;

	/**
	 * Quantity of the product size in the stock room (location) of the truck; -999 when unknown.
	 */
	public int getTruckQty(long stockRoomID, long productID, long sizeDefinitionID, boolean onlyVirtual, long customerID,
			long stockRoomLocationID) throws ServerArchipelException;

	/**
	 * Loads the reload row of the same truck, product and size into the object (ID -1 when none).
	 */
	public void loadByUniqueIndex(TruckReload truckReload) throws ServerArchipelException;
}
