/*
 * Extends the CGPSortBox persistence delegate with box-number queries, volume updates, removal and
 * packing lookups; box numbers are ints and volumes are floats in liters.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.CGPSortBox;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDCGPSortBox extends IPersistenceDelegate<CGPSortBox> 
{
	/**
	 * The bag volume is in liters and the result is an int box number.
	 */
	int getMinBoxNumberWhereThisFits(long customerID, String bagTypeDesc, float bagVolumeLiters) throws ServerArchipelException;
	int getMaxBoxNumber() throws ServerArchipelException;
	int getBoxNumberWithFewestExtraBags(long customerID, String bagTypeDesc) throws ServerArchipelException;
	void updateVolume(float volumeLiters, int boxNumber) throws ServerArchipelException;
	void removeIfEmpty(long cGPSortBox_id) throws ServerArchipelException;
	/**
	 * Returns a raw ArrayList with an unstated element type.
	 */
	ArrayList getSortBoxesForPackingScreen() throws ServerArchipelException;
	boolean isCustomerLastBoxToPack(long customerID, long cgpsortbox_id) throws ServerArchipelException;
	CGPSortBox getSortBoxForUniqueItem(long uniqueItemID) throws ServerArchipelException;
	/**
	 * Checks by client id only.
	 */
	boolean existsCGPSortBox(long clientID) throws ServerArchipelException;
}
