/*
 * Declares the data access for ClientDeliveryNoteTax records, adding one note-wide delete to the
 * generic persistence operations.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientDeliveryNoteTax;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for ClientDeliveryNoteTax, implemented by PDClientDeliveryNoteTax.
 */
public interface IPDClientDeliveryNoteTax extends IPersistenceDelegate<ClientDeliveryNoteTax> {

	/**
	 * Takes only a delivery note ID, not a tax record ID.
	 */
	public void deleteAll(long clientDeliveryNoteID) throws ServerArchipelException;
}
