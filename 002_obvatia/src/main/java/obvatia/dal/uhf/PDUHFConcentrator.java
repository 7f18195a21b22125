/*
 * Stores and reads UHFCONCENTRATOR rows for the generic persistence base. The constructor fills in
 * the base's table name and its insert, update, load and delete SQL. create, store and loadInfo
 * receive a statement already prepared from that SQL and only bind values and execute it.
 * bindValues and readRow share the column order of FIELDS, so a new column has to be added to
 * FIELDS, STORE, bindValues and readRow together. The other queries reach concentrators by code or
 * through their WORKSTATIONUHFREADER links. Each of them uses the current Transaction's connection
 * and closes its own statement and result set.
 */
package obvatia.dal.uhf;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.bl.uhf.UHFConcentrator;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.bl.uhf.WorkstationUHFReader;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for UHFCONCENTRATOR: the middleware host that the UHF readers of a plant
 * are connected to. Readers are linked to it through WORKSTATIONUHFREADER.
 */
@Repository
public class PDUHFConcentrator extends PersistenceDelegate<UHFConcentrator> implements IPDUHFConcentrator {

	/**
	 * Column order used by CREATE and LOAD. readRow reads by position in this order (2 code
	 * through 10 timestamp), so reordering these names shifts every index it reads.
	 */
	private static final String FIELDS = "uhfconcentrator_id, code, description, hostname, httpportnumber,"
			+ " accessiblefromcentral, consoleaddress, plant_id, systemuser_id, timestamp";

	/**
	 * Selects the same columns as FIELDS so readRow can read the row. Ordering by link ID makes
	 * the concentrator of the lowest link ID come first when a configuration has several links,
	 * and only that first row is used.
	 */
	private static final String SQL_FOR_READER_CONFIGURATION =
			"select c.uhfconcentrator_id, c.code, c.description, c.hostname, c.httpportnumber, c.accessiblefromcentral,"
			+ " c.consoleaddress, c.plant_id, c.systemuser_id, c.timestamp"
			+ " from uhfconcentrator c, workstationuhfreader wur"
			+ " where wur.uhfreaderconfiguration_id = ? and c.uhfconcentrator_id = wur.uhfconcentrator_id"
			+ " order by wur.workstationuhfreader_id";

	/**
	 * Returns only IDs from the link table. The workstation and configuration are not joined.
	 */
	private static final String SQL_READERS_IN_USE =
			"select wur.workstationuhfreader_id, wur.workstation_id, wur.uhfreaderconfiguration_id"
			+ " from workstationuhfreader wur where wur.uhfconcentrator_id = ? order by wur.workstationuhfreader_id";

	private static final String SQL_PLANT_FOR_CODE = "select plant_id from uhfconcentrator where code = ?";

	/**
	 * Matches the plant by its code, not its ID. A count query always yields one row, holding 0
	 * when no concentrator belongs to a plant with that code.
	 */
	private static final String SQL_COUNT_FOR_PLANT =
			"select count(*) from uhfconcentrator c, plant p where p.code = ? and c.plant_id = p.plant_id";

	public PDUHFConcentrator() {
		TABLENAME = "UHFCONCENTRATOR";
		TABLENAME_ID = "UHFCONCENTRATOR_ID";
		// Ten placeholders, one per FIELDS column. create binds the ID at 1 and bindValues fills 2
		// to 10.
		CREATE = "insert into UHFCONCENTRATOR (" + FIELDS + ") values (" + getParams(10) + ")";
		// The ID comes last here, as the tenth placeholder, after the nine values that bindValues
		// binds from index 1.
		STORE = "update UHFCONCENTRATOR set code = ?, description = ?, hostname = ?, httpportnumber = ?,"
				+ " accessiblefromcentral = ?, consoleaddress = ?, plant_id = ?, systemuser_id = ?, timestamp = ?"
				+ " where uhfconcentrator_id = ?";
		LOAD = "select " + FIELDS + " from UHFCONCENTRATOR where uhfconcentrator_id = ?";
		REMOVE = "delete from UHFCONCENTRATOR where uhfconcentrator_id = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UHFConcentrator concentrator, long sysUserID) throws Exception {
		// The ID is set on the object only after executeUpdate returns. A failed insert therefore
		// leaves the object without the new ID.
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		stmt.setLong(1, id);
		bindValues(stmt, 2, concentrator, sysUserID);
		stmt.executeUpdate();
		concentrator.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UHFConcentrator concentrator, long sysUserID) throws Exception {
		int index = bindValues(stmt, 1, concentrator, sysUserID);
		stmt.setLong(index, concentrator.getID());
		// Zero updated rows means no row has this ID. That case is raised as a NO_DATA_FOUND
		// SQLException instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Binds the nine non-ID columns starting at index and returns the next free index. From 2 it
	 * fills 2 to 10 and returns 11 (create). From 1 it fills 1 to 9 and returns 10, where store
	 * then binds the ID.
	 */
	private int bindValues(PreparedStatement stmt, int index, UHFConcentrator concentrator, long sysUserID) throws SQLException {
		stmt.setString(index++, concentrator.getCode());
		stmt.setString(index++, concentrator.getDescription());
		stmt.setString(index++, concentrator.getHostName());
		stmt.setInt(index++, concentrator.getHttpPortNumber());
		// readRow maps only "Y" back to true, so a null or any other value reads as false.
		stmt.setString(index++, concentrator.isAccessibleFromCentral() ? "Y" : "N");
		stmt.setString(index++, concentrator.getConsoleAddress());
		// A missing plant is stored as 0. readRow later turns that into a Plant with ID 0, not
		// into null.
		stmt.setLong(index++, concentrator.getPlant() == null ? 0L : concentrator.getPlant().getID());
		stmt.setLong(index++, sysUserID);
		// The row timestamp is always the server's current time, whatever timestamp the object
		// holds.
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UHFConcentrator concentrator) throws Exception {
		stmt.setLong(1, concentrator.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An empty result becomes a NO_DATA_FOUND error, so loading an unknown ID fails
			// instead of leaving the object untouched.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readRow(rs, concentrator);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<UHFConcentrator> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<UHFConcentrator> al = new ArrayList<UHFConcentrator>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// the plant's code and name are read with the concentrator: the middleware shows them
			String sql = "select UHFConcentrator.uhfconcentrator_id, UHFConcentrator.code, UHFConcentrator.description,"
					+ " UHFConcentrator.hostname, UHFConcentrator.httpportnumber, UHFConcentrator.accessiblefromcentral,"
					+ " UHFConcentrator.consoleaddress, UHFConcentrator.plant_id, UHFConcentrator.systemuser_id, UHFConcentrator.timestamp,"
					+ " p.code, p.name from UHFCONCENTRATOR UHFConcentrator left join PLANT p on p.plant_id = UHFConcentrator.plant_id where 0=0";
			// "where 0=0" lets the criteria text always follow " and ". Variables are bound only
			// when there is criteria text.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql = sql + " and " + sqlWhere;
			}
			stmt = Transaction.getConnection().prepareStatement(sql + " order by UHFConcentrator.code");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UHFConcentrator concentrator = new UHFConcentrator(rs.getLong(1));
				readRow(rs, concentrator);
				// getPlant() is never null here because readRow always sets a Plant. Columns 11
				// and 12 come from the left join and are null when no plant row matches plant_id,
				// for example when it is 0.
				concentrator.getPlant().setCode(rs.getString(11));
				concentrator.getPlant().setName(rs.getString(12));
				al.add(concentrator);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, the concentrators read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Columns are qualified with the UHFConcentrator alias because the collection query also
		// joins PLANT, which has its own code column. An unknown property throws
		// IllegalArgumentException.
		if (property.equals("UHFConcentrator.code") || property.equals("code")) {
			return "UHFConcentrator.CODE";
		}
		if (property.equals("description")) {
			return "UHFConcentrator.DESCRIPTION";
		}
		if (property.equals("plant") || property.equalsIgnoreCase("PLANT_ID")) {
			return "UHFConcentrator.PLANT_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * The reader links (workstation and reader configuration) of the concentrator.
	 */
	@Override
	public List<WorkstationUHFReader> getWorkstationsInUseByUHFConcentrator(long uhfConcentratorId) throws ServerArchipelException {
		List<WorkstationUHFReader> readers = new ArrayList<WorkstationUHFReader>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(SQL_READERS_IN_USE);
			stmt.setLong(1, uhfConcentratorId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The workstation and the configuration carry only their IDs; nothing else of them
				// is read.
				WorkstationUHFReader reader = new WorkstationUHFReader(rs.getLong(1));
				reader.setWorkstation(new Workstation(rs.getLong(2)));
				reader.setUhfReaderConfiguration(new UhfReaderConfiguration(rs.getLong(3)));
				readers.add(reader);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return readers;
	}

	/**
	 * The plant of the concentrator with the code; null when no concentrator has it.
	 */
	@Override
	public Plant getPlantFromUhfConcentratorCode(String code) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(SQL_PLANT_FOR_CODE);
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			// Only the first matching row is used.
			if (rs.next()) {
				return new Plant(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Number of concentrators of the plant with the code (checked against the licence module).
	 */
	@Override
	public int getNumberOfConcentratorOnPlant(String plant) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(SQL_COUNT_FOR_PLANT);
			stmt.setString(1, plant);
			rs = stmt.executeQuery();
			// count(*) always returns a row, so the fallback 0 is reached only after an error that
			// handle did not rethrow.
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * The concentrator the reader configuration is connected to; null when it is linked to none.
	 */
	@Override
	public UHFConcentrator findConcentratorForUhfReaderConfiguration(long idUhfReaderConfiguration) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(SQL_FOR_READER_CONFIGURATION);
			stmt.setLong(1, idUhfReaderConfiguration);
			rs = stmt.executeQuery();
			if (rs.next()) {
				UHFConcentrator concentrator = new UHFConcentrator(rs.getLong(1));
				readRow(rs, concentrator);
				return concentrator;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Column 1, the ID, is given through the constructor by the caller, and column 9
	 * (systemuser_id) is not read.
	 */
	private void readRow(ResultSet rs, UHFConcentrator concentrator) throws SQLException {
		concentrator.setCode(rs.getString(2));
		concentrator.setDescription(rs.getString(3));
		concentrator.setHostName(rs.getString(4));
		concentrator.setHttpPortNumber(rs.getInt(5));
		concentrator.setAccessibleFromCentral("Y".equals(rs.getString(6)));
		concentrator.setConsoleAddress(rs.getString(7));
		concentrator.setPlant(new Plant(rs.getLong(8)));
		concentrator.setTimestamp(rs.getTimestamp(10));
	}
}
