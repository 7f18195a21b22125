/*
 * Reads and writes VIEWMISCFILTER rows, which are named component values kept per grid view. A row
 * has no id of its own: it is found by GRIDVIEW_ID plus COMPONENTNAME. The name always passes
 * through storedComponentName before it is bound, so lookups, inserts and updates all match on the
 * same stored form. PDPOChild is given the insert, update and delete SQL and calls create and
 * store, which share createOrStore. The read and delete helpers use the current Transaction's
 * connection.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.ViewMiscFilter;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings({"unchecked"})
public final class PDViewMiscFilter extends PDPOChild<ViewMiscFilter> implements IPDViewMiscFilter {
	
	private static final String LOAD = getSQLSelectOneRecord();
	
	public PDViewMiscFilter() {
	
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		// Inherited statement that removes every misc filter of one grid view, bound with the grid
		// view id.
		REMOVE_ALL = " delete from VIEWMISCFILTER where GRIDVIEW_ID = ? ";
	}
	
	// Returns one ViewMiscFilter per row of grid view parentID, with columns read by position in
	// select order. All filters share one GridView object holding only parentID.
	public ArrayList loadAll(long parentID) throws ServerArchipelException {

		int indexBindVar = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ViewMiscFilter> al = null;
		String sqlStatement = " select COMPONENTNAME, VALUE, SYSTEMUSER_ID, TIMESTAMP \n"
			+ " from VIEWMISCFILTER \n"
			+ " where GRIDVIEW_ID = ? \n";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(indexBindVar++, parentID);
			rs = stmt.executeQuery();
			GridView gridView = new GridView(parentID);
			ViewMiscFilter viewMiscFilter = null;
			al = new ArrayList<ViewMiscFilter>();
			while(rs.next()) {
				int index = 1;				
				viewMiscFilter = new ViewMiscFilter();
				viewMiscFilter.setGridView(gridView);
				viewMiscFilter.setComponentName(rs.getString(index++));
				viewMiscFilter.setValue(rs.getString(index++));
				viewMiscFilter.setSystemUserID(rs.getLong(index++));
				viewMiscFilter.setTimestamp(rs.getTimestamp(index++));					
				al.add(viewMiscFilter);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(rs, stmt);} catch(Exception e1) {ExceptionHandlerServer.handle(e1);}
		}
		return al;
	}

	// Refreshes po from the row found by po's grid view id and its stored name, so po's grid view
	// must already be set. The name read back replaces the one in po: a 35-character name comes
	// back as its first 30 characters. No row gives an SQLException with NO_DATA_FOUND, which is
	// passed to the handler.
	public void load(ViewMiscFilter po) throws ServerArchipelException {

		int index = 1;
		ViewMiscFilter viewmiscfilter = po; 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(index++, viewmiscfilter.getGridView().getID());
			stmt.setString(index++, storedComponentName(viewmiscfilter));
			rs = stmt.executeQuery();
			if (rs.next()) {
				// column 1 is GRIDVIEW_ID, not read back
				index = 2;
				viewmiscfilter.setComponentName(rs.getString(index++));
				viewmiscfilter.setValue(rs.getString(index++));
				viewmiscfilter.setSystemUserID(rs.getLong(index++));
				viewmiscfilter.setTimestamp(rs.getTimestamp(index++));
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(rs, stmt);} catch(Exception e1) {ExceptionHandlerServer.handle(e1);}
		}
	}
	
	// Insert binds parentID, name, value, user and time, which is 5 values and matches
	// getParams(5). Update binds value, user and time, then the object's own grid view id and name
	// for the where clause, so parentID is not used on update. TIMESTAMP is always the current
	// time. The return value is always 0, since these rows have no generated id.
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {

		long id = 0;
		ViewMiscFilter viewmiscfilter = (ViewMiscFilter)po; 
		int index = 1;
		if(createOperation) {
			stmt.setLong(index++, parentID);
			// component names are stored with at most 30 characters
			stmt.setString(index++, storedComponentName(viewmiscfilter));
		} 
		stmt.setString(index++, viewmiscfilter.getValue());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if(!createOperation) {
			stmt.setLong(index++, viewmiscfilter.getGridView().getID());		
			// The update matches on the name cut to at most 30 characters, as it was stored.
			stmt.setString(index++, storedComponentName(viewmiscfilter));
		} 
		int rows = stmt.executeUpdate();
		// Zero rows updated means there is no row with that grid view and name, and this is
		// reported as NO_DATA_FOUND.
		if(!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	} 

	/** The component name as it is stored: cut to at most 30 characters. */
	private static String storedComponentName(ViewMiscFilter viewmiscfilter) {

		String name = viewmiscfilter.getComponentName();
		return name.length() > 30 ? name.substring(0, 30) : name;
	}

	public long create(PreparedStatement stmt, long parentID, ViewMiscFilter po, long sysUserID) throws SQLException {

		return createOrStore(stmt, parentID, po, sysUserID, true) ;
	}

	public void store(PreparedStatement stmt, long parentID, ViewMiscFilter po, long sysUserID) throws SQLException {

		createOrStore(stmt, parentID, po, sysUserID, false);
	} 

	public long getParentID(PersistentObject po) {

		ViewMiscFilter viewmiscfilter = (ViewMiscFilter)po;
		return viewmiscfilter.getGridView().getID();
	}

	public String getErrorMessage(PersistentObject po) {

		ViewMiscFilter viewmiscfilter = (ViewMiscFilter)po;
		return viewmiscfilter.toString();
	}
	
	private static String getSQLSelectOneRecord() {
	
		return " select GRIDVIEW_ID, COMPONENTNAME, VALUE, SYSTEMUSER_ID, TIMESTAMP "
			+ " from VIEWMISCFILTER "
			+ " where GRIDVIEW_ID = ? and COMPONENTNAME = ? ";
	}

	private static String getSQLInsert() {
		
		return new StringBuilder(" insert into VIEWMISCFILTER ")
			.append(" (GRIDVIEW_ID, COMPONENTNAME, VALUE, SYSTEMUSER_ID, TIMESTAMP ) ")
			.append(" values ( ")
			.append(getParams(5)).append(" )").toString();
	}
	
	private static String getSQLUpdate() {

		return " update VIEWMISCFILTER "
			+ " set "
			+ " VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
			+ " where GRIDVIEW_ID = ? and COMPONENTNAME = ? ";
	}

	private static String getSQLDelete() {

		return " delete from VIEWMISCFILTER where GRIDVIEW_ID = ? and COMPONENTNAME = ? ";
	}
	
	private static String getLockAndGetUpdateInfo() {
	
		return " select SYSTEMUSER_ID, TIMESTAMP from VIEWMISCFILTER where null for update ";
	}
	
	// Collects the misc filters of every grid view belonging to grid gridID by joining through
	// GRIDVIEW. Only grid view id, name and value are set; user and timestamp stay unset. The list
	// is created up front, so when nothing matches it is empty rather than null.
	public ArrayList<ViewMiscFilter> getViewMiscFiltersForGrid(long gridID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ViewMiscFilter> viewMiscFilters = new ArrayList<ViewMiscFilter>();
		String sqlStatement = 
			"SELECT VMF.GRIDVIEW_ID, VMF.COMPONENTNAME, VMF.VALUE FROM VIEWMISCFILTER VMF, GRIDVIEW GV \n" +
			"WHERE VMF.GRIDVIEW_ID = GV.GRIDVIEW_ID\n AND GV.GRID_ID = ?";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, gridID);
			rs = stmt.executeQuery();
			int index = 1;
			ViewMiscFilter vmf = null;
			while (rs.next()) {
				index = 1;
				vmf = new ViewMiscFilter();
				vmf.setGridView(new GridView(rs.getLong(index++)));
				vmf.setComponentName(rs.getString(index++));
				vmf.setValue(rs.getString(index++));
				viewMiscFilters.add(vmf);
			}			
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return viewMiscFilters;
	}
	
	// Deletes every misc filter row of one grid view. The affected row count is ignored, so a grid
	// view with no filters is not an error.
	public void deleteViewMiscFiltersForGridView(long gridViewID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "DELETE FROM VIEWMISCFILTER VMF WHERE VMF.GRIDVIEW_ID = ?";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, gridViewID);
			stmt.executeUpdate();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}	
}
