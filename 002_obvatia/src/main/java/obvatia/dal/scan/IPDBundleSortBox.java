package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItem;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for the bundle sort boxes the pool items are sorted into before they are
 * bundled.
 */
public interface IPDBundleSortBox {

	/**
	 * Removes the ragged item from the bundle sort box it was sorted into.
	 */
	public void deleteBundleSortBoxContentForRag(long uniqueItemID) throws ServerArchipelException;

	/**
	 * Puts the scanned item into the bundle sort box (0: the box of its product and size) and
	 * returns the ID of the box used.
	 */
	public long getBundleSortBoxForScan(UniqueItem uniqueItem, long bundleSortBoxID) throws ServerArchipelException;

	/**
	 * Removes the bundle sort box with its contents.
	 */
	public void remove(long bundleSortBoxID) throws ServerArchipelException;
}
