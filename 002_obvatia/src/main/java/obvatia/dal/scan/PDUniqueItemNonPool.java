/*
 * Persists a non-pool unique item across two tables. UniqueItemPDHelper writes and reads the
 * shared UNIQUEITEM columns, and this class handles the UNIQUEITEMNONPOOL columns under the same
 * id. Every create or store also writes rewashtotal back to UNIQUEITEM and stores the item's fixed
 * info. bind and read are the single column mappers for the non-pool row, each following the
 * helper's shared part. The remaining methods are lookups and bulk updates built on the helper's
 * exec, firstLong, longs and rows functions. queryLong, update and ids route any SQLException to
 * ExceptionHandlerServer.
 */
package obvatia.dal.scan;

import static obvatia.dal.scan.UniqueItemPDHelper.exec;
import static obvatia.dal.scan.UniqueItemPDHelper.firstLong;
import static obvatia.dal.scan.UniqueItemPDHelper.inMarkers;
import static obvatia.dal.scan.UniqueItemPDHelper.longs;
import static obvatia.dal.scan.UniqueItemPDHelper.rows;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for non-pool unique items: the UNIQUEITEM row with the UNIQUEITEMNONPOOL
 * row of the wearer data (wearer inventory line, employment, garment sequence, washes and
 * repairs of the issue, loss charge).
 */
@Repository
public class PDUniqueItemNonPool extends PersistenceDelegate<UniqueItemNonPool> implements IPDUniqueItemNonPool {

	private static final Logger logger = Logger.getLogger(PDUniqueItemNonPool.class);

	/**
	 * Fourteen columns read after the helper's shared FIELDS, in the order read expects. The last
	 * one, rewashtotal, comes from UNIQUEITEM.
	 */
	private static final String NP_FIELDS = "uinp.weareremployment_id, uinp.wearerinventory_id, uinp.originalweareremployment_id, uinp.originalwearerinventory_id,"
			+ " uinp.replacementworkorderline_id, uinp.garmentsequencenumber, uinp.washesthisissue, uinp.repairsthisissue, uinp.freeextragarment,"
			+ " uinp.enddatefreeextra, uinp.moveddate, uinp.chargedforloss, uinp.codelabellayout_id, ui.rewashtotal";

	/**
	 * The inner join means items without a UNIQUEITEMNONPOOL row are not loaded through this
	 * delegate.
	 */
	private static final String SELECT = "select " + UniqueItemPDHelper.FIELDS + ", " + NP_FIELDS
			+ " from UNIQUEITEM ui join UNIQUEITEMNONPOOL uinp on uinp.uniqueitem_id = ui.uniqueitem_id";

	/**
	 * Sixteen markers: the item id first, then the fifteen values bind sets from position 2.
	 */
	private static final String NP_INSERT = "insert into UNIQUEITEMNONPOOL (uniqueitem_id, weareremployment_id, wearerinventory_id, originalweareremployment_id,"
			+ " originalwearerinventory_id, replacementworkorderline_id, garmentsequencenumber, washesthisissue, repairsthisissue, freeextragarment,"
			+ " enddatefreeextra, moveddate, chargedforloss, codelabellayout_id, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * The fifteen values from bind take positions 1 to 15, and the item id takes 16.
	 */
	private static final String NP_UPDATE = "update UNIQUEITEMNONPOOL set weareremployment_id = ?, wearerinventory_id = ?, originalweareremployment_id = ?,"
			+ " originalwearerinventory_id = ?, replacementworkorderline_id = ?, garmentsequencenumber = ?, washesthisissue = ?, repairsthisissue = ?,"
			+ " freeextragarment = ?, enddatefreeextra = ?, moveddate = ?, chargedforloss = ?, codelabellayout_id = ?, systemuser_id = ?, timestamp = ?"
			+ " where uniqueitem_id = ?";

	public PDUniqueItemNonPool() {
		super();
		// Ids are drawn for UNIQUEITEM and shared by both rows of an item.
		TABLENAME = "UNIQUEITEM";
		TABLENAME_ID = "UNIQUEITEM_ID";
		// One joined query fills both the shared and the non-pool fields.
		LOAD = SELECT + " where ui.uniqueitem_id = ?";
		// Only the non-pool row is named here; remove deletes the other rows itself.
		REMOVE = "delete from UNIQUEITEMNONPOOL where uniqueitem_id = ?";
		CREATE = NP_INSERT;
		STORE = NP_UPDATE;
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemNonPool ui, long sysUserID) throws Exception {
		// One id serves both rows; it is set on the item before the helper insert writes the
		// UNIQUEITEM row.
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		ui.setID(id);
		// A single timestamp is shared by the UNIQUEITEM and UNIQUEITEMNONPOOL rows written in
		// this call.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		UniqueItemPDHelper.insert(Transaction.getConnection(), ui, sysUserID, now);
		stmt.setLong(1, id);
		bind(stmt, ui, 2, sysUserID, now);
		stmt.executeUpdate();
		// rewashtotal is written to UNIQUEITEM by its own update after both inserts; the fixed
		// info is stored last, under the same id.
		updateRewashTotal(ui);
		PDUniqueItemFixedInfo.storeWithItem(ui.getUniqueItemFixedInfo(), id, sysUserID);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemNonPool ui, long sysUserID) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// If no UNIQUEITEM row was updated, the call stops with NO_DATA_FOUND before the non-pool
		// row is touched.
		if (UniqueItemPDHelper.update(Transaction.getConnection(), ui, sysUserID, now) == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// Starting at 1, bind returns 16, the position of the where id.
		int idx = bind(stmt, ui, 1, sysUserID, now);
		stmt.setLong(idx, ui.getID());
		stmt.executeUpdate();
		updateRewashTotal(ui);
		PDUniqueItemFixedInfo.storeWithItem(ui.getUniqueItemFixedInfo(), ui.getID(), sysUserID);
	}

	/**
	 * Inserts the UNIQUEITEMNONPOOL row of an item created through the UNIQUEITEM delegate.
	 */
	static void insertRow(UniqueItemNonPool ui, long sysUserID, Timestamp now) throws SQLException {
		// Opens its own statement on the transaction connection and closes it even if the insert
		// fails; the rewash total is written only after the insert has run.
		PreparedStatement stmt = Transaction.getConnection().prepareStatement(NP_INSERT);
		try {
			stmt.setLong(1, ui.getID());
			bind(stmt, ui, 2, sysUserID, now);
			stmt.executeUpdate();
		} finally {
			DbUtils.close(stmt);
		}
		updateRewashTotal(ui);
	}

	/**
	 * Updates the UNIQUEITEMNONPOOL row of an item stored through the UNIQUEITEM delegate.
	 */
	static void storeRow(UniqueItemNonPool ui, long sysUserID, Timestamp now) throws SQLException {
		// Same pattern as insertRow, but the item id is bound after the fifteen values.
		PreparedStatement stmt = Transaction.getConnection().prepareStatement(NP_UPDATE);
		try {
			int idx = bind(stmt, ui, 1, sysUserID, now);
			stmt.setLong(idx, ui.getID());
			stmt.executeUpdate();
		} finally {
			DbUtils.close(stmt);
		}
		updateRewashTotal(ui);
	}

	private static void updateRewashTotal(UniqueItemNonPool ui) throws SQLException {
		// Writes the item's rewash total to its UNIQUEITEM row.
		exec("update UNIQUEITEM set rewashtotal = ? where uniqueitem_id = ?", ui.getRewashTotal(), ui.getID());
	}

	/**
	 * Binds the fifteen non-pool columns in NP_INSERT/NP_UPDATE order starting at idx, and returns
	 * the next index. References go through UniqueItemPDHelper.setID, booleans become 'Y' or 'N',
	 * and the user and the given time end the list. For example, starting at 1 the time lands at
	 * 15 and 16 is returned.
	 */
	private static int bind(PreparedStatement stmt, UniqueItemNonPool ui, int idx, long sysUserID, Timestamp now) throws SQLException {
		UniqueItemPDHelper.setID(stmt, idx++, ui.getWearerEmployment());
		UniqueItemPDHelper.setID(stmt, idx++, ui.getWearerInventory());
		UniqueItemPDHelper.setID(stmt, idx++, ui.getOriginalWearerEmployment());
		UniqueItemPDHelper.setID(stmt, idx++, ui.getOriginalWearerInventory());
		UniqueItemPDHelper.setID(stmt, idx++, ui.getReplacementWorkOrderLine());
		stmt.setInt(idx++, ui.getGarmentSequenceNumber());
		stmt.setInt(idx++, ui.getWashesThisIssue());
		stmt.setInt(idx++, ui.getRepairsThisIssue());
		stmt.setString(idx++, ui.isFreeExtraGarment() ? "Y" : "N");
		stmt.setDate(idx++, ui.getEndDateFreeExtra());
		stmt.setDate(idx++, ui.getMovedDate());
		stmt.setString(idx++, ui.isChargedForLoss() ? "Y" : "N");
		UniqueItemPDHelper.setID(stmt, idx++, ui.getCodeLabelLayout());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, now);
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemNonPool ui) throws Exception {
		stmt.setLong(1, ui.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An id without a row fails with NO_DATA_FOUND rather than leaving the item unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, ui);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The helper reads the shared columns from position 1 and returns the index where the non-pool
	 * columns start. Each reference id is checked with wasNull: a NULL column gives a null
	 * reference, while a stored 0 still gives an object with id 0.
	 */
	private static void read(ResultSet rs, UniqueItemNonPool ui) throws SQLException {
		int idx = UniqueItemPDHelper.read(rs, ui, 1);
		long id = rs.getLong(idx++);
		ui.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(id));
		id = rs.getLong(idx++);
		ui.setWearerInventory(rs.wasNull() ? null : new WearerInventory(id));
		id = rs.getLong(idx++);
		ui.setOriginalWearerEmployment(rs.wasNull() ? null : new WearerEmployment(id));
		id = rs.getLong(idx++);
		ui.setOriginalWearerInventory(rs.wasNull() ? null : new WearerInventory(id));
		id = rs.getLong(idx++);
		ui.setReplacementWorkOrderLine(rs.wasNull() ? null : new WorkOrderLine(id));
		ui.setGarmentSequenceNumber(rs.getInt(idx++));
		ui.setWashesThisIssue(rs.getInt(idx++));
		ui.setRepairsThisIssue(rs.getInt(idx++));
		// Any value other than 'Y', NULL included, reads as false.
		ui.setFreeExtraGarment("Y".equals(rs.getString(idx++)));
		ui.setEndDateFreeExtra(rs.getDate(idx++));
		ui.setMovedDate(rs.getDate(idx++));
		ui.setChargedForLoss("Y".equals(rs.getString(idx++)));
		id = rs.getLong(idx++);
		ui.setCodeLabelLayout(rs.wasNull() ? null : new LabelLayout(id));
		ui.setRewashTotal(rs.getInt(idx++));
	}

	/**
	 * The details of the item: its secondary ID and the general data of its customer, product,
	 * stay, status and business unit, of its wearer employment (with the wearer and its customer)
	 * and of its wearer inventory.
	 */
	@Override
	public void loadDetails(UniqueItemNonPool ui) throws ServerArchipelException {
		UniqueItemPDHelper.loadDetails(ui);
		// The employment and inventory are loaded only when set with an id above 0. The wearer is
		// loaded only as part of a loaded employment.
		WearerEmployment we = ui.getWearerEmployment();
		if (we != null && we.getID() > 0) {
			PersistenceDelegate.getPersistenceDelegateByPO(WearerEmployment.class).loadInfo(we);
			if (we.getWearer() != null && we.getWearer().getID() > 0) {
				PersistenceDelegate.getPersistenceDelegateByPO(Wearer.class).loadInfo(we.getWearer());
			}
		}
		if (ui.getWearerInventory() != null && ui.getWearerInventory().getID() > 0) {
			PersistenceDelegate.getPersistenceDelegateByPO(WearerInventory.class).loadInfo(ui.getWearerInventory());
		}
	}

	@Override
	public void remove(long id) throws ServerArchipelException {
		// After the base removal, the secondary ID rows and then the UNIQUEITEM row of the id are
		// deleted. An SQL error in these two deletes goes to the handler.
		super.remove(id);
		try {
			exec("delete from SECONDARYUNIQUEITEM where uniqueitem_id = ?", id);
			exec("delete from UNIQUEITEM where uniqueitem_id = ?", id);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public ArrayList<UniqueItemNonPool> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<UniqueItemNonPool> al = new ArrayList<UniqueItemNonPool>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// '0=0' lets the optional criteria clause always be joined with ' and '.
			String sql = SELECT + " where 0=0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql = sql + " and " + sqlWhere;
			}
			stmt = Transaction.getConnection().prepareStatement(sql + " order by ui.primaryid");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemNonPool ui = new UniqueItemNonPool();
				read(rs, ui);
				al.add(ui);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("wearerInventory")) {
			return "uinp.WEARERINVENTORY_ID";
		} else if (property.equals("wearerEmployment")) {
			return "uinp.WEAREREMPLOYMENT_ID";
		} else if (property.equals("primaryID")) {
			return "ui.PRIMARYID";
		} else if (property.equals("customer")) {
			return "ui.CUSTOMER_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Each id is loaded by its own query through loadInfo, and the order of the list is kept.
	 */
	private ArrayList<UniqueItemNonPool> loadItems(ArrayList<Long> uniqueItemIDs) throws ServerArchipelException {
		ArrayList<UniqueItemNonPool> result = new ArrayList<UniqueItemNonPool>();
		for (Long id : uniqueItemIDs) {
			UniqueItemNonPool ui = new UniqueItemNonPool(id.longValue());
			loadInfo(ui);
			result.add(ui);
		}
		return result;
	}

	/**
	 * The garment sequence numbers of the wearer inventory line not used by one of its items,
	 * from 1 up to the highest number used plus one.
	 */
	@Override
	public ArrayList getAvailableSequencesWI(long wearerInventoryID) throws ServerArchipelException {
		// Gaps are offered before the next new number. For example, used 1, 2 and 4 gives max 4,
		// so the loop checks 1 to 5 and returns 3 and 5. With no used number, the result is just
		// 1.
		ArrayList used = getUsedSequencesWI(wearerInventoryID);
		ArrayList<Integer> available = new ArrayList<Integer>();
		int max = 0;
		for (Object o : used) {
			max = Math.max(max, ((Integer) o).intValue());
		}
		for (int i = 1; i <= max + 1; i++) {
			if (!used.contains(Integer.valueOf(i))) {
				available.add(Integer.valueOf(i));
			}
		}
		return available;
	}

	@Override
	public ArrayList getUsedSequencesWI(long wearerInventoryID) throws ServerArchipelException {
		ArrayList<Integer> used = new ArrayList<Integer>();
		// Only positive numbers count as used; each one arrives as a long and is narrowed to int.
		for (Long seq : ids("select uinp.garmentsequencenumber from uniqueitemnonpool uinp where uinp.wearerinventory_id = ? and uinp.garmentsequencenumber > 0"
				+ " order by uinp.garmentsequencenumber", wearerInventoryID)) {
			used.add(Integer.valueOf(seq.intValue()));
		}
		return used;
	}

	/**
	 * Items moved to another wearer inventory line go back to their original line and employment
	 * once the move has ended; the counts the move changed (ScanProcedures.moveGarmentToAnotherCustomer)
	 * go back too: the borrowing line gives up the circulating and maximum unit (the free-of-charge
	 * pair for a free extra garment) it got, the original line regains its circulating and maximum unit.
	 */
	@Override
	public void moveGarmentToOriginalCustomer(PlantProcess plantProcess, ABSResourceBundle resource) throws ServerArchipelException {
		// Picks the items whose move has ended: an original line is recorded, the move date is
		// today or earlier, and the item's business unit belongs to the given plant. The count
		// changes and the reset below share this clause, so both act on the same items.
		String ended = " where uinp.originalwearerinventory_id is not null and uinp.moveddate <= current_date and uinp.uniqueitem_id in (select ui.uniqueitem_id from uniqueitem ui"
				+ " join businessunit bu on bu.businessunit_id = ui.businessunit_id where bu.plant_id = ?)";
		try {
			// One row per moved item: row[0] is the line it was moved to, row[1] its original
			// line, and row[2] its free-extra flag.
			for (Object[] row : rows("select uinp.wearerinventory_id, uinp.originalwearerinventory_id, uinp.freeextragarment from uniqueitemnonpool uinp" + ended,
					plantProcess.getPlant().getID())) {
				// The free-extra flag decides which pair of counts the borrowing line gives back:
				// 'Y' lowers freeofchargeqty and maxfreeofcharge, and anything else lowers
				// circinventory and maxinventory.
				update("update wearerinventory set " + ("Y".equals(row[2]) ? "freeofchargeqty = freeofchargeqty - 1, maxfreeofcharge = maxfreeofcharge - 1"
						: "circinventory = circinventory - 1, maxinventory = maxinventory - 1") + ", timestamp = ? where wearerinventory_id = ?", now(), row[0]);
				update("update wearerinventory set circinventory = circinventory + 1, maxinventory = maxinventory + 1, timestamp = ? where wearerinventory_id = ?", now(), row[1]);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		// The references are reset only after the counts have changed, because the reset clears
		// originalwearerinventory_id and the select above would then no longer find these items.
		// The reset is one update, and its row count is logged.
		int moved = update("update uniqueitemnonpool uinp set uinp.wearerinventory_id = uinp.originalwearerinventory_id, uinp.weareremployment_id = uinp.originalweareremployment_id,"
				+ " uinp.originalwearerinventory_id = null, uinp.originalweareremployment_id = null, uinp.moveddate = null, uinp.timestamp = ?" + ended, now(),
				plantProcess.getPlant().getID());
		logger.info(moved + " garments moved back to their original wearer");
	}

	@Override
	public ArrayList getUniqueItemsForOutscanWorkOrdersInBatch(long uniqueItemID, long customerID, long workOrderID, long batchID, long locationID, ArrayList uniqueItemTypeIDs,
			ArrayList treatmentTypeIDs, Date fromDate, Date toDate) throws ServerArchipelException {
		ArrayList<Long> types = UniqueItemPDHelper.ids(uniqueItemTypeIDs);
		ArrayList<Long> treatments = UniqueItemPDHelper.ids(treatmentTypeIDs);
		// v collects the values in the same order as their markers are appended, and ids binds
		// them by position.
		ArrayList<Object> v = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("select ui.uniqueitem_id from uniqueitem ui join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id"
				+ " join workorderline wol on wol.workorderline_id = uinp.replacementworkorderline_id join workorder wo on wo.workorder_id = wol.workorder_id"
				+ " left join uniqueitemfixedinfo uifi on uifi.uniqueitem_id = ui.uniqueitem_id where 0=0");
		// The long arguments are boxed to Long, so filter skips ids of 0 or below.
		filter(sql, v, "ui.uniqueitem_id", uniqueItemID);
		filter(sql, v, "ui.customer_id", customerID);
		filter(sql, v, "wo.workorder_id", workOrderID);
		// The batch is compared as text; a batch id of 0 or below becomes null and adds no filter.
		filter(sql, v, "ui.batchnumber", batchID > 0 ? String.valueOf(batchID) : null);
		filter(sql, v, "uifi.stockroomlocation_id", locationID);
		if (!types.isEmpty()) {
			// One marker per type id, matching the values appended right after; an empty list adds
			// no condition.
			sql.append(" and ui.product_id in (select p.product_id from product p where p.uniqueitemtype_id in ").append(inMarkers(types.size())).append(")");
			v.addAll(types);
		}
		if (!treatments.isEmpty()) {
			sql.append(" and exists (select 1 from uniqueitemflag uif where uif.uniqueitem_id = ui.uniqueitem_id and uif.flag_id in ").append(inMarkers(treatments.size())).append(")");
			v.addAll(treatments);
		}
		// The date range applies only when both ends are given.
		if (fromDate != null && toDate != null) {
			sql.append(" and wo.workorderdate between ? and ?");
			v.add(fromDate);
			v.add(toDate);
		}
		return loadItems(ids(sql.append(" order by ui.primaryid").toString(), v.toArray()));
	}

	/**
	 * Adds 'column = ?' and its value unless the value is null or a Long of 0 or below. For
	 * example, customerID 5 with workOrderID 0 adds only 'ui.customer_id = ?' with the value 5.
	 */
	private static void filter(StringBuilder sql, ArrayList<Object> v, String column, Object value) {
		if (value != null && !(value instanceof Long && ((Long) value).longValue() <= 0)) {
			sql.append(" and ").append(column).append(" = ?");
			v.add(value);
		}
	}

	@Override
	public long getOneUniqueItemNonPoolForReplacementWorkOrderLine(long locationID) throws ServerArchipelException {
		// The lowest item id at the stock room location with no replacement work order line yet,
		// or -1 through nvl when there is none.
		return queryLong("select nvl(min(uinp.uniqueitem_id), -1) from uniqueitemnonpool uinp join uniqueitemfixedinfo uifi on uifi.uniqueitem_id = uinp.uniqueitem_id"
				+ " where uifi.stockroomlocation_id = ? and uinp.replacementworkorderline_id is null", locationID);
	}

	/**
	 * The time of the last scan of the item when a later scan is not allowed yet (the item is
	 * charged for loss); null when the item can be scanned.
	 */
	@Override
	public Timestamp isPosibleToScan(long uniqueItemID) throws ServerArchipelException {
		// Only an item charged for loss yields a row, and the first row is returned at once. A
		// missing last scan date gives Timestamp(0), so a charged item never yields null.
		try {
			for (Object[] row : rows("select ui.lastscandate from uniqueitem ui join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id"
					+ " where ui.uniqueitem_id = ? and uinp.chargedforloss = 'Y'", uniqueItemID)) {
				return row[0] == null ? new Timestamp(0) : (Timestamp) row[0];
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	@Override
	public void updateChargedForLoss(ArrayList uniqueItemIDs, ArrayList uniqueItemNonPoolLossIDs, Date lossChargedDate, boolean chargedForLossToYesOrNo) throws ServerArchipelException {
		// Setting the flag to 'Y' records lossChargedDate, and setting it to 'N' clears the date.
		// Each item is updated by its own statement with its own time.
		for (Long id : UniqueItemPDHelper.ids(uniqueItemIDs)) {
			update("update uniqueitemnonpool set chargedforloss = ?, losschargeddate = ?, timestamp = ? where uniqueitem_id = ?",
					chargedForLossToYesOrNo ? "Y" : "N", chargedForLossToYesOrNo ? lossChargedDate : null, now(), id);
		}
		// Each loss record gets lossChargedDate as given.
		for (Long id : UniqueItemPDHelper.ids(uniqueItemNonPoolLossIDs)) {
			update("update uniqueitemnonpoolloss set losschargeddate = ? where uniqueitemnonpoolloss_id = ?", lossChargedDate, id);
		}
	}

	@Override
	public void updateChargedForLossToNo(ArrayList uniqueItemIDs) throws ServerArchipelException {
		// Clears the flag and the loss date of the items; no loss records are passed.
		updateChargedForLoss(uniqueItemIDs, null, null, false);
	}

	@Override
	public long getCustomerForUINP(long uniqueItemNonPoolID) throws ServerArchipelException {
		// max over at most one row gives the customer id, or -1 through nvl when the item has no
		// non-pool row.
		return queryLong("select nvl(max(ui.customer_id), -1) from uniqueitem ui join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id where ui.uniqueitem_id = ?",
				uniqueItemNonPoolID);
	}

	@Override
	public void updateChargedForLossDecreaseMaxInv(ArrayList uniqueItemIDs, Date date, boolean pastItem) throws ServerArchipelException {
		for (Long id : UniqueItemPDHelper.ids(uniqueItemIDs)) {
			// pastItem true stores 'N' and false stores 'Y'; the loss date is set in both cases.
			update("update uniqueitemnonpool set chargedforlossdecrease = ?, losschargeddate = ?, timestamp = ? where uniqueitem_id = ?", pastItem ? "N" : "Y", date, now(), id);
		}
	}

	@Override
	public ArrayList<IUniqueItem> getReplacedItemsForWorkOrder(long workOrderID) throws ServerArchipelException {
		// Items whose replacement work order line belongs to the work order, in item id order.
		return new ArrayList<IUniqueItem>(loadItems(ids("select uinp.uniqueitem_id from uniqueitemnonpool uinp join workorderline wol on wol.workorderline_id = uinp.replacementworkorderline_id"
				+ " where wol.workorder_id = ? order by uinp.uniqueitem_id", workOrderID)));
	}

	@Override
	public int getNrOfReturnedItems(long uniqueItemNonPoolID) throws ServerArchipelException {
		// Counts the scans of the item whose transaction type description contains RETURN in any
		// letter case.
		return (int) queryLong("select count(*) from scan s where s.uniqueitem_id = ? and s.transactiontype_id in (select tt.transactiontype_id from transactiontype tt"
				+ " where upper(tt.factorydescription) like '%RETURN%')", uniqueItemNonPoolID);
	}

	@Override
	public void updateByAddingToWashesThisIssue(long uniqueItemNonPoolID, int washes) throws ServerArchipelException {
		// nvl treats a NULL washes count as 0 before adding.
		update("update uniqueitemnonpool set washesthisissue = nvl(washesthisissue, 0) + ?, timestamp = ? where uniqueitem_id = ?", washes, now(), uniqueItemNonPoolID);
	}

	@Override
	public boolean existsUINPForWearer(long wearerID) throws ServerArchipelException {
		// True when any non-pool item is attached through an employment of the wearer.
		return queryLong("select count(*) from uniqueitemnonpool uinp join weareremployment we on we.weareremployment_id = uinp.weareremployment_id where we.wearer_id = ?", wearerID) > 0;
	}

	/**
	 * Next sequence number of a smart barcode (prefix) in the business unit: one above the
	 * highest used by the items with that ID code.
	 */
	@Override
	public int getNextSequenceNumberForSmartBarcodeForCurrentBU(String prefix, long businessUnitID) throws ServerArchipelException {
		// The prefix must equal ui.primaryid. For example, a highest sequence of 7 for that code
		// in the unit gives 8, and with no item it gives 0 + 1 = 1.
		return (int) queryLong("select nvl(max(ui.idcodesequencenumber), 0) + 1 from uniqueitem ui where ui.primaryid = ? and ui.businessunit_id = ?", prefix, businessUnitID);
	}

	/**
	 * Gives a fresh time on each call, so rows updated one by one in a loop may carry different
	 * timestamps.
	 */
	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * queryLong, update and ids wrap the helper calls and pass any SQLException to the handler. If
	 * the handler returns, they give back 0, 0 or an empty list.
	 */
	private long queryLong(String sql, Object... values) throws ServerArchipelException {
		try {
			return firstLong(sql, 0, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}
	}

	private int update(String sql, Object... values) throws ServerArchipelException {
		try {
			return exec(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}
	}

	private ArrayList<Long> ids(String sql, Object... values) throws ServerArchipelException {
		try {
			return longs(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList<Long>();
		}
	}
}
