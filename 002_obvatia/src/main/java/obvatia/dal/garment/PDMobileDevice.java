/*
 * Maps rows of MOBILEDEVICE to MobileDevice objects and back, and answers the device lookups and
 * updates built on that table. COLUMNS fixes one column order from which CREATE, STORE and SELECT
 * are all built, so bind must write and fill must read values in exactly that order. create, store
 * and loadInfo work on statements handed in to them. select, selectBound, number and update
 * prepare their own statements on Transaction.getConnection() and close them again. Yes/no flags
 * travel as the strings "Y" and "N", and the two foreign keys become Plant or Workstation objects
 * built from the ID alone.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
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
 * Persistence delegate for the mobile devices of a plant (table MOBILEDEVICE): route, linen,
 * packing and picking assistants with their versions and the workstation a packing assistant works at.
 */
@Repository
public class PDMobileDevice extends PersistenceDelegate<MobileDevice> implements IPDMobileDevice
{
	/**
	 * Thirteen columns whose order is the write order of bind and the read order of fill from
	 * column 2 on; adding, removing or moving one means changing both methods and the count given
	 * to getParams.
	 */
	private static final String COLUMNS = "CODE, DESCRIPTION, PLANT_ID, ROUTEASSISTANTVERSION, INITIALLOADREQUIRED, LASTLOADSTARTTIMESTAMP, LINENASSISTANT, IPADDRESS, PACKINGASSISTANTWORKSTATION_ID, PACKINGASSISTANT, PACKINGASSISTANTNEWVERSION, PICKINGASSISTANT, LOADOFFCYCLECUSTOMERS";

	/**
	 * Column 1 is the ID, columns 2 to 14 are COLUMNS, 15 is the system user and 16 the timestamp.
	 * The replace prefixes every column but the first, which gets its MD. from the literal. The
	 * trailing space lets callers append a where clause directly.
	 */
	private static final String SELECT = "select MD.MOBILEDEVICE_ID, MD." + COLUMNS.replace(", ", ", MD.") + ", MD.SYSTEMUSER_ID, MD.TIMESTAMP from MOBILEDEVICE MD ";

	public PDMobileDevice()
	{
		// 16 placeholders: the ID, the 13 columns, the system user and the timestamp.
		CREATE = "insert into MOBILEDEVICE (MOBILEDEVICE_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(16) + ")";
		// Turning every ", " into " = ?, " gives "CODE = ?, DESCRIPTION = ?, ..." and the last
		// column gets its " = ?" from the literal, so the 15 set values come first and the ID is
		// parameter 16.
		STORE = "update MOBILEDEVICE set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MOBILEDEVICE_ID = ?";
		LOAD = SELECT + "where MD.MOBILEDEVICE_ID = ?";
		REMOVE = "delete from MOBILEDEVICE where MOBILEDEVICE_ID = ?";
		TABLENAME = "MOBILEDEVICE";
		TABLENAME_ID = "MOBILEDEVICE_ID";
	}

	/**
	 * Binds the 13 columns plus system user and timestamp, 15 values, from index i and returns the
	 * next free index. Starting from 2 in create it returns 17; starting from 1 in store it
	 * returns 16, where store binds the ID.
	 */
	private int bind(PreparedStatement stmt, int i, MobileDevice o, long sysUserID) throws SQLException
	{
		stmt.setString(i++, o.getCode());
		stmt.setString(i++, o.getDescription());
		// A missing plant, or one with an ID of zero or below, is stored as NULL rather than as
		// that ID.
		if (o.getPlant() == null || o.getPlant().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getPlant().getID());
		stmt.setString(i++, o.getRouteAssistantVersion());
		// Each boolean is stored as "Y" or "N"; fill turns anything but "Y", NULL included, back
		// into false.
		stmt.setString(i++, o.isInitialLoadRequired() ? "Y" : "N");
		stmt.setTimestamp(i++, o.getLastLoadStartTimestamp());
		stmt.setString(i++, o.isLinenAssistant() ? "Y" : "N");
		stmt.setString(i++, o.getIPAddress());
		if (o.getPackingAssistantWorkstation() == null || o.getPackingAssistantWorkstation().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getPackingAssistantWorkstation().getID());
		stmt.setString(i++, o.isPackingAssistant() ? "Y" : "N");
		// The boolean getPackingAssistantVersion fills PACKINGASSISTANTNEWVERSION, the eleventh
		// entry of COLUMNS.
		stmt.setString(i++, o.getPackingAssistantVersion() ? "Y" : "N");
		stmt.setString(i++, o.isPickingAssistant() ? "Y" : "N");
		stmt.setString(i++, o.isLoadOffCycleCustomers() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		// The row's timestamp is the moment of binding, not the object's own timestamp.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	/**
	 * Reads the current row in SELECT's column order starting at 1; it does not move the result
	 * set, so the caller must already have positioned it with next().
	 */
	private static void fill(ResultSet rs, MobileDevice o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		o.setCode(rs.getString(i++));
		o.setDescription(rs.getString(i++));
		// getLong returns 0 for NULL, so wasNull is checked right after it to tell a missing plant
		// from an ID of 0; the workstation below follows the same pattern.
		id = rs.getLong(i++);
		o.setPlant(rs.wasNull() ? null : new Plant(id));
		o.setRouteAssistantVersion(rs.getString(i++));
		o.setInitialLoadRequired("Y".equals(rs.getString(i++)));
		o.setLastLoadStartTimestamp(rs.getTimestamp(i++));
		o.setLinenAssistant("Y".equals(rs.getString(i++)));
		o.setIPAddress(rs.getString(i++));
		id = rs.getLong(i++);
		o.setPackingAssistantWorkstation(rs.wasNull() ? null : new Workstation(id));
		o.setPackingAssistant("Y".equals(rs.getString(i++)));
		o.setPackingAssistantVersion("Y".equals(rs.getString(i++)));
		o.setPickingAssistant("Y".equals(rs.getString(i++)));
		o.setLoadOffCycleCustomers("Y".equals(rs.getString(i++)));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, MobileDevice o, long sysUserID) throws Exception
	{
		// The new ID is bound as parameter 1 and the other values from 2, and it is set on the
		// object only after the insert ran, so a failed insert leaves the object's ID untouched.
		long id = getTableNextID(Transaction.getConnection(), "MOBILEDEVICE");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MobileDevice o, long sysUserID) throws Exception
	{
		// bind fills parameters 1 to 15 and returns 16, the index of the where clause's ID.
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// When no row matched the ID, an SQLException carrying NO_DATA_FOUND as its vendor code is
		// thrown, so a vanished device is reported rather than ignored.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the ID, then fills the object from the single row or throws NO_DATA_FOUND when there
	 * is none; only the result set is closed here, and the statement is left to whoever passed it
	 * in.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, MobileDevice o) throws Exception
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
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return select(sc);
	}

	/** Rows matching the criteria. */
	private ArrayList<MobileDevice> select(SelectionCriteria sc) throws ServerArchipelException
	{
		// Null criteria, or criteria whose where text is blank, select every device. Otherwise the
		// clause follows "where 0 = 0 and". Bind variables are set only in that case, since the
		// plain query has no placeholders.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<MobileDevice> list = new ArrayList<MobileDevice>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by MD.CODE");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				MobileDevice o = new MobileDevice();
				fill(rs, o);
				list.add(o);
			}
		}
		catch (Exception e)
		{
			// Any failure goes to ExceptionHandlerServer.handle; if that returns, the devices
			// filled so far are still returned.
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
		// Only code, plant and description can be used in selection criteria. Any other name
		// throws IllegalArgumentException, and a null name throws NullPointerException from the
		// switch.
		switch (property)
		{
			case "code":
				return "MD.CODE";
			case "plant":
				return "MD.PLANT_ID";
			case "description":
				return "MD.DESCRIPTION";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** The codes and descriptions of the plant's mobile devices ("code - description"), in code order. */
	@Override
	public ArrayList getMobileDeviceDescriptions(long plantId) throws ServerArchipelException
	{
		ArrayList<String> list = new ArrayList<String>();
		// A device with code A1 and description North gives "A1 - North"; with a NULL description
		// it gives just "A1".
		for (Object[] r : rows("select CODE, DESCRIPTION from MOBILEDEVICE where PLANT_ID = ? order by CODE", plantId))
			list.add(r[0] + (r[1] == null ? "" : " - " + r[1]));
		return list;
	}

	/** The plant's mobile devices an employee can be given (route and linen assistants), in code order. */
	@Override
	public ArrayList getAllMobileDevicesForEmployee(long plantId) throws ServerArchipelException
	{
		// nvl counts a NULL flag as 'N', so a device is listed only when it is neither a packing
		// nor a picking assistant. The order by is part of the condition because selectBound
		// appends it as it is.
		return selectBound("MD.PLANT_ID = ? and (nvl(MD.PACKINGASSISTANT, 'N') = 'N' and nvl(MD.PICKINGASSISTANT, 'N') = 'N') order by MD.CODE", plantId);
	}

	/** True when an employee or a route transaction uses the device. */
	@Override
	public boolean isUsedByWS(long mobileDeviceID) throws ServerArchipelException
	{
		// Counts only EMPLOYEE rows pointing at the device; number turns an empty or NULL result
		// into 0, which gives false.
		return number("select count(*) from EMPLOYEE where MOBILEDEVICE_ID = ?", mobileDeviceID) > 0;
	}

	@Override
	public void updatePackingAssistantVersion(String version, long mobileDeviceID) throws ServerArchipelException
	{
		// Changes only the version, user and timestamp columns. An ID that matches no row raises
		// no error, because the row count from update is not checked.
		update("update MOBILEDEVICE set PACKINGASSISTANTVERSION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MOBILEDEVICE_ID = ?", version, getSysUserID(),
				new Timestamp(System.currentTimeMillis()), mobileDeviceID);
	}

	@Override
	public void updatePickingAssistantVersion(String version, long mobileDeviceID) throws ServerArchipelException
	{
		update("update MOBILEDEVICE set PICKINGASSISTANTVERSION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MOBILEDEVICE_ID = ?", version, getSysUserID(),
				new Timestamp(System.currentTimeMillis()), mobileDeviceID);
	}

	/** Code of the packing assistant workstation of the device the user works on (the workstation given when it is one), null when none. */
	@Override
	public String getWorkstationCodeForMobileDevice(long workstationId, String userName) throws ServerArchipelException
	{
		// The first branch yields the code of the given workstation. The second yields the code of
		// the workstation set on the device whose code equals userName. Only the first row of the
		// combined result is used, and the answer is null when neither branch finds a row or the
		// code is NULL.
		java.util.List<Object[]> r = rows("select W.CODE from WORKSTATION W where W.WORKSTATION_ID = ? union all select W.CODE from WORKSTATION W "
				+ "join MOBILEDEVICE MD on MD.PACKINGASSISTANTWORKSTATION_ID = W.WORKSTATION_ID where MD.CODE = ?", workstationId, userName);
		return r.isEmpty() || r.get(0)[0] == null ? null : r.get(0)[0].toString();
	}

	/** The device of the code (in the plant when given), null when none. */
	@Override
	public MobileDevice getMobileDevice(String code, Long plantId) throws ServerArchipelException
	{
		// plantId is bound twice: when it is null, "? is null" is true and every plant matches;
		// otherwise only that plant matches. If several devices share the code, the one with the
		// lowest ID is returned.
		ArrayList<MobileDevice> l = selectBound("MD.CODE = ? and (? is null or MD.PLANT_ID = ?) order by MD.MOBILEDEVICE_ID", code, plantId, plantId);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Hands the stock count of the device to the database export procedure of the plant's storage system. */
	@Override
	public void callExportBGGStockCount(Plant plant, String stockCountCode, String actionCode, long countDate) throws ServerArchipelException
	{
		java.sql.CallableStatement stmt = null;
		try
		{
			// Calls the stored procedure with plant ID, stock count code, action code and count
			// date in that order. A null plant throws inside the try and so also ends in
			// ExceptionHandlerServer.handle.
			stmt = Transaction.getConnection().prepareCall("{call exportbggstockcount(?, ?, ?, ?)}");
			DbUtils.bind(stmt, plant.getID(), stockCountCode, actionCode, countDate);
			stmt.execute();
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

	/** 'Y' when the device loads the customers out of their cycle, otherwise 'N'. */
	@Override
	public String getLoadOffCycleCustomer(long mobileDeviceId) throws ServerArchipelException
	{
		java.util.List<Object[]> r = rows("select LOADOFFCYCLECUSTOMERS from MOBILEDEVICE where MOBILEDEVICE_ID = ?", mobileDeviceId);
		// A missing device, and any value other than exactly "Y" (NULL included), both give "N".
		return !r.isEmpty() && "Y".equals(r.get(0)[0]) ? "Y" : "N";
	}


	/**
	 * Returns the first column of the first row as a long, or 0 when there is no row or the value
	 * is NULL; the value must be a Number, or the cast fails.
	 */
	private long number(String sql, Object... params) throws ServerArchipelException
	{
		java.util.List<Object[]> r = rows(sql, params);
		return r.isEmpty() || r.get(0)[0] == null ? 0 : ((Number) r.get(0)[0]).longValue();
	}

	/**
	 * Runs one statement with the values bound in order and returns the number of rows changed, or
	 * 0 when a failure was handled and handle returned; the statement is closed either way.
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
	private ArrayList<MobileDevice> selectBound(String condition, Object... params) throws ServerArchipelException
	{
		ArrayList<MobileDevice> list = new ArrayList<MobileDevice>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Unlike select, the condition is required and follows "where" directly. Every value
			// in params is bound in order, so the condition's placeholder count must equal
			// params.length.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + condition);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				MobileDevice o = new MobileDevice();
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
