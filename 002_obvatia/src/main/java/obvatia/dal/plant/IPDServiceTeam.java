/*
 * A child-delegate contract (IPDPOChild) for ServiceTeam that adds two lookups, both failing with
 * ServerArchipelException.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the service teams of a plant.
 */
public interface IPDServiceTeam extends IPDPOChild<ServiceTeam> {

	/**
	 * Typed as PersistentObject, so callers must cast to use a specific type.
	 */
	PersistentObject getFirstTeamForPlant(long plantId) throws ServerArchipelException;

	ArrayList getAllServiceTeamsForCustomersBU(long customerID, long defaultBusinessUnitID) throws ServerArchipelException;
}
