package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Persistence contract for POLineConfirmation; the methods report database failures as ServerArchipelException.
 */
public interface IPDPOLineConfirmation {

	public void createConfirmationForPOL(PurchaseOrderLine pol) throws ServerArchipelException;

	/**
	 * This returns a single date for the purchase order as a whole, not one per line.
	 */
	public Date getPurchaseOrderLineConfirmationMaxDateForPO(long poID) throws ServerArchipelException;
}
