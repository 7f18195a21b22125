package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence delegate for unique item links.
 */
public interface IPDUniqueItemLink extends IPersistenceDelegate<UniqueItemLink> {

	/**
	 * Unlinks the unique items from their wearer inventory for an LCT transaction; returns the
	 * IDs of the wearer inventory lines the items were linked to.
	 */
	public ArrayList updateForLCTTransaction(ArrayList uniqueItemIDs) throws ServerArchipelException;
}
