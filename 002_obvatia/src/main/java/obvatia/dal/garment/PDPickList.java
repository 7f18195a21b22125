/*
 * Maps pick lists between PickList objects and the PICKLIST table and gathers the pick list
 * queries and updates of the garment area. The constructor builds the SQL the PersistenceDelegate
 * base runs, and create, store and loadInfo fill it through bind and fill, which share one column
 * order. Other methods build pick lists from work order reservations or from the unique pool, move
 * lists between statuses using ids looked up in AppServer under type PL, and add picked quantities
 * to lines, locations and work order lines. Reads go through rows, number, select and lines, and
 * writes through update and execute, all on the Transaction connection.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.VCreatePickList;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for pick lists (table PICKLIST): lists of stock to pick in a processing
 * stock room, status type PL (10 proposal, 20 picking in progress, 30 confirmed, 60 issued). Their
 * lines are in PICKLISTLINE (PDPickListLine), the stock locations to pick from in
 * PICKLISTLINELOCATION and the order lines they are picked for in PICKLISTLINEORIGIN.
 */
@Repository
public class PDPickList extends PersistenceDelegate<PickList> implements IPDPickList
{
	/**
	 * Thirteen data columns, in the order bind writes them and fill reads them; CREATE, STORE and
	 * SELECT are all built from this one string.
	 */
	private static final String COLUMNS = "BUSINESSUNIT_ID, PROCESSINGSTOCKROOM_ID, ORIGIN, STATUS_ID, PICKLISTTYPE, CREATIONUSER_ID, CREATIONTIMESTAMP, AREACODE, "
			+ "MOBILEDEVICE, PICKLISTNUMBER, ROUTECONTROL_ID, PICKUSER_ID, COMPLETIONDATE";

	/**
	 * The replace call puts the PL alias on every column after the first, so the select returns
	 * PICKLIST_ID, the thirteen columns, the system user and the timestamp in that order.
	 */
	private static final String SELECT = "select PL.PICKLIST_ID, PL." + COLUMNS.replace(", ", ", PL.") + ", PL.SYSTEMUSER_ID, PL.TIMESTAMP from PICKLIST PL ";

	/** Lines of a pick list with what is still to pick (unique and non-unique stock). */
	private static final String LINES = "select PLL.PICKLISTLINE_ID, PLL.PICKLIST_ID, PLL.LINENUMBER, PLL.STOCKTYPE, PLL.STOCKRESERVATIONPERGRADE_ID, PLL.QTYTOPICK, "
			+ "PLL.QTYREQUIRED, PLL.QTYPICKED, PLL.CONFIRMEDCOMPLETELY from PICKLISTLINE PLL ";

	public PDPickList()
	{
		// Sixteen placeholders: the id, the thirteen COLUMNS, the system user and the timestamp.
		CREATE = "insert into PICKLIST (PICKLIST_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(16) + ")";
		STORE = "update PICKLIST set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLIST_ID = ?";
		LOAD = SELECT + "where PL.PICKLIST_ID = ?";
		REMOVE = "delete from PICKLIST where PICKLIST_ID = ?";
		// Reads the update info with 'for update', which locks the pick list row until the
		// transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PICKLIST where PICKLIST_ID = ? for update";
		TABLENAME = "PICKLIST";
		TABLENAME_ID = "PICKLIST_ID";
	}

	/**
	 * Writes SQL NULL for a missing object or an id of 0 or less, and the id otherwise; every link
	 * column goes through here.
	 */
	private static void setId(PreparedStatement stmt, int i, obvatia.bl.PersistentObject po) throws SQLException
	{
		if (po == null || po.getID() <= 0)
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, po.getID());
	}

	/**
	 * Fills the thirteen COLUMNS, then the system user and current time, starting at index i. It
	 * returns the next index so that create (from 2) and store (from 1) can add the id. The
	 * TIMESTAMP column always gets the current time, whatever the object holds.
	 */
	private int bind(PreparedStatement stmt, int i, PickList pl, long sysUserID) throws SQLException
	{
		setId(stmt, i++, pl.getBusinessUnit());
		setId(stmt, i++, pl.getProcessingStockroom());
		stmt.setInt(i++, pl.getOrigin());
		setId(stmt, i++, pl.getStatus());
		stmt.setInt(i++, pl.getPickListType());
		setId(stmt, i++, pl.getCreationUser());
		stmt.setTimestamp(i++, pl.getCreationTimestamp());
		stmt.setString(i++, pl.getAreaCode());
		stmt.setString(i++, pl.getMobileDevice());
		stmt.setLong(i++, pl.getPicklistNumber());
		setId(stmt, i++, pl.getRouteControl());
		setId(stmt, i++, pl.getPickUser());
		stmt.setDate(i++, pl.getCompletionDate());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, now());
		return i;
	}

	/**
	 * Each link is read with getLong followed by wasNull, so a NULL column becomes null rather
	 * than an object with id 0.
	 */
	private static void fill(ResultSet rs, PickList pl) throws SQLException
	{
		int i = 1;
		pl.setID(rs.getLong(i++));
		long id = rs.getLong(i++);
		pl.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		id = rs.getLong(i++);
		pl.setProcessingStockroom(rs.wasNull() ? null : new StockRoom(id));
		pl.setOrigin(rs.getInt(i++));
		id = rs.getLong(i++);
		pl.setStatus(rs.wasNull() ? null : new Status(id));
		pl.setPickListType(rs.getInt(i++));
		id = rs.getLong(i++);
		pl.setCreationUser(rs.wasNull() ? null : new SysUserProfile(id));
		pl.setCreationTimestamp(rs.getTimestamp(i++));
		pl.setAreaCode(rs.getString(i++));
		pl.setMobileDevice(rs.getString(i++));
		pl.setPicklistNumber(rs.getLong(i++));
		id = rs.getLong(i++);
		pl.setRouteControl(rs.wasNull() ? null : new RouteControl(id));
		id = rs.getLong(i++);
		pl.setPickUser(rs.wasNull() ? null : new SysUserProfile(id));
		pl.setCompletionDate(rs.getDate(i++));
		pl.setSystemUserID(rs.getLong(i++));
		pl.setTimestamp(rs.getTimestamp(i++));
	}

	/** A new pick list takes the next id, and the id as its number when it has none. */
	@Override
	public long create(PreparedStatement stmt, PickList pl, long sysUserID) throws Exception
	{
		// The id comes from SEQ_PICKLIST. For example, with sequence value 512 a list without a
		// number gets id 512 and number 512, while a list with a number already set keeps it.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_PICKLIST");
		if (pl.getPicklistNumber() <= 0)
			pl.setPicklistNumber(id);
		// A missing creation time is set to now before bind, so create never writes it as null.
		if (pl.getCreationTimestamp() == null)
			pl.setCreationTimestamp(now());
		stmt.setLong(1, id);
		bind(stmt, 2, pl, sysUserID);
		stmt.execute();
		pl.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PickList pl, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, pl, sysUserID);
		stmt.setLong(i, pl.getID());
		// No updated row means the id does not exist, which is reported as the NO_DATA_FOUND
		// SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickList pl) throws Exception
	{
		stmt.setLong(1, pl.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// An id with no row raises the NO_DATA_FOUND SQLException instead of leaving the
			// object unfilled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, pl);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		// A null criteria or blank clause selects all lists; 'where 0 = 0' lets an optional 'and'
		// clause follow, and results come with the highest number first.
		boolean hasWhere = where != null && where.trim().length() > 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PickList> list = new ArrayList<PickList>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by PL.PICKLISTNUMBER desc");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PickList pl = new PickList();
				fill(rs, pl);
				list.add(pl);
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
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// The dynamic, combo and search-field variants all return the full getCollection result.
		return getCollection(sc);
	}

	@Override
	public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException
	{
		return getCollection(sc);
	}

	@Override
	public ArrayList<PickList> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException
	{
		return getCollection(sc);
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Maps criteria property names to aliased columns for getSQLWhere; other names throw
		// IllegalArgumentException.
		switch (property)
		{
			case "picklistNumber":
				return "PL.PICKLISTNUMBER";
			case "businessUnit":
				return "PL.BUSINESSUNIT_ID";
			case "processingStockroom":
				return "PL.PROCESSINGSTOCKROOM_ID";
			case "origin":
				return "PL.ORIGIN";
			case "status":
				return "PL.STATUS_ID";
			case "pickListType":
				return "PL.PICKLISTTYPE";
			case "routeControl":
				return "PL.ROUTECONTROL_ID";
			case "creationTimestamp":
				return "PL.CREATIONTIMESTAMP";
			case "areaCode":
				return "PL.AREACODE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	// ---- creating pick lists ----

	/**
	 * The stock to pick for the open lines of the work orders given (ids or work orders): per work
	 * order line and reservation of its requested grade in the processing stock room, the stock
	 * type (1 non-unique, 2 unique, 3 unique with modifications) with the quantity reserved on it
	 * and the stock of that reservation; in stock room, reservation and stock type order.
	 */
	@Override
	public ArrayList getCollectionFromVCreatePickList(ArrayList workOrders) throws ServerArchipelException
	{
		// Accepts Long ids or PersistentObject work orders; a null or empty list returns an empty
		// result without querying.
		List<Long> ids = ids(workOrders);
		ArrayList<VCreatePickList> list = new ArrayList<VCreatePickList>();
		if (ids.isEmpty())
			return list;
		// The group by sums WOLR.QUANTITY per reservation, stock type and work order line, and the
		// two scalar subqueries total the reservation's unique and unique-with-modifications
		// stock, where nvl turns no stock rows into 0. Only lines whose QUANTITYORDERED exceeds
		// filled plus cancelled are read.
		String sql = "select WOLR.STOCKRESERVATIONPERGRADE_ID, WOLR.STOCKTYPE, sum(WOLR.QUANTITY), SRG.QTYNONUNIQUE, "
				+ "(select nvl(sum(SQ.QTYUNIQUE), 0) from STOCKQUANTITY SQ where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID), "
				+ "(select nvl(sum(SQ.QTYUNIQUEWITHMODIFICATIONS), 0) from STOCKQUANTITY SQ where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID), "
				+ "WOL.WORKORDERLINE_ID, WO.WORKORDER_ID, WO.WORKORDERNUMBER, WO.ALLOWPHASEDELIVERY, WO.ORIGIN, SDI.STOCKROOM_ID, SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, "
				+ "SRG.QUALITYGRADE_ID, SDI.CUSTOMEROWNED, SDI.CUSTOMER_ID, SR.CODE, SR.NAME, P.CODE, SD.CODE, QG.CODE, C.CUSTOMERNUMBER, C.NAME "
				+ "from WORKORDERLINERESERVATION WOLR "
				+ "join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = WOLR.WORKORDERLINE_ID join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID "
				+ "join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID "
				+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID join STOCKROOM SR on SR.STOCKROOM_ID = SDI.STOCKROOM_ID "
				+ "left join PRODUCT P on P.PRODUCT_ID = SDI.PRODUCT_ID left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID "
				+ "left join QUALITYGRADE QG on QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID left join CUSTOMER C on C.CUSTOMER_ID = SDI.CUSTOMER_ID "
				+ "where WO.WORKORDER_ID in (" + getParams(ids.size()) + ") and WOL.QUANTITYORDERED > WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED "
				+ "group by WOLR.STOCKRESERVATIONPERGRADE_ID, WOLR.STOCKTYPE, SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYNONUNIQUE, WOL.WORKORDERLINE_ID, WO.WORKORDER_ID, "
				+ "WO.WORKORDERNUMBER, WO.ALLOWPHASEDELIVERY, WO.ORIGIN, SDI.STOCKROOM_ID, SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, SRG.QUALITYGRADE_ID, SDI.CUSTOMEROWNED, "
				+ "SDI.CUSTOMER_ID, SR.CODE, SR.NAME, P.CODE, SD.CODE, QG.CODE, C.CUSTOMERNUMBER, C.NAME order by SDI.STOCKROOM_ID, WOLR.STOCKRESERVATIONPERGRADE_ID, WOLR.STOCKTYPE, WO.WORKORDERNUMBER, WOL.WORKORDERLINE_ID";
		// Columns are read by position: 0 to 16 hold ids, quantities and flags, and 17 to 23 hold
		// the codes and names from the joins, where num and str turn missing values into 0 and an
		// empty string.
		for (Object[] r : rows(sql, ids.toArray()))
		{
			VCreatePickList v = new VCreatePickList();
			v.setStockReservationPerGrade(new StockReservationPerGrade(num(r[0])));
			v.setStockType((int) num(r[1]));
			v.setQuantity((int) num(r[2]));
			v.setSumQuantityNonUnique((int) num(r[3]));
			v.setSumQuantityUnique((int) num(r[4]));
			v.setSumQuantityUniqueWithModifications((int) num(r[5]));
			v.setWorkOrderLine(new WorkOrderLine(num(r[6])));
			WorkOrder wo = new WorkOrder(num(r[7]));
			wo.setWorkOrderNumber(num(r[8]));
			// A flag is true only for 'Y'; any other value, including null, is false.
			wo.setAllowPhasedDelivery("Y".equals(r[9]));
			wo.setOrigin((int) num(r[10]));
			v.setWorkOrder(wo);
			// The work order origin (column 10) is set both on the work order and on the row.
			v.setOrigin((int) num(r[10]));
			StockRoom sr = new StockRoom(num(r[11]));
			sr.setCode(str(r[17]));
			sr.setName(str(r[18]));
			v.setStockRoom(sr);
			Product p = new Product(num(r[12]));
			p.setCode(str(r[19]));
			v.setProduct(p);
			SizeDefinition sd = new SizeDefinition(num(r[13]));
			sd.setCode(str(r[20]));
			v.setSizeDefinition(sd);
			QualityGrade qg = new QualityGrade(num(r[14]));
			qg.setCode(str(r[21]));
			v.setQualityGrade(qg);
			v.setCustomerOwned("Y".equals(r[15]));
			// A customer id that is null or 0 or less leaves the customer null, so its number and
			// name are read only for an actual customer.
			Customer c = r[16] == null || num(r[16]) <= 0 ? null : new Customer(num(r[16]));
			if (c != null)
			{
				c.setNumber(num(r[22]));
				c.setName(str(r[23]));
			}
			v.setCustomer(c);
			list.add(v);
		}
		return list;
	}

	/** Quantity of the reservation (stock type) already on pick lists not yet issued and not yet picked. */
	@Override
	public int getAlreadyAllocatedQty(long stockReservationPerGradeID, int stockType) throws ServerArchipelException
	{
		// greatest(0, ...) keeps a line picked beyond its quantity from lowering the sum, and
		// codes below 30 are proposal and picking in progress. For example, a line with 5 to pick
		// and 2 picked plus a line with 3 to pick and 4 picked give 3 + 0 = 3.
		return (int) number("select nvl(sum(greatest(0, PLL.QTYTOPICK - PLL.QTYPICKED)), 0) from PICKLISTLINE PLL join PICKLIST PL on PL.PICKLIST_ID = PLL.PICKLIST_ID "
				+ "join STATUS S on S.STATUS_ID = PL.STATUS_ID where PLL.STOCKRESERVATIONPERGRADE_ID = ? and PLL.STOCKTYPE = ? and S.CODE < '30'",
				stockReservationPerGradeID, stockType);
	}

	/**
	 * Builds one pick list of the business unit's unique pool items: per reservation of the
	 * customer's (or the general) stock in the product group codes given (comma separated, all when
	 * empty) the unique items reserved and not yet on a pick list. Null when there is nothing to pick.
	 */
	@Override
	public PickList generateUniqueOptimizedPickListFromPool(long businessUnitID, long customerID, String itemGroupList, long userID) throws ServerArchipelException
	{
		// Splits on commas and drops blanks, so ' A, ,B' gives [A, B], while null or an empty
		// string leaves no group filter.
		List<String> groups = new ArrayList<String>();
		if (itemGroupList != null)
			for (String g : itemGroupList.split(","))
				if (g.trim().length() > 0)
					groups.add(g.trim());
		List<Object> binds = new ArrayList<Object>();
		// Bind order follows the placeholders: the business unit, the customer twice for the
		// customer test, then each group code.
		binds.add(businessUnitID);
		binds.add(customerID);
		binds.add(customerID);
		binds.addAll(groups);
		// The third column is the unique reserved quantity minus what stock type 2 lines of lists
		// below status 30 still have to pick. A customer id of 0 or less admits only stock without
		// a customer, and any other id admits only that customer's stock. Rows come in the stock
		// room priority of the business unit.
		List<Object[]> rows = rows("select SRG.STOCKRESERVATIONPERGRADE_ID, SDI.STOCKROOM_ID, SRG.QTYUNIQUERESERVED - (select nvl(sum(PLL.QTYTOPICK - PLL.QTYPICKED), 0) "
				+ "from PICKLISTLINE PLL join PICKLIST PL on PL.PICKLIST_ID = PLL.PICKLIST_ID join STATUS S on S.STATUS_ID = PL.STATUS_ID where PLL.STOCKRESERVATIONPERGRADE_ID "
				+ "= SRG.STOCKRESERVATIONPERGRADE_ID and PLL.STOCKTYPE = 2 and S.CODE < '30') from STOCKRESERVATIONPERGRADE SRG "
				+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID join STOCKROOMSSERVICINGBU SSB on SSB.STOCKROOM_ID = SDI.STOCKROOM_ID "
				+ "join PRODUCT_LINK P on P.PRODUCT_ID = SDI.PRODUCT_ID where SSB.BUSINESSUNIT_ID = ? and (? <= 0 and nvl(SDI.CUSTOMER_ID, 0) = 0 or SDI.CUSTOMER_ID = ?) "
				+ (groups.isEmpty() ? "" : "and P.PRODUCTGROUPCODE in (" + getParams(groups.size()) + ") ") + "and SRG.QTYUNIQUERESERVED > 0 "
				+ "order by SSB.PRIORITY, SDI.STOCKROOM_ID, SRG.STOCKRESERVATIONPERGRADE_ID", binds.toArray());
		PickList pl = null;
		long line = 0;
		for (Object[] r : rows)
		{
			// Reservations with nothing left are skipped; for example, 4 reserved with 4 already
			// to pick gives 0.
			int qty = (int) num(r[2]);
			if (qty <= 0)
				continue;
			// The header is created at the first reservation with a quantity, so no empty list is
			// stored. Its processing stock room is that reservation's, and later rows from other
			// stock rooms still go into the same list.
			if (pl == null)
			{
				pl = new PickList();
				pl.setBusinessUnit(new BusinessUnit(businessUnitID));
				pl.setProcessingStockroom(new StockRoom(num(r[1])));
				pl.setOrigin(1);
				pl.setStatus(new Status(AppServer.getInstance().getStatusID("PL", "10", getSession().getLocale())));
				pl.setCreationUser(new SysUserProfile(userID));
				create(pl);
			}
			// Each line gets the next SEQ_PICKLISTLINE id, line numbers 1, 2, 3 in row order,
			// stock type 2, and the remaining quantity as both to pick and required, with nothing
			// picked and not confirmed.
			update("insert into PICKLISTLINE (PICKLISTLINE_ID, PICKLIST_ID, LINENUMBER, STOCKTYPE, STOCKRESERVATIONPERGRADE_ID, QTYTOPICK, QTYREQUIRED, QTYPICKED, "
					+ "CONFIRMEDCOMPLETELY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 2, ?, ?, ?, 0, 'N', ?, ?)", getSequenceNextVal("SEQ_PICKLISTLINE"), pl.getID(),
					++line, num(r[0]), qty, qty, getSysUserID(), now());
		}
		// Null when every reservation was skipped.
		return pl;
	}

	// ---- status and assignment ----

	private long status(String code) throws ServerArchipelException
	{
		// Resolves a PL status code to its id in the session's locale.
		return AppServer.getInstance().getStatusID("PL", code, getSession().getLocale());
	}

	private void setStatus(long pickListId, String code) throws ServerArchipelException
	{
		// The system user and time are written along with the status, as in every update here.
		update("update PICKLIST set STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLIST_ID = ?", status(code), getSysUserID(), now(), pickListId);
	}

	/** Assigned to a picking device user: picking in progress by that user. */
	@Override
	public void updatePickListAfterAssignToPDA(long pickListId, long performedByUserId) throws ServerArchipelException
	{
		update("update PICKLIST set STATUS_ID = ?, PICKUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLIST_ID = ?", status("20"), performedByUserId, getSysUserID(),
				now(), pickListId);
	}

	/** A cancelled assignment: back to proposal, without picking user and device. */
	@Override
	public void updatePickListAfterCancel(long pickListId) throws ServerArchipelException
	{
		// INPROCESS is cleared as well, so getMinPickListIdForPickingAssistant can offer the list
		// again.
		update("update PICKLIST set STATUS_ID = ?, PICKUSER_ID = null, MOBILEDEVICE = null, INPROCESS = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLIST_ID = ?",
				status("10"), getSysUserID(), now(), pickListId);
	}

	@Override
	public void updatePickListToPickingInProgress(long pickListId) throws ServerArchipelException
	{
		setStatus(pickListId, "20");
	}

	/** Issued (60) with the completion date of today. */
	@Override
	public void updatePickListStatusAfterIssue(long pickListId) throws ServerArchipelException
	{
		// COMPLETIONDATE takes the database CURRENT_DATE, not the application clock.
		update("update PICKLIST set STATUS_ID = ?, COMPLETIONDATE = CURRENT_DATE, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLIST_ID = ?", status("60"), getSysUserID(),
				now(), pickListId);
	}

	/** Marks the pick list as being processed (at a workstation: the session's workstation) or frees it. */
	@Override
	public void updateInProcessAtWorkstation(PickList pickList, boolean inProcess, boolean atWorkstation) throws ServerArchipelException
	{
		// The workstation code is used only when atWorkstation is set and the session has a
		// workstation; otherwise it is null.
		String workstation = atWorkstation && getSession() != null && getSession().getWorkstation() != null ? getSession().getWorkstation().getCode() : null;
		// Freeing the list (inProcess false) always clears the workstation.
		update("update PICKLIST set INPROCESS = ?, INPROCESSWORKSTATION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLIST_ID = ?", inProcess ? "Y" : "N",
				inProcess ? workstation : null, getSysUserID(), now(), pickList.getID());
	}

	@Override
	public boolean isPickListStatusProposalOrInProgress(long pickListId) throws ServerArchipelException
	{
		// True when the list exists with status 10 or 20; a missing list counts 0 and gives false.
		return number("select count(*) from PICKLIST PL join STATUS S on S.STATUS_ID = PL.STATUS_ID where PL.PICKLIST_ID = ? and S.CODE in ('10', '20')", pickListId) > 0;
	}

	@Override
	public boolean isPrintPickListFromPDA(long pickListId) throws ServerArchipelException
	{
		return number("select count(*) from PICKLIST where PICKLIST_ID = ? and PRINTFROMPDA = 'Y'", pickListId) > 0;
	}

	@Override
	public boolean isPickingSequenceRelatedToPickListId(long pickingSequenceId, long pickListId) throws ServerArchipelException
	{
		return number("select count(*) from PICKLISTPICKINGSEQUENCE PPS join PICKLISTLINE PLL on PLL.PICKLISTLINE_ID = PPS.PICKLISTLINE_ID "
				+ "where PPS.PICKLISTPICKINGSEQUENCE_ID = ? and PLL.PICKLIST_ID = ?", pickingSequenceId, pickListId) > 0;
	}

	// ---- picking assistant ----

	/**
	 * The first pick list to pick with the assistant: of the customer's orders (all when 0 or
	 * less), in proposal or picking by the user, not being processed at another workstation; -1
	 * when there is none.
	 */
	@Override
	public long getMinPickListIdForPickingAssistant(long customerId, long userId, String workstationCode) throws ServerArchipelException
	{
		// 'and' binds tighter than 'or', so the status test means code 10, or code 20 picked by
		// userId. A list qualifies when it is not in process or is in process at this workstation.
		// The customer test is skipped for an id of 0 or less; otherwise a line must originate
		// from a work order of that customer. nvl(min, -1) gives -1 when nothing matches.
		return number("select nvl(min(PL.PICKLIST_ID), -1) from PICKLIST PL join STATUS S on S.STATUS_ID = PL.STATUS_ID where (S.CODE = '10' or S.CODE = '20' and PL.PICKUSER_ID = ?) "
				+ "and (nvl(PL.INPROCESS, 'N') = 'N' or PL.INPROCESSWORKSTATION = ?) and (? <= 0 or exists (select 1 from PICKLISTLINE PLL join PICKLISTLINEORIGIN PLO "
				+ "on PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID join WORKORDER WO "
				+ "on WO.WORKORDER_ID = WOL.WORKORDER_ID where PLL.PICKLIST_ID = PL.PICKLIST_ID and WO.CUSTOMER_LINK_ID = ?))", userId, workstationCode, customerId, customerId);
	}

	@Override
	public PickList getPickListForPickingAssistant(long pickListId) throws ServerArchipelException
	{
		// Null when no list has that id.
		List<PickList> l = select(SELECT + "where PL.PICKLIST_ID = ?", pickListId);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The pick list to pick from for the order (work order id): the newest one not yet confirmed, or any when value is false. */
	@Override
	public PickList getPickListForPickingScan(long orderId, boolean openOnly) throws ServerArchipelException
	{
		// openOnly true binds 'Y', so only lists below status 30 qualify; false binds 'N' and
		// drops the status test. Descending id order makes the first element the newest.
		List<PickList> l = select(SELECT + "join STATUS S on S.STATUS_ID = PL.STATUS_ID where PL.PICKLIST_ID in (select PLL.PICKLIST_ID from PICKLISTLINE PLL "
				+ "join PICKLISTLINEORIGIN PLO on PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID "
				+ "where WOL.WORKORDER_ID = ?) and (? = 'N' or S.CODE < '30') order by PL.PICKLIST_ID desc", orderId, openOnly ? "Y" : "N");
		return l.isEmpty() ? null : l.get(0);
	}

	/** Per pick list line of the list: line id, line number, quantity to pick and picked, for assigning it to a device. */
	@Override
	public ArrayList getPickListInfoForAssignPDA(long pickListId) throws ServerArchipelException
	{
		// The rows are returned as raw Object arrays in line number order.
		return new ArrayList<Object[]>(rows("select PLL.PICKLISTLINE_ID, PLL.LINENUMBER, PLL.QTYTOPICK, PLL.QTYPICKED from PICKLISTLINE PLL "
				+ "where PLL.PICKLIST_ID = ? order by PLL.LINENUMBER", pickListId));
	}

	// ---- lines ----

	/** Lines of the list picked from active stock (stock type 1 on active stock locations): the non-unique lines. */
	@Override
	public ArrayList getPickListLinesItemsActiveStock(long pickListId) throws ServerArchipelException
	{
		return lines(LINES + "where PLL.PICKLIST_ID = ? and PLL.STOCKTYPE = 1 order by PLL.LINENUMBER", pickListId);
	}

	/** Lines of the list with a quantity picked from stock. */
	@Override
	public ArrayList<PickListLine> getPickListLinesItemsFromStock(long pickListId) throws ServerArchipelException
	{
		// Stock type is not filtered, so lines of any stock type with a picked quantity are
		// returned.
		return lines(LINES + "where PLL.PICKLIST_ID = ? and PLL.QTYPICKED > 0 order by PLL.LINENUMBER", pickListId);
	}

	/** As getPickListLinesItemsFromStock; reimbursable items are those of customer owned stock. */
	@Override
	public ArrayList getPickListLinesItemsFromStock(long pickListId, boolean itemIsReimbursable) throws ServerArchipelException
	{
		// The joins reach the stock definition of each line's reservation, whose CUSTOMEROWNED
		// flag is compared with 'Y' or 'N'.
		return lines(LINES + "join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = PLL.STOCKRESERVATIONPERGRADE_ID "
				+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID where PLL.PICKLIST_ID = ? and PLL.QTYPICKED > 0 "
				+ "and SDI.CUSTOMEROWNED = ? order by PLL.LINENUMBER", pickListId, itemIsReimbursable ? "Y" : "N");
	}

	/** 1 when every line of the pick lists of the work order is confirmed completely, otherwise 0. */
	@Override
	public int isPickListCompletelyConfirmed(long orderId) throws ServerArchipelException
	{
		// Counts the order's lines not yet confirmed, with nvl treating a NULL flag as 'N'; an
		// order without pick list lines also gives 1.
		return number("select count(*) from PICKLISTLINE PLL join PICKLISTLINEORIGIN PLO on PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID join WORKORDERLINE WOL "
				+ "on WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID where WOL.WORKORDER_ID = ? and nvl(PLL.CONFIRMEDCOMPLETELY, 'N') = 'N'", orderId) == 0 ? 1 : 0;
	}

	@Override
	public boolean getAllPickListsProcessed(long orderId) throws ServerArchipelException
	{
		return getAllPickListsProcessed(orderId, false);
	}

	/** True when every pick list of the work order is confirmed or issued (or, with linesPreparation, all its lines are picked). */
	@Override
	public boolean getAllPickListsProcessed(long orderId, boolean linesPreparation) throws ServerArchipelException
	{
		// With linesPreparation, any line picked short counts as open; otherwise any list below
		// status 30 does. An order with no pick lists counts as processed.
		return number("select count(*) from PICKLIST PL join STATUS S on S.STATUS_ID = PL.STATUS_ID join PICKLISTLINE PLL on PLL.PICKLIST_ID = PL.PICKLIST_ID "
				+ "join PICKLISTLINEORIGIN PLO on PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID "
				+ "where WOL.WORKORDER_ID = ? and " + (linesPreparation ? "PLL.QTYPICKED < PLL.QTYTOPICK" : "S.CODE < '30'"), orderId) == 0;
	}

	/** Number of pick lists of the purchase orders or requests (origins of their lines) not yet confirmed. */
	@Override
	public int getAllPickListOrdersProcessed(ArrayList purchaseOrderHeaderIds, ArrayList requestIds) throws ServerArchipelException
	{
		List<Long> po = ids(purchaseOrderHeaderIds);
		List<Long> req = ids(requestIds);
		// When both lists are empty, 0 is returned without a query.
		if (po.isEmpty() && req.isEmpty())
			return 0;
		// Purchase order ids are bound first and request ids second, matching the placeholder
		// order. An empty side becomes '1 = 0', so its branch of the 'or' matches nothing.
		List<Object> binds = new ArrayList<Object>(po);
		binds.addAll(req);
		return (int) number("select count(distinct PL.PICKLIST_ID) from PICKLIST PL join STATUS S on S.STATUS_ID = PL.STATUS_ID join PICKLISTLINE PLL "
				+ "on PLL.PICKLIST_ID = PL.PICKLIST_ID join PICKLISTLINEORIGIN PLO on PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID where S.CODE < '30' and ("
				+ (po.isEmpty() ? "1 = 0" : "upper(PLO.BASELINETABLE) = 'PURCHASEORDERLINE' and PLO.BASELINETABLE_LINK_ID in (select POL.PURCHASEORDERLINE_ID "
						+ "from PURCHASEORDERLINE POL where POL.PURCHASEORDERHEADER_ID in (" + getParams(po.size()) + "))")
				+ " or " + (req.isEmpty() ? "1 = 0" : "upper(PLO.BASELINETABLE) = 'PURCHASEREQUEST' and PLO.BASELINETABLE_LINK_ID in (" + getParams(req.size()) + ")") + ")",
				binds.toArray());
	}

	/** Pick lists of the route controls given, to be printed (not yet issued). */
	@Override
	public ArrayList getAllPickListsToPrintForRouteStatusControls(ArrayList routeControlIds) throws ServerArchipelException
	{
		List<Long> ids = ids(routeControlIds);
		// No route controls give an empty list without a query.
		if (ids.isEmpty())
			return new ArrayList();
		// Codes below 60 exclude issued lists.
		return select(SELECT + "join STATUS S on S.STATUS_ID = PL.STATUS_ID where PL.ROUTECONTROL_ID in (" + getParams(ids.size()) + ") and S.CODE < '60' "
				+ "order by PL.PICKLISTNUMBER", ids.toArray());
	}

	/** Pick lists of the route control of the route stop, not yet issued, whose orders are moved with the stop. */
	@Override
	public ArrayList getPickListsForMoveStops(long routeStopId) throws ServerArchipelException
	{
		// A list qualifies when any of its lines originates from a work order of the route stop.
		return select(SELECT + "join STATUS S on S.STATUS_ID = PL.STATUS_ID where S.CODE < '60' and PL.PICKLIST_ID in (select PLL.PICKLIST_ID from PICKLISTLINE PLL "
				+ "join PICKLISTLINEORIGIN PLO on PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID "
				+ "join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID where WO.ROUTESTOP_ID = ?) order by PL.PICKLISTNUMBER", routeStopId);
	}

	/** Number of the work order the pick list line (origin) was picked for, 0 when none. */
	@Override
	public long getWONumberForPL(long pickListLineId) throws ServerArchipelException
	{
		// nvl(max) gives 0 when no work order line origin exists; with several origins the highest
		// number is returned.
		return number("select nvl(max(WO.WORKORDERNUMBER), 0) from PICKLISTLINEORIGIN PLO join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID "
				+ "join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID where PLO.PICKLISTLINE_ID = ? and upper(PLO.BASELINETABLE) = 'WORKORDERLINE'", pickListLineId);
	}

	// ---- picked quantities ----

	@Override
	public void updatePickedQuantity(int pickedQuantity, long pickListLineId) throws SQLException
	{
		// The quantity is added to the stored value in the database, so a negative quantity lowers
		// it.
		execute("update PICKLISTLINE set QTYPICKED = QTYPICKED + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINE_ID = ?", pickedQuantity, pickListLineId);
	}

	@Override
	public void updatePickedQuantityForLocation(int pickedQuantity, long pickListLineLocationId) throws SQLException
	{
		execute("update PICKLISTLINELOCATION set QTYPICKED = QTYPICKED + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINELOCATION_ID = ?", pickedQuantity,
				pickListLineLocationId);
	}

	/** Adds the picked quantity to the work order lines the pick list line was picked for. */
	@Override
	public void updatePickedQuantityForWorkOrderLine(int pickedQuantity, long pickListLineId) throws SQLException
	{
		execute("update WORKORDERLINE set QUANTITYPICKED = QUANTITYPICKED + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERLINE_ID in (select PLO.BASELINETABLE_LINK_ID "
				+ "from PICKLISTLINEORIGIN PLO where PLO.PICKLISTLINE_ID = ? and upper(PLO.BASELINETABLE) = 'WORKORDERLINE')", pickedQuantity, pickListLineId);
	}

	/** The pick list when one of its lines picks from the location (for updating the stock there), null otherwise. */
	@Override
	public PickList getPickListDetailsForUpdateStock(long pickListId, long locationId) throws SQLException
	{
		// The count checks that some line of the list picks from the location before the list is
		// loaded.
		try
		{
			if (number("select count(*) from PICKLISTLINELOCATION PLLL join PICKLISTLINE PLL on PLL.PICKLISTLINE_ID = PLLL.PICKLISTLINE_ID "
					+ "where PLL.PICKLIST_ID = ? and PLLL.STOCKROOMLOCATION_ID = ?", pickListId, locationId) == 0)
				return null;
			return getPickListForPickingAssistant(pickListId);
		}
		catch (ServerArchipelException e)
		{
			// Query failures are rethrown as SQLException, with the original as its cause, to fit
			// the declared exception.
			throw new SQLException(e.getMessage(), e);
		}
	}

	// ---- helpers ----

	private static Timestamp now()
	{
		return new Timestamp(System.currentTimeMillis());
	}

	private static long num(Object o)
	{
		// Null reads as 0; any other value must be a Number.
		return o == null ? 0 : ((Number) o).longValue();
	}

	private static String str(Object o)
	{
		// Null reads as an empty string, so codes of missing joins stay non-null.
		return o == null ? "" : o.toString();
	}

	private static List<Long> ids(List<?> list)
	{
		List<Long> ids = new ArrayList<Long>();
		if (list != null)
			for (Object o : list)
				ids.add(o instanceof Number ? ((Number) o).longValue() : ((obvatia.bl.PersistentObject) o).getID());
		return ids;
	}

	private void execute(String sql, int quantity, long id) throws SQLException
	{
		// try-with-resources closes the statement, and SQL errors reach the caller directly
		// instead of going to ExceptionHandlerServer.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			// Binds quantity, system user, current time and id, the placeholder order shared by
			// all three picked-quantity statements.
			DbUtils.bind(stmt, quantity, getSysUserID(), now(), id);
			stmt.executeUpdate();
		}
	}

	private ArrayList<PickList> select(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<PickList> list = new ArrayList<PickList>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PickList pl = new PickList();
				fill(rs, pl);
				list.add(pl);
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

	private ArrayList<PickListLine> lines(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<PickListLine> list = new ArrayList<PickListLine>();
		for (Object[] r : rows(sql, params))
		{
			// Columns follow the LINES layout by position; a NULL reservation stays null instead
			// of becoming id 0.
			PickListLine pll = new PickListLine(num(r[0]));
			pll.setPickList(new PickList(num(r[1])));
			pll.setLineNumber(num(r[2]));
			pll.setStockType((int) num(r[3]));
			pll.setStockReservationPerGrade(r[4] == null ? null : new StockReservationPerGrade(num(r[4])));
			pll.setQtyToPick((int) num(r[5]));
			pll.setQtyRequired((int) num(r[6]));
			pll.setQtyPicked((int) num(r[7]));
			pll.setConfirmedCompletely("Y".equals(r[8]));
			list.add(pll);
		}
		return list;
	}


	private long number(String sql, Object... params) throws ServerArchipelException
	{
		List<Object[]> r = rows(sql, params);
		// The first column of the first row, or 0 when there is no row or the value is null.
		return r.isEmpty() ? 0 : num(r.get(0)[0]);
	}

	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Returns the number of affected rows, or 0 when handle returns after an error.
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
