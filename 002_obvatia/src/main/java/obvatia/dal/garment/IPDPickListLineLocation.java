/*
 * Adds two queries on a whole pick list, each keyed by a pick list ID, to the generic delegate of
 * PickListLineLocation.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ConfirmPickedItems;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for PickListLineLocation; the methods report database failures as ServerArchipelException.
 */
public interface IPDPickListLineLocation extends IPersistenceDelegate<PickListLineLocation> {

	/**
	 * Returns ConfirmPickedItems objects, not PickListLineLocation objects; the boolean onlyOpen
	 * is passed through to the query.
	 */
	public ArrayList<ConfirmPickedItems> getCollectionForConfirmPickedItems(long pickListID, boolean onlyOpen) throws ServerArchipelException;

	/**
	 * Gives one yes or no answer for the pick list as a whole, not per line.
	 */
	public boolean isPickListNonUnique(long pickListID) throws ServerArchipelException;
}
