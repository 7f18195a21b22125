package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The quantities delivered per wearer inventory (table DELIVEREDQTYPERINVENTORY) that the invoice
 * run charges.
 */
@Repository
public class PDDeliveredQtyPerInventory implements IPDDeliveredQtyPerInventory
{
	/**
	 * Marks the delivered quantities of the wearer inventories given (ids or wearer inventories) up
	 * to the driving date as invoiced on the invoice.
	 */
	@Override
	public void setLinesToInvoiced(long invoiceHeaderID, ArrayList processedWearerInventories, Date drivingDate) throws ServerArchipelException
	{
		// No list, nothing to mark.
		if (processedWearerInventories == null)
			return;
		PreparedStatement stmt = null;
		try
		{
			// Only lines not yet on an invoice are marked, and only those with no delivery date or
			// one on or before the driving date. The same statement is run once for each wearer
			// inventory.
			stmt = Transaction.getConnection().prepareStatement("update DELIVEREDQTYPERINVENTORY set INVOICEHEADER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ? "
					+ "and INVOICEHEADER_ID is null and (DELIVERYDATE is null or DELIVERYDATE <= ?)");
			for (Object o : processedWearerInventories)
			{
				// Elements are ids (Numbers) or persistent objects. Any other element throws, and
				// the error goes to the handler.
				long id = o instanceof Number ? ((Number) o).longValue() : ((PersistentObject) o).getID();
				DbUtils.bind(stmt, invoiceHeaderID, new Timestamp(System.currentTimeMillis()), id, drivingDate);
				stmt.executeUpdate();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
