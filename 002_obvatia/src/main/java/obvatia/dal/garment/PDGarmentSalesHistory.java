/*
 * Stores garment sales and marks them as invoiced. FIELDS sets the order of 28 columns, and
 * CREATE, STORE, SELECT, values() and read() all follow that order, so a column is added in all of
 * them at once. Rows with no invoice header count as still to invoice. The getLinesToInvoice
 * variants read those rows for one customer, and the setLinesToInvoiced variants later write the
 * invoice header ID and STATUS_INVOICED onto them. The private helpers select, exists and execute
 * run a query, an existence check or an update. Each passes failures to ExceptionHandlerServer and
 * closes its statement.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
 * Garment sales history (table GARMENTSALESHISTORY): one row per garment sold to a customer (from a
 * scan, a work order line or a sales order, i.e. a packing note line), with its price. A row is still
 * to invoice while INVOICEHEADER_ID is empty; STATUS 0 = to invoice, 1 = invoiced.
 */
@Repository
public class PDGarmentSalesHistory extends PersistenceDelegate<GarmentSalesHistory> implements IPDGarmentSalesHistory
{
	/**
	 * This is the status the three setLinesToInvoiced methods write together with the invoice
	 * header ID.
	 */
	private static final int STATUS_INVOICED = 1;

	/** The columns after the ID, in the order of CREATE, STORE and read. */
	private static final String FIELDS = "INVOICEBUSINESSUNIT_ID, UNIQUEITEM_ID, QUANTITY, SALESDATE, CUSTOMERRELATED, RESVALPERCENTAGE, STATUS, YEAR, WEEK, "
			+ "DAY, WORKORDERLINE_ID, PRODUCT_ID, WEAREREMPLOYMENT_ID, PROCESSBUSINESSUNIT_ID, SIZEDEFINITION_ID, SALESPRICE, DISCOUNTPERCENTAGE, AMOUNT, "
			+ "DISTRIBUTIONPOINT_ID, CUSTOMER_LINK_ID, DEPARTMENT_ID, QUALITYGRADE_ID, STOCKROOM_ID, CURRENCY_ID, REASONCODE_ID, PRIMARYID, SYSTEMUSER_ID, TIMESTAMP";
	/**
	 * The replace puts "G." before every column after the first, and the literal "G." covers the
	 * first. Column 1 is the ID and columns 2 to 29 follow FIELDS, which is why read starts at 2.
	 */
	private static final String SELECT = "select G.GARMENTSALESHISTORY_ID, G." + FIELDS.replace(", ", ", G.") + " from GARMENTSALESHISTORY G ";
	/**
	 * nvl makes a NULL header and a header of 0 both count as not invoiced. The spaces on both
	 * sides are needed because callers join it directly to "where" and "and".
	 */
	private static final String NOT_INVOICED = " nvl(G.INVOICEHEADER_ID, 0) = 0 ";

	public PDGarmentSalesHistory()
	{
		TABLENAME = "GARMENTSALESHISTORY";
		TABLENAME_ID = "GARMENTSALESHISTORY_ID";
		// The ID is the last of the 29 placeholders: 28 FIELDS plus the ID. This lets the array
		// from values() bind CREATE and STORE alike.
		CREATE = "insert into GARMENTSALESHISTORY (" + FIELDS + ", GARMENTSALESHISTORY_ID) values (" + getParams(29) + ")";
		LOAD = SELECT + "where G.GARMENTSALESHISTORY_ID = ? ";
		// Replacing each comma turns "A, B" into "A = ?, B", and the final " = ?" closes the last
		// column. That gives 28 assignments followed by the ID in the where clause, the same 29
		// values in the same order.
		STORE = "update GARMENTSALESHISTORY set " + FIELDS.replace(",", " = ?,") + " = ? where GARMENTSALESHISTORY_ID = ? ";
		REMOVE = "delete from GARMENTSALESHISTORY where GARMENTSALESHISTORY_ID = ? ";
	}

	private static Long idOf(PersistentObject po)
	{
		// A missing reference, or one whose ID is 0 or less, is passed as null rather than as its
		// ID. read applies the same rule in reverse when it loads the row.
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	private static String yn(boolean b)
	{
		return b ? "Y" : "N";
	}

	/** The FIELDS values of the history, then the ID. */
	private static Object[] values(GarmentSalesHistory g, long sysUserID, long id)
	{
		// The unique item follows the same rule as idOf, written out inline. A missing sales date
		// becomes the current time, and customerRelated is written as "Y" or "N".
		return new Object[] { idOf(g.getInvoiceBusinessUnit()), g.getUniqueItem() != null && g.getUniqueItem().getID() > 0 ? g.getUniqueItem().getID() : null,
				g.getQuantity(), g.getSalesdate() != null ? g.getSalesdate() : new Timestamp(System.currentTimeMillis()), yn(g.isCustomerRelated()),
				g.getResValPercentage(), g.getStatus(), g.getYear(), g.getWeek(), g.getDay(), idOf(g.getWorkOrderLine()), idOf(g.getProduct()),
				idOf(g.getWearerEmployment()), idOf(g.getProcessBusinessUnit()), idOf(g.getSizeDefinition()), g.getSalesPrice(), g.getDiscountPercentage(),
				g.getAmount(), idOf(g.getDistributionPoint()), idOf(g.getCustomer()), idOf(g.getDepartment()), idOf(g.getQualityGrade()),
				idOf(g.getStockRoom()), idOf(g.getCurrency()), idOf(g.getReasonCode()), g.getPrimaryID(), sysUserID, new Timestamp(System.currentTimeMillis()),
				id };
	}

	@Override
	public long create(PreparedStatement stmt, GarmentSalesHistory g, long sysUserID) throws Exception
	{
		// The ID comes from a database sequence, not from a table counter.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_GARMENTSALESHISTORY");
		DbUtils.bind(stmt, values(g, sysUserID, id));
		stmt.executeUpdate();
		// The ID is set on the object only after executeUpdate succeeded.
		g.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GarmentSalesHistory g, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, values(g, sysUserID, g.getID()));
		// Zero rows updated means the ID does not exist, and this is raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GarmentSalesHistory g) throws Exception
	{
		stmt.setLong(1, g.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// The object already holds the ID that was bound above, so read only fills in the
			// other columns.
			read(rs, g);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, GarmentSalesHistory g) throws SQLException
	{
		// The columns are read by position in FIELDS order, starting after the ID in column 1.
		int c = 2;
		// getLong gives 0 for SQL NULL, so each "id > 0" test turns an empty foreign key into a
		// null reference. The references it does create hold only their ID and are not loaded.
		long id = rs.getLong(c++);
		g.setInvoiceBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(c++);
		g.setUniqueItem(id > 0 ? new UniqueItemPool(id) : null);
		g.setQuantity(rs.getInt(c++));
		g.setSalesdate(rs.getTimestamp(c++));
		// Only the exact string "Y" counts as true; NULL or any other value gives false.
		g.setCustomerRelated("Y".equals(rs.getString(c++)));
		g.setResValPercentage(rs.getDouble(c++));
		g.setStatus(rs.getInt(c++));
		g.setYear(rs.getInt(c++));
		g.setWeek(rs.getInt(c++));
		g.setDay(rs.getInt(c++));
		id = rs.getLong(c++);
		g.setWorkOrderLine(id > 0 ? new WorkOrderLine(id) : null);
		id = rs.getLong(c++);
		g.setProduct(id > 0 ? new Product(id) : null);
		id = rs.getLong(c++);
		g.setWearerEmployment(id > 0 ? new WearerEmployment(id) : null);
		id = rs.getLong(c++);
		g.setProcessBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(c++);
		g.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		g.setSalesPrice(rs.getDouble(c++));
		g.setDiscountPercentage(rs.getDouble(c++));
		g.setAmount(rs.getDouble(c++));
		id = rs.getLong(c++);
		g.setDistributionPoint(id > 0 ? new DistributionPoint(id) : null);
		id = rs.getLong(c++);
		g.setCustomer(id > 0 ? new Customer(id) : null);
		id = rs.getLong(c++);
		g.setDepartment(id > 0 ? new Department(id) : null);
		id = rs.getLong(c++);
		g.setQualityGrade(id > 0 ? new QualityGrade(id) : null);
		id = rs.getLong(c++);
		g.setStockRoom(id > 0 ? new StockRoom(id) : null);
		id = rs.getLong(c++);
		g.setCurrency(id > 0 ? new Currency(id) : null);
		id = rs.getLong(c++);
		g.setReasonCode(id > 0 ? new ReasonCode(id) : null);
		g.setPrimaryID(rs.getString(c++));
		g.setSystemUserID(rs.getLong(c++));
		g.setTimestamp(rs.getTimestamp(c++));
	}

	/**
	 * The where argument is added straight after SELECT, so it has to begin with "where" or "order
	 * by". If the handler returns after a failure, the rows read up to that point are returned.
	 */
	private ArrayList<GarmentSalesHistory> select(String where, Object... values) throws ServerArchipelException
	{
		ArrayList<GarmentSalesHistory> list = new ArrayList<GarmentSalesHistory>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				GarmentSalesHistory g = new GarmentSalesHistory(rs.getLong(1));
				read(rs, g);
				list.add(g);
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

	private boolean exists(String sql, Object... values) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			// True as soon as the query returns one row; no further rows are read.
			return rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private void execute(String sql, Object... values) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, values);
			// The number of affected rows is ignored, so an update that matches nothing does not
			// fail.
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The sales to invoice of the customer in the invoice business unit (any without one), sold from
	 * the start (if any) to the end date; the sales of work order lines only when asked for.
	 */
	@Override
	public ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date fromDate, Date toDate, boolean includeWorkOrders)
			throws ServerArchipelException
	{
		Long bu = idOf(businessUnit);
		// The end date is moved to the last millisecond of that day so that sales on the end date
		// itself are included. For example, a toDate of midnight gives 23:59:59.999 of the same
		// day.
		Timestamp to = toDate == null ? null : new Timestamp(toDate.getTime() + 24L * 3600 * 1000 - 1);
		// Each optional filter is written as "? is null or …". That is why bu, fromDate and to are
		// each bound twice, and a null value turns its filter off. The customer is required.
		// Sorting by sales date and then ID keeps the order stable for sales made at the same
		// moment.
		return select("where" + NOT_INVOICED + "and G.CUSTOMER_LINK_ID = ? and (? is null or G.INVOICEBUSINESSUNIT_ID = ?) and (? is null or G.SALESDATE >= ?) "
				+ "and (? is null or G.SALESDATE <= ?) and (? = 'Y' or G.WORKORDERLINE_ID is null) order by G.SALESDATE, G.GARMENTSALESHISTORY_ID",
				customer.getID(), bu, bu, fromDate, fromDate, to, to, yn(includeWorkOrders));
	}

	/** The sales to invoice of the customer up to the (invoice) date. */
	@Override
	public ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date fromDate) throws ServerArchipelException
	{
		// The date given becomes the end date. No start date is applied, and sales of work order
		// lines are left out.
		return getLinesToInvoice(businessUnit, customer, null, fromDate, false);
	}

	/** As above, narrowed by the customer activities (their process business units) when given. */
	@Override
	public ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date fromDate, Date toDate, boolean includeWorkOrders,
			ArrayList garmentTypeIdList) throws ServerArchipelException
	{
		ArrayList<GarmentSalesHistory> lines = getLinesToInvoice(businessUnit, customer, fromDate, toDate, includeWorkOrders);
		if (garmentTypeIdList == null || garmentTypeIdList.isEmpty())
			return lines;
		ArrayList<Long> units = new ArrayList<Long>();
		// Only CustomerActivities elements with a process business unit add a unit; other elements
		// are skipped.
		for (Object o : garmentTypeIdList)
			if (o instanceof CustomerActivities && ((CustomerActivities) o).getProcessBusinessUnit() != null)
				units.add(Long.valueOf(((CustomerActivities) o).getProcessBusinessUnit().getID()));
		ArrayList result = new ArrayList();
		// Sales without a process business unit are always kept. If the list holds no usable
		// activities, only those sales remain.
		for (GarmentSalesHistory g : lines)
			if (g.getProcessBusinessUnit() == null || units.contains(Long.valueOf(g.getProcessBusinessUnit().getID())))
				result.add(g);
		return result;
	}

	@Override
	public void setLinesToInvoiced(ArrayList linesToInvoice, InvoiceHeader oInvoiceHeader) throws ServerArchipelException
	{
		// Each element must be a PersistentObject, and its row is updated by ID whatever invoice
		// header it already has.
		for (Object o : linesToInvoice)
			execute("update GARMENTSALESHISTORY set INVOICEHEADER_ID = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTSALESHISTORY_ID = ?",
					oInvoiceHeader.getID(), STATUS_INVOICED, getSysUserID(), new Timestamp(System.currentTimeMillis()), ((PersistentObject) o).getID());
	}

	/** The sales of the invoiced work orders (the list holds the work orders) go on the invoice. */
	@Override
	public void setLinesToInvoicedForWO(ArrayList linesToInvoice, InvoiceHeader oInvoiceHeader) throws ServerArchipelException
	{
		// Each element's ID is used as a work order ID. Only rows without an invoice header are
		// updated, so running this again does not move sales that are already on another invoice.
		for (Object o : linesToInvoice)
			execute("update GARMENTSALESHISTORY set INVOICEHEADER_ID = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where nvl(INVOICEHEADER_ID, 0) = 0 "
					+ "and WORKORDERLINE_ID in (select WORKORDERLINE_ID from WORKORDERLINE where WORKORDER_ID = ?)", oInvoiceHeader.getID(), STATUS_INVOICED,
					getSysUserID(), new Timestamp(System.currentTimeMillis()), ((PersistentObject) o).getID());
	}

	/** The sales of the sales order lines (packing note lines of the list) go on the invoice. */
	@Override
	public void setLinesToInvoicedForSalesOrder(ArrayList<DTOGarmentSalesHistory> linesToInvoice, InvoiceHeader oInvoiceHeader) throws ServerArchipelException
	{
		// The ID of each DTO is matched against PACKINGNOTELINE_ID. As with work orders, rows that
		// are already invoiced are left alone.
		for (DTOGarmentSalesHistory line : linesToInvoice)
			execute("update GARMENTSALESHISTORY set INVOICEHEADER_ID = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where nvl(INVOICEHEADER_ID, 0) = 0 "
					+ "and PACKINGNOTELINE_ID = ?", oInvoiceHeader.getID(), STATUS_INVOICED, getSysUserID(), new Timestamp(System.currentTimeMillis()),
					line.getID());
	}

	/** The invoiced sales of the invoice (clientId is the invoice header), of the plant's units unless the plant is -1. */
	@Override
	public ArrayList getLinesStralforsExport_Sales(long plantId, long customerId, Language language) throws ServerArchipelException
	{
		return select("where G.INVOICEHEADER_ID = ? and (? < 0 or G.PROCESSBUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?)) "
				+ "order by G.SALESDATE, G.GARMENTSALESHISTORY_ID", plantId, customerId, customerId);
	}

	/** True when items were sold (issued) on the sales order line (its packing note lines). */
	@Override
	public boolean areIssuedItemsforSalesOrder(long SalesOrderLineId) throws ServerArchipelException
	{
		// Only sales that have a unique item count as issued.
		return exists("select 1 from GARMENTSALESHISTORY G, PACKINGNOTELINE PNL where PNL.PACKINGNOTELINE_ID = G.PACKINGNOTELINE_ID "
				+ "and PNL.SALESORDERLINE_ID = ? and G.UNIQUEITEM_ID is not null", SalesOrderLineId);
	}

	@Override
	public ArrayList getLinesForPackingNote(long packingNoteHeaderId) throws ServerArchipelException
	{
		// Sales are found through the packing note's lines and ordered by ID.
		return select("where G.PACKINGNOTELINE_ID in (select PACKINGNOTELINE_ID from PACKINGNOTELINE where PACKINGNOTE_ID = ?) order by G.GARMENTSALESHISTORY_ID",
				packingNoteHeaderId);
	}

	/** The not invoiced sales of the packing note lines take the line's product and size. */
	@Override
	public void updateGarmentSalesHistoryForPackingNote(ArrayList<PackingNoteLine> collLines) throws ServerArchipelException
	{
		// Through nvl, a line with no product or size keeps the value already stored. Invoiced
		// sales are not changed.
		for (PackingNoteLine line : collLines)
			execute("update GARMENTSALESHISTORY set PRODUCT_ID = nvl(?, PRODUCT_ID), SIZEDEFINITION_ID = nvl(?, SIZEDEFINITION_ID), SYSTEMUSER_ID = ?, "
					+ "TIMESTAMP = ? where PACKINGNOTELINE_ID = ? and nvl(INVOICEHEADER_ID, 0) = 0", idOf(line.getProduct()), idOf(line.getSizeDefinition()),
					getSysUserID(), new Timestamp(System.currentTimeMillis()), line.getID());
	}

	/** True when a sales history references a line of the work order. */
	@Override
	public boolean existsGarmentSalesHistory(long invoiceLineId) throws ServerArchipelException
	{
		// The argument is bound as a WORKORDER_ID.
		return exists("select 1 from GARMENTSALESHISTORY G, WORKORDERLINE WOL where WOL.WORKORDERLINE_ID = G.WORKORDERLINE_ID and WOL.WORKORDER_ID = ?",
				invoiceLineId);
	}

	/** True when a sale of the sales order (its packing note lines) is invoiced. */
	@Override
	public boolean existsAtLeastOneInvoice(long salesOrderId) throws ServerArchipelException
	{
		// The sales order is matched through the packing note's SALESNOTE_ID. Any invoice header
		// greater than 0 counts as invoiced.
		return exists("select 1 from GARMENTSALESHISTORY G, PACKINGNOTELINE PNL, PACKINGNOTE PN where PNL.PACKINGNOTELINE_ID = G.PACKINGNOTELINE_ID "
				+ "and PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PN.SALESNOTE_ID = ? and nvl(G.INVOICEHEADER_ID, 0) > 0", salesOrderId);
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		// Without usable criteria, all sales are returned in ID order and no variables are bound.
		if (where == null || where.trim().length() == 0)
			return select("order by G.GARMENTSALESHISTORY_ID");
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The criteria clause is placed directly after "where", and doBindVariables fills its
			// placeholders from the same criteria.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + where + " order by G.GARMENTSALESHISTORY_ID");
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				GarmentSalesHistory g = new GarmentSalesHistory(rs.getLong(1));
				read(rs, g);
				list.add(g);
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

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria selCriteria) throws ServerArchipelException
	{
		// Delegates to getCollection.
		return getCollection(selCriteria);
	}
}
