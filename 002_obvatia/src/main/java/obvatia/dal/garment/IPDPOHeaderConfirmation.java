/*
 * Extends the generic delegate of POHeaderConfirmation with two operations at the purchase order
 * level: one takes the whole header, the other takes a purchase order ID and gives back one
 * confirmation.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.POHeaderConfirmation;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for POHeaderConfirmation; the methods report database failures as ServerArchipelException.
 */
public interface IPDPOHeaderConfirmation extends IPersistenceDelegate<POHeaderConfirmation> {

	/**
	 * Returns nothing, so a caller sees the confirmation only by reading it afterwards, for
	 * example through getConfirmationForPOH.
	 */
	public void createConfirmationForPO(PurchaseOrderHeader po) throws ServerArchipelException;

	public POHeaderConfirmation getConfirmationForPOH(long poID) throws ServerArchipelException;
}
