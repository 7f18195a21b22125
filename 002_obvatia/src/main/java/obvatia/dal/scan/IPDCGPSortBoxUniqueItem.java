/*
 * Extends the child delegate for CGPSortBoxUniqueItem with lookups by unique item and sort box.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.CGPSortBoxUniqueItem;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDCGPSortBoxUniqueItem extends IPDPOChild<CGPSortBoxUniqueItem> 
{
	/**
	 * Returns an int rather than the item object.
	 */
	int getCGPSortBoxUniqueItemForUIAndSortBox(long uniqueItem_id, long sortBoxID) throws ServerArchipelException;
	/**
	 * Returns a raw ArrayList with an unstated element type.
	 */
	ArrayList getCGPSortBoxUniqueItemForSortBox(long sortBoxID) throws ServerArchipelException;
	void removeCGPSortBoxUniqueItem(long uniqueItemID, long nextBoxID) throws ServerArchipelException;

}
