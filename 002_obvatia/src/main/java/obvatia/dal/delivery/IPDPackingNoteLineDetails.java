package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteLineDetails;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * All access to the database regarding the details of the packing note lines.
 */
public interface IPDPackingNoteLineDetails extends IPersistenceDelegate<PackingNoteLineDetails> {

	/**
	 * Sum of the quantities of the details of the packing note line.
	 */
	public int getQuantity(long packingNoteLineID) throws ServerArchipelException;
}
