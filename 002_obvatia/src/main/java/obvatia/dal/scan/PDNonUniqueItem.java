package obvatia.dal.scan;

import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.ScanProcedures;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria.ConditionObject;
import obvatia.util.SelectionCriteria;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for non-unique items (table NONUNIQUEITEM): garments without an ID of their
 * own issued on a wearer inventory line, with their flag, loss charge and substitute information.
 */
@Repository
public class PDNonUniqueItem extends PersistenceDelegate<NonUniqueItem> implements IPDNonUniqueItem {

	/** Columns in read order; the first is the key. */
	private static final String COLUMNS = " nui.nonuniqueitem_id, nui.wearerinventory_id, nui.customer_id, nui.sequencenumber, nui.issuedate, nui.startrentdate,"
			+ " nui.reasoncode_id, nui.flag_id, nui.flagstartdate, nui.freeitem, nui.chargedforloss, nui.losschargeinvoiceline_id, nui.replacementworkorderline_id,"
			+ " nui.substituteproduct_id, nui.substitutesizedefinition_id, nui.substituteworkorderline_id, nui.systemuser_id, nui.timestamp ";

	/** The automatic flag of the event type bound next. */
	private static final String AUTO_FLAG_SQL = "(select max(af.flag_id) from AUTOMATICFLAG af where af.eventtype_id = ?)";
	/** Event types of the automatic flags (AppServer.getAutoFlag): replacement and substitute. */
	private static final int EVENTTYPE_REPLACEMENT = 4;
	private static final int EVENTTYPE_SUBSTITUTE = 12;

	/**
	 * The column lists in CREATE and STORE must keep the order that bindValues binds in, and LOAD
	 * must keep the order of COLUMNS that read expects.
	 */
	public PDNonUniqueItem() {
		TABLENAME = "NONUNIQUEITEM";
		TABLENAME_ID = "NONUNIQUEITEM_ID";
		CREATE = "insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, CUSTOMER_ID, SEQUENCENUMBER, ISSUEDATE, STARTRENTDATE, REASONCODE_ID, FLAG_ID,"
				+ " FLAGSTARTDATE, FREEITEM, CHARGEDFORLOSS, LOSSCHARGEINVOICELINE_ID, REPLACEMENTWORKORDERLINE_ID, SUBSTITUTEPRODUCT_ID, SUBSTITUTESIZEDEFINITION_ID,"
				+ " SUBSTITUTEWORKORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(18) + ")";
		LOAD = "select" + COLUMNS + " from NONUNIQUEITEM nui where nui.nonuniqueitem_id = ? ";
		STORE = "update NONUNIQUEITEM set WEARERINVENTORY_ID = ?, CUSTOMER_ID = ?, SEQUENCENUMBER = ?, ISSUEDATE = ?, STARTRENTDATE = ?, REASONCODE_ID = ?, FLAG_ID = ?,"
				+ " FLAGSTARTDATE = ?, FREEITEM = ?, CHARGEDFORLOSS = ?, LOSSCHARGEINVOICELINE_ID = ?, REPLACEMENTWORKORDERLINE_ID = ?, SUBSTITUTEPRODUCT_ID = ?,"
				+ " SUBSTITUTESIZEDEFINITION_ID = ?, SUBSTITUTEWORKORDERLINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONUNIQUEITEM_ID = ? ";
		REMOVE = "delete from NONUNIQUEITEM where NONUNIQUEITEM_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, NonUniqueItem nui, long sysUserID) throws Exception {
		// The key is taken from the sequence before the insert, so it can be bound as parameter 1,
		// with the 17 values following in parameters 2 to 18.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_NONUNIQUEITEM");
		stmt.setLong(1, id);
		bindValues(stmt, nui, sysUserID, 2);
		stmt.executeUpdate();
		// The item gets its ID only after the insert succeeds, so a failed insert leaves it
		// without one.
		nui.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, NonUniqueItem nui, long sysUserID) throws Exception {
		// The 17 values fill parameters 1 to 17, so the returned index (18) is the key in the
		// where clause.
		int col = bindValues(stmt, nui, sysUserID, 1);
		stmt.setLong(col, nui.getID());
		// No updated row means the item was deleted or never stored, and this is reported as not
		// found rather than passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/** Binds wearer inventory .. timestamp from the given index; returns the next free index. */
	private int bindValues(PreparedStatement stmt, NonUniqueItem nui, long sysUserID, int col) throws SQLException {
		// A loaded customer object takes precedence over the bare customer ID.
		long customerID = nui.getCustomer() != null ? nui.getCustomer().getID() : nui.getCustID();
		setID(stmt, col++, nui.getWearerInventory() != null ? nui.getWearerInventory().getID() : 0);
		setID(stmt, col++, customerID);
		stmt.setInt(col++, nui.getSequenceNumber());
		stmt.setDate(col++, nui.getIssueDate());
		stmt.setDate(col++, nui.getStartRentDate());
		setID(stmt, col++, nui.getReasonCode() != null ? nui.getReasonCode().getID() : 0);
		setID(stmt, col++, nui.getFlag() != null ? nui.getFlag().getID() : 0);
		// The flag start date is stored only while a flag is set, so removing the flag also clears
		// its date.
		stmt.setDate(col++, nui.getFlag() != null ? nui.getFlagStartDate() : null);
		// Booleans are stored as "Y" or "N"; read treats anything but "Y", including null, as
		// false.
		stmt.setString(col++, nui.isFreeItem() ? "Y" : "N");
		stmt.setString(col++, nui.isChargedForLoss() ? "Y" : "N");
		setID(stmt, col++, nui.getLossChargeInvoiceLine() != null ? nui.getLossChargeInvoiceLine().getID() : 0);
		setID(stmt, col++, nui.getReplacementWorkOrderLine() != null ? nui.getReplacementWorkOrderLine().getID() : 0);
		setID(stmt, col++, nui.getSubstituteProduct() != null ? nui.getSubstituteProduct().getID() : 0);
		setID(stmt, col++, nui.getSubstituteSizeDefinition() != null ? nui.getSubstituteSizeDefinition().getID() : 0);
		setID(stmt, col++, nui.getSubstituteWorkOrderLine() != null ? nui.getSubstituteWorkOrderLine().getID() : 0);
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, now());
		// Returns the index after the last bound value, so the caller can bind the key there.
		return col;
	}

	/**
	 * An ID of 0 or less is written as NULL. read turns the 0 that getLong returns for NULL back
	 * into a null reference, so "no object" survives the round trip.
	 */
	private static void setID(PreparedStatement stmt, int col, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(col, id);
		} else {
			stmt.setNull(col, java.sql.Types.NUMERIC);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, NonUniqueItem nui) throws Exception {
		stmt.setLong(1, nui.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, nui);
		} finally {
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	/** Reads the COLUMNS after the key into the item. */
	private static void read(ResultSet rs, NonUniqueItem nui) throws SQLException {
		// Column 1 is the key, which the caller already set on the item.
		int col = 2;
		long id = rs.getLong(col++);
		// Referenced objects are created with their ID only; their other fields are not loaded
		// here.
		nui.setWearerInventory(id > 0 ? new WearerInventory(id) : null);
		id = rs.getLong(col++);
		nui.setCustID(id);
		nui.setCustomer(id > 0 ? new Customer(id) : null);
		nui.setSequenceNumber(rs.getInt(col++));
		nui.setIssueDate(rs.getDate(col++));
		nui.setStartRentDate(rs.getDate(col++));
		id = rs.getLong(col++);
		nui.setReasonCode(id > 0 ? new ReasonCode(id) : null);
		id = rs.getLong(col++);
		nui.setFlag(id > 0 ? new Flag(id) : null);
		nui.setFlagStartDate(rs.getDate(col++));
		nui.setFreeItem("Y".equals(rs.getString(col++)));
		nui.setChargedForLoss("Y".equals(rs.getString(col++)));
		id = rs.getLong(col++);
		nui.setLossChargeInvoiceLine(id > 0 ? new InvoiceLineProduct(id) : null);
		id = rs.getLong(col++);
		nui.setReplacementWorkOrderLine(id > 0 ? new WorkOrderLine(id) : null);
		id = rs.getLong(col++);
		nui.setSubstituteProduct(id > 0 ? new Product(id) : null);
		id = rs.getLong(col++);
		nui.setSubstituteSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		id = rs.getLong(col++);
		nui.setSubstituteWorkOrderLine(id > 0 ? new WorkOrderLine(id) : null);
		// No system user is stored as 0, not as null.
		nui.setSystemUserID(rs.getLong(col++));
		nui.setTimestamp(rs.getTimestamp(col++));
	}

	/** The items matching the selection (conditions on the NONUNIQUEITEM columns). */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			// Parameters are bound only when there is a condition, so a blank selection returns
			// every row.
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from NONUNIQUEITEM nui"
					+ (where != null && where.trim().length() > 0 ? " where " + where : "") + " order by nui.nonuniqueitem_id");
			if (where != null && where.trim().length() > 0) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				NonUniqueItem nui = new NonUniqueItem(rs.getLong(1));
				read(rs, nui);
				list.add(nui);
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

	/** The items selected with COLUMNS; the condition follows the FROM clause. */
	private ArrayList<NonUniqueItem> select(String where, Object... values) throws ServerArchipelException {
		ArrayList<NonUniqueItem> list = new ArrayList<NonUniqueItem>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The where argument follows the table alias directly, so it must begin with a join or
			// "where". Its placeholders are bound in the order of the values.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from NONUNIQUEITEM nui " + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				NonUniqueItem nui = new NonUniqueItem(rs.getLong(1));
				read(rs, nui);
				list.add(nui);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * If the exception handler returns instead of throwing, the failure counts as 0 updated rows.
	 */
	private int update(String sql, Object... values) throws ServerArchipelException {
		try {
			return UniqueItemPDHelper.exec(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}
	}

	private int update(Connection conn, String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			DbUtils.bind(stmt, values);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * If the exception handler returns instead of throwing, a failed query gives an empty list,
	 * which callers cannot tell apart from no rows.
	 */
	private ArrayList<Long> longs(String sql, Object... values) throws ServerArchipelException {
		try {
			return UniqueItemPDHelper.longs(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList<Long>();
		}
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Puts the flag on the item (or takes it off with a flag ID of 0 or less), starting at the
	 * history date.
	 */
	@Override
	public void updateFlag(long extraItemId, long wearerInventoryId, Date historyDate) throws ServerArchipelException {
		// The same positive value is bound as the flag ID, and a value of 0 or less clears both
		// the flag and its start date.
		update("update NONUNIQUEITEM set FLAG_ID = ?, FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONUNIQUEITEM_ID = ?",
				wearerInventoryId > 0 ? Long.valueOf(wearerInventoryId) : null, wearerInventoryId > 0 ? historyDate : null, getSysUserID(), now(), extraItemId);
	}

	/**
	 * The sequence numbers of the wearer inventory line not used by one of its non-unique items, from
	 * 1 up to the highest number used plus one.
	 */
	@Override
	public ArrayList getAvailableSequencesWI(long wearerInventoryId) throws ServerArchipelException {
		// Example: used {1, 2, 4} gives max 4 and available {3, 5}. With nothing used the result
		// is {1}, so there is always at least one free number.
		ArrayList used = getUsedSequencesWI(wearerInventoryId);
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
	public ArrayList getUsedSequencesWI(long wearerInventoryId) throws ServerArchipelException {
		ArrayList<Integer> used = new ArrayList<Integer>();
		// Sequence numbers of 0 or less count as unset and are never reported as used.
		for (Long seq : longs("select nui.sequencenumber from NONUNIQUEITEM nui where nui.wearerinventory_id = ? and nui.sequencenumber > 0 order by nui.sequencenumber",
				wearerInventoryId)) {
			used.add(Integer.valueOf(seq.intValue()));
		}
		return used;
	}

	/**
	 * The items to rag in batch, in customer, wearer and employment order: the range conditions of
	 * the rag-in-batch selection (customer, department, wearer, employment numbers, product and size
	 * codes, flag and flag start dates). Each item carries its wearer inventory with product, size
	 * and the wearer employment, wearer and customer.
	 */
	@Override
	public ArrayList getNonUniqueItemsToRag(SelectionCriteria sc) throws ServerArchipelException {
		// The inner joins drop items without a wearer inventory line, so the getWearerInventory
		// call below always finds one.
		StringBuilder where = new StringBuilder(" join WEARERINVENTORY wi on wi.wearerinventory_id = nui.wearerinventory_id"
				+ " join WEAREREMPLOYMENT we on we.weareremployment_id = wi.weareremployment_id join WEARER w on w.wearer_id = we.wearer_id"
				+ " join CUSTOMER c on c.customer_id = w.customer_id join PRODUCT p on p.product_id = wi.product_id"
				+ " join SIZEDEFINITION sd on sd.sizedefinition_id = wi.sizedefinition_id where 1 = 1");
		ArrayList<Object> values = new ArrayList<Object>();
		// Each range call appends its placeholders and values together, keeping the values in the
		// order of the "?" marks.
		range(sc, where, values, "c.customernumber", "minCustomerNo", "maxCustomerNo");
		range(sc, where, values, "w.wearernumber", "minWearerNo", "maxWearerNo");
		range(sc, where, values, "we.sequencenumber", "minWearerEmpNo", "maxWearerEmpNo");
		range(sc, where, values, "p.code", "minProductCode", "maxProductCode");
		range(sc, where, values, "sd.code", "minSizeCode", "maxSizeCode");
		ConditionObject flag = sc == null ? null : sc.getConditionForField("flag");
		// The flag value may be a Flag or a bare number; any other type fails the cast.
		if (flag != null && flag.value != null) {
			where.append(" and nui.flag_id = ?");
			values.add(Long.valueOf(flag.value instanceof Flag ? ((Flag) flag.value).getID() : ((Number) flag.value).longValue()));
			// The flag start date range counts only together with a flag condition.
			range(sc, where, values, "nui.flagstartdate", "flagStartDate_StartDate", "flagStartDate_EndDate");
		}
		ArrayList<NonUniqueItem> items = new ArrayList<NonUniqueItem>();
		try {
			for (Object[] row : UniqueItemPDHelper.rows("select nui.nonuniqueitem_id, wi.product_id, wi.sizedefinition_id, we.weareremployment_id, w.wearer_id, c.customer_id"
					+ " from NONUNIQUEITEM nui" + where + " order by c.customernumber, w.wearernumber, we.sequencenumber, nui.nonuniqueitem_id", values.toArray())) {
				NonUniqueItem nui = new NonUniqueItem(((Number) row[0]).longValue());
				// load sets the wearer inventory from its ID only; the IDs of the joined row then
				// add the product, size, employment, wearer and customer without further queries.
				load(nui);
				WearerInventory wi = nui.getWearerInventory();
				wi.setProduct(new Product(((Number) row[1]).longValue()));
				wi.setSizeDefinition(new SizeDefinition(((Number) row[2]).longValue()));
				WearerEmployment we = new WearerEmployment(((Number) row[3]).longValue());
				Wearer wearer = new Wearer(((Number) row[4]).longValue());
				wearer.setCustomer(new Customer(((Number) row[5]).longValue()));
				we.setWearer(wearer);
				wi.setWearerEmployment(we);
				items.add(nui);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return items;
	}

	/** Adds "column between min and max" for the conditions present (either bound may be missing). */
	private static void range(SelectionCriteria sc, StringBuilder where, ArrayList<Object> values, String column, String minField, String maxField) {
		if (sc == null) {
			return;
		}
		ConditionObject min = sc.getConditionForField(minField);
		ConditionObject max = sc.getConditionForField(maxField);
		// Either bound may be missing. A missing bound leaves that side of the range open, and
		// with both missing nothing is added.
		if (min != null && min.value != null) {
			where.append(" and ").append(column).append(" >= ?");
			values.add(min.value);
		}
		if (max != null && max.value != null) {
			where.append(" and ").append(column).append(" <= ?");
			values.add(max.value);
		}
	}

	/**
	 * The replacement flag of the items replaced by the lines of the work order (first argument)
	 * starts today; a garment quality above 0 limits it to the items of that wearer inventory line.
	 */
	@Override
	public int updateNonUniqueItemFlagWhenReplaced(long nonUniqueItemId, long garmentQuality, int flag) throws ServerArchipelException {
		return updateNonUniqueItemFlagWhenReplaced(Transaction.getConnection(), nonUniqueItemId, garmentQuality, flag);
	}

	@Override
	public int updateNonUniqueItemFlagWhenReplaced(Connection conn, long nonUniqueItemId, long garmentQuality, int flag) throws ServerArchipelException {
		// Because AUTO_FLAG_SQL sits in the set clause, the event type is the first parameter. If
		// that event type has no automatic flag, max gives NULL and the flag is cleared.
		return update(conn, "update NONUNIQUEITEM nui set nui.flag_id = " + AUTO_FLAG_SQL + ", nui.flagstartdate = current_date, nui.systemuser_id = ?, nui.timestamp = ?"
				+ " where nui.replacementworkorderline_id in (select wol.workorderline_id from WORKORDERLINE wol where wol.workorder_id = ?)"
				+ " and (? <= 0 or nui.wearerinventory_id = ?)",
				flag > 0 ? flag : EVENTTYPE_REPLACEMENT, getSysUserID(), now(), nonUniqueItemId, garmentQuality, garmentQuality);
	}

	/**
	 * The substitute flags without a start date (the maximum date) of the items whose substitute
	 * work order line belongs to the work order (first argument) start today; a product above 0
	 * limits them to the items substituted by that product.
	 */
	@Override
	public int activateNonUniqueItemFlagForSubstitute(long nonUniqueItemId, long newProductId, int flag) throws ServerArchipelException {
		// In this statement AUTO_FLAG_SQL is in the where clause, so its event type is bound after
		// the user and timestamp.
		return update("update NONUNIQUEITEM nui set nui.flagstartdate = current_date, nui.systemuser_id = ?, nui.timestamp = ?"
				+ " where nui.flag_id = " + AUTO_FLAG_SQL + " and (nui.flagstartdate is null or nui.flagstartdate > current_date)"
				+ " and nui.substituteworkorderline_id in (select wol.workorderline_id from WORKORDERLINE wol where wol.workorder_id = ?)"
				+ " and (? <= 0 or nui.substituteproduct_id = ?)",
				getSysUserID(), now(), flag > 0 ? flag : EVENTTYPE_SUBSTITUTE, nonUniqueItemId, newProductId, newProductId);
	}

	/**
	 * The substitute flag comes off the item, with its substitute product, size and work order line.
	 */
	@Override
	public int updateNonUniqueItemFlagWhenSubstitute(long nonUniqueItemId, int flag) throws ServerArchipelException {
		// The item is changed only while it still carries the substitute automatic flag; otherwise
		// 0 rows are updated.
		return update("update NONUNIQUEITEM nui set nui.flag_id = null, nui.flagstartdate = null, nui.substituteproduct_id = null, nui.substitutesizedefinition_id = null,"
				+ " nui.substituteworkorderline_id = null, nui.systemuser_id = ?, nui.timestamp = ? where nui.nonuniqueitem_id = ? and nui.flag_id = " + AUTO_FLAG_SQL,
				getSysUserID(), now(), nonUniqueItemId, flag > 0 ? flag : EVENTTYPE_SUBSTITUTE);
	}

	/**
	 * Rags the non-unique items of the wearer inventory lines in the list (IDs or WearerInventory
	 * objects); without processAll only the items issued before the rag date.
	 */
	@Override
	public void ragInBatch(ArrayList nonUniqueItemList, ReasonCode reason, RagReason ragReason, boolean processAll, Date ragDate) throws ServerArchipelException {
		// One set of scan procedures is initialized once and serves every wearer inventory line in
		// the list.
		ScanProcedures scanProcedures = obvatia.bl.Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		for (Long wiID : UniqueItemPDHelper.ids(nonUniqueItemList)) {
			// With processAll, or without a rag date, all items of the line qualify; otherwise
			// only those issued strictly before the rag date.
			List<NonUniqueItem> items = select("where nui.wearerinventory_id = ? and (? = 'Y' or ? is null or nui.issuedate < ?) order by nui.nonuniqueitem_id",
					wiID, processAll ? "Y" : "N", ragDate, ragDate);
			ragItems(items, reason, ragReason, scanProcedures);
		}
	}

	@Override
	public void ragInBatch(ArrayList nonUniqueItemList, ReasonCode reason, RagReason ragReason) throws ServerArchipelException {
		ragInBatch(nonUniqueItemList, reason, ragReason, true, null);
	}

	/** Rags all non-unique items of the wearer inventory; returns how many. */
	@Override
	public int ragInBatch(WearerInventory wearerInventory, ReasonCode reason, RagReason ragReason, ScanProcedures wearerScanProcedures) throws ServerArchipelException {
		List<NonUniqueItem> items = select("where nui.wearerinventory_id = ? order by nui.nonuniqueitem_id", wearerInventory.getID());
		ragItems(items, reason, ragReason, wearerScanProcedures);
		return items.size();
	}

	/**
	 * Rags the items of one wearer inventory line through the scan procedures, which write the
	 * out-of-circulation history and remove the items.
	 */
	private void ragItems(List<NonUniqueItem> items, ReasonCode reason, RagReason ragReason, ScanProcedures scanProcedures) throws ServerArchipelException {
		// An empty list returns at once, before any query.
		if (items.isEmpty()) {
			return;
		}
		// All items are taken to belong to the line of the first item, and that line supplies the
		// product, size, customer and employment for all of them.
		long wiID = items.get(0).getWearerInventory().getID();
		try {
			ArrayList<Object[]> rows = UniqueItemPDHelper.rows("select wi.product_id, wi.sizedefinition_id, w.customer_id, c.defaultbusinessunit_id, we.weareremployment_id,"
					+ " we.deliverypoint_id from WEARERINVENTORY wi join WEAREREMPLOYMENT we on we.weareremployment_id = wi.weareremployment_id"
					+ " join WEARER w on w.wearer_id = we.wearer_id join CUSTOMER c on c.customer_id = w.customer_id where wi.wearerinventory_id = ?", wiID);
			// A missing wearer inventory line is logged, and its items are left in place.
			if (rows.isEmpty()) {
				logger.warn("Wearer inventory " + wiID + " not found: its non-unique items are not ragged");
				return;
			}
			Object[] r = rows.get(0);
			scanProcedures.ragNonUniqueItem(new ArrayList<NonUniqueItem>(items), num(r[0]), num(r[1]), num(r[2]), num(r[3]), num(r[4]), num(r[5]), 0, 0, reason, ragReason,
					false, 0, true, false, -1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	private static long num(Object o) {
		// NULL columns, such as a missing delivery point, are passed on as 0.
		return o == null ? 0 : ((Number) o).longValue();
	}

	/**
	 * The loss flag of the items of the wearer inventory lines in the list starts at the date (the
	 * items were made customer-owned goods), the flag being the automatic flag of the plant's loss
	 * (make COG).
	 */
	@Override
	public void updateNonUniqueItemFlagWhenMakeCOG(ArrayList nonUniqueItems, long plantId, Date sqlToday) throws ServerArchipelException {
		for (Long wiID : UniqueItemPDHelper.ids(nonUniqueItems)) {
			update("update NONUNIQUEITEM set FLAG_ID = ?, FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?",
					plantId, sqlToday, getSysUserID(), now(), wiID);
		}
	}

	/**
	 * Hands every non-unique item of the plant, with its wearer inventory, to the internal value
	 * calculation.
	 */
	@Override
	public void processAllNonUniqueItemsForInternalValue(OutputStreamWriter pOutputFileWriter, long plantId, ArrayList<CostPriceListPerPlant> costPriceListPerPlants,
			InternalValueCalculationProcess internalValueCalculationProcess) throws ServerArchipelException {
		ArrayList<Object[]> rows;
		try {
			rows = UniqueItemPDHelper.rows("select nui.nonuniqueitem_id, c.customer_id, w.wearer_id, w.wearernumber, we.weareremployment_id from NONUNIQUEITEM nui"
					+ " join WEARERINVENTORY wi on wi.wearerinventory_id = nui.wearerinventory_id join WEAREREMPLOYMENT we on we.weareremployment_id = wi.weareremployment_id"
					+ " join WEARER w on w.wearer_id = we.wearer_id join CUSTOMER c on c.customer_id = w.customer_id"
					+ " join BUSINESSUNIT bu on bu.businessunit_id = c.defaultbusinessunit_id where bu.plant_id = ?"
					+ " order by wi.product_id, wi.sizedefinition_id, nui.nonuniqueitem_id", plantId);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return;
		}
		for (Object[] row : rows) {
			NonUniqueItem nui = new NonUniqueItem(num(row[0]));
			// load gives the wearer inventory only as an ID, so it is loaded in full before its
			// product and size, which come from that load.
			load(nui);
			// the item counts for the customer of its wearer
			nui.setCustID(num(row[1]));
			WearerInventory wi = nui.getWearerInventory();
			// The wearer inventory must be loaded before its product and size are read from it.
			genericLoadInfo(wi);
			genericLoadInfo(wi.getProduct());
			genericLoadInfo(wi.getSizeDefinition());
			if (wi.getFinishingMethod() == null) {
				// no finishing method: the price lookups take -1
				wi.setFinishingMethod(new obvatia.bl.product.FinishingMethod(-1L));
			}
			Wearer wearer = new Wearer(num(row[2]));
			wearer.setWearerNumber(num(row[3]));
			WearerEmployment we = new WearerEmployment(num(row[4]));
			we.setWearer(wearer);
			wi.setWearerEmployment(we);
			try {
				// An IO failure on one item goes to the handler, and if the handler returns, the
				// loop goes on with the next item.
				internalValueCalculationProcess.processNonUniqueItem(pOutputFileWriter, nui, costPriceListPerPlants);
			} catch (IOException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * The items of the wearer inventory line: all with processAll; otherwise the items without a
	 * flag, or (cancelled) the items flagged for a replacement, or (toStock) the items flagged with a
	 * substitute.
	 */
	@Override
	public List<NonUniqueItem> getAllNonUniqueItemsPerWearerInv(long wearerInventoryId, boolean processAll, boolean cancelled, boolean toStock) throws ServerArchipelException {
		if (processAll) {
			return select("where nui.wearerinventory_id = ? order by nui.sequencenumber, nui.nonuniqueitem_id", wearerInventoryId);
		}
		// When both cancelled and toStock are set, cancelled wins and the replacement flag is
		// used.
		if (cancelled || toStock) {
			return select("where nui.wearerinventory_id = ? and nui.flag_id = " + AUTO_FLAG_SQL + " order by nui.sequencenumber, nui.nonuniqueitem_id", wearerInventoryId,
					cancelled ? EVENTTYPE_REPLACEMENT : EVENTTYPE_SUBSTITUTE);
		}
		return select("where nui.wearerinventory_id = ? and nui.flag_id is null order by nui.sequencenumber, nui.nonuniqueitem_id", wearerInventoryId);
	}

	@Override
	public void updateNonUniqueItemFlagWhenUpdWearerInv(long nonUniqueItemId, long wearerInventoryId, Date flag, long plantId) throws ServerArchipelException {
		updateNonUniqueItemFlagWhenUpdWearerInv(nonUniqueItemId, wearerInventoryId, flag, plantId, false);
	}

	/**
	 * Puts the flag (first argument) on the items of the wearer inventory line (fourth argument) from
	 * the flag date; a non-unique item ID above 0 (second argument) limits it to that item. Items
	 * carrying another flag keep it unless the call comes from a plant process.
	 */
	@Override
	public void updateNonUniqueItemFlagWhenUpdWearerInv(long nonUniqueItemId, long wearerInventoryId, Date flagDate, long plantId, boolean fromPlantProcess)
			throws ServerArchipelException {
		update("update NONUNIQUEITEM nui set nui.flag_id = ?, nui.flagstartdate = ?, nui.systemuser_id = ?, nui.timestamp = ? where nui.wearerinventory_id = ?"
				+ " and (? <= 0 or nui.nonuniqueitem_id = ?) and (? = 'Y' or nui.flag_id is null or nui.flag_id = ?)",
				nonUniqueItemId, flagDate, getSysUserID(), now(), plantId, wearerInventoryId, wearerInventoryId, fromPlantProcess ? "Y" : "N", nonUniqueItemId);
	}

	/**
	 * The items of the wearer inventory lines in the first list are charged for loss at the date
	 * (not charged without a date).
	 */
	@Override
	public void updateChargedForLoss(ArrayList nonUniqueItems, ArrayList validNUIds, Date charged) throws ServerArchipelException {
		for (Long wiID : UniqueItemPDHelper.ids(nonUniqueItems)) {
			// Only "Y" or "N" is stored; the date itself is not written.
			update("update NONUNIQUEITEM set CHARGEDFORLOSS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?", charged != null ? "Y" : "N",
					getSysUserID(), now(), wiID);
		}
		// The second list names single items and is applied after the per-line update, with the
		// same value.
		for (Long id : UniqueItemPDHelper.ids(validNUIds)) {
			update("update NONUNIQUEITEM set CHARGEDFORLOSS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONUNIQUEITEM_ID = ?", charged != null ? "Y" : "N",
					getSysUserID(), now(), id);
		}
	}

	@Override
	public void updateChargedForLossToNo(ArrayList validNUs) throws ServerArchipelException {
		for (Long id : UniqueItemPDHelper.ids(validNUs)) {
			update("update NONUNIQUEITEM set CHARGEDFORLOSS = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONUNIQUEITEM_ID = ?", getSysUserID(), now(), id);
		}
	}

	/**
	 * Whether an item of the plant has carried the missing flag (automatic flag 11) for at least the
	 * number of days after which it is taken as lost.
	 */
	@Override
	public boolean existsAutomaticFlagForNonUnique(int noOfDaysToAssumeLost, long plantId) throws ServerArchipelException {
		// The day count is multiplied as a long, so large counts do not overflow an int. Example:
		// 30 days is 2,592,000,000 ms.
		Date limit = new Date(System.currentTimeMillis() - noOfDaysToAssumeLost * 86400000L);
		// Only whether a row exists matters, so the query stops at the first match. The limit date
		// is inclusive.
		return !longs("select nui.nonuniqueitem_id from NONUNIQUEITEM nui join WEARERINVENTORY wi on wi.wearerinventory_id = nui.wearerinventory_id"
				+ " join WEAREREMPLOYMENT we on we.weareremployment_id = wi.weareremployment_id join WEARER w on w.wearer_id = we.wearer_id"
				+ " join CUSTOMER c on c.customer_id = w.customer_id join BUSINESSUNIT bu on bu.businessunit_id = c.defaultbusinessunit_id"
				+ " where bu.plant_id = ? and nui.flag_id = " + AUTO_FLAG_SQL + " and nui.flagstartdate <= ? fetch first 1 rows only", plantId, 11, limit).isEmpty();
	}

	/** The items of the wearer inventory lines whose maximum inventory was decreased are charged for loss. */
	@Override
	public void updateChargedForLossDecreaseInv(ArrayList validNUIds, Date historyDate) throws ServerArchipelException {
		updateChargedForLoss(validNUIds, null, historyDate);
	}

	/**
	 * Per wearer inventory line: the number of its items carrying the replacement flag, and the
	 * number without a flag.
	 */
	@Override
	public Map<Long, ArrayList<Integer>> getNoOfNonUniqueItemForReplacementFlag(List<WearerInventory> wearerInventories, long plantId) throws ServerArchipelException {
		// A LinkedHashMap keeps the order of the input lines; a line listed twice keeps one entry.
		Map<Long, ArrayList<Integer>> result = new LinkedHashMap<Long, ArrayList<Integer>>();
		if (wearerInventories == null) {
			return result;
		}
		for (WearerInventory wi : wearerInventories) {
			ArrayList<Integer> counts = new ArrayList<Integer>();
			// Index 0 holds the replacement-flagged count and index 1 the unflagged count.
			counts.add(Integer.valueOf(longs("select nui.nonuniqueitem_id from NONUNIQUEITEM nui where nui.wearerinventory_id = ? and nui.flag_id = " + AUTO_FLAG_SQL,
					wi.getID(), EVENTTYPE_REPLACEMENT).size()));
			counts.add(Integer.valueOf(longs("select nui.nonuniqueitem_id from NONUNIQUEITEM nui where nui.wearerinventory_id = ? and nui.flag_id is null", wi.getID()).size()));
			result.put(Long.valueOf(wi.getID()), counts);
		}
		return result;
	}

	/** Rags the one item (made by your own order). */
	@Override
	public void ragInBatchForMBYO(ReasonCode reason, RagReason ragReason, long nonUniqueItemId) throws ServerArchipelException {
		NonUniqueItem nui = new NonUniqueItem(nonUniqueItemId);
		load(nui);
		ArrayList<NonUniqueItem> items = new ArrayList<NonUniqueItem>();
		items.add(nui);
		ScanProcedures scanProcedures = obvatia.bl.Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		ragItems(items, reason, ragReason, scanProcedures);
	}

	/**
	 * Deletes one item of the wearer inventory line (the argument), the one with the highest
	 * sequence number, when a garment of the line becomes a unique item.
	 */
	@Override
	public void deleteOneNonUniqueItemForWearerInventory(long plantId) throws ServerArchipelException {
		// The highest sequence number goes first, and on a tie the highest ID. When there are no
		// items nothing is deleted.
		ArrayList<Long> ids = longs("select nui.nonuniqueitem_id from NONUNIQUEITEM nui where nui.wearerinventory_id = ? order by nui.sequencenumber desc, nui.nonuniqueitem_id desc",
				plantId);
		if (!ids.isEmpty()) {
			update("delete from NONUNIQUEITEM where NONUNIQUEITEM_ID = ?", ids.get(0));
		}
	}
}
