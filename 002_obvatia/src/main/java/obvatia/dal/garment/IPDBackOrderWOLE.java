/*
 * Declares BackOrderWOLE persistence calls beyond IPersistenceDelegate. They are reached through a
 * work order line exchange id, a work order line id, or the record's own id.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderWOLE;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Business model: BackOrderWOLE
 */
public interface IPDBackOrderWOLE extends IPersistenceDelegate<BackOrderWOLE> {
	public BackOrderWOLE getBackOrderWOLE(long workOrderLineExchangeID) throws ServerArchipelException;
	public boolean isBOWOLELinkedToPurchaseRequisition(long backOrderWOLEID) throws ServerArchipelException;

	/**
	 * Returns a list for one work order line, while getBackOrderWOLE returns a single record for
	 * one exchange id.
	 */
	public ArrayList<BackOrderWOLE> getBackOrderWOLEForWOL(long wolID) throws ServerArchipelException;

	public void deleteBackOrderWOLEmblemForWOLE(long wolID) throws ServerArchipelException;	
}
