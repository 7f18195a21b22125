/*
 * Maps purchase order lines to and from the PURCHASEORDERLINE table, giving the child base class
 * its insert, update and delete statements and adding the loads, lookups and quantity updates the
 * business layer calls. The shared COLUMNS list drives all three statement shapes, so bind writes
 * and fill reads the same 30 data columns in one order, with SYSTEMUSER_ID and TIMESTAMP after
 * them. Linked objects are kept only as ids: setId writes a missing or non-positive id as SQL
 * NULL, and fill turns NULL back into a null reference. The statements prepared here use the
 * connection of the current Transaction, and caught errors go to ExceptionHandlerServer.handle.
 * Two list loads then call withCodes, which reads product, size and modification codes for each
 * line.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.SqlRows;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOPurchaseOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the lines of a purchase order (table PURCHASEORDERLINE, child of
 * PURCHASEORDERHEADER). Product and size are stored as their link ids; the quality grade is the
 * requested grade; quantities ordered for direct issue are part of the quantity ordered.
 */
@Repository
public class PDPurchaseOrderLine extends PDPOChild<PurchaseOrderLine> implements IPDPurchaseOrderLine
{
	/** The data columns after PURCHASEORDERHEADER_ID, in the order of bind and fill. */
	private static final String COLUMNS = "PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REQUESTEDGRADE_ID, UNIQUEITEM, QUANTITYORDERED, QUANTITYCANCELLED, "
			+ "QUANTITYORDEREDDIRECTISSUE, CONFIRMEDDATE, QUANTITYCONFIRMED, PREWASHBYSUPPLIER, MODIFICATION1_ID, MODIFICATION2_ID, MODIFICATION3_ID, "
			+ "PURCHASEPRICE, QUANTITYRECEIVED, FINEXPDATE, FINEXPQTYORDERED, FINEXPQTYCANCELLED, TAXCODE, CONFIRMATIONUSER_ID, SUPPLIERPRODUCTCODE, "
			+ "TURNOVERGROUP_ID, SUPPLIERSIZECODE, QUANTITYORDEREDSTOCK, PACKING, REMARK, PURCHASEREQUEST_ID, LASTRECEIVEDATE, MARKETSEGMENT_ID, RECEIVED";

	/**
	 * Each column gets the POL alias so that getCollection can join PURCHASEORDERHEADER as POH
	 * without ambiguous names. Replacing ", " with ", POL." covers every column but the first,
	 * which the literal "POL." before the concatenation supplies. The column order (id, header id,
	 * data columns, user, timestamp) is the layout fill reads by position, and the trailing space
	 * lets callers append a where clause directly.
	 */
	private static final String SELECT = "select POL.PURCHASEORDERLINE_ID, POL.PURCHASEORDERHEADER_ID, POL." + COLUMNS.replace(", ", ", POL.")
			+ ", POL.SYSTEMUSER_ID, POL.TIMESTAMP from PURCHASEORDERLINE POL ";

	public PDPurchaseOrderLine()
	{
		// The insert lists the id, header id, 30 data columns, user and timestamp, 34 placeholders
		// in all. The update turns COLUMNS into "PRODUCT_LINK_ID = ?, ..., RECEIVED = ?" and adds
		// user, timestamp and the id, 33 placeholders. A column added to COLUMNS must also raise
		// the getParams count.
		super("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(34) + ")",
				"update PURCHASEORDERLINE set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERLINE_ID = ?",
				"delete from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ?");
		// LOAD and REMOVE_ALL are inherited fields. REMOVE_ALL deletes every line of one header in
		// a single statement, keyed by PURCHASEORDERHEADER_ID rather than the line id.
		LOAD = SELECT + "where POL.PURCHASEORDERLINE_ID = ?";
		REMOVE_ALL = "delete from PURCHASEORDERLINE where PURCHASEORDERHEADER_ID = ?";
		TABLENAME = "PURCHASEORDERLINE";
		TABLENAME_ID = "PURCHASEORDERLINE_ID";
	}

	/**
	 * Writes a linked object as its id. A null object or an id of 0 or less becomes SQL NULL,
	 * which fill reads back as a null reference, so this method never stores an unsaved linked
	 * object as id 0.
	 */
	private static void setId(PreparedStatement stmt, int index, PersistentObject po) throws SQLException
	{
		if (po == null || po.getID() <= 0)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, po.getID());
	}

	/**
	 * Same rule for a bare id, used for the parent id, the confirmation user and the purchase
	 * request. fill reads the last two back with getLong, so their NULL returns as 0, and 0
	 * round-trips to NULL and back to 0.
	 */
	private static void setId(PreparedStatement stmt, int index, long id) throws SQLException
	{
		if (id <= 0)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, id);
	}

	/** Binds the data columns from the given index on; returns the next index. */
	private int bind(PreparedStatement stmt, int index, PurchaseOrderLine pol, long sysUserID) throws SQLException
	{
		// The binding order must match COLUMNS exactly; a new column needs a step here, in fill
		// and in copy. Starting at 3 for the insert, the data columns take 3 to 32, the user 33
		// and the timestamp 34. Starting at 1 for the update, the returned index is 33, where
		// store binds the line id.
		setId(stmt, index++, pol.getProduct());
		setId(stmt, index++, pol.getSizeDefinition());
		setId(stmt, index++, pol.getQualityGrade());
		// Flags are stored as 'Y' or 'N' text. fill treats anything but "Y", including NULL, as
		// false.
		stmt.setString(index++, pol.isUniqueitem() ? "Y" : "N");
		stmt.setInt(index++, pol.getQuantityOrdered());
		stmt.setInt(index++, pol.getQuantityCancelled());
		stmt.setInt(index++, pol.getQuantityOrderedDirrectIssue());
		stmt.setDate(index++, pol.getConfirmedDate());
		stmt.setInt(index++, pol.getQuantityConfirmed());
		stmt.setInt(index++, pol.getPrewashBySupplier());
		setId(stmt, index++, pol.getModification1());
		setId(stmt, index++, pol.getModification2());
		setId(stmt, index++, pol.getModification3());
		stmt.setDouble(index++, pol.getPurchasePrice());
		stmt.setInt(index++, pol.getQuantityReceived());
		stmt.setTimestamp(index++, pol.getFinExpDate());
		stmt.setInt(index++, pol.getFinExpQtyOrdered());
		stmt.setInt(index++, pol.getFinExpQtyCancelled());
		stmt.setString(index++, pol.getTaxCode());
		setId(stmt, index++, pol.getConfirmationUser_id());
		stmt.setString(index++, pol.getSupplierProductCode());
		setId(stmt, index++, pol.getTurnoverGroup());
		stmt.setString(index++, pol.getSupplierSizeCode());
		stmt.setInt(index++, pol.getQuantityOrderedStock());
		stmt.setInt(index++, pol.getPacking());
		stmt.setString(index++, pol.getRemark());
		setId(stmt, index++, pol.getPurchaseRequestID());
		stmt.setDate(index++, pol.getLastReceiveDate());
		setId(stmt, index++, pol.getMarketSegment());
		stmt.setString(index++, pol.isReceived() ? "Y" : "N");
		// Every insert and update writes the caller's user id and the current time, not the
		// timestamp held by the line object.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	/** Reads a row of the SELECT layout into a line. */
	private void fill(ResultSet rs, PurchaseOrderLine pol) throws SQLException
	{
		// Positions follow SELECT: 1 line id, 2 header id, 3 to 32 the data columns in COLUMNS
		// order, 33 user, 34 timestamp. A linked id is read as a long, and wasNull decides between
		// null and a new object built from just that id.
		int i = 1;
		pol.setID(rs.getLong(i++));
		long id = rs.getLong(i++);
		pol.setPurchaseOrderHeader(rs.wasNull() ? null : new PurchaseOrderHeader(id));
		id = rs.getLong(i++);
		pol.setProduct(rs.wasNull() ? null : new Product(id));
		id = rs.getLong(i++);
		pol.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
		id = rs.getLong(i++);
		pol.setQualityGrade(rs.wasNull() ? null : new QualityGrade(id));
		pol.setUniqueitem("Y".equals(rs.getString(i++)));
		// getInt reads a NULL quantity as 0, while dates and strings keep NULL.
		pol.setQuantityOrdered(rs.getInt(i++));
		pol.setQuantityCancelled(rs.getInt(i++));
		pol.setQuantityOrderedDirrectIssue(rs.getInt(i++));
		pol.setConfirmedDate(rs.getDate(i++));
		pol.setQuantityConfirmed(rs.getInt(i++));
		pol.setPrewashBySupplier(rs.getInt(i++));
		id = rs.getLong(i++);
		pol.setModification1(rs.wasNull() ? null : new Modification(id));
		id = rs.getLong(i++);
		pol.setModification2(rs.wasNull() ? null : new Modification(id));
		id = rs.getLong(i++);
		pol.setModification3(rs.wasNull() ? null : new Modification(id));
		pol.setPurchasePrice(rs.getDouble(i++));
		pol.setQuantityReceived(rs.getInt(i++));
		pol.setFinExpDate(rs.getTimestamp(i++));
		pol.setFinExpQtyOrdered(rs.getInt(i++));
		pol.setFinExpQtyCancelled(rs.getInt(i++));
		pol.setTaxCode(rs.getString(i++));
		// The confirmation user and purchase request are plain longs on the line, so a NULL column
		// becomes 0 rather than a null reference.
		pol.setConfirmationUser_id(rs.getLong(i++));
		pol.setSupplierProductCode(rs.getString(i++));
		id = rs.getLong(i++);
		pol.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		pol.setSupplierSizeCode(rs.getString(i++));
		pol.setQuantityOrderedStock(rs.getInt(i++));
		pol.setPacking(rs.getInt(i++));
		pol.setRemark(rs.getString(i++));
		pol.setPurchaseRequestID(rs.getLong(i++));
		pol.setLastReceiveDate(rs.getDate(i++));
		id = rs.getLong(i++);
		pol.setMarketSegment(rs.wasNull() ? null : new MarketSegment(id));
		pol.setReceived("Y".equals(rs.getString(i++)));
		pol.setSystemUserID(rs.getLong(i++));
		pol.setTimestamp(rs.getTimestamp(i++));
	}

	/**
	 * Takes the next SEQ_PURCHASEORDERLINE value before the insert and binds it as the key. The
	 * header id is bound as NULL when it is 0 or less, and the data from index 3. The line gets
	 * its id only after execute returns, so a failed insert leaves the object's id as it was.
	 */
	@Override
	protected long create(PreparedStatement stmt, long parentID, PurchaseOrderLine pol, long sysUserID) throws Exception
	{
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_PURCHASEORDERLINE");
		stmt.setLong(1, id);
		setId(stmt, 2, parentID);
		bind(stmt, 3, pol, sysUserID);
		stmt.execute();
		pol.setID(id);
		return id;
	}

	/**
	 * bind fills 1 to 32 and returns 33, the where placeholder. An update that touches no row, for
	 * instance because the line was deleted meanwhile, is raised as an SQLException carrying
	 * NO_DATA_FOUND instead of passing silently. parentID is not used, and the update does not set
	 * PURCHASEORDERHEADER_ID, so store cannot move a line to another header.
	 */
	@Override
	protected void store(PreparedStatement stmt, long parentID, PurchaseOrderLine pol, long sysUserID) throws Exception
	{
		int index = bind(stmt, 1, pol, sysUserID);
		stmt.setLong(index, pol.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * A line without a header yields 0. When that value reaches create, setId binds it as NULL.
	 */
	@Override
	protected long getParentID(PersistentObject po)
	{
		PurchaseOrderHeader poh = ((PurchaseOrderLine) po).getPurchaseOrderHeader();
		return poh == null ? 0 : poh.getID();
	}

	/**
	 * Names the table and, when an object is given, its id, for example "PURCHASEORDERLINE 42".
	 */
	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return po == null ? "PURCHASEORDERLINE" : "PURCHASEORDERLINE " + po.getID();
	}

	/** Loads the line by its id (the child base class does not read single rows itself). */
	@Override
	public void loadInfo(PurchaseOrderLine pol) throws ServerArchipelException
	{
		// Runs the same query as LOAD through select, so fill reads the row and copy then moves it
		// into the caller's object, which keeps its own instance and id. When no row matches,
		// NO_DATA_FOUND goes to the handler rather than the method returning quietly.
		List<PurchaseOrderLine> lines = select(SELECT + "where POL.PURCHASEORDERLINE_ID = ?", pol.getID());
		if (lines.isEmpty())
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
		else
			copy(lines.get(0), pol);
	}

	@Override
	public void load(PurchaseOrderLine pol) throws ServerArchipelException
	{
		// load reads no more than loadInfo.
		loadInfo(pol);
	}

	/** Copies the values read for a line into the caller's object. */
	private static void copy(PurchaseOrderLine from, PurchaseOrderLine to)
	{
		// Copies every persisted field except the id, which the target already holds because
		// loadInfo queried by it.
		to.setPurchaseOrderHeader(from.getPurchaseOrderHeader());
		to.setProduct(from.getProduct());
		to.setSizeDefinition(from.getSizeDefinition());
		to.setQualityGrade(from.getQualityGrade());
		to.setUniqueitem(from.isUniqueitem());
		to.setQuantityOrdered(from.getQuantityOrdered());
		to.setQuantityCancelled(from.getQuantityCancelled());
		to.setQuantityOrderedDirrectIssue(from.getQuantityOrderedDirrectIssue());
		to.setConfirmedDate(from.getConfirmedDate());
		to.setQuantityConfirmed(from.getQuantityConfirmed());
		to.setPrewashBySupplier(from.getPrewashBySupplier());
		to.setModification1(from.getModification1());
		to.setModification2(from.getModification2());
		to.setModification3(from.getModification3());
		to.setPurchasePrice(from.getPurchasePrice());
		to.setQuantityReceived(from.getQuantityReceived());
		to.setFinExpDate(from.getFinExpDate());
		to.setFinExpQtyOrdered(from.getFinExpQtyOrdered());
		to.setFinExpQtyCancelled(from.getFinExpQtyCancelled());
		to.setTaxCode(from.getTaxCode());
		to.setConfirmationUser_id(from.getConfirmationUser_id());
		to.setSupplierProductCode(from.getSupplierProductCode());
		to.setTurnoverGroup(from.getTurnoverGroup());
		to.setSupplierSizeCode(from.getSupplierSizeCode());
		to.setQuantityOrderedStock(from.getQuantityOrderedStock());
		to.setPacking(from.getPacking());
		to.setRemark(from.getRemark());
		to.setPurchaseRequestID(from.getPurchaseRequestID());
		to.setLastReceiveDate(from.getLastReceiveDate());
		to.setMarketSegment(from.getMarketSegment());
		to.setReceived(from.isReceived());
		to.setSystemUserID(from.getSystemUserID());
		to.setTimestamp(from.getTimestamp());
	}

	@Override
	public ArrayList<PurchaseOrderLine> loadAll(long purchaseOrderHeaderID) throws ServerArchipelException
	{
		// Lines come back in ascending id order. Unlike getCollection, these lines get no codes
		// from withCodes.
		return select(SELECT + "where POL.PURCHASEORDERHEADER_ID = ? order by POL.PURCHASEORDERLINE_ID", purchaseOrderHeaderID);
	}

	@Override
	public ArrayList<PurchaseOrderLine> getPurchaseOrderLineForPOH(long purchaseOrderHeaderID) throws ServerArchipelException
	{
		// Same result as loadAll for the header.
		return loadAll(purchaseOrderHeaderID);
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Without the active filter, every matching line is returned, open or not.
		return getCollection(sc, false);
	}

	/**
	 * Lines matching the criteria (properties of the line and of its header: status, stock room,
	 * customer, supplier); active only keeps lines with a quantity still open.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc, boolean active) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PurchaseOrderLine> list = new ArrayList<PurchaseOrderLine>();
		try
		{
			// An empty or blank where clause from getSQLWhere counts as no criteria. In that case
			// no variables are bound, so placeholders and bound values stay in step.
			String where = sc == null ? null : getSQLWhere(sc);
			boolean hasWhere = where != null && where.trim().length() > 0;
			// The header join lets the POH columns from getDBColumnByProperty resolve (status,
			// stockRoom, customer, supplier, priority, purchaseOrderNumber). With active set, a
			// line with 10 ordered, 2 cancelled and 8 received has 0 open and is dropped, while 7
			// received leaves 1 open and keeps it.
			stmt = Transaction.getConnection().prepareStatement(SELECT + ", PURCHASEORDERHEADER POH where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID "
					+ (active ? " and POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED > 0 " : "")
					+ (hasWhere ? " and " + where : "") + " order by POL.PURCHASEORDERLINE_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PurchaseOrderLine pol = new PurchaseOrderLine();
				fill(rs, pol);
				list.add(pol);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Codes are read after the statement is closed, with one extra query per line, so a large
		// result costs that many more round trips.
		withCodes(list);
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Maps selection property names to qualified columns. The POL ones work in any query with
		// that alias; the POH ones work only where PURCHASEORDERHEADER is joined as POH. Both
		// qualityGrade and requestedgrade_id reach the requested grade column, and an unknown name
		// throws IllegalArgumentException.
		switch (property)
		{
			case "purchaseOrderHeader":
				return "POL.PURCHASEORDERHEADER_ID";
			case "product":
				return "POL.PRODUCT_LINK_ID";
			case "sizeDefinition":
				return "POL.SIZEDEFINITION_LINK_ID";
			case "qualityGrade":
			case "requestedgrade_id":
				return "POL.REQUESTEDGRADE_ID";
			case "uniqueitem":
				return "POL.UNIQUEITEM";
			case "purchaseorderline_id":
				return "POL.PURCHASEORDERLINE_ID";
			case "prewashbysupplier":
				return "POL.PREWASHBYSUPPLIER";
			case "modification1":
				return "POL.MODIFICATION1_ID";
			case "modification2":
				return "POL.MODIFICATION2_ID";
			case "modification3":
				return "POL.MODIFICATION3_ID";
			case "status":
				return "POH.STATUS_ID";
			case "stockRoom":
				return "POH.STOCKROOM_ID";
			case "customer":
				return "POH.CUSTOMER_LINK_ID";
			case "supplier":
				return "POH.SUPPLIER_ID";
			case "priority":
				return "POH.PRIORITY";
			case "purchaseOrderNumber":
				return "POH.PURCHASEORDERNUMBER";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Quantity still on order for stock (ordered minus cancelled minus received, without the
	 * direct-issue part) of the lines matching the criteria.
	 */
	@Override
	public long getSumOrderedNotDirect(SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Criteria are handled as in getCollection, with no ordering because the result is an
			// aggregate.
			String where = sc == null ? null : getSQLWhere(sc);
			boolean hasWhere = where != null && where.trim().length() > 0;
			// greatest applies to each line before the sum, so an over-received line cannot cut
			// into the others. For example, 10 ordered, 4 for direct issue, 1 cancelled and 7
			// received gives -2, counted as 0. nvl turns the NULL sum of no matching lines into 0.
			stmt = Transaction.getConnection().prepareStatement("select nvl(sum(greatest(0, POL.QUANTITYORDERED - POL.QUANTITYORDEREDDIRECTISSUE "
					+ "- POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED)), 0) from PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH "
					+ "where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID " + (hasWhere ? " and " + where : ""));
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// Once the handler returns, the method reports 0, the same value as no open quantity.
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The work order line ordered on the purchase order line, with its work order and customer. */
	@Override
	public WorkOrderLine getExportInformation(long purchaseOrderLineID) throws ServerArchipelException
	{
		// Several work order lines may point at the same purchase order line. Ordering by
		// WORKORDERLINE_ID and taking the first row picks the lowest id, and no match returns
		// null.
		List<Object[]> rows = rows("select WOL.WORKORDERLINE_ID, WO.WORKORDER_ID, WO.WORKORDERNUMBER, WO.CUSTOMER_LINK_ID, WOL.PRODUCT_LINK_ID, "
				+ "WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, WOL.QUANTITYORDERED from WORKORDERLINE WOL, WORKORDER WO "
				+ "where WO.WORKORDER_ID = WOL.WORKORDER_ID and WOL.PURCHASEORDERLINE_ID = ? order by WOL.WORKORDERLINE_ID", purchaseOrderLineID);
		if (rows.isEmpty())
			return null;
		Object[] r = rows.get(0);
		// num maps NULL to 0, so a missing work order number reads as 0. Product, size, finishing
		// method and customer stay null when their id column is NULL. The work order line is
		// linked back to a new line object holding only the given id.
		WorkOrderLine wol = new WorkOrderLine(num(r[0]));
		WorkOrder wo = new WorkOrder(num(r[1]));
		wo.setWorkOrderNumber(num(r[2]));
		wo.setCustomer(r[3] == null ? null : new Customer(num(r[3])));
		wol.setWorkOrder(wo);
		wol.setProduct(r[4] == null ? null : new Product(num(r[4])));
		wol.setSizeDefinition(r[5] == null ? null : new SizeDefinition(num(r[5])));
		wol.setFinishingMethod(r[6] == null ? null : new FinishingMethod(num(r[6])));
		wol.setQuantityOrdered((int) num(r[7]));
		wol.setPurchaseOrderLine(new PurchaseOrderLine(purchaseOrderLineID));
		return wol;
	}

	/** True while a line of the order still has a quantity that is neither received nor cancelled. */
	@Override
	public boolean existsLinesNotCompleted(long purchaseOrderHeaderId) throws ServerArchipelException
	{
		// The open quantity here is ordered minus cancelled minus received. The direct-issue part
		// is not taken out, unlike in getSumOrderedNotDirect.
		return number("select count(*) from PURCHASEORDERLINE where PURCHASEORDERHEADER_ID = ? "
				+ "and QUANTITYORDERED - QUANTITYCANCELLED - QUANTITYRECEIVED > 0", purchaseOrderHeaderId) > 0;
	}

	/**
	 * Takes back up to qty of the direct-issue quantity of the line (ordered and ordered for direct
	 * issue both go down); returns the quantity taken back.
	 */
	@Override
	public int updateQuantityOrderedDirectIssue(long purchaseOrderLineId, int qty) throws ServerArchipelException
	{
		// The amount is clamped twice: a negative qty becomes 0, and the result cannot exceed the
		// stored direct-issue quantity. With 3 on direct issue, qty 5 takes 3 and qty -2 takes
		// nothing; an unknown line reads as 0 and also takes nothing. Ordered and direct issue
		// drop by the same amount, so ordered minus direct issue, the stock part, stays unchanged.
		int taken = (int) Math.min(Math.max(qty, 0), number("select QUANTITYORDEREDDIRECTISSUE from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ?", purchaseOrderLineId));
		if (taken > 0)
			update("update PURCHASEORDERLINE set QUANTITYORDEREDDIRECTISSUE = QUANTITYORDEREDDIRECTISSUE - ?, QUANTITYORDERED = QUANTITYORDERED - ?, "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERLINE_ID = ?", taken, taken, getSysUserID(), now(), purchaseOrderLineId);
		return taken;
	}

	/**
	 * Cancels up to qty of the quantity still open on the line (ordered minus cancelled minus
	 * received); returns the quantity cancelled.
	 */
	@Override
	public int updateQuantityCancelledDeliverFromStock(long purchaseOrderLineId, int qty) throws ServerArchipelException
	{
		// greatest keeps an over-received line at 0 open. With 10 ordered, 2 cancelled and 5
		// received, 3 are open, so qty 4 cancels 3 and returns 3; a negative qty cancels nothing.
		int open = (int) number("select greatest(0, QUANTITYORDERED - QUANTITYCANCELLED - QUANTITYRECEIVED) from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ?",
				purchaseOrderLineId);
		int cancelled = Math.min(Math.max(qty, 0), open);
		if (cancelled > 0)
			update("update PURCHASEORDERLINE set QUANTITYCANCELLED = QUANTITYCANCELLED + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERLINE_ID = ?",
					cancelled, getSysUserID(), now(), purchaseOrderLineId);
		return cancelled;
	}

	/** Sets the cancelled quantity of the line. */
	@Override
	public void updateQuantityCancelled(long purchaseOrderLineId, int quantity) throws ServerArchipelException
	{
		// Overwrites the cancelled quantity with the value given. Unlike
		// updateQuantityCancelledDeliverFromStock, it neither adds nor clamps.
		update("update PURCHASEORDERLINE set QUANTITYCANCELLED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERLINE_ID = ?",
				quantity, getSysUserID(), now(), purchaseOrderLineId);
	}

	/**
	 * Adds quantity to a quantity column of the line (quantityReceived, quantityCancelled,
	 * quantityConfirmed, ...); the column name is the property name and must be a plain name.
	 */
	@Override
	public void updateQuantity(long purchaseOrderLineId, String column, int quantity) throws ServerArchipelException
	{
		// The column name is pasted into the SQL, so only a run of letters such as
		// "quantityReceived" is accepted. Names with digits, underscores or spaces are rejected
		// before any statement is built. Case does not matter, because the name is upper-cased
		// next.
		if (column == null || !column.matches("[A-Za-z]+"))
			throw new IllegalArgumentException("Wrong column : " + column);
		String col = column.toUpperCase();
		// nvl treats a NULL column as 0, and greatest floors the result at 0: 4 received plus -6
		// stores 0. Only a positive addition to QUANTITYRECEIVED also stamps LASTRECEIVEDATE with
		// the database's current date; a downward correction leaves that date alone.
		update("update PURCHASEORDERLINE set " + col + " = greatest(0, nvl(" + col + ", 0) + ?), "
				+ (col.equals("QUANTITYRECEIVED") && quantity > 0 ? "LASTRECEIVEDATE = CURRENT_DATE, " : "")
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERLINE_ID = ?", quantity, getSysUserID(), now(), purchaseOrderLineId);
	}

	/** Number of the purchase order the line belongs to (0 when unknown). */
	@Override
	public long getPurchaseOrderNumber(long purchaseOrderLineId) throws ServerArchipelException
	{
		// A missing line or header gives 0 through number.
		return number("select POH.PURCHASEORDERNUMBER from PURCHASEORDERHEADER POH, PURCHASEORDERLINE POL "
				+ "where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID and POL.PURCHASEORDERLINE_ID = ?", purchaseOrderLineId);
	}

	@Override
	public boolean isPOlineUnique(long poLineId) throws ServerArchipelException
	{
		// Counts only the given line, so the result is its UNIQUEITEM flag, and a missing line
		// reads as false.
		return number("select count(*) from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ? and UNIQUEITEM = 'Y'", poLineId) > 0;
	}

	/** True when a line of an order not yet received in full (status below 50) buys the supplier product (its supplier and code). */
	@Override
	public boolean existsActivePOLForSupplierProduct(long supplierProductId) throws ServerArchipelException
	{
		// The supplier product matches a line through the header's supplier and the line's
		// supplier product code, not through an id on the line. The status code is compared with
		// '50' as text.
		return number("select count(*) from PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH, SUPPLIERPRODUCT SP, STATUS S "
				+ "where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID and S.STATUS_ID = POH.STATUS_ID and S.CODE < '50' "
				+ "and SP.SUPPLIERPRODUCT_ID = ? and SP.SUPPLIER_ID = POH.SUPPLIER_ID and SP.SUPPLIERPRODUCTCODE = POL.SUPPLIERPRODUCTCODE", supplierProductId) > 0;
	}

	/** Quantity still open on the purchase order lines of priority orders (priority 1) for the stock reservation. */
	@Override
	public long getQtyOrderedWithPriorityForSRPG(long stockReservationPerGradeId) throws ServerArchipelException
	{
		// Lines match the reservation through the header's stock room and the product, size and
		// grade of the stock definition. greatest per line stops over-received lines from lowering
		// the total, and nvl gives 0 when none match.
		return number("select nvl(sum(greatest(0, POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED)), 0) "
				+ "from PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI "
				+ "where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID and POH.PRIORITY = 1 and SRG.STOCKRESERVATIONPERGRADE_ID = ? "
				+ "and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID and POH.STOCKROOM_ID = SDI.STOCKROOM_ID "
				+ "and POL.PRODUCT_LINK_ID = SDI.PRODUCT_ID and POL.SIZEDEFINITION_LINK_ID = SDI.SIZEDEFINITION_ID "
				+ "and POL.REQUESTEDGRADE_ID = SRG.QUALITYGRADE_ID", stockReservationPerGradeId);
	}

	/** Stores the tax code of each line of the list. */
	@Override
	public void updateTaxeCodes(ArrayList lines) throws ServerArchipelException
	{
		// A null list does nothing. Each line is written by its own statement that changes only
		// the tax code, user and time, and an element that is not a PurchaseOrderLine throws
		// ClassCastException.
		if (lines == null)
			return;
		for (Object o : lines)
		{
			PurchaseOrderLine pol = (PurchaseOrderLine) o;
			update("update PURCHASEORDERLINE set TAXCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERLINE_ID = ?",
					pol.getTaxCode(), getSysUserID(), now(), pol.getID());
		}
	}

	/** Marks the line as exported to the financial interface with its current quantities. */
	@Override
	public void updatePOLForPosExport(PurchaseOrderLine pol) throws ServerArchipelException
	{
		// The exported quantities are copied inside the database from the row's own columns, not
		// from the object, so values changed on the object but not yet stored are not used.
		// FINEXPDATE and TIMESTAMP each get a separate now() call.
		update("update PURCHASEORDERLINE set FINEXPDATE = ?, FINEXPQTYORDERED = QUANTITYORDERED, FINEXPQTYCANCELLED = QUANTITYCANCELLED, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERLINE_ID = ?", now(), getSysUserID(), now(), pol.getID());
	}

	/** Lines of the order for the export (export type 1: only lines with a quantity still open). */
	@Override
	public ArrayList<PurchaseOrderLine> getLinesForRedKapVFastExport(long purchaseOrderHeaderId, byte exportType) throws ServerArchipelException
	{
		// Type 1 keeps lines where ordered minus cancelled is above 0, without subtracting
		// received; any other type returns every line. All lines share one header object that
		// carries only the id and the order number, so a change made to it through one line shows
		// on all of them.
		ArrayList<PurchaseOrderLine> lines = select(SELECT + "where POL.PURCHASEORDERHEADER_ID = ? "
				+ (exportType == 1 ? "and POL.QUANTITYORDERED - POL.QUANTITYCANCELLED > 0 " : "") + "order by POL.PURCHASEORDERLINE_ID", purchaseOrderHeaderId);
		PurchaseOrderHeader poh = new PurchaseOrderHeader(purchaseOrderHeaderId);
		poh.setPurchaseOrderNumber(number("select PURCHASEORDERNUMBER from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ?", purchaseOrderHeaderId));
		for (PurchaseOrderLine pol : lines)
			pol.setPurchaseOrderHeader(poh);
		return lines;
	}

	/** Lines of the order still to be delivered, for the storage system export. */
	@Override
	public ArrayList getPurchaseOrderLinesForExportKardexShuttle(long purchaseOrderHeaderId) throws ServerArchipelException
	{
		// Unlike the type 1 export, the received quantity is subtracted here, so fully received
		// lines are left out. withCodes then adds their codes.
		ArrayList<PurchaseOrderLine> lines = select(SELECT + "where POL.PURCHASEORDERHEADER_ID = ? and POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED > 0 "
				+ "order by POL.PURCHASEORDERLINE_ID", purchaseOrderHeaderId);
		withCodes(lines);
		return lines;
	}

	/**
	 * Fills the codes the purchase order exports write: product code and description (session
	 * language), size code and the codes of the modifications.
	 */
	private void withCodes(ArrayList<PurchaseOrderLine> lines) throws ServerArchipelException
	{
		// The language is read once from the session and bound first, ahead of the line id. The
		// description sub-select therefore has to carry the statement's first placeholder.
		long languageID = getSession().getCurrentLanguage().getID();
		for (PurchaseOrderLine pol : lines)
		{
			// Left joins keep the row when the product, size or a modification is missing. The
			// loop then sets codes only on linked objects the line already holds, and a missing
			// line yields no row and stays untouched.
			for (Object[] r : SqlRows.rows("select P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", SD.CODE, M1.CODE, M2.CODE, M3.CODE "
					+ "from PURCHASEORDERLINE POL left join PRODUCT P on P.PRODUCT_ID = POL.PRODUCT_LINK_ID "
					+ "left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = POL.SIZEDEFINITION_LINK_ID left join MODIFICATION M1 on M1.MODIFICATION_ID = POL.MODIFICATION1_ID "
					+ "left join MODIFICATION M2 on M2.MODIFICATION_ID = POL.MODIFICATION2_ID left join MODIFICATION M3 on M3.MODIFICATION_ID = POL.MODIFICATION3_ID "
					+ "where POL.PURCHASEORDERLINE_ID = ?", languageID, pol.getID()))
			{
				if (pol.getProduct() != null)
				{
					pol.getProduct().setCode(SqlRows.toStr(r[0]));
					pol.getProduct().setAllDescriptions(getSession().getCurrentLanguage(), SqlRows.toStr(r[1]));
				}
				if (pol.getSizeDefinition() != null)
					pol.getSizeDefinition().setCode(SqlRows.toStr(r[2]));
				if (pol.getModification1() != null)
					pol.getModification1().setCode(SqlRows.toStr(r[3]));
				if (pol.getModification2() != null)
					pol.getModification2().setCode(SqlRows.toStr(r[4]));
				if (pol.getModification3() != null)
					pol.getModification3().setCode(SqlRows.toStr(r[5]));
			}
		}
	}

	/**
	 * External orders are those without a supplying stock room.
	 */
	@Override
	public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromPO(long wearerId, boolean active) throws ServerArchipelException
	{
		return checkInLines(wearerId, active, false);
	}

	/**
	 * Internal orders are those with a supplying stock room.
	 */
	@Override
	public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromInternalPO(long wearerId, boolean active) throws ServerArchipelException
	{
		return checkInLines(wearerId, active, true);
	}

	/**
	 * Purchase order lines ordered for work order lines of the wearer (external orders or internal
	 * ones, supplied by a stock room); active keeps the lines with a quantity not yet received.
	 */
	private List<DTOPurchaseOrderLine> checkInLines(long wearerId, boolean active, boolean internal) throws ServerArchipelException
	{
		// Lines reach the wearer through their work order lines, those lines' work orders and the
		// employment those work orders link to. distinct drops repeated rows, but because the
		// finishing method is selected, a line whose two work order lines carry different
		// finishing methods appears twice. The ordered column is already net of the cancelled
		// quantity.
		List<Object[]> rows = rows("select distinct POL.PURCHASEORDERLINE_ID, POH.PURCHASEORDERHEADER_ID, POH.PURCHASEORDERNUMBER, P.PRODUCT_ID, P.CODE, "
				+ "P.SHORTDESCRIPTION, POL.SIZEDEFINITION_LINK_ID, SD.CODE, WOL.FINISHINGMETHOD_ID, POL.QUANTITYORDERED - POL.QUANTITYCANCELLED, POL.QUANTITYRECEIVED "
				+ "from PURCHASEORDERLINE POL join PURCHASEORDERHEADER POH on POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID "
				+ "join WORKORDERLINE WOL on WOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID "
				+ "join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID "
				+ "left join PRODUCT P on P.PRODUCT_ID = POL.PRODUCT_LINK_ID left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = POL.SIZEDEFINITION_LINK_ID "
				+ "where WE.WEARER_ID = ? and " + (internal ? "POH.SUPPLYINGSTOCKROOM_ID is not null " : "POH.SUPPLYINGSTOCKROOM_ID is null ")
				+ (active ? "and POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED > 0 " : "")
				+ "order by POH.PURCHASEORDERNUMBER, POL.PURCHASEORDERLINE_ID", wearerId);
		List<DTOPurchaseOrderLine> list = new ArrayList<DTOPurchaseOrderLine>();
		for (Object[] r : rows)
		{
			DTOPurchaseOrderLine dto = new DTOPurchaseOrderLine();
			// num gives 0 for a NULL id while strings stay null, so a line without a product has
			// product id 0 and a null code.
			dto.setID(num(r[0]));
			dto.setPurchaseOrderID(num(r[1]));
			dto.setPurchaseOrderNumber(num(r[2]));
			dto.setProductID(num(r[3]));
			dto.setProductCode(r[4] == null ? null : r[4].toString());
			dto.setProductDescription(r[5] == null ? null : r[5].toString());
			dto.setSizeID(num(r[6]));
			dto.setSizeCode(r[7] == null ? null : r[7].toString());
			dto.setFinishingMethodID(num(r[8]));
			dto.setQuantityOrdered((int) num(r[9]));
			dto.setQuantityReceived((int) num(r[10]));
			list.add(dto);
		}
		return list;
	}

	/** Fills the modifications of the line (their ids as stored on it). */
	@Override
	public void loadModificationsForPOL(PurchaseOrderLine pol) throws ServerArchipelException
	{
		// When there is no row, the line stays as it was. A NULL slot becomes a null modification,
		// and only ids are set, not codes.
		List<Object[]> rows = rows("select MODIFICATION1_ID, MODIFICATION2_ID, MODIFICATION3_ID from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ?", pol.getID());
		if (rows.isEmpty())
			return;
		Object[] r = rows.get(0);
		pol.setModification1(r[0] == null ? null : new Modification(num(r[0])));
		pol.setModification2(r[1] == null ? null : new Modification(num(r[1])));
		pol.setModification3(r[2] == null ? null : new Modification(num(r[2])));
	}

	// ---- helpers ----

	private static long num(Object o)
	{
		// NULL becomes 0, and any other value must be a Number or a ClassCastException follows.
		return o == null ? 0 : ((Number) o).longValue();
	}

	private static Timestamp now()
	{
		// Supplies the audit TIMESTAMP value for the direct updates.
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Runs a query in the SELECT layout and fills one line per row. If the handler returns after
	 * an error, the lines read so far are returned.
	 */
	private ArrayList<PurchaseOrderLine> select(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PurchaseOrderLine> list = new ArrayList<PurchaseOrderLine>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PurchaseOrderLine pol = new PurchaseOrderLine();
				fill(rs, pol);
				list.add(pol);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}


	private long number(String sql, Object... params) throws ServerArchipelException
	{
		// Returns the first column of the first row, or 0 when there is no row or the value is
		// NULL, so callers cannot tell a missing row from a stored 0.
		List<Object[]> r = rows(sql, params);
		return r.isEmpty() ? 0 : num(r.get(0)[0]);
	}

	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			return stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
