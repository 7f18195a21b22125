/*
 * Records the invoice and line number each invoice line was reported with, in INVOICELINETAXEXPORT
 * keyed by INVOICELINE_ID. The constructor sets the CREATE, LOAD, STORE and REMOVE texts. create,
 * store and loadInfo only bind and run a statement handed to them. getCollection and
 * existsInvoiceLineTaxExport prepare and close their own statements on the transaction's
 * connection. Every read goes through read, which depends on the column order of COLUMNS.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineTaxExport;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the invoice lines reported to the tax authority (table
 * INVOICELINETAXEXPORT): the object's ID is the invoice line, stored with the invoice it was
 * reported on and the line number it was reported with, once.
 */
@Repository
public class PDInvoiceLineTaxExport extends PersistenceDelegate<InvoiceLineTaxExport> implements IPDInvoiceLineTaxExport
{
	/**
	 * The leading and trailing spaces let the list sit between "select" and "from" directly; the
	 * order fixes the indexes read uses.
	 */
	private static final String COLUMNS = " INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, SYSTEMUSER_ID, TIMESTAMP ";

	public PDInvoiceLineTaxExport()
	{
		CREATE = "insert into INVOICELINETAXEXPORT (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		LOAD = "select" + COLUMNS + "from INVOICELINETAXEXPORT where INVOICELINE_ID = ? ";
		STORE = "update INVOICELINETAXEXPORT set INVOICEHEADER_ID = ?, LINENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID = ? ";
		REMOVE = "delete from INVOICELINETAXEXPORT where INVOICELINE_ID = ? ";
	}

	/** Stores the line under its own invoice line id. */
	@Override
	public long create(PreparedStatement stmt, InvoiceLineTaxExport po, long sysUserID) throws Exception
	{
		// Bound in CREATE's column order; the object's existing ID becomes both the key and the
		// return value.
		DbUtils.bind(stmt, po.getID(), po.getInvoiceHeaderID(), po.getLineNumber(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineTaxExport po, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, po.getInvoiceHeaderID(), po.getLineNumber(), sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// Zero rows updated means the line has no export row, which surfaces as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineTaxExport po) throws Exception
	{
		// One parameter, the line ID, matching LOAD's single placeholder; the caller owns the
		// statement, so only the result set is closed here.
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, InvoiceLineTaxExport po) throws SQLException
	{
		// wasNull tells a NULL header apart from a stored 0, which getLong alone reports the same
		// way; a NULL LINENUMBER still reads as 0.
		long header = rs.getLong(2);
		po.setInvoiceHeaderID(rs.wasNull() ? null : Long.valueOf(header));
		po.setLineNumber(rs.getInt(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public ArrayList<InvoiceLineTaxExport> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String sqlWhere = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InvoiceLineTaxExport> list = new ArrayList<InvoiceLineTaxExport>();
		try
		{
			// The 0=0 condition lets criteria be appended after " and " whether or not any exist;
			// rows come grouped by invoice, in line number order.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from INVOICELINETAXEXPORT where 0=0 "
					+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by INVOICEHEADER_ID, LINENUMBER");
			// Variables are bound only when a where fragment was built, so empty criteria run with
			// no parameters.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				InvoiceLineTaxExport po = new InvoiceLineTaxExport(rs.getLong(1));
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
	public String getDBColumnByProperty(String property)
	{
		// Only these two properties can appear in selection criteria; any other name throws
		// IllegalArgumentException.
		if ("invoiceHeaderID".equals(property))
			return "INVOICEHEADER_ID";
		if ("lineNumber".equals(property))
			return "LINENUMBER";
		throw new IllegalArgumentException("Wrong column property name : " + property);
	}

	/** True when the invoice line was reported already. */
	@Override
	public boolean existsInvoiceLineTaxExport(long invoiceLineID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select count(*) from INVOICELINETAXEXPORT where INVOICELINE_ID = ?");
			DbUtils.bind(stmt, invoiceLineID);
			rs = stmt.executeQuery();
			// count(*) yields one row even with no match, so any count above 0 means the line is
			// already reported.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// If the handler returns instead of throwing, a failed check answers false.
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
