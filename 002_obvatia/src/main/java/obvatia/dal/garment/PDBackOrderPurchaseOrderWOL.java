package obvatia.dal.garment;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

/**
 * The purchase order lines ordered for the back orders of work order lines (table
 * BACKORDERPURCHASEORDERWOL, advanced purchasing).
 */
@Repository
public class PDBackOrderPurchaseOrderWOL implements IPDBackOrderPurchaseOrderWOL
{
	/** True when a purchase order line was ordered for a back order of the work order line. */
	@Override
	public boolean existsBackOrderPurchaseOrderWOLForWorkOrderLine(long workOrderLineID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// the purchase order rows hang on the executions of the back order
			stmt = Transaction.getConnection().prepareStatement("select count(*) from BACKORDERPURCHASEORDERWOL BOP "
					+ "join BACKORDEREXECUTIONWOL BOE on BOE.BACKORDEREXECUTIONWOL_ID = BOP.BACKORDEREXECUTIONWOL_ID "
					+ "join BACKORDERWOL BO on BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID where BO.WORKORDERLINE_ID = ?");
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			// count(*) always returns one row; the rs.next() check only guards the read.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// If handle returns, a failed query is reported as "no purchase order line".
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
