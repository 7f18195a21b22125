/*
 * Stores and reads UHF reader configurations, each holding a plant and a description. create,
 * store and loadInfo bind and execute statements prepared from the constructor's SQL and read rows
 * through readRow. getCollection lists configurations by description.
 * getUhfReaderConfigForWorkstation follows a workstation's WORKSTATIONUHFREADER link to its
 * configuration.
 */
package obvatia.dal.uhf;

import obvatia.bl.plant.Plant;
import obvatia.bl.uhf.UhfReaderConfiguration;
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
 * Persistence delegate for UHFREADERCONFIGURATION: the configuration of a UHF reader (plant and
 * description), linked to workstations through WORKSTATIONUHFREADER.
 */
@Repository
public class PDUhfReaderConfiguration extends PersistenceDelegate<UhfReaderConfiguration> implements IPDUhfReaderConfiguration {

	/**
	 * readRow reads by position in this order: 2 plant, 3 description, 5 timestamp.
	 */
	private static final String FIELDS = "uhfreaderconfiguration_id, plant_id, description, systemuser_id, timestamp";

	/**
	 * Selects the same columns as FIELDS so readRow can be reused. Ordering by link ID makes the
	 * configuration of the workstation's lowest link ID come first.
	 */
	private static final String SQL_FOR_WORKSTATION =
			"select c.uhfreaderconfiguration_id, c.plant_id, c.description, c.systemuser_id, c.timestamp"
			+ " from uhfreaderconfiguration c, workstationuhfreader wur"
			+ " where wur.workstation_id = ? and c.uhfreaderconfiguration_id = wur.uhfreaderconfiguration_id"
			+ " order by wur.workstationuhfreader_id";

	public PDUhfReaderConfiguration() {
		TABLENAME = "UHFREADERCONFIGURATION";
		TABLENAME_ID = "UHFREADERCONFIGURATION_ID";
		// Five placeholders. create binds ID, plant, description, user and timestamp in this
		// order.
		CREATE = "insert into UHFREADERCONFIGURATION (" + FIELDS + ") values (" + getParams(5) + ")";
		// The ID is the fifth placeholder, after the four values set in store.
		STORE = "update UHFREADERCONFIGURATION set plant_id = ?, description = ?, systemuser_id = ?, timestamp = ?"
				+ " where uhfreaderconfiguration_id = ?";
		LOAD = "select " + FIELDS + " from UHFREADERCONFIGURATION where uhfreaderconfiguration_id = ?";
		REMOVE = "delete from UHFREADERCONFIGURATION where uhfreaderconfiguration_id = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UhfReaderConfiguration config, long sysUserID) throws Exception {
		// The new ID comes from getTableNextID on the current transaction's connection. It is put
		// on the config only after the insert runs.
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		int index = 1;
		stmt.setLong(index++, id);
		// A missing plant is stored as 0, which readRow reads back as a Plant with ID 0.
		stmt.setLong(index++, config.getPlant() == null ? 0L : config.getPlant().getID());
		stmt.setString(index++, config.getDescription());
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the server's current time.
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		config.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UhfReaderConfiguration config, long sysUserID) throws Exception {
		int index = 1;
		stmt.setLong(index++, config.getPlant() == null ? 0L : config.getPlant().getID());
		stmt.setString(index++, config.getDescription());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, config.getID());
		// Zero updated rows means no configuration has this ID, and it is raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UhfReaderConfiguration config) throws Exception {
		stmt.setLong(1, config.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row fails with NO_DATA_FOUND instead of leaving config unchanged.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readRow(rs, config);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<UhfReaderConfiguration> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<UhfReaderConfiguration> al = new ArrayList<UhfReaderConfiguration>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// "where 0=0" lets criteria text be appended after " and ". Variables are bound only
			// when such text exists.
			String sql = "select " + FIELDS + " from UHFREADERCONFIGURATION where 0=0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql = sql + " and " + sqlWhere;
			}
			// Results are sorted by description.
			stmt = Transaction.getConnection().prepareStatement(sql + " order by description");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UhfReaderConfiguration config = new UhfReaderConfiguration(rs.getLong(1));
				readRow(rs, config);
				al.add(config);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("description")) {
			return "DESCRIPTION";
		}
		// The property name and the column name, in any case, both map to PLANT_ID. Any other name
		// throws IllegalArgumentException.
		if (property.equals("plant") || property.equalsIgnoreCase("PLANT_ID")) {
			return "PLANT_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * The reader configuration linked to the workstation (the first link when there are several);
	 * null when the workstation has no UHF reader.
	 */
	@Override
	public UhfReaderConfiguration getUhfReaderConfigForWorkstation(long workstationID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(SQL_FOR_WORKSTATION);
			stmt.setLong(1, workstationID);
			rs = stmt.executeQuery();
			// Only the first row, the one with the lowest link ID, is read.
			if (rs.next()) {
				UhfReaderConfiguration config = new UhfReaderConfiguration(rs.getLong(1));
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

	private void readRow(ResultSet rs, UhfReaderConfiguration config) throws SQLException {
		// The plant is always set, with ID 0 when the column holds 0. Column 4 (systemuser_id) is
		// not read.
		config.setPlant(new Plant(rs.getLong(2)));
		config.setDescription(rs.getString(3));
		config.setTimestamp(rs.getTimestamp(5));
	}
}
