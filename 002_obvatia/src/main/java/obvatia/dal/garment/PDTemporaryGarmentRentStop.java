package obvatia.dal.garment;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

/**
 * The periods in which a customer's garment rent is stopped (table TEMPORARYGARMENTRENTSTOP:
 * start and end date per customer; an open end lasts until further notice).
 */
@Repository
public class PDTemporaryGarmentRentStop implements IPDTemporaryGarmentRentStop
{
	/** True when the date falls in one of the customer's rent stop periods. */
	@Override
	public boolean isDateInStopPeriod(long customerID, Date date) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Both ends are inclusive, and a null ENDDATE counts as open, so a stop that began on
			// or before the date and has no end always matches.
			stmt = Transaction.getConnection().prepareStatement("select count(*) from TEMPORARYGARMENTRENTSTOP where CUSTOMER_ID = ? and STARTDATE <= ? "
					+ "and (ENDDATE is null or ENDDATE >= ?)");
			DbUtils.bind(stmt, customerID, date, date);
			rs = stmt.executeQuery();
			// count(*) always yields one row; the rs.next() check only covers an empty result set.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (Exception e)
		{
			// When the handler returns, the caller gets false, the same answer as "not in a stop
			// period".
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
