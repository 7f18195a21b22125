package obvatia.dal.scan;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The rag reasons allowed per customer (table CUSTOMERRAGREASON: CUSTOMER_ID, RAGREASON_ID). A customer
 * without rows may use every code.
 */
@Repository
public class PDCustomerRagReason implements IPDCustomerRagReason {

	/**
	 * Whether the customer has the code among its allowed ones; with an ID of -1, whether the
	 * customer has any allowed code at all.
	 */
	@Override
	public boolean isCustomerRagReasonForCustomer(long customerID, long ragReasonID) throws ServerArchipelException {
		try {
			// The code ID is bound twice, once for the -1 test and once for the match. The 0 is
			// the result when no row comes back, so the answer is then false.
			return UniqueItemPDHelper.firstLong("select count(*) from CUSTOMERRAGREASON where CUSTOMER_ID = ? and (? = -1 or RAGREASON_ID = ?)", 0, customerID, ragReasonID, ragReasonID) > 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// After the handler returns, a failed query is answered as if the customer had no
			// matching code.
			return false;
		}
	}
}
