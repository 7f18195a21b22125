/*
 * Declares the BackOrderAllocationWOLE persistence calls on top of IPersistenceDelegate. They
 * match IPDBackOrderAllocationWOL one for one, except that there is no counterpart to
 * getAllocatedQuantityForWOL. Failures surface as ServerArchipelException.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderAllocationWOLE;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Business model: BackOrderAllocationWOLE
 */
public interface IPDBackOrderAllocationWOLE extends IPersistenceDelegate<BackOrderAllocationWOLE> {
    public int getQtyAllocatedForBackOrderWOLE(long BackOrderWOLEID, int runFlag) throws ServerArchipelException;

    public int getNextBOAllocationSequence(long backOrderWOLEID) throws ServerArchipelException;

	public ArrayList<BackOrderAllocationWOLE> getCollectionForBOEE(SelectionCriteria selection) throws ServerArchipelException;

	/**
	 * Unlike the WOL counterpart, which is keyed by a back-order id, this lookup is keyed by an
	 * execution id together with the running-number group and the active flag.
	 */
	public long getBOAllocationWOLEForExecutionSRGUnique(long backOrderExecutionWOLEID, long runningNumberGroupID, boolean active) throws ServerArchipelException;

	public void updateBOAllocationWOLEQuantity(long backOrderAllocationWOLEID, int quantity) throws ServerArchipelException;

	public void removeAllocationsForBackOrderExecutionWOLE(long backOrderExecutionWOLEID) throws ServerArchipelException;

    public ArrayList<BackOrderAllocationWOLE> getBOAllocationWOLEForSDOrder(long sdOrderID) throws ServerArchipelException;

    public ArrayList<BackOrderAllocationWOLE> getBOAllocationWOLEForSDOrderLine(long sdOrderLineID) throws ServerArchipelException;
}
