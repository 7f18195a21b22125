package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Grid;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.LastUsedGridView;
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

@Repository
public final class PDLastUsedGridView extends PersistenceDelegate<LastUsedGridView>
		implements IPDLastUsedGridView {

	//----------------------------------------------------------
	// Constructors
	//----------------------------------------------------------

	public PDLastUsedGridView() {

		// Placeholder order in these statements must match the bind order in createOrStore and
		// loadInfo.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
	}

	//----------------------------------------------------------
	// Public methods
	//----------------------------------------------------------

	/**
	 * Factory method to construct a list of LastUsedGridViews meeting the specified condition(s)
	 *
	 * @param sc the selection criteria
	 * @return the matching LastUsedGridViews, or null if the query failed before the list was created
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			// "where 0 = 0" lets any criteria be appended with " AND " without checking for an
			// existing WHERE clause.
			String sqlStatement = " select GRID_ID, SYSTEMUSER_ID, VIEW_ID, TIMESTAMP \n from LASTUSEDGRIDVIEW \n where 0 = 0 \n";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
			stmt = con.prepareStatement(sqlStatement);
			// Bind only when criteria were appended; otherwise the statement has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity; the list grows as rows are read.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				LastUsedGridView lastusedgridview = new LastUsedGridView();
				lastusedgridview.setGrid(new Grid(rs.getLong(index++)));
				lastusedgridview.setSystemUserID(rs.getLong(index++));
				lastusedgridview.setView(new GridView(rs.getLong(index++)));
				lastusedgridview.setTimestamp(rs.getTimestamp(index++));
				al.add(lastusedgridview);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	/**
	 * Load LastUsedGridView from the database
	 *
	 * @param stmt a PreparedStatement.
	 * @param po a LastUsedGridView.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, LastUsedGridView po) throws Exception {
		LastUsedGridView lastusedgridview = po;
		ResultSet rs = null;
		try {
			int index = 1;
			stmt.setLong(index++, lastusedgridview.getGrid().getID());
			stmt.setLong(index++, lastusedgridview.getSystemUserID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Result columns are numbered from 1 again
				index = 1;
				lastusedgridview.setView(new GridView(rs.getLong(index++)));
				lastusedgridview.setTimestamp(rs.getTimestamp(index++));
			} else {
				// A missing row is an error here, not a silent no-op that leaves the object
				// unchanged.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Load details of a LastUsedGridView.
	 *
	 * @param po LastUsedGridView.
	 */
	@Override
	public void loadDetails(LastUsedGridView po) throws ServerArchipelException {
		LastUsedGridView lastusedgridview = po;
	}

	/**
	 * Insert or update persistent object.
	 *
	 * @param stmt a PreparedStatement.
	 * @param po a LastUsedGridView.
	 * @param sysUserID the systemuser_id of the logged in systemuser.
	 * @param createOperation it is an insert or update
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
			boolean createOperation) throws Exception {
		// Always returned as 0: the row is identified by GRID_ID and SYSTEMUSER_ID and no ID is
		// generated.
		long id = 0;
		int index = 1;
		LastUsedGridView lastusedgridview = (LastUsedGridView) po;
		// The insert statement starts with the key columns
		if (createOperation) {
			stmt.setLong(index++, lastusedgridview.getGrid().getID());
			// The caller's sysUserID is written, not the object's own system user ID, so the row
			// is keyed to the logged-in user.
			stmt.setLong(index++, sysUserID);
		}
		// Shared by insert and update, so the positions shift. Insert binds GRID_ID 1,
		// SYSTEMUSER_ID 2, VIEW_ID 3 and TIMESTAMP 4. Update binds VIEW_ID 1 and TIMESTAMP 2, then
		// the key at 3 and 4 for the WHERE clause.
		stmt.setLong(index++, lastusedgridview.getView().getID());
		// TIMESTAMP is always the current time; the timestamp held by the object is never written.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// The WHERE statement resulting from an 'update' operation
		if (!createOperation) {
			stmt.setLong(index++, lastusedgridview.getGrid().getID());
			stmt.setLong(index++, sysUserID);
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row is reported as NO_DATA_FOUND; an insert is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	/**
	 * Same as createOrStore
	 */
	@Override
	public long create(PreparedStatement stmt, LastUsedGridView po, long sysUserID)
			throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * Same as createOrStore
	 */
	@Override
	public void store(PreparedStatement stmt, LastUsedGridView po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	//----------------------------------------------------------
	// Private methods
	//----------------------------------------------------------

	/**
	 * Constructs a SQL statement to select one row.
	 *
	 * @return a SQL statement.
	 */
	private static String getSQLSelectOneRecord() {
		return " select VIEW_ID, TIMESTAMP  from LASTUSEDGRIDVIEW  where GRID_ID = ? and SYSTEMUSER_ID = ? ";
	}

	/**
	 * Constructs a SQL statement to create a new row.
	 *
	 * @return a SQL statement.
	 */
	private static String getSQLInsert() {
		return new StringBuilder(
				" insert into LASTUSEDGRIDVIEW  (GRID_ID, SYSTEMUSER_ID, VIEW_ID, TIMESTAMP )  values ( ")
						.append(getParams(4)).append(" )").toString();
	}

	/**
	 * Constructs a SQL statement to update an existing row.
	 *
	 * @return a SQL statement.
	 */
	private static String getSQLUpdate() {
		return " update LASTUSEDGRIDVIEW  set  VIEW_ID = ?, TIMESTAMP = ?  where GRID_ID = ? and SYSTEMUSER_ID = ? ";
	}

	/**
	 * Constructs a SQL statement to delete a row.
	 *
	 * @return a SQL statement.
	 */
	private static String getSQLDelete() {
		return " delete from LASTUSEDGRIDVIEW where GRID_ID = ? and SYSTEMUSER_ID = ? ";
	}

	/**
	 * Returns null when no row exists for this grid and user. Grid and user come from the
	 * arguments, so only VIEW_ID and TIMESTAMP are read.
	 */
	@Override
	public LastUsedGridView getLastUsedGridViewForGrid(long gridID, long systemUserID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		LastUsedGridView lugv = null;
		try {
			String sqlStatement = "SELECT LUGV.VIEW_ID, LUGV.TIMESTAMP \n"
					+ "FROM LASTUSEDGRIDVIEW LUGV \n" + "WHERE LUGV.GRID_ID = ? \n"
					+ "      AND LUGV.SYSTEMUSER_ID = ? \n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, gridID);
			stmt.setLong(2, systemUserID);
			rs = stmt.executeQuery();
			int index = 1;
			if (rs.next()) {
				lugv = new LastUsedGridView();
				lugv.setGrid(new Grid(gridID));
				lugv.setSystemUserID(systemUserID);
				lugv.setView(new GridView(rs.getLong(index++)));
				lugv.setTimestamp(rs.getTimestamp(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lugv;
	}

	/**
	 * True as soon as one row refers to the view. If the handler returns after a failure, false is
	 * returned as well.
	 */
	@Override
	public boolean existsLastUsedGridView(long gridViewId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT GRID_ID FROM lastusedgridview lugv where lugv.view_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, gridViewId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

}
