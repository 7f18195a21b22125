/*
 * Reads and writes GridView objects in the GRIDVIEW table, with their per-language texts delegated
 * to a DescriptionObjectPDHelper bound to GRIDVIEW_DESC. The constructor fills the inherited SQL
 * fields, and loadInfo and createOrStore bind and read columns in exactly the order those
 * statements list them. After a create or store, the hook methods write the child filters, columns
 * and misc filters under the view's ID. The query methods each select the views of one grid by a
 * different filter. All of them work on the connection taken from Transaction and close only their
 * own result sets and statements.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Grid;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.ViewColumn;
import obvatia.bl.applicationaccess.ViewFilter;
import obvatia.bl.applicationaccess.ViewMiscFilter;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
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
import java.sql.Types;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * PersistenceDelegate for {@link GridView} objects.<br>
 * <b>Table used:</b> <br>
 * GRIDVIEW : <br>
 * &nbsp;&nbsp;&nbsp;&nbsp; - GRIDVIEW_ID -- ID<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; - GRID_ID -- gridID<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; - SHARED_YN -- shared<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; - OWNERUSER_ID -- ownerUser id<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; - SYSTEMUSER_ID -- optimistic concurrency<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; - TIMESTAMP -- optimistic concurrency<br>
 * GRIDVIEW_DESC :<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; - GRIDVIEW_ID -- ID<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; - LANGUAGE_ID -- PK<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; - DESCRIPTION -- description<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; - SYSTEMUSER_ID -- optimistic concurrency<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; - TIMESTAMP -- optimistic concurrency<br>
 * 
 */
@Repository
public final class PDGridView extends PersistenceDelegate<GridView> implements IPDGridView {

	/**
	 * Longest description kept: createOrStore cuts longer texts to this length before storing, so
	 * a 42-character name keeps only its first 30 characters.
	 */
	public static final int MAX_DESCRIPTION_SIZE = 30;

	/*
	 * attributes
	 */

	/** PersistenceDelegate helper for {@link DescriptionObject} */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	/**
	 * Used by actionsAfterStorePO to delete the existing columns and misc filters of a view before
	 * they are written again.
	 */
	private IPDViewColumn pdViewColumn;
	private IPDViewMiscFilter pdViewMiscFilter;

	/*
	 * constructor
	 */
	@Autowired
	public PDGridView(DescriptionObjectPDHelper pdDescriptionObject) {

		this.pdDescriptionObject = pdDescriptionObject;

		// The SQL is built once here; the placeholder order in each string must match the binding
		// order in loadInfo and createOrStore.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

	}

	/**
	 * Runs after Spring has injected the helper and names the description table for it; it must
	 * run before any description is loaded or stored.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("GRIDVIEW_DESC");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.applicationaccess.IPDGridView#getCollection(obvatia.util.SelectionCriteria)
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		// The connection belongs to the current Transaction, so only the result set and statement
		// are closed below.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		GridView gridView = null;
		ArrayList<GridView> al = null;

		try {
			int index;

			// the special condition "loadAlsoGridFilters" asks to load the filters of each gridview too;
			// it is removed from the criteria before building the where clause
			boolean loadFilters = false;

			// The marker condition is removed from the caller's own criteria object, so sc no
			// longer holds it after this call.
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("loadAlsoGridFilters");
				if (co != null) {
					sc.removeCondition(co);
					loadFilters = true;
				}
			}

			// "where 0=0" lets an optional condition be appended with " AND " without checking
			// whether a where clause already exists.
			String sqlStatement = " select GRIDVIEW_ID, GRID_ID, SHARED_YN, OWNERUSER_ID, AUTOLOADALLROWS_YN, SYSTEMUSER_ID, TIMESTAMP \n"
					+ " from GRIDVIEW \n" + " where 0=0 \n";

			// get where string
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			// Values are bound only when a where clause was produced, and they must follow the
			// placeholder order that getSQLWhere wrote.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity; the list grows as rows are added.
			al = new ArrayList<GridView>(rs.getFetchSize());
			while (rs.next()) {
				index = 1;

				gridView = new GridView(rs.getLong(index++));
				gridView.setGrid(new Grid(rs.getLong(index++)));
				// Only an exact "Y" gives true; "y", "N" or NULL all give false.
				gridView.setShared("Y".equals(rs.getString(index++)));

				// getLong returns 0 for SQL NULL, so wasNull is what tells a view without an owner
				// from an owner whose ID is 0.
				long ownerUserID = rs.getLong(index++);
				if (rs.wasNull()) {
					gridView.setOwnerUser(null);
				} else {
					gridView.setOwnerUser(new SysUserProfile(ownerUserID));
				}

				gridView.setAutoLoadAllRows("Y".equals(rs.getString(index++)));
				gridView.setSystemUserID(rs.getLong(index++));
				gridView.setTimestamp(rs.getTimestamp(index++));

				// load descriptions
				gridView.setAllDescriptions(pdDescriptionObject.loadDescriptions(gridView.getID()));

				// load filters
				if (loadFilters) {
					// Every row costs one extra description query and, with the marker, one more
					// for filters, so 10 views mean up to 21 queries.
					gridView.setViewFilters(genericLoadAll(gridView.getID(), ViewFilter.class));
				}

				al.add(gridView);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, al is returned as it stands: null when the
			// failure came before the query ran, partly filled otherwise.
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.PersistenceDelegate#loadInfo(java.sql.PreparedStatement, obvatia.bl.PersistentObject)
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, GridView po) throws Exception {
		// stmt is expected to hold the single-record select, whose only placeholder is the view
		// ID.
		int index = 1;
		GridView gridview = po;
		ResultSet rs = null;

		try {
			// bind variables
			stmt.setLong(index++, gridview.getID());

			// execute query
			rs = stmt.executeQuery();
			// A missing row is reported as an SQLException carrying the NO_DATA_FOUND code rather
			// than by leaving the object unchanged.
			if (rs.next()) {

				// the first column is the ID, already known
				index = 2;

				gridview.setGrid(new Grid(rs.getLong(index++)));
				gridview.setShared("Y".equals(rs.getString(index++)));

				long ownerUserID = rs.getLong(index++);
				if (rs.wasNull()) {
					gridview.setOwnerUser(null);
				} else {
					gridview.setOwnerUser(new SysUserProfile(ownerUserID));
				}

				gridview.setAutoLoadAllRows("Y".equals(rs.getString(index++)));
				gridview.setSystemUserID(rs.getLong(index++));
				gridview.setTimestamp(rs.getTimestamp(index++));

				// load descriptions
				gridview.setAllDescriptions(pdDescriptionObject.loadDescriptions(gridview.getID()));
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			// Only the result set is closed; the statement was passed in and stays open for its
			// owner.
			DbUtils.close(rs);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.PersistenceDelegate#loadDetails(obvatia.bl.PersistentObject)
	 */
	@Override
	public void loadDetails(GridView po) throws ServerArchipelException {
		// Loads the three child collections with three separate queries keyed by the view ID; none
		// of them is loaded by loadInfo.
		GridView gridview = po;

		// load the gridview filter,columns and misc filter.
		gridview.setViewFilters(genericLoadAll(gridview.getID(), ViewFilter.class));
		gridview.setViewColumns(genericLoadAll(gridview.getID(), ViewColumn.class));
		gridview.setViewMiscFilter(genericLoadAll(gridview.getID(), ViewMiscFilter.class));
	}

	/**
	 * Binds both statements: on create, ID is parameter 1 and timestamp is 7; on store, GRID_ID is
	 * 1, timestamp is 6 and the ID for the where clause is 7.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {

		long id = 0;
		int rows, index = 1;
		GridView gridview = (GridView) po;

		if (createOperation) {

			// get next ID
			try {
				// Any failure to get the ID is replaced by a localized SQLException, so the
				// original cause is not carried along.
				id = getTableNextID(Transaction.getConnection(), "GRIDVIEW");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			// set the ID in the received object
			gridview.setID(id);

			// bind variables
			stmt.setLong(index++, gridview.getID());
		}

		// The grid must be set; a view without one fails here with a NullPointerException.
		stmt.setLong(index++, gridview.getGrid().getID());
		stmt.setString(index++, gridview.isShared() ? "Y" : "N");
		if (gridview.getOwnerUser() == null) {
			// A view with no owner is written as NULL, which the readers turn back into a null
			// owner through wasNull.
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, gridview.getOwnerUser().getID());
		}

		stmt.setString(index++, gridview.isAutoLoadAllRows() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The row timestamp is the server's current time, not the one held by the object, and the
		// object is not updated with it.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			// update where clause
			stmt.setLong(index++, po.getID());
		}

		// execute update
		rows = stmt.executeUpdate();

		// check update result for stores
		if (!createOperation) {
			// Only a store is checked: zero updated rows means the ID no longer exists, reported
			// as NO_DATA_FOUND.
			if (rows == 0) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}

		// The truncation changes the DescriptionObject instances held by the view itself, and
		// entries with a null text are skipped.
		ArrayList<DescriptionObject> descriptions = gridview.getAllDescriptions();
		// cut the descriptions to 30
		descriptions.stream().filter(p -> p.getDescription() != null).filter(p -> p.getDescription().length() > MAX_DESCRIPTION_SIZE)
				.forEach(descObj -> descObj.setDescription(descObj.getDescription().substring(0, MAX_DESCRIPTION_SIZE)));

		// store descriptions
		pdDescriptionObject.storeDescriptions(gridview.getID(), sysUserID, descriptions, MAX_DESCRIPTION_SIZE);
		// Returns the new ID on create and 0 on store.
		return id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.applicationaccess.IPDGridView#create(java.sql.PreparedStatement, obvatia.bl.applicationaccess.GridView, long)
	 */
	@Override
	public long create(PreparedStatement stmt, GridView po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.applicationaccess.IPDGridView#store(java.sql.PreparedStatement, obvatia.bl.applicationaccess.GridView, long)
	 */
	@Override
	public void store(PreparedStatement stmt, GridView po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/*
	 * 
	 * SQL ------------------------------------------------------------------
	 */

	private static String getSQLSelectOneRecord() {
		// Column order is the one loadInfo reads, with GRIDVIEW_ID first.
		return " select GRIDVIEW_ID, GRID_ID, SHARED_YN, OWNERUSER_ID, AUTOLOADALLROWS_YN, SYSTEMUSER_ID, TIMESTAMP "
				+ " from GRIDVIEW " + " where GRIDVIEW_ID = ? ";
	}

	private static String getSQLInsert() {
		// Seven values in the same order as the column list, ID first, as createOrStore binds
		// them.
		return (new StringBuilder(
				" insert into GRIDVIEW  (GRIDVIEW_ID, GRID_ID, SHARED_YN, OWNERUSER_ID, AUTOLOADALLROWS_YN, SYSTEMUSER_ID, TIMESTAMP ) "
						+ " values ( ")).append(getParams(7)).append(" )").toString();
	}

	private static String getSQLUpdate() {
		// GRIDVIEW_ID comes last, so createOrStore binds it after the six set values.
		return " update GRIDVIEW " + " set  GRID_ID = ?, SHARED_YN = ?, OWNERUSER_ID = ?, AUTOLOADALLROWS_YN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where GRIDVIEW_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from GRIDVIEW where GRIDVIEW_ID = ? ";
	}

	/**
	 * Locks the row until the transaction ends and returns the last writer and timestamp used for
	 * the optimistic concurrency check.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP" + " from GRIDVIEW where GRIDVIEW_ID = ?"
				+ " for update ";
	}

	private static String getSQLInsertDesc() {
		return new StringBuilder("insert into GRIDVIEW_DESC (GRIDVIEW_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, " +
				"TIMESTAMP ) " + "values ( ").append(getParams(5)).append(" )").toString();
	}

	private static String getSQLUpdateDesc() {
		return "update GRIDVIEW_DESC set DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where GRIDVIEW_ID = ? ";
	}

	private static String getSQLDeleteDesc() {
		return "delete from GRIDVIEW_DESC where GRIDVIEW_ID = ? ";
	}

	private static String getSQLSelectOneRecordDesc() {
		return "select GRIDVIEW_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from GRIDVIEW_DESC where GRIDVIEW_ID = ?";
	}

	/*
	 * ----------------------------------------------------------------------
	 * 
	 * SQL
	 */

	@Override
	protected void actionsAfterStorePO(GridView obj) throws ServerArchipelException {
		// On store, columns and misc filters are deleted and written again from the object, while
		// view filters are left as they are in the database.
		GridView gv = obj;

		pdViewColumn.removeAll(gv.getID(), false);
		genericStoreAll(gv.getID(), gv.getViewColumns());

		pdViewMiscFilter.removeAll(gv.getID(), false);
		genericStoreAll(gv.getID(), gv.getViewMiscFilter());
	}

	@Override
	protected void actionsAfterCreatePO(GridView obj) throws ServerArchipelException {
		// The ID used here is the one createOrStore has just set on the object.
		GridView gv = obj;

		// store filter
		genericStoreAll(gv.getID(), gv.getViewFilters());

		// store columns
		genericStoreAll(gv.getID(), gv.getViewColumns());

		// store misc filters
		genericStoreAll(gv.getID(), gv.getViewMiscFilter());

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.PersistenceDelegate#getDBColumnByProperty(java.lang.String)
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// Only four property names are mapped; "GRID_VIEW_ID" maps to GRIDVIEW_ID, and any other
		// name throws IllegalArgumentException.
		if (property.equals("GRID_VIEW_ID"))
			return "GRIDVIEW_ID";
		if (property.equals("GRID_ID"))
			return "GRID_ID";
		if (property.equals("OWNERUSER_ID"))
			return "OWNERUSER_ID";
		if (property.equals("SHARED_YN"))
			return "SHARED_YN";

		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public ArrayList<GridView> getGridViewsForGrid(long gridID, long ownerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GridView> gridViews = null;
		GridView gridView = null;

		gridViews = new ArrayList<GridView>();
		String sqlStatement = "SELECT GV.GRIDVIEW_ID, GV.GRID_ID, GV.SHARED_YN, GV.OWNERUSER_ID, "
				+ "GV.AUTOLOADALLROWS_YN FROM GRIDVIEW GV WHERE GV.GRID_ID = ? ";

		// An ownerID of -1 or below drops the owner filter and returns every view of the grid; 0
		// still filters on owner 0.
		if (ownerID > -1L) {
			sqlStatement += " AND GV.OWNERUSER_ID = ?";
		}

		try {
			int index;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, gridID);

			if (ownerID > -1L) {
				stmt.setLong(2, ownerID);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				gridView = new GridView();

				gridView.setID(rs.getLong(index++));
				gridView.setGrid(new Grid(rs.getLong(index++)));
				gridView.setShared(("Y".equalsIgnoreCase(rs.getString(index++))) ? true : false);
				// Here the owner is built without a wasNull check, so a NULL owner gives a profile
				// with ID 0; SYSTEMUSER_ID and TIMESTAMP are not read.
				gridView.setOwnerUser(new SysUserProfile(rs.getLong(index++)));
				gridView.setAutoLoadAllRows(("Y".equalsIgnoreCase(rs.getString(index++))) ? true : false);
				gridView.setAllDescriptions(pdDescriptionObject.loadDescriptions(gridView.getID()));

				gridViews.add(gridView);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Unlike getCollection, a failure while closing is not passed to the exception handler
			// here.
			DbUtils.close(rs, stmt);
		}
		return gridViews;
	}

	@Override
	public GridView getLastGridView(long gridID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		GridView gridView = null;

		try {
			// Joins the last-used record of the grid to its view; the grid is taken from the
			// argument rather than read, and descriptions are not loaded.
			String sqlStatement = "SELECT gv.gridview_id, gv.shared_yn, gv.owneruser_id, gv.autoloadallrows_yn, gv.systemuser_id, gv.timestamp \n"
					+ "FROM lastusedgridview lugv, gridview gv \n" + "WHERE lugv.view_id = gv.gridview_id \n"
					+ "      AND lugv.grid_id = ? \n";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, gridID);

			rs = stmt.executeQuery();
			Grid grid = new Grid(gridID);

			// If several rows match, each one replaces the previous, so the last row read is
			// returned; with none, the result is null.
			while (rs.next()) {
				idx = 1;

				gridView = new GridView();
				gridView.setID(rs.getLong(idx++));
				gridView.setGrid(grid);

				gridView.setShared("Y".equalsIgnoreCase(rs.getString(idx++)));

				long id = rs.getLong(idx++);
				if (rs.wasNull()) {
					gridView.setOwnerUser(null);
				} else {
					gridView.setOwnerUser(new SysUserProfile(id));
				}

				gridView.setAutoLoadAllRows("Y".equalsIgnoreCase(rs.getString(idx++)));
				gridView.setSystemUserID(rs.getLong(idx++));
				gridView.setTimestamp(rs.getTimestamp(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return gridView;
	}

	@Override
	public ArrayList<GridView> getAllGridViewsForGrid(long gridID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		GridView gridView = null;
		ArrayList<GridView> gridViews = new ArrayList<GridView>();

		try {
			// Returns the current user's private views plus every shared view, ordered by
			// SHARED_YN ('N' before 'Y', so private first) and then by lower-cased description in
			// the session language.
			String sqlStatement = "SELECT gv.gridview_id, gv.shared_yn, gv.owneruser_id, gv.autoloadallrows_yn, gv.systemuser_id, gv.timestamp \n"
					+ "FROM gridview gv \n"
					+ "WHERE gv.grid_id = ? \n"
					+ "      AND ((gv.shared_yn = ? AND gv.owneruser_id = ?) OR gv.shared_yn = ?) \n"
					+ "ORDER BY gv.shared_yn, \n"
					+ "         (SELECT LOWER(gvd.description) FROM gridview_desc gvd WHERE gvd.gridview_id = gv.gridview_id AND gvd.language_id = ?) \n";

			stmt = con.prepareStatement(sqlStatement);

			// The five values follow the placeholder order: grid, 'N', current user, 'Y', language
			// ID.
			int idx = 1;
			stmt.setLong(idx++, gridID);
			stmt.setString(idx++, "N");
			stmt.setLong(idx++, getSysUserID());
			stmt.setString(idx++, "Y");
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();
			Grid grid = new Grid(gridID);

			while (rs.next()) {
				idx = 1;

				gridView = new GridView();
				gridView.setID(rs.getLong(idx++));
				gridView.setGrid(grid);

				gridView.setShared("Y".equalsIgnoreCase(rs.getString(idx++)));

				long id = rs.getLong(idx++);
				if (rs.wasNull()) {
					gridView.setOwnerUser(null);
				} else {
					gridView.setOwnerUser(new SysUserProfile(id));
				}

				gridView.setAutoLoadAllRows("Y".equalsIgnoreCase(rs.getString(idx++)));
				gridView.setSystemUserID(rs.getLong(idx++));
				gridView.setTimestamp(rs.getTimestamp(idx++));

				gridView.setAllDescriptions(pdDescriptionObject.loadDescriptions(gridView.getID()));

				gridViews.add(gridView);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return gridViews;
	}

	@Override
	public ArrayList<GridView> getPersonalNonSharedGridViews(long gridID, long ownerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GridView> gridViews = null;
		GridView gridView = null;
		gridViews = new ArrayList<GridView>();

		// Private views of one owner only; descriptions, SYSTEMUSER_ID and TIMESTAMP are not
		// loaded.
		String sqlStatement = "SELECT GV.GRIDVIEW_ID, GV.GRID_ID, GV.SHARED_YN, GV.OWNERUSER_ID,"
				+ " GV.AUTOLOADALLROWS_YN FROM GRIDVIEW GV WHERE GV.GRID_ID = ? AND GV.SHARED_YN = 'N' AND GV.OWNERUSER_ID = ?";

		try {
			int index;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, gridID);
			stmt.setLong(2, ownerID);

			rs = stmt.executeQuery();
			while (rs.next()) {

				index = 1;
				gridView = new GridView();

				gridView.setID(rs.getLong(index++));
				gridView.setGrid(new Grid(rs.getLong(index++)));
				gridView.setShared(("Y".equalsIgnoreCase(rs.getString(index++))) ? true : false);
				gridView.setOwnerUser(new SysUserProfile(rs.getLong(index++)));
				gridView.setAutoLoadAllRows(("Y".equalsIgnoreCase(rs.getString(index++))) ? true : false);
				gridViews.add(gridView);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return gridViews;
	}

	/**
	 * Finds the view of the given grid, owned by the logged user, having the given description.
	 * 
	 * @param description
	 *            description of the view
	 * @param gridID
	 *            ID of the grid
	 * @return the found GridView (only ID and grid set), or null if none is found or on error
	 * @throws ServerArchipelException
	 */
	@Override
	public GridView findGridViewByName(String description, long gridID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		GridView gridView = null;
		// Matches the description text exactly against any language row, and the owner is always
		// the logged user from the session.
		String sqlStatement = "SELECT GV.GRIDVIEW_ID, GV.GRID_ID FROM GRIDVIEW GV, GRIDVIEW_DESC GVD WHERE\n"
				+ "GV.GRIDVIEW_ID = GVD.GRIDVIEW_ID\n" + "AND GV.GRID_ID  = ?\n" + "AND GV.OWNERUSER_ID = ?\n"
				+ "AND GVD.DESCRIPTION = ?";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, gridID);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setString(3, description);
			rs = stmt.executeQuery();
			int index = 1;
			// Only the first matching row is used when several views share the description.
			if (rs.next()) {
				index = 1;
				gridView = new GridView();
				gridView.setID(rs.getLong(index++));
				gridView.setGrid(new Grid(rs.getLong(index++)));
			}
			return gridView;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Reached only if the handler returns instead of throwing, so callers get null both
			// for no match and for an error.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}
