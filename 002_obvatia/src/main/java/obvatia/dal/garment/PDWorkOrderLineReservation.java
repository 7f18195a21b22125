/*
 * Persists work-order-line reservation rows in the WORKORDERLINERESERVATION table through plain
 * JDBC, on the connection that Transaction.getConnection hands out. Each row is keyed by the work
 * order line, the stock type, the per-grade stock reservation and a sequence number. The
 * constructor fills the inherited CREATE, STORE, LOAD and REMOVE statements, and create, store and
 * loadInfo bind parameters in exactly the column order those strings list. Alongside plain CRUD it
 * offers locking reads that join grade, stock definition and optional stock-quantity data,
 * existence checks and quantity sums. Most query methods pass failures to
 * ExceptionHandlerServer.handle and then return an empty, null, false or zero result.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLineReservation extends PersistenceDelegate<WorkOrderLineReservation> implements IPDWorkOrderLineReservation {

	/**
	 * Deletes exactly one row by the full four-column key, while REMOVE leaves out the sequence
	 * number and so deletes every sequence of a line, stock type and reservation.
	 */
	private final String REMOVE_PK;	

	public PDWorkOrderLineReservation() {
	// The placeholder order here (four key columns, then quantity, user and timestamp) is what
	// createOrStore binds when it is called for a create.
	CREATE = "insert into WORKORDERLINERESERVATION (workorderline_id, stocktype, stockreservationpergrade_id, sequencenumber, quantity, systemuser_id"
		+ ", timestamp) values (?, ?, ?, ?, ?, ?, ?)";
	// Values come first and the key sits in the where clause, so a store binds quantity, user and
	// timestamp at 1 to 3 and the key at 4 to 7.
	STORE = "update WORKORDERLINERESERVATION set quantity = ?, systemuser_id = ?, timestamp = ?  "						
		+ " where workorderline_id = ? and stocktype = ? and stockreservationpergrade_id = ? and sequencenumber = ? ";
						
	LOAD = "select quantity, systemuser_id, timestamp  "
		+ " from WORKORDERLINERESERVATION where workorderline_id = ? and stocktype = ? and stockreservationpergrade_id = ? and sequencenumber = ? ";

	REMOVE = "delete from WORKORDERLINERESERVATION" + " where workorderline_id = ? and stocktype = ? and stockreservationpergrade_id = ?";
	REMOVE_PK = "delete from WORKORDERLINERESERVATION"
		+ " where workorderline_id = ? and stocktype = ? and stockreservationpergrade_id = ? and sequencenumber = ? ";
}

@SuppressWarnings("unchecked")
@Override
public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList al = null;

	try {
		// The WHERE 0=0 lets the optional criteria be appended with a leading AND whether or not
		// other conditions exist.
		String sqlStatement = "SELECT WORKORDERLINE_ID, STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, QUANTITY, SYSTEMUSER_ID, "
			+ "TIMESTAMP, SEQUENCENUMBER " + "FROM WORKORDERLINERESERVATION " + "WHERE 0=0 ";
		String sqlWhere = getSQLWhere(sc);
		if (sqlWhere != null)
			sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
		stmt = con.prepareStatement(sqlStatement);
		// Bind variables exist only when criteria produced a where clause, so binding is skipped
		// otherwise to match the statement's placeholder count.
		if (sqlWhere != null)
			this.doBindVariables(stmt, sc);
		rs = stmt.executeQuery();
		// The fetch size only sets the list's initial capacity and does not limit how many rows
		// are read.
		al = new ArrayList(rs.getFetchSize());
		while (rs.next()) {
			int index = 1;
			WorkOrderLineReservation workorderlinereservation = new WorkOrderLineReservation();
			// Columns are read by a running index, so their order must stay in step with the
			// SELECT list above.
			workorderlinereservation.setWorkOrderLineID(rs.getLong(index++));
			workorderlinereservation.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(index++)));
			// Each row's grade reservation starts with only its ID and is filled through
			// genericLoadInfo before the reservation joins the list.
			this.genericLoadInfo(workorderlinereservation.getStockReservationPerGrade());
			workorderlinereservation.setStocktype(rs.getInt(index++));
			workorderlinereservation.setQuantity(rs.getLong(index++));
			workorderlinereservation.setSystemUserID(rs.getLong(index++));
			workorderlinereservation.setTimestamp(rs.getTimestamp(index++));
			workorderlinereservation.setSequenceNumber(rs.getLong(index++));

			al.add(workorderlinereservation);
		}
		return al;
	} catch (final Exception e) {
		ExceptionHandlerServer.handle(e);
		return al;
	} finally {
		DbUtils.close(rs, stmt);
	}
}

@Override
public long getLastFreeSequence(long woID) throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	long maxSeq = 0;

	try {
		// MAX over no rows yields SQL NULL, which getLong reads as 0, so a line without
		// reservations gets sequence 1, and a line whose highest sequence is 3 gets 4.
		String sqlStatement = "SELECT MAX(SEQUENCENUMBER) FROM WORKORDERLINERESERVATION WHERE WORKORDERLINE_ID = ? ";

		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, woID);
		rs = stmt.executeQuery();
		if (rs.next()) {
			maxSeq = rs.getLong(1);
		}

	} catch (final Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(rs, stmt);
	}
	return maxSeq + 1;
}

@Override
public void loadInfo(PreparedStatement stmt, WorkOrderLineReservation po) throws SQLException {
	WorkOrderLineReservation workorderlinereservation = po;
	int idx = 1;
	ResultSet rs = null;

	// Write bind variables
	stmt.setLong(idx++, workorderlinereservation.getWorkOrderLineID());
	// These four binds match the four key placeholders of LOAD in order.
	stmt.setInt(idx++, workorderlinereservation.getStocktype());
	stmt.setLong(idx++, workorderlinereservation.getStockReservationPerGrade().getID());
	stmt.setLong(idx++, workorderlinereservation.getSequenceNumber());
	try {
		rs = stmt.executeQuery();
		if (!rs.next()) {
			// A missing row is reported as an SQLException carrying NO_DATA_FOUND rather than
			// leaving the object unchanged.
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		// Read result columns
		idx = 1;
		// Only the non-key columns are read back, because the key values were already on the
		// object before the call.
		workorderlinereservation.setQuantity(rs.getLong(idx++));
		workorderlinereservation.setSystemUserID(rs.getLong(idx++));
		workorderlinereservation.setTimestamp(rs.getTimestamp(idx++));

	} finally {
		DbUtils.close(rs);
	}

}

/**
 * Create a new PersistentObject or store an existing
 */
public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
	// Nothing in this method assigns a generated ID, so create always returns 0.
	long id = 0; // init to no error
	int index = 1;
	WorkOrderLineReservation workorderlinereservation = (WorkOrderLineReservation) po;

	// The key binds come first for an insert and last for an update, mirroring where the key
	// columns sit in CREATE and STORE.
	if (createOperation) {
		stmt.setLong(index++, workorderlinereservation.getWorkOrderLineID());
		stmt.setInt(index++, workorderlinereservation.getStocktype());
		stmt.setLong(index++, workorderlinereservation.getStockReservationPerGrade().getID());
		stmt.setLong(index++, workorderlinereservation.getSequenceNumber());
	}
	stmt.setLong(index++, workorderlinereservation.getQuantity());
	stmt.setLong(index++, sysUserID);
	// The stored timestamp is taken from the server's clock at save time, not from the object.
	stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	if (!createOperation) {
		stmt.setLong(index++, workorderlinereservation.getWorkOrderLineID());
		stmt.setInt(index++, workorderlinereservation.getStocktype());
		stmt.setLong(index++, workorderlinereservation.getStockReservationPerGrade().getID());
		stmt.setLong(index++, workorderlinereservation.getSequenceNumber());
	}
	int rows = stmt.executeUpdate();

	// An update that matches no row is an error, while an insert's row count is not checked.
	if (!createOperation && (rows == 0)) {
		throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}
	return id;
}

@Override
public long create(PreparedStatement stmt, WorkOrderLineReservation po, long sysUserID) throws Exception {
	return this.createOrStore(stmt, po, sysUserID, true);
}

@Override
public void store(PreparedStatement stmt, WorkOrderLineReservation po, long sysUserID) throws Exception {
	this.createOrStore(stmt, po, sysUserID, false);
}

@Override
public void removeWorkOrderLineReservation(long workOrderLineID, int stocktype, long stockReservationID) throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;

	try {
		// REMOVE has no sequence number, so every sequence row for this line, stock type and
		// reservation is deleted in one statement.
		stmt = con.prepareStatement(REMOVE);
		stmt.setLong(1, workOrderLineID);
		stmt.setInt(2, stocktype);
		stmt.setLong(3, stockReservationID);

		int rows = stmt.executeUpdate();

		// Deleting nothing counts as an error and goes to the handler as NO_DATA_FOUND.
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	} catch (final Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally {
		try {
			DbUtils.close(stmt);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
}

@Override
public void removeWorkOrderLineReservation(long workOrderLineID, int stocktype, long stockReservationID, long seqNr)
		throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;

	try {
		stmt = con.prepareStatement(REMOVE_PK);

		stmt.setLong(1, workOrderLineID);
		stmt.setInt(2, stocktype);
		stmt.setLong(3, stockReservationID);
		stmt.setLong(4, seqNr);

		// Unlike the three-key removal, finding no row here is only logged and is not treated as
		// an error.
		int rows = stmt.executeUpdate();

		if (rows == 0) {
			ExceptionHandlerServer.addToLog("remove : no rows found " + workOrderLineID + " " + stocktype + " " + stockReservationID
				+ " " + seqNr);
		}
	} catch (final Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally {
		try {
			DbUtils.close(stmt);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
}

@Override
public void loadInfoWithCheck(WorkOrderLineReservation obj) throws SQLException {
	Connection conn = null;
	PreparedStatement stmt = null;

	try {
		// Any SQLException from preparing or loading reaches the caller, and the statement is
		// closed either way.
		conn = Transaction.getConnection();

		stmt = conn.prepareStatement(LOAD);
		this.loadInfo(stmt, obj);

	} finally {
		DbUtils.close(stmt);
	}
}

@Override
public ArrayList lockAllWorkOrderlineReservation(long workOrderLineID, boolean summarizeQtyNonUnique) throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList result = new ArrayList();
	try {
		// This setting decides whether per-location non-unique quantities from STOCKQUANTITY are
		// added as columns 22 and 23 and joined.
		boolean storeNonUniquePerLocation = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");
		String sqlStatement = "select WOR.STOCKRESERVATIONPERGRADE_ID, WOR.STOCKTYPE, WOR.QUANTITY, "
			// 1 - 2 - 3
			+ " WOR.SYSTEMUSER_ID, WOR.TIMESTAMP, " + // 4 - 5
			"SRG.QUALITYGRADE_ID, SRG.QTYUNIQUERESERVED, SRG.QTYNONUNIQUERESERVED, " + // 6 - 7 - 8
			"SRG.QTYUNIQUEWIITHMODIFRESERVED, SRG.QTYNONUNIQUE, SRG.QTYUNIQUEORDERED, " + // 9 - 10 - 11
			"SRG.QTYNONUNIQUEORDERED, SRG.SYSTEMUSER_ID, SRG.TIMESTAMP, " + // 12 - 13 - 14
			"SRG.STOCKDEFINITIONPERITEM_ID, SDI.STOCKROOM_ID, QG.PRIORITY , " + // 15 - 16 - 17
			"WOR.SEQUENCENUMBER, SDI.PRODUCT_ID, " + // 18 - 19
			" SRG.QTYNONUNIQUEORDEREDDIRECTISSUE, SRG.QTYUNIQUEORDEREDDIRECTISSUE "; // 20 - 21

		// With summarizing, sub-selects give one row per reservation, with the summed non-unique
		// quantity and the highest location ID; without it, STOCKQUANTITY is joined and a
		// reservation appears once per stock-quantity row.
		if (storeNonUniquePerLocation) {
			if (summarizeQtyNonUnique) {
				// 22
				sqlStatement += ", (SELECT sum(SQ.QTYNONUNIQUE) "
					+ "from STOCKQUANTITY SQ where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID ) "
					+ ", (SELECT max(SQ.STOCKROOMLOCATION_ID) "
					+ "from STOCKQUANTITY SQ where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID ) ";
				// 23
			} else {
				// 22 - 23
				sqlStatement += ", SQ.QTYNONUNIQUE, SQ.STOCKROOMLOCATION_ID ";
			}

		}
		sqlStatement += "from WORKORDERLINERESERVATION WOR " + ", QUALITYGRADE QG, STOCKRESERVATIONPERGRADE SRG "
			+ " , STOCKDEFINITIONPERITEM SDI ";

		if (storeNonUniquePerLocation && !summarizeQtyNonUnique) {
			sqlStatement += ", STOCKQUANTITY SQ ";
		}
		sqlStatement += " where WOR.WORKORDERLINE_ID = ?" + " and " + "WOR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID"
			+ " and " + "SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID" + " and "
			+ "SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID ";

		if (storeNonUniquePerLocation && !summarizeQtyNonUnique) {
			// The Oracle (+) outer join keeps reservations that have no STOCKQUANTITY row, and
			// their columns 22 and 23 then come back NULL.
			sqlStatement += "AND SQ.STOCKRESERVATIONPERGRADE_ID (+)= SRG.STOCKRESERVATIONPERGRADE_ID ";
		}
		// Summarized reads order by stock type and grade priority first, and detailed reads order
		// by sequence number first, so callers get the rows in the order they walk them.
		if (summarizeQtyNonUnique) {
			sqlStatement += " order by WOR.STOCKTYPE, qg.priority, WOR.SEQUENCENUMBER, WOR.STOCKRESERVATIONPERGRADE_ID DESC ";
		} else {
			sqlStatement += " order by WOR.SEQUENCENUMBER, WOR.STOCKTYPE, WOR.STOCKRESERVATIONPERGRADE_ID DESC ";
		}
		// FOR UPDATE locks the matched reservation and grade-reservation rows, and the
		// stock-quantity rows too when they are joined in, until the surrounding transaction ends.
		if (!storeNonUniquePerLocation)
			sqlStatement += " for update of WOR.WORKORDERLINE_ID, "
				+ "SRG.STOCKRESERVATIONPERGRADE_ID ";
		else
			sqlStatement += " for update of WOR.WORKORDERLINE_ID, SRG.STOCKRESERVATIONPERGRADE_ID " + (!summarizeQtyNonUnique ? ", SQ.QTYNONUNIQUE " : "");
		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, workOrderLineID);
		// Every result column is read by fixed position, so the numbered comments in the SELECT
		// above must stay aligned with these getters.
		rs = stmt.executeQuery();
		// 1- 2 - 3 - 4 - 5
		while (rs.next()) {
			WorkOrderLineReservation wolr = new WorkOrderLineReservation();
			wolr.setWorkOrderLineID(workOrderLineID);
			wolr.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(1)));
			wolr.setStocktype(rs.getInt(2));
			wolr.setQuantity(rs.getLong(3));
			wolr.setSystemUserID(rs.getLong(4));
			wolr.setTimestamp(rs.getTimestamp(5));

			// 6 - 7 - 8 - 9 - 10
			wolr.getStockReservationPerGrade().setQualityGrade(new QualityGrade(rs.getLong(6))); // 6
			wolr.getStockReservationPerGrade().setQtyUniqueReserved(rs.getLong(7)); // 7
			wolr.getStockReservationPerGrade().setQtyNonUniqueReserved(rs.getLong(8)); // 8
			wolr.getStockReservationPerGrade().setQtyUniqueWithModifReserved(rs.getLong(9)); // 9
			wolr.getStockReservationPerGrade().setQtyNonUnique(rs.getLong(10)); // 10
			// 11 - 12 - 13 - 14 - 15 - 16 - 17
			wolr.getStockReservationPerGrade().setQtyUniqueOrdered(rs.getLong(11)); // 11
			wolr.getStockReservationPerGrade().setQtyNonUniqueOrdered(rs.getLong(12)); // 12
			wolr.getStockReservationPerGrade().setSystemUserID(rs.getLong(13)); // 13
			wolr.getStockReservationPerGrade().setTimestamp(rs.getTimestamp(14)); // 14
			wolr.getStockReservationPerGrade().setStockDefinitionPerItem(new StockDefinitionPerItem(rs.getLong(15))); // 15
			wolr.getStockReservationPerGrade().getStockDefinitionPerItem().setStockRoom(new StockRoom(rs.getLong(16))); // 16
			wolr.getStockReservationPerGrade().getQualityGrade().setPriority(rs.getInt(17)); // 17
			wolr.setSequenceNumber(rs.getLong(18)); // 18
			wolr.getStockReservationPerGrade().getStockDefinitionPerItem().setProduct(new Product(rs.getLong(19)));
			wolr.getStockReservationPerGrade().setQtyNonUniqueOrderedDirectIssue(rs.getLong(20));
			wolr.getStockReservationPerGrade().setQtyUniqueOrderedDirectIssue(rs.getLong(21));
			// When the setting is on, column 22 overwrites the non-unique quantity set from column
			// 10. A NULL location from the outer join reads as 0, which gives a StockRoomLocation
			// with ID 0.
			if (storeNonUniquePerLocation) {
				StockRoomLocation firstLocation = null;
				wolr.getStockReservationPerGrade().setQtyNonUnique(rs.getLong(22));// 22
				firstLocation = new StockRoomLocation(rs.getLong(23)); // 23
				wolr.getStockReservationPerGrade().setFirstLocation(firstLocation);
			}

			result.add(wolr);
		}

	} catch (final Exception e) {
		ExceptionHandlerServer.handle(e);
		// After handle returns, callers get null rather than a partial list.
		return null;
	} finally {
		DbUtils.close(rs, stmt);
	}
	return result;
}

@Override
public boolean existWorkOrderlineReservationWithQty(long workOrderID) throws ServerArchipelException {
	// not all reservations, only those on lines with an open quantity > 0
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try {
		// Only lines with a positive ordered-minus-cancelled quantity count, so a line ordered 5
		// and cancelled 5 is ignored even if it holds reservations.
		String sqlStatement = " select 1  \n"
			+ " from WORKORDERLINE WOL, WORKORDERLINERESERVATION WOLR \n" + "  where WOL.WORKORDER_ID=? \n"
			+ " and WOL.WORKORDERLINE_ID= WOLR.WORKORDERLINE_ID \n" + " and (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED) >0 \n"
			+ " and WOL.APPROVALSTATUS=? ";

		stmt = con.prepareStatement(sqlStatement);
		int index = 1;
		stmt.setLong(index++, workOrderID);
		// The approval status is bound to the fixed value 2.
		stmt.setInt(index++, 2);
		rs = stmt.executeQuery();
		return rs.next();

	} catch (final Exception e) {
		ExceptionHandlerServer.handle(e);
		return false;
	} finally {
		DbUtils.close(rs, stmt);
	}
}

@Override
public boolean existsWorkOrderlineReservation(long workOrderLineID) throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try {
		String sqlStatement = "select WOR.STOCKRESERVATIONPERGRADE_ID"
			+ " from WORKORDERLINERESERVATION WOR where WOR.WORKORDERLINE_ID = ? ";

		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, workOrderLineID);
		rs = stmt.executeQuery();
		// Any row at all means the line has at least one reservation, and the selected value
		// itself is not checked.
		if (!rs.next()) {
			return false;
		}
		return true;

	} catch (final Exception e) {
		ExceptionHandlerServer.handle(e);
		return false;
	} finally {
		DbUtils.close(rs, stmt);
	}
}

@Override
public boolean existsWorkOrderlineReservationForAlternativeSize(long sizeDefID, long productID, int stockType, long workOrderLineID)
		throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try {
		// The product's stock definition is matched through ALTERNATIVESIZEDEFINITION, so
		// sizeDefID is compared with the alternative's own size definition and not with the stock
		// definition's.
		String sqlStatement = " SELECT WOR.WORKORDERLINE_ID  "
			+ "FROM WORKORDERLINERESERVATION WOR, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI  "
			+ ", ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD, PRODUCTSIZE PS  " + "WHERE WOR.STOCKRESERVATIONPERGRADE_ID "
			+ "= SRG.STOCKRESERVATIONPERGRADE_ID    " + "AND SRG.STOCKDEFINITIONPERITEM_ID = "
			+ "SDI.STOCKDEFINITIONPERITEM_ID    " + "AND ASD.ALTERNATIVESIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID   " +
			"AND ASD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID   " + "  " + "AND PS.SIZEDEFINITION_ID = ASD.SIZEDEFINITION_ID     "
			+ "AND PS.PRODUCT_ID = SDI.PRODUCT_ID  " + "  " + "AND WOR.STOCKTYPE = ?    " + "AND WOR.WORKORDERLINE_ID = ?    "
			+ "AND ASD.SIZEDEFINITION_ID = ?    " + "AND SDI.PRODUCT_ID = ?  ";

		stmt = con.prepareStatement(sqlStatement);
		int index = 1;
		// Binding order follows the placeholders at the end of the statement: stock type, line,
		// size definition, product.
		stmt.setInt(index++, stockType);
		stmt.setLong(index++, workOrderLineID);
		stmt.setLong(index++, sizeDefID);
		stmt.setLong(index++, productID);
		rs = stmt.executeQuery();
		if (!rs.next()) {
			return false;
		}
		// Only the first matching row is checked, and its line ID must be positive.
		return (rs.getLong(1) > 0);

	} catch (final Exception e) {
		ExceptionHandlerServer.handle(e);
		return false;
	} finally {
		DbUtils.close(rs, stmt);
	}
}

@Override
public boolean existsWorkOrderlineReservation(SelectionCriteria sc) throws ServerArchipelException {
	if (sc == null) {
		return false;
	}
	// Each of the four conditions must be present, with Long values and an Integer for stockType;
	// these lookups sit outside the try, so failures here reach the caller and not the handler.
	SelectionCriteria.ConditionObject co = sc.getConditionForField("sizeDefID");
	long sizeDefID = ((Long) co.value).longValue();
	co = sc.getConditionForField("productID");
	long productID = ((Long) co.value).longValue();
	co = sc.getConditionForField("stockType");
	int stockType = ((Integer) co.value).intValue();
	co = sc.getConditionForField("workOrderLineID");
	long workOrderLineID = ((Long) co.value).longValue();

	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList al = new ArrayList();
	try {
		// Unlike the alternative-size check, this one matches the stock definition's own size
		// definition directly.
		String sqlStatement = "select WOR.WORKORDERLINE_ID from WORKORDERLINERESERVATION WOR, STOCKRESERVATIONPERGRADE SRG" + ", "
			+ "STOCKDEFINITIONPERITEM SDI " + "where " + "WOR.WORKORDERLINE_ID = ? and "
			+ "WOR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and " + "WOR.STOCKTYPE = ? and "
			+ "SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and " + "SDI.SIZEDEFINITION_ID = ? and "
			+ "SDI.PRODUCT_ID = ?  ";

		stmt = con.prepareStatement(sqlStatement);
		int index = 1;
		stmt.setLong(index++, workOrderLineID);
		stmt.setInt(index++, stockType);
		stmt.setLong(index++, sizeDefID);
		stmt.setLong(index++, productID);
		rs = stmt.executeQuery();
		if (!rs.next()) {
			return false;
		}
		return (rs.getLong(1) > 0);

	} catch (final Exception e) {
		ExceptionHandlerServer.handle(e);
		return false;
	} finally {
		DbUtils.close(rs, stmt);
	}
}

@Override
public ArrayList getWorkOrderlineReservationsGrade(long workOrderLineID) throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList result = new ArrayList();
	try {
		// DISTINCT returns each quality grade once even when several reservations of the line use
		// it.
		String sqlStatement = "SELECT DISTINCT Q.QUALITYGRADE_ID, Q.CODE, "
			+ PersistenceDelegate.getCFsDescriptionSubSelect("Q.QUALITYGRADE_ID", "QUALITYGRADE") + " "
			+ "FROM WORKORDERLINERESERVATION WOLR,STOCKRESERVATIONPERGRADE SRG, QUALITYGRADE Q " + "WHERE WOLR.WORKORDERLINE_ID = ? "
			+ "AND WOLR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
			+ "AND SRG.QUALITYGRADE_ID = Q.QUALITYGRADE_ID ";

		stmt = con.prepareStatement(sqlStatement);
		// The current language ID is bound first, so the description sub-select placed before the
		// line condition carries the first placeholder.
		stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
		stmt.setLong(2, workOrderLineID);
		rs = stmt.executeQuery();
		while (rs.next()) {
			QualityGrade qg = new QualityGrade(rs.getLong(1));
			qg.setCode(rs.getString(2));
			qg.setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(3));
			result.add(qg);
		}
		return result;

	} catch (final Exception e) {
		ExceptionHandlerServer.handle(e);
		return null;
	} finally {
		DbUtils.close(rs, stmt);
	}
}

@Override
public long getQtyReservedForSRPG(long srpgID, SelectionCriteria sc) throws ServerArchipelException {
	final String sqlString = " SELECT SUM(WOLR.QUANTITY) "
		+ "FROM WORKORDERLINERESERVATION WOLR, WORKORDERLINE WOL, REASONCODE RC " + "WHERE WOL.WORKORDERLINE_ID = WOLR.WORKORDERLINE_ID "
		+ "AND RC.REASONCODE_ID = WOL.REASONCODE_ID ";

	if (sc == null) {
		sc = new SelectionCriteria();
	}
	// The reservation filter is added to the passed criteria object itself, so a caller-supplied
	// SelectionCriteria keeps this condition afterwards.
	sc.addCondition("WOLR.STOCKRESERVATIONPERGRADE_ID", 1, Long.valueOf(srpgID), 9);
	Connection con = Transaction.getConnection();
	// The sum is limited to reservations whose lines join to a reason code, and then converted
	// through ABSUtil.toInt before being returned as a long.
	return ABSUtil.toInt(selectOneColumnGeneric(con, sqlString, sc), 0);
}

@Override
public String getDBColumnByProperty(String property) {
	// Only these four properties map to columns; any other name, including sequence number, throws
	// IllegalArgumentException.
	if (property.equals("workOrderLineID")) {
		return "WORKORDERLINE_ID";
	} else if (property.equals("stockReservationPerGradeID")) {
		return "STOCKRESERVATIONPERGRADE_ID";
	} else if (property.equals("stocktype")) {
		return "STOCKTYPE";
	} else if (property.equals("quantity")) {
		return "QUANTITY";
	}
	throw new IllegalArgumentException("Wrong property : " + property);
}

@Override
public int getQuantityReservedPerWOL(long workOrderLineID) throws ServerArchipelException {
	PreparedStatement stmt = null;
	Connection con = Transaction.getConnection();
	ResultSet rs = null;
	try {
		// SUM always returns one row, and for a line without reservations it is NULL, which getInt
		// reads as 0.
		String sqlStatement = " SELECT SUM(WOLR.QUANTITY) " + " FROM WORKORDERLINERESERVATION WOLR "
			+ " WHERE WOLR.WORKORDERLINE_ID = ? ";
		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, workOrderLineID);
		rs = stmt.executeQuery();
		if (!rs.next()) {
			return 0;
		}
		return rs.getInt(1);

	} catch (final Exception e) {
		ExceptionHandlerServer.handle(e);
		return 0;
	} finally {
		DbUtils.close(rs, stmt);
	}
}
}
