package obvatia.dal.plant;

import obvatia.bl.plant.ServiceChargeEvent;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.plant.DTOServiceChargeEvent;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of service charge events and their settings per business unit.
 */
public interface IPDServiceChargeEvent extends IPersistenceDelegate<ServiceChargeEvent> {

	/**
	 * The service charge events with their settings for the given business unit, as DTOs.
	 */
	ArrayList<DTOServiceChargeEvent> getServiceChargeEventsForBU(long businessUnitID) throws ServerArchipelException;
}
