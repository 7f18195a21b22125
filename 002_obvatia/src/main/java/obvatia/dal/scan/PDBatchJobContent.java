/*
 * Stores the department entries of a batch job in BATCHJOBCONTENT as children of a BATCHJOB row.
 * The PDPOChild base calls create, store and remove with the parent ID, which getParentID takes
 * from the object. Reads build BatchJobContent objects through select, or fetch single values from
 * joined tables through rows. Besides this, the class answers scanning questions: which
 * workstation has a batch, which other batch holds a department and which contents are still open,
 * and it can free a batch job again. Database errors go to ExceptionHandlerServer.handle; if that
 * returns, the methods give what was read so far, or null, false or 0.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.CustomerProcessListDetail;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The departments of a batch job (table BATCHJOBCONTENT, child of BATCHJOB): per department the
 * planned delivery date of its soiled goods and whether they came in bulk. STATUS 1 = new,
 * 4 = delivery notes made (done).
 */
@Repository
public class PDBatchJobContent extends PDPOChild<BatchJobContent> implements IPDBatchJobContent {

	/**
	 * Contents in status 4 count as done; each query here that looks for open contents excludes
	 * them with status <> 4.
	 */
	private static final int STATUS_DONE = 4;
	/**
	 * This is a BATCHJOB status, not a content status; releaseBatch writes it.
	 */
	private static final int BATCHJOB_FREE = 1;

	/**
	 * Positions 1 to 8 here are the indexes select reads.
	 */
	private static final String COLUMNS = " bjc.batchjobcontent_id, bjc.batchjob_id, bjc.department_link_id, bjc.bulk, bjc.planneddeliverydate, bjc.status,"
			+ " bjc.systemuser_id, bjc.timestamp ";

	public PDBatchJobContent() {
		// The base receives the insert, update and delete statements in that order. Update and
		// delete match both the content ID and the batch job ID, so a content is never changed
		// through the wrong parent.
		super("insert into BATCHJOBCONTENT (batchjobcontent_id, batchjob_id, department_link_id, bulk, planneddeliverydate, status, systemuser_id, timestamp)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?)",
				"update BATCHJOBCONTENT set department_link_id = ?, bulk = ?, planneddeliverydate = ?, status = ?, systemuser_id = ?, timestamp = ?"
						+ " where batchjobcontent_id = ? and batchjob_id = ?",
				"delete from BATCHJOBCONTENT where batchjobcontent_id = ? and batchjob_id = ?");
		TABLENAME = "BATCHJOBCONTENT";
		TABLENAME_ID = "BATCHJOBCONTENT_ID";
		// Deletes every content of one batch job in one statement, keyed on the parent alone.
		REMOVE_ALL = "delete from BATCHJOBCONTENT where batchjob_id = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, BatchJobContent c, long sysUserID) throws Exception {
		// The new ID is only returned to the caller; it is not set on c here.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_BATCHJOBCONTENT");
		// Bulk is stored as the text Y or N, and a missing department as SQL NULL; select reads
		// back only an exact "Y" as true.
		DbUtils.bind(stmt, id, parentID, c.getDepartment() != null ? Long.valueOf(c.getDepartment().getID()) : null, c.isBulk() ? "Y" : "N", c.getPlannedDeliveryDate(),
				c.getStatus(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, BatchJobContent c, long sysUserID) throws Exception {
		DbUtils.bind(stmt, c.getDepartment() != null ? Long.valueOf(c.getDepartment().getID()) : null, c.isBulk() ? "Y" : "N", c.getPlannedDeliveryDate(), c.getStatus(),
				sysUserID, new Timestamp(System.currentTimeMillis()), c.getID(), parentID);
		// A row that matches neither the content ID nor the parent ID reports NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, BatchJobContent c) throws SQLException {
		DbUtils.bind(stmt, c.getID(), parentID);
		// Deleting a content that is not there raises NO_DATA_FOUND as well instead of being
		// ignored.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		BatchJobContent c = (BatchJobContent) po;
		// -1 stands for a content that is not attached to any batch job.
		return c.getBatchJob() == null ? -1 : c.getBatchJob().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// The message names the table and, when an object is given, its ID, for example
		// "BATCHJOBCONTENT 57".
		return po == null ? "BATCHJOBCONTENT" : "BATCHJOBCONTENT " + po.getID();
	}

	/** The content row by its ID (the batch job it belongs to included). */
	@Override
	public void load(BatchJobContent c) throws ServerArchipelException {
		// Reuses select and copies the fields onto the caller's object, so the caller keeps its
		// own instance.
		ArrayList<BatchJobContent> list = select("where bjc.batchjobcontent_id = ?", c.getID());
		if (list.isEmpty()) {
			// With no row, the error goes through handle; if handle returns, the early return
			// leaves c unchanged.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		BatchJobContent r = list.get(0);
		c.setBatchJob(r.getBatchJob());
		c.setDepartment(r.getDepartment());
		c.setBulk(r.isBulk());
		c.setPlannedDeliveryDate(r.getPlannedDeliveryDate());
		c.setStatus(r.getStatus());
		c.setSystemUserID(r.getSystemUserID());
		c.setTimestamp(r.getTimestamp());
	}

	@Override
	public ArrayList<BatchJobContent> loadAll(long parentID) throws ServerArchipelException {
		// Ordered by content ID, which follows the order of the sequence values.
		return select("where bjc.batchjob_id = ? order by bjc.batchjobcontent_id", parentID);
	}

	private ArrayList<BatchJobContent> select(String where, Object... values) throws ServerArchipelException {
		ArrayList<BatchJobContent> list = new ArrayList<BatchJobContent>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from BATCHJOBCONTENT bjc " + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				BatchJobContent c = new BatchJobContent(rs.getLong(1));
				long id = rs.getLong(2);
				// The parent and the department come back as objects holding only their IDs; a
				// NULL column gives 0 from getLong and so null.
				c.setBatchJob(id > 0 ? new BatchJob(id) : null);
				id = rs.getLong(3);
				c.setDepartment(id > 0 ? new Department(id) : null);
				c.setBulk("Y".equals(rs.getString(4)));
				c.setPlannedDeliveryDate(rs.getDate(5));
				c.setStatus(rs.getInt(6));
				c.setSystemUserID(rs.getLong(7));
				c.setTimestamp(rs.getTimestamp(8));
				list.add(c);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Wraps UniqueItemPDHelper.rows so that an SQL error leads to handle followed by an empty
	 * list, which callers read as no row.
	 */
	private ArrayList<Object[]> rows(String sql, Object... values) throws ServerArchipelException {
		try {
			return UniqueItemPDHelper.rows(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList<Object[]>();
		}
	}

	/** The code of the other workstation the batch job is taken by; null when free or taken by this one. */
	@Override
	public String useAtAnotherWorkstation(long batch_ID) throws ServerArchipelException {
		// Without a session workstation, -1 is compared, so any workstation that has taken the
		// batch counts as another one.
		long ownID = getSession() != null && getSession().getWorkstation() != null ? getSession().getWorkstation().getID() : -1;
		// The inner join drops batch jobs with no workstation_id, which is why a free batch gives
		// null.
		ArrayList<Object[]> r = rows("select ws.code from BATCHJOB bj join WORKSTATION ws on ws.workstation_id = bj.workstation_id where bj.batchjob_id = ? and bj.workstation_id <> ?",
				batch_ID, ownID);
		return r.isEmpty() ? null : (String) r.get(0)[0];
	}

	/** The batch number of another open content of the department planned on the working date; null when none. */
	@Override
	public String getOtherBatchLinkedToDepartment(long departmentID, long batchjobcontent_id, Date workingDate) throws ServerArchipelException {
		// workingDate is bound twice so that a null date matches every planned date, because "? is
		// null" is then true. The current content is excluded by its ID, and the lowest batch
		// number wins.
		ArrayList<Object[]> r = rows("select bj.batchnumber from BATCHJOBCONTENT bjc join BATCHJOB bj on bj.batchjob_id = bjc.batchjob_id where bjc.department_link_id = ?"
				+ " and bjc.batchjobcontent_id <> ? and bjc.status <> ? and (? is null or bjc.planneddeliverydate = ?) order by bj.batchnumber", departmentID,
				batchjobcontent_id, STATUS_DONE, workingDate, workingDate);
		return r.isEmpty() ? null : (String) r.get(0)[0];
	}

	/** The open contents of the department of the delivery note planned on the working date. */
	@Override
	public ArrayList getAllBatchJobContentsForDeliveryNote(long deliverynote_id, Date workingDate) throws ServerArchipelException {
		// The delivery note ID is looked up in PACKINGNOTE to find its department; the same
		// null-date rule as above applies.
		return select("where bjc.status <> ? and bjc.department_link_id in (select pn.department_id from PACKINGNOTE pn where pn.packingnote_id = ?)"
				+ " and (? is null or bjc.planneddeliverydate = ?) order by bjc.batchjobcontent_id", STATUS_DONE, deliverynote_id, workingDate, workingDate);
	}

	@Override
	public ArrayList getAllBatchJobContentsForDepartment(long department_id) throws ServerArchipelException {
		// Earliest planned date first, with ties broken by content ID.
		return select("where bjc.department_link_id = ? and bjc.status <> ? order by bjc.planneddeliverydate, bjc.batchjobcontent_id", department_id, STATUS_DONE);
	}

	/**
	 * The planned delivery date of the department on the batch job (first argument: the batch job,
	 * then the department; the customer is not needed); null when none.
	 */
	@Override
	public Date getPlannedDeliveryDate(long departmentID, long customer_id, long batchjobcontent_id) throws ServerArchipelException {
		// When several contents match, only the one with the lowest ID is used.
		ArrayList<BatchJobContent> list = select("where bjc.batchjob_id = ? and bjc.department_link_id = ? order by bjc.batchjobcontent_id", departmentID, customer_id);
		return list.isEmpty() ? null : list.get(0).getPlannedDeliveryDate();
	}

	/** The batch job is given free again: no workstation takes it any more. */
	@Override
	public void releaseBatch(long batchID) throws ServerArchipelException {
		try {
			// The status <> 3 guard leaves closed batch jobs untouched. Only workstation_id is
			// cleared, so useatworkstation_id stays, and an update that matches no row is not
			// reported.
			UniqueItemPDHelper.exec("update BATCHJOB set workstation_id = null, status = ?, systemuser_id = ?, timestamp = ? where batchjob_id = ? and status <> 3",
					BATCHJOB_FREE, getSysUserID(), new Timestamp(System.currentTimeMillis()), batchID);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/** The contents the customer process list row (its batch job content) stands for. */
	@Override
	public ArrayList getAllBatchJobContentsForCPL(CustomerProcessListDetail cDetail) throws ServerArchipelException {
		// The CUSTOMERPROCESSLIST row with the detail's ID leads to the content it references.
		return select("where bjc.batchjobcontent_id in (select cpl.batchjobcontent_id from CUSTOMERPROCESSLIST cpl where cpl.customerprocesslist_id = ?)"
				+ " order by bjc.batchjobcontent_id", cDetail.getID());
	}

	/** Whether the batch job still has a content without delivery notes. */
	@Override
	public boolean hasAnotherBatchJobContent(long batchID) throws ServerArchipelException {
		// Any content of the batch job that is not in status 4 makes this true.
		return !rows("select 1 from BATCHJOBCONTENT bjc where bjc.batchjob_id = ? and bjc.status <> ?", batchID, STATUS_DONE).isEmpty();
	}

	/** The new contents of the customer's departments planned from the start date on. */
	@Override
	public int getNumberOfNewBatches(Date startDate, long clientID) throws ServerArchipelException {
		ArrayList<Object[]> r = rows("select count(*) from BATCHJOBCONTENT bjc join DEPARTMENT d on d.department_id = bjc.department_link_id where d.customer_id = ?"
				+ " and bjc.status = 1 and (? is null or bjc.planneddeliverydate >= ?)", clientID, startDate, startDate);
		// count(*) always yields one row, so the 0 is reached only after a handled error; a null
		// start date counts contents of every date, and only status 1 is counted.
		return r.isEmpty() ? 0 : ((Number) r.get(0)[0]).intValue();
	}
}
