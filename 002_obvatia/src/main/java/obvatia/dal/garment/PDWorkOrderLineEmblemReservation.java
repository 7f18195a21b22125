/*
 * Reads and writes reservation rows in WORKORDERLINEEMBLEMRESERVATION, each keyed by the pair of
 * emblem line ID and stock-reservation-per-grade ID. The constructor fills the inherited create,
 * store, remove, load and lock statement fields with SQL text. loadInfo and createOrStore bind
 * values into statements prepared from that text, so their binding order must follow the column
 * order of those strings. The other public methods prepare their own statements on the connection
 * from Transaction.getConnection, pass failures to ExceptionHandlerServer.handle and close the
 * result set and statement in finally blocks.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrderLineEmblemReservation;
import obvatia.dal.DbUtils;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLineEmblemReservation extends PersistenceDelegate<WorkOrderLineEmblemReservation>
		implements
			IPDWorkOrderLineEmblemReservation {
	
	/**
	 * Each SQL string set here has placeholders whose order is matched by the binding code below;
	 * reordering columns in one place means reordering them in the other.
	 */
	public PDWorkOrderLineEmblemReservation() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	/**
	 * Criteria text is appended with AND because the base select already has a WHERE clause
	 * joining to STOCKRESERVATIONPERGRADE B, which is also what lets the ORDER BY use
	 * B.QTYNONUNIQUE.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement + " order by B.QTYNONUNIQUE ");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity for the list; a value of zero still
			// works, as the list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			
			while (rs.next()) {
				// Columns follow getSQLSelectAll: 1 emblem line ID, 2 grade reservation ID, 3
				// quantity, 4 system user, 5 timestamp; index is moved to 2 so the reads below
				// start at the grade reservation column.
				long id = rs.getLong(1);
				int index = 1;
				index++;
				WorkOrderLineEmblemReservation workorderlineemblemreservation = new WorkOrderLineEmblemReservation(id);
				long stockReservationPerGradeID = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing grade
				// reservation apart from an ID of zero.
				if (rs.wasNull())
					workorderlineemblemreservation.setStockReservationPerGrade(null);
				else
					workorderlineemblemreservation.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
				workorderlineemblemreservation.setQuantity(rs.getInt(index++));
				workorderlineemblemreservation.setSystemUserID(rs.getLong(index++));
				workorderlineemblemreservation.setTimestamp(rs.getTimestamp(index++));
				
				al.add(workorderlineemblemreservation);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
	/**
	 * Binds both key columns for the LOAD query, so the object must already carry its ID and a
	 * non-null StockReservationPerGrade. A missing row is raised as an SQLException with the
	 * NO_DATA_FOUND code.
	 */
	public void loadInfo(PreparedStatement stmt, WorkOrderLineEmblemReservation po)
			throws Exception {
		int index = 1;
		WorkOrderLineEmblemReservation workorderlineemblemreservation = po;
		stmt.setLong(1, workorderlineemblemreservation.getID());
		stmt.setLong(2, workorderlineemblemreservation.getStockReservationPerGrade().getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Columns 1 and 2 are the key values already held by the object, so reading resumes at
			// column 3.
			index = 3;
			workorderlineemblemreservation.setQuantity(rs.getInt(index++));
			workorderlineemblemreservation.setSystemUserID(rs.getLong(index++));
			workorderlineemblemreservation.setTimestamp(rs.getTimestamp(index++));
		} finally {
			DbUtils.close(rs);
		}
	}
	
	/**
	 * Create binds five values in insert order (emblem ID 1, grade ID 2, quantity 3, user 4,
	 * timestamp 5); store binds quantity 1, user 2, timestamp 3, then the key as emblem ID 4 and
	 * grade ID 5. The timestamp is always the current time and the user is the caller's sysUserID,
	 * not the object's own values. The returned id is always 0.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {
		long id = 0;
		int index = 1;
		WorkOrderLineEmblemReservation workorderlineemblemreservation = (WorkOrderLineEmblemReservation) po;
		if (createOperation) {
			stmt.setLong(index++, workorderlineemblemreservation.getID());
			// A missing grade reservation is written as a NUMERIC null; index is advanced after
			// the if/else so both branches consume the same slot.
			if (workorderlineemblemreservation.getStockReservationPerGrade() == null)
				stmt.setNull(index, java.sql.Types.NUMERIC);
			else
				stmt.setLong(index, workorderlineemblemreservation.getStockReservationPerGrade().getID());
			index++;
		}
		stmt.setInt(index++, workorderlineemblemreservation.getQuantity());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
			stmt.setLong(index++, workorderlineemblemreservation.getStockReservationPerGrade().getID());
		}
		
		int rows = stmt.executeUpdate();
		// Only an update that matches no row is treated as missing data; an insert's row count is
		// not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		return id;
	}
	
	public long create(PreparedStatement stmt, WorkOrderLineEmblemReservation po, long sysUserID)
			throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	public void store(PreparedStatement stmt, WorkOrderLineEmblemReservation po, long sysUserID)
			throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
	
	/**
	 * The inner join on STOCKRESERVATIONPERGRADE_ID leaves out reservation rows whose grade
	 * reservation ID is null.
	 */
	private static String getSQLSelectAll() {
		return "select A.WORKORDERLINEEMBLEM_ID, A.STOCKRESERVATIONPERGRADE_ID, A.QUANTITY, A.SYSTEMUSER_ID, A.TIMESTAMP from WORKORDERLINEEMBLEMRESERVATION A, STOCKRESERVATIONPERGRADE B where A.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID ";
	}
	
	private static String getSQLSelectOneRecord() {
		return "select WORKORDERLINEEMBLEM_ID, STOCKRESERVATIONPERGRADE_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEM_ID = ? and STOCKRESERVATIONPERGRADE_ID = ? ";
	}
	
	private static String getSQLInsert() {
		return new StringBuilder("insert into WORKORDERLINEEMBLEMRESERVATION (WORKORDERLINEEMBLEM_ID, STOCKRESERVATIONPERGRADE_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP ) values ( ").append(getParams(5)).append(" )").toString();
	}
	
	private static String getSQLUpdate() {
		return "update WORKORDERLINEEMBLEMRESERVATION set QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where WORKORDERLINEEMBLEM_ID = ? and STOCKRESERVATIONPERGRADE_ID = ? ";
	}
	
	private static String getSQLDelete() {
		return "delete from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEM_ID = ? and STOCKRESERVATIONPERGRADE_ID = ? ";
	}
	
	/**
	 * Locks by emblem line ID alone, so every reservation row of that emblem line is locked,
	 * whatever its grade reservation.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEM_ID = ? for update ";
	}
	
	/**
	 * Only the "id" property maps to a column; any other name throws IllegalArgumentException.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("id"))
			return "A.WORKORDERLINEEMBLEM_ID";
		throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());
	}
	
	/**
	 * SUM without GROUP BY returns one row even when nothing matches; its NULL is read by getInt
	 * as 0. For example, rows with quantities 4 and 6 give 10, and no rows give 0.
	 */
	public int getQuantityReserved(long workorderlineemblemID)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(
					"select sum(a.quantity) from " +
							"workorderlineemblemreservation a " +
							"where a.workorderlineemblem_id = ?");
			stmt.setLong(1, workorderlineemblemID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Deletes by the composite key; if no row is deleted, the NO_DATA_FOUND SQLException is caught
	 * just below and passed to the handler.
	 */
	public void removeWorkOrderLineEmblemReservation(WorkOrderLineEmblemReservation woler)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1, woler.getID());
			stmt.setLong(2, woler.getStockReservationPerGrade().getID());
			
			int result = stmt.executeUpdate();
			if (result < 1)
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Builds one positional list per reservation, with twelve entries: stockroom code, false, size
	 * code, grade code, summed picking-location quantity, reserved quantity, false, customer-owned
	 * flag, whether a customer ID is set, false, false, product code.
	 */
	@Override
	public ArrayList getCollectionForEmblemReservation(long workOrderLineEmblem_ID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			String sqlStatement =
					"SELECT SR.CODE, " +
							" (SELECT SZ.CODE " +
							"    FROM SIZEDEFINITION SZ " +
							"    WHERE SDI.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID), " +
							" (SELECT Q.CODE " +
							"    FROM QUALITYGRADE Q " +
							"    WHERE Q.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID), " +
							"  (SELECT SUM(SQ.QTYNONUNIQUE) " +
							"     FROM STOCKQUANTITY SQ, STOCKROOMLOCATION SL, LOCATIONTYPE LT " +
							"    WHERE SQ.STOCKRESERVATIONPERGRADE_ID = " +
							"          SRG.STOCKRESERVATIONPERGRADE_ID " +
							"      AND SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID " +
							"     AND SL.STOCKROOM_ID = SR.STOCKROOM_ID " +
							"    AND SL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID " +
							"   AND LT.PICKINGLOCATION = 'Y'), " +
							"WOLER.QUANTITY, SDI.CUSTOMEROWNED, " +
							" SDI.CUSTOMER_ID, (SELECT P.CODE FROM PRODUCT P WHERE P.PRODUCT_ID = SDI.PRODUCT_ID) " +
							"FROM WORKORDERLINEEMBLEMRESERVATION WOLER, " +
							" STOCKRESERVATIONPERGRADE       SRG, " +
							" STOCKROOM                      SR, " +
							" STOCKDEFINITIONPERITEM         SDI " +
							" WHERE WOLER.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID " +
							"  AND SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID " +
							"  AND SDI.STOCKROOM_ID = SR.STOCKROOM_ID " +
							"  AND WOLER.WORKORDERLINEEMBLEM_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineEmblem_ID);
			rs = stmt.executeQuery();
			al = new ArrayList();
			while (rs.next()) {
				ArrayList record = new ArrayList(11);
				int idx = 1;
				record.add(rs.getString(idx++));
				record.add(Boolean.valueOf(false));
				record.add(rs.getString(idx++));
				record.add(rs.getString(idx++));
				record.add(Long.valueOf(rs.getLong(idx++)));
				record.add(Long.valueOf(rs.getLong(idx++)));
				record.add(Boolean.valueOf(false));
				// CUSTOMEROWNED becomes true only for the exact string "Y".
				record.add(Boolean.valueOf(rs.getString(idx++).equals("Y")));
				// A customer ID greater than zero marks the stock as tied to a customer; a NULL ID
				// reads as 0 and gives false.
				record.add(Boolean.valueOf(rs.getLong(idx++) > 0));
				record.add(Boolean.valueOf(false));
				record.add(Boolean.valueOf(false));
				record.add(rs.getString(idx++));
				al.add(record);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
}
