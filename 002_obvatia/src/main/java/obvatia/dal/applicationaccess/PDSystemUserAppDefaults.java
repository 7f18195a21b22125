/*
 * Maps each system user's application defaults between the SYSTEMUSERAPPDEFAULTS table and
 * SystemUserAppDefaults objects, keyed by SYSTEMUSER_ID: three Y/N flags, an optional default
 * plant department, a mode number, the last updating user and a timestamp. The constructor gives
 * the inherited PersistenceDelegate fields their SQL texts, so parameter positions in those texts
 * must match the binding order in createOrStore and the column order read in loadInfo and
 * getCollection. loadInfo, create and store work on a statement handed in by the caller. The
 * remaining query methods take the connection from Transaction and close their own statement and
 * result set. Flags are written as "Y" or "N" and read back as true only for exactly "Y".
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SystemUserAppDefaults;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pa.PASystemUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDSystemUserAppDefaults extends PersistenceDelegate<SystemUserAppDefaults> implements IPDSystemUserAppDefaults {

	/**
	 * The insert text binds SYSTEMUSER_ID first and the update text binds it last, which is why
	 * createOrStore places the ID differently per operation.
	 */
	public PDSystemUserAppDefaults() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList<SystemUserAppDefaults> getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SystemUserAppDefaults> al = null;

		try {
			// The select ends in "where 0=0", so a criteria clause can be appended with " AND "
			// without checking whether a WHERE already exists.
			String sqlStatement = getSQLSelectAll();
			final String sqlWhere = getSQLWhere(sc);
			int index = 1;
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
			stmt = con.prepareStatement(sqlStatement);

			// Variables are bound only when a clause was appended; with no criteria the statement
			// has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint; the list still grows past it.
			al = new ArrayList<SystemUserAppDefaults>(rs.getFetchSize());
			while (rs.next()) {
				index = 1;
				// The index restarts at 1 for every row, and the first column, SYSTEMUSER_ID,
				// becomes the object's ID.
				SystemUserAppDefaults systemUserAppDefaults = new SystemUserAppDefaults(rs.getLong(index++));
				systemUserAppDefaults.setLeftHandOperation("Y".equals(rs.getString(index++)) ? true : false);
				systemUserAppDefaults.setPiecesNotBundles("Y".equals(rs.getString(index++)) ? true : false);
				systemUserAppDefaults.setPrintParkedSheet("Y".equals(rs.getString(index++)) ? true : false);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing department
				// apart from department 0; without it a NULL would become PlantDepartment(0).
				final long plantDepartmentID = rs.getLong(index++);
				if (!rs.wasNull()) {
					systemUserAppDefaults.setDefaultPlantDepartment(new PlantDepartment(plantDepartmentID));
				}
				systemUserAppDefaults.setPaMode(rs.getInt(index++));
				systemUserAppDefaults.setSystemUserID(rs.getLong(index++));
				systemUserAppDefaults.setTimestamp(rs.getTimestamp(index++));

				al.add(systemUserAppDefaults);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the caller gets null when the failure
			// came before the list was created, or the rows read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return (al);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SystemUserAppDefaults systemUserAppDefaults) throws SQLException {

		ResultSet rs = null;

		try {
			// The key is the only parameter and is not among the selected columns, so reading
			// starts at LEFTHANDEDOPERATION.
			stmt.setLong(1, systemUserAppDefaults.getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				int index = 1;
				systemUserAppDefaults.setLeftHandOperation("Y".equals(rs.getString(index++)) ? true : false);
				systemUserAppDefaults.setPiecesNotBundles("Y".equals(rs.getString(index++)) ? true : false);
				systemUserAppDefaults.setPrintParkedSheet("Y".equals(rs.getString(index++)) ? true : false);
				final long plantDepartmentID = rs.getLong(index++);
				if (!rs.wasNull()) {
					systemUserAppDefaults.setDefaultPlantDepartment(new PlantDepartment(plantDepartmentID));
				}
				systemUserAppDefaults.setPaMode(rs.getInt(index++));
				systemUserAppDefaults.setSystemUserID(rs.getLong(index++));
				systemUserAppDefaults.setTimestamp(rs.getTimestamp(index++));
			} else {
				// A missing row surfaces as an SQLException whose vendor code is NO_DATA_FOUND.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * For an insert the positions are ID 1, flags 2 to 4, department 5, mode 6, user 7, timestamp
	 * 8; for an update everything shifts down by one and the ID goes to 8. The stored timestamp is
	 * always the current time, not the object's own, and the returned value is the object's
	 * existing ID, not a generated key.
	 */
	public long createOrStore(PreparedStatement stmt, SystemUserAppDefaults systemUserAppDefaults, long sysUserID, boolean createOperation) throws SQLException {

		int rows;
		int index = 1;

		if (createOperation) {
			stmt.setLong(index++, systemUserAppDefaults.getID());
		}
		stmt.setString(index++, systemUserAppDefaults.isLeftHandOperation() ? "Y" : "N");
		stmt.setString(index++, systemUserAppDefaults.isPiecesNotBundles() ? "Y" : "N");
		stmt.setString(index++, systemUserAppDefaults.isPrintParkedSheet() ? "Y" : "N");
		if (systemUserAppDefaults.getDefaultPlantDepartment() != null) {
			stmt.setLong(index++, systemUserAppDefaults.getDefaultPlantDepartment().getID());
		} else {
			// Writing NULL here is what the wasNull checks in the readers rely on.
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setInt(index++, systemUserAppDefaults.getPaMode());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, systemUserAppDefaults.getID());
		}

		rows = stmt.executeUpdate();

		if (!createOperation) {
			// Only an update checks the count: zero rows means no record exists for that ID.
			if (rows == 0) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}

		return systemUserAppDefaults.getID();
	}

	@Override
	public long create(PreparedStatement stmt, SystemUserAppDefaults systemUserAppDefaults, long sysUserID) throws SQLException {
		return createOrStore(stmt, systemUserAppDefaults, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, SystemUserAppDefaults systemUserAppDefaults, long sysUserID) throws SQLException {
		createOrStore(stmt, systemUserAppDefaults, sysUserID, false);
	}

	/**
	 * Column order here must stay in step with the reads in getCollection, starting with
	 * SYSTEMUSER_ID.
	 */
	private static String getSQLSelectAll() {
		return " select SYSTEMUSER_ID, LEFTHANDEDOPERATION, PIECESNOTBUNDLES, PRINTPARKEDSHEET, DEFAULTPLANTDEPT_ID, PAMODE, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP "
				+ "  from SYSTEMUSERAPPDEFAULTS " + " where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return " select LEFTHANDEDOPERATION, PIECESNOTBUNDLES, PRINTPARKEDSHEET, DEFAULTPLANTDEPT_ID, PAMODE, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP "
				+ "  from SYSTEMUSERAPPDEFAULTS " + " where SYSTEMUSER_ID = ? ";
	}

	private static String getSQLInsert() {
		return new StringBuilder(" insert into SYSTEMUSERAPPDEFAULTS ").append(" (SYSTEMUSER_ID, LEFTHANDEDOPERATION, PIECESNOTBUNDLES, PRINTPARKEDSHEET, DEFAULTPLANTDEPT_ID, PAMODE, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) ").append(" values ( ")
				.append(getParams(8)).append(" )").toString();
	}

	private static String getSQLUpdate() {
		return " update SYSTEMUSERAPPDEFAULTS " + " set  LEFTHANDEDOPERATION = ?, PIECESNOTBUNDLES = ?, PRINTPARKEDSHEET = ?, DEFAULTPLANTDEPT_ID = ?, PAMODE = ?, UPDATEDBYSYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where SYSTEMUSER_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from SYSTEMUSERAPPDEFAULTS where SYSTEMUSER_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// FOR UPDATE locks the row for the rest of the current transaction while returning its
		// last updater and timestamp.
		return " select UPDATEDBYSYSTEMUSER_ID, TIMESTAMP" + " from SYSTEMUSERAPPDEFAULTS" + " where SYSTEMUSER_ID = ? for update ";
	}

	@Override
	public boolean existsRecordForCurrentSystemUser(long sysUserID) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// SELECT 1 only tests whether a row exists; the value itself is never read.
			stmt = con.prepareStatement("SELECT 1 "
										+ "  FROM SYSTEMUSERAPPDEFAULTS SU "
										+ " WHERE SU.SYSTEMUSER_ID = ?");
			stmt.setLong(1, sysUserID);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			// If the handler returns instead of throwing, an error is reported as no record.
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return true;
	}

	@Override
	public PASystemUserDTO getSystemUserPackingAssistantInfo(String mobileUser) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PASystemUserDTO paSystemUserDTO = null;

		try {
			// The inner join with PLANTDEPARTMENT drops users whose DEFAULTPLANTDEPT_ID is NULL or
			// matches no department, so for them the method returns null just as for an unknown
			// username.
			final String sqlStatement1 = "select SUA.SYSTEMUSER_ID,\n"
											+ "       SU.EMPLOYEE_ID,\n"
											+ "       SUA.LEFTHANDEDOPERATION,\n"
											+ "       SUA.PIECESNOTBUNDLES,\n"
											+ "       SUA.PRINTPARKEDSHEET,\n"
											+ "       SUA.DEFAULTPLANTDEPT_ID,\n"
											+ "       SUA.PAMODE\n"
											+ "  from SYSTEMUSERAPPDEFAULTS SUA, SYSTEMUSER SU, PLANTDEPARTMENT PD\n"
											+ " where SUA.SYSTEMUSER_ID = SU.SYSTEMUSER_ID\n"
											+ "   and SUA.DEFAULTPLANTDEPT_ID = PD.PLANTDEPARTMENT_ID\n"
											+ "   and SU.USERNAME = ?";

			stmt = con.prepareStatement(sqlStatement1);
			int index = 1;
			stmt.setString(index++, mobileUser);

			rs = stmt.executeQuery();
			// Only the first matching row is used.
			if (rs.next()) {
				index = 1;
				paSystemUserDTO = new PASystemUserDTO();
				paSystemUserDTO.setId(rs.getLong(index++));
				paSystemUserDTO.setEmployeeID(rs.getLong(index++));
				paSystemUserDTO.setLeftHandedOperation("Y".equals(rs.getString(index++)) ? true : false);
				paSystemUserDTO.setPiecesNotBundles("Y".equals(rs.getString(index++)) ? true : false);
				paSystemUserDTO.setPrintParkedSheet("Y".equals(rs.getString(index++)) ? true : false);
				// The equality join guarantees a non-null department ID here, so no wasNull check
				// is needed.
				paSystemUserDTO.setDefaultPlantDepartmentId(rs.getLong(index++));
				paSystemUserDTO.setPaMode(rs.getInt(index++));
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return paSystemUserDTO;
	}
}
