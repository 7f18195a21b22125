package obvatia.dal.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.dal.DbUtils;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCleanroomBatch extends PersistenceDelegate<CleanroomBatch> implements IPDCleanroomBatch {

	@Override
	public long create(PreparedStatement ps, CleanroomBatch entity, long sysUserID) throws Exception {
		return createOrStore(ps, entity, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement ps, CleanroomBatch entity, long sysUserID) throws Exception {
		createOrStore(ps, entity, sysUserID, false);
	}

	/**
	 * Binds parameters strictly by position, so the order of the set calls must match the column
	 * order of the insert or update statement exactly. On create, the new ID is bound first; on
	 * store, the ID is bound last for the WHERE clause. Returns the new ID on create and 0 on
	 * store.
	 */
	public long createOrStore(PreparedStatement ps, CleanroomBatch entity, long sysUserID, boolean create)
			throws Exception {
		long id = 0;
		int valueNumber = 1;
		if (create) {
			try {
				// The ID is taken before binding so that the entity carries its ID even when the
				// insert later fails. Any failure here is reported as an SQLException with a
				// localized message, and the original cause is dropped.
				id = getTableNextID(Transaction.getConnection(), "CLEANROOMBATCH");
			} catch (Exception e) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			entity.setID(id);
			// This extra leading parameter makes an insert bind one more value than an update.
			// Adding a column means adding a bind in the same place for both paths.
			ps.setLong(valueNumber++, entity.getID());
		}
		// Business unit and plant department are dereferenced without a null check, so both must
		// be set on the entity.
		ps.setLong(valueNumber++, entity.getBusinessUnit().getID());
		ps.setLong(valueNumber++, entity.getPlantDepartment().getID());

		ps.setLong(valueNumber++, entity.getCleanRoomBatchNumber());
		ps.setInt(valueNumber++, entity.getBatchStatus());
		ps.setTimestamp(valueNumber++, entity.getCreationDate());
		ps.setTimestamp(valueNumber++, entity.getClosingDate());
		ps.setString(valueNumber++, entity.getRemark());
		// Each optional reference is bound as SQL NULL when absent. This keeps the parameter count
		// the same whichever fields are filled.
		if (entity.getTreatmentType() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getTreatmentType().getID());
		}

		if (entity.getWorkstation() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getWorkstation().getID());
		}

		if (entity.getRejectionReasonCode() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getRejectionReasonCode().getID());
		}

		if (entity.getCharacteristicsFile() == null) {
			ps.setNull(valueNumber++, Types.VARCHAR);
		} else {
			ps.setString(valueNumber++, entity.getCharacteristicsFile());
		}

		ps.setLong(valueNumber++, entity.getCreationUser());
		ps.setLong(valueNumber++, entity.getClosingUser());

		if (entity.getClosingWorkstation() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getClosingWorkstation().getID());
		}

		ps.setLong(valueNumber++, entity.getCompletionUser());
		ps.setTimestamp(valueNumber++, entity.getCompletionDate());

		if (entity.getCompletionWorkstation() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getCompletionWorkstation().getID());
		}

		ps.setString(valueNumber++, entity.getWashCycleNumber());

		if (entity.getInternalCart() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getInternalCart().getID());
		}

		if (entity.getMachineCompartment() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getMachineCompartment().getID());
		}

		if (entity.getWashingProcess() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getWashingProcess().getID());
		}

		// The repair flag is stored as "Y" or "N", never as NULL.
		ps.setString(valueNumber++, entity.isRepairBatch() ? "Y" : "N");

		if (entity.getRejectedEmployee() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getRejectedEmployee().getID());
		}

		ps.setTimestamp(valueNumber++, entity.getRejectedDate());
		ps.setLong(valueNumber++, entity.getWashedUser());
		ps.setTimestamp(valueNumber++, entity.getWashedDate());
		ps.setLong(valueNumber++, entity.getDriedUser());
		ps.setTimestamp(valueNumber++, entity.getDriedDate());

		if (entity.getBatchCardPrintedEmployee() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getBatchCardPrintedEmployee().getID());
		}

		ps.setTimestamp(valueNumber++, entity.getBatchCardPrintedDate());
		ps.setLong(valueNumber++, entity.getFoldedUser());
		ps.setTimestamp(valueNumber++, entity.getFoldedDate());
		ps.setLong(valueNumber++, entity.getOutOfCleanroomUser());
		ps.setTimestamp(valueNumber++, entity.getOutOfCleanroomDate());

		if (entity.getClonedFromBatch() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getClonedFromBatch().getID());
		}

		if (entity.getCancelledEmployee() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getCancelledEmployee().getID());
		}

		ps.setTimestamp(valueNumber++, entity.getCancelledDate());

		if (entity.getLastUpdatedWorkstation() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getLastUpdatedWorkstation().getID());
		}

		if (entity.getCreationEmployee() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getCreationEmployee().getID());
		}

		if (entity.getClosingEmployee() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getClosingEmployee().getID());
		}

		// Audit columns. Note that sysUserID comes from the caller here, while the single-column
		// updates below read it from the session.
		ps.setLong(valueNumber++, sysUserID);
		ps.setTimestamp(valueNumber++, new Timestamp(System.currentTimeMillis()));
		if (!create) {
			ps.setLong(valueNumber++, entity.getID());
		}

		int result = ps.executeUpdate();
		// An update that matches no row is reported as NO_DATA_FOUND. An insert's count is not
		// checked.
		if (!create && (result == 0))
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		return id;
	}

	/**
	 * @return the next value of the cleanroom batch number sequence of the
	 *         current business unit
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	@Override
	public long getMaxBatchNumber() throws SQLException, ServerArchipelException {
		// Each business unit has its own number sequence, so the same batch number can occur in
		// different units.
		return getCleanroomBatchNumber(getSession().getCurrentBusinessUnit().getCode());
	}

	private long getCleanroomBatchNumber(String buCode) throws ServerArchipelException {
		// With buCode "X1", this reads from sequence SEQ_CLEANROOMBATCHNR_X1. That sequence must
		// exist for every business unit code in use.
		String sequenceName = new StringBuilder("SEQ_CLEANROOMBATCHNR_").append(buCode).toString();
		return super.getSequenceNextVal(sequenceName);
	}

	@Override
	public void changeCleanroomBatchStatus(CleanroomBatch batch) throws ServerArchipelException {
		// any other exception is rethrown unchanged, checked or not
		try {
			Connection con = Transaction.getConnection();
			String sql = "UPDATE CLEANROOMBATCH CB" + " SET CB.BATCHSTATUS = ?"
					+ ", CB.SYSTEMUSER_ID = ?, CB.TIMESTAMP = ?" + " WHERE CB.CLEANROOMBATCH_ID = ?";

			try (PreparedStatement stmt = con.prepareStatement(sql);) {
				int i = 1;
				stmt.setInt(i++, batch.getBatchStatus());
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, batch.getID());
				stmt.executeUpdate();
			} catch (SQLException se) {
				// SQL errors are routed to the central handler. Whatever it throws leaves through
				// the outer catch below.
				ExceptionHandlerServer.handle(se);
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	@Override
	public void setClosingDate(CleanroomBatch batch) throws ServerArchipelException {
		// any other exception is rethrown unchanged, checked or not
		try {
			Connection con = Transaction.getConnection();

			String sql = "UPDATE CLEANROOMBATCH CB SET CB.CLOSINGDATE = ?, CB.CLOSINGUSER_ID = ?, CB.CLOSINGWORKSTATION_ID = ?,  CB.CLOSINGEMPLOYEE_ID = ?, CB.SYSTEMUSER_ID = ?, CB.TIMESTAMP = ? WHERE CB.CLEANROOMBATCH_ID = ?";

			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				int i = 1;
				// The closing date and the audit timestamp are created separately, so they can
				// differ by a few milliseconds.
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				// The session must have a workstation, otherwise this line fails before the update
				// runs.
				stmt.setLong(i++, getSession().getWorkstation().getID());
				if (batch.getClosingEmployee() != null) {
					stmt.setLong(i++, batch.getClosingEmployee().getID());
				} else {
					stmt.setNull(i++, Types.NUMERIC);
				}
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, batch.getID());
				stmt.executeUpdate();

			} catch (SQLException se) {
				ExceptionHandlerServer.handle(se);
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}

	}

	@Override
	public void setCompletionDate(CleanroomBatch batch) throws ServerArchipelException {
		// any other exception is rethrown unchanged, checked or not
		try {
			Connection con = Transaction.getConnection();
			String sql = "UPDATE CLEANROOMBATCH CB "
					+ "SET CB.BATCHSTATUS = ?, CB.COMPLETIONDATE = ?, CB.COMPLETIONUSER_ID = ?, CB.COMPLETIONWORKSTATION_ID = ?,"
					+ "CB.SYSTEMUSER_ID = ?, CB.TIMESTAMP = ? " + "WHERE CB.CLEANROOMBATCH_ID = ?";

			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				int i = 1;
				stmt.setLong(i++, 2L);
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setLong(i++, getSession().getWorkstation().getID());
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, batch.getID());
				stmt.executeUpdate();

			} catch (SQLException se) {
				ExceptionHandlerServer.handle(se);
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	@Override
	public List<CleanroomBatch> findCleanroomBatchForUIAndStatus(int batchstatus, String primaryid)
			throws ServerArchipelException {

		List<CleanroomBatch> list = new ArrayList<>();
		CleanroomBatch crBatch = null;
		int i;

		Connection con = Transaction.getConnection();
		String sql = "SELECT CB.CLEANROOMBATCH_ID, CB.CLEANROOMBATCHNUMBER\n" + "  FROM CLEANROOMBATCH CB"
				+ ", CLEANROOMBATCHCONTENT CBC" + ", UNIQUEITEM UI\n" + " WHERE CB.CLEANROOMBATCH_ID = CBC.CLEANROOMBATCH_ID\n"
				+ "   AND UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID\n"
				+ "   AND CB.BATCHSTATUS = ?\n   AND UI.PRIMARYID = ?";

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(sql);
			stmt.setInt(1, batchstatus);
			stmt.setString(2, primaryid);
			rs = stmt.executeQuery();
			while (rs.next()) {
				i = 1;
				crBatch = new CleanroomBatch(rs.getLong(i++));
				crBatch.setCleanRoomBatchNumber(rs.getLong(i++));
				list.add(crBatch);
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			// The statement is closed before the result set. If that close throws, the result set
			// is not closed here.
			try {
				DbUtils.close(stmt);
				if (rs != null)
					rs.close();
			} catch (SQLException se) {
				ExceptionHandlerServer.handle(se);
			}
		}
		return list;
	}

	@Override
	public void changeTreatmentDocumentFileName(CleanroomBatch batch, String fileName) throws ServerArchipelException {
		// any other exception is rethrown unchanged, checked or not
		try {
			Connection con = Transaction.getConnection();
			String sql = "UPDATE cleanroombatch cb SET cb.characteristicsfile = ?, cb.systemuser_id = ? ,cb.timestamp = ?"
					+ " WHERE cb.cleanroombatch_id = ?";

			try (PreparedStatement stmt = con.prepareStatement(sql);) {
				int i = 1;
				stmt.setString(i++, fileName);
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, batch.getID());
				stmt.executeUpdate();
			} catch (SQLException se) {
				ExceptionHandlerServer.handle(se);
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	/**
	 * This method finds the scan for a cleanroom batch and returns its ID.<br>
	 * <p>
	 * It returns the id of only 1 scan even if there are 2 or more scans for the
	 * same cleanroombatch.
	 * </p>
	 * 
	 * @param cleanroomBatch
	 * @return the scan id, or -1 if none is found
	 * @throws SQLException
	 */
	@Override
	public long findTreatmentScanForCleanroomBatch(CleanroomBatch cleanroomBatch) throws SQLException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT ts.treatmentscan_id\n" + "  FROM TREATMENTSCAN               TS,\n"
				+ "       SCAN                        S,\n" + "       UNIQUEITEM                  UI,\n"
				+ "       CLEANROOMBATCHCONTENT       CBC,\n" + "       CLEANROOMBATCH              CB,\n"
				+ "       TREATMENTSCANCHARACTERISTIC TSC\n" + " WHERE S.SCAN_ID = TS.SCAN_ID\n"
				+ "   AND UI.PRIMARYID = S.PRIMARYID\n" + "   AND CBC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n"
				+ "   AND CB.CLEANROOMBATCH_ID = CBC.CLEANROOMBATCH_ID\n"
				+ "   AND TS.TREATMENTSCAN_ID = TSC.TREATMENTSCAN_ID\n" + "   AND S.BATCHNUMBER = ? \n"
				+ "\t\tAND S.BUSINESSUNIT_ID = ?\n"
				+ "   AND CB.BATCHSTATUS >= ?\n" + "   AND CB.Cleanroombatch_Id = ?\n"
				+ "   AND rownum < 2\n group by CB.CLEANROOMBATCH_ID, ts.treatmentscan_id";

		try {
			int index;
			stmt = con.prepareStatement(sql);
			index = 1;
			stmt.setString(index++, String.valueOf(cleanroomBatch.getCleanRoomBatchNumber()));
			stmt.setLong(index++, cleanroomBatch.getBusinessUnit().getID());
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, cleanroomBatch.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			} else {
				// -1 means that no scan was found. Callers must test for it, because it is never a
				// valid ID.
				return -1;
			}
		} finally {
			// Unlike the other finders, SQL errors here propagate to the caller without passing
			// through ExceptionHandlerServer.
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public String getDBColumnByProperty(String aProperty) {
		String prop = aProperty;

		if (prop.equals("businessUnit")) {
			return "CB.BUSINESSUNIT_ID";
		}

		if (prop.equals("plantDepartment")) {
			return "PLANTDEPARTMENT_ID";
		}

		if (prop.equals("cleanroombatchnumber")) {
			return "CLEANROOMBATCHNUMBER";
		}

		if (prop.equals("status")) {
			return "CB.BATCHSTATUS";
		}

		if (prop.equals("idcode")) {
			// "idcode" maps to an empty string, which gives no column. Callers must handle that
			// result before building SQL with it.
			return "";
		}

		if (prop.equals("TREATMENTTYPE")) {
			return "TREATMENTTYPE_ID";
		}

		if (prop.equals("CREATIONDATE")) {
			return "CREATIONDATE";
		}

		if (prop.equals("DELIVERYDATE")) {
			return "DELIVERYDATE";
		}

		if (prop.equals("CLOSINGDATE")) {
			return "CLOSINGDATE";
		}

		if (prop.equals("WASHEDATE")) {
			return "WASHEDATE";
		}

		if (prop.equals("DRIEDDATE")) {
			return "DRIEDDATE";
		}

		if (prop.equals("OUTOFCLEANROOMDATE")) {
			return "OUTOFCLEANROOMDATE";
		}

		if (prop.equals("FOLDEDDATE")) {
			return "FOLDEDDATE";
		}

		if (prop.equals("CREATIONUSER")) {
			// User properties resolve to a correlated subquery that returns the user name, so
			// sorting is done by name and not by ID.
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CREATIONUSER_ID) ";
		}

		if (prop.equals("CLOSINGUSER")) {
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CLOSINGUSER_ID) ";
		}

		if (prop.equals("OUTOFCLEANROOMUSER")) {
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = OUTOFCLEANROOMUSER_ID) ";
		}

		if (prop.equals("FOLDEDUSER")) {
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = FOLDEDUSER_ID) ";
		}

		if (prop.equals("WASHEDUSER")) {
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = WASHEDUSER_ID) ";
		}

		if (prop.equals("DRIEDUSER")) {
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = DRIEDUSER_ID) ";
		}

		if (prop.equals("REPAIRBATCH")) {
			return "REPAIRBATCH";
		}

		throw new IllegalArgumentException("Wrong property : " + prop);
	}

}
