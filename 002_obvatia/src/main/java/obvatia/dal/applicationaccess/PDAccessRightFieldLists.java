/*
 * Keeps the per-field access rights of an access rights list, with one row per list and dialog
 * field. The row object never holds its list id. That id arrives as the parentID argument of
 * create, store and remove, while the row's own id doubles as its FIELDSPERDIALOG_ID. loadAll
 * reads the rows of a list joined to their fields, and load only rereads the field of one row.
 * create, store and remove all bind the two-part key of list id plus field id.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AccessRightFieldLists;
import obvatia.bl.applicationaccess.FieldsPerDialog;
import obvatia.bl.applicationaccess.Dialogs;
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

/**
 * Persistence of the field rights of an access rights list (table ACCESSRIGHTFIELDLISTS, one row
 * per access rights list and field of its dialog, with the right on the field, as
 * PDUserAccessRightsList.getFields reads them); the id of a row object is its FIELDSPERDIALOG_ID.
 */
@Repository
public final class PDAccessRightFieldLists extends PDPOChild<AccessRightFieldLists> implements IPDAccessRightFieldLists {

	/**
	 * The left outer join still returns a right whose field row is gone; DIALOG_ID then reads as 0
	 * and FIELD as null.
	 */
	private static final String SELECT = "select arfl.FIELDSPERDIALOG_ID, fpd.DIALOG_ID, fpd.FIELD, arfl.ACCESSRIGHT, arfl.SYSTEMUSER_ID, arfl.TIMESTAMP "
			+ "from ACCESSRIGHTFIELDLISTS arfl left outer join FIELDSPERDIALOG fpd on fpd.FIELDSPERDIALOG_ID = arfl.FIELDSPERDIALOG_ID ";

	public PDAccessRightFieldLists() {
		super("insert into ACCESSRIGHTFIELDLISTS (ACCESSRIGHTSLIST_ID, FIELDSPERDIALOG_ID, ACCESSRIGHT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")",
				"update ACCESSRIGHTFIELDLISTS set ACCESSRIGHT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACCESSRIGHTSLIST_ID = ? and FIELDSPERDIALOG_ID = ?",
				"delete from ACCESSRIGHTFIELDLISTS where ACCESSRIGHTSLIST_ID = ? and FIELDSPERDIALOG_ID = ?");
		// Deletes every field right of one list, keyed by list id alone.
		REMOVE_ALL = "delete from ACCESSRIGHTFIELDLISTS where ACCESSRIGHTSLIST_ID = ?";
	}

	private static void fill(ResultSet rs, AccessRightFieldLists arfl) throws SQLException {
		// The counter walks the SELECT columns in order, so fill must change whenever SELECT does.
		int index = 1;
		FieldsPerDialog field = new FieldsPerDialog(rs.getLong(index++));
		field.setDlg(new Dialogs(rs.getLong(index++)));
		field.setField(rs.getString(index++));
		// The row takes the field's id as its own, which is what fieldID and the key columns of
		// store and remove expect.
		arfl.setID(field.getID());
		arfl.setFieldsPerDialog(field);
		arfl.setAccessRight(rs.getInt(index++));
		arfl.setSystemUserID(rs.getLong(index++));
		arfl.setTimestamp(rs.getTimestamp(index++));
	}

	/**
	 * The field rights of the access rights list, each with its field, in the order of the fields.
	 */
	@Override
	public ArrayList<AccessRightFieldLists> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AccessRightFieldLists> al = new ArrayList<AccessRightFieldLists>();
		try {
			stmt = con.prepareStatement(SELECT + "where arfl.ACCESSRIGHTSLIST_ID = ? order by arfl.FIELDSPERDIALOG_ID");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				AccessRightFieldLists arfl = new AccessRightFieldLists();
				fill(rs, arfl);
				al.add(arfl);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Loads the field of the row (its id is the FIELDSPERDIALOG_ID); the row object does not carry
	 * its access rights list, so the right itself comes with loadAll only.
	 */
	@Override
	public void load(AccessRightFieldLists po) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only FIELDSPERDIALOG is read, so the object's system user and timestamp are left as
			// they were too.
			stmt = con.prepareStatement("select FIELDSPERDIALOG_ID, DIALOG_ID, FIELD from FIELDSPERDIALOG where FIELDSPERDIALOG_ID = ?");
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// A field id with no FIELDSPERDIALOG row becomes a NO_DATA_FOUND error, which goes to
			// the handler.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			FieldsPerDialog field = new FieldsPerDialog(rs.getLong(1));
			field.setDlg(new Dialogs(rs.getLong(2)));
			field.setField(rs.getString(3));
			po.setFieldsPerDialog(field);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Uses the attached field's id and falls back to the row's own id; after fill both hold the
	 * same value.
	 */
	private static long fieldID(AccessRightFieldLists arfl) {
		return arfl.getFieldsPerDialog() != null ? arfl.getFieldsPerDialog().getID() : arfl.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, AccessRightFieldLists po, long sysUserID) throws SQLException {
		// No new id is drawn: the field id is both a key column and the id returned for the new
		// row.
		long fieldID = fieldID(po);
		int index = 1;
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, fieldID);
		stmt.setInt(index++, po.getAccessRight());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return fieldID;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, AccessRightFieldLists po, long sysUserID) throws SQLException {
		// The right and audit columns come first and the two key columns last, in the order the
		// update statement names them.
		int index = 1;
		stmt.setInt(index++, po.getAccessRight());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, fieldID(po));
		// Zero rows means this list has no right for the field; this is reported as NO_DATA_FOUND
		// and nothing is inserted.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, AccessRightFieldLists po) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, fieldID(po));
		// Same rule as store: removing a right that is not stored is an error.
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Removes the field rights of the list; a list without field rights is no error.
	 */
	@Override
	public void removeAll(long parentID) throws ServerArchipelException {
		removeAll(parentID, false);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The row object does not hold its list, so this returns -1; the real list id reaches this
		// class only as the parentID argument.
		return -1L;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// A null object still yields a message, just without an id.
		return "Access right field list " + (po == null ? "" : String.valueOf(po.getID()));
	}
}
