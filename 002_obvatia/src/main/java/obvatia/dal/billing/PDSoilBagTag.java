/*
 * Stores and reads the tags of soil ticket bags in SOILBAGTAG: create draws a new ID and inserts
 * the row, store updates by ID, and loadInfo and getCollection map rows back. Create and store
 * share one binding helper that fills the columns after the ID from a given index, with the audit
 * user and the current time last. A missing soil ticket is written as NULL and read back as null.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.SoilBagTag;
import obvatia.bl.billing.SoilTicket;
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
 * Persistence delegate for the bag tags of a soil ticket (table SOILBAGTAG): the number on the tag
 * of a bag of soiled linen picked up with the ticket, and its status.
 */
@Repository
public class PDSoilBagTag extends PersistenceDelegate<SoilBagTag> implements IPDSoilBagTag
{
	/** Columns in read order. */
	private static final String COLUMNS = " SOILBAGTAG_ID, SOILTICKET_ID, SOILBAGTAGNUMBER, STATUS, SYSTEMUSER_ID, TIMESTAMP ";

	public PDSoilBagTag()
	{
		// Six placeholders: the new ID at index 1, then the five values bindValues binds from
		// index 2.
		CREATE = "insert into SOILBAGTAG (SOILBAGTAG_ID, SOILTICKET_ID, SOILBAGTAGNUMBER, STATUS, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select" + COLUMNS + "from SOILBAGTAG where SOILBAGTAG_ID = ? ";
		STORE = "update SOILBAGTAG set SOILTICKET_ID = ?, SOILBAGTAGNUMBER = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILBAGTAG_ID = ? ";
		REMOVE = "delete from SOILBAGTAG where SOILBAGTAG_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, SoilBagTag po, long sysUserID) throws Exception
	{
		// The ID is drawn before the insert and put on the object only after execute returns.
		long id = getTableNextID(Transaction.getConnection(), "SOILBAGTAG");
		stmt.setLong(1, id);
		bindValues(stmt, po, sysUserID, 2);
		stmt.execute();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SoilBagTag po, long sysUserID) throws Exception
	{
		// Binding from 1 returns index 6, the placeholder of the ID in the where clause.
		int col = bindValues(stmt, po, sysUserID, 1);
		stmt.setLong(col, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id, then the audit pair, from the given index; returns the next free index. */
	private int bindValues(PreparedStatement stmt, SoilBagTag po, long sysUserID, int col) throws SQLException
	{
		// A ticket that is missing or has no positive ID is written as NULL by setId.
		setId(stmt, col++, po.getSoilTicket() != null ? po.getSoilTicket().getID() : 0);
		// The tag number is bound as it is, so 0 is stored as 0, not as NULL.
		stmt.setLong(col++, po.getSoilBagTagNumber());
		stmt.setInt(col++, po.getStatus());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	private static void setId(PreparedStatement stmt, int col, long id) throws SQLException
	{
		if (id > 0)
			stmt.setLong(col, id);
		else
			stmt.setNull(col, java.sql.Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoilBagTag po) throws Exception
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
	private static void read(ResultSet rs, SoilBagTag po) throws SQLException
	{
		// Starts at column 2 because the caller has already put column 1, the row ID, on the
		// object.
		int col = 2;
		long id;
		id = rs.getLong(col++);
		// getLong returns 0 for NULL, so a tag with no ticket reads back with a null ticket.
		po.setSoilTicket(id > 0 ? new SoilTicket(id) : null);
		po.setSoilBagTagNumber(rs.getLong(col++));
		po.setStatus(rs.getInt(col++));
		po.setSystemUserID(rs.getLong(col++));
		po.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public ArrayList<SoilBagTag> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String sqlWhere = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SoilBagTag> list = new ArrayList<SoilBagTag>();
		try
		{
			// 0=0 lets a criteria clause always be appended with and; rows come grouped by ticket
			// and in tag number order within a ticket.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from SOILBAGTAG where 0=0 "
					+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by SOILTICKET_ID, SOILBAGTAGNUMBER");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				SoilBagTag po = new SoilBagTag(rs.getLong(1));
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
		if ("soilTicket".equals(property))
			return "SOILTICKET_ID";
		if ("soilBagTagNumber".equals(property))
			return "SOILBAGTAGNUMBER";
		if ("status".equals(property))
			return "STATUS";
		// Only ticket, tag number and status can be used in selection criteria; any other property
		// name throws.
		throw new IllegalArgumentException("Wrong column property name : " + property);
	}
}
