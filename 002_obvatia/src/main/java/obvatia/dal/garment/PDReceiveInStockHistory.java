/*
 * Reads and writes the rows that record stock receptions, mapping each to a ReceiveInStockHistory.
 * Its related objects (reason code, stock room, product, size, grade, customer, purchase order,
 * business unit) are references that hold only an id. The constructor builds the basic statements
 * from COLUMNS, bind writes those columns in that order and fill reads them back from SELECT, so
 * the three must stay aligned. Beyond the basic operations it answers stock-room questions, feeds
 * two exports whose pending rows are then stamped by matching update methods, and adjusts counters
 * on a row. These go through the private helpers selectBound, number and update on the current
 * transaction's connection.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dto.garment.DTOCheckinMonitorReplenishment;
import obvatia.dal.DbUtils;
import obvatia.dal.SqlRows;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the history of items received into stock (table RECEIVEINSTOCKHISTORY):
 * per reception the item (product, size, grade, customer stock), the location (row and location
 * code of the stock room), the quantity and the purchase order it came from; later check-outs,
 * cancellations and exports are counted on the row.
 */
@Repository
public class PDReceiveInStockHistory extends PersistenceDelegate<ReceiveInStockHistory> implements IPDReceiveInStockHistory
{
	/**
	 * The 16 data columns in the order bind writes and fill reads them; each statement adds the
	 * id, SYSTEMUSER_ID and TIMESTAMP around them.
	 */
	private static final String COLUMNS = "REASONCODE_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE, QUANTITY, PRODUCT_ID, SIZEDEFINITION_ID, QUALITYGRADE_ID, CUSTOMEROWNED, CUSTOMER_ID, PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, RECEIPTNUMBER, PROCESSBUSINESSUNIT_ID, RECEIVEDATE, WORKSTATIONCODE";

	/**
	 * Selects the id, the 16 columns, the user and the timestamp, 19 columns in all, each with the
	 * RSH alias; callers append a where clause.
	 */
	private static final String SELECT = "select RSH.RECEIVEINSTOCKHISTORY_ID, RSH." + COLUMNS.replace(", ", ", RSH.") + ", RSH.SYSTEMUSER_ID, RSH.TIMESTAMP from RECEIVEINSTOCKHISTORY RSH ";

	public PDReceiveInStockHistory()
	{
		// 19 placeholders: the id, the 16 columns, the user and the timestamp.
		CREATE = "insert into RECEIVEINSTOCKHISTORY (RECEIVEINSTOCKHISTORY_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(19) + ")";
		// Each column becomes "COL = ?", followed by the user and timestamp. bind therefore fills
		// parameters 1 to 18 and store binds the id as 19.
		STORE = "update RECEIVEINSTOCKHISTORY set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RECEIVEINSTOCKHISTORY_ID = ?";
		LOAD = SELECT + "where RSH.RECEIVEINSTOCKHISTORY_ID = ?";
		REMOVE = "delete from RECEIVEINSTOCKHISTORY where RECEIVEINSTOCKHISTORY_ID = ?";
		TABLENAME = "RECEIVEINSTOCKHISTORY";
		TABLENAME_ID = "RECEIVEINSTOCKHISTORY_ID";
	}

	/**
	 * Writes the 16 columns, the user and the current time from parameter i and returns the next
	 * free index, e.g. 2 in gives 20 out. A missing related object, or one whose id is 0 or
	 * negative, is written as NULL, which fill turns back into null.
	 */
	private int bind(PreparedStatement stmt, int i, ReceiveInStockHistory o, long sysUserID) throws SQLException
	{
		if (o.getReasonCode() == null || o.getReasonCode().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getReasonCode().getID());
		if (o.getStockRoom() == null || o.getStockRoom().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getStockRoom().getID());
		stmt.setString(i++, o.getRowCode());
		stmt.setString(i++, o.getLocationCode());
		stmt.setInt(i++, o.getQuantity());
		if (o.getProduct() == null || o.getProduct().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getProduct().getID());
		if (o.getSizeDefinition() == null || o.getSizeDefinition().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getSizeDefinition().getID());
		if (o.getQualityGrade() == null || o.getQualityGrade().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getQualityGrade().getID());
		stmt.setString(i++, o.isCustomerOwned() ? "Y" : "N");
		if (o.getCustomer() == null || o.getCustomer().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getCustomer().getID());
		if (o.getPurchaseOrderHeader() == null || o.getPurchaseOrderHeader().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getPurchaseOrderHeader().getID());
		stmt.setLong(i++, o.getPurchaseOrderNumber());
		stmt.setLong(i++, o.getReceiptNumber());
		if (o.getProcessBusinessUnit() == null || o.getProcessBusinessUnit().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getProcessBusinessUnit().getID());
		stmt.setTimestamp(i++, o.getReceiveDate());
		stmt.setString(i++, o.getWorkstationCode());
		stmt.setLong(i++, sysUserID);
		// The time written here is not set on the object.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	/**
	 * Reads the columns in SELECT order. Each foreign key is checked with wasNull right after its
	 * getLong, because getLong returns 0 for NULL. A present key becomes a new object that holds
	 * only that id.
	 */
	private static void fill(ResultSet rs, ReceiveInStockHistory o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		id = rs.getLong(i++);
		o.setReasonCode(rs.wasNull() ? null : new ReasonCode(id));
		id = rs.getLong(i++);
		o.setStockRoom(rs.wasNull() ? null : new StockRoom(id));
		o.setRowCode(rs.getString(i++));
		o.setLocationCode(rs.getString(i++));
		o.setQuantity(rs.getInt(i++));
		id = rs.getLong(i++);
		o.setProduct(rs.wasNull() ? null : new Product(id));
		id = rs.getLong(i++);
		o.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
		id = rs.getLong(i++);
		o.setQualityGrade(rs.wasNull() ? null : new QualityGrade(id));
		o.setCustomerOwned("Y".equals(rs.getString(i++)));
		id = rs.getLong(i++);
		o.setCustomer(rs.wasNull() ? null : new Customer(id));
		id = rs.getLong(i++);
		o.setPurchaseOrderHeader(rs.wasNull() ? null : new PurchaseOrderHeader(id));
		o.setPurchaseOrderNumber(rs.getLong(i++));
		o.setReceiptNumber(rs.getLong(i++));
		id = rs.getLong(i++);
		o.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		o.setReceiveDate(rs.getTimestamp(i++));
		o.setWorkstationCode(rs.getString(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, ReceiveInStockHistory o, long sysUserID) throws Exception
	{
		// The new id is parameter 1 and bind fills parameters 2 to 19; the object receives the id
		// only after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "RECEIVEINSTOCKHISTORY");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ReceiveInStockHistory o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		// bind returns 19, the position of the where clause's placeholder.
		stmt.setLong(i, o.getID());
		// An id with no row is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReceiveInStockHistory o) throws Exception
	{
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, o);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// A null criteria object or a blank where clause selects every row, ordered by id.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<ReceiveInStockHistory> list = new ArrayList<ReceiveInStockHistory>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by RSH.RECEIVEINSTOCKHISTORY_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ReceiveInStockHistory o = new ReceiveInStockHistory();
				fill(rs, o);
				list.add(o);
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
		// Only these five properties can be used in criteria. The match is case-sensitive, and any
		// other name throws IllegalArgumentException.
		switch (property)
		{
			case "stockRoom":
				return "RSH.STOCKROOM_ID";
			case "product":
				return "RSH.PRODUCT_ID";
			case "sizeDefinition":
				return "RSH.SIZEDEFINITION_ID";
			case "purchaseOrderNumber":
				return "RSH.PURCHASEORDERNUMBER";
			case "receiveDate":
				return "RSH.RECEIVEDATE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** Quantity of the reception still on stock: received minus checked out. */
	@Override
	public int getAvailableQtyForReceiveHistory(long receiveInStockHistoryID) throws ServerArchipelException
	{
		// greatest keeps the result from going negative, e.g. 10 received and 12 checked out gives
		// 0. No row, or a null result, gives 0 through number.
		return (int) number("select greatest(0, QUANTITY - QTYCHECKEDOUT) from RECEIVEINSTOCKHISTORY where RECEIVEINSTOCKHISTORY_ID = ?", receiveInStockHistoryID);
	}

	/**
	 * The receptions on the location in the stock of the reservation still to be put away (not
	 * checked out completely): received (replenishment), cancelled and checked out (put away).
	 */
	@Override
	public ArrayList<DTOCheckinMonitorReplenishment> getCheckinPutAwayLines(long stockroomLocationID, long stockReservationPerGradeID) throws ServerArchipelException
	{
		ArrayList<DTOCheckinMonitorReplenishment> list = new ArrayList<DTOCheckinMonitorReplenishment>();
		// The reservation id is bound first because its placeholder in the join comes before the
		// location's in the where clause. A reception matches the location by stock room, row and
		// location code, and the reservation by product, size and grade. A null
		// CHECKEDOUTCOMPLETELY counts as 0.
		for (Object[] r : rows("select RSH.RECEIVEINSTOCKHISTORY_ID, RSH.QUANTITY, RSH.QTYCANCELLED, RSH.QTYCHECKEDOUT from RECEIVEINSTOCKHISTORY RSH "
				+ "join STOCKROOMLOCATION SRL on SRL.STOCKROOM_ID = RSH.STOCKROOM_ID and SRL.ROWCODE = RSH.ROWCODE and SRL.LOCATIONCODE = RSH.LOCATIONCODE "
				+ "join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = ? join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID "
				+ "where SRL.STOCKROOMLOCATION_ID = ? and RSH.PRODUCT_ID = SDI.PRODUCT_ID and RSH.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID and RSH.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID "
				+ "and nvl(RSH.CHECKEDOUTCOMPLETELY, 0) = 0 order by RSH.RECEIVEINSTOCKHISTORY_ID", stockReservationPerGradeID, stockroomLocationID))
		{
			DTOCheckinMonitorReplenishment dto = new DTOCheckinMonitorReplenishment();
			dto.setID(((Number) r[0]).longValue());
			dto.setReplenishmentQty(((Number) r[1]).intValue());
			dto.setCancelledQty(((Number) r[2]).intValue());
			dto.setPutAwayQty(((Number) r[3]).intValue());
			list.add(dto);
		}
		return list;
	}

	/** The receptions of the purchase order not yet exported to the storage system. */
	@Override
	public ArrayList<ReceiveInStockHistory> getCollectionForExportKardexShuttle(long purchaseOrderNo) throws ServerArchipelException
	{
		// Only rows without a KARDEXEXPORTDATE are taken, and updateForExportKardexShuttle later
		// stamps the same rows. Filling each row costs one more query.
		ArrayList<ReceiveInStockHistory> list = selectBound("RSH.PURCHASEORDERNUMBER = ? and RSH.KARDEXEXPORTDATE is null", purchaseOrderNo);
		for (ReceiveInStockHistory rsh : list)
			fillForExportKardexShuttle(rsh);
		return list;
	}

	/**
	 * Fills what the storage-system export writes of a reception: supplier number, export batch number and remark
	 * of its purchase order, code and description (in the session's language) of the product, the size code
	 * and the quality grade code.
	 */
	private void fillForExportKardexShuttle(ReceiveInStockHistory rsh) throws ServerArchipelException
	{
		// Without a session language, 0 is bound as the language, so the description subselect may
		// find nothing.
		long languageID = getSession().getCurrentLanguage() == null ? 0 : getSession().getCurrentLanguage().getID();
		// Left joins keep the row when the purchase order, supplier, product, size or grade is
		// missing, giving nulls instead. min picks a single description if the language has
		// several.
		ArrayList<Object[]> found = rows("select S.SUPPLIER_ID, S.SUPPLIERNUMBER, POH.EXPORTBATCHNUMBER, POH.REMARK, P.CODE, "
				+ "(select min(PD.DESCRIPTION) from PRODUCT_DESC PD where PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?), "
				+ "SD.CODE, QG.CODE from RECEIVEINSTOCKHISTORY RSH "
				+ "left join PURCHASEORDERHEADER POH on POH.PURCHASEORDERHEADER_ID = RSH.PURCHASEORDERHEADER_ID "
				+ "left join SUPPLIER S on S.SUPPLIER_ID = POH.SUPPLIER_ID left join PRODUCT P on P.PRODUCT_ID = RSH.PRODUCT_ID "
				+ "left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = RSH.SIZEDEFINITION_ID "
				+ "left join QUALITYGRADE QG on QG.QUALITYGRADE_ID = RSH.QUALITYGRADE_ID where RSH.RECEIVEINSTOCKHISTORY_ID = ?", languageID, rsh.getID());
		// If the reception no longer exists, the object is left unchanged.
		if (found.isEmpty())
			return;
		Object[] r = found.get(0);
		PurchaseOrderHeader poh = rsh.getPurchaseOrderHeader();
		if (poh != null)
		{
			// The supplier is set only when the purchase order has one.
			if (r[0] != null)
			{
				poh.setSupplier(new Supplier(SqlRows.toLong(r[0])));
				poh.getSupplier().setSupplierNumber(SqlRows.toInt(r[1]));
			}
			poh.setExportBatchnumber(SqlRows.toInt(r[2]));
			poh.setRemark(SqlRows.toStr(r[3]));
		}
		// Only the reference objects that fill created are completed; a null one is skipped.
		if (rsh.getProduct() != null)
		{
			rsh.getProduct().setCode(SqlRows.toStr(r[4]));
			rsh.getProduct().setAllDescriptions(getSession().getCurrentLanguage(), SqlRows.toStr(r[5]));
		}
		if (rsh.getSizeDefinition() != null)
			rsh.getSizeDefinition().setCode(SqlRows.toStr(r[6]));
		if (rsh.getQualityGrade() != null)
			rsh.getQualityGrade().setCode(SqlRows.toStr(r[7]));
	}

	/**
	 * The receptions in the stock rooms of the plant not yet exported to the financial interface; the process
	 * business unit carries its code, which the export writes.
	 */
	@Override
	public ArrayList getRSHForPosExport(Plant plant) throws ServerArchipelException
	{
		// Only rows without FINEXPDATE are taken, and only in stock rooms managed by a business
		// unit of the plant.
		ArrayList<ReceiveInStockHistory> list = selectBound("RSH.FINEXPDATE is null and RSH.STOCKROOM_ID in (select SR.STOCKROOM_ID from STOCKROOM SR "
				+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID where BU.PLANT_ID = ?)", plant.getID());
		for (ReceiveInStockHistory rsh : list)
		{
			// One extra query per row reads the unit code.
			if (rsh.getProcessBusinessUnit() != null)
				rsh.getProcessBusinessUnit().setCode(SqlRows.firstString("select CODE from BUSINESSUNIT where BUSINESSUNIT_ID = ?", rsh.getProcessBusinessUnit().getID()));
		}
		return list;
	}

	/** Marks the receptions on the location in the stock of the reservation as checked out completely (1) or not (0). */
	@Override
	public void updateCheckedOutCompletelyForMoveStock(long fromStockRoomLocationID, long stockReservationPerGradeID, int value) throws ServerArchipelException
	{
		// Parameters follow the placeholder order: value, user, time, location, reservation. The
		// match is the one in getCheckinPutAwayLines but without the CHECKEDOUTCOMPLETELY filter,
		// so rows already marked are written again.
		update("update RECEIVEINSTOCKHISTORY RSH set CHECKEDOUTCOMPLETELY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where exists (select 1 from STOCKROOMLOCATION SRL, "
				+ "STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI where SRL.STOCKROOMLOCATION_ID = ? and SRL.STOCKROOM_ID = RSH.STOCKROOM_ID and SRL.ROWCODE = RSH.ROWCODE "
				+ "and SRL.LOCATIONCODE = RSH.LOCATIONCODE and SRG.STOCKRESERVATIONPERGRADE_ID = ? and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID "
				+ "and RSH.PRODUCT_ID = SDI.PRODUCT_ID and RSH.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID and RSH.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID)",
				value, getSysUserID(), new Timestamp(System.currentTimeMillis()), fromStockRoomLocationID, stockReservationPerGradeID);
	}

	/** Marks the receptions of the purchase order as exported to the storage system today. */
	@Override
	public void updateForExportKardexShuttle(long purchaseOrderNo) throws ServerArchipelException
	{
		// The is-null condition leaves already exported rows with their first date, so a repeated
		// call changes nothing.
		update("update RECEIVEINSTOCKHISTORY set KARDEXEXPORTDATE = CURRENT_DATE, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERNUMBER = ? and KARDEXEXPORTDATE is null",
				getSysUserID(), new Timestamp(System.currentTimeMillis()), purchaseOrderNo);
	}

	/** Adds value to a quantity column of the reception (quantity, qtyCheckedOut, qtyCancelled); the name must be a plain name. */
	@Override
	public void updateQuantity(long receiveInStockHistoryID, String column, int value) throws ServerArchipelException
	{
		// The column name goes into the SQL text, so only letters are allowed; a name with digits
		// or underscores is rejected.
		if (column == null || !column.matches("[A-Za-z]+"))
			throw new IllegalArgumentException("Wrong column : " + column);
		String col = column.toUpperCase();
		// nvl treats a NULL counter as 0, e.g. a null QTYCHECKEDOUT with value 3 becomes 3; a
		// negative value lowers the counter.
		update("update RECEIVEINSTOCKHISTORY set " + col + " = nvl(" + col + ", 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RECEIVEINSTOCKHISTORY_ID = ?", value,
				getSysUserID(), new Timestamp(System.currentTimeMillis()), receiveInStockHistoryID);
	}

	/** Receptions of the condition with its values bound. */
	private ArrayList<ReceiveInStockHistory> selectBound(String condition, Object... params) throws ServerArchipelException
	{
		ArrayList<ReceiveInStockHistory> list = new ArrayList<ReceiveInStockHistory>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + condition + " order by RSH.RECEIVEINSTOCKHISTORY_ID");
			// Parameters are bound in the order the condition's placeholders appear.
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ReceiveInStockHistory o = new ReceiveInStockHistory();
				fill(rs, o);
				list.add(o);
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
		java.util.List<Object[]> r = rows(sql, params);
		// The first column of the first row, or 0 when there is no row or that value is NULL.
		return r.isEmpty() || r.get(0)[0] == null ? 0 : ((Number) r.get(0)[0]).longValue();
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
			// When the handler returns, the method reports 0 rows updated.
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
