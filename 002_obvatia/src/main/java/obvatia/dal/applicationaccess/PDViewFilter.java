/*
 * Reads and writes VIEWFILTER rows, each a filter that ties a grid view to a grid column with an
 * operator and a value. The PDPOChild base receives the insert, update and delete SQL at
 * construction, and create and store both funnel into createOrStore. loadAll and load read rows
 * back through the current Transaction's connection. Failures in those two go to
 * ExceptionHandlerServer.handle, and result sets and statements are closed in finally blocks.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.GridColumn;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.ViewFilter;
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
@SuppressWarnings({
	"unchecked"
})
public final class PDViewFilter extends PDPOChild<ViewFilter> implements IPDViewFilter {
	
	// Built once when the class loads; load binds the filter id as its only parameter.
	private static final String LOAD = getSQLSelectOneRecord();
	
	public PDViewFilter() {
	
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	} 


	// Returns one ViewFilter per row whose GRIDVIEW_ID equals parentID; with no rows the list is
	// empty. Columns are read by position, so the index steps must follow the select list.
	public ArrayList loadAll(long parentID) throws ServerArchipelException {

		int indexBindVar = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ViewFilter> al = null;
		String sqlStatement = " select VIEWFILTER_ID, GRIDCOLUMN_ID, OPERATOR, VALUE, SYSTEMUSER_ID, TIMESTAMP \n"
			+ " from VIEWFILTER \n"
			+ " where GRIDVIEW_ID = ? \n";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(indexBindVar++, parentID);
			rs = stmt.executeQuery();
			ViewFilter viewFilter = null;
			al = new ArrayList<ViewFilter>();
			// One GridView holding just parentID is shared by every filter in the list rather than
			// one per row.
			GridView gridView = new GridView(parentID);
			while(rs.next()) {
				int index = 1;
				viewFilter = new ViewFilter(rs.getLong(index++));
				viewFilter.setGridView(gridView);
				viewFilter.setGridColumn(new GridColumn(rs.getLong(index++)));
				viewFilter.setOperator(rs.getInt(index++));
				viewFilter.setValue(rs.getString(index++));
				viewFilter.setSystemUserID(rs.getLong(index++));
				viewFilter.setTimestamp(rs.getTimestamp(index++));					
				// The column starts out with only its id, so the inherited genericLoadInfo is
				// given it to fill in for each row.
				genericLoadInfo(viewFilter.getGridColumn());					
				al.add(viewFilter);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(rs, stmt);} catch(Exception e1) {ExceptionHandlerServer.handle(e1);}
		}
		return al;
	}

	public void load(ViewFilter po) throws ServerArchipelException {

		load(po, true);
	}
	
	// Fills po in place from the row with po's id; the grid view and grid column get new objects
	// holding only their ids. A missing row becomes an SQLException carrying NO_DATA_FOUND, which
	// goes to the handler like any other failure.
	public void load(ViewFilter po, boolean logNoDataFound) throws ServerArchipelException {

		int index = 1;
		ViewFilter viewfilter = po; 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(index++, viewfilter.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// column 1 is VIEWFILTER_ID, already known
				index = 2;
				viewfilter.setGridView(new GridView(rs.getLong(index++)));
				viewfilter.setGridColumn(new GridColumn(rs.getLong(index++)));
				viewfilter.setOperator(rs.getInt(index++));
				viewfilter.setValue(rs.getString(index++));
				viewfilter.setSystemUserID(rs.getLong(index++));
				viewfilter.setTimestamp(rs.getTimestamp(index++));
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(rs, stmt);} catch(Exception e1) {ExceptionHandlerServer.handle(e1);}
		}
	}
	
	// createOrStore picks the parameter layout from createOperation. Insert binds id, parentID,
	// column id, operator, value, user and time, which is 7 values and matches getParams(7).
	// Update binds the same six values after the id, then the id for the where clause. TIMESTAMP
	// is the current time, not the object's. Returns the new id on create and 0 on update.
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {

		long id = 0;
		ViewFilter viewfilter = (ViewFilter)po; 
		int index = 1;
		if(createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "VIEWFILTER");
			} catch(Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// Written to po before binding, so the caller's object carries the new id after the
			// insert.
			viewfilter.setID(id);
			stmt.setLong(index++, viewfilter.getID());
		} 
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, viewfilter.getGridColumn().getID());
		stmt.setInt(index++, viewfilter.getOperator());
		stmt.setString(index++, viewfilter.getValue());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if(!createOperation) {
			stmt.setLong(index++, po.getID()); 
		} 
		int rows = stmt.executeUpdate();
		// An update that matched no row is reported as NO_DATA_FOUND.
		if(!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	} 

	public long create(PreparedStatement stmt, long parentID, ViewFilter po, long sysUserID) throws SQLException {

		return createOrStore(stmt, parentID, po, sysUserID, true) ;
	}

	public void store(PreparedStatement stmt, long parentID, ViewFilter po, long sysUserID) throws SQLException {

		createOrStore(stmt, parentID, po, sysUserID, false);
	} 

	// The filter's grid view must be set, since the parent id comes from it.
	public long getParentID(PersistentObject po) {

		ViewFilter viewfilter = (ViewFilter)po;
		return viewfilter.getGridView().getID();
	}

	public String getErrorMessage(PersistentObject po) {

		ViewFilter viewfilter = (ViewFilter)po;
		return viewfilter.toString();
	}
	
	private static String getSQLSelectOneRecord() {
	
		return " select VIEWFILTER_ID, GRIDVIEW_ID, GRIDCOLUMN_ID, OPERATOR, VALUE, SYSTEMUSER_ID, TIMESTAMP "
			+ " from VIEWFILTER "
			+ " where VIEWFILTER_ID = ? ";
	}

	private static String getSQLInsert() {
		
		return new StringBuilder(" insert into VIEWFILTER ")
			.append(" (VIEWFILTER_ID, GRIDVIEW_ID, GRIDCOLUMN_ID, OPERATOR, VALUE, SYSTEMUSER_ID, TIMESTAMP ) ")
			.append(" values ( ")
			.append(getParams(7)).append(" )").toString();
	}
	
	private static String getSQLUpdate() {

		return " update VIEWFILTER "
			+ " set "
			+ " GRIDVIEW_ID = ?, GRIDCOLUMN_ID = ?, OPERATOR = ?, VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
			+ " where VIEWFILTER_ID = ? ";
	}

	private static String getSQLDelete() {

		return " delete from VIEWFILTER where VIEWFILTER_ID = ? ";
	}
	
	private static String getLockAndGetUpdateInfo() {
	
		return " select SYSTEMUSER_ID, TIMESTAMP from VIEWFILTER where VIEWFILTER_ID = ? for update ";
	}
}
