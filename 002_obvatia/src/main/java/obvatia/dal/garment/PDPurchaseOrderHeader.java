package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantCompany;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for purchase order headers (PURCHASEORDERHEADER).
 */
@Repository
public class PDPurchaseOrderHeader extends PersistenceDelegate<PurchaseOrderHeader> implements IPDPurchaseOrderHeader
{
	private static final Logger logger = Logger.getLogger(PDPurchaseOrderHeader.class);

	private IPDPurchaseOrderLine pdPurchaseOrderLine;
	private IPDStatus pdStatus;
	private IPDSupplier pdSupplier;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDPlant pdPlant;
	private IPDAddress pdAddress;

	/** Emblems attached by direct embroidery on the garment. */
	private static final int ATTACHMENT_DIRECT_EMBROIDERY = 2;

	/** The data columns of a header, in the order of fill and bind. */
	private static final String COLUMNS = "STATUS_ID, CUSTOMER_LINK_ID, STOCKROOM_ID, CANCELDATE, CONFIRMDATE, EXPORTDATE, PURCHASEORDERNUMBER, PLANTCOMPANY_ID, APPROVALDATE, APPROVALUSER_ID, SUPPLIER_ID, BUSINESSUNIT_ID, PURCHASEORDERTYPE, CREATIONBUSINESSUNIT_ID, SHIPTO, SHIPTOSTOCKROOM_ID, EXPORTBATCHNUMBER, REMARK, FINEXPDATE, SHIPMENTTYPE_ID, ORDERTYPE, ORDERDATE, EXPORTUSER_ID, CONFIRMEDUSER_ID, FIRSTRECEIVINGDATE, LASTRECEIVINGDATE, CURRENCY_ID, ORIGIN, CANCELUSER_ID, ORDERAMOUNT, PROCESSEDTOWORKORDER, DELIVERYPOINT_LINK_ID, SUPPLYINGSTOCKROOM_ID, PRIORITY, REQUESTEDDATE, ORDERPRIORITY_ID, ORDERUSER_ID";

	/**
	 * Prefixes each column with POH. With the id first and user and timestamp last, this gives the
	 * 40-column layout fill reads.
	 */
	private static final String SELECT = "select POH.PURCHASEORDERHEADER_ID, POH." + COLUMNS.replace(", ", ", POH.")
		+ ", POH.SYSTEMUSER_ID, POH.TIMESTAMP from PURCHASEORDERHEADER POH ";

	/** Joins a header to the work orders whose lines are ordered on its lines (one bind: the header id). */
	private static final String WORKORDERS_OF_PO = " from PURCHASEORDERLINE POL, WORKORDERLINE WOL, WORKORDER WO "
		+ "where POL.PURCHASEORDERHEADER_ID = ? and WOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID "
		+ "and WO.WORKORDER_ID = WOL.WORKORDER_ID ";

	/**
	 * Creates a new PDPurchaseOrderHeader object.
	 */
	public PDPurchaseOrderHeader() throws ServerArchipelException, Exception
	{
		super();
		// 40 parameters: the id, the 37 COLUMNS, user and timestamp. A column added to COLUMNS
		// needs this count, bind and fill changed together.
		CREATE = "insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values ("
			+ getParams(40) + ")";
		// Gives "STATUS_ID = ?, ..., ORDERUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?", so the
		// id is bind 40.
		STORE = "update PURCHASEORDERHEADER set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
			+ "where PURCHASEORDERHEADER_ID = ?";
		REMOVE = "delete from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ?";
		LOAD = SELECT + "where POH.PURCHASEORDERHEADER_ID = ?";
		// Locks the header row until the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ? for update";
		TABLENAME = "PURCHASEORDERHEADER";
		TABLENAME_ID = "PURCHASEORDERHEADER_ID";
	}

	private static void setId(PreparedStatement stmt, int index, PersistentObject po) throws SQLException
	{
		// A null or unsaved reference (id 0 or less) is stored as NULL, not 0.
		if (po == null || po.getID() <= 0)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, po.getID());
	}

	/** Binds the data columns from the given index on; returns the next index. */
	private int bind(PreparedStatement stmt, int index, PurchaseOrderHeader poh, long sysUserID) throws SQLException
	{
		// The order must follow COLUMNS exactly; a step out of place shifts every later value into
		// the wrong column.
		setId(stmt, index++, poh.getStatus());
		setId(stmt, index++, poh.getCustomer());
		setId(stmt, index++, poh.getStockRoom());
		stmt.setDate(index++, poh.getCancelDate());
		stmt.setDate(index++, poh.getConfirmDate());
		stmt.setDate(index++, poh.getExportDate());
		stmt.setLong(index++, poh.getPurchaseOrderNumber());
		setId(stmt, index++, poh.getPlantCompany());
		stmt.setDate(index++, poh.getApprovalDate());
		stmt.setLong(index++, poh.getApprovalUser_id());
		setId(stmt, index++, poh.getSupplier());
		setId(stmt, index++, poh.getBusinessUnit());
		stmt.setInt(index++, poh.getPurchaseorderType());
		setId(stmt, index++, poh.getCreationBusinessUnit());
		stmt.setInt(index++, poh.getShipTo());
		setId(stmt, index++, poh.getShipToStockroom());
		stmt.setInt(index++, poh.getExportBatchnumber());
		stmt.setString(index++, poh.getRemark());
		stmt.setDate(index++, poh.getFinExpDate());
		setId(stmt, index++, poh.getShipmentType());
		stmt.setInt(index++, poh.getOrdertype());
		stmt.setDate(index++, poh.getOrderDate());
		stmt.setLong(index++, poh.getExportUser_id());
		stmt.setLong(index++, poh.getConfirmedUser_id());
		stmt.setDate(index++, poh.getFirstReceivingDate());
		stmt.setDate(index++, poh.getLastReceivingDate());
		setId(stmt, index++, poh.getCurrency());
		stmt.setInt(index++, poh.getOrigin());
		stmt.setLong(index++, poh.getCancelUser_id());
		stmt.setDouble(index++, poh.getOrderAmount());
		// Stored as 'Y' or 'N'. fill reads anything but 'Y', NULL included, as false.
		stmt.setString(index++, poh.isProcessedToWorkOrder() ? "Y" : "N");
		// The delivery point is a plain Long, so null goes in as NULL.
		if (poh.getDeliveryPointLinkId() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, poh.getDeliveryPointLinkId().longValue());
		setId(stmt, index++, poh.getSupplyingStockroom());
		stmt.setInt(index++, poh.getPriority());
		stmt.setDate(index++, poh.getRequestedDate());
		setId(stmt, index++, poh.getOrderPriority());
		stmt.setLong(index++, poh.getOrderUser_id());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// 41 after create starts at 2, and 40 after store starts at 1.
		return index;
	}

	/** Reads a row of the SELECT layout into a header. */
	private void fill(ResultSet rs, PurchaseOrderHeader poh) throws SQLException
	{
		int index = 1;
		poh.setID(rs.getLong(index++));
		long id;
		// getLong yields 0 for NULL, and wasNull maps a NULL key to a null reference.
		id = rs.getLong(index++);
		poh.setStatus(rs.wasNull() ? null : new Status(id));
		id = rs.getLong(index++);
		poh.setCustomer(rs.wasNull() ? null : new Customer(id));
		id = rs.getLong(index++);
		poh.setStockRoom(rs.wasNull() ? null : new StockRoom(id));
		poh.setCancelDate(rs.getDate(index++));
		poh.setConfirmDate(rs.getDate(index++));
		poh.setExportDate(rs.getDate(index++));
		poh.setPurchaseOrderNumber(rs.getLong(index++));
		id = rs.getLong(index++);
		poh.setPlantCompany(rs.wasNull() ? null : new PlantCompany(id));
		poh.setApprovalDate(rs.getDate(index++));
		poh.setApprovalUser_id(rs.getLong(index++));
		id = rs.getLong(index++);
		poh.setSupplier(rs.wasNull() ? null : new Supplier(id));
		id = rs.getLong(index++);
		poh.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		poh.setPurchaseorderType(rs.getInt(index++));
		id = rs.getLong(index++);
		// BUSINESSUNIT_ID and CREATIONBUSINESSUNIT_ID both become BusinessUnit objects; only their
		// position tells them apart.
		poh.setCreationBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		poh.setShipTo(rs.getInt(index++));
		id = rs.getLong(index++);
		poh.setShipToStockroom(rs.wasNull() ? null : new StockRoom(id));
		poh.setExportBatchnumber(rs.getInt(index++));
		poh.setRemark(rs.getString(index++));
		poh.setFinExpDate(rs.getDate(index++));
		id = rs.getLong(index++);
		poh.setShipmentType(rs.wasNull() ? null : new ShipmentType(id));
		poh.setOrdertype(rs.getInt(index++));
		poh.setOrderDate(rs.getDate(index++));
		poh.setExportUser_id(rs.getLong(index++));
		poh.setConfirmedUser_id(rs.getLong(index++));
		poh.setFirstReceivingDate(rs.getDate(index++));
		poh.setLastReceivingDate(rs.getDate(index++));
		id = rs.getLong(index++);
		poh.setCurrency(rs.wasNull() ? null : new Currency(id));
		poh.setOrigin(rs.getInt(index++));
		poh.setCancelUser_id(rs.getLong(index++));
		poh.setOrderAmount(rs.getDouble(index++));
		poh.setProcessedToWorkOrder("Y".equals(rs.getString(index++)));
		id = rs.getLong(index++);
		poh.setDeliveryPointLinkId(rs.wasNull() ? null : Long.valueOf(id));
		id = rs.getLong(index++);
		poh.setSupplyingStockroom(rs.wasNull() ? null : new StockRoom(id));
		poh.setPriority(rs.getInt(index++));
		poh.setRequestedDate(rs.getDate(index++));
		id = rs.getLong(index++);
		poh.setOrderPriority(rs.wasNull() ? null : new OrderPriority(id));
		poh.setOrderUser_id(rs.getLong(index++));
		poh.setSystemUserID(rs.getLong(index++));
		poh.setTimestamp(rs.getTimestamp(index++));
	}

	@Override
	public long create(PreparedStatement stmt, PurchaseOrderHeader obj, long sysUserID) throws Exception
	{
		// The id comes from the sequence SEQ_PURCHASEORDERHEADER, not from getTableNextID.
		long id = getSequenceNextVal("SEQ_PURCHASEORDERHEADER");
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PurchaseOrderHeader obj, long sysUserID) throws Exception
	{
		int index = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(index, obj.getID());
		// Zero rows updated is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** The supplier of a loaded header: approval books stock by the supplier's type. */
	@Override
	public void loadDetails(PurchaseOrderHeader obj) throws ServerArchipelException
	{
		if (obj.getSupplier() != null)
			pdSupplier.loadInfo(obj.getSupplier());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurchaseOrderHeader obj) throws Exception
	{
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Headers matching the criteria, newest order number first.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			String sqlWhere = sc == null ? null : getSQLWhere(sc);
			String sql = SELECT + "where 0 = 0 " + (sqlWhere != null && sqlWhere.trim().length() > 0 ? " and " + sqlWhere : "")
				+ " order by POH.PURCHASEORDERNUMBER desc";
			stmt = con.prepareStatement(sql);
			if (sqlWhere != null && sqlWhere.trim().length() > 0)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PurchaseOrderHeader poh = new PurchaseOrderHeader();
				fill(rs, poh);
				list.add(poh);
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
	public String getDBColumnByProperty(String property)
	{
		if (property.equals("purchaseOrderNumber"))
			return "POH.PURCHASEORDERNUMBER";
		if (property.equals("status"))
			return "POH.STATUS_ID";
		if (property.equals("supplier"))
			return "POH.SUPPLIER_ID";
		if (property.equals("stockRoom"))
			return "POH.STOCKROOM_ID";
		if (property.equals("businessUnit"))
			return "POH.BUSINESSUNIT_ID";
		if (property.equals("orderDate"))
			return "POH.ORDERDATE";
		if (property.equals("purchaseorderType"))
			return "POH.PURCHASEORDERTYPE";
		if (property.equals("ordertype"))
			return "POH.ORDERTYPE";
		// The customer property filters on CUSTOMER_LINK_ID.
		if (property.equals("customer"))
			return "POH.CUSTOMER_LINK_ID";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/** Headers of a select of the SELECT layout with the given long binds. */
	private ArrayList<PurchaseOrderHeader> loadList(String sql, Object... binds) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PurchaseOrderHeader> list = new ArrayList<PurchaseOrderHeader>();
		try
		{
			stmt = con.prepareStatement(sql);
			bindAll(stmt, binds);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PurchaseOrderHeader poh = new PurchaseOrderHeader();
				fill(rs, poh);
				list.add(poh);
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

	private static void bindAll(PreparedStatement stmt, Object... binds) throws SQLException
	{
		// The bind type follows the value: java.sql.Date, String, else any Number bound as long.
		// So Integer and Long both work, and a Double is truncated (2.7 binds as 2). A null or any
		// other type throws.
		for (int i = 0; i < binds.length; i++)
		{
			if (binds[i] instanceof java.sql.Date)
				stmt.setDate(i + 1, (java.sql.Date) binds[i]);
			else if (binds[i] instanceof String)
				stmt.setString(i + 1, (String) binds[i]);
			else
				stmt.setLong(i + 1, ((Number) binds[i]).longValue());
		}
	}

	/** First column of the first row as a number, 0 without a row or for NULL. */
	private double selectNumber(String sql, Object... binds) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(sql);
			bindAll(stmt, binds);
			rs = stmt.executeQuery();
			// getDouble reads NULL as 0, so no row and a NULL value both give 0.
			return rs.next() ? rs.getDouble(1) : 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when handle returns after an error.
		return 0;
	}

	private long selectLong(String sql, Object... binds) throws ServerArchipelException
	{
		// The value passes through a double: fractions are dropped (12.9 gives 12), and ids are
		// exact only up to 2^53.
		return (long) selectNumber(sql, binds);
	}

	/** Runs an update with the given binds. */
	private void update(String sql, Object... binds) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			stmt = con.prepareStatement(sql);
			bindAll(stmt, binds);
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

	/** Calls a database procedure with the given binds. */
	private void callProcedure(String call, Object... binds) throws SQLException
	{
		Connection con = Transaction.getConnection();
		CallableStatement stmt = null;
		try
		{
			// SQLException goes to the caller, which decides whether to pass it to
			// ExceptionHandlerServer.
			stmt = con.prepareCall(call);
			bindAll(stmt, binds);
			stmt.execute();
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Next export batch number of a day: one above the highest batch exported that day.
	 */
	@Override
	public int getNextBatchNr(java.sql.Date orderDate) throws ServerArchipelException
	{
		// coalesce makes a day with no export start at 1; with batches up to 3 that day, the next
		// is 4. The (int) cast keeps only the low 32 bits.
		return (int) selectLong("select coalesce(max(EXPORTBATCHNUMBER), 0) + 1 from PURCHASEORDERHEADER where EXPORTDATE = ?", orderDate);
	}

	/**
	 * Number of wearers whose work orders are ordered on the purchase order.
	 */
	@Override
	public int getNoWearers(long purchaseOrderHeaderId) throws ServerArchipelException
	{
		// count(distinct) skips NULL wearers, and purchase order lines without a work order line
		// are not counted.
		return (int) selectLong("select count(distinct WO.WEAREREMPLOYMENT_LINK_ID)" + WORKORDERS_OF_PO, purchaseOrderHeaderId);
	}

	/**
	 * Number of wearers named on the lines of the purchase order.
	 */
	@Override
	public int getNoWearersForPurchaseOrder(long purchaseOrderHeaderId) throws ServerArchipelException
	{
		// Counts WEARER_ID on the lines themselves; NULL is not counted.
		return (int) selectLong("select count(distinct WEARER_ID) from PURCHASEORDERLINE where PURCHASEORDERHEADER_ID = ?", purchaseOrderHeaderId);
	}

	/**
	 * The buyer code the supplier of the purchase order knows the plant by; null when none.
	 */
	@Override
	public String getBuyerCodeForPurchaseOrder(long purchaseOrderHeaderId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement("select S.BUYERCODE from SUPPLIER S, PURCHASEORDERHEADER POH "
				+ "where POH.PURCHASEORDERHEADER_ID = ? and S.SUPPLIER_ID = POH.SUPPLIER_ID");
			stmt.setLong(1, purchaseOrderHeaderId);
			rs = stmt.executeQuery();
			// null when the header or its supplier is missing, or when BUYERCODE is NULL.
			return rs.next() ? rs.getString(1) : null;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Whether a work order line ordered on the purchase order carries a direct embroidery emblem.
	 */
	@Override
	public boolean hasGarmentsDirectEmbroidery(long purchaseOrderHeaderId) throws ServerArchipelException
	{
		// The attachment kind is written into the SQL text as a constant, not bound.
		return selectLong("select count(*) from PURCHASEORDERLINE POL, WORKORDERLINEEMBLEM WOLE "
			+ "where POL.PURCHASEORDERHEADER_ID = ? and WOLE.WORKORDERLINE_ID = POL.WORKORDERLINE_ID and WOLE.ATTACHMENTBY = "
			+ ATTACHMENT_DIRECT_EMBROIDERY, purchaseOrderHeaderId) > 0;
	}

	/**
	 * Purchase orders of a type exported on a day.
	 */
	@Override
	public ArrayList getExportedPurchaseOrders(int type, java.sql.Date exportDate) throws ServerArchipelException
	{
		return loadList(SELECT + "where POH.PURCHASEORDERTYPE = ? and POH.EXPORTDATE = ? order by POH.PURCHASEORDERNUMBER",
			Long.valueOf(type), exportDate);
	}

	/**
	 * The stockrooms purchase orders of a business unit are placed for (valStockRoom) or shipped
	 * to, for one customer or (customerId 0 or less) all of them.
	 */
	@Override
	public ArrayList getStockRoomCollection(long businessUnitId, long customerId, boolean valStockRoom) throws ServerArchipelException
	{
		String column = valStockRoom ? "STOCKROOM_ID" : "SHIPTOSTOCKROOM_ID";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			stmt = con.prepareStatement("select distinct " + column + " from PURCHASEORDERHEADER where BUSINESSUNIT_ID = ? "
				+ "and " + column + " is not null and (? <= 0 or CUSTOMER_LINK_ID = ?) order by " + column);
			stmt.setLong(1, businessUnitId);
			stmt.setLong(2, customerId);
			stmt.setLong(3, customerId);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				StockRoom sr = new StockRoom(rs.getLong(1));
				// One extra load per stockroom found.
				genericLoadInfo(sr);
				list.add(sr);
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

	/**
	 * The work orders (id and number) whose lines are ordered on the purchase order.
	 */
	@Override
	public ArrayList getWorkOrderCollection(long purchaseOrderHeaderId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			// distinct, because a work order can have several lines on the same purchase order.
			stmt = con.prepareStatement("select distinct WO.WORKORDER_ID, WO.WORKORDERNUMBER" + WORKORDERS_OF_PO + "order by WO.WORKORDERNUMBER");
			stmt.setLong(1, purchaseOrderHeaderId);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WorkOrder wo = new WorkOrder(rs.getLong(1));
				wo.setWorkOrderNumber(rs.getLong(2));
				list.add(wo);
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

	/**
	 * Whether the purchase order is placed for a plant company.
	 */
	@Override
	public boolean hasPlantCompanyConnected(long purchaseOrderHeaderId) throws ServerArchipelException
	{
		// Also false when the header does not exist.
		return selectLong("select count(*) from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ? and PLANTCOMPANY_ID is not null",
			purchaseOrderHeaderId) > 0;
	}

	/**
	 * The purchase orders of the list that have a line without a tax code.
	 */
	@Override
	public ArrayList checkIfExistsPOLWithoutTaxCodes(ArrayList browseCollection) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// A null list gives an empty result.
		if (browseCollection == null)
			return result;
		Iterator it = browseCollection.iterator();
		while (it.hasNext())
		{
			PurchaseOrderHeader poh = (PurchaseOrderHeader) it.next();
			// One count query per header; every element must be a PurchaseOrderHeader.
			if (selectLong("select count(*) from PURCHASEORDERLINE where PURCHASEORDERHEADER_ID = ? and TAXCODE_ID is null", poh.getID()) > 0)
				result.add(poh);
		}
		return result;
	}

	/**
	 * Approved purchase orders for the point-of-sale export: those never exported and those with a line
	 * not exported yet or whose ordered or cancelled quantity changed since its export. Each header comes
	 * with what the export writes: its status, its supplier, its business unit with the plant address,
	 * and all its lines with their product, size and turnover group codes.
	 */
	@Override
	public ArrayList getPOHForPosExport() throws ServerArchipelException
	{
		// POSEXPORTED is not among COLUMNS; it is only tested here and set by
		// updatePOHForPosExport. A line counts as changed when its ordered or cancelled quantity
		// differs from the one recorded at export; a NULL on either side of <> does not match.
		ArrayList<PurchaseOrderHeader> list = loadList(SELECT + "where POH.APPROVALDATE is not null and (POH.POSEXPORTED = 'N' or exists (select 1 "
			+ "from PURCHASEORDERLINE POL where POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID and (POL.FINEXPDATE is null "
			+ "or POL.FINEXPQTYORDERED <> POL.QUANTITYORDERED or POL.FINEXPQTYCANCELLED <> POL.QUANTITYCANCELLED))) order by POH.PURCHASEORDERNUMBER");
		for (PurchaseOrderHeader poh : list)
		{
			if (poh.getStatus() != null)
				pdStatus.loadInfo(poh.getStatus());
			if (poh.getSupplier() != null)
				pdSupplier.loadInfo(poh.getSupplier());
			if (poh.getBusinessUnit() != null)
			{
				// The plant and its address are reached through the loaded business unit, so these
				// loads must stay in this order.
				pdBusinessUnit.loadInfo(poh.getBusinessUnit());
				Plant plant = poh.getBusinessUnit().getPlant();
				if (plant != null)
				{
					pdPlant.loadInfo(plant);
					if (plant.getAddress() != null)
						pdAddress.loadInfo(plant.getAddress());
				}
			}
			poh.setAllPurchaseOrderLines(linesForPosExport(poh));
		}
		return list;
	}

	/** All lines of the header, with the codes of their product, size and turnover group. */
	private ArrayList<PurchaseOrderLine> linesForPosExport(PurchaseOrderHeader poh) throws ServerArchipelException
	{
		ArrayList<PurchaseOrderLine> lines = pdPurchaseOrderLine.loadAll(poh.getID());
		HashMap<Long, Object[]> codes = new HashMap<Long, Object[]>();
		// Left joins keep a line without product, size or turnover group, and that code is then
		// null.
		for (Object[] row : SqlRows.rows("select POL.PURCHASEORDERLINE_ID, PL.CODE, SL.CODE, TG.CODE from PURCHASEORDERLINE POL "
			+ "left join PRODUCT_LINK PL on PL.PRODUCT_LINK_ID = POL.PRODUCT_LINK_ID "
			+ "left join SIZEDEFINITION_LINK SL on SL.SIZEDEFINITION_LINK_ID = POL.SIZEDEFINITION_LINK_ID "
			+ "left join TURNOVERGROUP TG on TG.TURNOVERGROUP_ID = POL.TURNOVERGROUP_ID where POL.PURCHASEORDERHEADER_ID = ?", poh.getID()))
			codes.put(SqlRows.toLong(row[0]), row);
		for (PurchaseOrderLine pol : lines)
		{
			Object[] row = codes.get(pol.getID());
			// Points each line back to this header, whose referenced objects were loaded above.
			pol.setPurchaseOrderHeader(poh);
			if (pol.getProduct() != null)
				pol.getProduct().setCode(SqlRows.toStr(row[1]));
			if (pol.getSizeDefinition() != null)
				pol.getSizeDefinition().setCode(SqlRows.toStr(row[2]));
			if (pol.getTurnoverGroup() != null)
				pol.getTurnoverGroup().setCode(SqlRows.toStr(row[3]));
		}
		return lines;
	}

	/**
	 * The id of the purchase order with the number in the business unit, 0 when there is none.
	 */
	@Override
	public long findUniqueByNumberAndBusinessUnit(long purchaseOrderNumber, long businessUnitId) throws ServerArchipelException
	{
		// No row gives 0; with several matches the first row returned is taken.
		return selectLong("select PURCHASEORDERHEADER_ID from PURCHASEORDERHEADER where PURCHASEORDERNUMBER = ? and BUSINESSUNIT_ID = ?",
			purchaseOrderNumber, businessUnitId);
	}

	/**
	 * Marks the purchase order as exported to the point-of-sale system.
	 */
	@Override
	public void updatePOHForPosExport(long purchaseOrderHeaderId) throws ServerArchipelException
	{
		// Only the header's FINEXPDATE becomes today; the lines' export fields are not touched
		// here.
		update("update PURCHASEORDERHEADER set POSEXPORTED = 'Y', FINEXPDATE = CURRENT_DATE, SYSTEMUSER_ID = ?, TIMESTAMP = CURRENT_TIMESTAMP where PURCHASEORDERHEADER_ID = ?",
			getSysUserID(), purchaseOrderHeaderId);
	}

	/**
	 * Stock delivery process (plant process 73): the database procedure turns the received
	 * purchase orders of the plant into stock deliveries.
	 */
	@Override
	public void processStockDelivery(PlantProcess pPlantProcess) throws ServerArchipelException
	{
		try
		{
			logger.info("processStockDelivery " + pPlantProcess);
			// Any exception, including one from a null plant, goes to ExceptionHandlerServer.
			callProcedure("{call PACK_PURCHASE.PROCESSSTOCKDELIVERY(?)}", pPlantProcess.getPlant().getID());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * The purchase order of a stock delivery order: the one whose number is the order's reference
	 * number; null when there is none.
	 */
	@Override
	public PurchaseOrderHeader getPOHForStockTransHeader(WorkOrder our_SDO) throws ServerArchipelException
	{
		if (our_SDO.getReferenceNumber() == null)
			return null;
		// Matched as text against the trimmed reference, so "123 " finds number 123 but "0123"
		// does not.
		long id = selectLong("select PURCHASEORDERHEADER_ID from PURCHASEORDERHEADER where TO_CHAR(PURCHASEORDERNUMBER) = ?",
			our_SDO.getReferenceNumber().trim());
		// 0 from selectLong means no header.
		return id > 0 ? new PurchaseOrderHeader(id) : null;
	}

	@Override
	public int getPOHType(long purchaseOrderHeaderId) throws ServerArchipelException
	{
		return (int) selectLong("select PURCHASEORDERTYPE from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ?", purchaseOrderHeaderId);
	}

	/**
	 * Whether the supplier has a purchase order dated within the period.
	 */
	@Override
	public boolean checkPurchaseOrderForSupplier(long supplierId, java.sql.Date startDate, java.sql.Date endDate) throws ServerArchipelException
	{
		return selectLong("select count(*) from PURCHASEORDERHEADER where SUPPLIER_ID = ? and ORDERDATE between ? and ?",
			supplierId, startDate, endDate) > 0;
	}

	/** The header of a purchase order line, null when the line does not exist. */
	private PurchaseOrderHeader headerOfLine(long purchaseOrderLineId) throws ServerArchipelException
	{
		ArrayList<PurchaseOrderHeader> list = loadList(SELECT + ", PURCHASEORDERLINE POL where POL.PURCHASEORDERLINE_ID = ? "
			+ "and POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID", purchaseOrderLineId);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public PurchaseOrderHeader getPOHMinimalInfoForPOLine(long purchaseOrderLineId) throws ServerArchipelException
	{
		return headerOfLine(purchaseOrderLineId);
	}

	@Override
	public PurchaseOrderHeader getPOHMinimalStockroomInfoForPOLine(long purchaseOrderLineId) throws ServerArchipelException
	{
		PurchaseOrderHeader poh = headerOfLine(purchaseOrderLineId);
		// Only the stockroom is loaded in full; the other references stay id-only.
		if (poh != null && poh.getStockRoom() != null)
			genericLoadInfo(poh.getStockRoom());
		return poh;
	}

	/**
	 * Whether the supplier of the given customer is no longer active.
	 */
	@Override
	public boolean isSupplierInactive(long customerId) throws ServerArchipelException
	{
		return selectLong("select count(*) from SUPPLIER where CUSTOMER_ID = ? and ACTIVE = 'N'", customerId) > 0;
	}

	@Override
	public ArrayList getCollectionForSearchField(CallbackObject pCallback, SelectionCriteria selCriteria) throws ServerArchipelException
	{
		// The callback is not used.
		return getCollection(selCriteria);
	}

	/**
	 * The stock delivery order made for the purchase order (reference number = order number);
	 * null when there is none.
	 */
	@Override
	public WorkOrder getSDOForPurchaseOrder(long purchaseOrderHeaderId) throws ServerArchipelException
	{
		// min takes the lowest id when several work orders carry the reference. No match gives
		// NULL, which reads as 0.
		long id = selectLong("select min(WO.WORKORDER_ID) from WORKORDER WO, PURCHASEORDERHEADER POH where POH.PURCHASEORDERHEADER_ID = ? "
			+ "and WO.REFERENCENUMBER = TO_CHAR(POH.PURCHASEORDERNUMBER)", purchaseOrderHeaderId);
		return id > 0 ? new WorkOrder(id) : null;
	}

	/**
	 * Amount of the purchase orders of a type the employee's users approved within the period of
	 * the given number of months from its start.
	 */
	@Override
	public double getApprovedPOAmountPerPeriodEmployee(long employeeID, int period, java.sql.Date beginPeriod, int orderType) throws ServerArchipelException
	{
		// The period is half-open: from beginPeriod included up to beginPeriod plus period months
		// excluded, so a period of 3 covers three months. beginPeriod is bound twice, once per
		// bound.
		return selectNumber("select coalesce(sum(POH.ORDERAMOUNT), 0) from PURCHASEORDERHEADER POH where POH.ORDERTYPE = ? "
			+ "and POH.APPROVALUSER_ID in (select SU.SYSTEMUSER_ID from SYSTEMUSER SU where SU.EMPLOYEE_ID = ?) "
			+ "and POH.APPROVALDATE >= ? and POH.APPROVALDATE < ADD_MONTHS(?, ?)",
			Long.valueOf(orderType), employeeID, beginPeriod, beginPeriod, Long.valueOf(period));
	}

	/**
	 * Import of contract purchase orders: done by the database procedure.
	 */
	@Override
	public void processImportContractPurchaseOrder() throws SQLException
	{
		// No handler here, so the SQLException reaches the caller.
		callProcedure("{call PACK_PURCHASE.IMPORTCONTRACTPURCHASEORDER}");
	}

	/**
	 * The number of the purchase order placed for the contract purchase order of an invoice line,
	 * 0 when there is none.
	 */
	@Override
	public int getPurchaseOrder(InvoiceLine invoiceLine) throws ServerArchipelException
	{
		if (invoiceLine.getContractPO() == null)
			return 0;
		// The highest number is taken when several orders hold lines of the contract. The (int)
		// cast keeps only the low 32 bits of larger numbers.
		return (int) selectLong("select coalesce(max(POH.PURCHASEORDERNUMBER), 0) from PURCHASEORDERHEADER POH, PURCHASEORDERLINE POL "
			+ "where POL.CONTRACTPURCHASEORDER_ID = ? and POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID",
			invoiceLine.getContractPO().getID());
	}

	/**
	 * Creates the point-of-sale documents of the purchase order in the database procedure.
	 */
	@Override
	public void callCreatePOS(long purchaseOrderHeaderId) throws ServerArchipelException
	{
		try
		{
			callProcedure("{call PACK_PURCHASE.CREATEPOS(?)}", purchaseOrderHeaderId);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public java.sql.Date getConfirmDateForPurchaseOrder(long purchaseOrderId) throws ServerArchipelException
	{
		// LOAD takes the id as its only bind.
		ArrayList<PurchaseOrderHeader> list = loadList(LOAD, purchaseOrderId);
		return list.isEmpty() ? null : list.get(0).getConfirmDate();
	}

	/**
	 * The new (status PO 10) purchase order of the supplier for the requisition's stockroom and
	 * the order priority, to add the requisition to; null when there is none.
	 */
	@Override
	public PurchaseOrderHeader getPOHForPurchaseRequisition(PurchaseRequisition pPurchaseRequisition, OrderPriority pOrderPriority, long pSupplierId) throws ServerArchipelException
	{
		// Status "PO" "10" is looked up for the session's locale on every call; without a session
		// this throws.
		long statusNew = AppServer.getInstance().getStatusID("PO", "10", getSession().getLocale());
		// A missing stockroom or priority becomes 0, and coalesce lets 0 match a header without an
		// order priority.
		long stockRoomID = pPurchaseRequisition.getStockRoom() == null ? 0 : pPurchaseRequisition.getStockRoom().getID();
		long priorityID = pOrderPriority == null ? 0 : pOrderPriority.getID();
		// The oldest matching header, the one with the lowest id, is returned.
		ArrayList<PurchaseOrderHeader> list = loadList(SELECT + "where POH.SUPPLIER_ID = ? and POH.STOCKROOM_ID = ? and POH.STATUS_ID = ? "
			+ "and coalesce(POH.ORDERPRIORITY_ID, 0) = ? order by POH.PURCHASEORDERHEADER_ID", pSupplierId, stockRoomID, statusNew, priorityID);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Records that the purchase order was sent by EDI: export date and user.
	 */
	@Override
	public void updateEDIPurchasingOrderHeaderAndLines(long pDocumentID) throws ServerArchipelException
	{
		// The current user is bound as both export user and system user.
		update("update PURCHASEORDERHEADER set EXPORTDATE = CURRENT_DATE, EXPORTUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = CURRENT_TIMESTAMP "
			+ "where PURCHASEORDERHEADER_ID = ?", getSysUserID(), getSysUserID(), pDocumentID);
	}

	/**
	 * Minimal info (id, number) of the purchase order a work order's lines are ordered on; a
	 * header with number 0 when there is none.
	 */
	@Override
	public PurchaseOrderHeader getMinPurchaseOrderInfo(long pWorkOrderId) throws ServerArchipelException
	{
		PurchaseOrderHeader poh = new PurchaseOrderHeader();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Ordered by number, so the lowest purchase order number wins when the work order
			// spans several.
			stmt = con.prepareStatement("select POH.PURCHASEORDERHEADER_ID, POH.PURCHASEORDERNUMBER "
				+ "from PURCHASEORDERHEADER POH, PURCHASEORDERLINE POL, WORKORDERLINE WOL "
				+ "where WOL.WORKORDER_ID = ? and POL.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID "
				+ "and POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID order by POH.PURCHASEORDERNUMBER");
			stmt.setLong(1, pWorkOrderId);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				poh.setID(rs.getLong(1));
				poh.setPurchaseOrderNumber(rs.getLong(2));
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
		return poh;
	}

	/**
	 * Whether every line of the purchase order is cancelled in full.
	 */
	@Override
	public boolean hasAllPOLinesCancelled(long pPurchaseOrderHeaderId) throws ServerArchipelException
	{
		// Also true when the order has no lines. A line with a NULL quantity does not count as
		// uncancelled.
		return selectLong("select count(*) from PURCHASEORDERLINE where PURCHASEORDERHEADER_ID = ? and QUANTITYCANCELLED < QUANTITYORDERED",
			pPurchaseOrderHeaderId) == 0;
	}

	/**
	 * Sets the purchase order to cancelled (status PO 50) with the cancel date and user.
	 */
	@Override
	public void updateStatusToCancelled(long pPurchaseOrderHeaderId) throws ServerArchipelException
	{
		long statusCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
		// Lines are not checked or changed here; hasAllPOLinesCancelled answers that.
		update("update PURCHASEORDERHEADER set STATUS_ID = ?, CANCELDATE = CURRENT_DATE, CANCELUSER_ID = ?, SYSTEMUSER_ID = ?, "
			+ "TIMESTAMP = CURRENT_TIMESTAMP where PURCHASEORDERHEADER_ID = ?", statusCancelled, getSysUserID(), getSysUserID(), pPurchaseOrderHeaderId);
	}
}
