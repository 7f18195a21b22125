package obvatia.dal.scan;

import obvatia.bl.scan.UniqueBundleItemLink;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for the links between unique bundles and the items in them.
 */
public interface IPDUniqueBundleItemLink extends IPersistenceDelegate<UniqueBundleItemLink> {

	/**
	 * Records on the unique item the bundle it was put in.
	 */
	public void updateUniqueItem(long uniqueItemID, long uniqueBundleID) throws ServerArchipelException;
}
