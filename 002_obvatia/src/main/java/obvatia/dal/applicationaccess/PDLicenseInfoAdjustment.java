/*
 * Stores and reads license adjustment rows in the LICENSEINFOADJUSTMENT table over JDBC, on top of
 * the generic persistence delegate. The constructor puts the insert, update, delete, single-row
 * select and lock SQL into inherited fields. createOrStore binds parameters in the same column
 * order as the insert and update text, while getCollection and loadInfo read result columns by
 * position, so SQL text and index order must change together. A plant is recorded either by
 * PLANT_ID or, when it has no positive ID, by PLANTCODE. updatePlantIDForPlantCode later turns
 * such codes into IDs, and two lookup queries test whether matching license pairs exist.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LicenseInfo;
import obvatia.bl.applicationaccess.LicenseInfoAdjustment;
import obvatia.bl.applicationaccess.LicenseTransType;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDLicenseInfoAdjustment extends PersistenceDelegate<LicenseInfoAdjustment> implements
		IPDLicenseInfoAdjustment {

	/**
	 * Used by getCollection to load a plant's details for each row whose PLANT_ID is not null, so
	 * it must hold a delegate before that call.
	 */
	private IPDPlant pdPlant = null;

	/**
	 * Fills the inherited SQL fields from the static builders below.
	 */
	public PDLicenseInfoAdjustment() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Appends the criteria with " AND " after the "where 0=0" base query and binds their values
	 * only when there is a WHERE part. If an exception is handled before the list is created and
	 * the handler returns, null is returned instead of a list.
	 */
	public ArrayList<LicenseInfoAdjustment> getCollection(final SelectionCriteria sc) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<LicenseInfoAdjustment> al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			final String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint. A value of 0 still gives a list that grows
			// as needed.
			al = new ArrayList<LicenseInfoAdjustment>(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				final LicenseInfoAdjustment licenseInfoAdjustment = new LicenseInfoAdjustment(rs.getLong(index++));
				licenseInfoAdjustment.setFirstLicenseInfo(new LicenseInfo(rs.getLong(index++)));
				// getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
				// second license from an ID of 0.
				final long secondLicenseInfoID = rs.getLong(index++);
				if (!rs.wasNull()) {
					licenseInfoAdjustment.setSecondLicenseInfo(new LicenseInfo(secondLicenseInfoID));
				} else {
					licenseInfoAdjustment.setSecondLicenseInfo(null);
				}
				licenseInfoAdjustment.setLicenseTransType(new LicenseTransType(rs.getLong(index++)));
				final long plantID = rs.getLong(index++);
				if (!rs.wasNull()) {
					final Plant plant = new Plant(plantID);
					pdPlant.loadInfo(plant);
					licenseInfoAdjustment.setPlant(plant);
				} else {
					// A missing PLANT_ID still gets a Plant object, so the PLANTCODE read below
					// has somewhere to go.
					final Plant plant = new Plant();
					licenseInfoAdjustment.setPlant(plant);
				}
				licenseInfoAdjustment.setModuleCode(rs.getString(index++));
				licenseInfoAdjustment.setModuleName(rs.getString(index++));
				licenseInfoAdjustment.setNewValue(rs.getString(index++));
				licenseInfoAdjustment.setOldValue(rs.getString(index++));
				// PLANTCODE is copied only onto plants without a positive ID. Otherwise the column
				// is skipped so the index stays on SYSTEMUSER_ID.
				if (licenseInfoAdjustment.getPlant() != null && licenseInfoAdjustment.getPlant().getID() <= 0) {
					licenseInfoAdjustment.getPlant().setCode(rs.getString(index++));
				} else {
					index++;
				}
				licenseInfoAdjustment.setSystemUserID(rs.getLong(index++));
				licenseInfoAdjustment.setTimestamp(rs.getTimestamp(index++));
				al.add(licenseInfoAdjustment);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Expects the LOAD statement, which leaves out the ID column, so index 1 is
	 * FIRSTLICENSEINFO_ID. A missing row becomes an SQLException carrying NO_DATA_FOUND. Only the
	 * result set is closed, because the statement belongs to the caller.
	 */
	public void loadInfo(final PreparedStatement stmt, final LicenseInfoAdjustment licenseInfoAdjustment)
			throws SQLException {
		ResultSet rs = null;
		try {
			stmt.setLong(1, licenseInfoAdjustment.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int index = 1;
			licenseInfoAdjustment.setFirstLicenseInfo(new LicenseInfo(rs.getLong(index++)));
			final long secondLicenseInfoID = rs.getLong(index++);
			if (!rs.wasNull()) {
				licenseInfoAdjustment.setSecondLicenseInfo(new LicenseInfo(secondLicenseInfoID));
			} else {
				licenseInfoAdjustment.setSecondLicenseInfo(null);
			}
			licenseInfoAdjustment.setLicenseTransType(new LicenseTransType(rs.getLong(index++)));
			final long plantID = rs.getLong(index++);
			// Unlike getCollection, a null PLANT_ID leaves the plant null here, so PLANTCODE is
			// skipped for such rows.
			if (!rs.wasNull()) {
				licenseInfoAdjustment.setPlant(new Plant(plantID));
			} else {
				licenseInfoAdjustment.setPlant(null);
			}
			licenseInfoAdjustment.setModuleCode(rs.getString(index++));
			licenseInfoAdjustment.setModuleName(rs.getString(index++));
			licenseInfoAdjustment.setNewValue(rs.getString(index++));
			licenseInfoAdjustment.setOldValue(rs.getString(index++));
			if (licenseInfoAdjustment.getPlant() != null) {
				licenseInfoAdjustment.getPlant().setCode(rs.getString(index++));
			} else {
				index++;
			}
			licenseInfoAdjustment.setSystemUserID(rs.getLong(index++));
			licenseInfoAdjustment.setTimestamp(rs.getTimestamp(index++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads the referenced objects through genericLoadInfo. The second license and the plant are
	 * nullable and are skipped when absent.
	 */
	public void loadDetails(final LicenseInfoAdjustment licenseInfoAdjustment) throws ServerArchipelException {
		genericLoadInfo(licenseInfoAdjustment.getFirstLicenseInfo());
		if (licenseInfoAdjustment.getSecondLicenseInfo() != null) {
			genericLoadInfo(licenseInfoAdjustment.getSecondLicenseInfo());
		}
		genericLoadInfo(licenseInfoAdjustment.getLicenseTransType());
		if (licenseInfoAdjustment.getPlant() != null) {
			genericLoadInfo(licenseInfoAdjustment.getPlant());
		}
	}

	/**
	 * Insert and update share one binding routine. On create the ID is parameter 1 and TIMESTAMP
	 * is 12. On store FIRSTLICENSEINFO_ID is 1, TIMESTAMP is 11 and the ID goes last at 12 for the
	 * WHERE clause. Returns the new ID on create and 0 on store.
	 */
	public long createOrStore(final PreparedStatement stmt, final LicenseInfoAdjustment licenseInfoAdjustment,
			final long sysUserID, final boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		if (createOperation) {
			try {
				// Any failure to get the next ID becomes an SQLException with a message from the
				// resource bundle. The original exception is not attached.
				id = getTableNextID("LICENSEINFOADJUSTMENT");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The ID is set on the object before the insert runs, so a failed insert leaves the
			// object holding that unused ID.
			licenseInfoAdjustment.setID(id);
			stmt.setLong(index++, licenseInfoAdjustment.getID());
		}
		stmt.setLong(index++, licenseInfoAdjustment.getFirstLicenseInfo().getID());
		if (licenseInfoAdjustment.getSecondLicenseInfo() != null) {
			stmt.setLong(index++, licenseInfoAdjustment.getSecondLicenseInfo().getID());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		stmt.setLong(index++, licenseInfoAdjustment.getLicenseTransType().getID());
		// For a non-null plant, exactly one of PLANT_ID and PLANTCODE is written: the ID when it
		// is positive, otherwise the code. With no plant, both are written as null.
		if (licenseInfoAdjustment.getPlant() != null && licenseInfoAdjustment.getPlant().getID() > 0) {
			stmt.setLong(index++, licenseInfoAdjustment.getPlant().getID());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		stmt.setString(index++, licenseInfoAdjustment.getModuleCode());
		stmt.setString(index++, licenseInfoAdjustment.getModuleName());
		stmt.setString(index++, licenseInfoAdjustment.getNewValue());
		stmt.setString(index++, licenseInfoAdjustment.getOldValue());
		if (licenseInfoAdjustment.getPlant() != null && licenseInfoAdjustment.getPlant().getID() <= 0) {
			stmt.setString(index++, licenseInfoAdjustment.getPlant().getCode());
		} else {
			stmt.setString(index++, null);
		}
		stmt.setLong(index++, sysUserID);
		// The stored timestamp always comes from the current clock and never from the object's own
		// timestamp.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, licenseInfoAdjustment.getID());
		}
		final int rows = stmt.executeUpdate();
		// An update that matches no row is reported as NO_DATA_FOUND. The row count of an insert
		// is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	public long create(final PreparedStatement stmt, final LicenseInfoAdjustment licenseInfoAdjustment,
			final long sysUserID) throws SQLException {
		return createOrStore(stmt, licenseInfoAdjustment, sysUserID, true);
	}

	public void store(final PreparedStatement stmt, final LicenseInfoAdjustment licenseInfoAdjustment,
			final long sysUserID) throws SQLException {
		createOrStore(stmt, licenseInfoAdjustment, sysUserID, false);
	}

	/**
	 * "where 0=0" lets getCollection append " AND ..." criteria without checking whether a WHERE
	 * clause already exists.
	 */
	private static final String getSQLSelectAll() {
		return " select LICENSEINFOADJUSTMENT_ID, FIRSTLICENSEINFO_ID, SECONDLICENSEINFO_ID, LICENSETRANSTYPE_ID, PLANT_ID,  \t\t\t MODULECODE, MODULENAME, NEWVALUE, OLDVALUE, PLANTCODE, SYSTEMUSER_ID, TIMESTAMP  from LICENSEINFOADJUSTMENT  where 0=0";
	}

	private static final String getSQLSelectOneRecord() {
		return " select FIRSTLICENSEINFO_ID, SECONDLICENSEINFO_ID, LICENSETRANSTYPE_ID, PLANT_ID, \t\t\t\t MODULECODE, MODULENAME, NEWVALUE, OLDVALUE, PLANTCODE, SYSTEMUSER_ID, TIMESTAMP  from LICENSEINFOADJUSTMENT  where LICENSEINFOADJUSTMENT_ID = ? ";
	}

	/**
	 * The twelve listed columns are bound by createOrStore in exactly this order, starting with
	 * the ID.
	 */
	private static final String getSQLInsert() {
		return new StringBuilder(
				" insert into LICENSEINFOADJUSTMENT (LICENSEINFOADJUSTMENT_ID, FIRSTLICENSEINFO_ID, SECONDLICENSEINFO_ID, LICENSETRANSTYPE_ID, PLANT_ID, MODULECODE, MODULENAME, NEWVALUE, OLDVALUE, PLANTCODE, SYSTEMUSER_ID, TIMESTAMP )  values ( ")
				.append(getParams(12)).append(" )").toString();
	}

	private static final String getSQLUpdate() {
		return " update LICENSEINFOADJUSTMENT  set  FIRSTLICENSEINFO_ID = ?, SECONDLICENSEINFO_ID = ?, LICENSETRANSTYPE_ID = ?, PLANT_ID = ?, MODULECODE = ?, MODULENAME = ?, NEWVALUE = ?, OLDVALUE = ?, PLANTCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where LICENSEINFOADJUSTMENT_ID = ? ";
	}

	private static final String getSQLDelete() {
		return " delete from LICENSEINFOADJUSTMENT where LICENSEINFOADJUSTMENT_ID = ? ";
	}

	/**
	 * The "for update" clause locks the row while its user and timestamp are read.
	 */
	private static final String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from LICENSEINFOADJUSTMENT where LICENSEINFOADJUSTMENT_ID = ? for update ";
	}

	/**
	 * Maps each property name to the column of the same name. Any other name throws
	 * IllegalArgumentException.
	 */
	public String getDBColumnByProperty(final String property) {
		if (property.equals("LICENSEINFOADJUSTMENT_ID")) {
			return "LICENSEINFOADJUSTMENT_ID";
		} else if (property.equals("FIRSTLICENSEINFO_ID")) {
			return "FIRSTLICENSEINFO_ID";
		} else if (property.equals("SECONDLICENSEINFO_ID")) {
			return "SECONDLICENSEINFO_ID";
		} else if (property.equals("LICENSETRANSTYPE_ID")) {
			return "LICENSETRANSTYPE_ID";
		} else if (property.equals("PLANT_ID")) {
			return "PLANT_ID";
		} else if (property.equals("MODULECODE")) {
			return "MODULECODE";
		} else if (property.equals("MODULENAME")) {
			return "MODULENAME";
		} else if (property.equals("OLDVALUE")) {
			return "OLDVALUE";
		} else if (property.equals("NEWVALUE")) {
			return "NEWVALUE";
		} else if (property.equals("SYSTEMUSER_ID")) {
			return "SYSTEMUSER_ID";
		} else if (property.equals("TIMESTAMP")) {
			return "TIMESTAMP";
		} else if (property.equals("PLANTCODE")) {
			return "PLANTCODE";
		} else {
			throw new IllegalArgumentException(new StringBuilder("Wrong column property ").append(property).toString());
		}
	}

	/**
	 * The arguments are bound crosswise: clientLicenseID goes to FIRSTLICENSEINFO_ID and
	 * serverLicenseID to SECONDLICENSEINFO_ID. Returns true if any row matches, and false when
	 * none matches or an SQLException was handled.
	 */
	public boolean isPlantAffectedByNewLicense(final long serverLicenseID, final long clientLicenseID,
			final long plantID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement = "select 1 from LICENSEINFOADJUSTMENT LIA where LIA.FIRSTLICENSEINFO_ID = ? and LIA.SECONDLICENSEINFO_ID = ? and LIA.PLANT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, clientLicenseID);
			stmt.setLong(index++, serverLicenseID);
			stmt.setLong(index++, plantID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;
	}

	/**
	 * Rows kept by plant code only get the real plant ID and have their code cleared, so
	 * afterwards they follow the PLANT_ID path in createOrStore. The acting user comes from the
	 * session. SQLExceptions go to the handler and are not rethrown here.
	 */
	public void updatePlantIDForPlantCode(final long plantID, final String plantCode) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			final String sqlStatement = new StringBuilder("update LICENSEINFOADJUSTMENT LIA").append("\n")
					.append("   set LIA.PLANT_ID      = ?,").append("\n")
					.append("       LIA.PLANTCODE     = null,").append("\n").append("       LIA.SYSTEMUSER_ID = ?,")
					.append("\n").append("       LIA.TIMESTAMP     = ?").append("\n")
					.append(" where LIA.PLANT_ID is null").append("\n").append("   and LIA.PLANTCODE = ?").toString();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plantID);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			// Uses the local date-time, where createOrStore takes System.currentTimeMillis. Both
			// give the server's current time.
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setString(index++, plantCode);
			stmt.executeUpdate();
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The pair is ordered: a row stored as (b, a) does not match a call with (a, b). A handled
	 * SQLException gives false.
	 */
	public boolean existsComparisonBetweenLicenses(final long firstLicenseInfoID, final long secondLicenseInfoID)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement = new StringBuilder("select 1").append("\n").append("  from LICENSEINFOADJUSTMENT LIA")
					.append("\n").append(" where LIA.FIRSTLICENSEINFO_ID = ?").append("\n")
					.append("   and LIA.SECONDLICENSEINFO_ID = ?").toString();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, firstLicenseInfoID);
			stmt.setLong(index++, secondLicenseInfoID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;
	}

}
