/*
 * Adds a plant-scoped list, a delete for one plant and a lookup by plant and purge table to the
 * generic purge plant config delegate.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PurgePlantConfig;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the purge plant config records.
 */
public interface IPDPurgePlantConfig extends IPersistenceDelegate<PurgePlantConfig> {

	/**
	 * Answers an untyped ArrayList; its element type is set by the implementation.
	 */
	public ArrayList getAllPlantsForCopyPurgeConfiguration(long plantIdToBeExcluded) throws ServerArchipelException;

	public void deleteAllConfigurationsForPlant(long plantId) throws ServerArchipelException;

	/**
	 * Looks up one record by the pair of plant id and purge table id rather than by its own id.
	 */
	public PurgePlantConfig getUnique(long plantId, long purgeTableId) throws ServerArchipelException;

}
