/*
 * Reads and writes the stack trace rows that belong to log messages. The constructor fills the
 * inherited CREATE, STORE, REMOVE and LOAD statements. create, store and loadInfo bind their
 * parameters in the column order of those statements. Both single loads and getCollection turn
 * rows into objects through read. getStackTraceForAbsLog finds a trace id by its log id and then
 * loads the row through the inherited one-argument loadInfo.
 */
package obvatia.dal.applicationaccess;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.applicationaccess.AbsLog;
import obvatia.bl.applicationaccess.AbsLogStackTrace;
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
 * Persistence delegate of the stack trace of a log message (table ABSLOGSTACKTRACE, at most one
 * row per ABSLOG row; the trace itself is a CLOB).
 */
@Repository
public class PDAbsLogStackTrace extends PersistenceDelegate<AbsLogStackTrace> implements IPDAbsLogStackTrace {

	/**
	 * Column list shared by LOAD and getCollection; read depends on this order, so a new column
	 * here needs the matching position there.
	 */
	private static final String SELECT = "select ABSLOGSTACKTRACE_ID, ABSLOG_ID, STACKTRACE, SYSTEMUSER_ID, TIMESTAMP from ABSLOGSTACKTRACE ";

	public PDAbsLogStackTrace() {
		CREATE = "insert into ABSLOGSTACKTRACE (ABSLOGSTACKTRACE_ID, ABSLOG_ID, STACKTRACE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update ABSLOGSTACKTRACE set ABSLOG_ID = ?, STACKTRACE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ABSLOGSTACKTRACE_ID = ?";
		REMOVE = "delete from ABSLOGSTACKTRACE where ABSLOGSTACKTRACE_ID = ?";
		LOAD = SELECT + "where ABSLOGSTACKTRACE_ID = ?";
	}

	/**
	 * Null when the trace has no log, so ABSLOG_ID is written as empty instead of failing on the
	 * missing object.
	 */
	private static Long absLogID(AbsLogStackTrace trace) {
		return trace.getAbsLog() != null ? fk(trace.getAbsLog().getID()) : null;
	}

	@Override
	public long create(PreparedStatement stmt, AbsLogStackTrace trace, long sysUserID) throws Exception {
		// The id is set on the trace before binding, so the caller's object carries the id it was
		// stored under.
		long id = getTableNextID(Transaction.getConnection(), "ABSLOGSTACKTRACE");
		trace.setID(id);
		DbUtils.bind(stmt, id, absLogID(trace), trace.getStackTrace(), sysUserID, now());
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AbsLogStackTrace trace, long sysUserID) throws Exception {
		// The key comes last because STORE names it in its where clause, after the four set
		// columns.
		DbUtils.bind(stmt, absLogID(trace), trace.getStackTrace(), sysUserID, now(), trace.getID());
		// No row updated means the id no longer exists; this is raised as a NO_DATA_FOUND
		// SQLException rather than ignored.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AbsLogStackTrace trace) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, trace.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, trace);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The CLOB is read with getString, so the trace arrives as text. */
	private static void read(ResultSet rs, AbsLogStackTrace trace) throws SQLException {
		long absLogID = rs.getLong(2);
		// wasNull is needed because getLong turns SQL NULL into 0; a trace without a log gets a
		// null log, not a log with id 0.
		trace.setAbsLog(rs.wasNull() ? null : new AbsLog(absLogID));
		trace.setStackTrace(rs.getString(3));
		trace.setSystemUserID(rs.getLong(4));
		trace.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public ArrayList<AbsLogStackTrace> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AbsLogStackTrace> list = new ArrayList<AbsLogStackTrace>();
		try {
			String where = getSQLWhere(sc);
			// Without criteria no where clause is added, and binding is skipped because the
			// statement then has no placeholders; ordering by id keeps the list order stable.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by ABSLOGSTACKTRACE_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				AbsLogStackTrace trace = new AbsLogStackTrace(rs.getLong(1));
				read(rs, trace);
				list.add(trace);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, the rows read before the failure are still
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these two properties map to columns; the match is case-sensitive and anything else
		// throws.
		if (property.equals("id")) return "ABSLOGSTACKTRACE_ID";
		if (property.equals("absLog")) return "ABSLOG_ID";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/** The stack trace of the log message, null when it has none. */
	@Override
	public AbsLogStackTrace getStackTraceForAbsLog(long absLogID) throws ServerArchipelException {
		long id = firstLong("select min(ABSLOGSTACKTRACE_ID) from ABSLOGSTACKTRACE where ABSLOG_ID = ?", absLogID);
		// An id of 0 is taken to mean that this log has no trace.
		if (id == 0) {
			return null;
		}
		AbsLogStackTrace trace = new AbsLogStackTrace(id);
		loadInfo(trace);
		return trace;
	}
}
