/*
 * Persists UHF reader statuses keyed by reader configuration ID. No ID is generated: create writes
 * the ID the status already carries, and every lookup filters on uhfreaderconfiguration_id.
 * create, store and loadInfo bind and execute statements prepared from the constructor's SQL.
 * getCollection and findUHFReaderStatus fill objects through readRow, and
 * findUhfReaderStatusForProductionProcessBuffer reduces all readers feeding a buffer to one
 * status. A missing last-seen time is written as SQL NULL through setTimestampOrNull.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for UHFREADERSTATUS: the last known status of a UHF reader (1 connected,
 * -1 failure). There is one row per reader configuration; the status carries the ID of its
 * reader configuration.
 */
@Repository
public class PDUHFReaderStatus extends PersistenceDelegate<UHFReaderStatus> implements IPDUHFReaderStatus {

	private static final String FIELDS = "uhfreaderconfiguration_id, status, timestamplastseen, systemuser_id, timestamp";

	/**
	 * Worst status of the readers of the workstations that feed a production process buffer; a reader
	 * without a stored status counts as not connected.
	 */
	private static final String SQL_STATUS_FOR_BUFFER =
			"select min(nvl(rs.status, -1)) from workstation ws join workstationuhfreader wur on wur.workstation_id = ws.workstation_id"
			+ " left join uhfreaderstatus rs on rs.uhfreaderconfiguration_id = wur.uhfreaderconfiguration_id"
			+ " where ws.productionprocessbuffer_id = ?";

	public PDUHFReaderStatus() {
		TABLENAME = "UHFREADERSTATUS";
		// The key column is the configuration ID, so the base's ID-based operations address the
		// one status row of a reader configuration.
		TABLENAME_ID = "UHFREADERCONFIGURATION_ID";
		CREATE = "insert into UHFREADERSTATUS (" + FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update UHFREADERSTATUS set status = ?, timestamplastseen = ?, systemuser_id = ?, timestamp = ?"
				+ " where uhfreaderconfiguration_id = ?";
		LOAD = "select " + FIELDS + " from UHFREADERSTATUS where uhfreaderconfiguration_id = ?";
		REMOVE = "delete from UHFREADERSTATUS where uhfreaderconfiguration_id = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UHFReaderStatus status, long sysUserID) throws Exception {
		int index = 1;
		// The status's own ID is written as the key, so the caller must set it to the
		// configuration ID before creating.
		stmt.setLong(index++, status.getID());
		stmt.setInt(index++, status.getStatus());
		setTimestampOrNull(stmt, index++, status.getTimeStampLastSeen());
		stmt.setLong(index++, sysUserID);
		// create keeps a timestamp the object already has and uses the current time only when it
		// has none. store always writes the current time.
		stmt.setTimestamp(index++, status.getTimestamp() != null ? status.getTimestamp() : new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return status.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UHFReaderStatus status, long sysUserID) throws Exception {
		int index = 1;
		stmt.setInt(index++, status.getStatus());
		setTimestampOrNull(stmt, index++, status.getTimeStampLastSeen());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, status.getID());
		// An update touching no row means no status exists yet for this configuration, and it is
		// raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UHFReaderStatus status) throws Exception {
		stmt.setLong(1, status.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readRow(rs, status);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<UHFReaderStatus> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<UHFReaderStatus> al = new ArrayList<UHFReaderStatus>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Nothing is sorted, so rows come back in whatever order the database returns them.
			String sql = "select " + FIELDS + " from UHFREADERSTATUS where 0=0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql = sql + " and " + sqlWhere;
			}
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UHFReaderStatus status = new UHFReaderStatus(rs.getLong(1));
				readRow(rs, status);
				al.add(status);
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
		if (property.equals("status")) {
			return "STATUS";
		}
		// Accepts both the property name and the column name, the latter in any case.
		if (property.equals("uhfReaderConfiguration") || property.equalsIgnoreCase("UHFREADERCONFIGURATION_ID")) {
			return "UHFREADERCONFIGURATION_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * The status stored for the reader configuration; null when the reader has none yet.
	 */
	@Override
	public UHFReaderStatus findUHFReaderStatus(Long uhfReaderConfigurationID) throws ServerArchipelException {
		// A null ID returns null without running a query.
		if (uhfReaderConfigurationID == null) {
			return null;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Reuses LOAD, which selects by configuration ID. Unlike loadInfo, a missing row here
			// gives null instead of an error.
			stmt = Transaction.getConnection().prepareStatement(LOAD);
			stmt.setLong(1, uhfReaderConfigurationID.longValue());
			rs = stmt.executeQuery();
			if (rs.next()) {
				UHFReaderStatus status = new UHFReaderStatus(uhfReaderConfigurationID.longValue());
				readRow(rs, status);
				return status;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The worst status of the readers of the buffer's workstation; -1 when no reader is linked.
	 */
	@Override
	public int findUhfReaderStatusForProductionProcessBuffer(long productionProcessBufferID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(SQL_STATUS_FOR_BUFFER);
			stmt.setLong(1, productionProcessBufferID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// min over no rows yields SQL NULL, which getInt reads as 0, and wasNull turns
				// that into -1. For example, statuses 1 and 1 give 1; 1 and -1 give -1; and 1 plus
				// a reader with no status row also gives -1 through nvl.
				int status = rs.getInt(1);
				return rs.wasNull() ? -1 : status;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	private void readRow(ResultSet rs, UHFReaderStatus status) throws SQLException {
		// getInt reads a null status column as 0.
		status.setStatus(rs.getInt(2));
		status.setTimeStampLastSeen(rs.getTimestamp(3));
		status.setTimestamp(rs.getTimestamp(5));
	}

	/**
	 * Instead of passing null to setTimestamp, an absent value is bound as a SQL NULL typed
	 * TIMESTAMP.
	 */
	private static void setTimestampOrNull(PreparedStatement stmt, int index, java.sql.Timestamp value) throws SQLException {
		if (value == null) {
			stmt.setNull(index, Types.TIMESTAMP);
		} else {
			stmt.setTimestamp(index, value);
		}
	}
}
