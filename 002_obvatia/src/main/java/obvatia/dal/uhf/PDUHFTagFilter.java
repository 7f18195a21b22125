/*
 * Stores and reads UHF tag filters, each holding a scan prefix, a prefix to replace and the text
 * that replaces it. create, store and loadInfo bind and execute statements prepared from the
 * constructor's SQL. bindValues and readRow share the column order of FIELDS. getCollection lists
 * filters sorted by scan prefix and also accepts no criteria at all.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UHFTagFilter;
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
 * Persistence delegate for UHFTAGFILTER: the prefixes of the UHF tags the concentrators accept,
 * with the prefix replacement applied to an accepted tag.
 */
@Repository
public class PDUHFTagFilter extends PersistenceDelegate<UHFTagFilter> implements IPDUHFTagFilter {

	/**
	 * readRow reads by position in this order: 2 scan prefix, 3 replace prefix, 4 replace with, 6
	 * timestamp.
	 */
	private static final String FIELDS = "uhftagfilter_id, scanprefixfilter, replaceprefix, replacewith, systemuser_id, timestamp";

	public PDUHFTagFilter() {
		TABLENAME = "UHFTAGFILTER";
		TABLENAME_ID = "UHFTAGFILTER_ID";
		// Six placeholders, one per FIELDS column.
		CREATE = "insert into UHFTAGFILTER (" + FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update UHFTAGFILTER set scanprefixfilter = ?, replaceprefix = ?, replacewith = ?, systemuser_id = ?, timestamp = ?"
				+ " where uhftagfilter_id = ?";
		LOAD = "select " + FIELDS + " from UHFTAGFILTER where uhftagfilter_id = ?";
		REMOVE = "delete from UHFTAGFILTER where uhftagfilter_id = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UHFTagFilter filter, long sysUserID) throws Exception {
		// The new ID comes from getTableNextID on the current transaction's connection. It is set
		// on the filter only after the insert runs.
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		stmt.setLong(1, id);
		// The ID goes to index 1, and bindValues fills 2 to 6 with scan prefix, replace prefix,
		// replace with, user and the current time.
		bindValues(stmt, 2, filter, sysUserID);
		stmt.executeUpdate();
		filter.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UHFTagFilter filter, long sysUserID) throws Exception {
		// bindValues fills 1 to 5 and returns 6, which is where STORE's where clause expects the
		// ID.
		int index = bindValues(stmt, 1, filter, sysUserID);
		stmt.setLong(index, filter.getID());
		// Zero updated rows means the ID is unknown, and it is raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private int bindValues(PreparedStatement stmt, int index, UHFTagFilter filter, long sysUserID) throws SQLException {
		stmt.setString(index++, filter.getScanPrefixFilter());
		stmt.setString(index++, filter.getReplacePrefix());
		stmt.setString(index++, filter.getReplaceWith());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UHFTagFilter filter) throws Exception {
		stmt.setLong(1, filter.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row is an error here, not an empty result.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readRow(rs, filter);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The filters matching the criteria (all of them without criteria), by prefix.
	 */
	@Override
	public ArrayList<UHFTagFilter> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<UHFTagFilter> al = new ArrayList<UHFTagFilter>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + FIELDS + " from UHFTAGFILTER where 0=0";
			// A null criteria skips getSQLWhere, so the query lists every filter.
			String sqlWhere = sc == null ? null : getSQLWhere(sc);
			if (sqlWhere != null) {
				sql = sql + " and " + sqlWhere;
			}
			// Sorting by scan prefix gives a stable order by prefix text.
			stmt = Transaction.getConnection().prepareStatement(sql + " order by scanprefixfilter");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UHFTagFilter filter = new UHFTagFilter(rs.getLong(1));
				readRow(rs, filter);
				al.add(filter);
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
		// scanPrefixFilter is the only property that can appear in criteria. Any other name throws
		// IllegalArgumentException.
		if (property.equals("scanPrefixFilter")) {
			return "SCANPREFIXFILTER";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Column 1 is the ID, already set through the constructor, and column 5 (systemuser_id) is
	 * skipped.
	 */
	private void readRow(ResultSet rs, UHFTagFilter filter) throws SQLException {
		filter.setScanPrefixFilter(rs.getString(2));
		filter.setReplacePrefix(rs.getString(3));
		filter.setReplaceWith(rs.getString(4));
		filter.setTimestamp(rs.getTimestamp(6));
	}
}
