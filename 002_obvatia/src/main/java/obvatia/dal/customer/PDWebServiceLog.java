/*
 * Stores and reads ABSWEBSRVLOG rows, one per logged web service message. The FIELDS list fixes
 * one column order used by the insert, the load and both selects, so bindValues writes and readRow
 * reads by position in that order; create and store both bind through bindValues and differ only
 * in where the id goes. Lists come from getCollection with a SelectionCriteria turned into a where
 * clause, getWebSrvLog finds the latest log of one message, and removeFromDate deletes old rows by
 * request time.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.WebServiceLog;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence <code>WebServiceLog</code>: one row of ABSWEBSRVLOG per web service message (its
 * header fields, the answer code and message, and the response data).
 */
@Repository
public class PDWebServiceLog extends PersistenceDelegate<WebServiceLog> implements IPDWebServiceLog {

	/**
	 * Fourteen columns with the id first; readRow and bindValues depend on this order.
	 */
	private static final String FIELDS = "absWebSrvLog_id, requestTimestamp, code, function, customer, webUser, returnCode, message, "
			+ "messageID, transactionType, application, data, systemuser_id, timestamp";

	public PDWebServiceLog() {
		REMOVE = "delete from ABSWEBSRVLOG where absWebSrvLog_id = ? ";
		// One placeholder per FIELDS column, bound by create in that order.
		CREATE = "insert into ABSWEBSRVLOG (" + FIELDS + ") values (" + getParams(14) + ") ";
		LOAD = "select " + FIELDS + " from ABSWEBSRVLOG where absWebSrvLog_id = ? ";
		// The update sets the columns after the id in FIELDS order and puts the id last for the
		// where clause.
		STORE = "update ABSWEBSRVLOG set requestTimestamp = ?, code = ?, function = ?, customer = ?, webUser = ?, returnCode = ?, "
				+ "message = ?, messageID = ?, transactionType = ?, application = ?, data = ?, systemuser_id = ?, timestamp = ? "
				+ "where absWebSrvLog_id = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, WebServiceLog obj, long sysUserID) throws Exception {
		// The id is set on obj before binding, so the caller sees it even if the insert fails; the
		// other 13 values go to indexes 2 to 14.
		long id = getTableNextID(Transaction.getConnection(), "ABSWEBSRVLOG");
		obj.setID(id);
		stmt.setLong(1, id);
		bindValues(stmt, 2, obj, sysUserID);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebServiceLog obj, long sysUserID) throws Exception {
		// bindValues fills indexes 1 to 13 and returns 14, the position of the where id.
		int index = bindValues(stmt, 1, obj, sysUserID);
		stmt.setLong(index, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/** Binds the columns after the id in the order of CREATE and STORE; answers the next index. */
	private int bindValues(PreparedStatement stmt, int index, WebServiceLog log, long sysUserID) throws SQLException {
		// A log without a request time is stamped with now, so every row has one for
		// removeFromDate and for the newest-first order of getWebSrvLog.
		stmt.setTimestamp(index++, log.getRequestTimestamp() != null ? log.getRequestTimestamp() : new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, log.getCode());
		stmt.setString(index++, log.getFunction());
		stmt.setString(index++, log.getCustomer());
		stmt.setString(index++, log.getWebUser());
		stmt.setString(index++, log.getReturnCode());
		stmt.setString(index++, log.getMessage());
		stmt.setString(index++, log.getMessageID());
		stmt.setString(index++, log.getTransactionType());
		stmt.setString(index++, log.getApplication());
		// The data buffer is stored as text; null stays null, and readRow turns the text back into
		// a StringBuffer.
		stmt.setString(index++, log.getData() != null ? log.getData().toString() : null);
		stmt.setLong(index++, sysUserID);
		// The row timestamp is always the current time, whatever the log holds.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	/** Fills the log from a row in the column order of FIELDS. */
	private void readRow(ResultSet rs, WebServiceLog log) throws SQLException {
		log.setID(rs.getLong(1));
		log.setRequestTimestamp(rs.getTimestamp(2));
		log.setCode(rs.getString(3));
		log.setFunction(rs.getString(4));
		log.setCustomer(rs.getString(5));
		log.setWebUser(rs.getString(6));
		log.setReturnCode(rs.getString(7));
		log.setMessage(rs.getString(8));
		log.setMessageID(rs.getString(9));
		log.setTransactionType(rs.getString(10));
		log.setApplication(rs.getString(11));
		String data = rs.getString(12);
		log.setData(data != null ? new StringBuffer(data) : null);
		log.setSystemUserID(rs.getLong(13));
		log.setTimestamp(rs.getTimestamp(14));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebServiceLog obj) throws Exception {
		ResultSet rs = null;
		try {
			// stmt must take the id as its only parameter, as LOAD does; a missing row raises
			// NO_DATA_FOUND, and only the result set is closed here, leaving the statement to
			// whoever passed it.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readRow(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<WebServiceLog> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WebServiceLog> list = new ArrayList<WebServiceLog>();
		try {
			// A null where clause lists every row; bind variables are set only when there is a
			// clause, and rows come in id order.
			String sqlWhere = getSQLWhere(sc);
			stmt = con.prepareStatement("select " + FIELDS + " from ABSWEBSRVLOG" + (sqlWhere != null ? " where " + sqlWhere : "")
					+ " order by absWebSrvLog_id");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WebServiceLog log = new WebServiceLog();
				readRow(rs, log);
				list.add(log);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these four properties map to columns; any other name, including other letter case,
		// throws IllegalArgumentException, and a null property throws NullPointerException.
		if (property.equals("id")) {
			return "ABSWEBSRVLOG_ID";
		} else if (property.equals("messageID")) {
			return "MESSAGEID";
		} else if (property.equals("application")) {
			return "APPLICATION";
		} else if (property.equals("function")) {
			return "FUNCTION";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * The latest log of a message ID sent by an application (blanks around the values are
	 * ignored: the application is stored padded), or null when there is none.
	 */
	@Override
	public WebServiceLog getWebSrvLog(String messageID, String application) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select " + FIELDS + " from ABSWEBSRVLOG where trim(messageID) = trim(?) and trim(application) = trim(?) "
					+ "order by requestTimestamp desc, absWebSrvLog_id desc");
			// Null arguments are bound as empty strings rather than as SQL nulls.
			stmt.setString(1, messageID == null ? "" : messageID);
			stmt.setString(2, application == null ? "" : application);
			rs = stmt.executeQuery();
			// Rows come newest request first, ties broken by the higher id, so only the first row
			// is read as the latest.
			if (rs.next()) {
				WebServiceLog log = new WebServiceLog();
				readRow(rs, log);
				return log;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Also returned after a handled SQLException, if the handler does not throw.
		return null;
	}

	/**
	 * Removes the logs requested more than cleanDays days ago; answers how many were removed.
	 */
	@Override
	public long removeFromDate(int cleanDays) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("delete from ABSWEBSRVLOG where requestTimestamp < ?");
			// The long literal keeps the multiplication in long: 30 days gives 30 × 86,400,000 =
			// 2,592,000,000 ms, beyond int range. A cleanDays of 0 removes every log requested
			// before now, and the returned count is the number of deleted rows.
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis() - cleanDays * 86400000L));
			return stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}
}
