/*
 * Stores the special scans assigned to a workstation as child rows keyed by WORKSTATION_ID, using
 * the insert, update and delete texts handed to PDPOChild. Every read goes through select, which
 * turns the four FIELDS columns into objects. loadAll then replaces each plain special-scan
 * reference with one from getSpecialScan that carries its transaction type and localized
 * description, while load copies only the plain reference. create and store share createOrStore,
 * whose bind order must match the SQL texts given in the constructor.
 */
package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.WorkstationSpecialScans;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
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
 * Persistence of the special scans offered at a workstation (table WORKSTATIONSPECIALSCANS; the
 * special scans themselves are in SPECIALSCANS).
 */
@Repository
public final class PDWorkstationSpecialScans extends PDPOChild<WorkstationSpecialScans> implements IPDWorkstationSpecialScans {

	/**
	 * The workstation column is not selected; select reads exactly these four columns in this
	 * order.
	 */
	private static final String FIELDS = "WORKSTATIONSPECIALSCANS_ID, SPECIALSCANS_ID, SYSTEMUSER_ID, TIMESTAMP ";

	public PDWorkstationSpecialScans() {
		super("insert into WORKSTATIONSPECIALSCANS (WORKSTATIONSPECIALSCANS_ID, WORKSTATION_ID, SPECIALSCANS_ID, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(5) + ")",
				"update WORKSTATIONSPECIALSCANS set WORKSTATION_ID = ?, SPECIALSCANS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATIONSPECIALSCANS_ID = ?",
				"delete from WORKSTATIONSPECIALSCANS where WORKSTATIONSPECIALSCANS_ID = ?");
	}

	/**
	 * Runs a query whose only marker takes one long value and maps each row to an object.
	 */
	private ArrayList<WorkstationSpecialScans> select(String sql, long value) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkstationSpecialScans> al = new ArrayList<WorkstationSpecialScans>();
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, value);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				WorkstationSpecialScans wss = new WorkstationSpecialScans(rs.getLong(index++));
				long id = rs.getLong(index++);
				// getLong gives 0 for SQL null, so wasNull decides whether a special scan is
				// referenced.
				wss.setSpecialScan(rs.wasNull() ? null : new SpecialScan(id));
				wss.setSystemUserID(rs.getLong(index++));
				wss.setTimestamp(rs.getTimestamp(index++));
				al.add(wss);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * The special scans of the workstation, each with its transaction type and description.
	 */
	@Override
	public ArrayList<WorkstationSpecialScans> loadAll(long parentID) throws ServerArchipelException {
		ArrayList<WorkstationSpecialScans> al = select("select " + FIELDS + " from WORKSTATIONSPECIALSCANS where WORKSTATION_ID = ? "
				+ "order by WORKSTATIONSPECIALSCANS_ID", parentID);
		// Each referenced special scan costs one more query; rows without one keep a null special
		// scan.
		for (WorkstationSpecialScans wss : al) {
			if (wss.getSpecialScan() != null) {
				wss.setSpecialScan(getSpecialScan(wss.getSpecialScan().getID()));
			}
		}
		return al;
	}

	@Override
	public void load(WorkstationSpecialScans po) throws ServerArchipelException {
		ArrayList<WorkstationSpecialScans> al = select("select " + FIELDS + " from WORKSTATIONSPECIALSCANS where WORKSTATIONSPECIALSCANS_ID = ?",
				po.getID());
		// When no row has the ID, NO_DATA_FOUND goes to the handler and the object is left
		// unchanged.
		if (al.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		// Only the first row is used; the ID is the key, so there is at most one.
		po.setSpecialScan(al.get(0).getSpecialScan());
		po.setSystemUserID(al.get(0).getSystemUserID());
		po.setTimestamp(al.get(0).getTimestamp());
	}

	/**
	 * The special scan with its transaction type, the type's factory description and its
	 * description in the language of the session.
	 */
	@Override
	public SpecialScan getSpecialScan(long specialScanID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SpecialScan specialScan = new SpecialScan(specialScanID);
		try {
			stmt = con.prepareStatement("select SS.TRANSACTIONTYPE_ID, TT.FACTORYDESCRIPTION, "
					+ PersistenceDelegate.getCFsDescriptionSubSelect("TT.TRANSACTIONTYPE_ID", "TRANSACTIONTYPE")
					+ " from SPECIALSCANS SS, TRANSACTIONTYPE TT where TT.TRANSACTIONTYPE_ID = SS.TRANSACTIONTYPE_ID and SS.SPECIALSCANS_ID = ?");
			// The description sub-select comes before the where clause, so its language marker is
			// parameter 1 and the special scan ID is parameter 2.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, specialScanID);
			rs = stmt.executeQuery();
			// The join is an inner one, so a special scan without a matching transaction type row
			// also gives no row here.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			TransactionType transactionType = new TransactionType(rs.getLong(1));
			transactionType.setFactoryDescription(rs.getString(2));
			String description = rs.getString(3);
			// Without a description in the session language, the transaction type has only its
			// factory description.
			if (description != null) {
				transactionType.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), description));
			}
			specialScan.setTransactionType(transactionType);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return specialScan;
	}

	/**
	 * Binds in the column order of the insert or the update. For create, markers 1 to 5 get the ID
	 * from getTableNextID, the workstation, the special scan, the user and the time. For store,
	 * the ID is left out at the front and bound to marker 5 in the where clause.
	 */
	private long createOrStore(PreparedStatement stmt, long parentID, WorkstationSpecialScans wss, long sysUserID, boolean createOperation)
			throws SQLException {
		int index = 1;
		long id = wss.getID();
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "WORKSTATIONSPECIALSCANS");
			// The new ID is set on the object before the insert runs, so the object carries it
			// even if executeUpdate fails.
			wss.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setLong(index++, parentID);
		if (wss.getSpecialScan() == null) {
			// A missing special scan is stored as SQL null, which select reads back as null.
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, wss.getSpecialScan().getID());
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, wss.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update checks the row count; zero rows means no row has that ID, and it is
		// reported as NO_DATA_FOUND.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WorkstationSpecialScans po, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WorkstationSpecialScans po, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return -1L;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "Workstation special scan " + po.getID();
	}
}
