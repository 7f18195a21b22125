/*
 * Maps rows of SOUNDCONFIGURATION to SoundConfiguration objects and back. The constructor fills
 * CREATE, STORE, LOAD and REMOVE, whose parameters create, store and loadInfo bind in the fixed
 * order of COLUMNS. bind writes that order and fill reads it, so a new column must go into
 * COLUMNS, bind, fill and the getParams count together. Reads go through select, for criteria
 * whose property names getDBColumnByProperty resolves, or selectBound, for a fixed condition.
 * getSoundConfigurationForEvent uses selectBound and prefers a row for the exact value over the
 * event-wide row.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.garment.SoundConfiguration;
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
 * Persistence delegate for the sounds played on events (table SOUNDCONFIGURATION): per event and
 * value (none: every value) the sound to play.
 */
@Repository
public class PDSoundConfiguration extends PersistenceDelegate<SoundConfiguration> implements IPDSoundConfiguration
{
	/**
	 * The replace calls turn this list into "SC.EVENT, SC.EVENTVALUE, SC.SOUND" for SELECT and
	 * into "EVENT = ?, EVENTVALUE = ?, SOUND" (plus the appended " = ?") for STORE.
	 */
	private static final String COLUMNS = "EVENT, EVENTVALUE, SOUND";

	/**
	 * The column order here (ID, the three columns, user, timestamp) is the order fill reads by
	 * index. The trailing space lets callers append "where ..." directly.
	 */
	private static final String SELECT = "select SC.SOUNDCONFIGURATION_ID, SC." + COLUMNS.replace(", ", ", SC.") + ", SC.SYSTEMUSER_ID, SC.TIMESTAMP from SOUNDCONFIGURATION SC ";

	public PDSoundConfiguration()
	{
		// Six placeholders: the ID, which create binds at 1, then the five values that bind writes
		// from 2 to 6.
		CREATE = "insert into SOUNDCONFIGURATION (SOUNDCONFIGURATION_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update SOUNDCONFIGURATION set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOUNDCONFIGURATION_ID = ?";
		LOAD = SELECT + "where SC.SOUNDCONFIGURATION_ID = ?";
		REMOVE = "delete from SOUNDCONFIGURATION where SOUNDCONFIGURATION_ID = ?";
		TABLENAME = "SOUNDCONFIGURATION";
		TABLENAME_ID = "SOUNDCONFIGURATION_ID";
	}

	/**
	 * Returns the next free index, so store knows where the ID goes: starting at 1 it writes 1 to
	 * 5 and returns 6.
	 */
	private int bind(PreparedStatement stmt, int i, SoundConfiguration o, long sysUserID) throws SQLException
	{
		stmt.setString(i++, o.getEvent());
		stmt.setString(i++, o.getEventValue());
		stmt.setString(i++, o.getSound());
		stmt.setLong(i++, sysUserID);
		// The timestamp comes from the application server's clock at bind time, not from the
		// database.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static void fill(ResultSet rs, SoundConfiguration o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		o.setEvent(rs.getString(i++));
		o.setEventValue(rs.getString(i++));
		o.setSound(rs.getString(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, SoundConfiguration o, long sysUserID) throws Exception
	{
		// The ID is drawn before the insert and set on the object only after execute succeeds, so
		// a failed insert leaves the object's ID unchanged.
		long id = getTableNextID(Transaction.getConnection(), "SOUNDCONFIGURATION");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SoundConfiguration o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// Zero updated rows means no row has this ID. It is raised as an SQLException carrying
		// NO_DATA_FOUND as the vendor code instead of passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoundConfiguration o) throws Exception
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
			// Only the result set is closed here, because the statement was passed in by the
			// caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return select(sc);
	}

	/** Rows matching the criteria. */
	private ArrayList<SoundConfiguration> select(SelectionCriteria sc) throws ServerArchipelException
	{
		// Null criteria or a blank condition select every row.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<SoundConfiguration> list = new ArrayList<SoundConfiguration>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// "where 0 = 0" lets the optional condition be appended with " and " in every case.
			// Ordering by ID keeps the result order stable.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by SC.SOUNDCONFIGURATION_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				SoundConfiguration o = new SoundConfiguration();
				fill(rs, o);
				list.add(o);
			}
		}
		catch (Exception e)
		{
			// If handle returns rather than throws, the rows read before the failure are returned.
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
		// Only event and sound can be filtered through criteria. Any other name throws, and a null
		// property throws NullPointerException from the string switch.
		switch (property)
		{
			case "event":
				return "SC.EVENT";
			case "sound":
				return "SC.SOUND";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** The sound played for the event with the value (e.g. a scan result), null when none is set. */
	@Override
	public SoundConfiguration getSoundConfigurationForEvent(String event, String value) throws ServerArchipelException
	{
		// If the value is null, "EVENTVALUE = ?" is never true in SQL, so only rows without a
		// value match. With rows (SCAN, OK, beep) and (SCAN, null, buzz), value OK gives beep
		// through "nulls last", and value FAIL gives buzz.
		ArrayList<SoundConfiguration> l = selectBound("SC.EVENT = ? and (SC.EVENTVALUE = ? or SC.EVENTVALUE is null) order by SC.EVENTVALUE nulls last", event, value);
		return l.isEmpty() ? null : l.get(0);
	}


	/**
	 * Returns the first column of the first row as a long, or 0 when there is no row or that
	 * column is null.
	 */
	private long number(String sql, Object... params) throws ServerArchipelException
	{
		java.util.List<Object[]> r = rows(sql, params);
		return r.isEmpty() || r.get(0)[0] == null ? 0 : ((Number) r.get(0)[0]).longValue();
	}

	/**
	 * Returns the number of rows changed, or 0 when handle returns after a failure, so 0 alone
	 * does not tell the two cases apart.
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
	private ArrayList<SoundConfiguration> selectBound(String condition, Object... params) throws ServerArchipelException
	{
		ArrayList<SoundConfiguration> list = new ArrayList<SoundConfiguration>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The condition is appended after "where" as is, so it may carry its own order by. The
			// parameters are bound in the order given.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + condition);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				SoundConfiguration o = new SoundConfiguration();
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
