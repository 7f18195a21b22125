/*
 * Maps BATCHJOB rows to BatchJob objects and back. The constructor fills the SQL templates that
 * the PersistenceDelegate base uses for create, load, store and remove, and the overrides bind
 * values into the statements the base passes in. Every read goes through the same column list and
 * the shared read method, whether by ID, by selection criteria or for a free batch, so the
 * positions in COLUMNS and in read must stay in step. Workstations are written as IDs through idOf
 * and read back as Workstation objects that hold only the ID.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.BatchJob;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Batch jobs of the soil counting (table BATCHJOB): the batches a plant department works through,
 * taken by a workstation (WORKSTATION_ID) or prepared for one (USEATWORKSTATION_ID). STATUS 1 =
 * free, 2 = in use, 3 = closed.
 */
@Repository
public class PDBatchJob extends PersistenceDelegate<BatchJob> implements IPDBatchJob {

	/**
	 * Used only by getFirstFreeBatchJob: an unbound batch must be exactly free, while a batch
	 * prepared for a workstation only has to be not closed.
	 */
	private static final int STATUS_FREE = 1;
	private static final int STATUS_CLOSED = 3;

	/**
	 * Position 1 is the ID, which the list readers take themselves; positions 2 to 7 are the
	 * indexes read uses, so inserting a column in the middle shifts every index there.
	 */
	private static final String COLUMNS = " bj.batchjob_id, bj.batchnumber, bj.status, bj.workstation_id, bj.useatworkstation_id, bj.systemuser_id, bj.timestamp ";

	public PDBatchJob() {
		TABLENAME = "BATCHJOB";
		TABLENAME_ID = "BATCHJOB_ID";
		// Seven placeholders in the order create binds them: the ID first, then the six data
		// columns.
		CREATE = "insert into BATCHJOB (batchjob_id, batchnumber, status, workstation_id, useatworkstation_id, systemuser_id, timestamp) values (" + getParams(7) + ")";
		LOAD = "select" + COLUMNS + " from BATCHJOB bj where bj.batchjob_id = ? ";
		// Here the ID is the last placeholder, so store binds it after the timestamp, the reverse
		// of create.
		STORE = "update BATCHJOB set batchnumber = ?, status = ?, workstation_id = ?, useatworkstation_id = ?, systemuser_id = ?, timestamp = ? where batchjob_id = ? ";
		REMOVE = "delete from BATCHJOB where batchjob_id = ? ";
		// Reads the last changer and timestamp and locks the row (for update) until the
		// transaction ends.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from BATCHJOB where batchjob_id = ? for update";
	}

	/**
	 * A missing workstation or one whose ID is 0 or below becomes null, so the column is written
	 * as SQL NULL; for example, a Workstation with ID 0 gives null.
	 */
	private static Long idOf(Workstation ws) {
		return ws != null && ws.getID() > 0 ? Long.valueOf(ws.getID()) : null;
	}

	@Override
	public long create(PreparedStatement stmt, BatchJob bj, long sysUserID) throws Exception {
		// The ID is drawn from SEQ_BATCHJOB before the insert and set on the object only after
		// executeUpdate returns, so a failed insert leaves the object's ID as it was.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_BATCHJOB");
		DbUtils.bind(stmt, id, bj.getBatchnumber(), bj.getStatus(), idOf(bj.getWorkstation()), idOf(bj.getUseAtWorkstation()), sysUserID,
				new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		bj.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BatchJob bj, long sysUserID) throws Exception {
		DbUtils.bind(stmt, bj.getBatchnumber(), bj.getStatus(), idOf(bj.getWorkstation()), idOf(bj.getUseAtWorkstation()), sysUserID,
				new Timestamp(System.currentTimeMillis()), bj.getID());
		// Zero updated rows means no row has this ID; that is raised as NO_DATA_FOUND rather than
		// passing unnoticed.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BatchJob bj) throws Exception {
		stmt.setLong(1, bj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An unknown ID raises NO_DATA_FOUND; the finally block closes only the result set,
			// because the statement came from the caller.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, bj);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, BatchJob bj) throws SQLException {
		bj.setBatchnumber(rs.getString(2));
		bj.setStatus(rs.getInt(3));
		long id = rs.getLong(4);
		// getLong returns 0 for SQL NULL, so a NULL column and an ID of 0 both give no
		// workstation, which mirrors idOf.
		bj.setWorkstation(id > 0 ? new Workstation(id) : null);
		id = rs.getLong(5);
		bj.setUseAtWorkstation(id > 0 ? new Workstation(id) : null);
		bj.setSystemUserID(rs.getLong(6));
		bj.setTimestamp(rs.getTimestamp(7));
	}

	/**
	 * The where text is appended right after the table alias, so it may be just an order by
	 * clause; values bind in order to its placeholders. If ExceptionHandlerServer.handle returns
	 * instead of throwing, the rows read so far are returned.
	 */
	private ArrayList<BatchJob> select(String where, Object... values) throws ServerArchipelException {
		ArrayList<BatchJob> list = new ArrayList<BatchJob>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from BATCHJOB bj " + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				BatchJob bj = new BatchJob(rs.getLong(1));
				read(rs, bj);
				list.add(bj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// With no criteria, every batch job is returned through select, ordered by batch number.
		if (where == null || where.trim().length() == 0) {
			return select("order by bj.batchnumber");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from BATCHJOB bj where " + where + " order by bj.batchnumber");
			// doBindVariables fills the placeholders of the generated where text from the same
			// criteria.
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				BatchJob bj = new BatchJob(rs.getLong(1));
				read(rs, bj);
				list.add(bj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/**
	 * The first free batch job (lowest batch number, not closed) of the plant department: with a
	 * workstation ID of -1 one not bound to any workstation, otherwise one prepared for that
	 * workstation; null when none.
	 */
	@Override
	public BatchJob getFirstFreeBatchJob(long plantDepartmentID, long workstationID) throws ServerArchipelException {
		// A negative ID picks free batches bound to no workstation at all. Otherwise any batch
		// that is not closed and is prepared for that workstation qualifies, so one already in use
		// there (status 2) is returned too; for workstation 12, rows with useatworkstation_id 12
		// and status 1 or 2 are returned, lowest batch number first.
		ArrayList<BatchJob> list = workstationID < 0
				? select("where bj.plantdepartment_id = ? and bj.status = ? and bj.workstation_id is null and bj.useatworkstation_id is null order by bj.batchnumber",
						plantDepartmentID, STATUS_FREE)
				: select("where bj.plantdepartment_id = ? and bj.status <> ? and bj.useatworkstation_id = ? order by bj.batchnumber", plantDepartmentID, STATUS_CLOSED,
						workstationID);
		// Only the first row of the ordered list is used.
		return list.isEmpty() ? null : list.get(0);
	}
}
