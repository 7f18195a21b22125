/*
 * Maps rows of WEARERINVENTORYCREDIT to WearerInventoryCredit objects holding quantity, amount,
 * optional cost center and return date. The constructor builds the CRUD statements from COLUMNS,
 * and bind and fill share that column order by index. The statements here never write
 * WEARERINVENTORY_ID or INVOICEHEADER_ID, but queries read them.
 * getNotCreditedWearerInventoryCredits walks from credits through inventory and employment to the
 * customer's wearers, keeping only rows with no invoice header. It then reloads each credit by ID
 * through selectBound.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.WearerInventoryCredit;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the credits of returned wearer inventory (table WEARERINVENTORYCREDIT):
 * quantity and amount to credit, the cost center charged and the return date; the invoice that
 * credited it is set on the row.
 */
@Repository
public class PDWearerInventoryCredit extends PersistenceDelegate<WearerInventoryCredit> implements IPDWearerInventoryCredit
{
	/**
	 * WEARERINVENTORY_ID and INVOICEHEADER_ID are not in this list, so create and store leave
	 * those columns as they are.
	 */
	private static final String COLUMNS = "QUANTITY, AMOUNT, COSTCENTER_ID, RETURNDATE";

	private static final String SELECT = "select WIC.WEARERINVENTORYCREDIT_ID, WIC." + COLUMNS.replace(", ", ", WIC.") + ", WIC.SYSTEMUSER_ID, WIC.TIMESTAMP from WEARERINVENTORYCREDIT WIC ";

	public PDWearerInventoryCredit()
	{
		// Seven placeholders: the ID at 1, then the four columns, user and timestamp written by
		// bind from 2 to 7.
		CREATE = "insert into WEARERINVENTORYCREDIT (WEARERINVENTORYCREDIT_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update WEARERINVENTORYCREDIT set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORYCREDIT_ID = ?";
		LOAD = SELECT + "where WIC.WEARERINVENTORYCREDIT_ID = ?";
		REMOVE = "delete from WEARERINVENTORYCREDIT where WEARERINVENTORYCREDIT_ID = ?";
		TABLENAME = "WEARERINVENTORYCREDIT";
		TABLENAME_ID = "WEARERINVENTORYCREDIT_ID";
	}

	/**
	 * Returns the next index: from 1 it writes 1 to 6 and returns 7, where store binds the ID.
	 */
	private int bind(PreparedStatement stmt, int i, WearerInventoryCredit o, long sysUserID) throws SQLException
	{
		stmt.setInt(i++, o.getQuantity());
		stmt.setDouble(i++, o.getAmount());
		// A missing cost center, or one whose ID is 0 or negative, is written as SQL NULL.
		if (o.getCostCenter() == null || o.getCostCenter().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getCostCenter().getID());
		stmt.setDate(i++, o.getReturnDate());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static void fill(ResultSet rs, WearerInventoryCredit o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		o.setQuantity(rs.getInt(i++));
		o.setAmount(rs.getDouble(i++));
		id = rs.getLong(i++);
		// wasNull tells a NULL cost center from ID 0, because getLong returns 0 for both.
		o.setCostCenter(rs.wasNull() ? null : new CostCenter(id));
		// getDate returns null for a NULL return date, while a NULL quantity or amount reads as 0.
		o.setReturnDate(rs.getDate(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, WearerInventoryCredit o, long sysUserID) throws Exception
	{
		// The ID is set on the object only after the insert runs, so a failed insert leaves it
		// unchanged.
		long id = getTableNextID(Transaction.getConnection(), "WEARERINVENTORYCREDIT");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WearerInventoryCredit o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// Updating no row means the ID is gone, reported with the NO_DATA_FOUND vendor code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerInventoryCredit o) throws Exception
	{
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, o);
		}
		finally
		{
			// The caller owns the statement, so only the result set is closed here.
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return select(sc);
	}

	/** Rows matching the criteria. */
	private ArrayList<WearerInventoryCredit> select(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<WearerInventoryCredit> list = new ArrayList<WearerInventoryCredit>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// "where 0 = 0" lets an optional criteria condition follow with " and ". With none,
			// every credit is listed in ID order.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by WIC.WEARERINVENTORYCREDIT_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WearerInventoryCredit o = new WearerInventoryCredit();
				fill(rs, o);
				list.add(o);
			}
		}
		catch (Exception e)
		{
			// If handle returns instead of throwing, the credits read so far are returned.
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
		switch (property)
		{
			// Each filter accepts both the property name and the column name. WEARERINVENTORY_ID
			// can be filtered on even though it is not in the select list.
			case "returnDate":
			case "RETURNDATE":
				return "WIC.RETURNDATE";
			case "wearerInventory":
			case "WEARERINVENTORY_ID":
				return "WIC.WEARERINVENTORY_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * The customer's credits of returned wearer inventory not yet credited on an invoice: per
	 * credit a list of the wearer's number (Long) and the credit.
	 */
	@Override
	public ArrayList getNotCreditedWearerInventoryCredits(long customerID) throws ServerArchipelException
	{
		ArrayList<ArrayList<Object>> list = new ArrayList<ArrayList<Object>>();
		// One row per uncredited credit of the customer's wearers, sorted by wearer number and
		// then credit ID. Each credit is then reloaded on its own, so N credits cost N+1 queries.
		for (Object[] r : rows("select W.WEARERNUMBER, WIC.WEARERINVENTORYCREDIT_ID from WEARERINVENTORYCREDIT WIC join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = WIC.WEARERINVENTORY_ID "
				+ "join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID join WEARER W on W.WEARER_ID = WE.WEARER_ID where W.CUSTOMER_ID = ? "
				+ "and WIC.INVOICEHEADER_ID is null order by W.WEARERNUMBER, WIC.WEARERINVENTORYCREDIT_ID", customerID))
		{
			ArrayList<WearerInventoryCredit> l = selectBound("WIC.WEARERINVENTORYCREDIT_ID = ?", r[1]);
			// A credit deleted between the two queries is skipped. A null wearer number is stored
			// as 0L. Copying into an ArrayList keeps each inner pair resizable, as an
			// Arrays.asList view is not.
			if (!l.isEmpty())
				list.add(new ArrayList<Object>(java.util.Arrays.asList(Long.valueOf(r[0] == null ? 0 : ((Number) r[0]).longValue()), l.get(0))));
		}
		return list;
	}


	/**
	 * Returns the first column of the first row as a long, or 0 when there is no row or the value
	 * is null.
	 */
	private long number(String sql, Object... params) throws ServerArchipelException
	{
		java.util.List<Object[]> r = rows(sql, params);
		return r.isEmpty() || r.get(0)[0] == null ? 0 : ((Number) r.get(0)[0]).longValue();
	}

	/**
	 * Returns the rows changed, or 0 when handle returns after a failure.
	 */
	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			return stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** The rows of the condition (SELECT layout) with its values bound. */
	private ArrayList<WearerInventoryCredit> selectBound(String condition, Object... params) throws ServerArchipelException
	{
		ArrayList<WearerInventoryCredit> list = new ArrayList<WearerInventoryCredit>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The condition is appended verbatim after "where", and the parameters bind in the
			// order given.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + condition);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WearerInventoryCredit o = new WearerInventoryCredit();
				fill(rs, o);
				list.add(o);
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
}
