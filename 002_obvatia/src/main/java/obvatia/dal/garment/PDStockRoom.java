/*
 * Maps stock rooms between table STOCKROOM and StockRoom objects, and answers stock, pick list and
 * purchase questions with SQL run on the connection of the current Transaction. The constructor
 * builds the inherited insert, update, load, delete and lock statements from the one COLUMNS list,
 * and bind and fill walk that list in the same order, so all three must change together. Most
 * lookups go through the private helpers select, number and update, or the imported rows, and pass
 * their parameters positionally. Besides create and store, decreaseUniqueStock,
 * recalculatePrWoLinks and resetPOBoxQuantityCorrections also write to the database.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.customer.Address;
import obvatia.bl.garment.ProductSizeQuality;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockValueDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.plant.DTOBusinessUnit;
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
 * Persistence delegate for stock rooms (table STOCKROOM): the business units they serve
 * (STOCKROOMSSERVICINGBU, priority 1 first), their suppliers (STOCKROOMSUPPLIER), and stock
 * questions over their locations (STOCKQUANTITY per reservation per grade and location).
 */
@Repository
public class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom
{
	/**
	 * The column order here fixes the order of the placeholders in CREATE and STORE and of the
	 * result columns of SELECT, so bind and fill must follow it exactly. There are 17 columns;
	 * with the id, SYSTEMUSER_ID and TIMESTAMP that makes 20 values per row.
	 */
	private static final String COLUMNS = "CODE, NAME, SERVICEEMBLEM, MANAGEDBYBU_ID, FIXEDSTOCKROOM, VOLUMECHECK, CREATEPICKLISTPERAREA, REGISTERPICKINGFORWORKORDER, "
			+ "REGISTERPICKINGFORSALESNOTE, REGISTERPICKINGFORGENERALPOOL, REGISTERPICKINGFORCUSTOMERPOOL, REGISTERPICKINGFORSTOCKDELIVER, DELIVERYADDRESS_ID, "
			+ "MOVEITEMSINTOTRANSIT, TRANSITLOCATION_ID, USEGRADECATEGORYDEFECT, BACKORDERSINAVAILABLECALC";

	/**
	 * The replace puts the SR. alias before every column after the first, and the literal SR.
	 * covers the first. The result columns are the id, the 17 COLUMNS, the user and the timestamp,
	 * which is the order fill reads them in (positions 1 to 20).
	 */
	private static final String SELECT = "select SR.STOCKROOM_ID, SR." + COLUMNS.replace(", ", ", SR.") + ", SR.SYSTEMUSER_ID, SR.TIMESTAMP from STOCKROOM SR ";

	/** Items on stock of a STOCKQUANTITY row. */
	private static final String SQ_ITEMS = "(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + SQ.QTYNONUNIQUE)";

	/**
	 * Sets the SQL strings that the PersistenceDelegate base runs. getParams(20) gives one
	 * placeholder per value: the id, the 17 columns, the user and the timestamp. STORE turns the
	 * list into "CODE = ?, NAME = ?, …" and appends the last " = ?", then puts the id last, which
	 * is where store binds it.
	 */
	public PDStockRoom()
	{
		CREATE = "insert into STOCKROOM (STOCKROOM_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(20) + ")";
		STORE = "update STOCKROOM set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKROOM_ID = ?";
		LOAD = SELECT + "where SR.STOCKROOM_ID = ?";
		REMOVE = "delete from STOCKROOM where STOCKROOM_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKROOM where STOCKROOM_ID = ? for update";
		TABLENAME = "STOCKROOM";
		TABLENAME_ID = "STOCKROOM_ID";
	}

	/**
	 * Flags are stored as the strings Y and N. fill reads them back as true only for exactly "Y",
	 * so a null or any other value becomes false.
	 */
	private static String yn(boolean b)
	{
		return b ? "Y" : "N";
	}

	/**
	 * A missing reference and an id of zero or below are both written as SQL NULL. This way an
	 * object that was never saved does not end up stored as a foreign key.
	 */
	private static void setId(PreparedStatement stmt, int i, obvatia.bl.PersistentObject po) throws SQLException
	{
		if (po == null || po.getID() <= 0)
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, po.getID());
	}

	/**
	 * Binds the 17 columns, the user and the current time, starting at position i, and returns the
	 * next free position. create starts at 2 after the id and gets 21 back. store starts at 1 and
	 * gets 20 back, which is the position of the where clause's STOCKROOM_ID.
	 */
	private int bind(PreparedStatement stmt, int i, StockRoom sr, long sysUserID) throws SQLException
	{
		stmt.setString(i++, sr.getCode());
		stmt.setString(i++, sr.getName());
		stmt.setString(i++, yn(sr.isServiceEmblem()));
		setId(stmt, i++, sr.getManagedByBU());
		stmt.setString(i++, yn(sr.isFixedStockroom()));
		stmt.setString(i++, yn(sr.isVolumeCheck()));
		stmt.setString(i++, yn(sr.isCreatePickListPerArea()));
		stmt.setString(i++, yn(sr.isRegisterPickingForWorkorder()));
		stmt.setString(i++, yn(sr.isRegisterPickingForSalesNote()));
		stmt.setString(i++, yn(sr.isRegisterPickingForGeneralPool()));
		stmt.setString(i++, yn(sr.isRegisterPickingForCustomerPool()));
		stmt.setString(i++, yn(sr.isRegisterPickingForStockDeliver()));
		setId(stmt, i++, sr.getDeliveryAddress());
		stmt.setInt(i++, sr.getMoveItemsIntoTransit());
		setId(stmt, i++, sr.getTransitLocation());
		stmt.setString(i++, yn(sr.isUseGradecategoryDefect()));
		stmt.setInt(i++, sr.getBackOrdersInAvailableCalc());
		stmt.setLong(i++, sysUserID);
		// The timestamp is always the time of this call, not the one held on the object.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	/**
	 * Reads one row of SELECT in column order. The result set must already be positioned on a row.
	 */
	private static void fill(ResultSet rs, StockRoom sr) throws SQLException
	{
		int i = 1;
		sr.setID(rs.getLong(i++));
		sr.setCode(rs.getString(i++));
		sr.setName(rs.getString(i++));
		sr.setServiceEmblem("Y".equals(rs.getString(i++)));
		// getLong returns 0 for a NULL column, so wasNull is what tells an absent business unit
		// (null) from a real one.
		long id = rs.getLong(i++);
		sr.setManagedByBU(rs.wasNull() ? null : new BusinessUnit(id));
		sr.setFixedStockroom("Y".equals(rs.getString(i++)));
		sr.setVolumeCheck("Y".equals(rs.getString(i++)));
		sr.setCreatePickListPerArea("Y".equals(rs.getString(i++)));
		sr.setRegisterPickingForWorkorder("Y".equals(rs.getString(i++)));
		sr.setRegisterPickingForSalesNote("Y".equals(rs.getString(i++)));
		sr.setRegisterPickingForGeneralPool("Y".equals(rs.getString(i++)));
		sr.setRegisterPickingForCustomerPool("Y".equals(rs.getString(i++)));
		sr.setRegisterPickingForStockDeliver("Y".equals(rs.getString(i++)));
		id = rs.getLong(i++);
		sr.setDeliveryAddress(rs.wasNull() ? null : new Address(id));
		sr.setMoveItemsIntoTransit(rs.getInt(i++));
		id = rs.getLong(i++);
		sr.setTransitLocation(rs.wasNull() ? null : new StockRoomLocation(id));
		sr.setUseGradecategoryDefect("Y".equals(rs.getString(i++)));
		sr.setBackOrdersInAvailableCalc(rs.getInt(i++));
		sr.setSystemUserID(rs.getLong(i++));
		sr.setTimestamp(rs.getTimestamp(i++));
	}

	/**
	 * Takes the id from sequence SEQ_STOCKROOM before the insert. The id is set on the object only
	 * after execute succeeds, so a failed insert leaves the object's old id in place.
	 */
	@Override
	public long create(PreparedStatement stmt, StockRoom sr, long sysUserID) throws Exception
	{
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_STOCKROOM");
		stmt.setLong(1, id);
		bind(stmt, 2, sr, sysUserID);
		stmt.execute();
		sr.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StockRoom sr, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, sr, sysUserID);
		stmt.setLong(i, sr.getID());
		// An update that changes no row, for example because the id is not in the table, is
		// reported as an SQLException with NO_DATA_FOUND as the vendor code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Loads the row by the object's id into the same object. The statement belongs to the caller;
	 * only the result set is closed here. A missing row raises the same NO_DATA_FOUND exception as
	 * store.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, StockRoom sr) throws Exception
	{
		stmt.setLong(1, sr.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, sr);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The details of a stock room: the suppliers it buys from. */
	@Override
	public void loadDetails(StockRoom sr) throws ServerArchipelException
	{
		sr.setAllSuppliers(getAllSuppliers(sr.getID()));
	}

	/**
	 * Lists stock rooms by code. "where 0 = 0" lets the optional criteria be joined on with " and
	 * ". Variables are bound only when the criteria gave a non-blank where clause. A null criteria
	 * lists every stock room. Errors are passed to ExceptionHandlerServer.handle, and the list
	 * gathered up to that point is returned if handle does not throw.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StockRoom> list = new ArrayList<StockRoom>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by SR.CODE");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				StockRoom sr = new StockRoom();
				fill(rs, sr);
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
	 * Maps the property names used in SelectionCriteria to SR columns for getSQLWhere. Any other
	 * name throws IllegalArgumentException, and a null name throws NullPointerException because it
	 * is a switch on a String.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		switch (property)
		{
			case "code":
				return "SR.CODE";
			case "name":
				return "SR.NAME";
			case "managedByBU":
				return "SR.MANAGEDBYBU_ID";
			case "fixedStockroom":
				return "SR.FIXEDSTOCKROOM";
			case "serviceEmblem":
				return "SR.SERVICEEMBLEM";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	// ---- stock rooms of business units, plants and customers ----

	/** The stock room serving the business unit with the highest priority (1 first), null when it is served by none. */
	@Override
	public StockRoom getStockRoomWithHighestPriorityForBusinessUnit(long businessUnitID) throws ServerArchipelException
	{
		// The tie-break on STOCKROOM_ID makes the choice repeatable when two stock rooms have the
		// same priority. All serving stock rooms are loaded, but only the first is used.
		List<StockRoom> l = select(SELECT + "join STOCKROOMSSERVICINGBU SSB on SSB.STOCKROOM_ID = SR.STOCKROOM_ID where SSB.BUSINESSUNIT_ID = ? "
				+ "order by SSB.PRIORITY, SR.STOCKROOM_ID", businessUnitID);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * Stock rooms serving the business unit in priority order; purchaseOnly keeps the purchase
	 * stock rooms, withManaged adds those the business unit manages without serving it.
	 */
	@Override
	public ArrayList getAllStockRoomsServicedByBUForCombo(BusinessUnit businessUnit, boolean purchaseOnly, boolean withManaged) throws ServerArchipelException
	{
		// A null business unit is bound as -1, which no serving row matches, so only managed rooms
		// can be found then (and none when withManaged is false).
		long buID = businessUnit == null ? -1 : businessUnit.getID();
		// The business unit test sits in the left join's ON clause, so stock rooms that do not
		// serve the unit still come back with null SSB columns, and the where clause then picks
		// rows. "and" binds tighter than "or", so with both flags set, managed rooms are added
		// whatever their purchase flag. nvl(…, 999999) puts managed-only rooms after every serving
		// room, sorted by code. The parameter array holds one id, or two when withManaged adds its
		// placeholder.
		return select(SELECT + "left join STOCKROOMSSERVICINGBU SSB on SSB.STOCKROOM_ID = SR.STOCKROOM_ID and SSB.BUSINESSUNIT_ID = ? "
				+ "where (SSB.BUSINESSUNIT_ID is not null " + (purchaseOnly ? "and SSB.PURCHASESTOCKROOM = 'Y' " : "") + (withManaged ? "or SR.MANAGEDBYBU_ID = ? " : "")
				+ ") order by nvl(SSB.PRIORITY, 999999), SR.CODE", withManaged ? new Object[] { buID, buID } : new Object[] { buID });
	}

	@Override
	public boolean isBUServicingStockroom(long stockRoomID, long businessUnitID) throws ServerArchipelException
	{
		// Any number of matching rows counts as servicing.
		return number("select count(*) from STOCKROOMSSERVICINGBU where STOCKROOM_ID = ? and BUSINESSUNIT_ID = ?", stockRoomID, businessUnitID) > 0;
	}

	/** The business unit that manages the stock room (its id, code, description and plant), null when none. */
	@Override
	public DTOBusinessUnit getManagedByBUForStockRoom(long stockRoomID) throws ServerArchipelException
	{
		// The inner join on MANAGEDBYBU_ID returns no row when the stock room has no managing
		// business unit, and null is returned for that.
		List<Object[]> r = rows("select BU.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, BU.PLANT_ID from STOCKROOM SR join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID "
				+ "where SR.STOCKROOM_ID = ?", stockRoomID);
		if (r.isEmpty())
			return null;
		Object[] b = r.get(0);
		// num turns a null plant into 0 here, while getPlantForStockroom gives -1 for the same
		// case.
		return new DTOBusinessUnit(num(b[0]), str(b[1]), str(b[2]), num(b[3]), null);
	}

	/** Plant of the business unit managing the stock room, -1 when unknown. */
	@Override
	public long getPlantForStockroom(long stockRoomID) throws ServerArchipelException
	{
		List<Object[]> r = rows("select BU.PLANT_ID from STOCKROOM SR join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID where SR.STOCKROOM_ID = ?", stockRoomID);
		// Both a missing row and a null PLANT_ID give -1.
		return r.isEmpty() || r.get(0)[0] == null ? -1 : num(r.get(0)[0]);
	}

	/** The stock room a customer's orders are processed in: the one of its default business unit with the highest priority. */
	@Override
	public StockRoom getOrderingStockRoomForCustomer(long customerID) throws ServerArchipelException
	{
		// Only the customer's default business unit counts. A customer without one, or an unknown
		// customer id, gives null.
		List<StockRoom> l = select(SELECT + "join STOCKROOMSSERVICINGBU SSB on SSB.STOCKROOM_ID = SR.STOCKROOM_ID join CUSTOMER C on C.DEFAULTBUSINESSUNIT_ID = SSB.BUSINESSUNIT_ID "
				+ "where C.CUSTOMER_ID = ? order by SSB.PRIORITY, SR.STOCKROOM_ID", customerID);
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long reasonCodeID, boolean fixedOnly)
			throws ServerArchipelException
	{
		// Looks up the customer's default business unit first. max over no rows gives a single
		// NULL row, and nvl turns it into -1, so an unknown customer or one without a default unit
		// passes -1 on.
		return getDefaultStockroomForPLPC(customerID, productID, sizeDefinitionID, finishingMethodID, reasonCodeID, fixedOnly,
				number("select nvl(max(DEFAULTBUSINESSUNIT_ID), -1) from CUSTOMER where CUSTOMER_ID = ?", customerID));
	}

	/**
	 * Stock room to deliver the customer's product from: the stock room of the reason code serving the
	 * business unit, else the product's default stock room, else the business unit's stock room of
	 * the highest priority; fixedOnly only accepts a fixed stock room (null otherwise).
	 */
	@Override
	public StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long reasonCodeID, boolean fixedOnly,
			long businessUnitID) throws ServerArchipelException
	{
		// First choice: stock rooms that are linked to the reason code and also serve the business
		// unit, in priority order.
		List<StockRoom> l = select(SELECT + "join STOCKROOMSPERREASONCODE SPR on SPR.STOCKROOM_ID = SR.STOCKROOM_ID join STOCKROOMSSERVICINGBU SSB "
				+ "on SSB.STOCKROOM_ID = SR.STOCKROOM_ID where SPR.REASONCODE_ID = ? and SSB.BUSINESSUNIT_ID = ? order by SSB.PRIORITY, SR.STOCKROOM_ID", reasonCodeID, businessUnitID);
		if (l.isEmpty())
			l = select(SELECT + "join PRODUCT P on P.DEFAULTSTOCKROOM_ID = SR.STOCKROOM_ID where P.PRODUCT_ID = ?", productID);
		StockRoom sr = l.isEmpty() ? getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID) : l.get(0);
		// fixedOnly does not fall back to a later choice. If the chosen room is not fixed, the
		// answer is null. "&&" binds tighter than "||", so this reads as sr == null or (fixedOnly
		// and not fixed).
		return sr == null || fixedOnly && !sr.isFixedStockroom() ? null : sr;
	}

	/** Id of the stock room with the code, -1 when there is none. */
	@Override
	public long getStockRoomByCode(String stockRoomCode) throws ServerArchipelException
	{
		// If several stock rooms share a code, the first row the database returns wins, because
		// the query has no ordering.
		List<Object[]> r = rows("select STOCKROOM_ID from STOCKROOM where CODE = ?", stockRoomCode);
		return r.isEmpty() ? -1 : num(r.get(0)[0]);
	}

	/** Stock rooms managed by the business units of the plant, where pick lists are made. */
	@Override
	public ArrayList getStockRoomsForPickListForPlant(long plantID) throws ServerArchipelException
	{
		// The inner join leaves out stock rooms that have no managing business unit.
		return select(SELECT + "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID where BU.PLANT_ID = ? order by SR.CODE", plantID);
	}

	/** The mobile device's pick list stock room when it has one of the plant, else the plant's first pick list stock room; -1 when none. */
	@Override
	public long getDefaultStockRoomIDForPickListForPlant(long plantID, long mobileDeviceID) throws ServerArchipelException
	{
		// The joins accept the device's pick list stock room only when its managing business unit
		// is in the given plant. nvl(max(…), -1) turns "no device", "no stock room" and "other
		// plant" all into -1.
		long device = number("select nvl(max(MD.PICKLISTSTOCKROOM_ID), -1) from MOBILEDEVICE MD join STOCKROOM SR on SR.STOCKROOM_ID = MD.PICKLISTSTOCKROOM_ID "
				+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID where MD.MOBILEDEVICE_ID = ? and BU.PLANT_ID = ?", mobileDeviceID, plantID);
		if (device > 0)
			return device;
		List<StockRoom> l = getStockRoomsForPickListForPlant(plantID);
		// The fallback is the plant's pick list stock room with the lowest code, since
		// getStockRoomsForPickListForPlant sorts by SR.CODE.
		return l.isEmpty() ? -1 : l.get(0).getID();
	}

	/** The suppliers (Supplier) the stock room buys from. */
	@Override
	public ArrayList getAllSuppliers(long stockRoomID) throws ServerArchipelException
	{
		// Each Supplier carries only its id; nothing else is loaded.
		ArrayList<Supplier> list = new ArrayList<Supplier>();
		for (Object[] r : rows("select SUPPLIER_ID from STOCKROOMSUPPLIER where STOCKROOM_ID = ? order by SUPPLIER_ID", stockRoomID))
			list.add(new Supplier(num(r[0])));
		return list;
	}

	// ---- stock ----

	/**
	 * Takes the unique item off the stock quantity of its location (with modifications for a
	 * customer work station); returns the stock quantity changed, null when the item is not on stock.
	 */
	@Override
	public StockQuantity decreaseUniqueStock(long uniqueItemID, boolean isCWS) throws ServerArchipelException
	{
		// Finds the STOCKQUANTITY row that holds the item. The location and grade come from
		// UNIQUEITEMFIXEDINFO. The stock definition must match the location's stock room, product
		// and size, the related customer (null on both sides compares as 0) and the customer owned
		// flag (null on the item counts as N). The reservation per grade is matched on the item's
		// quality grade. Only the first row found is used.
		List<Object[]> r = rows("select SQ.STOCKRESERVATIONPERGRADE_ID, SQ.STOCKROOMLOCATION_ID from UNIQUEITEM UI "
				+ "join UNIQUEITEMFIXEDINFO UIF on UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID join STOCKROOMLOCATION SRL on SRL.STOCKROOMLOCATION_ID = UIF.STOCKROOMLOCATION_ID "
				+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKROOM_ID = SRL.STOCKROOM_ID and SDI.PRODUCT_ID = UI.PRODUCT_ID and SDI.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID "
				+ "and nvl(SDI.CUSTOMER_ID, 0) = nvl(UI.RELATEDCUSTOMER_ID, 0) and SDI.CUSTOMEROWNED = nvl(UI.CUSTOMEROWNED, 'N') "
				+ "join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and SRG.QUALITYGRADE_ID = UIF.QUALITYGRADE_ID "
				+ "join STOCKQUANTITY SQ on SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID "
				+ "where UI.UNIQUEITEM_ID = ?", uniqueItemID);
		if (r.isEmpty())
			return null;
		String col = isCWS ? "QTYUNIQUEWITHMODIFICATIONS" : "QTYUNIQUE";
		long srgID = num(r.get(0)[0]);
		long locationID = num(r.get(0)[1]);
		// greatest(0, …) keeps the count from going below zero: a QTYUNIQUE of 3 becomes 2, and 0
		// stays 0. The number of rows updated is not checked.
		update("update STOCKQUANTITY set " + col + " = greatest(0, " + col + " - 1), SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKRESERVATIONPERGRADE_ID = ? "
				+ "and STOCKROOMLOCATION_ID = ?", getSysUserID(), new Timestamp(System.currentTimeMillis()), srgID, locationID);
		// Reads the row again so the returned object holds the quantities after the update. If the
		// row cannot be read, the quantities keep the defaults of a new StockQuantity.
		List<Object[]> q = rows("select QTYUNIQUE, QTYUNIQUEWITHMODIFICATIONS, QTYNONUNIQUE from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?",
				srgID, locationID);
		StockQuantity sq = new StockQuantity();
		sq.setStockReservationPerGrade(new StockReservationPerGrade(srgID));
		sq.setStockRoomLocation(new StockRoomLocation(locationID));
		if (!q.isEmpty())
		{
			sq.setQtyUnique(num(q.get(0)[0]));
			sq.setQtyUniqueWithModifications(num(q.get(0)[1]));
			sq.setQtyNonUnique(num(q.get(0)[2]));
		}
		return sq;
	}

	/** Items on stock at the location (of the product; -1 for all) in the customer owned or general stock (of the related customer when given). */
	@Override
	public long getActualStockPerStandardLocation(long stockroomLocationID, long productID, boolean customerOwned, long customerRelatedID) throws ServerArchipelException
	{
		// The "? <= 0" tests make a product id or customer id of zero or below match everything.
		// For example, productID -1 with customerRelatedID 12 sums all products of customer 12 at
		// the location. nvl returns 0 when no row matches.
		return number("select nvl(sum" + SQ_ITEMS + ", 0) from STOCKQUANTITY SQ join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID "
				+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID where SQ.STOCKROOMLOCATION_ID = ? "
				+ "and (? <= 0 or SDI.PRODUCT_ID = ?) and SDI.CUSTOMEROWNED = ? and (? <= 0 or SDI.CUSTOMER_ID = ?)", stockroomLocationID, productID, productID,
				yn(customerOwned), customerRelatedID, customerRelatedID);
	}

	/**
	 * Physical stock and reserved quantity (two Longs) of the item in the processing stock room, in
	 * grades of the priority or better, unique or non-unique items, the customer's stock (customer
	 * id above 0) or the general stock; the reservations of the work order line itself do not count.
	 */
	@Override
	public ArrayList getPhysicalAndReservedStock(long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority, boolean codeUniquely,
			long processingStockRoomID, long wolID) throws ServerArchipelException
	{
		// Shared filter for the queries below. The customer test keeps only definitions without a
		// customer when customerID is 0 or below. Otherwise it keeps only that customer's
		// definitions; for example, customerID 7 matches SDI.CUSTOMER_ID 7 only.
		String from = " from STOCKRESERVATIONPERGRADE SRG join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID "
				+ "join QUALITYGRADE QG on QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID where SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? "
				+ "and SDI.CUSTOMEROWNED = ? and (? <= 0 and nvl(SDI.CUSTOMER_ID, 0) = 0 or SDI.CUSTOMER_ID = ?) and QG.PRIORITY <= ?";
		Object[] binds = { processingStockRoomID, productID, sizeDefinitionID, yn(customerOwned), customerID, customerID, priority };
		// Unique stock is counted from the STOCKQUANTITY rows of each reservation (unique plus
		// with modifications, over all locations). Non-unique stock is taken from the reservation
		// row's own QTYNONUNIQUE.
		long physical = number("select nvl(sum(" + (codeUniquely ? "(select nvl(sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS), 0) from STOCKQUANTITY SQ "
				+ "where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID)" : "SRG.QTYNONUNIQUE") + "), 0)" + from, binds);
		// concat puts wolID in front of the shared binds, because the subtracted query's first
		// placeholder is the work order line and the subquery then repeats the shared filter. Only
		// reservations of the matching kind are subtracted: STOCKTYPE 1 rows for non-unique stock,
		// all others for unique stock.
		long reserved = number("select nvl(sum(" + (codeUniquely ? "SRG.QTYUNIQUERESERVED + SRG.QTYUNIQUEWIITHMODIFRESERVED" : "SRG.QTYNONUNIQUERESERVED") + "), 0)" + from, binds)
				- number("select nvl(sum(WOLR.QUANTITY), 0) from WORKORDERLINERESERVATION WOLR where WOLR.WORKORDERLINE_ID = ? and WOLR.STOCKTYPE " + (codeUniquely ? "<> 1" : "= 1")
						+ " and WOLR.STOCKRESERVATIONPERGRADE_ID in (select SRG.STOCKRESERVATIONPERGRADE_ID" + from + ")", concat(wolID, binds));
		ArrayList<Long> result = new ArrayList<Long>();
		result.add(Long.valueOf(physical));
		// The reserved figure is clamped at zero. For example, 5 reserved in total, 2 of them for
		// this line, gives 3; 2 in total with 3 for this line gives 0. Index 0 of the list is
		// physical stock and index 1 is reserved stock.
		result.add(Long.valueOf(Math.max(0, reserved)));
		return result;
	}

	/** True when the stock room of the reservation registers picking for work orders. */
	@Override
	public boolean isStockRegisterPicking(long srgID) throws ServerArchipelException
	{
		return number("select count(*) from STOCKRESERVATIONPERGRADE SRG join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID "
				+ "join STOCKROOM SR on SR.STOCKROOM_ID = SDI.STOCKROOM_ID where SRG.STOCKRESERVATIONPERGRADE_ID = ? and SR.REGISTERPICKINGFORWORKORDER = 'Y'", srgID) > 0;
	}

	/** True when the item (product and size) has stock at more than one location. */
	@Override
	public boolean isStoredInMultipleLocation(long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		// Counts distinct locations with a positive item total across all stock rooms and
		// customers for the product and size; two or more locations give true.
		return number("select count(distinct SQ.STOCKROOMLOCATION_ID) from STOCKQUANTITY SQ join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID "
				+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID where SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? "
				+ "and " + SQ_ITEMS + " > 0", productID, sizeDefinitionID) > 1;
	}

	/**
	 * True when the location can take the item: it holds no stock of another item (of another
	 * customer when the stock changes to customer related).
	 */
	@Override
	public boolean isValidLocation(long productID, long sizeDefinitionID, long locationID, boolean changeCustomerRelated, long changeCustomerNo) throws ServerArchipelException
	{
		// A location is blocked by any stocked row of another product or size. When
		// changeCustomerRelated is true, a row of the same item for another customer also blocks
		// it (a null customer compares as 0). For example, a location holding 4 of this item for
		// customer 7 is valid for customer 7 and invalid for customer 8. An empty location is
		// always valid.
		return number("select count(*) from STOCKQUANTITY SQ join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID "
				+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID where SQ.STOCKROOMLOCATION_ID = ? and " + SQ_ITEMS + " > 0 "
				+ "and (SDI.PRODUCT_ID <> ? or SDI.SIZEDEFINITION_ID <> ? or ? = 'Y' and nvl(SDI.CUSTOMER_ID, 0) <> ?)", locationID, productID, sizeDefinitionID,
				yn(changeCustomerRelated), changeCustomerNo) == 0;
	}

	/** Stock rows selected for processing non-unique stock, in product and size order. */
	private static final String NON_UNIQUE_STOCK_FROM = " from STOCKRESERVATIONPERGRADE SRG join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID "
			+ "join QUALITYGRADE QG on QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID join PRODUCT P on P.PRODUCT_ID = SDI.PRODUCT_ID "
			+ "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID left join STOCKQUANTITY SQ on SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
			+ "and SQ.STOCKROOMLOCATION_ID = ? where SDI.STOCKROOM_ID = ? and P.CODE between nvl(?, P.CODE) and nvl(?, P.CODE) "
			+ "and SD.CODE between nvl(?, SD.CODE) and nvl(?, SD.CODE) and (? = 0 or ? = 1 and QG.NEWGARMENT = 'Y' or ? = 2 and nvl(QG.NEWGARMENT, 'N') = 'N') "
			+ "and SDI.CUSTOMEROWNED = ? and (? = 'N' and nvl(SDI.CUSTOMER_ID, 0) = 0 or ? = 'Y' and SDI.CUSTOMER_ID = ?) "
			+ "and (case when ? = 'Y' then nvl(SQ.QTYNONUNIQUE, 0) else SRG.QTYNONUNIQUE end) > 0 ";

	/**
	 * The order must match the 14 placeholders of NON_UNIQUE_STOCK_FROM. The location id comes
	 * first because it sits in the left join's ON clause. Then come the stock room, the product
	 * and size code bounds (a null bound leaves that side open through nvl), and the grade three
	 * times (0 is any grade, 1 new-garment grades only, 2 the others). Last are the customer owned
	 * and customer related flags, the customer and the per-location switch. With that switch on, a
	 * reservation without a quantity row at the location counts as 0 and is dropped by the "> 0"
	 * filter.
	 */
	private static Object[] nonUniqueBinds(long minStockroomID, long minLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode,
			int stockGrade, boolean custRelated, boolean custOwned, long customerNo, boolean perLocation)
	{
		return new Object[] { minLocationID, minStockroomID, minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockGrade, stockGrade, stockGrade, yn(custOwned),
				yn(custRelated), yn(custRelated), customerNo, yn(perLocation) };
	}

	/**
	 * Per stock definition of the source stock room and location, the non-unique quantity to move
	 * (StockDefinitionPerItem with product and size codes; the quantity in maxQtyNew, the reserved
	 * part in maxQtyUsed).
	 */
	@Override
	public ArrayList getProductsForProcessNonUniqueStock(long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, String minProductCode,
			String maxProductCode, String minSizeCode, String maxSizeCode, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo,
			boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, long changeCustomerNo, boolean isStoreNonUniqueQtyPerLocationMin)
			throws ServerArchipelException
	{
		ArrayList<StockDefinitionPerItem> list = new ArrayList<StockDefinitionPerItem>();
		// One row per stock definition, summing its reservations over all matching grades. The
		// per-location flag appears twice: as a Y/N literal written into the select text, and as
		// the last bind value for the where clause. Both come from yn, so they always agree.
		for (Object[] r : rows("select SDI.STOCKDEFINITIONPERITEM_ID, SDI.PRODUCT_ID, P.CODE, SDI.SIZEDEFINITION_ID, SD.CODE, sum(case when '"
				+ yn(isStoreNonUniqueQtyPerLocationMin) + "' = 'Y' then nvl(SQ.QTYNONUNIQUE, 0) else SRG.QTYNONUNIQUE end), sum(SRG.QTYNONUNIQUERESERVED)" + NON_UNIQUE_STOCK_FROM
				+ "group by SDI.STOCKDEFINITIONPERITEM_ID, SDI.PRODUCT_ID, P.CODE, SDI.SIZEDEFINITION_ID, SD.CODE order by P.CODE, SD.CODE",
				nonUniqueBinds(minStockroomID, minLocationID, minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockGrade, bStockCustRelated, bStockCustOwned,
						stockCustomerNo, isStoreNonUniqueQtyPerLocationMin)))
		{
			StockDefinitionPerItem sdi = new StockDefinitionPerItem(num(r[0]));
			Product p = new Product(num(r[1]));
			p.setCode(str(r[2]));
			SizeDefinition sd = new SizeDefinition(num(r[3]));
			sd.setCode(str(r[4]));
			sdi.setProduct(p);
			sdi.setSizeDefinition(sd);
			// The StockRoom carries only the source stock room id.
			sdi.setStockRoom(new StockRoom(minStockroomID));
			sdi.setMaxQtyNew(num(r[5]));
			sdi.setMaxQtyUsed(num(r[6]));
			list.add(sdi);
		}
		return list;
	}

	/** The reservations (with their stock definition and the quantity at the source location) whose non-unique stock is moved. */
	@Override
	public ArrayList getStockResForProcessNonUniqueStock(long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, String minProductCode,
			String maxProductCode, String minSizeCode, String maxSizeCode, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo,
			boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, long changeCustomerNo, boolean isStoreNonUniqueQtyPerLocationMin)
			throws ServerArchipelException
	{
		ArrayList<StockReservationPerGrade> list = new ArrayList<StockReservationPerGrade>();
		// Unlike getProductsForProcessNonUniqueStock, there is no grouping here: one entry per
		// reservation. The quantity is always the one at the source location, with 0 when the
		// reservation has no quantity row there, whatever the per-location flag says.
		for (Object[] r : rows("select SRG.STOCKRESERVATIONPERGRADE_ID, SDI.STOCKDEFINITIONPERITEM_ID, nvl(SQ.QTYNONUNIQUE, 0)" + NON_UNIQUE_STOCK_FROM + "order by P.CODE, SD.CODE",
				nonUniqueBinds(minStockroomID, minLocationID, minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockGrade, bStockCustRelated, bStockCustOwned,
						stockCustomerNo, isStoreNonUniqueQtyPerLocationMin)))
		{
			StockReservationPerGrade srg = new StockReservationPerGrade(num(r[0]));
			srg.setStockDefinitionPerItem(new StockDefinitionPerItem(num(r[1])));
			// The location quantity is narrowed to int.
			srg.setQtyOnStock((int) num(r[2]));
			list.add(srg);
		}
		return list;
	}

	/** True when the stock selected for moving has reservations on it. */
	@Override
	public boolean getReservationForStock(long minStockroomID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGrade,
			boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo) throws ServerArchipelException
	{
		// Uses the same stock room, code, grade and customer filters as NON_UNIQUE_STOCK_FROM,
		// without the location join or the positive-stock test. Any reserved unique, modified or
		// non-unique quantity makes the answer true.
		return number("select count(*) from STOCKRESERVATIONPERGRADE SRG join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID "
				+ "join QUALITYGRADE QG on QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID join PRODUCT P on P.PRODUCT_ID = SDI.PRODUCT_ID "
				+ "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID where SDI.STOCKROOM_ID = ? and P.CODE between nvl(?, P.CODE) and nvl(?, P.CODE) "
				+ "and SD.CODE between nvl(?, SD.CODE) and nvl(?, SD.CODE) and (? = 0 or ? = 1 and QG.NEWGARMENT = 'Y' or ? = 2 and nvl(QG.NEWGARMENT, 'N') = 'N') "
				+ "and SDI.CUSTOMEROWNED = ? and (? = 'N' and nvl(SDI.CUSTOMER_ID, 0) = 0 or ? = 'Y' and SDI.CUSTOMER_ID = ?) "
				+ "and SRG.QTYUNIQUERESERVED + SRG.QTYUNIQUEWIITHMODIFRESERVED + SRG.QTYNONUNIQUERESERVED > 0", minStockroomID, minProductCode, maxProductCode, minSizeCode,
				maxSizeCode, stockGrade, stockGrade, stockGrade, yn(bStockCustOwned), yn(bStockCustRelated), yn(bStockCustRelated), stockCustomerNo) > 0;
	}

	/**
	 * Valuation of the stock of the (first) reservation: the grade's valuation method and the
	 * average purchase price of the item's received purchase order lines in that stock room.
	 */
	@Override
	public StockValueDTO getProductValue(ArrayList<ProductSizeQuality> pvList, long id, boolean received) throws ServerArchipelException
	{
		// A null or empty list returns a DTO carrying only the id, with no query.
		StockValueDTO dto = new StockValueDTO(id);
		if (pvList == null || pvList.isEmpty())
			return dto;
		// Only the first entry's reservation is valued. The left join on QUALITYGRADE gives
		// valuation method 0 when the reservation has no grade. When received is true, only lines
		// with a received quantity enter the average; otherwise all of the stock room's lines for
		// the product and size do. With no line, the price is 0.
		List<Object[]> r = rows("select nvl(QG.STOCKVALUATIONMETHOD, 0), (select nvl(avg(POL.PURCHASEPRICE), 0) from PURCHASEORDERLINE POL join PURCHASEORDERHEADER POH "
				+ "on POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID where POH.STOCKROOM_ID = SDI.STOCKROOM_ID and POL.PRODUCT_LINK_ID = SDI.PRODUCT_ID "
				+ "and POL.SIZEDEFINITION_LINK_ID = SDI.SIZEDEFINITION_ID and (? = 'N' or POL.QUANTITYRECEIVED > 0)) from STOCKRESERVATIONPERGRADE SRG "
				+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID left join QUALITYGRADE QG on QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID "
				+ "where SRG.STOCKRESERVATIONPERGRADE_ID = ?", yn(received), pvList.get(0).getStockReservationPerGrade_ID());
		if (!r.isEmpty())
		{
			dto.setStockValuationMethod((int) num(r.get(0)[0]));
			dto.setCalculationPrice(r.get(0)[1] == null ? 0 : ((Number) r.get(0)[1]).doubleValue());
		}
		return dto;
	}

	/**
	 * Links the open purchase requests to the work order lines they were made for again: a work
	 * order line still open and without a purchase order line gets the request's line.
	 */
	@Override
	public void recalculatePrWoLinks() throws SQLException
	{
		// Picks the highest POL id among the request's order lines. If the request has no line
		// yet, the subquery gives NULL and the work order line stays unlinked. A line counts as
		// open while the quantity ordered exceeds filled plus cancelled: 10 ordered, 6 filled and
		// 4 cancelled is not open.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("update WORKORDERLINE WOL set PURCHASEORDERLINE_ID = (select max(POL.PURCHASEORDERLINE_ID) "
				+ "from PURCHASEORDERLINE POL where POL.PURCHASEREQUEST_ID = WOL.PURCHASEREQUEST_ID) where WOL.PURCHASEREQUEST_ID is not null and WOL.PURCHASEORDERLINE_ID is null "
				+ "and WOL.QUANTITYORDERED > WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED"))
		{
			stmt.executeUpdate();
		}
	}

	/** Clears the box quantity corrections of the purchase order lines of the stock room's orders still open. */
	@Override
	public void resetPOBoxQuantityCorrections(long stockRoomID) throws SQLException
	{
		// Selects the stock room's orders whose status code is below '30'. The codes are compared
		// as strings.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("update PURCHASEORDERLINE POL set QUANTITYORDEREDSTOCK = 0 where POL.PURCHASEORDERHEADER_ID in "
				+ "(select POH.PURCHASEORDERHEADER_ID from PURCHASEORDERHEADER POH join STATUS S on S.STATUS_ID = POH.STATUS_ID where POH.STOCKROOM_ID = ? and S.CODE < '30')"))
		{
			stmt.setLong(1, stockRoomID);
			stmt.executeUpdate();
		}
	}

	// ---- helpers ----

	private static long num(Object o)
	{
		// Null becomes 0. A value that is not a Number throws ClassCastException.
		return o == null ? 0 : ((Number) o).longValue();
	}

	private static String str(Object o)
	{
		return o == null ? null : o.toString();
	}

	/**
	 * Returns a new array with first at index 0 and the rest after it; rest itself is not changed.
	 */
	private static Object[] concat(Object first, Object[] rest)
	{
		Object[] all = new Object[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}

	/**
	 * Runs a stock room query whose columns follow SELECT and fills one StockRoom per row. As in
	 * getCollection, a failure goes to ExceptionHandlerServer.handle, and the rows read so far are
	 * returned if handle does not throw.
	 */
	private ArrayList<StockRoom> select(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StockRoom> list = new ArrayList<StockRoom>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				StockRoom sr = new StockRoom();
				fill(rs, sr);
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
	 * Returns the first column of the first row, and 0 when there is no row or the value is null.
	 * Count and nvl(…) queries always give one row, so callers that need -1 for "none" must build
	 * it into the SQL, as the nvl(max(…), -1) lookups do.
	 */
	private long number(String sql, Object... params) throws ServerArchipelException
	{
		List<Object[]> r = rows(sql, params);
		return r.isEmpty() ? 0 : num(r.get(0)[0]);
	}

	/**
	 * Returns the number of rows changed, or 0 after passing a failure to
	 * ExceptionHandlerServer.handle. The statement is closed in every case.
	 */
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
