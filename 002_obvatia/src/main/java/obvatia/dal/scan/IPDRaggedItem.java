/*
 * Declares the persistence-delegate contract for RaggedItem on top of IPersistenceDelegate. It
 * adds lookups that start from a secondary ID string, a ragged item ID, a unique item ID or a
 * fabric charge ID. Every method reports failure through the checked ServerArchipelException, so
 * callers must catch it or pass it on.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.RaggedItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDRaggedItem extends IPersistenceDelegate<RaggedItem> {

	/**
	 * Gets uniqueItemID for a ragged item with secondaryID
	 * 
	 * @param secondaryID
	 * @return
	 * @throws ServerArchipelException
	 */
	public long getUniqueItemID(String secondaryID) throws ServerArchipelException;

	/**
	 * Unlike getUniqueItemID, this lookup takes a business unit ID along with the secondary ID. It
	 * returns the general PersistentObject type, so callers cast it before using ragged-item
	 * members.
	 */
	public PersistentObject getRaggedItem(String secondaryID, long businessUnitID) throws ServerArchipelException;

	public boolean isCurrentBusinessUnitForRaggedItem(String secondaryID) throws ServerArchipelException;

	public long getFinishingMethodForRagged(long raggedItemID) throws ServerArchipelException;

	public ArrayList<RaggedItem> getRaggedItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException;
	
	public boolean isRaggedItem(long uniqueItemID) throws ServerArchipelException;

	public void loadRaggedItemMinInfo(RaggedItem raggedItem) throws ServerArchipelException;

	public long getRaggedItemIDbySecondaryIDIfExists(String secondaryID) throws ServerArchipelException; 

	public long getProduct(long raggedItemID) throws ServerArchipelException; 

	public long getSizeDefinition(long raggedItemID) throws ServerArchipelException;
	
}
