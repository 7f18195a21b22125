package obvatia.dal.garment;

import obvatia.bl.garment.SQWearer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence contract for SQWearer; the methods report database failures as ServerArchipelException.
 */
public interface IPDSQWearer extends IPersistenceDelegate<SQWearer> {

	/**
	 * Returns a raw ArrayList whose element type this signature does not fix, so callers cast each
	 * element.
	 */
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBuId, Date fromDateStartWeek, Date toDateEndWeek) throws ServerArchipelException;
}
