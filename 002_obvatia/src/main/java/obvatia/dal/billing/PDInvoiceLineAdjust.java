/*
 * Reads and writes the one adjustment row of an invoice line in INVOICELINEADJUST, keyed by
 * INVOICELINE_ID alone. The constructor passes the insert, update and delete texts to PDPOChild
 * and sets LOAD and REMOVE_ALL. create and store bind statements handed to them, while load and
 * loadAll prepare SELECT on the transaction's connection themselves. The shared read helper fills
 * columns 2 to 7 after the caller has built the object from column 1, and both writes record the
 * given user and the current time.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the adjustment of an invoice line ordered on the route (table
 * INVOICELINEADJUST): from the start date (to the end date, if any) the quantity of the line is
 * adjusted for the reason code. The object's ID is the invoice line; a line has one adjustment.
 */
@Repository
public class PDInvoiceLineAdjust extends PDPOChild<InvoiceLineAdjust> implements IPDInvoiceLineAdjust
{
	/**
	 * One query serves load, loadAll and LOAD; its only placeholder is the invoice line, because
	 * that column is the whole key.
	 */
	private static final String SELECT = "select INVOICELINE_ID, STARTDATE, ENDDATE, QUANTITY, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP "
			+ "from INVOICELINEADJUST where INVOICELINE_ID = ?";

	public PDInvoiceLineAdjust()
	{
		super("insert into INVOICELINEADJUST (INVOICELINE_ID, STARTDATE, ENDDATE, QUANTITY, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (?, ?, ?, ?, ?, ?, ?)",
				"update INVOICELINEADJUST set STARTDATE = ?, ENDDATE = ?, QUANTITY = ?, REASONCODE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where INVOICELINE_ID = ?",
				"delete from INVOICELINEADJUST where INVOICELINE_ID = ?");
		LOAD = SELECT;
		// The bulk delete is the same statement as the single delete, since a line's rows are its
		// single adjustment.
		REMOVE_ALL = "delete from INVOICELINEADJUST where INVOICELINE_ID = ?";
	}

	/**
	 * Passes null instead of an ID when the adjustment has no reason code.
	 */
	private static Long reasonCodeID(InvoiceLineAdjust po)
	{
		return po.getReasonCode() != null ? Long.valueOf(po.getReasonCode().getID()) : null;
	}

	private static void read(ResultSet rs, InvoiceLineAdjust po) throws SQLException
	{
		po.setStartDate(rs.getDate(2));
		po.setEndDate(rs.getDate(3));
		po.setQuantity(rs.getDouble(4));
		// getLong returns 0 for a SQL NULL, so a missing reason code and any stored ID of 0 or
		// less both come back as null.
		long reasonCode = rs.getLong(5);
		po.setReasonCode(reasonCode > 0 ? new ReasonCode(reasonCode) : null);
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
	}

	/** The adjustment of the invoice line, as a list of at most one. */
	@Override
	public ArrayList<InvoiceLineAdjust> loadAll(long invoiceLineID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InvoiceLineAdjust> list = new ArrayList<InvoiceLineAdjust>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT);
			DbUtils.bind(stmt, invoiceLineID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				InvoiceLineAdjust po = new InvoiceLineAdjust(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public void load(InvoiceLineAdjust po) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT);
			DbUtils.bind(stmt, po.getID());
			rs = stmt.executeQuery();
			// An absent row is raised as an SQLException carrying NO_DATA_FOUND, so the handler
			// receives it like any other database error.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineAdjust po) throws Exception
	{
		// Ignores the statement it is given; load prepares and closes its own.
		load(po);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, InvoiceLineAdjust po, long sysUserID) throws Exception
	{
		// The parent invoice line is bound as INVOICELINE_ID and returned as the new object's ID;
		// no separate key is generated.
		DbUtils.bind(stmt, parentID, po.getStartDate(), po.getEndDate(), po.getQuantity(), reasonCodeID(po), sysUserID,
				new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return parentID;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, InvoiceLineAdjust po, long sysUserID) throws Exception
	{
		// Parameter order follows the update text: the six set values first, then the line for the
		// where clause.
		DbUtils.bind(stmt, po.getStartDate(), po.getEndDate(), po.getQuantity(), reasonCodeID(po), sysUserID,
				new Timestamp(System.currentTimeMillis()), parentID);
		// Zero rows updated means the line has no adjustment, reported as NO_DATA_FOUND rather
		// than inserting one.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		// An adjustment's own ID is its invoice line, so it doubles as the parent ID.
		return po.getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return "Adjustment of invoice line " + po.getID();
	}
}
