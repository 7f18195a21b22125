/*
 * Reads and writes the UNIQUEITEMFIXEDINFO row of a unique item. The row is keyed by the unique
 * item's own ID, not by a sequence. The inherited persistence delegate runs the LOAD, CREATE,
 * STORE and REMOVE statements set in the constructor and calls back into create, store and
 * loadInfo. The static storeWithItem, read and loadForItem let code elsewhere in the package save
 * or load the row together with its item. Other methods run single-purpose updates, or fill the
 * purchase order line, price, supplier and date of an info object from the first row of an ordered
 * query. Every statement runs on the connection of the current Transaction.
 */
package obvatia.dal.scan;

import static obvatia.dal.scan.UniqueItemPDHelper.exec;
import static obvatia.dal.scan.UniqueItemPDHelper.firstLong;
import static obvatia.dal.scan.UniqueItemPDHelper.rows;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for UNIQUEITEMFIXEDINFO: the data of a unique item that stays with it
 * over its issues (purchase, first and last issue, quality grade, stock room location, reason
 * code, end of the full rent, loss charge). The row has the ID of its unique item.
 */
@Repository
public class PDUniqueItemFixedInfo extends PersistenceDelegate<UniqueItemFixedInfo> implements IPDUniqueItemFixedInfo {

	/** Purchase order lines of a product and size, a grade (not above 0: any) and a stock room (not above 0: any), with their received date. */
	private static final String PURCHASE_LINES = "select pol.purchaseorderline_id, pol.purchaseprice, poh.supplier_id, nvl(pol.lastreceivedate, ?) from purchaseorderline pol"
			+ " join purchaseorderheader poh on poh.purchaseorderheader_id = pol.purchaseorderheader_id where pol.product_link_id = ?"
			+ " and pol.sizedefinition_link_id = ? and (? <= 0 or pol.requestedgrade_id = ?) and (? <= 0 or poh.stockroom_id = ?)";
	/**
	 * Appended after any extra condition, so the line received first comes first, with ties broken
	 * by line ID. purchaseInfo uses only that first row.
	 */
	private static final String PURCHASE_ORDER = " order by pol.lastreceivedate, pol.purchaseorderline_id";

	/**
	 * Shared by LOAD, loadForItem and getCollection. read depends on exactly this column order, so
	 * a column added here must also be read at the same position there. The constant is
	 * package-visible and read takes a start index, so a query that selects these columns after
	 * others can still read them.
	 */
	static final String FIELDS = "uifi.uniqueitem_id, uifi.currency_id, uifi.enddatefullrent, uifi.firstissuedate, uifi.histreplacementpricefirstuse,"
			+ " uifi.histreplacementpricelastuse, uifi.issuedbyworkorder_id, uifi.lastissuedate, uifi.numberofissues, uifi.purchasedate, uifi.purchaseorderline_id,"
			+ " uifi.purchaseprice, uifi.qualitygrade_id, uifi.reasoncode_id, uifi.stockroomlocation_id, uifi.supplier_id, uifi.daysincircprevissue,"
			+ " uifi.daysinstockprevious, uifi.lastonstockdate, uifi.losschargedate, uifi.losschargeinvoiceline_id, uifi.remark, uifi.wearerinventorycredit_id,"
			+ " uifi.temporaryid, uifi.systemuser_id, uifi.timestamp";

	/**
	 * The 25 set parameters follow the order that bind writes them in, and the unique item ID is
	 * bound last at the index bind returns. CREATE lists the same columns in the same order with
	 * uniqueitem_id last, so one bind serves both statements.
	 */
	private static final String UPDATE = "update UNIQUEITEMFIXEDINFO set currency_id = ?, enddatefullrent = ?, firstissuedate = ?, histreplacementpricefirstuse = ?,"
			+ " histreplacementpricelastuse = ?, issuedbyworkorder_id = ?, lastissuedate = ?, numberofissues = ?, purchasedate = ?, purchaseorderline_id = ?,"
			+ " purchaseprice = ?, qualitygrade_id = ?, reasoncode_id = ?, stockroomlocation_id = ?, supplier_id = ?, daysincircprevissue = ?,"
			+ " daysinstockprevious = ?, lastonstockdate = ?, losschargedate = ?, losschargeinvoiceline_id = ?, remark = ?, wearerinventorycredit_id = ?,"
			+ " temporaryid = ?, systemuser_id = ?, timestamp = ? where uniqueitem_id = ?";

	public PDUniqueItemFixedInfo() {
		super();
		// The ID column is the unique item's, because the row has no ID of its own.
		TABLENAME = "UNIQUEITEMFIXEDINFO";
		TABLENAME_ID = "UNIQUEITEM_ID";
		LOAD = "select " + FIELDS + " from UNIQUEITEMFIXEDINFO uifi where uifi.uniqueitem_id = ?";
		CREATE = "insert into UNIQUEITEMFIXEDINFO (currency_id, enddatefullrent, firstissuedate, histreplacementpricefirstuse, histreplacementpricelastuse,"
				+ " issuedbyworkorder_id, lastissuedate, numberofissues, purchasedate, purchaseorderline_id, purchaseprice, qualitygrade_id, reasoncode_id,"
				+ " stockroomlocation_id, supplier_id, daysincircprevissue, daysinstockprevious, lastonstockdate, losschargedate, losschargeinvoiceline_id, remark,"
				+ " wearerinventorycredit_id, temporaryid, systemuser_id, timestamp, uniqueitem_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// The same text that storeWithItem prepares directly.
		STORE = UPDATE;
		REMOVE = "delete from UNIQUEITEMFIXEDINFO where uniqueitem_id = ?";
	}

	/**
	 * The fixed info has the ID of its unique item, which is set before it is created.
	 */
	@Override
	public long create(PreparedStatement stmt, UniqueItemFixedInfo info, long sysUserID) throws Exception {
		// bind fills parameters 1 to 25 and returns 26, which is the uniqueitem_id position in
		// CREATE. The info's ID must already be the unique item's, because no sequence is read
		// here.
		int idx = bind(stmt, info, sysUserID);
		stmt.setLong(idx, info.getID());
		stmt.executeUpdate();
		return info.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemFixedInfo info, long sysUserID) throws Exception {
		int idx = bind(stmt, info, sysUserID);
		stmt.setLong(idx, info.getID());
		// Zero rows updated means the item has no fixed info. This is raised as an SQLException
		// with the NO_DATA_FOUND code, and no row is created.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Stores the fixed info of an item stored with it: updated, or created when the item has no
	 * row yet.
	 */
	static void storeWithItem(UniqueItemFixedInfo info, long uniqueItemID, long sysUserID) throws SQLException {
		if (info == null) {
			return;
		}
		// Setting the ID first makes the object match the row it is written to.
		info.setID(uniqueItemID);
		PreparedStatement stmt = Transaction.getConnection().prepareStatement(UPDATE);
		try {
			int idx = bind(stmt, info, sysUserID);
			stmt.setLong(idx, uniqueItemID);
			// A positive count means the row existed. The statement is closed in finally on both
			// paths, before any insert.
			if (stmt.executeUpdate() > 0) {
				return;
			}
		} finally {
			DbUtils.close(stmt);
		}
		// With no row yet, a minimal row holding only the item, user and timestamp is inserted.
		// The method then calls itself, so the update path writes every other column; that second
		// update finds the row and returns.
		exec("insert into UNIQUEITEMFIXEDINFO (uniqueitem_id, systemuser_id, timestamp) values (?, ?, ?)", uniqueItemID, sysUserID, new Timestamp(System.currentTimeMillis()));
		storeWithItem(info, uniqueItemID, sysUserID);
	}

	/**
	 * Binds the 25 data columns in UPDATE/CREATE order and returns the next free index, 26, where
	 * callers bind the unique item ID. Linked objects go through UniqueItemPDHelper.setID, and the
	 * temporary flag is written as Y or N.
	 */
	private static int bind(PreparedStatement stmt, UniqueItemFixedInfo info, long sysUserID) throws SQLException {
		int idx = 1;
		UniqueItemPDHelper.setID(stmt, idx++, info.getCurrency());
		stmt.setDate(idx++, info.getEndDateFullRent());
		stmt.setDate(idx++, info.getFirstIssueDate());
		stmt.setDouble(idx++, info.getHistReplacementPriceFirstUse());
		stmt.setDouble(idx++, info.getHistReplacementPriceLastUse());
		UniqueItemPDHelper.setID(stmt, idx++, info.getIssuedByWorkOrder());
		stmt.setDate(idx++, info.getLastIssueDate());
		stmt.setInt(idx++, info.getNumberOfIssues());
		stmt.setDate(idx++, info.getPurchaseDate());
		UniqueItemPDHelper.setID(stmt, idx++, info.getPurchaseOrderLine());
		stmt.setDouble(idx++, info.getPurchasePrice());
		UniqueItemPDHelper.setID(stmt, idx++, info.getQualityGrade());
		UniqueItemPDHelper.setID(stmt, idx++, info.getReasonCode());
		UniqueItemPDHelper.setID(stmt, idx++, info.getStockRoomLocation());
		UniqueItemPDHelper.setID(stmt, idx++, info.getSupplier());
		stmt.setInt(idx++, info.getDaysInCircPrevIssue());
		stmt.setInt(idx++, info.getDaysInStockPrevious());
		stmt.setDate(idx++, info.getLastOnStockDate());
		stmt.setDate(idx++, info.getLossChargeDate());
		UniqueItemPDHelper.setID(stmt, idx++, info.getLossChargeInvoiceLine());
		stmt.setString(idx++, info.getRemark());
		// A credit ID of 0 or below is stored as NULL. read turns a NULL back into 0, since
		// getLong returns 0 for NULL.
		if (info.getWearerInventoryCreditID() > 0) {
			stmt.setLong(idx++, info.getWearerInventoryCreditID());
		} else {
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		}
		stmt.setString(idx++, info.isTemporaryID() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The timestamp written is the time of writing, not the one held by the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemFixedInfo info) throws Exception {
		// The statement is the prepared LOAD, and its only parameter is the item ID.
		stmt.setLong(1, info.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row throws NO_DATA_FOUND here, whereas loadForItem returns null.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, info, 1);
		} finally {
			// Only the result set is closed here, because the statement is the caller's.
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads the columns of FIELDS from idx on into the fixed info.
	 */
	static void read(ResultSet rs, UniqueItemFixedInfo info, int idx) throws SQLException {
		// idx points at uniqueitem_id. Each read moves one column further through the 26 columns
		// of FIELDS.
		info.setID(rs.getLong(idx++));
		// getLong returns 0 for NULL, so wasNull decides whether a linked object is created. Plain
		// numbers keep the JDBC default, so a NULL price reads as 0.0 and a NULL count as 0.
		long id = rs.getLong(idx++);
		info.setCurrency(rs.wasNull() ? null : new Currency(id));
		info.setEndDateFullRent(rs.getDate(idx++));
		info.setFirstIssueDate(rs.getDate(idx++));
		info.setHistReplacementPriceFirstUse(rs.getDouble(idx++));
		info.setHistReplacementPriceLastUse(rs.getDouble(idx++));
		id = rs.getLong(idx++);
		info.setIssuedByWorkOrder(rs.wasNull() ? null : new WorkOrder(id));
		info.setLastIssueDate(rs.getDate(idx++));
		info.setNumberOfIssues(rs.getInt(idx++));
		info.setPurchaseDate(rs.getDate(idx++));
		id = rs.getLong(idx++);
		info.setPurchaseOrderLine(rs.wasNull() ? null : new PurchaseOrderLine(id));
		info.setPurchasePrice(rs.getDouble(idx++));
		id = rs.getLong(idx++);
		info.setQualityGrade(rs.wasNull() ? null : new QualityGrade(id));
		id = rs.getLong(idx++);
		info.setReasonCode(rs.wasNull() ? null : new ReasonCode(id));
		id = rs.getLong(idx++);
		info.setStockRoomLocation(rs.wasNull() ? null : new StockRoomLocation(id));
		id = rs.getLong(idx++);
		info.setSupplier(rs.wasNull() ? null : new Supplier(id));
		info.setDaysInCircPrevIssue(rs.getInt(idx++));
		info.setDaysInStockPrevious(rs.getInt(idx++));
		info.setLastOnStockDate(rs.getDate(idx++));
		info.setLossChargeDate(rs.getDate(idx++));
		id = rs.getLong(idx++);
		info.setLossChargeInvoiceLine(rs.wasNull() ? null : new InvoiceLineProduct(id));
		info.setRemark(rs.getString(idx++));
		// A NULL credit reads as 0, which bind writes back as NULL.
		info.setWearerInventoryCreditID(rs.getLong(idx++));
		// Any value other than Y, NULL included, reads as false.
		info.setTemporaryID("Y".equals(rs.getString(idx++)));
		info.setSystemUserID(rs.getLong(idx++));
		info.setTimestamp(rs.getTimestamp(idx++));
	}

	/**
	 * The fixed info of the unique item, null when the item has none.
	 */
	static UniqueItemFixedInfo loadForItem(long uniqueItemID) throws SQLException {
		// Uses the same query as LOAD, prepared on each call. Both the result set and the
		// statement are closed here.
		PreparedStatement stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from UNIQUEITEMFIXEDINFO uifi where uifi.uniqueitem_id = ?");
		ResultSet rs = null;
		try {
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			UniqueItemFixedInfo info = new UniqueItemFixedInfo();
			read(rs, info, 1);
			return info;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList<UniqueItemFixedInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<UniqueItemFixedInfo> al = new ArrayList<UniqueItemFixedInfo>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// "where 0=0" lets the criteria condition be appended with "and" whether or not one
			// exists.
			String sql = "select " + FIELDS + " from UNIQUEITEMFIXEDINFO uifi where 0=0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql = sql + " and " + sqlWhere;
			}
			stmt = Transaction.getConnection().prepareStatement(sql + " order by uifi.uniqueitem_id");
			// Variables are bound only when getSQLWhere produced a condition, so the placeholder
			// count matches.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemFixedInfo info = new UniqueItemFixedInfo();
				read(rs, info, 1);
				al.add(info);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, the rows read before the failure are still
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these three properties map to columns. Any other name throws
		// IllegalArgumentException.
		if (property.equals("stockRoomLocation")) {
			return "uifi.STOCKROOMLOCATION_ID";
		} else if (property.equals("qualityGrade")) {
			return "uifi.QUALITYGRADE_ID";
		} else if (property.equals("lossChargeDate")) {
			return "uifi.LOSSCHARGEDATE";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public void updateLastIssueDate(long uniqueItemID, Date lastIssueDate) throws ServerArchipelException {
		// nvl keeps an existing first issue date. For example, with no first date and an issue on
		// day 10, both dates become day 10. A later issue on day 25 moves only the last issue
		// date, and the first stays day 10.
		update("update UNIQUEITEMFIXEDINFO set lastissuedate = ?, firstissuedate = nvl(firstissuedate, ?), timestamp = ? where uniqueitem_id = ?",
				lastIssueDate, lastIssueDate, now(), uniqueItemID);
	}

	@Override
	public void updateLossChargeDate(long uniqueItemID, Date lossChargeDate) throws ServerArchipelException {
		update("update UNIQUEITEMFIXEDINFO set losschargedate = ?, timestamp = ? where uniqueitem_id = ?", lossChargeDate, now(), uniqueItemID);
	}

	@Override
	public void updateStockRoomLocation(long uniqueItemID, long stockRoomLocationID) throws ServerArchipelException {
		// An ID of 0 or below clears the location to NULL instead of storing 0.
		update("update UNIQUEITEMFIXEDINFO set stockroomlocation_id = ?, timestamp = ? where uniqueitem_id = ?",
				stockRoomLocationID > 0 ? Long.valueOf(stockRoomLocationID) : null, now(), uniqueItemID);
	}

	/**
	 * The unique item (pool or non-pool) the loss is charged for, with its general data.
	 */
	@Override
	public PersistentObject getUniqueItemForLossCharge(long uniqueItemID) throws ServerArchipelException {
		try {
			// max over the item's row always yields one row, NULL when the item is missing, and
			// nvl turns that into -1, which returns null. A poolitem of 0 marks a non-pool item;
			// any other value marks a pool item.
			long poolItem = firstLong("select nvl(max(ui.poolitem), -1) from uniqueitem ui where ui.uniqueitem_id = ?", -1, uniqueItemID);
			if (poolItem < 0) {
				return null;
			}
			if (poolItem == 0) {
				UniqueItemNonPool ui = new UniqueItemNonPool(uniqueItemID);
				// The item's own delegate loads its general data. The fixed info is attached
				// afterwards and stays null when the item has no row.
				getPersistenceDelegateByPO(UniqueItemNonPool.class).loadInfo(ui);
				ui.setUniqueItemFixedInfo(loadForItem(uniqueItemID));
				return ui;
			}
			UniqueItemPool ui = new UniqueItemPool(uniqueItemID);
			getPersistenceDelegateByPO(UniqueItemPool.class).loadInfo(ui);
			ui.setUniqueItemFixedInfo(loadForItem(uniqueItemID));
			return ui;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	@Override
	public void updateRewashEmployeeID(long uniqueItemID, long rewashEmployeeID) throws ServerArchipelException {
		update("update UNIQUEITEMFIXEDINFO set rewashemployee_id = ?, timestamp = ? where uniqueitem_id = ?", rewashEmployeeID, now(), uniqueItemID);
	}

	/**
	 * The loss of the items of the wearer inventory lines is charged (invoiceCreation) or the
	 * charge is taken back.
	 */
	@Override
	public void updateLossInvoiceLine(ArrayList lines, boolean invoiceCreation) throws ServerArchipelException {
		// Charging stamps today's date. Taking back passes null, and active false clears the date
		// in any case.
		updateLossInvoiceLine(lines, invoiceCreation ? new Date(System.currentTimeMillis()) : null, invoiceCreation);
	}

	@Override
	public void updateLossInvoiceLine(ArrayList lines, Date invoiceDate, boolean active) throws ServerArchipelException {
		updateLossInvoiceLine(lines, invoiceDate, active, false);
	}

	/**
	 * Sets the loss charge date of the items of the wearer inventory lines (items in the
	 * warehouse too when warehouse is set); active false clears it.
	 */
	@Override
	public void updateLossInvoiceLine(ArrayList lines, Date invoiceDate, boolean active, boolean warehouse) throws ServerArchipelException {
		// Runs one update per wearer inventory ID and touches only that inventory's non-pool
		// items. With warehouse false, "? = 'Y'" fails, so only items whose relatedcustomer_id is
		// NULL change.
		for (Long wiID : UniqueItemPDHelper.ids(lines)) {
			update("update UNIQUEITEMFIXEDINFO set losschargedate = ?, timestamp = ? where uniqueitem_id in (select uinp.uniqueitem_id from uniqueitemnonpool uinp"
					+ " join uniqueitem ui on ui.uniqueitem_id = uinp.uniqueitem_id where uinp.wearerinventory_id = ? and (? = 'Y' or ui.relatedcustomer_id is null))",
					active ? invoiceDate : null, now(), wiID, warehouse ? "Y" : "N");
		}
	}

	@Override
	public void resetToZeroLossInvoiceLineFromSettlement(ArrayList lines) throws ServerArchipelException {
		for (Long wiID : UniqueItemPDHelper.ids(lines)) {
			// Clears both the date and the invoice line on every non-pool item of each inventory,
			// with no warehouse test.
			update("update UNIQUEITEMFIXEDINFO set losschargedate = null, losschargeinvoiceline_id = null, timestamp = ? where uniqueitem_id in"
					+ " (select uinp.uniqueitem_id from uniqueitemnonpool uinp where uinp.wearerinventory_id = ?)", now(), wiID);
		}
	}

	/**
	 * True when the item is out of service: its loss is charged.
	 */
	@Override
	public boolean checkOutOfService(long uniqueITemID) throws ServerArchipelException {
		// An item with no fixed info row counts as not out of service.
		return count("select count(*) from UNIQUEITEMFIXEDINFO where uniqueitem_id = ? and losschargedate is not null", uniqueITemID) > 0;
	}

	/**
	 * Purchase price, date and supplier of the oldest received purchase order line (first in,
	 * first out) of the product and size, of the grade (any when not above 0), ordered for a line
	 * of the work order, into the stock room (any when not above 0). The callers pass (stock room
	 * or -1, work order, product, size, grade, received date).
	 */
	@Override
	public void getFIFOPurchaseInfoViaWO(UniqueItemFixedInfo info, long stockRoomID, long workOrderID, long productID, long sizeDefinitionID,
			long qualityGradeID, Date receivedDate) throws ServerArchipelException {
		// Binding follows PURCHASE_LINES: the received date for nvl, then product and size, grade
		// twice, stock room twice, then the work order of the added condition. A grade or stock
		// room of 0 or below makes its "? <= 0" test true, which switches that filter off.
		purchaseInfo(info, PURCHASE_LINES + " and pol.workorderline_id in (select wol.workorderline_id from workorderline wol where wol.workorder_id = ?)"
				+ PURCHASE_ORDER, receivedDate, productID, sizeDefinitionID, qualityGradeID, qualityGradeID, stockRoomID, stockRoomID, workOrderID);
	}

	@Override
	public void getPurchaseInfoDirectViaWOL(UniqueItemFixedInfo info, long higherOWOL, Date receivedDate) throws ServerArchipelException {
		// the purchase order lines of the work order line, with the supplier of their header
		purchaseInfo(info, "select pol.purchaseorderline_id, pol.purchaseprice, poh.supplier_id, nvl(pol.lastreceivedate, ?) from purchaseorderline pol"
				+ " join purchaseorderheader poh on poh.purchaseorderheader_id = pol.purchaseorderheader_id where pol.workorderline_id = ?"
				+ " order by pol.purchaseorderline_id", receivedDate, higherOWOL);
	}

	/**
	 * As getFIFOPurchaseInfoViaWO, of any order: the callers pass (stock room, product, size, grade,
	 * received date).
	 */
	@Override
	public void getOldestFIFOPurchaseInfo(UniqueItemFixedInfo info, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID,
			Date receivedDate) throws ServerArchipelException {
		// Same binding as getFIFOPurchaseInfoViaWO, without the work order.
		purchaseInfo(info, PURCHASE_LINES + PURCHASE_ORDER, receivedDate, productID, sizeDefinitionID, qualityGradeID, qualityGradeID, stockRoomID, stockRoomID);
	}

	/**
	 * Purchase price of the product and size from its default supplier (that of the stock
	 * definition of the stock room, else that of the product), the price valid on the received
	 * date; the callers pass (stock room or -1, product, size, received date).
	 */
	@Override
	public void getDefaultSupplierPurchaseInfo(UniqueItemFixedInfo info, long stockRoomID, long productID, long sizeDefinitionID, Date receivedDate)
			throws ServerArchipelException {
		try {
			// max returns NULL when the stock room has no default supplier, and nvl then falls
			// back to the product's supplier. Prices with no start date, or one on or before the
			// received date, qualify, latest start first. For example, prices starting on day 10
			// and day 40 with a receipt on day 50 give the day-40 price.
			for (Object[] row : rows("select sp.supplier_id, spp.purchaseprice from productsizepersupproduct pssp join product p on p.product_id = pssp.product_id"
					+ " join supplierproduct sp on sp.supplierproduct_id = pssp.supplierproduct_id join supplierproductprice spp on spp.supplierproduct_id = sp.supplierproduct_id"
					+ " where pssp.product_id = ? and pssp.sizedefinition_id = ? and sp.supplier_id = nvl((select max(sdi.defaultsupplier_id) from stockdefinitionperitem sdi"
					+ " where sdi.stockroom_id = ? and sdi.product_id = pssp.product_id and sdi.sizedefinition_id = pssp.sizedefinition_id), p.supplier_id)"
					+ " and (spp.startdate is null or spp.startdate <= ?) order by spp.startdate desc nulls last", productID, sizeDefinitionID, stockRoomID, receivedDate)) {
				info.setSupplier(row[0] == null ? null : new Supplier(((Number) row[0]).longValue()));
				info.setPurchasePrice(row[1] == null ? 0 : ((Number) row[1]).doubleValue());
				info.setPurchaseDate(receivedDate);
				// Only the first row is used. With no row, the info keeps its previous supplier,
				// price and date.
				return;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Sets line, price, supplier and purchase date from the first row only, and leaves the info
	 * unchanged when nothing matches. A NULL price becomes 0. The fourth column is the line's
	 * received date, or the passed date when that is NULL, converted to java.sql.Date.
	 */
	private void purchaseInfo(UniqueItemFixedInfo info, String sql, Object... values) throws ServerArchipelException {
		try {
			for (Object[] row : rows(sql, values)) {
				info.setPurchaseOrderLine(new PurchaseOrderLine(((Number) row[0]).longValue()));
				info.setPurchasePrice(row[1] == null ? 0 : ((Number) row[1]).doubleValue());
				info.setSupplier(row[2] == null ? null : new Supplier(((Number) row[2]).longValue()));
				info.setPurchaseDate(row[3] == null ? null : new Date(((java.util.Date) row[3]).getTime()));
				return;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * A failed count is handled and reads as 0, which checkOutOfService takes as false.
	 */
	private long count(String sql, Object... values) throws ServerArchipelException {
		try {
			return firstLong(sql, 0, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}
	}

	/**
	 * Returns the affected row count, or 0 if handle returns after a failure.
	 */
	private int update(String sql, Object... values) throws ServerArchipelException {
		try {
			return exec(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}
	}
}
