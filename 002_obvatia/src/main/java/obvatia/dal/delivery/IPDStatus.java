/*
 * Persistence delegate for Status records. Besides the generic contract, it declares a load by
 * unique index, a nested lookup table, a criteria filter that returns ids, and a per-plant list of
 * StatusDTO.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ra.StatusDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public interface IPDStatus extends IPersistenceDelegate<Status> {
	/**
	 * Returns void, so loaded data can only reach the caller through the passed object.
	 */
	public void loadByUniqueIndex(PersistentObject status) throws ServerArchipelException;
	/**
	 * Two levels of String keys end in Long values.
	 */
	public Hashtable<String, Hashtable<String, Long>> getInnitialCollection() throws ServerArchipelException;
	public ArrayList<Long> getAllStatusesNotIncluded(SelectionCriteria theCriteria) throws ServerArchipelException;
	
	/**
	 * gets the statuses for current plant
	 * @param plant
	 * @return List of StatusDTO
	 * @throws ServerArchipelException
	 */
	public List<StatusDTO> retrieveStatusListForRA(Plant plant) throws ServerArchipelException;
}
