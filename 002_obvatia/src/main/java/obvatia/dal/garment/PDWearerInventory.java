/*
 * Reads and writes WEARERINVENTORY lines: per wearer employment, product, size and finishing
 * method, the maximum, in-circulation, free-of-charge, returned and to-be-returned quantities, the
 * active period and loss-charge data. Row create, store, load and delete go through the PDPOChild
 * base. createOrStore binds those statements and readDataIntoObject reads rows back in COLUMNS
 * order. The IPDWearerInventory queries and bulk updates are built on four private helpers
 * (update, queryLong, queryRows, queryInventories); each prepares a statement on the transaction's
 * connection, binds parameters in order and closes what it opened. The update statements also set
 * SYSTEMUSER_ID and TIMESTAMP.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDouble;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the wearer inventory (table WEARERINVENTORY, one line per wearer employment,
 * product, size and finishing method), with the SQL helpers other persistence delegates build into
 * their statements.
 */
@Repository
public class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

	/**
	 * Select list starting with the ID; readDataIntoObject reads from index 2 in exactly this
	 * order, and load appends user and timestamp after it. The leading spaces let it sit between
	 * "select" and FROM_CUSTOMER.
	 */
	private static final String COLUMNS = " WI.WEARERINVENTORY_ID, WI.WEAREREMPLOYMENT_ID, WI.PRODUCT_ID, WI.SIZEDEFINITION_ID,"
			+ " WI.FINISHINGMETHOD_ID, WI.MAXINVENTORY, WI.CIRCINVENTORY, WI.FREEOFCHARGEQTY, WI.MAXFREEOFCHARGE,"
			+ " WI.CHANGESPERWEEK, WI.RETURNEDQTY, WI.DATEACTIVE, WI.DATEINACTIVE, WI.EMBLEMTEMPLATE_ID, WI.ISSUEDQUIT,"
			+ " WI.QTYTOBERETURNEDDECREASEMAX, WI.QTYTOBERETURNEDREPLACEMENT, WI.LOSSCHARGEDATE, WI.LOSSCHARGEINVOICELINE_ID,"
			+ " WI.PERSONALIZEDGARMENT, WI.REPLSTILLTOBECHARGED, WI.SWINGSUITSTATUS, WI.DISPENSECREDIT, WI.SPECIALGRADE_ID,"
			+ " WI.SEASON_ID, WI.REMARK, WI.TEMPRENTSTOPSTARTDATE, WI.TEMPRENTSTOPENDDATE, WI.LOSSCHARGEDQTY ";

	/**
	 * Same order as COLUMNS without the ID, followed by user and timestamp; createOrStore binds
	 * its values array in this order and the ID last.
	 */
	private static final String SET_COLUMNS = " WEAREREMPLOYMENT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?,"
			+ " MAXINVENTORY = ?, CIRCINVENTORY = ?, FREEOFCHARGEQTY = ?, MAXFREEOFCHARGE = ?, CHANGESPERWEEK = ?, RETURNEDQTY = ?,"
			+ " DATEACTIVE = ?, DATEINACTIVE = ?, EMBLEMTEMPLATE_ID = ?, ISSUEDQUIT = ?, QTYTOBERETURNEDDECREASEMAX = ?,"
			+ " QTYTOBERETURNEDREPLACEMENT = ?, LOSSCHARGEDATE = ?, LOSSCHARGEINVOICELINE_ID = ?, PERSONALIZEDGARMENT = ?,"
			+ " REPLSTILLTOBECHARGED = ?, SWINGSUITSTATUS = ?, DISPENSECREDIT = ?, SPECIALGRADE_ID = ?, SEASON_ID = ?, REMARK = ?,"
			+ " TEMPRENTSTOPSTARTDATE = ?, TEMPRENTSTOPENDDATE = ?, LOSSCHARGEDQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? ";

	/**
	 * Outer joins keep lines whose employment or wearer row is missing for queries without wearer
	 * conditions; conditions on W or WE drop such lines, since their columns are NULL.
	 */
	private static final String FROM_CUSTOMER = " from WEARERINVENTORY WI left outer join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
			+ " left outer join WEARER W on W.WEARER_ID = WE.WEARER_ID ";

	public PDWearerInventory() {
		// Insert with 31 placeholders (ID, 28 data columns, user, timestamp), update and delete
		// for the PDPOChild base; createOrStore binds them in this placeholder order.
		super("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
				+ " MAXINVENTORY, CIRCINVENTORY, FREEOFCHARGEQTY, MAXFREEOFCHARGE, CHANGESPERWEEK, RETURNEDQTY, DATEACTIVE, DATEINACTIVE,"
				+ " EMBLEMTEMPLATE_ID, ISSUEDQUIT, QTYTOBERETURNEDDECREASEMAX, QTYTOBERETURNEDREPLACEMENT, LOSSCHARGEDATE,"
				+ " LOSSCHARGEINVOICELINE_ID, PERSONALIZEDGARMENT, REPLSTILLTOBECHARGED, SWINGSUITSTATUS, DISPENSECREDIT, SPECIALGRADE_ID,"
				+ " SEASON_ID, REMARK, TEMPRENTSTOPSTARTDATE, TEMPRENTSTOPENDDATE, LOSSCHARGEDQTY, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"update WEARERINVENTORY set" + SET_COLUMNS + " where WEARERINVENTORY_ID = ?",
				"delete from WEARERINVENTORY where WEARERINVENTORY_ID = ?");
		// Removes every line of one employment, keyed by the parent ID.
		this.REMOVE_ALL = "delete from WEARERINVENTORY where WEAREREMPLOYMENT_ID = ?";
		// Locks the row until the transaction ends and reads its last user and timestamp.
		this.LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEARERINVENTORY where WEARERINVENTORY_ID = ? for update";
	}

	/**
	 * Select expression giving 'Y' when the customer has an active product list line (price list
	 * per customer) for the product of the row of the given table, 'N' otherwise. The expression
	 * takes three bind parameters, in this order: the customer ID and the date twice (active from
	 * and active until). With matchSize the line must also be for the size of the row
	 * (SIZEDEFINITION_ID), with matchFinishingMethod for its finishing method
	 * (FINISHINGMETHOD_ID).
	 */
	public static String getExistPLPCForWearerInventory(String tableAlias, boolean matchSize,
			boolean matchFinishingMethod) {
		// Example: alias WI with both flags gives "... and PLPC.PRODUCT_ID = WI.PRODUCT_ID and
		// PLPC.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID and PLPC.FINISHINGMETHOD_ID =
		// WI.FINISHINGMETHOD_ID) then 'Y' else 'N' end". tableAlias is pasted into the SQL text,
		// so only a plain table alias may be passed.
		StringBuilder sql = new StringBuilder(" case when exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC")
				.append(" where PLPC.CUSTOMER_ID = ?")
				.append(" and PLPC.DATEACTIVE <= ?")
				.append(" and PLPC.DATEINACTIVE >= ?")
				.append(" and PLPC.PRODUCT_ID = ").append(tableAlias).append(".PRODUCT_ID");
		if (matchSize) {
			sql.append(" and PLPC.SIZEDEFINITION_ID = ").append(tableAlias).append(".SIZEDEFINITION_ID");
		}
		if (matchFinishingMethod) {
			sql.append(" and PLPC.FINISHINGMETHOD_ID = ").append(tableAlias).append(".FINISHINGMETHOD_ID");
		}
		return sql.append(") then 'Y' else 'N' end ").toString();
	}

	// ~ generic helpers --------------------------------------------------------------------------

	/** Runs an insert/update/delete with bind parameters; returns the row count. */
	private int update(String sql, Object... params) throws ServerArchipelException {
		// If handle returns instead of throwing, the method reports 0 rows.
		PreparedStatement stmt = null;
		int rows = 0;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rows = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return rows;
	}

	/** First column of the first row as a long, or the default when there is no row or it is null. */
	private long queryLong(long dflt, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The default comes back when there is no row or the value is NULL, for example sum, min
		// or max over no rows; getLong alone would give 0.
		long value = dflt;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long v = rs.getLong(1);
				if (!rs.wasNull()) {
					value = v;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return value;
	}

	/** All rows of the query as arrays of their column values. */
	private ArrayList<Object[]> queryRows(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			// getObject returns the driver's own types, so callers cast numeric columns to Number
			// rather than to a specific class.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	/**
	 * Wearer inventories selected with the standard column list; the condition follows FROM_CUSTOMER.
	 * A single SelectionCriteria parameter binds the values of its conditions.
	 */
	private ArrayList<WearerInventory> queryInventories(String where, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WearerInventory> list = new ArrayList<WearerInventory>();
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + FROM_CUSTOMER + where);
			// A lone SelectionCriteria argument is bound through doBindVariables; any other
			// arguments, including none, are bound positionally.
			if (params.length == 1 && params[0] instanceof SelectionCriteria) {
				doBindVariables(stmt, (SelectionCriteria) params[0]);
			} else {
				DbUtils.bind(stmt, params);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, and readDataIntoObject continues from column 2.
				WearerInventory wi = new WearerInventory(rs.getLong(1));
				readDataIntoObject(rs, wi, 2);
				list.add(wi);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * A missing reference gives -1, which createOrStore writes as the number -1, not NULL;
	 * refOrNull is used for columns that must become NULL.
	 */
	private static long idOrNull(PersistentObject po) {
		return po == null ? -1 : po.getID();
	}

	/**
	 * null for a missing reference or one with ID 0 or below, so createOrStore binds SQL NULL.
	 */
	private static Object refOrNull(PersistentObject po) {
		return po == null || po.getID() <= 0 ? null : Long.valueOf(po.getID());
	}

	/**
	 * One placeholder per element, comma separated: three IDs give "?, ?, ?". An empty list gives
	 * an empty string, which would leave "in ()", so every caller returns early on empty lists.
	 */
	private static String inList(List ids) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			sb.append(i == 0 ? "?" : ", ?");
		}
		return sb.toString();
	}

	/**
	 * PersistentObjects become their ID as a Long; any other element, such as a Long ID, passes
	 * through unchanged.
	 */
	private static Object[] idsOf(List items) {
		Object[] ids = new Object[items.size()];
		for (int i = 0; i < items.size(); i++) {
			Object o = items.get(i);
			ids[i] = o instanceof PersistentObject ? Long.valueOf(((PersistentObject) o).getID()) : o;
		}
		return ids;
	}

	/**
	 * Puts the fixed leading parameters before the IN-list IDs, matching the placeholder order of
	 * the statements that use it.
	 */
	private static Object[] concat(Object[] a, Object... b) {
		Object[] r = new Object[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	// ~ persistence delegate -----------------------------------------------------------------------

	@Override
	public int readDataIntoObject(ResultSet rs, WearerInventory wi, int idx) throws SQLException {
		// Defaults loadall to false; the four-argument version reads the same columns either way.
		return readDataIntoObject(rs, wi, idx, false);
	}

	@Override
	public int readDataIntoObject(ResultSet rs, WearerInventory wi, int idx, boolean loadall) throws SQLException {
		// Employment, product, size and finishing method are always created, with ID 0 when the
		// column is NULL; the optional references below check wasNull and become null.
		wi.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
		wi.setProduct(new Product(rs.getLong(idx++)));
		wi.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		wi.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
		wi.setMaxInventory(rs.getInt(idx++));
		wi.setCircInventory(rs.getInt(idx++));
		wi.setFreeOfChargerQty(rs.getInt(idx++));
		wi.setMaxFreeOfCharge(rs.getInt(idx++));
		wi.setChangesPerWeek(rs.getInt(idx++));
		wi.setReturnedQty(rs.getInt(idx++));
		wi.setDateActive(rs.getDate(idx++));
		wi.setDateInActive(rs.getDate(idx++));
		long id = rs.getLong(idx++);
		wi.setEmblemTemplate(rs.wasNull() ? null : new EmblemTemplate(id));
		wi.setIssuedQuit(rs.getInt(idx++));
		wi.setQtyToBeReturnedDecreaseMax(rs.getInt(idx++));
		wi.setQtyToBeReturnedReplacement(rs.getInt(idx++));
		wi.setLossChargeDate(rs.getDate(idx++));
		id = rs.getLong(idx++);
		wi.setLossChargeInvoiceLine(rs.wasNull() ? null : new InvoiceLineProduct(id));
		// Stored as 1 for true; any other value reads as false.
		wi.setPersonalizedGarment(rs.getInt(idx++) == 1);
		wi.setReplStillToBeCharged(rs.getString(idx++));
		wi.setSwingSuitStatus(rs.getShort(idx++));
		wi.setDispenseCredit(rs.getInt(idx++));
		id = rs.getLong(idx++);
		wi.setSpecialGrade(rs.wasNull() ? null : new QualityGrade(id));
		id = rs.getLong(idx++);
		wi.setSeason(rs.wasNull() ? null : new Season(id));
		wi.setRemark(rs.getString(idx++));
		wi.setTemporaryRentStopStartDate(rs.getDate(idx++));
		wi.setTemporaryRentStopEndDate(rs.getDate(idx++));
		wi.setLossChargedQty(rs.getInt(idx++));
		// Returns the index after the last column so load can read user and timestamp next.
		return idx;
	}

	@Override
	public void load(WearerInventory wi) throws ServerArchipelException {
		// an item without a wearer inventory passes null: no data, as for an ID without a row
		// (return to stock then builds an inventory for the item)
		if (wi == null) {
			// The exception carries NO_DATA_FOUND as its text.
			throw new NoDataFoundException(String.valueOf(ExceptionHandlerServer.NO_DATA_FOUND));
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The row's user and timestamp are read too: store checks the timestamp of the loaded line.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + ", WI.SYSTEMUSER_ID, WI.TIMESTAMP from WEARERINVENTORY WI where WI.WEARERINVENTORY_ID = ?");
			// A missing row raises a SQLException with NO_DATA_FOUND, which then goes through
			// handle like any other error.
			stmt.setLong(1, wi.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = readDataIntoObject(rs, wi, 2);
				wi.setSystemUserID(rs.getLong(idx++));
				wi.setTimestamp(rs.getTimestamp(idx));
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList<WearerInventory> loadAll(long wearerEmploymentID) throws ServerArchipelException {
		// All lines of one employment, active or not, ordered by ID; getInfoWearerInventory reuses
		// it.
		return queryInventories(" where WI.WEAREREMPLOYMENT_ID = ? order by WI.WEARERINVENTORY_ID", wearerEmploymentID);
	}

	/** The inventories matching the criteria (properties of getDBColumnByProperty); all of them without conditions. */
	@Override
	public ArrayList<WearerInventory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null where from getSQLWhere means no condition, giving every line ordered by ID; the
		// criteria itself is passed so queryInventories binds it with doBindVariables.
		String sqlWhere = getSQLWhere(sc);
		return queryInventories((sqlWhere == null ? "" : " where " + sqlWhere) + " order by WI.WEARERINVENTORY_ID", sc);
	}

	/** The columns (with the WI alias of the SELECT) of the properties the route assistant and PDA imports search by. */
	@Override
	public String getDBColumnByProperty(String property) {
		// Names are compared ignoring case; an unknown property returns null rather than throwing.
		if (property.equalsIgnoreCase("weareremployment_id")) {
			return "WI.WEAREREMPLOYMENT_ID";
		}
		if (property.equalsIgnoreCase("product")) {
			return "WI.PRODUCT_ID";
		}
		if (property.equalsIgnoreCase("sizeDefinition")) {
			return "WI.SIZEDEFINITION_ID";
		}
		if (property.equalsIgnoreCase("finishingMethod")) {
			return "WI.FINISHINGMETHOD_ID";
		}
		if (property.equalsIgnoreCase("emblemTemplate")) {
			return "WI.EMBLEMTEMPLATE_ID";
		}
		return null;
	}

	/**
	 * One binder for insert and update. On create it draws the next ID, sets it on the object and
	 * binds it first; the 30 values follow in SET_COLUMNS order, and on store the ID comes last
	 * for the where clause. Returns the new ID, or 0 on store.
	 */
	private long createOrStore(PreparedStatement stmt, long parentID, WearerInventory wi, long sysUserID, boolean create) throws Exception {
		int i = 1;
		long id = 0;
		// The object gets its ID before the insert runs.
		if (create) {
			id = getTableNextID(Transaction.getConnection(), "WEARERINVENTORY");
			wi.setID(id);
			stmt.setLong(i++, id);
		}
		// parentID stands in for the employment reference. Product, size and finishing method go
		// through idOrNull (-1 when missing), optional references through refOrNull (NULL when
		// missing). The boolean becomes 1 or 0, and the last two values are the user and the
		// current time.
		Object[] values = { parentID, idOrNull(wi.getProduct()), idOrNull(wi.getSizeDefinition()), idOrNull(wi.getFinishingMethod()),
				wi.getMaxInventory(), wi.getCircInventory(), wi.getFreeOfChargerQty(), wi.getMaxFreeOfCharge(), wi.getChangesPerWeek(),
				wi.getReturnedQty(), wi.getDateActive(), wi.getDateInActive(), refOrNull(wi.getEmblemTemplate()), wi.getIssuedQuit(),
				wi.getQtyToBeReturnedDecreaseMax(), wi.getQtyToBeReturnedReplacement(), wi.getLossChargeDate(),
				refOrNull(wi.getLossChargeInvoiceLine()), wi.isPersonalizedGarment() ? 1 : 0, wi.getReplStillToBeCharged(),
				wi.getSwingSuitStatus(), wi.getDispenseCredit(), refOrNull(wi.getSpecialGrade()), refOrNull(wi.getSeason()),
				wi.getRemark(), wi.getTemporaryRentStopStartDate(), wi.getTemporaryRentStopEndDate(), wi.getLossChargedQty(),
				sysUserID, now() };
		// Nulls are bound as NUMERIC whatever the column type, strings with setString, and
		// everything else, including dates and boxed numbers, with setObject.
		for (Object v : values) {
			if (v == null) {
				stmt.setNull(i++, Types.NUMERIC);
			} else if (v instanceof String) {
				stmt.setString(i++, (String) v);
			} else {
				stmt.setObject(i++, v);
			}
		}
		if (!create) {
			stmt.setLong(i++, wi.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row means the line is gone; inserts are not checked this way.
		if (!create && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WearerInventory wi, long sysUserID) throws Exception {
		return createOrStore(stmt, parentID, wi, sysUserID, true);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WearerInventory wi, long sysUserID) throws Exception {
		createOrStore(stmt, parentID, wi, sysUserID, false);
	}

	@Override
	public long create(PreparedStatement stmt, WearerInventory wi, long sysUserID) throws Exception {
		// The forms without a parent ID take it from the line's own employment, or -1 when it has
		// none.
		return createOrStore(stmt, getParentID(wi), wi, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, WearerInventory wi, long sysUserID) throws Exception {
		createOrStore(stmt, getParentID(wi), wi, sysUserID, false);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return idOrNull(((WearerInventory) po).getWearerEmployment());
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "WearerInventory " + po.getID();
	}

	// ~ IPDWearerInventory ----------------------------------------------------------------------------

	@Override
	public void attachDecreaseFlagNonUniqueItem(long wInvID, int qtyToBeReturnedDecreaseMax) throws ServerArchipelException {
		// Overwrites the counter with the given value rather than adding to it.
		update("update WEARERINVENTORY set QTYTOBERETURNEDDECREASEMAX = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?",
				qtyToBeReturnedDecreaseMax, getSysUserID(), now(), wInvID);
	}

	/**
	 * Adds +1 (attach) or -1 (remove) and clamps at 0, so removing from 0 stays 0. Without wInv,
	 * wearer must not be null, and every line of every employment of that wearer changes.
	 */
	@Override
	public void attachOrRemoveFlagUniqueItem(WearerInventory wInv, boolean attach, Boolean flag2, Wearer wearer) throws ServerArchipelException {
		// attach (one more item to be returned for the decreased maximum) or remove the flag; without an
		// inventory line, on every line of the wearer
		update("update WEARERINVENTORY set QTYTOBERETURNEDDECREASEMAX = greatest(0, QTYTOBERETURNEDDECREASEMAX + ?), SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ (wInv != null ? " where WEARERINVENTORY_ID = ?" : " where WEAREREMPLOYMENT_ID in (select WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT where WEARER_ID = ?)"),
				attach ? 1 : -1, getSysUserID(), now(), wInv != null ? wInv.getID() : wearer.getID());
	}

	@Override
	public int attachOrRemoveFlagUniqueItemWhenReturned(WearerInventory wInv, Wearer w) throws ServerArchipelException {
		// Decrements only lines above 0; the returned row count (0 or 1) tells whether a flag was
		// actually removed.
		return update("update WEARERINVENTORY set QTYTOBERETURNEDDECREASEMAX = QTYTOBERETURNEDDECREASEMAX - 1, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where WEARERINVENTORY_ID = ? and QTYTOBERETURNEDDECREASEMAX > 0", getSysUserID(), now(), wInv.getID());
	}

	@Override
	public int countWearerInventoryWithCircInventory(long weID) throws ServerArchipelException {
		// Counts the employment's lines with at least one item in circulation.
		return (int) queryLong(0, "select count(*) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = ? and CIRCINVENTORY > 0", weID);
	}

	@Override
	public void createWearerInventoryModification(long wearerInventoryID, short sequenceNumber, long absModificationID) throws ServerArchipelException {
		// The row is keyed by line and sequence number; user and time are stored with it.
		update("insert into WEARERINVENTORYMODIFICATION (WEARERINVENTORY_ID, SEQUENCENUMBER, ABSMODIFICATION_ID, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (?, ?, ?, ?, ?)", wearerInventoryID, sequenceNumber, absModificationID, getSysUserID(), now());
	}

	@Override
	public void deleteWearerInventory(long wiID) throws ServerArchipelException {
		// The modification rows pointing to the line are removed before the line itself.
		update("delete from WEARERINVENTORYMODIFICATION where WEARERINVENTORY_ID = ?", wiID);
		update("delete from WEARERINVENTORY where WEARERINVENTORY_ID = ?", wiID);
	}

	@Override
	public void deleteWearerInventoryModification(long wearerInventoryID, short sequenceNumber) throws ServerArchipelException {
		update("delete from WEARERINVENTORYMODIFICATION where WEARERINVENTORY_ID = ? and SEQUENCENUMBER = ?", wearerInventoryID, sequenceNumber);
	}

	@Override
	public void fillInfoForWearerInv(ArrayList al) throws ServerArchipelException {
		// Loads each WearerInventory in place; elements of other types are skipped.
		for (Object o : al) {
			if (o instanceof WearerInventory) {
				load((WearerInventory) o);
			}
		}
	}

	@Override
	public ArrayList getAllInventoriesForProductConversion(long custID, long sourceProductID, long sourceSizeDefinitionID, long sourceFmID, long wearerEmploymentID) throws ServerArchipelException {
		// Each "(? <= 0 or col = ?)" makes a filter optional: the ID is bound twice, and 0 or a
		// negative value disables the condition. Example: size 0 matches every size, size 15 only
		// size 15. Only lines without an inactive date are returned.
		return queryInventories(" where W.CUSTOMER_ID = ? and WI.PRODUCT_ID = ? and (? <= 0 or WI.SIZEDEFINITION_ID = ?)"
				+ " and (? <= 0 or WI.FINISHINGMETHOD_ID = ?) and (? <= 0 or WI.WEAREREMPLOYMENT_ID = ?) and WI.DATEINACTIVE is null",
				custID, sourceProductID, sourceSizeDefinitionID, sourceSizeDefinitionID, sourceFmID, sourceFmID, wearerEmploymentID, wearerEmploymentID);
	}

	@Override
	public ArrayList getAllModificationsPerWearerInvForRA(long wearerInventoryID) throws ServerArchipelException {
		ArrayList<WearerInventoryModification> list = new ArrayList<WearerInventoryModification>();
		for (Object[] row : queryRows("select ABSMODIFICATION_ID, SEQUENCENUMBER from WEARERINVENTORYMODIFICATION"
				+ " where WEARERINVENTORY_ID = ? order by SEQUENCENUMBER", wearerInventoryID)) {
			WearerInventoryModification m = new WearerInventoryModification(((Number) row[0]).longValue());
			m.setSequenceNumber(((Number) row[1]).shortValue());
			list.add(m);
		}
		return list;
	}

	@Override
	public ArrayList getAllWInvForRagAfterGracePeriod(Date lossChargeDateTill, long plantID) throws ServerArchipelException {
		// Lines whose loss-charge date is on or before the given date and that still have items in
		// circulation, for customers whose default business unit belongs to the plant; sorted by
		// customer, wearer, employment sequence and line.
		ArrayList<WearerInventory> list = queryInventories(" join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID"
				+ " where WI.LOSSCHARGEDATE <= ? and WI.CIRCINVENTORY > 0 and BU.PLANT_ID = ? order by C.CUSTOMERNUMBER, W.WEARERNUMBER, WE.SEQUENCENUMBER, WI.WEARERINVENTORY_ID",
				lossChargeDateTill, plantID);
		// the rag process logs the customer, wearer and employment numbers of each inventory line
		for (WearerInventory wi : list) {
			// One extra query per line replaces the employment reference with a new
			// WearerEmployment carrying the sequence, wearer and customer numbers; NULL numbers
			// become 0.
			for (Object[] row : queryRows("select WE.WEAREREMPLOYMENT_ID, WE.SEQUENCENUMBER, W.WEARER_ID, W.WEARERNUMBER, C.CUSTOMER_ID, C.CUSTOMERNUMBER" + FROM_CUSTOMER
					+ " join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID where WI.WEARERINVENTORY_ID = ?", wi.getID())) {
				WearerEmployment we = new WearerEmployment(((Number) row[0]).longValue());
				we.setSequenceNumber(row[1] == null ? 0 : ((Number) row[1]).shortValue());
				Wearer wearer = new Wearer(((Number) row[2]).longValue());
				wearer.setWearerNumber(row[3] == null ? 0 : ((Number) row[3]).longValue());
				Customer customer = new Customer(((Number) row[4]).longValue());
				customer.setNumber(row[5] == null ? 0 : ((Number) row[5]).longValue());
				wearer.setCustomer(customer);
				we.setWearer(wearer);
				wi.setWearerEmployment(we);
			}
		}
		return list;
	}

	@Override
	public ArrayList getAllWearerInventoriesForUpdateEmblem(long customerID, long productID, long sizeID, long finishingMethodID, long wfID, boolean bOverwriteExisting, long minDepartmentNumber, long maxDepartmentNumber, boolean connectYN) throws ServerArchipelException {
		// connecting takes the active lines without an emblem template (all of them when existing emblems are overwritten),
		// disconnecting the lines that have one; only wearers whose distribution point lies in a department of the number range
		List<Object> params = new ArrayList<Object>(List.of(customerID, productID, sizeID, sizeID, finishingMethodID, finishingMethodID, wfID, wfID));
		// The overwrite flag is added only when connecting, since only then does the SQL contain
		// its placeholder. The list order is customer, product, size twice, finishing method
		// twice, function twice, the optional flag, then the department range.
		if (connectYN) {
			params.add(bOverwriteExisting ? 1 : 0);
		}
		params.add(minDepartmentNumber);
		params.add(maxDepartmentNumber);
		// With overwrite bound as 1, "(? = 1 or ...)" is true and every active line qualifies,
		// whether or not it already has a template.
		ArrayList<WearerInventory> list = queryInventories(" where W.CUSTOMER_ID = ? and WI.PRODUCT_ID = ? and (? <= 0 or WI.SIZEDEFINITION_ID = ?)"
				+ " and (? <= 0 or WI.FINISHINGMETHOD_ID = ?) and (? <= 0 or WE.WEARERFUNCTION_ID = ?)"
				+ (connectYN ? " and (? = 1 or WI.EMBLEMTEMPLATE_ID is null)" : " and WI.EMBLEMTEMPLATE_ID is not null") + " and WI.DATEINACTIVE is null"
				+ " and exists (select 1 from DISTRIBUTIONPOINT DIP join DEPARTMENT DEP on DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID"
				+ " where DIP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID and DEP.DEPARTMENTNUMBER between ? and ?)"
				+ " order by W.WEARERNUMBER, W.WEARER_ID, WE.SEQUENCENUMBER, WI.WEARERINVENTORY_ID", params.toArray());
		// the connect-template process logs each line under its wearer (number and name), with the employment's sequence number and the size code
		for (WearerInventory wi : list) {
			// One extra query per line; the outer join to SIZEDEFINITION leaves the size code null
			// when the size row is missing.
			for (Object[] row : queryRows("select WE.WEAREREMPLOYMENT_ID, WE.SEQUENCENUMBER, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, SD.CODE" + FROM_CUSTOMER
					+ " left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID where WI.WEARERINVENTORY_ID = ?", wi.getID())) {
				WearerEmployment we = new WearerEmployment(((Number) row[0]).longValue());
				we.setSequenceNumber(row[1] == null ? 0 : ((Number) row[1]).shortValue());
				Wearer wearer = new Wearer(((Number) row[2]).longValue());
				wearer.setWearerNumber(row[3] == null ? 0 : ((Number) row[3]).longValue());
				wearer.setFullName((String) row[4]);
				we.setWearer(wearer);
				wi.setWearerEmployment(we);
				// The SizeDefinition created by readDataIntoObject is updated in place.
				wi.getSizeDefinition().setCode((String) row[5]);
			}
		}
		return list;
	}

	@Override
	public ArrayList getAllWearerInventoriesWithCredits(long customerID) throws ServerArchipelException {
		// Lines of the customer with at least one credit not yet on an invoice.
		return queryInventories(" where W.CUSTOMER_ID = ? and exists (select 1 from WEARERINVENTORYCREDIT WIC"
				+ " where WIC.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID and WIC.INVOICEHEADER_ID is null)", customerID);
	}

	@Override
	public BusinessUnit getBUOfFirstInventoryLine(long wearerID) throws ServerArchipelException {
		// Only the first row is read, so ordering by line ID picks the business unit reached
		// through the wearer's lowest-ID line. -1, meaning no line or a NULL default, returns
		// null.
		long buID = queryLong(-1, "select C.DEFAULTBUSINESSUNIT_ID" + FROM_CUSTOMER + " join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID"
				+ " where WE.WEARER_ID = ? order by WI.WEARERINVENTORY_ID", wearerID);
		return buID < 0 ? null : new BusinessUnit(buID);
	}

	@Override
	public WearerInventory getFirstWearerInventory(long wearerID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		// Lines without an inactive date sort first, then the latest inactive date, then the
		// lowest ID, so an active line is preferred over ended ones.
		ArrayList<WearerInventory> l = queryInventories(" where WE.WEARER_ID = ? and WI.PRODUCT_ID = ? and WI.SIZEDEFINITION_ID = ?"
				+ " order by WI.DATEINACTIVE desc nulls first, WI.WEARERINVENTORY_ID", wearerID, productID, sizeDefinitionID);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * Active on a date: started on or before it (or no start) and not ended on or before it.
	 * Example: a line inactive from day 20 counts on day 19 but not on day 20. The date is bound
	 * twice.
	 */
	private static final String ACTIVE_AT = " and (WI.DATEACTIVE is null or WI.DATEACTIVE <= ?) and (WI.DATEINACTIVE is null or WI.DATEINACTIVE > ?)";

	@Override
	public int getInCircInventory(long customerID, Date invoiceDate) throws ServerArchipelException {
		// Sum of circulation over the customer's active lines; no lines gives NULL, which
		// queryLong turns into 0.
		return (int) queryLong(0, "select sum(WI.CIRCINVENTORY)" + FROM_CUSTOMER + " where W.CUSTOMER_ID = ?" + ACTIVE_AT, customerID, invoiceDate, invoiceDate);
	}

	/**
	 * column is pasted into the SQL, so only fixed column names may be passed. Returns one entry
	 * per product, size and finishing method combination, with a NULL sum as 0.
	 */
	private ArrayList<CustomerProdSizeFM> sumPerPSFM(String column, long customerID, Date invoiceDate) throws ServerArchipelException {
		ArrayList<CustomerProdSizeFM> list = new ArrayList<CustomerProdSizeFM>();
		for (Object[] r : queryRows("select WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID, sum(WI." + column + ")" + FROM_CUSTOMER
				+ " where W.CUSTOMER_ID = ?" + ACTIVE_AT + " group by WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID", customerID, invoiceDate, invoiceDate)) {
			list.add(new CustomerProdSizeFM(new Customer(customerID), new Product(((Number) r[0]).longValue()), new SizeDefinition(((Number) r[1]).longValue()),
					new FinishingMethod(((Number) r[2]).longValue()), r[3] == null ? 0 : ((Number) r[3]).intValue()));
		}
		return list;
	}

	@Override
	public ArrayList<CustomerProdSizeFM> getInCircInventoryPerPSFM(long customerID, Date invoiceDate) throws ServerArchipelException {
		return sumPerPSFM("CIRCINVENTORY", customerID, invoiceDate);
	}

	@Override
	public ArrayList getInfoCollectionExtended(long wEmpID, long customerID, boolean includeInactive) throws ServerArchipelException {
		// includeInactive binds 1, which makes the inactive-date test irrelevant; 0 keeps only
		// lines without an inactive date.
		return queryInventories(" where WI.WEAREREMPLOYMENT_ID = ? and W.CUSTOMER_ID = ? and (? = 1 or WI.DATEINACTIVE is null)"
				+ " order by WI.WEARERINVENTORY_ID", wEmpID, customerID, includeInactive ? 1 : 0);
	}

	@Override
	public ArrayList getInfoWearerInventory(long weID) throws ServerArchipelException {
		return loadAll(weID);
	}

	@Override
	public ArrayList getInfoWearerInventoryForPDA(long wempID, Date dateRoute) throws ServerArchipelException {
		// Lines not ended or ending on or after the route date; here a line ending on the route
		// date still counts.
		return queryInventories(" where WI.WEAREREMPLOYMENT_ID = ? and (WI.DATEINACTIVE is null or WI.DATEINACTIVE >= ?)", wempID, dateRoute);
	}

	@Override
	public ArrayList getInfoWearerInventoryForPDA(long matSupplID, Date dateRoute, Language pdaPlantLanguage) throws ServerArchipelException {
		return getInfoWearerInventoryForPDA(matSupplID, dateRoute);
	}

	/**
	 * Exact match on customer, product, size and finishing method; combined with ACTIVE_AT and its
	 * two dates.
	 */
	private static final String PSFM = " where W.CUSTOMER_ID = ? and WI.PRODUCT_ID = ? and WI.SIZEDEFINITION_ID = ? and WI.FINISHINGMETHOD_ID = ?";

	@Override
	public ArrayList getInventoryForCustomerProductSizeFM(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date invoiceDate, boolean onlyInCirculation) throws ServerArchipelException {
		// Binding 1 keeps lines with items in circulation; 0 disables that filter.
		return queryInventories(PSFM + ACTIVE_AT + " and (? = 0 or WI.CIRCINVENTORY > 0)", customerID, productID, sizeDefinitionID, finishingMethodID,
				invoiceDate, invoiceDate, onlyInCirculation ? 1 : 0);
	}

	@Override
	public int getInventoryForCustomerProductSizeFM(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date invoiceDate, boolean inCirculation, boolean aboveFreeOfCharge, int addedQuantity) throws ServerArchipelException {
		// inCirculation: in-circulation quantity instead of maximum; aboveFreeOfCharge: only the quantity above the free-of-charge quantity
		String q = inCirculation ? "WI.CIRCINVENTORY" : "WI.MAXINVENTORY";
		// Example: circulation 5 and free of charge 2 give greatest(0, 5 - 2) = 3 for that line.
		// The database sums this over the matching active lines, and addedQuantity is added in
		// Java afterwards.
		if (aboveFreeOfCharge) {
			q = "greatest(0, " + q + " - WI.FREEOFCHARGEQTY)";
		}
		return (int) queryLong(0, "select sum(" + q + ")" + FROM_CUSTOMER + PSFM + ACTIVE_AT, customerID, productID, sizeDefinitionID,
				finishingMethodID, invoiceDate, invoiceDate) + addedQuantity;
	}

	@Override
	public long getInventoryQtyPerWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
		// Sums circulation over all lines of the employment, active or not; 0 when it has none.
		return queryLong(0, "select sum(CIRCINVENTORY) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = ?", wearerEmploymentID);
	}

	@Override
	public int getMaxInventory(long customerID, Date invoiceDate) throws ServerArchipelException {
		return (int) queryLong(0, "select sum(WI.MAXINVENTORY)" + FROM_CUSTOMER + " where W.CUSTOMER_ID = ?" + ACTIVE_AT, customerID, invoiceDate, invoiceDate);
	}

	@Override
	public ArrayList<CustomerProdSizeFM> getMaxInventoryPerPSFM(long customerID, Date invoiceDate) throws ServerArchipelException {
		return sumPerPSFM("MAXINVENTORY", customerID, invoiceDate);
	}

	/**
	 * Comma-separated PRIMARYID values of the line's unique items, sorted; pool selects POOLITEM
	 * (1 for the non-unique variant, 0 for the unique one). Example: items 7 and 12 give "7, 12";
	 * no items give an empty string.
	 */
	private String itemsForUpdateEmblem(long winvID, long flagMissingEmblemID, boolean connectYN, int pool) throws ServerArchipelException {
		StringBuilder sb = new StringBuilder();
		for (Object[] r : queryRows("select U.PRIMARYID from UNIQUEITEMNONPOOL UNP join UNIQUEITEM U on U.UNIQUEITEM_ID = UNP.UNIQUEITEM_ID"
				+ " where UNP.WEARERINVENTORY_ID = ? and U.POOLITEM = ? order by U.PRIMARYID", winvID, pool)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(r[0]);
		}
		return sb.toString();
	}

	@Override
	public String getNonUniqueItemForUpdateEmblem(long winvID, long flagMissingEmblemID, boolean connectYN) throws ServerArchipelException {
		return itemsForUpdateEmblem(winvID, flagMissingEmblemID, connectYN, 1);
	}

	@Override
	public int getNumberOfSubstitutesForWearerInventory(long nextWiID) throws ServerArchipelException {
		// Counts items on this line whose original line is a different one.
		return (int) queryLong(0, "select count(*) from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ? and ORIGINALWEARERINVENTORY_ID is not null"
				+ " and ORIGINALWEARERINVENTORY_ID <> WEARERINVENTORY_ID", nextWiID);
	}

	@Override
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice(long customerID, Date currentDate, int weeksWarnLossCharge) throws ServerArchipelException {
		// Delegates with flag and chargeLossBasedOnStay false and no activities.
		return getOldWearerInvOrWithReplacedItemsToInvoice(customerID, currentDate, weeksWarnLossCharge, false, null, false);
	}

	@Override
	public HashMap<WearerInventory, QuantityOrderedDTO> getOrderedQtyForWearerInventory(List<WearerInventory> inventories) throws ServerArchipelException {
		HashMap<WearerInventory, QuantityOrderedDTO> map = new HashMap<WearerInventory, QuantityOrderedDTO>();
		for (WearerInventory wi : inventories) {
			// The quantities are read again from the database rather than from the passed objects,
			// with the substitute count added; an ID without a row gets no map entry. Keys are the
			// passed objects.
			for (Object[] r : queryRows("select MAXINVENTORY, CIRCINVENTORY, MAXFREEOFCHARGE, FREEOFCHARGEQTY from WEARERINVENTORY where WEARERINVENTORY_ID = ?", wi.getID())) {
				QuantityOrderedDTO dto = new QuantityOrderedDTO();
				dto.setQuantityMax(((Number) r[0]).intValue());
				dto.setQuantityCirc(((Number) r[1]).intValue());
				dto.setQuantityMaxFree(((Number) r[2]).intValue());
				dto.setQuantityCircFree(((Number) r[3]).intValue());
				dto.setQuantitySubstitute(getNumberOfSubstitutesForWearerInventory(wi.getID()));
				map.put(wi, dto);
			}
		}
		return map;
	}

	/**
	 * min picks one business unit when several activities match; min over no rows is NULL, which
	 * queryLong maps to -1 and which triggers the fallback.
	 */
	@Override
	public long getProcessingBUForWI(long productID, long customerID) throws ServerArchipelException {
		// The processing business unit of the customer's activity of the product's group; the
		// customer's default business unit when the customer has no such activity.
		long processingBU = queryLong(-1, "select min(CA.PROCESSBUSINESSUNIT_ID) from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA where "
				+ "P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PG.ACTIVITY_ID = CA.ACTIVITY_ID and CA.CUSTOMER_ID = ? and P.PRODUCT_ID = ?", customerID, productID);
		// -1 also when the customer row or its default business unit is missing.
		return processingBU != -1 ? processingBU : queryLong(-1, "select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = ?", customerID);
	}

	@Override
	public long getReplacementWearerInventoryID(long wInventoryID, boolean flag) throws ServerArchipelException {
		// The lowest-ID other line that took over an item from this line; -1 when there is none.
		return queryLong(-1, "select min(WEARERINVENTORY_ID) from UNIQUEITEMNONPOOL where ORIGINALWEARERINVENTORY_ID = ? and WEARERINVENTORY_ID <> ?",
				wInventoryID, wInventoryID);
	}

	@Override
	public String getUniqueItemForUpdateEmblem(long winvID, long flagMissingEmblemID, boolean connectYN) throws ServerArchipelException {
		return itemsForUpdateEmblem(winvID, flagMissingEmblemID, connectYN, 0);
	}

	@Override
	public WearerInventoryModification getUniqueWearerInventoryModification(long wearerInventoryID, short sequenceNumber) throws ServerArchipelException {
		// -1 stands for no row (or NULL) and gives null.
		long id = queryLong(-1, "select ABSMODIFICATION_ID from WEARERINVENTORYMODIFICATION where WEARERINVENTORY_ID = ? and SEQUENCENUMBER = ?",
				wearerInventoryID, sequenceNumber);
		if (id < 0) {
			return null;
		}
		WearerInventoryModification m = new WearerInventoryModification(id);
		m.setSequenceNumber(sequenceNumber);
		return m;
	}

	@Override
	public ArrayList getWInvForInitialUpload(long weID) throws ServerArchipelException {
		// Only the employment's lines without an inactive date.
		return queryInventories(" where WI.WEAREREMPLOYMENT_ID = ? and WI.DATEINACTIVE is null", weID);
	}

	@Override
	public ArrayList getWearerInvToInvoice(long customerID, Date endDate, boolean flag, ArrayList<CustomerActivities> custActivities, boolean sampleInvoice) throws ServerArchipelException {
		// The end date also serves as the driving date, with forCompanyWMU and
		// chargeLossBasedOnStay false.
		return getWearerInvToInvoice(customerID, endDate, flag, endDate, false, custActivities, sampleInvoice, false);
	}

	@Override
	public ArrayList getWearerInvToInvoiceDepreciationLossInactivePLPC(List<WearerInventory> wearerInvInactivePLPC, Date endDate, long depreciationLossSchemeID, long productID) throws ServerArchipelException {
		// Filters in memory, without a query: lines of the given product that still have items in
		// circulation.
		ArrayList<WearerInventory> list = new ArrayList<WearerInventory>();
		for (WearerInventory wi : wearerInvInactivePLPC) {
			if (wi.getProduct() != null && wi.getProduct().getID() == productID && wi.getCircInventory() > 0) {
				list.add(wi);
			}
		}
		return list;
	}

	@Override
	public ArrayList<WearerInventory> getWearerInventoriesForPriceUpdate(long customerId, long wearerFunctionId, long productId, long fmId) throws ServerArchipelException {
		ArrayList<WearerInventory> list = queryInventories(" where W.CUSTOMER_ID = ? and (? <= 0 or WE.WEARERFUNCTION_ID = ?) and WI.PRODUCT_ID = ? and (? <= 0 or WI.FINISHINGMETHOD_ID = ?)"
				+ " and WI.DATEINACTIVE is null", customerId, wearerFunctionId, wearerFunctionId, productId, fmId, fmId);
		// the price update reports each inventory's wearer, so the employment carries its wearer
		for (WearerInventory wi : list) {
			// One query per line; a missing employment row gives a Wearer with ID -1.
			wi.getWearerEmployment().setWearer(new Wearer(queryLong(-1, "select WEARER_ID from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = ?",
					wi.getWearerEmployment().getID())));
		}
		return list;
	}

	@Override
	public WearerInventory getWearerInventory(long wearerEmploymentID, long newProdID, long newSizeID) throws ServerArchipelException {
		ArrayList<WearerInventory> l = queryInventories(" where WI.WEAREREMPLOYMENT_ID = ? and WI.PRODUCT_ID = ? and WI.SIZEDEFINITION_ID = ?"
				+ " order by WI.DATEINACTIVE desc nulls first", wearerEmploymentID, newProdID, newSizeID);
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public WearerInventory getWearerInventoryForGD(long number, Object personalNumber, String productCode, String sizeCode, long finishingMethodID, int useWearerIDField) throws ServerArchipelException {
		// useWearerIDField 1 matches the wearer number and any other value the customer employee
		// number. Only the column name enters the SQL text; personalNumber is bound as its string
		// form.
		String wearerKey = useWearerIDField == 1 ? "W.WEARERNUMBER" : "W.CUSTOMEREMPLOYEENUMBER";
		ArrayList<WearerInventory> l = queryInventories(" join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID join PRODUCT P on P.PRODUCT_ID = WI.PRODUCT_ID"
				+ " join SIZEDEFINITION S on S.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID where C.CUSTOMERNUMBER = ? and " + wearerKey + " = ?"
				+ " and P.CODE = ? and S.CODE = ? and WI.FINISHINGMETHOD_ID = ? and WI.DATEINACTIVE is null",
				number, personalNumber == null ? null : personalNumber.toString(), productCode, sizeCode, finishingMethodID);
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public long getWearerInventoryID(long newWEID, long destinationProductID, long destSizeID) throws ServerArchipelException {
		// max picks the highest matching line ID; -1 when no line matches.
		return queryLong(-1, "select max(WEARERINVENTORY_ID) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?",
				newWEID, destinationProductID, destSizeID);
	}

	/**
	 * Expects five columns: an ID, two strings and two numbers, with NULL numbers read as 0.
	 */
	private List<DTOCodeDouble> codeRows(String sql, Object... params) throws ServerArchipelException {
		List<DTOCodeDouble> list = new ArrayList<DTOCodeDouble>();
		for (Object[] r : queryRows(sql, params)) {
			list.add(new DTOCodeDouble(((Number) r[0]).longValue(), (String) r[1], (String) r[2], r[3] == null ? 0 : ((Number) r[3]).doubleValue(),
					r[4] == null ? 0 : ((Number) r[4]).doubleValue()));
		}
		return list;
	}

	@Override
	public List<DTOCodeDouble> getWearerInventoryProductsForProductSortGroup(long wearerEmploymentID, String text) throws ServerArchipelException {
		// A null text binds null twice, making "? is null" true and disabling the sort-group
		// filter; otherwise only products of sort groups with that code count. The product code
		// fills both string fields.
		return codeRows("select P.PRODUCT_ID, P.CODE, P.CODE, sum(WI.MAXINVENTORY), sum(WI.CIRCINVENTORY) from WEARERINVENTORY WI"
				+ " join PRODUCT P on P.PRODUCT_ID = WI.PRODUCT_ID where WI.WEAREREMPLOYMENT_ID = ? and (? is null or P.PRODUCTSORTGROUP_ID in"
				+ " (select PRODUCTSORTGROUP_ID from PRODUCTSORTGROUP where CODE = ?)) group by P.PRODUCT_ID, P.CODE order by P.CODE",
				wearerEmploymentID, text, text);
	}

	@Override
	public List<DTOCodeDouble> getWearerInventorySizesForProduct(long wearerEmploymentID, long productID) throws ServerArchipelException {
		// Per size of one product on the employment: summed maximum and circulation, with the size
		// code in both string fields.
		return codeRows("select S.SIZEDEFINITION_ID, S.CODE, S.CODE, sum(WI.MAXINVENTORY), sum(WI.CIRCINVENTORY) from WEARERINVENTORY WI"
				+ " join SIZEDEFINITION S on S.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID where WI.WEAREREMPLOYMENT_ID = ? and WI.PRODUCT_ID = ?"
				+ " group by S.SIZEDEFINITION_ID, S.CODE order by S.CODE", wearerEmploymentID, productID);
	}

	@Override
	public ArrayList<WearerInventory> getWearerInventoryToInvoiceDepreciationLoss(List<WearerInventory> oldWearerInventories, Date endDate, long depreciationLossSchemeID, ProductListPerCustomer plpc) throws ServerArchipelException {
		ArrayList<WearerInventory> list = new ArrayList<WearerInventory>();
		for (WearerInventory wi : oldWearerInventories) {
			// Filters in memory: without a product list line every passed line is kept, with one
			// only the lines of its product.
			if (plpc == null || (wi.getProduct() != null && plpc.getProduct() != null && wi.getProduct().getID() == plpc.getProduct().getID())) {
				list.add(wi);
			}
		}
		return list;
	}

	@Override
	public boolean hasInvoicableItemsInCirculation(long replWiID, Date invoiceDate) throws ServerArchipelException {
		// True when the line is active on the date and has more items in circulation than free of
		// charge. Example: 4 and 4 give false, 5 and 4 give true.
		return queryLong(0, "select count(*) from WEARERINVENTORY WI where WI.WEARERINVENTORY_ID = ? and WI.CIRCINVENTORY > WI.FREEOFCHARGEQTY"
				+ ACTIVE_AT, replWiID, invoiceDate, invoiceDate) > 0;
	}

	/**
	 * Counts standard-inventory products without an active line; zero missing means complete, so a
	 * function without a standard inventory counts as complete.
	 */
	@Override
	public boolean isWearerInventoryWFComplete(long wearerEmpID, long wearerFunctionID) throws ServerArchipelException {
		// complete when every product of the standard inventory of the wearer function has an active inventory line
		return queryLong(0, "select count(*) from STANDARDINVENTORY SI where SI.WEARERFUNCTION_ID = ? and not exists (select 1 from WEARERINVENTORY WI"
				+ " where WI.WEAREREMPLOYMENT_ID = ? and WI.PRODUCT_ID = SI.PRODUCT_ID and WI.DATEINACTIVE is null)", wearerFunctionID, wearerEmpID) == 0;
	}

	@Override
	public long loadFmID(WearerInventory wearerInventory) throws ServerArchipelException {
		// -1 when the line does not exist or has no finishing method.
		return queryLong(-1, "select FINISHINGMETHOD_ID from WEARERINVENTORY where WEARERINVENTORY_ID = ?", wearerInventory.getID());
	}

	@Override
	public int loadLossChargedQty(long wInvID, boolean chargeLossBasedOnStay) throws ServerArchipelException {
		// 0 when the line does not exist or the quantity is NULL.
		return (int) queryLong(0, "select LOSSCHARGEDQTY from WEARERINVENTORY where WEARERINVENTORY_ID = ?", wInvID);
	}

	@Override
	public void loadProdSizeFmIDs(WearerInventory wi) throws ServerArchipelException {
		// Without a row the object stays unchanged.
		for (Object[] r : queryRows("select PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID from WEARERINVENTORY where WEARERINVENTORY_ID = ?", wi.getID())) {
			wi.setProduct(new Product(((Number) r[0]).longValue()));
			wi.setSizeDefinition(new SizeDefinition(((Number) r[1]).longValue()));
			wi.setFinishingMethod(new FinishingMethod(((Number) r[2]).longValue()));
		}
	}

	@Override
	public void loadRelatedInfoForInvoiceLine(WearerInventory currentWearerInventory, Language plantLanguage) throws ServerArchipelException {
		// A full load; a null line raises NoDataFoundException in load.
		load(currentWearerInventory);
	}

	@Override
	public boolean updateEmblem(long winvID, long emblemTemplateID) throws ServerArchipelException {
		// An ID of 0 or below clears the template to NULL; returns true when a row was updated.
		return update("update WEARERINVENTORY set EMBLEMTEMPLATE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?",
				emblemTemplateID > 0 ? Long.valueOf(emblemTemplateID) : null, getSysUserID(), now(), winvID) > 0;
	}

	@Override
	public void updateInventoriesForGDWearer(long wID, Date dateActive, Date dateInactive, Date dateActiveWearer, Date dateInactiveWearer) throws ServerArchipelException {
		// Only lines still carrying the wearer's previous dates, or no dates, get the new ones.
		// Example: a line starting on dateActiveWearer with no end is moved; a line with its own
		// start date is not.
		update("update WEARERINVENTORY set DATEACTIVE = ?, DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_ID in"
				+ " (select WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT where WEARER_ID = ?) and (DATEACTIVE is null or DATEACTIVE = ?)"
				+ " and (DATEINACTIVE is null or DATEINACTIVE = ?)", dateActive, dateInactive, getSysUserID(), now(), wID, dateActiveWearer, dateInactiveWearer);
	}

	@Override
	public void updateLossChargeDate(long invoicelineID, Date invoiceDate) throws ServerArchipelException {
		// Every line charged on that invoice line gets the invoice date as its loss-charge date.
		update("update WEARERINVENTORY set LOSSCHARGEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LOSSCHARGEINVOICELINE_ID = ?",
				invoiceDate, getSysUserID(), now(), invoicelineID);
	}

	@Override
	public void updateLossInvoiceLine(ArrayList processedLossWearerInventories) throws ServerArchipelException {
		for (Object o : processedLossWearerInventories) {
			WearerInventory wi = (WearerInventory) o;
			// One update per line; elements must be WearerInventory, otherwise the cast throws
			// ClassCastException. A line without a loss-charge invoice line is stored with NULL.
			update("update WEARERINVENTORY set LOSSCHARGEINVOICELINE_ID = ?, LOSSCHARGEDQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?",
					refOrNull(wi.getLossChargeInvoiceLine()), wi.getLossChargedQty(), getSysUserID(), now(), wi.getID());
		}
	}

	@Override
	public void updateQtytoBeReturned(Long wearerInventoryID, boolean decreasedMax, double billedQty) throws ServerArchipelException {
		// decreasedMax: the quantity is for the decreased maximum, otherwise for replacements
		String column = decreasedMax ? "QTYTOBERETURNEDDECREASEMAX" : "QTYTOBERETURNEDREPLACEMENT";
		// The billed quantity is truncated to int before subtracting, and the counter never drops
		// below 0. Example: counter 3 and billed 2.7 subtract 2, leaving 1; billed 5 leaves 0.
		update("update WEARERINVENTORY set " + column + " = greatest(0, " + column + " - ?), SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?",
				(int) billedQty, getSysUserID(), now(), wearerInventoryID);
	}

	@Override
	public void updateWearerInventoriesDateInactive(ArrayList<Long> inventories, Date date) throws ServerArchipelException {
		if (inventories == null || inventories.isEmpty()) {
			return;
		}
		// Example: three IDs give "in (?, ?, ?)", with date, user and time bound first.
		update("update WEARERINVENTORY set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID in (" + inList(inventories) + ")",
				concat(new Object[] { date, getSysUserID(), now() }, idsOf(inventories)));
	}

	@Override
	public void updateWearerInventoriesDateInactiveInSettlement(ArrayList wiLinesForRagInBatchOrMakeCOG) throws ServerArchipelException {
		if (wiLinesForRagInBatchOrMakeCOG == null || wiLinesForRagInBatchOrMakeCOG.isEmpty()) {
			return;
		}
		// Circulation is also set to 0, and the inactive date is built from the application
		// server's current time.
		update("update WEARERINVENTORY set DATEINACTIVE = ?, CIRCINVENTORY = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID in ("
				+ inList(wiLinesForRagInBatchOrMakeCOG) + ")", concat(new Object[] { new Date(System.currentTimeMillis()), getSysUserID(), now() },
						idsOf(wiLinesForRagInBatchOrMakeCOG)));
	}

	@Override
	public void updateWearerInventoriesEndDate(long wearerID, Date dateInactive) throws ServerArchipelException {
		// Ends every line of every employment of the wearer that is open or ends after the date;
		// lines already ended on or before it keep their date.
		update("update WEARERINVENTORY set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_ID in"
				+ " (select WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT where WEARER_ID = ?) and (DATEINACTIVE is null or DATEINACTIVE > ?)",
				dateInactive, getSysUserID(), now(), wearerID, dateInactive);
	}

	@Override
	public void updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(long customerID) throws ServerArchipelException {
		// For every line of the customer's wearers, the circulation quantity is copied to
		// ISSUEDQUIT and open lines get the database's current date as their end; existing end
		// dates are kept.
		update("update WEARERINVENTORY set ISSUEDQUIT = CIRCINVENTORY, DATEINACTIVE = coalesce(DATEINACTIVE, CURRENT_DATE), SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where WEAREREMPLOYMENT_ID in (select WE.WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT WE join WEARER W on W.WEARER_ID = WE.WEARER_ID"
				+ " where W.CUSTOMER_ID = ?)", getSysUserID(), now(), customerID);
	}

	@Override
	public void updateWearerInventoryForGD(long wiID, int dispenseCredit, Object value) throws ServerArchipelException {
		// A null value keeps the existing remark; otherwise its string form replaces it.
		update("update WEARERINVENTORY set DISPENSECREDIT = ?, REMARK = coalesce(?, REMARK), SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?",
				dispenseCredit, value == null ? null : value.toString(), getSysUserID(), now(), wiID);
	}

	/**
	 * The line is found through UNIQUEITEMNONPOOL, so the item ID is bound twice: first for the
	 * free-garment check, last for the where clause. An item without such a row updates nothing.
	 * Each counter is clamped at 0. Example: replacementFlag and autoDecreaseFlag lower the
	 * replacement counter, the decrease counter and the maximum by one each.
	 */
	@Override
	public void updateWearerInventoryForReturnToStock(long uniqueitemID, boolean replacementFlag, boolean decreaseFlag, boolean autoDecreaseFlag, boolean countAsReturned) throws ServerArchipelException {
		// The inventory line of the returned non-pool item has one item less in circulation (a free extra
		// garment also one free item less). replacementFlag: the item carried the replacement flag (one less to be
		// returned for replacement); decreaseFlag: the decrease flag, autoDecreaseFlag: the automatic decrease flag (one less
		// to be returned for the decreased maximum; the automatic one also lowers the maximum itself);
		// countAsReturned: the return is counted as returned quantity.
		update("update WEARERINVENTORY set CIRCINVENTORY = greatest(0, CIRCINVENTORY - 1),"
				+ " FREEOFCHARGEQTY = greatest(0, FREEOFCHARGEQTY - (select case when UNP.FREEEXTRAGARMENT = 'Y' then 1 else 0 end"
				+ " from UNIQUEITEMNONPOOL UNP where UNP.UNIQUEITEM_ID = ?)),"
				+ " QTYTOBERETURNEDREPLACEMENT = greatest(0, QTYTOBERETURNEDREPLACEMENT - ?),"
				+ " QTYTOBERETURNEDDECREASEMAX = greatest(0, QTYTOBERETURNEDDECREASEMAX - ?), MAXINVENTORY = greatest(0, MAXINVENTORY - ?),"
				+ " RETURNEDQTY = RETURNEDQTY + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where WEARERINVENTORY_ID = (select WEARERINVENTORY_ID from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ?)",
				uniqueitemID, replacementFlag ? 1 : 0, decreaseFlag || autoDecreaseFlag ? 1 : 0, autoDecreaseFlag ? 1 : 0, countAsReturned ? 1 : 0, getSysUserID(), now(), uniqueitemID);
	}

	/**
	 * Example: items 3, freeItems 1, replaced 2, returnDecreaseMax true, neither return counting
	 * flag set: circulation -3, free -1, returned unchanged, decrease counter -3, replacement
	 * counter -2, each floored at 0.
	 */
	@Override
	public void updateWearerInventoryForReturnToStockNonUnique(long wearerInventoryID, int freeItems, int items, int replaced, boolean incrementReturn, boolean returnDecreaseMax, boolean fromStockReturnAction2) throws ServerArchipelException {
		// items: all returned items, freeItems of them free of charge, replaced of them flagged for replacement;
		// incrementReturn: the items are counted as returned (credit after a loss charge); fromStockReturnAction2: the return
		// comes from the stock return action 2, which also counts the items as returned.
		update("update WEARERINVENTORY set CIRCINVENTORY = greatest(0, CIRCINVENTORY - ?), FREEOFCHARGEQTY = greatest(0, FREEOFCHARGEQTY - ?),"
				+ " RETURNEDQTY = RETURNEDQTY + ?, QTYTOBERETURNEDDECREASEMAX = greatest(0, QTYTOBERETURNEDDECREASEMAX - ?),"
				+ " QTYTOBERETURNEDREPLACEMENT = greatest(0, QTYTOBERETURNEDREPLACEMENT - ?), SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?",
				items, freeItems, incrementReturn || fromStockReturnAction2 ? items : 0, returnDecreaseMax ? items : 0, replaced, getSysUserID(), now(), wearerInventoryID);
	}

	/**
	 * Lines are found through the product lines of that invoice header's invoice lines; lines in
	 * any other status keep it.
	 */
	@Override
	public void updateWearerInventoryForSwingSuitInvoicing(long invoiceHeaderToCancelID) throws ServerArchipelException {
		// Swing suits charged (status 2) on the cancelled invoice are to be charged (status 1) again.
		update("update WEARERINVENTORY set SWINGSUITSTATUS = 1, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SWINGSUITSTATUS = 2 and WEARERINVENTORY_ID in"
				+ " (select ILP.WEARERINVENTORY_ID from INVOICELINEPRODUCT ILP join INVOICELINE IL on IL.INVOICELINE_ID = ILP.INVOICELINE_ID"
				+ " where IL.INVOICEHEADER_ID = ?)", getSysUserID(), now(), invoiceHeaderToCancelID);
	}

	@Override
	public void updateWearerInventoryModification(long wearerInventoryID, short sequenceNumber, long absModificationID) throws ServerArchipelException {
		// Changes only the modification reference of an existing sequence number; without a row
		// nothing changes.
		update("update WEARERINVENTORYMODIFICATION set ABSMODIFICATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ? and SEQUENCENUMBER = ?",
				absModificationID, getSysUserID(), now(), wearerInventoryID, sequenceNumber);
	}

	@Override
	public void updateWearerInventoryReturnedQty(long customerID, long productID, long sizeDefinitionID, long wearerEmploymentID, long finishingMethodID) throws ServerArchipelException {
		// Adds one returned item to the employment's matching lines, and only when the employment
		// belongs to one of that customer's wearers.
		update("update WEARERINVENTORY set RETURNEDQTY = RETURNEDQTY + 1, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_ID = ?"
				+ " and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and WEAREREMPLOYMENT_ID in (select WE.WEAREREMPLOYMENT_ID"
				+ " from WEAREREMPLOYMENT WE join WEARER W on W.WEARER_ID = WE.WEARER_ID where W.CUSTOMER_ID = ?)",
				getSysUserID(), now(), wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID, customerID);
	}

	@Override
	public ArrayList<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice(long customerID, Date currentDate, int weeksWarnLossCharge, ArrayList<CustomerActivities> custActivities) throws ServerArchipelException {
		return getOldWearerInvOrWithReplacedItemsToInvoice(customerID, currentDate, weeksWarnLossCharge, false, custActivities, false);
	}

	/**
	 * The warning period in milliseconds is weeks × 7 × 24 × 3600 × 1000, with 7L keeping the
	 * product in long arithmetic. Example: 2 weeks subtract 1,209,600,000 ms from the current
	 * date.
	 */
	@Override
	public ArrayList<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice(long customerID, Date currentDate, int weeksWarnLossCharge, boolean flag, ArrayList<CustomerActivities> custActivities, boolean chargeLossBasedOnStay) throws ServerArchipelException {
		// Lines ended before the warning period (items not returned) or with replaced items still to be charged.
		Date limit = new Date(currentDate.getTime() - weeksWarnLossCharge * 7L * 24 * 3600 * 1000);
		// Lines not yet loss-charged that either ended on or before the limit with items still in
		// circulation, or have replaced items still to be charged or returned.
		ArrayList<WearerInventory> list = queryInventories(" where W.CUSTOMER_ID = ? and WI.LOSSCHARGEINVOICELINE_ID is null and ((WI.DATEINACTIVE <= ?"
				+ " and WI.CIRCINVENTORY > 0) or WI.REPLSTILLTOBECHARGED = 'Y' or WI.QTYTOBERETURNEDREPLACEMENT > 0)", customerID, limit);
		for (WearerInventory wi : list) {
			// One extra query per line fills in the loss-charged quantity from the database.
			wi.setLossChargedQty(loadLossChargedQty(wi.getID(), chargeLossBasedOnStay));
		}
		return list;
	}

	@Override
	public ArrayList<WearerInventory> getWearerInvToInvoice(long customerID, Date invoiceDate, boolean flag, Date drivingDate, boolean forCompanyWMU, ArrayList<CustomerActivities> custActivities, boolean sampleInvoice, boolean chargeLossBasedOnStay) throws ServerArchipelException {
		// Lines started by the invoice date and not ended before the driving date, or the invoice
		// date when there is none; a line ending on that date still counts.
		return queryInventories(" where W.CUSTOMER_ID = ? and (WI.DATEACTIVE is null or WI.DATEACTIVE <= ?) and (WI.DATEINACTIVE is null or WI.DATEINACTIVE >= ?)"
				+ " order by WI.WEAREREMPLOYMENT_ID, WI.PRODUCT_ID, WI.SIZEDEFINITION_ID", customerID, invoiceDate, drivingDate == null ? invoiceDate : drivingDate);
	}

	@Override
	public ArrayList<WearerInventory> getWearerInvForLeaseWashToInvoice(long customerID, Date invoiceDate, boolean deliveredQtyPerInventory) throws ServerArchipelException {
		ArrayList<WearerInventory> list = queryInventories(" where W.CUSTOMER_ID = ?" + ACTIVE_AT, customerID, invoiceDate, invoiceDate);
		if (deliveredQtyPerInventory) {
			for (WearerInventory wi : list) {
				// One query per line; a line without deliveries gets 0.
				wi.setDeliveredQtyPerInventory((int) queryLong(0, "select sum(QUANTITY) from DELIVEREDQTYPERINVENTORY where WEARERINVENTORY_ID = ?", wi.getID()));
			}
		}
		return list;
	}

	@Override
	public HashMap<WearerInventory, Integer> getWearerInventoryForBudgetProtection(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date invoiceDate, int value, boolean inCirculation, boolean aboveFreeOfCharge) throws ServerArchipelException {
		HashMap<WearerInventory, Integer> map = new HashMap<WearerInventory, Integer>();
		for (WearerInventory wi : queryInventories(PSFM + ACTIVE_AT, customerID, productID, sizeDefinitionID, finishingMethodID, invoiceDate, invoiceDate)) {
			// Same per-line quantity as the summing overload, computed in Java. Example:
			// circulation 5 and free 7 give max(0, -2) = 0.
			int qty = inCirculation ? wi.getCircInventory() : wi.getMaxInventory();
			if (aboveFreeOfCharge) {
				qty = Math.max(0, qty - wi.getFreeOfChargerQty());
			}
			map.put(wi, Integer.valueOf(qty));
		}
		return map;
	}

	@Override
	public ArrayList<WearerInventoryCredit> loadAllOpenCredits(long wInvID) throws ServerArchipelException {
		ArrayList<WearerInventoryCredit> list = new ArrayList<WearerInventoryCredit>();
		for (Object[] r : queryRows("select WEARERINVENTORYCREDIT_ID, QUANTITY, AMOUNT, RETURNDATE from WEARERINVENTORYCREDIT"
				+ " where WEARERINVENTORY_ID = ? and INVOICEHEADER_ID is null order by WEARERINVENTORYCREDIT_ID", wInvID)) {
			WearerInventoryCredit c = new WearerInventoryCredit(((Number) r[0]).longValue());
			c.setQuantity(r[1] == null ? 0 : ((Number) r[1]).intValue());
			c.setAmount(r[2] == null ? 0 : ((Number) r[2]).doubleValue());
			// The value is cast to java.util.Date, which both Timestamp and java.sql.Date extend,
			// and converted to java.sql.Date.
			c.setReturnDate(r[3] == null ? null : new Date(((java.util.Date) r[3]).getTime()));
			list.add(c);
		}
		return list;
	}

	@Override
	public void updateOpenCredits(ArrayList processedWINVCredits, long invoiceHeaderID) throws ServerArchipelException {
		for (Object o : processedWINVCredits) {
			// One update per credit; elements may be credit objects or plain IDs, as idsOf turns a
			// PersistentObject into its ID.
			update("update WEARERINVENTORYCREDIT set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORYCREDIT_ID = ?",
					invoiceHeaderID, getSysUserID(), now(), idsOf(java.util.Collections.singletonList(o))[0]);
		}
	}

	/**
	 * Overlap test: a line of another employment of the same wearer that starts by the period's
	 * end and does not end before its start. Missing period dates fall back to the invoice date.
	 * Example: period days 10 to 20 and a line active from day 15 with no end overlap.
	 */
	@Override
	public boolean existsOtherWearerInvEmployment(long wearerEmploymentID, Date invoiceDate, Date tempStartDate, Date tempEndDate) throws ServerArchipelException {
		// another employment of the same wearer with an inventory line active in the temporary period
		return queryLong(0, "select count(*) from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
				+ " where WE.WEARER_ID = (select WEARER_ID from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = ?) and WE.WEAREREMPLOYMENT_ID <> ?"
				+ " and (WI.DATEACTIVE is null or WI.DATEACTIVE <= ?) and (WI.DATEINACTIVE is null or WI.DATEINACTIVE >= ?)",
				wearerEmploymentID, wearerEmploymentID, tempEndDate == null ? invoiceDate : tempEndDate, tempStartDate == null ? invoiceDate : tempStartDate) > 0;
	}

	@Override
	public void updateReplStillToBeCharged(List processedWearerInventories) throws ServerArchipelException {
		if (processedWearerInventories == null || processedWearerInventories.isEmpty()) {
			return;
		}
		// Setting the flag to 'N' removes these lines from the REPLSTILLTOBECHARGED = 'Y'
		// condition of getOldWearerInvOrWithReplacedItemsToInvoice.
		update("update WEARERINVENTORY set REPLSTILLTOBECHARGED = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID in ("
				+ inList(processedWearerInventories) + ")", concat(new Object[] { getSysUserID(), now() }, idsOf(processedWearerInventories)));
	}

	@Override
	public void updateSwingSuitSetCharged(List processedWearerInventories, short oldValue, short newValue) throws ServerArchipelException {
		if (processedWearerInventories == null || processedWearerInventories.isEmpty()) {
			return;
		}
		// Only lines still in oldValue move to newValue. Parameters: new status, user, time, old
		// status, then the IDs. Example: old 1 and new 2 leave lines in any other status
		// untouched.
		update("update WEARERINVENTORY set SWINGSUITSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SWINGSUITSTATUS = ? and WEARERINVENTORY_ID in ("
				+ inList(processedWearerInventories) + ")", concat(new Object[] { newValue, getSysUserID(), now(), oldValue }, idsOf(processedWearerInventories)));
	}
}
