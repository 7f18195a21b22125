/*
 * Maps WorkstationPLCConfig objects to WORKSTATIONPLCCONFIG rows. The constructor fills the
 * inherited SQL fields. create and store bind the same seven values through values(), in the order
 * those statements expect. loadInfo and getCollection both read rows of the shared SELECT through
 * read(). Because the select left-joins WORKSTATION, a config whose workstation row is missing is
 * still returned, with a null workstation.
 */
package obvatia.dal.applicationaccess;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the PLC configuration of a workstation (table WORKSTATIONPLCCONFIG,
 * with the workstation's code for display).
 */
@Repository
public class PDWorkstationPLCConfig extends PersistenceDelegate<WorkstationPLCConfig> implements IPDWorkstationPLCConfig {

	/**
	 * Column positions 1 to 8 are read by position. Position 1 is read only by getCollection;
	 * read() starts at 2. W.CODE is null when the join finds no workstation.
	 */
	private static final String SELECT = "select PC.WORKSTATIONPLCCONFIG_ID, PC.WORKSTATION_ID, W.CODE, PC.IPADDRESS, PC.PORTNUMBER, PC.ACTIVE, "
			+ "PC.SYSTEMUSER_ID, PC.TIMESTAMP from WORKSTATIONPLCCONFIG PC left join WORKSTATION W on W.WORKSTATION_ID = PC.WORKSTATION_ID ";

	public PDWorkstationPLCConfig() {
		// The id is the last placeholder, the same as in STORE's where clause, so values() can
		// serve both statements with the id last.
		CREATE = "insert into WORKSTATIONPLCCONFIG (WORKSTATION_ID, IPADDRESS, PORTNUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP, WORKSTATIONPLCCONFIG_ID) "
				+ "values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WORKSTATIONPLCCONFIG set WORKSTATION_ID = ?, IPADDRESS = ?, PORTNUMBER = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where WORKSTATIONPLCCONFIG_ID = ?";
		REMOVE = "delete from WORKSTATIONPLCCONFIG where WORKSTATIONPLCCONFIG_ID = ?";
		// loadInfo binds only parameter 1, the config id.
		LOAD = SELECT + "where PC.WORKSTATIONPLCCONFIG_ID = ?";
		// "for update" makes the database lock the selected row until the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKSTATIONPLCCONFIG where WORKSTATIONPLCCONFIG_ID = ? for update";
	}

	/**
	 * The order must match the CREATE and STORE placeholders: workstation, ip, port, active, user,
	 * timestamp, id. A missing workstation binds null. The row gets sysUserID and the time of this
	 * call, not the user or timestamp held in the config.
	 */
	private static Object[] values(WorkstationPLCConfig config, long sysUserID, long id) {
		return new Object[] {config.getWorkstation() != null ? fk(config.getWorkstation().getID()) : null, config.getIpAddress(),
				config.getPortNumber(), yn(config.isActive()), sysUserID, now(), id};
	}

	@Override
	public long create(PreparedStatement stmt, WorkstationPLCConfig config, long sysUserID) throws Exception {
		// The new id is set on the config before the insert runs, so the config already carries it
		// if executeUpdate throws.
		long id = getTableNextID(Transaction.getConnection(), "WORKSTATIONPLCCONFIG");
		config.setID(id);
		DbUtils.bind(stmt, values(config, sysUserID, id));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WorkstationPLCConfig config, long sysUserID) throws Exception {
		DbUtils.bind(stmt, values(config, sysUserID, config.getID()));
		// Zero updated rows means no row has this id. This is reported as an SQLException whose
		// vendor code is NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkstationPLCConfig config) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, config.getID());
			rs = stmt.executeQuery();
			// Only the first row is read. The id is not read back because it is the one just
			// bound.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, config);
		} finally {
			// Only the result set is closed here; the statement is passed in by the caller.
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, WorkstationPLCConfig config) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull is what tells a missing workstation apart
		// from id 0. The Workstation built here carries only its id and the joined code.
		long workstationID = rs.getLong(2);
		if (rs.wasNull()) {
			config.setWorkstation(null);
		} else {
			Workstation workstation = new Workstation(workstationID);
			workstation.setCode(rs.getString(3));
			config.setWorkstation(workstation);
		}
		config.setIpAddress(rs.getString(4));
		config.setPortNumber(rs.getInt(5));
		config.setActive(isYes(rs.getString(6)));
		config.setSystemUserID(rs.getLong(7));
		config.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	public ArrayList<WorkstationPLCConfig> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkstationPLCConfig> list = new ArrayList<WorkstationPLCConfig>();
		try {
			// A null where means no criteria, so neither a where clause nor any bind variables are
			// added. Example: with criteria on active, the SQL becomes SELECT + "where PC.ACTIVE
			// ..." followed by the order by.
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by W.CODE, PC.WORKSTATIONPLCCONFIG_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WorkstationPLCConfig config = new WorkstationPLCConfig(rs.getLong(1));
				read(rs, config);
				list.add(config);
			}
		} catch (Exception e) {
			// The list built so far is returned only if handle returns without throwing.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Columns carry the PC. prefix because the joined WORKSTATION also has WORKSTATION_ID. Any
		// property other than these three throws IllegalArgumentException.
		if (property.equals("id")) return "PC.WORKSTATIONPLCCONFIG_ID";
		if (property.equals("workstation")) return "PC.WORKSTATION_ID";
		if (property.equals("active")) return "PC.ACTIVE";
		throw new IllegalArgumentException("Wrong property : " + property);
	}
}
