/*
 * Reads and writes the columns of a grid view. values builds one array that serves both the insert
 * and the update, since both statements list the same seven fields and end with VIEWCOLUMN_ID.
 * Reads run through SELECT and rows, and toColumns maps the raw arrays to objects. The grid view
 * and grid column come back as objects that hold only their ids.
 */
package obvatia.dal.applicationaccess;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.GridColumn;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.ViewColumn;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the columns of a grid view (table VIEWCOLUMN, children of GRIDVIEW):
 * which grid column is shown at which place and width.
 */
@Repository
public class PDViewColumn extends PDPOChild<ViewColumn> implements IPDViewColumn {

	private static final String SELECT = "select VIEWCOLUMN_ID, GRIDVIEW_ID, GRIDCOLUMN_ID, DISPLAYSEQUENCE, WIDTH, VISIBLE_YN, SYSTEMUSER_ID, TIMESTAMP "
			+ "from VIEWCOLUMN ";

	public PDViewColumn() {
		// VIEWCOLUMN_ID comes last here, as it does in the update's where clause, so one value
		// order fits both statements.
		super("insert into VIEWCOLUMN (GRIDVIEW_ID, GRIDCOLUMN_ID, DISPLAYSEQUENCE, WIDTH, VISIBLE_YN, SYSTEMUSER_ID, TIMESTAMP, VIEWCOLUMN_ID) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?)",
				"update VIEWCOLUMN set GRIDVIEW_ID = ?, GRIDCOLUMN_ID = ?, DISPLAYSEQUENCE = ?, WIDTH = ?, VISIBLE_YN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where VIEWCOLUMN_ID = ?",
				"delete from VIEWCOLUMN where VIEWCOLUMN_ID = ?");
		REMOVE_ALL = "delete from VIEWCOLUMN where GRIDVIEW_ID = ?";
		LOAD = SELECT + "where VIEWCOLUMN_ID = ?";
	}

	private static Object[] values(long parentID, ViewColumn column, long sysUserID, long id) {
		// The order is grid view (parentID), grid column or null, sequence, width, visibility in
		// yn form, user, current time, id.
		return new Object[] {parentID, column.getGridColumn() != null ? fk(column.getGridColumn().getID()) : null, column.getDisplaySequence(),
				column.getWidth(), yn(column.isVisible()), sysUserID, now(), id};
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ViewColumn column, long sysUserID) throws Exception {
		// A new id is drawn from the table for each insert and returned as the column's id.
		long id = getTableNextID(Transaction.getConnection(), "VIEWCOLUMN");
		DbUtils.bind(stmt, values(parentID, column, sysUserID, id));
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ViewColumn column, long sysUserID) throws Exception {
		// Binds the column's existing id into the where clause; if no row matches, that is an
		// error.
		DbUtils.bind(stmt, values(parentID, column, sysUserID, column.getID()));
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ViewColumn column = (ViewColumn) po;
		// Returns -1 when the column has no grid view attached.
		return column.getGridView() != null ? column.getGridView().getID() : -1L;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "View column " + (po == null ? "" : String.valueOf(po.getID()));
	}

	@Override
	public void load(ViewColumn column) throws ServerArchipelException {
		ArrayList<ViewColumn> found = toColumns(rows(LOAD, column.getID()));
		// With no row, the error goes to the handler; if the handler returns, the column keeps its
		// old values.
		if (found.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		ViewColumn row = found.get(0);
		column.setGridView(row.getGridView());
		column.setGridColumn(row.getGridColumn());
		column.setDisplaySequence(row.getDisplaySequence());
		column.setWidth(row.getWidth());
		column.setVisible(row.isVisible());
		column.setSystemUserID(row.getSystemUserID());
		column.setTimestamp(row.getTimestamp());
	}

	/** The columns of the grid view in their display order. */
	@Override
	public ArrayList<ViewColumn> loadAll(long parentID) throws ServerArchipelException {
		// Ties in DISPLAYSEQUENCE fall back to id order, so columns with equal sequence keep a
		// fixed order.
		return toColumns(rows(SELECT + "where GRIDVIEW_ID = ? order by DISPLAYSEQUENCE, VIEWCOLUMN_ID", parentID));
	}

	private static ArrayList<ViewColumn> toColumns(ArrayList<Object[]> rows) {
		ArrayList<ViewColumn> list = new ArrayList<ViewColumn>();
		for (Object[] row : rows) {
			ViewColumn column = new ViewColumn(toLong(row[0]));
			column.setGridView(new GridView(toLong(row[1])));
			// A NULL GRIDCOLUMN_ID gives no GridColumn object at all.
			column.setGridColumn(row[2] != null ? new GridColumn(toLong(row[2])) : null);
			column.setDisplaySequence(toInt(row[3]));
			column.setWidth(toInt(row[4]));
			column.setVisible(isYes(row[5]));
			column.setSystemUserID(toLong(row[6]));
			column.setTimestamp(toTimestamp(row[7]));
			list.add(column);
		}
		return list;
	}
}
