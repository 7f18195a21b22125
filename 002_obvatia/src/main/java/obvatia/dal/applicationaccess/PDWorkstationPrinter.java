/*
 * Stores WorkstationPrinter rows as children of a workstation. The constructor hands insert,
 * update and delete SQL to PDPOChild. create and store share createOrStore, which binds parameters
 * in the different order each statement needs. loadAll and load both run through select(), which
 * reads the four FIELDS columns by position. WORKSTATION_ID is written from parentID but never
 * read back, and a label printer comes back as a LabelPrinter holding only its id.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.WorkstationPrinter;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the label printers of a workstation (table WORKSTATIONPRINTER, one row per
 * workstation and label printer).
 */
@Repository
public final class PDWorkstationPrinter extends PDPOChild<WorkstationPrinter> implements IPDWorkstationPrinter {

	/**
	 * The columns are read by position in select(). WORKSTATION_ID is not among them.
	 */
	private static final String FIELDS = "WORKSTATIONPRINTER_ID, LABELPRINTER_ID, SYSTEMUSER_ID, TIMESTAMP ";

	public PDWorkstationPrinter() {
		// The insert lists the id first, while the update puts it last; createOrStore binds in
		// these two orders.
		super("insert into WORKSTATIONPRINTER (WORKSTATIONPRINTER_ID, WORKSTATION_ID, LABELPRINTER_ID, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(5) + ")",
				"update WORKSTATIONPRINTER set WORKSTATION_ID = ?, LABELPRINTER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATIONPRINTER_ID = ?",
				"delete from WORKSTATIONPRINTER where WORKSTATIONPRINTER_ID = ?");
	}

	/**
	 * The query must take exactly one long parameter and return the FIELDS columns in order.
	 * Failures go to ExceptionHandlerServer.handle, and any rows read so far are still returned if
	 * handle returns.
	 */
	private ArrayList<WorkstationPrinter> select(String sql, long value) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkstationPrinter> al = new ArrayList<WorkstationPrinter>();
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, value);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				WorkstationPrinter printer = new WorkstationPrinter(rs.getLong(index++));
				long id = rs.getLong(index++);
				// wasNull after getLong separates a null LABELPRINTER_ID from id 0.
				printer.setLabelPrinter(rs.wasNull() ? null : new LabelPrinter(id));
				printer.setSystemUserID(rs.getLong(index++));
				printer.setTimestamp(rs.getTimestamp(index++));
				al.add(printer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<WorkstationPrinter> loadAll(long parentID) throws ServerArchipelException {
		return select("select " + FIELDS + " from WORKSTATIONPRINTER where WORKSTATION_ID = ? order by WORKSTATIONPRINTER_ID", parentID);
	}

	@Override
	public void load(WorkstationPrinter po) throws ServerArchipelException {
		// On an empty result, NO_DATA_FOUND is passed to handle. If handle returns, the return
		// that follows leaves po unchanged.
		ArrayList<WorkstationPrinter> al = select("select " + FIELDS + " from WORKSTATIONPRINTER where WORKSTATIONPRINTER_ID = ?", po.getID());
		if (al.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		// Fields from the first row are copied onto the caller's object; its id stays as it was.
		po.setLabelPrinter(al.get(0).getLabelPrinter());
		po.setSystemUserID(al.get(0).getSystemUserID());
		po.setTimestamp(al.get(0).getTimestamp());
	}

	/**
	 * Worked example. On create, the binds are 1 = new id, 2 = parentID, 3 = label printer, 4 =
	 * user, 5 = timestamp. On store, they are 1 = parentID, 2 = label printer, 3 = user, 4 =
	 * timestamp, 5 = printer id.
	 */
	private long createOrStore(PreparedStatement stmt, long parentID, WorkstationPrinter printer, long sysUserID, boolean createOperation)
			throws SQLException {
		int index = 1;
		long id = printer.getID();
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "WORKSTATIONPRINTER");
			printer.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setLong(index++, parentID);
		if (printer.getLabelPrinter() == null) {
			// A missing label printer is bound as SQL NULL of type NUMERIC.
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, printer.getLabelPrinter().getID());
		}
		stmt.setLong(index++, sysUserID);
		// The timestamp comes from the server clock at write time, not from the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, printer.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update checks the row count. An insert returns the new id, which has also been
		// set on the printer.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WorkstationPrinter po, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WorkstationPrinter po, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Returns -1 for every object. The parent id used for writes comes from the parentID
		// argument of create and store.
		return -1L;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// The message names the object by its id only.
		return "Workstation label printer " + po.getID();
	}
}
