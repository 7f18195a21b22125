package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for BackOrderPurchaseOrderWOL; the methods report database failures as ServerArchipelException.
 */
public interface IPDBackOrderPurchaseOrderWOL {

	/**
	 * Only the presence of a link is reported, not how many there are.
	 */
	public boolean existsBackOrderPurchaseOrderWOLForWorkOrderLine(long workorderLineID) throws ServerArchipelException;
}
