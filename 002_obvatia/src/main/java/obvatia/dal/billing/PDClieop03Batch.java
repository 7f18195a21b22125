/*
 * Reads and writes the rows that record each Clieop03 collection batch: its file, sender, desired
 * processing date and the range of invoices it covered. create and store bind the same nineteen
 * value columns through bindValues, with the id first for an insert and last for an update.
 * loadInfo and getCollection read the rows back through read. getDBColumnByProperty resolves the
 * batch's property names to their columns.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.Clieop03Batch;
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
 * Persistence delegate for the batches of the automatic collection file in the Clieop03 format
 * (table CLIEOP03BATCH): which invoices (numbers, dates, business units) went into which file.
 */
@Repository
public class PDClieop03Batch extends PersistenceDelegate<Clieop03Batch> implements IPDClieop03Batch
{
	/** Columns in read order. */
	private static final String COLUMNS = " CLIEOP03BATCH_ID, BATCHNUMBER, BUSINESSUNIT_ID, CREATIONDATE, CREATIONTIMESTAMP, CREATIONUSER, CURRENCYCODE, DESIREDPROCESSDATE, FILENAME, INVOICEBUSINESSUNITS, MININVOICEDATE, MAXINVOICEDATE, MININVOICENUMBER, MAXINVOICENUMBER, PATHNAME, SENDERID, SEQUENCENUMBER, TESTCODE, SYSTEMUSER_ID, TIMESTAMP ";

	public PDClieop03Batch()
	{
		// Twenty markers: create binds the id at 1, and bindValues fills 2 to 20.
		CREATE = "insert into CLIEOP03BATCH (CLIEOP03BATCH_ID, BATCHNUMBER, BUSINESSUNIT_ID, CREATIONDATE, CREATIONTIMESTAMP, CREATIONUSER, CURRENCYCODE, DESIREDPROCESSDATE, FILENAME, INVOICEBUSINESSUNITS, MININVOICEDATE, MAXINVOICEDATE, MININVOICENUMBER, MAXINVOICENUMBER, PATHNAME, SENDERID, SEQUENCENUMBER, TESTCODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(20) + ")";
		// COLUMNS carries its own leading and trailing spaces, which keep 'select' and 'from'
		// apart from the column names.
		LOAD = "select" + COLUMNS + "from CLIEOP03BATCH where CLIEOP03BATCH_ID = ? ";
		// Nineteen set markers come from bindValues, then the id goes at 20.
		STORE = "update CLIEOP03BATCH set BATCHNUMBER = ?, BUSINESSUNIT_ID = ?, CREATIONDATE = ?, CREATIONTIMESTAMP = ?, CREATIONUSER = ?, CURRENCYCODE = ?, DESIREDPROCESSDATE = ?, FILENAME = ?, INVOICEBUSINESSUNITS = ?, MININVOICEDATE = ?, MAXINVOICEDATE = ?, MININVOICENUMBER = ?, MAXINVOICENUMBER = ?, PATHNAME = ?, SENDERID = ?, SEQUENCENUMBER = ?, TESTCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIEOP03BATCH_ID = ? ";
		REMOVE = "delete from CLIEOP03BATCH where CLIEOP03BATCH_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, Clieop03Batch po, long sysUserID) throws Exception
	{
		// The id comes from the table's next id. It is set on the batch only after the insert has
		// run, so a failed insert leaves the object's id unchanged.
		long id = getTableNextID(Transaction.getConnection(), "CLIEOP03BATCH");
		stmt.setLong(1, id);
		bindValues(stmt, po, sysUserID, 2);
		stmt.execute();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Clieop03Batch po, long sysUserID) throws Exception
	{
		// bindValues fills 1 to 19 and returns 20, the marker of the where clause.
		int col = bindValues(stmt, po, sysUserID, 1);
		stmt.setLong(col, po.getID());
		// Zero rows updated means the id is not in the table.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id, then the audit pair, from the given index; returns the next free index. */
	private int bindValues(PreparedStatement stmt, Clieop03Batch po, long sysUserID, int col) throws SQLException
	{
		// This order must match both CREATE after the id and STORE before it.
		stmt.setString(col++, po.getBatchNumber());
		stmt.setLong(col++, po.getBusinessUnitID());
		stmt.setDate(col++, po.getCreationDate());
		stmt.setTimestamp(col++, po.getCreationTimeStamp());
		stmt.setLong(col++, po.getCreationUser());
		stmt.setString(col++, po.getCurrencyCode());
		stmt.setDate(col++, po.getDesiredProcessDate());
		stmt.setString(col++, po.getFileName());
		stmt.setString(col++, po.getInvoiceBusinessUnits());
		stmt.setDate(col++, po.getMinInvoiceDate());
		stmt.setDate(col++, po.getMaxInvoiceDate());
		stmt.setLong(col++, po.getMinInvoiceNumber());
		stmt.setLong(col++, po.getMaxInvoiceNumber());
		stmt.setString(col++, po.getPathName());
		stmt.setString(col++, po.getSenderID());
		stmt.setInt(col++, po.getSequenceNumber());
		stmt.setString(col++, po.getTestCode());
		// The audit user and the current time are written on every create and store; the object's
		// own values are not used.
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Clieop03Batch po) throws Exception
	{
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// When no row matches the id, it becomes an SQLException with the NO_DATA_FOUND code.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Reads the COLUMNS after the id. */
	private static void read(ResultSet rs, Clieop03Batch po) throws SQLException
	{
		// Column 1 is the id, which the caller has already put into the object, so reading starts
		// at 2 and ends with the audit pair at 19 and 20.
		int col = 2;
		po.setBatchNumber(rs.getString(col++));
		// getLong and getInt return NULL numbers as 0.
		po.setBusinessUnitID(rs.getLong(col++));
		po.setCreationDate(rs.getDate(col++));
		po.setCreationTimeStamp(rs.getTimestamp(col++));
		po.setCreationUser(rs.getLong(col++));
		po.setCurrencyCode(rs.getString(col++));
		po.setDesiredProcessDate(rs.getDate(col++));
		po.setFileName(rs.getString(col++));
		po.setInvoiceBusinessUnits(rs.getString(col++));
		po.setMinInvoiceDate(rs.getDate(col++));
		po.setMaxInvoiceDate(rs.getDate(col++));
		po.setMinInvoiceNumber(rs.getLong(col++));
		po.setMaxInvoiceNumber(rs.getLong(col++));
		po.setPathName(rs.getString(col++));
		po.setSenderID(rs.getString(col++));
		po.setSequenceNumber(rs.getInt(col++));
		po.setTestCode(rs.getString(col++));
		po.setSystemUserID(rs.getLong(col++));
		po.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public ArrayList<Clieop03Batch> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String sqlWhere = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Clieop03Batch> list = new ArrayList<Clieop03Batch>();
		try
		{
			// Batches come in creation order, with the id breaking ties.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from CLIEOP03BATCH where 0=0 "
					+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by CREATIONTIMESTAMP, CLIEOP03BATCH_ID");
			// Bind variables exist only when getSQLWhere produced a clause.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The id is taken from column 1 here, since read skips it.
				Clieop03Batch po = new Clieop03Batch(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		}
		catch (Exception e)
		{
			// If the handler returns, the batches read so far are returned.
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
		// Names must match exactly, including case. The id and audit columns have no property and
		// throw like any unknown name.
		if ("batchNumber".equals(property))
			return "BATCHNUMBER";
		if ("businessUnitID".equals(property))
			return "BUSINESSUNIT_ID";
		if ("creationDate".equals(property))
			return "CREATIONDATE";
		if ("creationTimeStamp".equals(property))
			return "CREATIONTIMESTAMP";
		if ("creationUser".equals(property))
			return "CREATIONUSER";
		if ("currencyCode".equals(property))
			return "CURRENCYCODE";
		if ("desiredProcessDate".equals(property))
			return "DESIREDPROCESSDATE";
		if ("fileName".equals(property))
			return "FILENAME";
		if ("invoiceBusinessUnits".equals(property))
			return "INVOICEBUSINESSUNITS";
		if ("minInvoiceDate".equals(property))
			return "MININVOICEDATE";
		if ("maxInvoiceDate".equals(property))
			return "MAXINVOICEDATE";
		if ("minInvoiceNumber".equals(property))
			return "MININVOICENUMBER";
		if ("maxInvoiceNumber".equals(property))
			return "MAXINVOICENUMBER";
		if ("pathName".equals(property))
			return "PATHNAME";
		if ("senderID".equals(property))
			return "SENDERID";
		if ("sequenceNumber".equals(property))
			return "SEQUENCENUMBER";
		if ("testCode".equals(property))
			return "TESTCODE";
		throw new IllegalArgumentException("Wrong column property name : " + property);
	}
}
