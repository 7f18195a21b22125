/*
 * Keeps one mobile-app profile row per wearer in MUAWEARERPROFILE, keyed by WEARER_ID rather than
 * its own sequence. The SQL is built from the one COLUMNS list, so insert, update and select share
 * a single column order, and fill maps the eight select columns back onto the profile. store
 * updates first and falls back to create when no row exists, so saving a profile for a new wearer
 * inserts it.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.fk;
import static obvatia.dal.SqlRows.isYes;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toStr;
import static obvatia.dal.SqlRows.toTimestamp;
import static obvatia.dal.SqlRows.yn;

import obvatia.bl.garment.MUAWearerProfile;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the mobile user app profile of a wearer (table MUAWEARERPROFILE, one
 * row per wearer, keyed by WEARER_ID): e-mail, phone number, language, whether the wearer gets
 * notifications and whether the profile is active. Storing the profile of a wearer that has none
 * yet creates it.
 */
@Repository
public class PDMUAWearerProfile extends PersistenceDelegate<MUAWearerProfile> implements IPDMUAWearerProfile
{
	private static final String COLUMNS = "EMAIL, PHONENUMBER, LANGUAGE_ID, NOTIFICATIONS, ACTIVE, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * The replace adds the alias to each column: "EMAIL, PHONENUMBER" becomes "MWP.EMAIL,
	 * MWP.PHONENUMBER", after WEARER_ID.
	 */
	private static final String SELECT = "select MWP.WEARER_ID, MWP." + COLUMNS.replace(", ", ", MWP.") + " from MUAWEARERPROFILE MWP ";

	public PDMUAWearerProfile()
	{
		CREATE = "insert into MUAWEARERPROFILE (WEARER_ID, " + COLUMNS + ") values (" + getParams(8) + ")";
		// The replace turns the list into "EMAIL = ?, PHONENUMBER = ?, ..., TIMESTAMP = ?",
		// followed by the wearer id in the WHERE clause: eight parameters.
		STORE = "update MUAWEARERPROFILE set " + COLUMNS.replace(", ", " = ?, ") + " = ? where WEARER_ID = ?";
		LOAD = SELECT + "where MWP.WEARER_ID = ?";
		REMOVE = "delete from MUAWEARERPROFILE where WEARER_ID = ?";
		TABLENAME = "MUAWEARERPROFILE";
		TABLENAME_ID = "WEARER_ID";
	}

	private static MUAWearerProfile fill(Object[] r, MUAWearerProfile p)
	{
		p.setID(toLong(r[0]));
		p.setEmail(toStr(r[1]));
		p.setPhoneNumber(toStr(r[2]));
		p.setLanguageID(toLong(r[3]));
		p.setNotifications(isYes(r[4]));
		// Any value other than "N", NULL included, counts as active.
		p.setActive(!"N".equals(r[5]));
		p.setSystemUserID(toLong(r[6]));
		p.setTimestamp(toTimestamp(r[7]));
		return p;
	}

	/** The profile is created with the id of its wearer. */
	@Override
	public long create(PreparedStatement stmt, MUAWearerProfile p, long sysUserID) throws Exception
	{
		// The key is the wearer id set by the caller, so a profile without a positive id cannot be
		// inserted.
		if (p.getID() <= 0)
			throw new SQLException("The wearer profile has no wearer", "", ExceptionHandlerServer.NO_DATA_FOUND);
		DbUtils.bind(stmt, p.getID(), p.getEmail(), p.getPhoneNumber(), fk(p.getLanguageID()), yn(p.isNotifications()), yn(p.isActive()), sysUserID, now());
		stmt.execute();
		return p.getID();
	}

	/** Updates the profile of the wearer; a wearer without a profile gets one. */
	@Override
	public void store(PreparedStatement stmt, MUAWearerProfile p, long sysUserID) throws Exception
	{
		// Bind order follows STORE: the seven columns, then the wearer id.
		DbUtils.bind(stmt, p.getEmail(), p.getPhoneNumber(), fk(p.getLanguageID()), yn(p.isNotifications()), yn(p.isActive()), sysUserID, now(), p.getID());
		if (stmt.executeUpdate() > 0)
			return;
		// The insert runs on the same connection as the update and is closed even when create
		// throws.
		PreparedStatement insert = stmt.getConnection().prepareStatement(CREATE);
		try
		{
			create(insert, p, sysUserID);
		}
		finally
		{
			DbUtils.close(insert);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MUAWearerProfile p) throws Exception
	{
		// Reads through rows with LOAD and the profile id rather than through the passed
		// statement.
		List<Object[]> r = rows(LOAD, p.getID());
		if (r.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		fill(r.get(0), p);
	}

	/** The profile of the wearer; null when the wearer has none. */
	@Override
	public MUAWearerProfile loadWearerProfile(long wearerID) throws ServerArchipelException
	{
		List<Object[]> r = rows(LOAD, wearerID);
		return r.isEmpty() ? null : fill(r.get(0), new MUAWearerProfile());
	}

	/** The profiles of the criteria (wearer, active), by wearer. */
	@Override
	public ArrayList<MUAWearerProfile> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<MUAWearerProfile> list = new ArrayList<MUAWearerProfile>();
		// A null criteria, or one giving a blank condition, lists all profiles.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try
		{
			stmt = obvatia.dal.Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by MWP.WEARER_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Eight cells in SELECT order, the layout fill expects.
				Object[] r = new Object[8];
				for (int i = 0; i < r.length; i++)
					r[i] = rs.getObject(i + 1);
				list.add(fill(r, new MUAWearerProfile()));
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
		switch (property)
		{
			// Both property names select the wearer key.
			case "wearer":
			case "wearerID":
				return "MWP.WEARER_ID";
			case "email":
				return "MWP.EMAIL";
			case "active":
				return "MWP.ACTIVE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
}
