package obvatia.dal.delivery;

import obvatia.bl.delivery.PickedUpContainers;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * All access to the database regarding the containers picked up at the customers.
 */
public interface IPDPickedUpContainers extends IPersistenceDelegate<PickedUpContainers> {

	/**
	 * Adds the quantity to the picked up containers row, creating it when it does not exist.
	 */
	public void updatePickedUpContainersQuantity(PickedUpContainers pickedUpContainers, int quantity) throws ServerArchipelException;
}
