/*
 * Declares BackOrderWOL persistence calls beyond the generic IPersistenceDelegate set. They are
 * keyed either by a work order line id or by the back-order record's own id.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderWOL;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Business model: BackOrderWOL
 */
public interface IPDBackOrderWOL extends IPersistenceDelegate<BackOrderWOL> {
	/**
	 * Returns one BackOrderWOL per work order line, where IPDBackOrderWOLE returns a list per
	 * line.
	 */
	public BackOrderWOL getBackOrderWOL(long workOrderLineID) throws ServerArchipelException;
	public boolean isBOWOLLinkedToPurchaseRequisition(long backOrderWOLID) throws ServerArchipelException;

	/**
	 * Needs both the work order line id and the issue SD order line id.
	 */
	public int getBOWOLReplenishmentQTY(long woLineID, long issueSDOLineID) throws ServerArchipelException;
	
	public void deleteBackOrderWOLForWOL(long wolID) throws ServerArchipelException;
	public void updateBOWOLQuantity(long boWOLID, int quantity) throws ServerArchipelException;

	public void updateBOWOLQuantityFilled(long boWOLID, int quantityFilled) throws ServerArchipelException;
}
