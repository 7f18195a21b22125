/*
 * Reads and writes the message catalogue of garment dispensers, one row per message code and
 * interface type with its text and description. create, store and loadInfo each take a prepared
 * statement for the matching CREATE, STORE or LOAD text set in the constructor; bind and fill keep
 * the column order of those texts in a single place. getCollection adds selection criteria to
 * SELECT and orders by interface type, then code. getGDMForCode looks up a message id by code
 * alone, and returns -1 when no message has that code.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.GarmentDispenserMessage;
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
 * Persistence delegate for the messages garment dispensers report back (table
 * GARMENTDISPENSERMESSAGE): per interface type a message code, its text and a description.
 */
@Repository
public class PDGarmentDispenserMessage extends PersistenceDelegate<GarmentDispenserMessage> implements IPDGarmentDispenserMessage
{
	/**
	 * Columns 1 to 7 here are the positions fill reads, so the two must change together.
	 */
	private static final String SELECT = "select M.GARMENTDISPENSERMESSAGE_ID, M.INTERFACETYPE, M.CODE, M.MESSAGE, M.DESCRIPTION, M.SYSTEMUSER_ID, M.TIMESTAMP "
			+ "from GARMENTDISPENSERMESSAGE M ";

	public PDGarmentDispenserMessage()
	{
		// The ID is the first placeholder here and the last in STORE. That is why create starts
		// bind at index 2 and store starts it at 1.
		CREATE = "insert into GARMENTDISPENSERMESSAGE (GARMENTDISPENSERMESSAGE_ID, INTERFACETYPE, CODE, MESSAGE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(7) + ")";
		STORE = "update GARMENTDISPENSERMESSAGE set INTERFACETYPE = ?, CODE = ?, MESSAGE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTDISPENSERMESSAGE_ID = ?";
		LOAD = SELECT + "where M.GARMENTDISPENSERMESSAGE_ID = ?";
		REMOVE = "delete from GARMENTDISPENSERMESSAGE where GARMENTDISPENSERMESSAGE_ID = ?";
		TABLENAME = "GARMENTDISPENSERMESSAGE";
		TABLENAME_ID = "GARMENTDISPENSERMESSAGE_ID";
	}

	/**
	 * Binds the six non-ID columns from index i and returns the next free index. Starting at 2 it
	 * returns 8; starting at 1 it returns 7, the slot store uses for the ID. The timestamp is the
	 * time of the write, not a value held by the message.
	 */
	private int bind(PreparedStatement stmt, int i, GarmentDispenserMessage m, long sysUserID) throws SQLException
	{
		stmt.setInt(i++, m.getInterfaceType());
		stmt.setString(i++, m.getCode());
		stmt.setString(i++, m.getMessage());
		stmt.setString(i++, m.getDescription());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static void fill(ResultSet rs, GarmentDispenserMessage m) throws SQLException
	{
		// The ID is read from the row too, so objects built by getCollection get their identity
		// here.
		m.setID(rs.getLong(1));
		m.setInterfaceType(rs.getInt(2));
		m.setCode(rs.getString(3));
		m.setMessage(rs.getString(4));
		m.setDescription(rs.getString(5));
		m.setSystemUserID(rs.getLong(6));
		m.setTimestamp(rs.getTimestamp(7));
	}

	@Override
	public long create(PreparedStatement stmt, GarmentDispenserMessage m, long sysUserID) throws Exception
	{
		// The ID is taken before the insert, so it is known without reading it back.
		long id = getTableNextID(Transaction.getConnection(), "GARMENTDISPENSERMESSAGE");
		stmt.setLong(1, id);
		bind(stmt, 2, m, sysUserID);
		stmt.execute();
		// The ID is set on the object only after the insert ran, so a failed insert leaves the
		// object without one.
		m.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GarmentDispenserMessage m, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, m, sysUserID);
		stmt.setLong(i, m.getID());
		// No row updated means no row has this ID; this is reported as NO_DATA_FOUND rather than
		// passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GarmentDispenserMessage m) throws Exception
	{
		stmt.setLong(1, m.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// An unknown ID raises the same NO_DATA_FOUND error, so the object is never left half
			// filled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, m);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// With no criteria, or criteria that produce a blank clause, nothing is appended and no
		// variables are bound.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GarmentDispenserMessage> list = new ArrayList<GarmentDispenserMessage>();
		try
		{
			// "where 0 = 0" lets the criteria always be joined with " and ", whether or not there
			// are any.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by M.INTERFACETYPE, M.CODE");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				GarmentDispenserMessage m = new GarmentDispenserMessage();
				fill(rs, m);
				list.add(m);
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
		// Only interfaceType and code can be used in criteria; any other property throws, and a
		// null property throws NullPointerException from the string switch.
		switch (property)
		{
			case "interfaceType":
				return "M.INTERFACETYPE";
			case "code":
				return "M.CODE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** Id of the message with the code (the dispenser's notification id), -1 when unknown. */
	@Override
	public long getGDMForCode(String code) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// min() returns a single row even when nothing matches, and picks the lowest ID when
			// the same code exists for several interface types.
			stmt = Transaction.getConnection().prepareStatement("select min(GARMENTDISPENSERMESSAGE_ID) from GARMENTDISPENSERMESSAGE where CODE = ?");
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				long id = rs.getLong(1);
				// A code with no match gives an SQL NULL: getLong returns 0 and wasNull turns it
				// into -1.
				return rs.wasNull() ? -1 : id;
			}
			return -1;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// If the handler returns instead of throwing, the caller gets the same -1 as for an
			// unknown code.
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
