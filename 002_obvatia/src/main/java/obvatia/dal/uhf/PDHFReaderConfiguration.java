/*
 * Maps HF reader configurations to the table HFREADERCONFIGURATION. The constructor sets the
 * insert, update, select and delete SQL. create, store and loadInfo bind parameters in exactly the
 * order of those strings. readRow fills an object from columns 2 to 5 of the FIELDS order and is
 * shared by loadInfo, getCollection and the workstation lookup. Query failures are passed to
 * ExceptionHandlerServer.handle and are not thrown directly.
 */
package obvatia.dal.uhf;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.uhf.HFReaderConfiguration;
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
 * Persistence of the HF reader configuration of a workstation (table HFREADERCONFIGURATION, at
 * most one row per workstation). PDWorkstation creates a new one through the generic create and
 * updates an existing one through updateHFConfigurationForWorkstation.
 */
@Repository
public class PDHFReaderConfiguration extends PersistenceDelegate<HFReaderConfiguration> implements IPDHFReaderConfiguration {

	/**
	 * The column order here is a contract. readRow reads by position, and create binds in this
	 * order. Adding a column means changing getParams(5) and every index.
	 */
	private static final String FIELDS = "HFREADERCONFIGURATION_ID, WORKSTATION_ID, COMPORT, SYSTEMUSER_ID, TIMESTAMP";

	public PDHFReaderConfiguration() {
		TABLENAME = "HFREADERCONFIGURATION";
		TABLENAME_ID = "HFREADERCONFIGURATION_ID";
		// getParams(5) gives five placeholders, one for each FIELDS column.
		CREATE = "insert into HFREADERCONFIGURATION (" + FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update HFREADERCONFIGURATION set WORKSTATION_ID = ?, COMPORT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where HFREADERCONFIGURATION_ID = ?";
		LOAD = "select " + FIELDS + " from HFREADERCONFIGURATION where HFREADERCONFIGURATION_ID = ?";
		REMOVE = "delete from HFREADERCONFIGURATION where HFREADERCONFIGURATION_ID = ?";
	}

	private static void readRow(ResultSet rs, HFReaderConfiguration config) throws SQLException {
		// wasNull must be checked right after getLong, because getLong returns 0 for NULL. Rows
		// written by create or store with no workstation hold 0 and not NULL, so they read back as
		// Workstation(0).
		long id = rs.getLong(2);
		config.setWorkstation(rs.wasNull() ? null : new Workstation(id));
		config.setComport(rs.getInt(3));
		config.setSystemUserID(rs.getLong(4));
		config.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public long create(PreparedStatement stmt, HFReaderConfiguration config, long sysUserID) throws Exception {
		// The ID is set on config only after executeUpdate succeeds, so a failed insert leaves the
		// object's ID unchanged.
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		int index = 1;
		stmt.setLong(index++, id);
		stmt.setLong(index++, config.getWorkstation() == null ? 0L : config.getWorkstation().getID());
		stmt.setInt(index++, config.getComport());
		stmt.setLong(index++, sysUserID);
		// The row gets the server's current time and the calling user's ID, not values held by the
		// object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		config.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, HFReaderConfiguration config, long sysUserID) throws Exception {
		int index = 1;
		stmt.setLong(index++, config.getWorkstation() == null ? 0L : config.getWorkstation().getID());
		stmt.setInt(index++, config.getComport());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, config.getID());
		// No updated row means the ID no longer exists. This is reported with the same
		// NO_DATA_FOUND code that loadInfo uses for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, HFReaderConfiguration config) throws Exception {
		stmt.setLong(1, config.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readRow(rs, config);
		} finally {
			// Only the result set is closed here. The statement was passed in and is closed by its
			// owner.
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<HFReaderConfiguration> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<HFReaderConfiguration> al = new ArrayList<HFReaderConfiguration>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// "0=0" lets the optional condition always be appended with "and".
			String sql = "select " + FIELDS + " from HFREADERCONFIGURATION where 0=0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql = sql + " and " + sqlWhere;
			}
			stmt = Transaction.getConnection().prepareStatement(sql + " order by HFREADERCONFIGURATION_ID");
			if (sqlWhere != null) {
				// Placeholders exist only when getSQLWhere returned a condition, so binding is
				// skipped without one.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				HFReaderConfiguration config = new HFReaderConfiguration(rs.getLong(1));
				readRow(rs, config);
				al.add(config);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, the rows read before the failure are still
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// "workstation" must match exactly, while the column name matches in any case. Any other
		// property, such as "timestamp", throws IllegalArgumentException.
		if (property.equals("workstation") || property.equalsIgnoreCase("WORKSTATION_ID")) {
			return "WORKSTATION_ID";
		}
		if (property.equalsIgnoreCase("comport")) {
			return "COMPORT";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * The HF reader configuration of the workstation; null when it has none.
	 */
	@Override
	public PersistentObject findHFConfigurationForWorkstation(Workstation workstation) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// When a workstation has several rows, ordering by ID and reading one row makes the
			// lowest ID win.
			stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from HFREADERCONFIGURATION where WORKSTATION_ID = ? "
					+ "order by HFREADERCONFIGURATION_ID");
			stmt.setLong(1, workstation.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				HFReaderConfiguration config = new HFReaderConfiguration(rs.getLong(1));
				readRow(rs, config);
				return config;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Stores the HF reader configuration the workstation carries, for that workstation.
	 */
	@Override
	public void updateHFConfigurationForWorkstation(Workstation workstation) throws ServerArchipelException {
		// instanceof is false for null too, so a workstation without an HF configuration, or with
		// some other object, is left alone.
		if (!(workstation.getHfReaderConfiguration() instanceof HFReaderConfiguration)) {
			return;
		}
		HFReaderConfiguration config = (HFReaderConfiguration) workstation.getHfReaderConfiguration();
		// The back-link is set before store so that the WORKSTATION_ID written is this
		// workstation's ID.
		config.setWorkstation(workstation);
		// This only updates an existing row. For an object with no stored row, store throws
		// NO_DATA_FOUND, so a new configuration has to go through create.
		store(config);
	}
}
