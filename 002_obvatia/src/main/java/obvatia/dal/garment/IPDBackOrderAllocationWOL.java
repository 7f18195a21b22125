/*
 * Declares the BackOrderAllocationWOL lookups and updates that go beyond the generic
 * IPersistenceDelegate operations for that type. Callers pass database ids as long values and get
 * back int quantities or sequence numbers, a long id, or lists of allocations. Every method
 * reports failure through ServerArchipelException rather than through a special return value.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderAllocationWOL;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Business model: BackOrderAllocationWOL
 */
public interface IPDBackOrderAllocationWOL extends IPersistenceDelegate<BackOrderAllocationWOL> {
    public int getQtyAllocatedForBackOrderWOL(long BackOrderWOLID, int runFlag) throws ServerArchipelException;

    public ArrayList<Long> getAllocatedQuantityForWOL(long woID, boolean Active) throws ServerArchipelException;

    public int getNextBOAllocationSequence(long backOrderWOLID) throws ServerArchipelException;

	public ArrayList<BackOrderAllocationWOL> getCollectionForBOE(SelectionCriteria selection) throws ServerArchipelException;

	/**
	 * Returns one long id for the given back-order, running-number-group and active combination,
	 * rather than a list.
	 */
	public long getBOAllocationWOLForExecutionSRGUnique(long backOrderWOLID, long runningNumberGroupID, boolean active) throws ServerArchipelException;

	/**
	 * Changes only the quantity of the allocation with the given id; no object is passed in.
	 */
	public void updateBOAllocationWOLQuantity(long backOrderAllocationWOLID, int quantity) throws ServerArchipelException;
	
	public void removeAllocationsForBackOrderExecutionWOL(long backOrderExecutionWOLID) throws ServerArchipelException;

    public ArrayList<BackOrderAllocationWOL> getBOAllocationWOLForSDOrder(long sdOrderID) throws ServerArchipelException;

    public ArrayList<BackOrderAllocationWOL> getBOAllocationWOLForSDOrderLine(long sdOrderLineID) throws ServerArchipelException;	
}
