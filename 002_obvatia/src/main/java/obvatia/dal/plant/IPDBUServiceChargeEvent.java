package obvatia.dal.plant;

import obvatia.bl.plant.BUServiceChargeEvent;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the service charge event settings per business unit.
 */
public interface IPDBUServiceChargeEvent extends IPersistenceDelegate<BUServiceChargeEvent> {

	/**
	 * Returns the setting of the event for the business unit, or null when the unit has none.
	 */
	BUServiceChargeEvent getBUServiceCharge(long businessUnitID, long serviceChargeEventID) throws ServerArchipelException;

	/**
	 * Removes the setting of the event for the business unit.
	 */
	void deteleBUServiceChargeEvent(long businessUnitID, long serviceChargeEventID) throws ServerArchipelException;

	/**
	 * Stores each setting, creating the ones that are not stored yet.
	 */
	void saveOrUpdateBUServiceCharge(ArrayList<BUServiceChargeEvent> buServiceChargeEvents) throws ServerArchipelException;
}
