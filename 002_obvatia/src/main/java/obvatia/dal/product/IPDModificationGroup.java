/*
 * Persistence delegate contract for ModificationGroup. It adds and removes ModificationsPerGroup
 * entries in bulk for one group id, and offers a DTO listing.
 */
package obvatia.dal.product;

import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.ModificationsPerGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ra.ModificationGroupDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

public interface IPDModificationGroup  extends IPersistenceDelegate<ModificationGroup>{
	/**
	 * The add and remove methods take the same arguments: a group id and a typed list of entries.
	 */
	void addAllModifications(long groupId, ArrayList<ModificationsPerGroup> modifications) throws ServerArchipelException;
	void removeAllModifications(long groupId, ArrayList<ModificationsPerGroup> modifications) throws ServerArchipelException;
	
	List<ModificationGroupDTO> getAllModificationGroupsForRA()throws ServerArchipelException;
}
