/*
 * Persists issue history rows. One 34-column list drives the insert, the single-row load and every
 * query, and read maps the columns through a running position counter. Invoicing first selects
 * rows whose status is to invoice, and setLinesToInvoiced then updates them one row at a time. The
 * query methods pass fixed where clauses to select, while getCollection builds its where clause
 * from the selection criteria through the base class.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.dto.DTONumber2;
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
 * Issue history (table ISSUEHISTORY): one row per garment issued to a customer (from stock, on a
 * work order), the charge of the issue and the stock it came from. ISSUESTATUS 0 = to invoice,
 * 1 = invoiced (INVOICEHEADER_ID set), 2 = not charged. SPECIALSIZECHARGESTATUS likewise for the
 * special-size charge.
 */
@Repository
public class PDIssueHistory extends PersistenceDelegate<IssueHistory> implements IPDIssueHistory {

	/**
	 * Values of ISSUESTATUS and SPECIALSIZECHARGESTATUS; the not charged status 2 is never
	 * selected or written here.
	 */
	private static final int STATUS_TO_INVOICE = 0;
	private static final int STATUS_INVOICED = 1;

	/**
	 * The order of these 34 columns is binding: CREATE reuses the list as its insert column list,
	 * so create's bind order and read's position counter must follow it exactly.
	 */
	private static final String COLUMNS = " ih.issuehistory_id, ih.uniqueitem_id, ih.customer_link_id, ih.product_id, ih.sizedefinition_id, ih.weareremployment_id,"
			+ " ih.distributionpoint_id, ih.processbusinessunit_id, ih.forbusinessunit_id, ih.workorder_id, ih.reasoncode_id, ih.issuegrade_id, ih.originalgrade_id,"
			+ " ih.stockroom_id, ih.stockroomlocation_id, ih.originalstockdefperitem_id, ih.substituteproduct_id, ih.substitutesizedefinition_id, ih.assigndate,"
			+ " ih.incircdate, ih.quantity, ih.amount, ih.prepcharge, ih.issuestatus, ih.customerowned, ih.freeofcharge, ih.fromgeneralstock, ih.fromnonuniquestock,"
			+ " ih.specialsizechargestatus, ih.specialsizechargeprice, ih.workstationcode, ih.invoiceheader_id, ih.systemuser_id, ih.timestamp ";
	private static final String FROM = " from ISSUEHISTORY ih ";

	public PDIssueHistory() {
		TABLENAME = "ISSUEHISTORY";
		TABLENAME_ID = "ISSUEHISTORY_ID";
		// replace removes every "ih." prefix so the select list becomes plain insert column names;
		// getParams is passed 34, the number of columns in the list.
		CREATE = "insert into ISSUEHISTORY (" + COLUMNS.replace("ih.", "") + ") values (" + getParams(34) + ")";
		LOAD = "select" + COLUMNS + FROM + "where ih.issuehistory_id = ? ";
		// Only the values that can change after the issue are updated; the invoice header is
		// written by setLinesToInvoiced instead.
		STORE = "update ISSUEHISTORY set incircdate = ?, quantity = ?, amount = ?, prepcharge = ?, issuestatus = ?, specialsizechargestatus = ?,"
				+ " specialsizechargeprice = ?, systemuser_id = ?, timestamp = ? where issuehistory_id = ? ";
		REMOVE = "delete from ISSUEHISTORY where issuehistory_id = ? ";
	}

	/**
	 * Gives null for a missing object or one whose ID is zero or below, so the foreign key is
	 * stored as NULL rather than 0.
	 */
	private static Long idOf(PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	/**
	 * Flags are stored as "Y"/"N" text; read treats any value other than "Y" as false.
	 */
	private static String yn(boolean b) {
		return b ? "Y" : "N";
	}

	@Override
	public long create(PreparedStatement stmt, IssueHistory h, long sysUserID) throws Exception {
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_ISSUEHISTORY");
		// Values follow COLUMNS order. An issue without an assign date gets the current date;
		// fromNonUniqueStock stays null when unknown; invoiceheader_id is bound null because a new
		// issue is not invoiced yet.
		DbUtils.bind(stmt, id, idOf(h.getUniqueItem()), idOf(h.getCustomer()), idOf(h.getProduct()), idOf(h.getSizeDefinition()), idOf(h.getWearerEmployment()),
				idOf(h.getDistributionPoint()), idOf(h.getProcessBusinessUnit()), idOf(h.getForBusinessUnit()), idOf(h.getWorkOrder()), idOf(h.getReasonCode()),
				idOf(h.getIssueGrade()), idOf(h.getOriginalGrade()), idOf(h.getStockRoom()), idOf(h.getStockRoomLocation()), idOf(h.getOriginalStockDefPerItem()),
				idOf(h.getSubstituteProduct()), idOf(h.getSubstituteSizeDefinition()), h.getAssignDate() != null ? h.getAssignDate() : new Date(System.currentTimeMillis()),
				h.getInCircDate(), h.getQuantity(), h.getAmount(), h.getPrepCharge(), h.getIssueStatus(), yn(h.isCustomerOwned()), yn(h.isFreeOfCharge()),
				yn(h.isFromGeneralStock()), h.getFromNonUniqueStock() == null ? null : yn(h.getFromNonUniqueStock().booleanValue()), h.getSpecialSizeChargeStatus(),
				h.getSpecialSizeChargePrice(), h.getWorkstationCode(), null, sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		h.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, IssueHistory h, long sysUserID) throws Exception {
		DbUtils.bind(stmt, h.getInCircDate(), h.getQuantity(), h.getAmount(), h.getPrepCharge(), h.getIssueStatus(), h.getSpecialSizeChargeStatus(),
				h.getSpecialSizeChargePrice(), sysUserID, new Timestamp(System.currentTimeMillis()), h.getID());
		// No updated row means the ID does not exist; this is reported with NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, IssueHistory h) throws Exception {
		stmt.setLong(1, h.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, h);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, IssueHistory h) throws SQLException {
		// c starts at 2 because the ID in column 1 is already on the object, and each c++ moves to
		// the next column of COLUMNS. For example, the assign date is column 19, after the ID and
		// the seventeen references.
		int c = 2;
		// getLong returns 0 for SQL NULL, so the id > 0 tests map empty foreign keys to null
		// references.
		long id = rs.getLong(c++);
		h.setUniqueItem(id > 0 ? new UniqueItemPool(id) : null);
		id = rs.getLong(c++);
		h.setCustomer(id > 0 ? new Customer(id) : null);
		id = rs.getLong(c++);
		h.setProduct(id > 0 ? new Product(id) : null);
		id = rs.getLong(c++);
		h.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		id = rs.getLong(c++);
		h.setWearerEmployment(id > 0 ? new WearerEmployment(id) : null);
		id = rs.getLong(c++);
		h.setDistributionPoint(id > 0 ? new DistributionPoint(id) : null);
		id = rs.getLong(c++);
		h.setProcessBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(c++);
		h.setForBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(c++);
		h.setWorkOrder(id > 0 ? new WorkOrder(id) : null);
		id = rs.getLong(c++);
		h.setReasonCode(id > 0 ? new ReasonCode(id) : null);
		id = rs.getLong(c++);
		h.setIssueGrade(id > 0 ? new QualityGrade(id) : null);
		id = rs.getLong(c++);
		h.setOriginalGrade(id > 0 ? new QualityGrade(id) : null);
		id = rs.getLong(c++);
		h.setStockRoom(id > 0 ? new StockRoom(id) : null);
		id = rs.getLong(c++);
		h.setStockRoomLocation(id > 0 ? new StockRoomLocation(id) : null);
		id = rs.getLong(c++);
		h.setOriginalStockDefPerItem(id > 0 ? new StockDefinitionPerItem(id) : null);
		id = rs.getLong(c++);
		h.setSubstituteProduct(id > 0 ? new Product(id) : null);
		id = rs.getLong(c++);
		h.setSubstituteSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		h.setAssignDate(rs.getDate(c++));
		h.setInCircDate(rs.getDate(c++));
		h.setQuantity(rs.getInt(c++));
		h.setAmount(rs.getDouble(c++));
		h.setPrepCharge(rs.getDouble(c++));
		h.setIssueStatus(rs.getInt(c++));
		h.setCustomerOwned("Y".equals(rs.getString(c++)));
		h.setFreeOfCharge("Y".equals(rs.getString(c++)));
		h.setFromGeneralStock("Y".equals(rs.getString(c++)));
		String nonUnique = rs.getString(c++);
		// A NULL column stays null here, while the three flags above become false.
		h.setFromNonUniqueStock(nonUnique == null ? null : Boolean.valueOf("Y".equals(nonUnique)));
		h.setSpecialSizeChargeStatus(rs.getByte(c++));
		h.setSpecialSizeChargePrice(rs.getDouble(c++));
		h.setWorkstationCode(rs.getString(c++));
		// Steps over invoiceheader_id so that the last two reads still land on systemuser_id and
		// timestamp.
		c++;
		h.setSystemUserID(rs.getLong(c++));
		h.setTimestamp(rs.getTimestamp(c++));
	}

	private ArrayList<IssueHistory> select(String where, Object... values) throws ServerArchipelException {
		ArrayList<IssueHistory> list = new ArrayList<IssueHistory>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + FROM + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				IssueHistory h = new IssueHistory(rs.getLong(1));
				read(rs, h);
				list.add(h);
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
		// getSQLWhere turns the criteria into SQL; with no criteria, or empty ones, every row is
		// returned through select.
		String where = getSQLWhere(sc);
		if (where == null || where.trim().length() == 0) {
			return select("order by ih.assigndate, ih.issuehistory_id");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			// The placeholders come from the criteria, so they are bound with doBindVariables
			// rather than by position from an array.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + FROM + "where " + where + " order by ih.assigndate, ih.issuehistory_id");
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				IssueHistory h = new IssueHistory(rs.getLong(1));
				read(rs, h);
				list.add(h);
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

	@Override
	public ArrayList getCollectionPerf(SelectionCriteria sc) throws ServerArchipelException {
		// getCollectionPerf and getCollectionMinimalInfo both return the same full rows as
		// getCollection.
		return getCollection(sc);
	}

	@Override
	public ArrayList<IssueHistory> getCollectionMinimalInfo(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** The column of a selection field: the wearer employment of the issues (WEAREREMPLOYMENT_ID). */
	@Override
	public String getDBColumnByProperty(String property) {
		// The property name is matched without regard to case; all other properties are resolved
		// by the base class.
		if (property.equalsIgnoreCase("WEAREREMPLOYMENT_ID")) {
			return "ih.weareremployment_id";
		}
		return super.getDBColumnByProperty(property);
	}

	/**
	 * Runs an update through the helper and passes any SQLException to the handler.
	 */
	private void exec(String sql, Object... values) throws ServerArchipelException {
		try {
			UniqueItemPDHelper.exec(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/** The in-circulation date of the item's issues that have none yet. */
	@Override
	public void updateInCirculationDate(long pUniqueItemId, Date pNewInCirculationDate) throws ServerArchipelException {
		// Only rows whose incircdate is still null are updated, so a date that is already set is
		// kept when this is called again.
		exec("update ISSUEHISTORY set incircdate = ?, systemuser_id = ?, timestamp = ? where uniqueitem_id = ? and incircdate is null", pNewInCirculationDate,
				getSysUserID(), new Timestamp(System.currentTimeMillis()), pUniqueItemId);
	}

	/** The issues to invoice of the customer, processed in the business unit (all without one), assigned from the start to the end date. */
	@Override
	public ArrayList getLinesToInvoice(BusinessUnit bu, Customer customer, Date startDate, Date endDate) throws ServerArchipelException {
		Long buID = idOf(bu);
		// Each optional filter is written as "? is null or …" and bound twice. For example, a null
		// unit, a null start date and an end date E give every issue to invoice of the customer
		// assigned up to E. customer must not be null, because its getID is called.
		return select("where ih.issuestatus = ? and ih.customer_link_id = ? and (? is null or ih.processbusinessunit_id = ?) and (? is null or ih.assigndate >= ?)"
				+ " and (? is null or ih.assigndate <= ?) order by ih.assigndate, ih.issuehistory_id", STATUS_TO_INVOICE, customer.getID(), buID, buID, startDate,
				startDate, endDate, endDate);
	}

	@Override
	public ArrayList getLinesToInvoice(BusinessUnit bu, Customer customer, Date invoiceDate) throws ServerArchipelException {
		// With no start date, every issue to invoice up to the invoice date is returned.
		return getLinesToInvoice(bu, customer, null, invoiceDate);
	}

	/**
	 * As above; the IDs of the issued items are added to pUniqueItems. Without product garment data
	 * only the issues of items of products that are no garments (no wearer) are taken.
	 */
	@Override
	public ArrayList getLinesToInvoice(BusinessUnit bu, Customer customer, Date startDate, Date endDate, ArrayList pUniqueItems, boolean withoutProductGarmentData)
			throws ServerArchipelException {
		ArrayList<IssueHistory> lines = getLinesToInvoice(bu, customer, startDate, endDate);
		ArrayList result = new ArrayList();
		for (IssueHistory h : lines) {
			// The filter is applied in Java after the query: rows with a wearer employment are
			// dropped, and their items are not added to pUniqueItems.
			if (withoutProductGarmentData && h.getWearerEmployment() != null) {
				continue;
			}
			result.add(h);
			// Item IDs are appended to the caller's list, with no check for duplicates, and only
			// for issues that have an item.
			if (pUniqueItems != null && h.getUniqueItem() != null) {
				pUniqueItems.add(Long.valueOf(h.getUniqueItem().getID()));
			}
		}
		return result;
	}

	/**
	 * The issues invoiced on the invoice; the lines of their special-size charge alone (withoutProductGarmentData, as
	 * the special-size lines of a route-control invoice are passed) take the invoiced status of that charge.
	 */
	@Override
	public void setLinesToInvoiced(ArrayList pLines, InvoiceHeader pInvoiceHeader, boolean withoutProductGarmentData) throws ServerArchipelException {
		// Each line gets its own update. With the flag set, only the special-size charge status
		// changes and the issue status and invoice header stay as they were; without it,
		// pInvoiceHeader must not be null.
		for (Long id : UniqueItemPDHelper.ids(pLines)) {
			if (withoutProductGarmentData) {
				exec("update ISSUEHISTORY set specialsizechargestatus = ?, systemuser_id = ?, timestamp = ? where issuehistory_id = ?", STATUS_INVOICED,
						getSysUserID(), new Timestamp(System.currentTimeMillis()), id);
			} else {
				exec("update ISSUEHISTORY set issuestatus = ?, invoiceheader_id = ?, systemuser_id = ?, timestamp = ? where issuehistory_id = ?", STATUS_INVOICED,
						pInvoiceHeader.getID(), getSysUserID(), new Timestamp(System.currentTimeMillis()), id);
			}
		}
	}

	/** The latest assign date of an issue from the stock definition and grade of the reservation; null without one. */
	@Override
	public Date getMaxAssignDate(StockReservationPerGrade reservation) throws ServerArchipelException {
		try {
			// A missing stock definition or grade is bound as -1 instead of an ID, so the query
			// compares against that value.
			ArrayList<Object[]> rows = UniqueItemPDHelper.rows("select max(ih.assigndate) from ISSUEHISTORY ih where ih.originalstockdefperitem_id = ? and ih.originalgrade_id = ?",
					reservation.getStockDefinitionPerItem() == null ? -1L : reservation.getStockDefinitionPerItem().getID(),
					reservation.getQualityGrade() == null ? -1L : reservation.getQualityGrade().getID());
			// max returns one row with NULL when nothing matches, which gives null here; any other
			// value is converted to java.sql.Date through its milliseconds.
			return rows.isEmpty() || rows.get(0)[0] == null ? null : new Date(((java.util.Date) rows.get(0)[0]).getTime());
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// After the handler returns, the method returns null.
			return null;
		}
	}

	/** The issues of the work orders on the lines of the shipment list. */
	@Override
	public ArrayList<IssueHistory> getAllForCloseShipment(long shipmentId) throws ServerArchipelException {
		// Only issues of items are taken, and only for work orders that have a line on the
		// shipment list.
		return select("where ih.uniqueitem_id is not null and ih.workorder_id in (select wol.workorder_id from SHIPMENTLISTLINE sll join WORKORDERLINE wol"
				+ " on wol.workorderline_id = sll.workorderline_id where sll.shipmentlist_id = ?) order by ih.issuehistory_id", shipmentId);
	}

	/** The issues to invoice of the customer with a special-size charge. */
	@Override
	public ArrayList getLinesToInvoiceForSpecialSize(BusinessUnit bu, Customer customer, Date invoiceDate) throws ServerArchipelException {
		Long buID = idOf(bu);
		// Only issues with a nonzero special-size price and a special-size status of to invoice
		// are taken, with no start date filter.
		return select("where ih.specialsizechargestatus = ? and ih.specialsizechargeprice <> 0 and ih.customer_link_id = ? and (? is null or ih.processbusinessunit_id = ?)"
				+ " and (? is null or ih.assigndate <= ?) order by ih.assigndate", STATUS_TO_INVOICE, customer.getID(), buID, buID, invoiceDate, invoiceDate);
	}

	/** The invoiced issues of the customer in the plant's business units (export of issues). */
	@Override
	public ArrayList getLinesStralforsExport_IssueHistory(long clientId, long plantId, Language language) throws ServerArchipelException {
		// Invoiced issues only, restricted to business units whose plant_id matches plantId.
		return select("where ih.issuestatus = ? and ih.customer_link_id = ? and ih.processbusinessunit_id in (select bu.businessunit_id from BUSINESSUNIT bu where bu.plant_id = ?)"
				+ " order by ih.assigndate", STATUS_INVOICED, clientId, plantId);
	}

	@Override
	public ArrayList<IssueHistory> getItemsOnShipmentList(ArrayList<DTONumber> workOrderIds) throws ServerArchipelException {
		ArrayList<IssueHistory> result = new ArrayList<IssueHistory>();
		// A null list gives an empty result; each work order runs its own query, and results are
		// concatenated without removing duplicates.
		if (workOrderIds != null) {
			for (DTONumber wo : workOrderIds) {
				result.addAll(getItemsForWOShipmentList(wo.getID()));
			}
		}
		return result;
	}

	/** The issued items of the work order not yet on a shipment list line. */
	@Override
	public ArrayList<IssueHistory> getItemsForWOShipmentList(long workOrderId) throws ServerArchipelException {
		// The not exists test is tied to the work order, not to the single issue: once any line of
		// the work order is on a shipment list, the work order returns no rows at all.
		return select("where ih.workorder_id = ? and ih.uniqueitem_id is not null and not exists (select 1 from SHIPMENTLISTLINE sll join WORKORDERLINE wol"
				+ " on wol.workorderline_id = sll.workorderline_id where wol.workorder_id = ih.workorder_id) order by ih.issuehistory_id", workOrderId);
	}

	@Override
	public ArrayList<IssueHistory> getIssuedItemsForWorkOrder(long workOrderId) throws ServerArchipelException {
		return select("where ih.workorder_id = ? order by ih.issuehistory_id", workOrderId);
	}

	/**
	 * The quantity issued on the work order as substitute (new product for the old one): ID = the
	 * work order, number = the quantity, number2 = the new product.
	 */
	@Override
	public DTONumber2 getIssuedSubstituteItemsForWorkOrder(long workOrderId, long oldProductId, long newProductId) throws ServerArchipelException {
		long qty = 0;
		try {
			// nvl turns the empty sum into 0 when no issue matches; a handled exception also
			// leaves qty at 0.
			qty = UniqueItemPDHelper.firstLong("select nvl(sum(ih.quantity), 0) from ISSUEHISTORY ih where ih.workorder_id = ? and ih.product_id = ? and ih.substituteproduct_id = ?",
					0, workOrderId, oldProductId, newProductId);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		// The result carries the work order as ID, the quantity as number and the new product as
		// number2; the fourth argument is null.
		return new DTONumber2(workOrderId, qty, newProductId, null);
	}
}
