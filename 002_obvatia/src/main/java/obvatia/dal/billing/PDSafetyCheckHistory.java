/*
 * Stores and reads the history of a truck's safety checks in SAFETYCHECKHISTORY: create draws a
 * new ID and inserts the row, store updates by ID, and loadInfo and getCollection map rows back.
 * Create and store share one binding helper that fills the columns after the ID starting at a
 * given index. A missing safety check or truck is written as NULL and read back as null. The
 * maintenance flag is kept as Y or N.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.SafetyCheck;
import obvatia.bl.billing.SafetyCheckHistory;
import obvatia.bl.delivery.Truck;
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
 * Persistence delegate for the safety checks done on a truck (table SAFETYCHECKHISTORY): the check,
 * its date and whether the truck needs maintenance, as the route assistant reports them.
 */
@Repository
public class PDSafetyCheckHistory extends PersistenceDelegate<SafetyCheckHistory> implements IPDSafetyCheckHistory
{
	/** Columns in read order. */
	private static final String COLUMNS = " SAFETYCHECKHISTORY_ID, SAFETYCHECK_ID, TRUCK_ID, CHECKDATE, NEEDSMAINTENANCE, SYSTEMUSER_ID, TIMESTAMP ";

	public PDSafetyCheckHistory()
	{
		// Seven placeholders: the new ID at index 1, then the six values bindValues binds from
		// index 2.
		CREATE = "insert into SAFETYCHECKHISTORY (SAFETYCHECKHISTORY_ID, SAFETYCHECK_ID, TRUCK_ID, CHECKDATE, NEEDSMAINTENANCE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select" + COLUMNS + "from SAFETYCHECKHISTORY where SAFETYCHECKHISTORY_ID = ? ";
		STORE = "update SAFETYCHECKHISTORY set SAFETYCHECK_ID = ?, TRUCK_ID = ?, CHECKDATE = ?, NEEDSMAINTENANCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SAFETYCHECKHISTORY_ID = ? ";
		REMOVE = "delete from SAFETYCHECKHISTORY where SAFETYCHECKHISTORY_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, SafetyCheckHistory po, long sysUserID) throws Exception
	{
		// The ID is drawn before the insert and put on the object only after execute returns.
		long id = getTableNextID(Transaction.getConnection(), "SAFETYCHECKHISTORY");
		stmt.setLong(1, id);
		bindValues(stmt, po, sysUserID, 2);
		stmt.execute();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SafetyCheckHistory po, long sysUserID) throws Exception
	{
		// Binding from 1 returns index 7, the placeholder of the ID in the where clause.
		int col = bindValues(stmt, po, sysUserID, 1);
		stmt.setLong(col, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id, then the audit pair, from the given index; returns the next free index. */
	private int bindValues(PreparedStatement stmt, SafetyCheckHistory po, long sysUserID, int col) throws SQLException
	{
		// A missing reference becomes 0, which setId writes as NULL.
		setId(stmt, col++, po.getSafetyCheck() != null ? po.getSafetyCheck().getID() : 0);
		setId(stmt, col++, po.getTruck() != null ? po.getTruck().getID() : 0);
		stmt.setDate(col++, po.getCheckDate());
		// read treats any value but Y as false, so a NULL flag reads back as not needing
		// maintenance.
		stmt.setString(col++, po.isNeedsMaintenance() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	private static void setId(PreparedStatement stmt, int col, long id) throws SQLException
	{
		// IDs of 0 or below are written as NULL, so an object with no ID yet is never stored as a
		// real reference.
		if (id > 0)
			stmt.setLong(col, id);
		else
			stmt.setNull(col, java.sql.Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SafetyCheckHistory po) throws Exception
	{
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

	/** Reads the COLUMNS after the id. */
	private static void read(ResultSet rs, SafetyCheckHistory po) throws SQLException
	{
		// Starts at column 2 because the caller has already put column 1, the row ID, on the
		// object.
		int col = 2;
		long id;
		id = rs.getLong(col++);
		// getLong returns 0 for NULL, so a NULL reference comes back as null, mirroring setId.
		po.setSafetyCheck(id > 0 ? new SafetyCheck(id) : null);
		id = rs.getLong(col++);
		po.setTruck(id > 0 ? new Truck(id) : null);
		po.setCheckDate(rs.getDate(col++));
		po.setNeedsMaintenance("Y".equals(rs.getString(col++)));
		po.setSystemUserID(rs.getLong(col++));
		po.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public ArrayList<SafetyCheckHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String sqlWhere = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SafetyCheckHistory> list = new ArrayList<SafetyCheckHistory>();
		try
		{
			// 0=0 lets a criteria clause always be appended with and; rows come in check date
			// order, then ID order for equal dates.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from SAFETYCHECKHISTORY where 0=0 "
					+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by CHECKDATE, SAFETYCHECKHISTORY_ID");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				SafetyCheckHistory po = new SafetyCheckHistory(rs.getLong(1));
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
		if ("safetyCheck".equals(property))
			return "SAFETYCHECK_ID";
		if ("truck".equals(property))
			return "TRUCK_ID";
		if ("checkDate".equals(property))
			return "CHECKDATE";
		if ("needsMaintenance".equals(property))
			return "NEEDSMAINTENANCE";
		// Only the four properties above can be used in selection criteria; any other property
		// name throws.
		throw new IllegalArgumentException("Wrong column property name : " + property);
	}
}
