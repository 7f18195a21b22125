package obvatia.dal.plant;

import obvatia.bl.plant.DistrictPlant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the districts of a plant.
 */
public interface IPDDistrictPlant extends IPersistenceDelegate<DistrictPlant> {

	/**
	 * True when a route of the plant uses the district.
	 */
	boolean checkExistRoute(long districtID, long plantID) throws ServerArchipelException;

	/**
	 * Returns the districts of the plant of the business unit.
	 */
	ArrayList getDistrictPlantsForBU(long businessUnitID) throws ServerArchipelException;

	/**
	 * Removes the district of the plant.
	 */
	void removeDistrictPlant(long districtID, long plantID) throws ServerArchipelException;
}
