package obvatia.dal.scan;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Usage-service transactions of unique items (table WEBSERVICETRANSACTION): each add, update or
 * delete of an item is queued for the usage web service; the scan that caused it is linked here.
 */
@Repository
public class PDWebServiceTransaction implements IPDWebServiceTransaction {

	/**
	 * Links the scan to the transaction; nothing is done for a transaction ID of 0 or less (no
	 * transaction was queued).
	 */
	@Override
	public void updateScanID(long webServiceTransactionID, long scanID) throws ServerArchipelException {
		if (webServiceTransactionID <= 0) {
			return;
		}
		try {
			// A scan ID of 0 or less binds null, which clears any link already there.
			UniqueItemPDHelper.exec("update WEBSERVICETRANSACTION set SCAN_ID = ? where WEBSERVICETRANSACTION_ID = ?", scanID > 0 ? Long.valueOf(scanID) : null,
					webServiceTransactionID);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}
}
