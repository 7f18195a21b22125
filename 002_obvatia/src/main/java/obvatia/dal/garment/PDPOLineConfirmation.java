package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

/**
 * The confirmations of purchase order lines under advanced purchasing (table POLINECONFIRMATION):
 * each records a quantity of a line the supplier confirmed and the date it was confirmed for.
 */
@Repository
public class PDPOLineConfirmation implements IPDPOLineConfirmation
{
	/**
	 * Records the line's confirmed quantity for its confirmed date (today when the line has none),
	 * confirmed now by the session's user.
	 */
	@Override
	public void createConfirmationForPOL(PurchaseOrderLine pol) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			long id;
			// The id is read from SEQ_POLINECONFIRMATION before the insert, because it is bound as
			// the first value.
			try (PreparedStatement seq = Transaction.getConnection().prepareStatement("select SEQ_POLINECONFIRMATION.nextval from DUAL");
					ResultSet rs = seq.executeQuery())
			{
				rs.next();
				id = rs.getLong(1);
			}
			long user = obvatia.bl.session.AppServer.getCurrentSysUserID();
			stmt = Transaction.getConnection().prepareStatement("insert into POLINECONFIRMATION (POLINECONFIRMATION_ID, PURCHASEORDERLINE_ID, QUANTITYCONFIRMED, "
					+ "CONFIRMATIONDATE, CONFIRMATIONUSER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)");
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Without a confirmed date on the line, the confirmation date is the same instant as
			// the row timestamp, kept as a date.
			DbUtils.bind(stmt, id, pol.getID(), pol.getQuantityConfirmed(), pol.getConfirmedDate() != null ? pol.getConfirmedDate() : new Date(now.getTime()), user, user, now);
			stmt.executeUpdate();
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

	/** Latest confirmation date of the lines of the order, null when no line was confirmed. */
	@Override
	public Date getPurchaseOrderLineConfirmationMaxDateForPO(long poID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select max(C.CONFIRMATIONDATE) from POLINECONFIRMATION C join PURCHASEORDERLINE POL "
					+ "on POL.PURCHASEORDERLINE_ID = C.PURCHASEORDERLINE_ID where POL.PURCHASEORDERHEADER_ID = ?");
			stmt.setLong(1, poID);
			rs = stmt.executeQuery();
			// An aggregate without group by returns one row. When no line of the order is
			// confirmed its value is SQL NULL, which getDate gives back as null.
			return rs.next() ? rs.getDate(1) : null;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
