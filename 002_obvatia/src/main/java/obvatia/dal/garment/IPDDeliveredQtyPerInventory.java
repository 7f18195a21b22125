package obvatia.dal.garment;

import java.util.ArrayList;
import java.sql.Date;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for DeliveredQtyPerInventory; the methods report database failures as ServerArchipelException.
 */
public interface IPDDeliveredQtyPerInventory {

	/**
	 * The processed wearer inventories are passed as an untyped list.
	 */
	public void setLinesToInvoiced(long invoiceHeaderID, ArrayList processedWearerInventories, Date drivingDate) throws ServerArchipelException;
}
