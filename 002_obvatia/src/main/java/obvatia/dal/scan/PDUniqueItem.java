/*
 * Handles the UNIQUEITEM row shared by every garment and, around it, the look-ups and bulk changes
 * that the scan, stock, flag and plant processes call. create and store write the shared row
 * through UniqueItemPDHelper, then the row of the item's kind, the fixed info and the flags, with
 * one user and time; the statement passed in is not used for that. Look-ups go through
 * getUniqueItemID, which builds one filter and tries the primary ID before the secondary ID, and
 * through loadItem, which picks the pool or non-pool class and loads it with that class's
 * delegate. The private queryLong, update and ids wrappers hand SQL errors to
 * ExceptionHandlerServer and, when it returns, yield 0, 0 or an empty list.
 */
package obvatia.dal.scan;

import static obvatia.dal.scan.UniqueItemPDHelper.exec;
import static obvatia.dal.scan.UniqueItemPDHelper.firstLong;
import static obvatia.dal.scan.UniqueItemPDHelper.inMarkers;
import static obvatia.dal.scan.UniqueItemPDHelper.longs;
import static obvatia.dal.scan.UniqueItemPDHelper.rows;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.InterfaceIndaut;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.RecalculateEndDateForRentProcedures;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.ga.GAUniqueItemDTO;
import obvatia.dto.la.LAUniqueItemDTO;
import obvatia.dto.ra.GarmentIDDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for UNIQUEITEM, the general data of every garment (pool and non-pool):
 * look-ups by ID code (primary ID, or secondary ID in SECONDARYUNIQUEITEM), and the bulk updates
 * of the plant processes. An item is loaded as such through the delegate of its kind
 * (UNIQUEITEMNONPOOL or UNIQUEITEMPOOL); this one reads and writes the shared row.
 */
@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	private static final Logger logger = Logger.getLogger(PDUniqueItem.class);

	/**
	 * Status type and code of the ragged items, and of the items in circulation.
	 */
	private static final String STATUSTYPE_UI = "UI";
	private static final String STATUS_RAGGED = "40";
	private static final String STATUS_IN_CIRCULATION = "20";
	/**
	 * Code of assigned items; putItemsInCirculation moves items of this status into circulation.
	 */
	private static final String STATUS_ASSIGNED = "30";
	/** Automatic flag type of the replacement flag (AppServer.getAutoFlag). */
	private static final int AUTOFLAG_REPLACEMENT = 4;
	/**
	 * Stay type of the garments and stay number of the items in the deposit stock.
	 */
	private static final int STAYTYPE_GARMENT = 1;
	private static final int STAYNR_DEPOSIT_STOCK = 45;

	/**
	 * Subquery of the ragged status IDs, built only from constants so it can be inlined. Callers
	 * write status_id is null or status_id not in it, because a null status fails a bare not in
	 * and would drop items without a status.
	 */
	private static final String RAGGED_STATUS_SQL = "(select s.status_id from status s where s.statustype = '" + STATUSTYPE_UI + "' and s.code = '" + STATUS_RAGGED + "')";

	/**
	 * CREATE and STORE hold a select of one constant row; create and store write through
	 * UniqueItemPDHelper on the transaction connection instead of the statement they receive.
	 */
	public PDUniqueItem() {
		super();
		TABLENAME = "UNIQUEITEM";
		TABLENAME_ID = "UNIQUEITEM_ID";
		LOAD = "select " + UniqueItemPDHelper.FIELDS + " from UNIQUEITEM ui where ui.uniqueitem_id = ?";
		REMOVE = "delete from UNIQUEITEM where uniqueitem_id = ?";
		CREATE = "select 1 from dual";
		STORE = "select 1 from dual";
	}

	/**
	 * Takes the next UNIQUEITEM ID and sets it on the item first, because the helper insert, the
	 * row of the kind, the fixed info and the flags all key on it. The shared row and the kind's
	 * row get one and the same timestamp. An item of neither subclass gets only the shared row,
	 * fixed info and flags.
	 */
	@Override
	public long create(PreparedStatement stmt, UniqueItem ui, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		ui.setID(id);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		UniqueItemPDHelper.insert(Transaction.getConnection(), ui, sysUserID, now);
		// the row of the item's kind, as the delegates of the kinds create it
		if (ui instanceof UniqueItemNonPool) {
			PDUniqueItemNonPool.insertRow((UniqueItemNonPool) ui, sysUserID, now);
		} else if (ui instanceof UniqueItemPool) {
			PDUniqueItemPool.insertRow((UniqueItemPool) ui, sysUserID, now);
		}
		PDUniqueItemFixedInfo.storeWithItem(ui.getUniqueItemFixedInfo(), id, sysUserID);
		storeFlags(ui);
		return id;
	}

	/**
	 * The flags of the item marked for insertion, change or removal (their database flag) are
	 * written with the item.
	 */
	private static void storeFlags(UniqueItem ui) throws ServerArchipelException {
		// A null or empty flag list leaves the stored flags as they are; the flag delegate is
		// fetched from the application context on each call.
		if (ui.getAllUniqueItemFlags() != null && !ui.getAllUniqueItemFlags().isEmpty()) {
			obvatia.bl.Main.getBean(IPDUniqueItemFlag.class).storeAll(ui.getID(), ui.getAllUniqueItemFlags());
		}
	}

	/**
	 * Updates the shared row first; zero rows means the ID is unknown and raises NO_DATA_FOUND
	 * before the kind's row, fixed info or flags are touched. The rest mirrors create, with one
	 * timestamp for both rows.
	 */
	@Override
	public void store(PreparedStatement stmt, UniqueItem ui, long sysUserID) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if (UniqueItemPDHelper.update(Transaction.getConnection(), ui, sysUserID, now) == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		if (ui instanceof UniqueItemNonPool) {
			PDUniqueItemNonPool.storeRow((UniqueItemNonPool) ui, sysUserID, now);
		} else if (ui instanceof UniqueItemPool) {
			PDUniqueItemPool.storeRow((UniqueItemPool) ui, sysUserID, now);
		}
		PDUniqueItemFixedInfo.storeWithItem(ui.getUniqueItemFixedInfo(), ui.getID(), sysUserID);
		storeFlags(ui);
	}

	/**
	 * Reads only the shared UNIQUEITEM columns, starting at column 1 of the helper's field list;
	 * no row raises NO_DATA_FOUND.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItem ui) throws Exception {
		stmt.setLong(1, ui.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			UniqueItemPDHelper.read(rs, ui, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the item's kind, its secondary IDs, fixed info and flags go before the UNIQUEITEM row.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// Each delete may match no rows, so an item without a kind row, secondary IDs or fixed
		// info passes through; errors go through update to ExceptionHandlerServer.
		update("delete from UNIQUEITEMFLAG where uniqueitem_id = ?", id);
		update("delete from UNIQUEITEMNONPOOL where uniqueitem_id = ?", id);
		update("delete from UNIQUEITEMPOOL where uniqueitem_id = ?", id);
		update("delete from SECONDARYUNIQUEITEM where uniqueitem_id = ?", id);
		update("delete from UNIQUEITEMFIXEDINFO where uniqueitem_id = ?", id);
	}

	/**
	 * The details of the item: its secondary ID and the general data of its customer, product,
	 * stay, status and business unit.
	 */
	@Override
	public void loadDetails(UniqueItem ui) throws ServerArchipelException {
		UniqueItemPDHelper.loadDetails(ui);
	}

	/**
	 * 0=0 lets the optional condition be appended with and; variables are bound only when one
	 * exists and items come ordered by primary ID. The class is chosen per row from the fifteenth
	 * field: 0 gives UniqueItemNonPool, any other value UniqueItemPool, and since getInt gives 0
	 * for NULL a null there also means non-pool.
	 */
	@Override
	public ArrayList<UniqueItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<UniqueItem> al = new ArrayList<UniqueItem>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + UniqueItemPDHelper.FIELDS + " from UNIQUEITEM ui where 0=0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql = sql + " and " + sqlWhere;
			}
			stmt = Transaction.getConnection().prepareStatement(sql + " order by ui.primaryid");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItem ui = rs.getInt(15) == 0 ? new UniqueItemNonPool() : new UniqueItemPool();
				UniqueItemPDHelper.read(rs, ui, 1);
				al.add(ui);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Maps the bean properties, plus the upper-case UNIQUEITEM_ID, to columns with the ui alias
	 * used in getCollection; any other name throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("primaryID")) {
			return "ui.PRIMARYID";
		} else if (property.equals("customer")) {
			return "ui.CUSTOMER_ID";
		} else if (property.equals("product")) {
			return "ui.PRODUCT_ID";
		} else if (property.equals("sizeDefinition")) {
			return "ui.SIZEDEFINITION_ID";
		} else if (property.equals("status")) {
			return "ui.STATUS_ID";
		} else if (property.equals("stay")) {
			return "ui.STAY_ID";
		} else if (property.equals("businessUnit")) {
			return "ui.BUSINESSUNIT_ID";
		} else if (property.equals("UNIQUEITEM_ID")) {
			return "ui.UNIQUEITEM_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * The business unit of the session, -1 without a session.
	 */
	private long currentBusinessUnitID() {
		try {
			// Any runtime exception on the way to the unit, whatever its cause, yields -1, which
			// getUniqueItemID takes as no known business unit.
			return getSession().getCurrentBusinessUnit().getID();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/**
	 * Loads the item with the ID through the delegate of its kind (pool or non-pool); null when
	 * the ID is not above 0.
	 */
	private UniqueItem loadItem(long uniqueItemID, boolean withDetails) throws ServerArchipelException {
		if (uniqueItemID <= 0) {
			return null;
		}
		// isPoolItem decides the class (pool item values 1 and 3 are pool). With details
		// genericLoad loads the item; without, only loadInfo of the delegate registered for that
		// class runs.
		UniqueItem ui = isPoolItem(uniqueItemID) ? new UniqueItemPool(uniqueItemID) : new UniqueItemNonPool(uniqueItemID);
		if (withDetails) {
			genericLoad(ui);
		} else {
			getPersistenceDelegateByPO((Class<UniqueItem>) ui.getClass()).loadInfo(ui);
		}
		return ui;
	}

	/**
	 * Loads one item per ID in list order, without details; an ID of 0 or below puts a null at its
	 * place in the result.
	 */
	private ArrayList<UniqueItem> loadItems(List<Long> uniqueItemIDs) throws ServerArchipelException {
		ArrayList<UniqueItem> result = new ArrayList<UniqueItem>();
		for (Long id : uniqueItemIDs) {
			result.add(loadItem(id.longValue(), false));
		}
		return result;
	}

	@Override
	public long getUniqueItemID(String idCode, long businessUnitID) throws ServerArchipelException {
		// Searches primary then secondary ID on the given unit (or the session's when the ID is 0
		// or below) and excludes no ragged items, OR packs or pool items.
		return getUniqueItemID(idCode, true, false, true, true, businessUnitID, true, true, true);
	}

	@Override
	public long getUniqueItemID(String idCode, boolean checkOnBU) throws ServerArchipelException {
		// overAllUniqueGarmentID is the inverse of checkOnBU, so checkOnBU false searches every
		// business unit.
		return getUniqueItemID(idCode, checkOnBU, !checkOnBU, true, true, -1, true, true, true);
	}

	@Override
	public long getUniqueItemID(String idCode, boolean checkOnBU, boolean overAllUniqueGarmentID, boolean searchPrimaryID, boolean searchSecondaryID) throws ServerArchipelException {
		return getUniqueItemID(idCode, checkOnBU, overAllUniqueGarmentID, searchPrimaryID, searchSecondaryID, -1, true, true, true);
	}

	@Override
	public long getUniqueItemID(String idCode, boolean checkOnBU, boolean overAllUniqueGarmentID, boolean searchPrimaryID, boolean searchSecondaryID, long businessUnitID) throws ServerArchipelException {
		return getUniqueItemID(idCode, checkOnBU, overAllUniqueGarmentID, searchPrimaryID, searchSecondaryID, businessUnitID, true, true, true);
	}

	/**
	 * Returns -1 for a null code or when neither ID kind is searched. The unit is the given one
	 * when above 0, else the session's; the unit filter applies when asked for (checkOnBU or a
	 * given unit), not overridden by overAllUniqueGarmentID, and a unit is known. Example:
	 * businessUnitID 0, checkOnBU true and session unit 12 filter on 12; with no session buID is
	 * -1 and every unit is searched. Only a miss on the primary ID falls through to the secondary;
	 * among several matches the highest item ID wins.
	 */
	@Override
	public long getUniqueItemID(String idCode, boolean checkOnBU, boolean overAllUniqueGarmentID, boolean searchPrimaryID, boolean searchSecondaryID, long businessUnitID,
			boolean includeRagged, boolean includeORPacks, boolean includePoolItems) throws ServerArchipelException {
		if (idCode == null || (!searchPrimaryID && !searchSecondaryID)) {
			return -1;
		}
		long buID = businessUnitID > 0 ? businessUnitID : currentBusinessUnitID();
		boolean onBU = (checkOnBU || businessUnitID > 0) && !overAllUniqueGarmentID && buID > 0;
		// Only the unit filter has a bound value; the ragged, OR pack and pool conditions are
		// literal SQL, so values holds at most one entry.
		StringBuilder filter = new StringBuilder();
		ArrayList<Object> values = new ArrayList<Object>();
		if (onBU) {
			filter.append(" and ui.businessunit_id = ?");
			values.add(Long.valueOf(buID));
		}
		if (!includeRagged) {
			filter.append(" and (ui.status_id is null or ui.status_id not in ").append(RAGGED_STATUS_SQL).append(")");
		}
		if (!includeORPacks) {
			filter.append(" and not exists (select 1 from uniqueorpack up where up.uniqueitem_id = ui.uniqueitem_id)");
		}
		if (!includePoolItems) {
			filter.append(" and nvl(ui.poolitem, 0) = 0");
		}
		try {
			if (searchPrimaryID) {
				// The code goes first, ahead of the filter values, because its placeholder
				// precedes the filter in the query.
				ArrayList<Object> v = new ArrayList<Object>();
				v.add(idCode);
				v.addAll(values);
				long id = firstLong("select ui.uniqueitem_id from uniqueitem ui where ui.primaryid = ?" + filter + " order by ui.uniqueitem_id desc", -1, v.toArray());
				if (id > 0) {
					return id;
				}
			}
			if (searchSecondaryID) {
				ArrayList<Object> v = new ArrayList<Object>();
				v.add(idCode);
				v.addAll(values);
				return firstLong("select ui.uniqueitem_id from secondaryuniqueitem sui join uniqueitem ui on ui.uniqueitem_id = sui.uniqueitem_id where sui.secondaryid = ?"
						+ filter + " order by ui.uniqueitem_id desc", -1, v.toArray());
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return -1;
	}

	/**
	 * Among items sharing the primary ID, picks the lowest ID code sequence number, the lowest
	 * item ID breaking ties; no unit or status filter, -1 when none matches.
	 */
	@Override
	public long getUniqueItemIdWithMinimumSequence(String idCode) throws ServerArchipelException {
		try {
			return firstLong("select ui.uniqueitem_id from uniqueitem ui where ui.primaryid = ? order by ui.idcodesequencenumber, ui.uniqueitem_id", -1, idCode);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		}
	}

	@Override
	public UniqueItem getUniqueItemByIDCode(long businessUnitID, String idCode) throws ServerArchipelException {
		// Default: secondary IDs searched and the unit filter kept.
		return getUniqueItemByIDCode(businessUnitID, idCode, true, false);
	}

	/**
	 * Filters on a business unit (checkOnBU true) unless overAllUniqueGarmentID is set; a miss
	 * gives -1 and so null from loadItem, a hit loads with details.
	 */
	@Override
	public UniqueItem getUniqueItemByIDCode(long businessUnitID, String idCode, boolean searchSecondaryID, boolean overAllUniqueGarmentID) throws ServerArchipelException {
		return loadItem(getUniqueItemID(idCode, true, overAllUniqueGarmentID, true, searchSecondaryID, businessUnitID), true);
	}

	@Override
	public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String idCode, boolean checkOnBU, boolean overAllUniqueGarmentID, boolean searchSecondaryID, boolean onlyORPacks) throws ServerArchipelException {
		return getUniqueItemByIDCodeCheckForORBU(businessUnitID, idCode, checkOnBU, overAllUniqueGarmentID, searchSecondaryID, onlyORPacks, -1, true, null);
	}

	/**
	 * A miss throws ExhaustedResultSetException; null instead means the item was found but
	 * filtered out, either because only OR packs are wanted and it has no OR pack row, or because
	 * a customer above 0 is given and the item is not that customer's.
	 */
	@Override
	public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String idCode, boolean checkOnBU, boolean overAllUniqueGarmentID, boolean searchSecondaryID, boolean onlyORPacks,
			long customerID, boolean loadDetails, Plant plant) throws ServerArchipelException {
		long id = getUniqueItemID(idCode, checkOnBU, overAllUniqueGarmentID, true, searchSecondaryID, businessUnitID);
		// no item with the ID code: the callers take the exhausted result as "not found"
		if (id <= 0) {
			throw new ExhaustedResultSetException("No unique item with ID code " + idCode);
		}
		try {
			if (id > 0 && onlyORPacks && firstLong("select count(*) from uniqueorpack up where up.uniqueitem_id = ?", 0, id) == 0) {
				return null;
			}
			if (id > 0 && customerID > 0 && firstLong("select count(*) from uniqueitem ui where ui.uniqueitem_id = ? and ui.customer_id = ?", 0, id, customerID) == 0) {
				return null;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return loadItem(id, loadDetails);
	}

	@Override
	public UniqueItem getUniqueItemForPickingAssistant(long uniqueItemID) throws ServerArchipelException {
		return loadItem(uniqueItemID, false);
	}

	/**
	 * Sets only the newest secondary ID (highest SECONDARYUNIQUEITEM ID) by returning inside the
	 * loop; with none the item's secondary ID is left unchanged.
	 */
	@Override
	public void loadSecondaryIDInfo(UniqueItem uniqueItem) throws ServerArchipelException {
		try {
			for (Object[] row : rows("select sui.secondaryid from secondaryuniqueitem sui where sui.uniqueitem_id = ? order by sui.secondaryuniqueitem_id desc", uniqueItem.getID())) {
				uniqueItem.setSecondaryID((String) row[0]);
				return;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Builds ID-only modifications with code and sequence number, ordered by sequence; a null
	 * sequence becomes 0, and numbers are read through Number so any numeric driver type fits.
	 */
	@Override
	public ArrayList<UniqueItemModification> loadAllModifications(long uniqueItemID) throws ServerArchipelException {
		ArrayList<UniqueItemModification> result = new ArrayList<UniqueItemModification>();
		try {
			for (Object[] row : rows("select m.uniqueitemmodification_id, m.code, m.sequencenumber from uniqueitemmodification m where m.uniqueitem_id = ? order by m.sequencenumber", uniqueItemID)) {
				UniqueItemModification m = new UniqueItemModification(((Number) row[0]).longValue());
				m.setCode((String) row[1]);
				m.setSequenceNumber(row[2] == null ? 0 : ((Number) row[2]).shortValue());
				result.add(m);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	/**
	 * Finds the item by primary ID, customer number and wearer number through its non-pool row and
	 * wearer employment, so only non-pool items with a wearer can match. Returns its fixed info
	 * fully loaded, or null when nothing matches; with several matches the first row returned is
	 * used.
	 */
	@Override
	public UniqueItemFixedInfo getUniqueItemAMM(String uniqueItemIDCode, long customerNumber, long wearerNumber) throws ServerArchipelException {
		try {
			long id = firstLong("select ui.uniqueitem_id from uniqueitem ui join customer c on c.customer_id = ui.customer_id"
					+ " join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id join weareremployment we on we.weareremployment_id = uinp.weareremployment_id"
					+ " join wearer w on w.wearer_id = we.wearer_id where ui.primaryid = ? and c.customernumber = ? and w.wearernumber = ?", -1,
					uniqueItemIDCode, customerNumber, wearerNumber);
			if (id > 0) {
				UniqueItemFixedInfo info = new UniqueItemFixedInfo(id);
				genericLoad(info);
				return info;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	/**
	 * True when the item has a UNIQUEITEMNONPOOL row.
	 */
	@Override
	public boolean uniqueItemNonPoolExists(long uniqueItemID) throws ServerArchipelException {
		return queryLong("select count(*) from uniqueitemnonpool where uniqueitem_id = ?", uniqueItemID) > 0;
	}

	@Override
	public boolean isPoolItem(long uniqueItemID) throws ServerArchipelException {
		// pool items (1) and OR pack items (3) are pool objects; wearer items (2) and stock items (0) are not
		int poolItem = getPoolItem(uniqueItemID);
		return poolItem == 1 || poolItem == 3;
	}

	/**
	 * max over the single row turns a missing item into null and nvl into 0, so an unknown ID
	 * reads as a stock item and therefore as non-pool.
	 */
	@Override
	public int getPoolItem(long uniqueItemID) throws ServerArchipelException {
		return (int) queryLong("select nvl(max(ui.poolitem), 0) from uniqueitem ui where ui.uniqueitem_id = ?", uniqueItemID);
	}

	/**
	 * nvl(max(...)) returns one row in every case: the status ID, or -1 when no UI status with the
	 * in-circulation code exists.
	 */
	@Override
	public long getStatusInCirculationID() throws ServerArchipelException {
		return queryLong("select nvl(max(s.status_id), -1) from status s where s.statustype = ? and s.code = ?", STATUSTYPE_UI, STATUS_IN_CIRCULATION);
	}

	/**
	 * Converts whatever date type the row holds to java.sql.Date; null when the item is unknown or
	 * has no planned date.
	 */
	@Override
	public Date getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException {
		try {
			for (Object[] row : rows("select ui.planneddeliverydate from uniqueitem ui where ui.uniqueitem_id = ?", uniqueItemID)) {
				return row[0] == null ? null : new Date(((java.util.Date) row[0]).getTime());
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	/**
	 * The packing note in progress (new or in progress, as the packing notes count it) that holds the
	 * unique item; 0 when none does.
	 */
	@Override
	public long getPackingNoteInProgressForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		// A packing note without a status also counts; when several hold the item, the highest
		// packing note ID is returned.
		return queryLong("select nvl(max(pn.packingnote_id), 0) from packingnotecontainercontentui pc join packingnotecontainer c on c.packingnotecontainer_id = pc.packingnotecontainer_id"
				+ " join packingnote pn on pn.packingnote_id = c.packingnote_id where pc.uniqueitem_id = ?"
				+ " and (pn.status_id is null or pn.status_id in (select s.status_id from status s where s.statustype = 'PN' and s.code in ('10', '20')))", uniqueItemID);
	}

	/**
	 * True when any easy care residual value row exists for the item.
	 */
	@Override
	public boolean hasEasyCareResidualValue(UniqueItem uniqueItem) throws ServerArchipelException {
		return queryLong("select count(*) from easycareresidualvalue e where e.uniqueitem_id = ?", uniqueItem.getID()) > 0;
	}

	/**
	 * The label layout of the label type (1 code label, 2 name label) configured for the wearer
	 * function, else the one of the customer; null when neither has one.
	 */
	@Override
	public LabelLayout getConfiguredLabelLayout(long customerID, long wearerFunctionID, int labelType) throws ServerArchipelException {
		// The column name is one of two literals picked before being spliced into the query; any
		// label type other than 2 means the code label.
		String column = labelType == 2 ? "namelabellayout_id" : "codelabellayout_id";
		// The inner nvl prefers the wearer function's layout and falls back to the customer's; max
		// over the single customer row and the outer nvl give -1 when the customer is unknown or
		// neither has one. Example: function layout null and customer layout 8 give layout 8.
		long id = queryLong("select nvl(max(nvl((select wf." + column + " from wearerfunction wf where wf.wearerfunction_id = ?), c." + column + ")), -1)"
				+ " from customer c where c.customer_id = ?", wearerFunctionID, customerID);
		if (id <= 0) {
			return null;
		}
		LabelLayout layout = new LabelLayout(id);
		genericLoad(layout);
		return layout;
	}

	/**
	 * Counts the customer's customer-owned items with the in-circulation code whose status changed
	 * on or before the date; a null change date is replaced by the date itself and so counts.
	 * poolItems picks pool (poolitem not 0) or non-pool items through the same Y or N bound twice.
	 */
	@Override
	public long countCOGGarmentsInCirc(long customerID, Date date, boolean poolItems) throws ServerArchipelException {
		return queryLong("select count(*) from uniqueitem ui join status s on s.status_id = ui.status_id where ui.customer_id = ? and ui.customerowned = 'Y'"
				+ " and s.code = '" + STATUS_IN_CIRCULATION + "' and nvl(ui.statuschangedate, ?) <= ? and ((? = 'Y' and nvl(ui.poolitem, 0) <> 0) or (? = 'N' and nvl(ui.poolitem, 0) = 0))",
				customerID, date, date, poolItems ? "Y" : "N", poolItems ? "Y" : "N");
	}

	/**
	 * Counts non-pool items whose replacement work order line is the given line of the given work
	 * order.
	 */
	@Override
	public int getNumberOfUiForOutscanStockroomShippingPerWOL(long workOrderID, long workOrderLineID) throws ServerArchipelException {
		return (int) queryLong("select count(*) from uniqueitemnonpool uinp join workorderline wol on wol.workorderline_id = uinp.replacementworkorderline_id"
				+ " where wol.workorder_id = ? and wol.workorderline_id = ?", workOrderID, workOrderLineID);
	}

	/**
	 * Builds the query step by step, adding a value to v for every placeholder appended so both
	 * stay aligned. convertItems 1 keeps non-pool items, 2 pool items, any other value both. Each
	 * all flag drops its range; otherwise both bounds are inclusive. A wearer or function range
	 * drops items without a wearer or function, as null is never between bounds. Items load with
	 * details, ordered by primary ID.
	 */
	@Override
	public ArrayList getAllUniqueItemsForConversionItemsOwned(long customerID, long businessUnitID, int convertItems, String customerOwned,
			String minProduct, String maxProduct, boolean allProducts, String minSize, String maxSize, boolean allSizes,
			String minFinishingMethod, String maxFinishingMethod, boolean allFinishingMethods, long minWearerNumber, long maxWearerNumber, boolean allWearers,
			String minFunction, String maxFunction, boolean allFunctions, boolean onlyActiveWearers) throws ServerArchipelException {
		StringBuilder sql = new StringBuilder("select ui.uniqueitem_id from uniqueitem ui join product p on p.product_id = ui.product_id"
				+ " join sizedefinition sd on sd.sizedefinition_id = ui.sizedefinition_id left join finishingmethod fm on fm.finishingmethod_id = ui.finishingmethod_id"
				+ " left join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id left join weareremployment we on we.weareremployment_id = uinp.weareremployment_id"
				+ " left join wearer w on w.wearer_id = we.wearer_id left join wearerfunction wf on wf.wearerfunction_id = we.wearerfunction_id"
				+ " where ui.customer_id = ? and ui.businessunit_id = ? and ui.customerowned = ?");
		ArrayList<Object> v = new ArrayList<Object>();
		v.add(customerID);
		v.add(businessUnitID);
		v.add(customerOwned);
		if (convertItems == 1) {
			sql.append(" and nvl(ui.poolitem, 0) = 0");
		} else if (convertItems == 2) {
			sql.append(" and nvl(ui.poolitem, 0) <> 0");
		}
		range(sql, v, "p.code", minProduct, maxProduct, allProducts);
		range(sql, v, "sd.code", minSize, maxSize, allSizes);
		range(sql, v, "fm.code", minFinishingMethod, maxFinishingMethod, allFinishingMethods);
		if (!allWearers) {
			sql.append(" and w.wearernumber between ? and ?");
			v.add(minWearerNumber);
			v.add(maxWearerNumber);
		}
		range(sql, v, "wf.code", minFunction, maxFunction, allFunctions);
		if (onlyActiveWearers) {
			sql.append(" and (we.enddate is null or we.enddate >= current_date)");
		}
		// the conversion reports and stores each item with its wearer, product and fixed information
		ArrayList<UniqueItem> items = new ArrayList<UniqueItem>();
		for (Long id : ids(sql.append(" order by ui.primaryid").toString(), v.toArray())) {
			items.add(loadItem(id.longValue(), true));
		}
		return items;
	}

	/**
	 * Appends an inclusive between and its two values only when not all; e.g. min A and max C on
	 * p.code keep codes A to C.
	 */
	private static void range(StringBuilder sql, ArrayList<Object> v, String column, String min, String max, boolean all) {
		if (!all) {
			sql.append(" and ").append(column).append(" between ? and ?");
			v.add(min);
			v.add(max);
		}
	}

	/**
	 * The bundled non-pool garments planned out on the route and driving date of the route controls, with what their
	 * bundle tags print: the item's details (customer, product, size, finishing method, wearer), its route (with the
	 * planned route loaded) and the finishing code of its product.
	 */
	@Override
	public ArrayList getBundleGarmentsForRouteControls(ArrayList routeControlIDs) throws ServerArchipelException {
		// The route controls become IDs and inMarkers gives one placeholder per ID, so the markers
		// and the bound values line up.
		ArrayList<Long> rcIDs = UniqueItemPDHelper.ids(routeControlIDs);
		ArrayList<UniqueItem> items = new ArrayList<UniqueItem>();
		for (Long id : ids("select distinct ui.uniqueitem_id from uniqueitem ui join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id"
				+ " join uniqueitemroute uir on uir.uniqueitem_id = ui.uniqueitem_id join routecontrol rc on rc.route_id = uir.plannedoutroute_id"
				+ " and rc.drivingdate = uir.plannedoutdate where rc.routecontrol_id in " + inMarkers(rcIDs.size()) + " and ui.uniquebundle_id is not null",
				rcIDs.toArray())) {
			// Each item loads with details, then its route record (keyed by the item ID) and the
			// planned out route; a product with a finishing code gets it loaded and attached.
			UniqueItem ui = loadItem(id.longValue(), true);
			obvatia.bl.scan.UniqueItemRoute uir = new obvatia.bl.scan.UniqueItemRoute(id.longValue());
			getPersistenceDelegateByPO(obvatia.bl.scan.UniqueItemRoute.class).loadInfo(uir);
			if (uir.getPlannedOutRoute() != null) {
				getPersistenceDelegateByPO(obvatia.bl.delivery.Route.class).loadInfo(uir.getPlannedOutRoute());
			}
			ui.setUniqueItemRoute(uir);
			for (Long fc : ids("select p.finishingcode_id from product p where p.product_id = ? and p.finishingcode_id is not null", ui.getProduct().getID())) {
				obvatia.bl.garment.FinishingCode finishingCode = new obvatia.bl.garment.FinishingCode(fc.longValue());
				getPersistenceDelegateByPO(obvatia.bl.garment.FinishingCode.class).loadInfo(finishingCode);
				ui.getProduct().setFinishingCode(finishingCode);
			}
			items.add(ui);
		}
		return items;
	}

	/**
	 * Defaults to leaving out items that have modifications.
	 */
	@Override
	public ArrayList<Long> getExpectedUniqueItemsForPickingAssistant(long stockroomLocationID, Long stockReservationPerGradeID) throws ServerArchipelException {
		return getExpectedUniqueItemsForPickingAssistant(stockroomLocationID, stockReservationPerGradeID, false);
	}

	/**
	 * The stockroom location is bound in every case; the grade condition and its value come in
	 * only with a reservation, so each call matches its placeholder count. Without
	 * withModifications, items with any modification are left out; IDs come in item ID order.
	 */
	@Override
	public ArrayList<Long> getExpectedUniqueItemsForPickingAssistant(long stockroomLocationID, Long stockReservationPerGradeID, boolean withModifications) throws ServerArchipelException {
		String sql = "select uifi.uniqueitem_id from uniqueitemfixedinfo uifi where uifi.stockroomlocation_id = ?"
				+ (stockReservationPerGradeID == null ? "" : " and uifi.qualitygrade_id in (select srpg.qualitygrade_id from stockreservationpergrade srpg where srpg.stockreservationpergrade_id = ?)")
				+ (withModifications ? "" : " and not exists (select 1 from uniqueitemmodification m where m.uniqueitem_id = uifi.uniqueitem_id)")
				+ " order by uifi.uniqueitem_id";
		return stockReservationPerGradeID == null ? ids(sql, stockroomLocationID) : ids(sql, stockroomLocationID, stockReservationPerGradeID);
	}

	/**
	 * Selects by location within the stockroom, product and size code ranges and ownership; a
	 * positive grade adds a match on the grade code as text (grade 2 is compared with code '2').
	 * Related customer: the given one, or only unrelated items. A non-empty uniqueItemIDs keeps
	 * only the found items in it, in query order; an empty list keeps all. Items load without
	 * details.
	 */
	@Override
	public ArrayList getInfoForMoveStockWithinStockRoom(long locationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGrade,
			boolean stockCustRelated, boolean stockCustOwned, long stockRelatedCustomerID, ArrayList uniqueItemIDs, long stockroomID) throws ServerArchipelException {
		StringBuilder sql = new StringBuilder("select ui.uniqueitem_id from uniqueitem ui join uniqueitemfixedinfo uifi on uifi.uniqueitem_id = ui.uniqueitem_id"
				+ " join stockroomlocation sl on sl.stockroomlocation_id = uifi.stockroomlocation_id join product p on p.product_id = ui.product_id"
				+ " join sizedefinition sd on sd.sizedefinition_id = ui.sizedefinition_id left join qualitygrade qg on qg.qualitygrade_id = uifi.qualitygrade_id"
				+ " where sl.stockroomlocation_id = ? and sl.stockroom_id = ? and p.code between ? and ? and sd.code between ? and ? and ui.customerowned = ?");
		ArrayList<Object> v = new ArrayList<Object>();
		v.add(locationID);
		v.add(stockroomID);
		v.add(minProductCode);
		v.add(maxProductCode);
		v.add(minSizeCode);
		v.add(maxSizeCode);
		v.add(Boolean.valueOf(stockCustOwned));
		if (stockGrade > 0) {
			sql.append(" and qg.code = ?");
			v.add(String.valueOf(stockGrade));
		}
		if (stockCustRelated) {
			sql.append(" and ui.relatedcustomer_id = ?");
			v.add(stockRelatedCustomerID);
		} else {
			sql.append(" and ui.relatedcustomer_id is null");
		}
		ArrayList<Long> found = ids(sql.toString(), v.toArray());
		ArrayList<Long> selected = UniqueItemPDHelper.ids(uniqueItemIDs);
		if (!selected.isEmpty()) {
			found.retainAll(selected);
		}
		return loadItems(found);
	}

	/**
	 * Same pattern over inclusive ranges of stockroom and location IDs; the customer relation
	 * narrows only when stockCustRelated, by the related customer's number. Items come in primary
	 * ID order, loaded without details.
	 */
	@Override
	public ArrayList getUniqueItemForProcessUniqueStock(long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, String minProductCode, String maxProductCode,
			String minSizeCode, String maxSizeCode, int stockGrade, boolean stockCustRelated, boolean stockCustOwned, long stockCustomerNumber,
			boolean overflowLocation, boolean changeStockCustRelated, boolean changeStockCustOwned, long changeCustomerNumber) throws ServerArchipelException {
		StringBuilder sql = new StringBuilder("select ui.uniqueitem_id from uniqueitem ui join uniqueitemfixedinfo uifi on uifi.uniqueitem_id = ui.uniqueitem_id"
				+ " join stockroomlocation sl on sl.stockroomlocation_id = uifi.stockroomlocation_id join product p on p.product_id = ui.product_id"
				+ " join sizedefinition sd on sd.sizedefinition_id = ui.sizedefinition_id left join customer c on c.customer_id = ui.relatedcustomer_id"
				+ " left join qualitygrade qg on qg.qualitygrade_id = uifi.qualitygrade_id"
				+ " where sl.stockroom_id between ? and ? and sl.stockroomlocation_id between ? and ? and p.code between ? and ? and sd.code between ? and ?"
				+ " and ui.customerowned = ?");
		ArrayList<Object> v = new ArrayList<Object>();
		v.add(minStockroomID);
		v.add(maxStockroomID);
		v.add(minLocationID);
		v.add(maxLocationID);
		v.add(minProductCode);
		v.add(maxProductCode);
		v.add(minSizeCode);
		v.add(maxSizeCode);
		v.add(Boolean.valueOf(stockCustOwned));
		if (stockGrade > 0) {
			sql.append(" and qg.code = ?");
			v.add(String.valueOf(stockGrade));
		}
		if (stockCustRelated) {
			sql.append(" and c.customernumber = ?");
			v.add(stockCustomerNumber);
		}
		return loadItems(ids(sql.append(" order by ui.primaryid").toString(), v.toArray()));
	}

	/**
	 * The customer's in-circulation items in primary ID order, loaded without details; each then
	 * gets its fixed info fully loaded.
	 */
	@Override
	public ArrayList getItemsForRecordLostCustomer(long customerID) throws ServerArchipelException {
		ArrayList<UniqueItem> items = loadItems(ids("select ui.uniqueitem_id from uniqueitem ui join status s on s.status_id = ui.status_id where ui.customer_id = ? and s.code = '"
				+ STATUS_IN_CIRCULATION + "' order by ui.primaryid", customerID));
		// the lost customer run reads the issue dates and days in circulation of each item
		for (UniqueItem ui : items) {
			UniqueItemFixedInfo info = new UniqueItemFixedInfo(ui.getID());
			genericLoad(info);
			ui.setUniqueItemFixedInfo(info);
		}
		return items;
	}

	/**
	 * Non-pool items still out: outscanned and not inscanned since, i.e. no inscan or one older
	 * than the last outscan (inscan on day 3, outscan on day 5: included).
	 */
	@Override
	public ArrayList getNonPoolItemsForInscanTransaction(long customerID) throws ServerArchipelException {
		return nonPoolItemsOfCustomer(customerID, " and ui.lastoutscandate is not null and (ui.lastinscandate is null or ui.lastinscandate < ui.lastoutscandate)");
	}

	/**
	 * Non-pool items of the customer with the in-circulation code.
	 */
	@Override
	public ArrayList getNonPoolItemsForRecall(long customerID) throws ServerArchipelException {
		return nonPoolItemsOfCustomer(customerID, " and s.code = '" + STATUS_IN_CIRCULATION + "'");
	}

	/**
	 * Same selection as getNonPoolItemsForRecall.
	 */
	@Override
	public ArrayList getNonPoolItemsForUnimat(ScheduledProcessLogFile logFile, long customerID) throws ServerArchipelException {
		return nonPoolItemsOfCustomer(customerID, " and s.code = '" + STATUS_IN_CIRCULATION + "'");
	}

	/**
	 * Non-pool items of the customer inscanned at least once.
	 */
	@Override
	public ArrayList getNonPoolItemsForUnimatCheckIn(ScheduledProcessLogFile logFile, long customerID) throws ServerArchipelException {
		return nonPoolItemsOfCustomer(customerID, " and ui.lastinscandate is not null");
	}

	/**
	 * The filter is appended as literal SQL after the customer condition; status is a left join,
	 * so a filter on s.code drops items without a status, while scan date filters keep them.
	 */
	private ArrayList nonPoolItemsOfCustomer(long customerID, String filter) throws ServerArchipelException {
		return loadItems(ids("select ui.uniqueitem_id from uniqueitem ui join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id"
				+ " left join status s on s.status_id = ui.status_id where ui.customer_id = ?" + filter + " order by ui.primaryid", customerID));
	}

	/**
	 * Writes one line per non-pool item of the plant, leaving out the special size, in primary ID
	 * order, and returns the number of lines. Each row fills a transient item graph without IDs
	 * holding only what the line builder reads; idx must advance in step with the select's column
	 * order. The secondary ID is the newest one. Lines end in CR LF and the writer is flushed once
	 * after the last row.
	 */
	@Override
	public int getUniqueItemsForExportToIndaut(long plantID, long specialSizeID, OutputStreamWriter writer) throws ServerArchipelException {
		int count = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// the plant's non-pool items with what InterfaceIndaut.getLineFromUniqueItem writes of them
			stmt = Transaction.getConnection().prepareStatement("select ui.primaryid, ui.residualvalue, w.wearernumber, uifi.purchasedate, uifi.firstissuedate,"
					+ " uifi.lastissuedate, p.code, sd.code, ui.batchnumber, ui.customerowned, s.code, uifi.lastonstockdate, uinp.washesthisissue, ui.depositstocklocation,"
					+ " (select sui.secondaryid from secondaryuniqueitem sui where sui.secondaryuniqueitem_id = (select max(sui2.secondaryuniqueitem_id)"
					+ " from secondaryuniqueitem sui2 where sui2.uniqueitem_id = ui.uniqueitem_id)), uinp.repairsthisissue, wp.code, ui.repairstotal, ui.washestotal,"
					+ " ui.rewashtotal, qg.code, st.staynr, ui.lastinscandate, ui.lastscandate, uifi.enddatefullrent, l.bank, l.locker, ui.timestamp, uifi.remark,"
					+ " uifi.wearerinventorycredit_id from uniqueitem ui join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id"
					+ " join businessunit bu on bu.businessunit_id = ui.businessunit_id join product p on p.product_id = ui.product_id"
					+ " join sizedefinition sd on sd.sizedefinition_id = ui.sizedefinition_id left join washingprocess wp on wp.washingprocess_id = p.washingprocess_id"
					+ " left join status s on s.status_id = ui.status_id left join stay st on st.stay_id = ui.stay_id"
					+ " left join uniqueitemfixedinfo uifi on uifi.uniqueitem_id = ui.uniqueitem_id left join qualitygrade qg on qg.qualitygrade_id = uifi.qualitygrade_id"
					+ " left join weareremployment we on we.weareremployment_id = uinp.weareremployment_id left join wearer w on w.wearer_id = we.wearer_id"
					+ " left join locker l on l.locker_id = we.locker_id where bu.plant_id = ? and ui.sizedefinition_id <> ? order by ui.primaryid");
			stmt.setLong(1, plantID);
			stmt.setLong(2, specialSizeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				UniqueItemNonPool ui = new UniqueItemNonPool();
				UniqueItemFixedInfo info = new UniqueItemFixedInfo();
				ui.setUniqueItemFixedInfo(info);
				ui.setPrimaryID(rs.getString(idx++));
				ui.setResidualValue(rs.getDouble(idx++));
				Wearer wr = new Wearer();
				wr.setWearerNumber(rs.getLong(idx++));
				WearerEmployment we = new WearerEmployment();
				we.setWearer(wr);
				ui.setWearerEmployment(we);
				info.setPurchaseDate(rs.getDate(idx++));
				info.setFirstIssueDate(rs.getDate(idx++));
				info.setLastIssueDate(rs.getDate(idx++));
				Product product = new Product();
				product.setCode(rs.getString(idx++));
				ui.setProduct(product);
				SizeDefinition sd = new SizeDefinition();
				sd.setCode(rs.getString(idx++));
				ui.setSizeDefinition(sd);
				ui.setBatchNumber(rs.getString(idx++));
				ui.setCustomerOwned("Y".equals(rs.getString(idx++)));
				Status status = new Status();
				status.setCode(rs.getString(idx++));
				ui.setStatus(status);
				info.setLastOnStockDate(rs.getDate(idx++));
				ui.setWashesThisIssue(rs.getInt(idx++));
				ui.setDepositStockLocation(rs.getString(idx++));
				ui.setSecondaryID(rs.getString(idx++));
				ui.setRepairsThisIssue(rs.getInt(idx++));
				WashingProcess wp = new WashingProcess();
				wp.setCode(rs.getString(idx++));
				product.setWashingProcess(wp);
				ui.setRepairsTotal(rs.getInt(idx++));
				ui.setWashesTotal(rs.getInt(idx++));
				ui.setRewashTotal(rs.getInt(idx++));
				QualityGrade qg = new QualityGrade();
				qg.setCode(rs.getString(idx++));
				info.setQualityGrade(qg);
				Stay stay = new Stay();
				stay.setStayNr(rs.getInt(idx++));
				ui.setStay(stay);
				ui.setLastInScanDate(rs.getTimestamp(idx++));
				ui.setLastScanDate(rs.getTimestamp(idx++));
				info.setEndDateFullRent(rs.getDate(idx++));
				Locker l = new Locker();
				l.setBank(rs.getString(idx++));
				l.setLocker(rs.getString(idx++));
				we.setLocker(l);
				ui.setTimestamp(rs.getTimestamp(idx++));
				info.setRemark(rs.getString(idx++));
				info.setWearerInventoryCreditID(rs.getLong(idx++));
				writer.write(InterfaceIndaut.getLineFromUniqueItem(ui) + "\r\n");
				count++;
			}
			writer.flush();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return count;
	}

	/**
	 * Groups the customer's items by product, size and finishing method (key such as 5_12_0,
	 * method 0 when none) into DTOs in query order, each holding the primary IDs joined by commas,
	 * e.g. items A and B of one key give A,B. lockerFeedScan 0 takes every item; any other value
	 * keeps only those scanned in the last lockerFeedDays days.
	 */
	@Override
	public Map<String, GAUniqueItemDTO> getUniqueItemsPerProductGA(long customerID, int lockerFeedScan, int lockerFeedDays, String lockerFeedTime) throws ServerArchipelException {
		Map<String, GAUniqueItemDTO> result = new LinkedHashMap<String, GAUniqueItemDTO>();
		try {
			Timestamp since = new Timestamp(System.currentTimeMillis() - lockerFeedDays * 24L * 3600L * 1000L);
			for (Object[] row : rows("select ui.product_id, ui.sizedefinition_id, nvl(ui.finishingmethod_id, 0), ui.primaryid from uniqueitem ui"
					+ " where ui.customer_id = ? and (? = 0 or ui.lastscandate >= ?) order by ui.product_id, ui.sizedefinition_id, ui.primaryid", customerID, lockerFeedScan, since)) {
				String key = row[0] + "_" + row[1] + "_" + row[2];
				GAUniqueItemDTO dto = result.get(key);
				if (dto == null) {
					dto = new GAUniqueItemDTO();
					dto.setProductID(((Number) row[0]).longValue());
					dto.setSizeDefinitionID(((Number) row[1]).longValue());
					dto.setFinishingMethodID(((Number) row[2]).longValue());
					dto.setUniqueItemsSB(new StringBuilder());
					result.put(key, dto);
				}
				StringBuilder sb = dto.getUniqueItemsSB();
				sb.append(sb.length() == 0 ? "" : ",").append(row[3]);
				dto.setUniqueItems(sb.toString());
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	/**
	 * Groups by product only: the first item of a product sets the size and finishing method of
	 * its DTO, later items just add their primary IDs. Without downloadStockRotation only non-pool
	 * items (poolitem 0 or null) are taken.
	 */
	@Override
	public Map<Long, LAUniqueItemDTO> getUniqueItemsPerProductLA(long customerID, long webUserID, boolean downloadStockRotation) throws ServerArchipelException {
		Map<Long, LAUniqueItemDTO> result = new LinkedHashMap<Long, LAUniqueItemDTO>();
		try {
			for (Object[] row : rows("select ui.product_id, ui.sizedefinition_id, nvl(ui.finishingmethod_id, 0), ui.primaryid from uniqueitem ui"
					+ " where ui.customer_id = ? and (? = 'Y' or nvl(ui.poolitem, 0) = 0) order by ui.product_id, ui.primaryid", customerID, downloadStockRotation ? "Y" : "N")) {
				Long key = Long.valueOf(((Number) row[0]).longValue());
				LAUniqueItemDTO dto = result.get(key);
				if (dto == null) {
					dto = new LAUniqueItemDTO();
					dto.setProductID(key.longValue());
					dto.setSizeDefinitionID(((Number) row[1]).longValue());
					dto.setFinishingMethodID(((Number) row[2]).longValue());
					dto.setUniqueItemsSB(new StringBuilder());
					result.put(key, dto);
				}
				StringBuilder sb = dto.getUniqueItemsSB();
				sb.append(sb.length() == 0 ? "" : ",").append(row[3]);
				dto.setUniqueItems(sb.toString());
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	/**
	 * The wearer inventory lines and the non-pool items of the wearers of the distribution point with the product, size (the
	 * star size: every size) and old finishing method get the new one, for the wearer functions in the code range (no codes:
	 * every function). An active inventory line whose wearer already has the product and size with the new finishing method
	 * is left. Returns [inventory lines updated, inventory lines not updated, items updated].
	 */
	@Override
	public ArrayList changeFinishingMethod(long distributionPointID, long productID, long sizeDefinitionID, long oldFinishingMethodID, long newFinishingMethodID,
			long sizeStarID, long minFunctionID, long maxFunctionID, String minFunctionCode, String maxFunctionCode, Date dateActive) throws ServerArchipelException {
		// Each code bound is bound twice: the cast makes a null bound testable, so a null minimum
		// or maximum removes that side of the range.
		String wearers = "select we.weareremployment_id from weareremployment we left join wearerfunction wf on wf.wearerfunction_id = we.wearerfunction_id"
				+ " where we.distributionpoint_id = ? and (cast(? as varchar2(30)) is null or nvl(wf.code, ' ') >= ?)"
				+ " and (cast(? as varchar2(30)) is null or nvl(wf.code, ' ') <= ?)";
		// Values in placeholder order for the wearer subquery, then product, size and old method;
		// the size condition reads size = sizeDefinitionID or sizeDefinitionID = sizeStarID, so
		// passing the star size matches every size.
		Object[] w = { distributionPointID, minFunctionCode, minFunctionCode, maxFunctionCode, maxFunctionCode, productID, sizeDefinitionID, sizeDefinitionID,
				sizeStarID, oldFinishingMethodID };
		String inventory = " from wearerinventory wi where wi.weareremployment_id in (" + wearers + ") and wi.product_id = ? and (wi.sizedefinition_id = ?"
				+ " or ? = ?) and wi.finishingmethod_id = ? and (wi.dateinactive is null or wi.dateinactive > current_date) and ";
		String taken = "exists (select 1 from wearerinventory n where n.weareremployment_id = wi.weareremployment_id and n.product_id = wi.product_id"
				+ " and n.sizedefinition_id = wi.sizedefinition_id and n.finishingmethod_id = ? and (n.dateinactive is null or n.dateinactive > current_date))";
		// The count runs before the update, while the lines it skips are still as they were; taken
		// takes the new method as its last value, appended with with.
		long notUpdated = SqlRows.firstLong("select count(*)" + inventory + taken, with(w, newFinishingMethodID));
		// Only lines without an active line of the new method are updated; values are the new
		// method and now, the w values, then the new method for taken.
		int updated = SqlRows.execute("update wearerinventory set finishingmethod_id = ?, timestamp = ? where wearerinventory_id in (select wi.wearerinventory_id"
				+ inventory + "not " + taken + ")", with(with(new Object[] { newFinishingMethodID, now() }, w), newFinishingMethodID));
		// Items follow the same wearer, product, size and old method rule without the taken check,
		// and get dateActive as item info update date.
		int items = SqlRows.execute("update uniqueitem set finishingmethod_id = ?, iteminfoupdatedate = ?, timestamp = ? where uniqueitem_id in (select"
				+ " ui.uniqueitem_id from uniqueitem ui join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id where uinp.weareremployment_id in ("
				+ wearers + ") and ui.product_id = ? and (ui.sizedefinition_id = ? or ? = ?) and ui.finishingmethod_id = ?)",
				with(new Object[] { newFinishingMethodID, dateActive, now() }, w));
		ArrayList counts = new ArrayList();
		counts.add(Integer.valueOf(updated));
		counts.add(Integer.valueOf((int) notUpdated));
		counts.add(Integer.valueOf(items));
		return counts;
	}

	/** The values of a followed by those of b. */
	private static Object[] with(Object[] a, Object... b) {
		// Copies a and appends b, e.g. [1, 2] with 3 gives [1, 2, 3]; neither input changes.
		Object[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/**
	 * Pool items of the distribution point with the product and size (every size when the size
	 * equals the star size) get the new method; customerRelatedID 0 selects items related to no
	 * customer, as nvl maps null to 0. Returns the number of items updated.
	 */
	@Override
	public int updateFinishingMethodFoUniqueItemPool(long distributionPointID, long productID, long sizeDefinitionID, long sizeStarID, long newFinishingMethodID, long customerRelatedID) throws ServerArchipelException {
		return update("update uniqueitem ui set ui.finishingmethod_id = ?, ui.timestamp = ? where nvl(ui.poolitem, 0) <> 0 and ui.product_id = ? and (ui.sizedefinition_id = ? or ? = ?)"
				+ " and ui.uniqueitem_id in (select uip.uniqueitem_id from uniqueitempool uip where uip.distributionpoint_id = ?) and nvl(ui.relatedcustomer_id, 0) = ?",
				newFinishingMethodID, now(), productID, sizeDefinitionID, sizeDefinitionID, sizeStarID, distributionPointID, customerRelatedID);
	}

	/**
	 * All candidate rows are read into a list first; each item is then fully loaded and handed to
	 * the process one at a time. A null status type takes every status; otherwise its ID is bound
	 * twice, for the null test and the match. A failing ID query ends the run before any item is
	 * processed; a write error on one item goes to the handler inside the loop.
	 */
	@Override
	public void processAllUniqueItemsForInternalValue(OutputStreamWriter logProcessing, Status statusType, long plantID, ArrayList<CostPriceListPerPlant> priceLists,
			InternalValueCalculationProcess process) throws ServerArchipelException {
		ArrayList<Object[]> items;
		try {
			// the customer the item is related to (itself, its debtor or its master account), -1 for none
			items = rows("select ui.uniqueitem_id, nvl(ui.relatedcustomer_id, -1), nvl(rc.customernumber, 0) from uniqueitem ui join businessunit bu on bu.businessunit_id = ui.businessunit_id"
					+ " join uniqueitempool uip on uip.uniqueitem_id = ui.uniqueitem_id left join customer rc on rc.customer_id = ui.relatedcustomer_id"
					+ " where bu.plant_id = ? and nvl(ui.poolitem, 0) <> 0 and (? is null or ui.status_id = ?) order by ui.uniqueitem_id",
					plantID, statusType == null ? null : statusType.getID(), statusType == null ? null : statusType.getID());
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return;
		}
		for (Object[] row : items) {
			UniqueItemPool ui = new UniqueItemPool(((Number) row[0]).longValue());
			genericLoad(ui);
			ui.setDebtOrMasterAccntRelatedCustID(((Number) row[1]).longValue());
			ui.setDebtOrMasterAccntRelatedCustNumber(((Number) row[2]).longValue());
			// the run reads the scheme's basis and maxima and the grade's new-garment flag and percentage
			if (ui.getResidualValueScheme() != null) {
				genericLoadInfo(ui.getResidualValueScheme());
			}
			if (ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getQualityGrade() != null) {
				genericLoadInfo(ui.getUniqueItemFixedInfo().getQualityGrade());
			}
			// the run reads the item's product, size and finishing method as code objects
			ui.setDTOProd(ui.getProduct() == null ? null : new DTOCodeDesc(ui.getProduct().getID(), ui.getProduct().getCode()));
			ui.setDTOSize(ui.getSizeDefinition() == null ? null : new DTOCodeDesc(ui.getSizeDefinition().getID(), ui.getSizeDefinition().getCode()));
			ui.setDTOFM(ui.getFinishingMethod() == null ? null : new DTOCodeDesc(ui.getFinishingMethod().getID(), ui.getFinishingMethod().getCode()));
			try {
				process.processUniqueItem(logProcessing, ui, priceLists);
			} catch (IOException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * The non-pool items of the customer numbers, product codes and size codes between the bounds
	 * (-1 or null: no bound), last issued between the dates (null: no bound), get a new end date
	 * of the full rent: the first issue date plus the calculation weeks of the residual value
	 * scheme (the given one, or with -1 the one of the item's product list line). The header
	 * and each item are handed to the procedures, which log and store the new date.
	 */
	@Override
	public void recalculateEndDateForRent(long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize, String maxSize,
			Date minDate, Date maxDate, long residualValueSchemeID, RecalculateEndDateForRentProcedures procedures) throws ServerArchipelException {
		// Each bound is paired with a null or -1 test, so the first value of each pair is bound
		// twice; only items with a first issue date are taken.
		ArrayList<Long> itemIDs = ids("select ui.uniqueitem_id from uniqueitem ui join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id"
				+ " join customer c on c.customer_id = ui.customer_id join product p on p.product_id = ui.product_id join sizedefinition sd on sd.sizedefinition_id = ui.sizedefinition_id"
				+ " join uniqueitemfixedinfo uifi on uifi.uniqueitem_id = ui.uniqueitem_id where (? = -1 or c.customernumber between ? and ?)"
				+ " and (? is null or p.code between ? and ?) and (? is null or sd.code between ? and ?) and (? is null or uifi.lastissuedate between ? and ?)"
				+ " and uifi.firstissuedate is not null order by c.customernumber, ui.uniqueitem_id", minCustomer, minCustomer, maxCustomer,
				minProduct, minProduct, maxProduct, minSize, minSize, maxSize, minDate, minDate, maxDate);
		ScanService scanService = obvatia.bl.Main.getBean(ScanService.class);
		try {
			// With no scheme weeks is -1, which switches each item to the scan service's end date;
			// a given scheme without a row yields 0 weeks. Example: a 26-week scheme sets the end
			// date 26 weeks after the first issue date.
			long weeks = residualValueSchemeID > 0
					? firstLong("select rvs.calculationweeks from residualvaluescheme rvs where rvs.residualvaluescheme_id = ?", 0, residualValueSchemeID) : -1;
			procedures.writeHeaderInformationoLogFile(itemIDs.size());
			for (Long id : itemIDs) {
				UniqueItemNonPool ui = new UniqueItemNonPool(id.longValue());
				genericLoad(ui);
				UniqueItemFixedInfo fixedInfo = ui.getUniqueItemFixedInfo();
				if (weeks >= 0) {
					fixedInfo.setEndDateFullRent(obvatia.util.ABSUtil.getDatePlusWeeks(fixedInfo.getFirstIssueDate(), (int) weeks));
				} else {
					fixedInfo.setEndDateFullRent((Date) scanService.getEndDateFullRent(ui.getCustomer().getID(), fixedInfo.getFirstIssueDate(), ui).get(0));
				}
				procedures.processOneUniqueItem(ui);
			}
		} catch (IOException | SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Defaults to every item, whatever its status change date.
	 */
	@Override
	public void makeCOGFromCompleteSettlement(ArrayList wearerInventoryIDs, ReasonCode reasonCode) throws ServerArchipelException {
		makeCOGFromCompleteSettlement(wearerInventoryIDs, reasonCode, false, null);
	}

	/**
	 * Per wearer inventory, marks its non-pool items customer owned; with onlyBeforeDate only
	 * those whose status changed before the date. A given reason code goes to the fixed info of
	 * all the inventory's items, with no date condition.
	 */
	@Override
	public void makeCOGFromCompleteSettlement(ArrayList wearerInventoryIDs, ReasonCode reasonCode, boolean onlyBeforeDate, Date date) throws ServerArchipelException {
		for (Long wiID : UniqueItemPDHelper.ids(wearerInventoryIDs)) {
			update("update uniqueitem ui set ui.customerowned = 'Y', ui.timestamp = ? where ui.uniqueitem_id in (select uinp.uniqueitem_id from uniqueitemnonpool uinp"
					+ " where uinp.wearerinventory_id = ?) and (? = 'N' or ui.statuschangedate < ?)", now(), wiID, onlyBeforeDate ? "Y" : "N", date);
			if (reasonCode != null) {
				update("update uniqueitemfixedinfo set reasoncode_id = ? where uniqueitem_id in (select uinp.uniqueitem_id from uniqueitemnonpool uinp where uinp.wearerinventory_id = ?)",
						reasonCode.getID(), wiID);
			}
		}
	}

	/**
	 * Defaults to every item not yet ragged, whatever its status change date.
	 */
	@Override
	public void ragInBatch(ArrayList wearerInventoryIDs, ReasonCode reasonCode, RagReason ragReason) throws ServerArchipelException {
		ragInBatch(wearerInventoryIDs, reasonCode, ragReason, false, null);
	}

	/**
	 * One ScanProcedures from the context is initialized once and reused for every item. Per
	 * inventory, items already ragged are skipped; each other item is fully loaded and ragged on
	 * its own.
	 */
	@Override
	public void ragInBatch(ArrayList wearerInventoryIDs, ReasonCode reasonCode, RagReason ragReason, boolean onlyBeforeDate, Date date) throws ServerArchipelException {
		ScanProcedures scanProcedures = obvatia.bl.Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		for (Long wiID : UniqueItemPDHelper.ids(wearerInventoryIDs)) {
			for (Long id : ids("select ui.uniqueitem_id from uniqueitem ui join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id where uinp.wearerinventory_id = ?"
					+ " and (ui.status_id is null or ui.status_id not in " + RAGGED_STATUS_SQL + ") and (? = 'N' or ui.statuschangedate < ?)", wiID, onlyBeforeDate ? "Y" : "N", date)) {
				UniqueItemNonPool ui = new UniqueItemNonPool(id.longValue());
				genericLoad(ui);
				ragUniqueItem(ui, reasonCode, ragReason, scanProcedures);
			}
		}
	}

	/**
	 * The caller supplies an initialized ScanProcedures; returns the number of items ragged.
	 */
	@Override
	public int ragInBatch(WearerInventory wearerInventory, ReasonCode reasonCode, RagReason ragReason, ScanProcedures scanProcedures) throws ServerArchipelException {
		int count = 0;
		for (Long id : ids("select ui.uniqueitem_id from uniqueitem ui join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id where uinp.wearerinventory_id = ?"
				+ " and (ui.status_id is null or ui.status_id not in " + RAGGED_STATUS_SQL + ")", wearerInventory.getID())) {
			UniqueItemNonPool ui = new UniqueItemNonPool(id.longValue());
			genericLoad(ui);
			ragUniqueItem(ui, reasonCode, ragReason, scanProcedures);
			count++;
		}
		return count;
	}

	/**
	 * The flags are copied into a new list so the procedure works on its own list; the residual
	 * value is passed twice with 0 after it, and the grade comes from the fixed info when present.
	 */
	@Override
	public void ragUniqueItem(UniqueItemNonPool uniqueItem, ReasonCode reasonCode, RagReason ragReason, ScanProcedures scanProcedures) throws ServerArchipelException {
		ArrayList flags = uniqueItem.getAllUniqueItemFlags() == null ? new ArrayList() : new ArrayList(uniqueItem.getAllUniqueItemFlags());
		scanProcedures.ragUniqueItem(true, uniqueItem, uniqueItem.getSizeDefinition(), uniqueItem.getResidualValue(), uniqueItem.getResidualValue(), 0, ragReason,
				uniqueItem.getUniqueItemFixedInfo() == null ? null : uniqueItem.getUniqueItemFixedInfo().getQualityGrade(), flags, reasonCode);
	}

	/**
	 * A missing automatic replacement flag for the plant only logs. Otherwise items whose total
	 * washes reached their product's maximum (only products with a maximum above 0) get the flag;
	 * the in-circulation status ID is spliced in as a number.
	 */
	@Override
	public void putAutoReplacementFlag(PlantProcess plantProcess) throws ServerArchipelException {
		obvatia.bl.garment.Flag flag = obvatia.bl.session.AppServer.getInstance().getAutoFlag(AUTOFLAG_REPLACEMENT, plantProcess.getPlant().getID());
		if (flag == null || flag.getID() <= 0) {
			logger.info("No automatic replacement flag configured");
			return;
		}
		// only the non-pool items still in circulation, the wearer garments the replacement counts go by
		insertFlagFromProcess(plantProcess, flag.getID(), " and ui.washestotal >= (select p.maxwashes from product p where p.product_id = ui.product_id and p.maxwashes > 0)"
				+ " and nvl(ui.poolitem, 0) = 0 and ui.status_id = " + getStatusInCirculationID());
	}

	/**
	 * Seasonal products are the ones a customer's product list line gives a season type
	 * (PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID): the customer's items of such a product get the
	 * automatic flag with code SEASONAL.
	 */
	@Override
	public void putSeasonalFlag(PlantProcess plantProcess) throws ServerArchipelException {
		putFlagFromProcess(plantProcess, "SEASONAL", " and exists (select 1 from productlistpercustomer plpc where plpc.customer_id = ui.customer_id"
				+ " and plpc.product_id = ui.product_id and plpc.seasontype_id is not null)");
	}

	/**
	 * Puts the automatic flag of the kind (the plant's own, else the general one) on the items of
	 * the plant matching the filter that do not carry it yet.
	 */
	private void putFlagFromProcess(PlantProcess plantProcess, String kind, String filter) throws ServerArchipelException {
		// The plant's own flag wins and the general one (no plant) is the fallback; -1 from
		// nvl(max) means neither exists.
		long flagID = queryLong("select nvl(max(af.flag_id), -1) from automaticflag af where af.code = ? and af.plant_id = ?", kind, plantProcess.getPlant().getID());
		if (flagID <= 0) {
			flagID = queryLong("select nvl(max(af.flag_id), -1) from automaticflag af where af.code = ? and af.plant_id is null", kind);
		}
		if (flagID <= 0) {
			logger.info("No automatic flag " + kind + " configured");
			return;
		}
		insertFlagFromProcess(plantProcess, flagID, filter);
	}

	/**
	 * Puts the flag on the items of the plant matching the filter that do not carry it yet.
	 */
	private void insertFlagFromProcess(PlantProcess plantProcess, long flagID, String filter) throws ServerArchipelException {
		// One insert-select adds a flag row per matching item of the plant, starting today with
		// system user 0 and IDs from SEQ_UNIQUEITEMFLAG; the not exists check, bound with the flag
		// ID a second time, keeps a rerun from adding duplicates.
		int flagged = update("insert into uniqueitemflag (uniqueitemflag_id, uniqueitem_id, flag_id, startdate, systemuser_id, timestamp)"
				+ " select nextval('SEQ_UNIQUEITEMFLAG'), ui.uniqueitem_id, ?, current_date, 0, ? from uniqueitem ui join businessunit bu on bu.businessunit_id = ui.businessunit_id"
				+ " where bu.plant_id = ?" + filter + " and not exists (select 1 from uniqueitemflag f where f.uniqueitem_id = ui.uniqueitem_id and f.flag_id = ?)",
				flagID, now(), plantProcess.getPlant().getID(), flagID);
		logger.info(flagged + " unique items flagged");
	}

	/**
	 * Items of the plant assigned to a wearer that have been outscanned go in circulation; the
	 * former status is kept as previous status. Without the in-circulation status nothing changes.
	 */
	@Override
	public void putItemsInCirculation(PlantProcess plantProcess) throws ServerArchipelException {
		long statusID = getStatusInCirculationID();
		if (statusID <= 0) {
			logger.warn("No unique item status " + STATUS_IN_CIRCULATION + " (in circulation): no items put in circulation");
			return;
		}
		// prevstatus_id takes the old status_id in the same update, as SQL reads right-hand values
		// from the row before the change.
		int changed = update("update uniqueitem ui set ui.prevstatus_id = ui.status_id, ui.status_id = ?, ui.statuschangedate = ?, ui.timestamp = ? where ui.businessunit_id in"
				+ " (select bu.businessunit_id from businessunit bu where bu.plant_id = ?) and ui.lastoutscandate is not null and ui.status_id in"
				+ " (select s.status_id from status s where s.statustype = ? and s.code = ?)",
				statusID, now(), now(), plantProcess.getPlant().getID(), STATUSTYPE_UI, STATUS_ASSIGNED);
		logger.info(changed + " unique items put in circulation");
	}

	/**
	 * Ends the open temporary rent stops (end date still the maximum date) of the wearer
	 * inventories of the plant's customers that started more than TEMPRENTSTOPGRACEPERIOD days
	 * ago: the end date becomes today. Without a positive grace period no rent stop is ended.
	 */
	@Override
	public void temporaryWearerInventoryRentStop(PlantProcess plantProcess) throws ServerArchipelException {
		int grace = obvatia.bl.session.AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "TEMPRENTSTOPGRACEPERIOD");
		if (grace <= 0) {
			logger.info("TEMPRENTSTOPGRACEPERIOD not positive: no temporary rent stops ended");
			return;
		}
		Date today = obvatia.util.ABSUtil.getTruncSysdate();
		// Open rent stops are those whose end date equals ABSUtil's maximum date; the cutoff is
		// today minus the grace period, so grace 14 ends stops started before today minus 14 days.
		// The plant is reached through the customer's default business unit.
		int ended = update("update wearerinventory wi set wi.temprentstopenddate = ?, wi.timestamp = ? where wi.temprentstopenddate = ? and wi.temprentstopstartdate < ?"
				+ " and wi.weareremployment_id in (select we.weareremployment_id from weareremployment we join wearer w on w.wearer_id = we.wearer_id"
				+ " join customer c on c.customer_id = w.customer_id join businessunit bu on bu.businessunit_id = c.defaultbusinessunit_id where bu.plant_id = ?)",
				today, now(), obvatia.util.ABSUtil.getABSMaxDate(), obvatia.util.ABSUtil.getDatePlusDays(today, -grace), plantProcess.getPlant().getID());
		logger.info(ended + " temporary rent stops ended");
	}

	/**
	 * -1 turns off the product, size and finishing method filters, so all the customer's items are
	 * flagged.
	 */
	@Override
	public void putFlagForQuitMat(long customerID, Date inactiveDate) throws ServerArchipelException {
		putFlagForQuitMat(customerID, inactiveDate, -1, -1, -1);
	}

	/**
	 * Uses the QUITMAT automatic flag (highest flag ID when several); without one nothing happens.
	 * Items get it from the inactive date on, once per item; each filter ID is bound twice, for
	 * the below-0 test and the match.
	 */
	@Override
	public void putFlagForQuitMat(long customerID, Date inactiveDate, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		long flagID = queryLong("select nvl(max(af.flag_id), -1) from automaticflag af where af.code = 'QUITMAT'");
		if (flagID <= 0) {
			return;
		}
		update("insert into uniqueitemflag (uniqueitemflag_id, uniqueitem_id, flag_id, startdate, systemuser_id, timestamp)"
				+ " select nextval('SEQ_UNIQUEITEMFLAG'), ui.uniqueitem_id, ?, ?, 0, ? from uniqueitem ui where ui.customer_id = ? and (? < 0 or ui.product_id = ?)"
				+ " and (? < 0 or ui.sizedefinition_id = ?) and (? < 0 or ui.finishingmethod_id = ?)"
				+ " and not exists (select 1 from uniqueitemflag f where f.uniqueitem_id = ui.uniqueitem_id and f.flag_id = ?)",
				flagID, inactiveDate, now(), customerID, productID, productID, sizeDefinitionID, sizeDefinitionID, finishingMethodID, finishingMethodID, flagID);
	}

	/**
	 * Counts the customer's in-circulation items of the product, size and finishing method whose
	 * status changed on or before the date; a null change date counts.
	 */
	@Override
	public long countUniqueItemFlagForQuitMat(long customerID, Date dateInactive, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return queryLong("select count(*) from uniqueitem ui join status s on s.status_id = ui.status_id where ui.customer_id = ? and ui.product_id = ? and ui.sizedefinition_id = ?"
				+ " and ui.finishingmethod_id = ? and s.code = '" + STATUS_IN_CIRCULATION + "' and nvl(ui.statuschangedate, ?) <= ?",
				customerID, productID, sizeDefinitionID, finishingMethodID, dateInactive, dateInactive);
	}

	/**
	 * Counts the customer's items of the product, size and finishing method whose stay is the
	 * garment deposit stock stay.
	 */
	@Override
	public long countUniqueItemsInDepositStock(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return queryLong("select count(*) from uniqueitem ui join stay sy on sy.stay_id = ui.stay_id where ui.customer_id = ? and ui.product_id = ? and ui.sizedefinition_id = ?"
				+ " and ui.finishingmethod_id = ? and sy.staytype = ? and sy.staynr = ?", customerID, productID, sizeDefinitionID, finishingMethodID, STAYTYPE_GARMENT, STAYNR_DEPOSIT_STOCK);
	}

	/**
	 * Flags the inventory's non-pool items that have the given status, once per item, from the
	 * given start date.
	 */
	@Override
	public void putFlagForWInvInCirculationGarments(long wearerInventoryID, long statusID, long flagID, Date startDate) throws ServerArchipelException {
		update("insert into uniqueitemflag (uniqueitemflag_id, uniqueitem_id, flag_id, startdate, systemuser_id, timestamp)"
				+ " select nextval('SEQ_UNIQUEITEMFLAG'), ui.uniqueitem_id, ?, ?, 0, ? from uniqueitem ui join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id"
				+ " where uinp.wearerinventory_id = ? and ui.status_id = ? and not exists (select 1 from uniqueitemflag f where f.uniqueitem_id = ui.uniqueitem_id and f.flag_id = ?)",
				flagID, startDate, now(), wearerInventoryID, statusID, flagID);
	}

	/**
	 * Per inventory, stamps the invoice date on loss-charged non-pool items that have no loss
	 * charge date yet; items already dated keep their date.
	 */
	@Override
	public void updateLossInvoiceLine(ArrayList wearerInventories, Date invoiceDate) throws ServerArchipelException {
		for (Long wiID : UniqueItemPDHelper.ids(wearerInventories)) {
			update("update uniqueitemnonpool set losschargeddate = ?, timestamp = ? where wearerinventory_id = ? and chargedforloss = 'Y' and losschargeddate is null", invoiceDate, now(), wiID);
		}
	}

	/**
	 * Marks the loss decrease and sets the loss charge date on every loss-charged item of each
	 * inventory, dated before or not.
	 */
	@Override
	public void updateLossDecreaseInvoiceLine(ArrayList wearerInventories, Date invoiceDate) throws ServerArchipelException {
		for (Long wiID : UniqueItemPDHelper.ids(wearerInventories)) {
			update("update uniqueitemnonpool set chargedforlossdecrease = 'Y', losschargeddate = ?, timestamp = ? where wearerinventory_id = ? and chargedforloss = 'Y'", invoiceDate, now(), wiID);
		}
	}

	/**
	 * Sets last inscan and last scan to the scan time for every item in the container.
	 */
	@Override
	public void updatePackingNoteContainerContentUIForUnloadScan(long packingNoteContainerID, Timestamp scanDateTime) throws ServerArchipelException {
		update("update uniqueitem ui set ui.lastinscandate = ?, ui.lastscandate = ?, ui.timestamp = ? where ui.uniqueitem_id in"
				+ " (select pc.uniqueitem_id from packingnotecontainercontentui pc where pc.packingnotecontainer_id = ?)", scanDateTime, scanDateTime, now(), packingNoteContainerID);
	}

	/**
	 * Writes the three lease values from the object and the timestamp; no other column changes.
	 */
	@Override
	public void updateResidualValueForLease(UniqueItemNonPool uniqueItem) throws ServerArchipelException {
		update("update uniqueitem set residualvalue = ?, residualvalueamount = ?, leaseweeks = ?, timestamp = ? where uniqueitem_id = ?",
				uniqueItem.getResidualValue(), uniqueItem.getResidualValueAmount(), uniqueItem.getLeaseWeeks(), now(), uniqueItem.getID());
	}

	/**
	 * Swaps status and previous status (both right-hand values come from the row before the
	 * update), only for an item that has a previous status.
	 */
	@Override
	public void updateStatusToPreviousStatus(Long uniqueItemID) throws ServerArchipelException {
		update("update uniqueitem set status_id = prevstatus_id, prevstatus_id = status_id, statuschangedate = ?, timestamp = ? where uniqueitem_id = ? and prevstatus_id is not null",
				now(), now(), uniqueItemID);
	}

	/**
	 * Moves the stay, keeping the old one as previous stay. With updateStatus the item takes the
	 * status tied to the new stay, only when that stay has one.
	 */
	@Override
	public void updateStayStatus(long uniqueItemID, long stayID, boolean updateStatus) throws ServerArchipelException {
		update("update uniqueitem set prevstay_id = stay_id, stay_id = ?, staychangedate = ?, timestamp = ? where uniqueitem_id = ?", stayID, now(), now(), uniqueItemID);
		if (updateStatus) {
			update("update uniqueitem ui set ui.prevstatus_id = ui.status_id, ui.status_id = (select sy.status_id from stay sy where sy.stay_id = ?), ui.statuschangedate = ?"
					+ " where ui.uniqueitem_id = ? and exists (select 1 from stay sy where sy.stay_id = ? and sy.status_id is not null)", stayID, now(), uniqueItemID, stayID);
		}
	}

	@Override
	public void updateToCleanInGarmDisp(long customerID) throws ServerArchipelException {
		// The CLEANGD garment stay; without it nothing changes, otherwise all the customer's items
		// ever inscanned move to it.
		long stayID = queryLong("select nvl(max(sy.stay_id), -1) from stay sy where sy.staytype = ? and sy.code = 'CLEANGD'", STAYTYPE_GARMENT);
		if (stayID > 0) {
			update("update uniqueitem set prevstay_id = stay_id, stay_id = ?, staychangedate = ?, timestamp = ? where customer_id = ? and lastinscandate is not null", stayID, now(), now(), customerID);
		}
	}

	@Override
	public void updateUIResValInfoForWearer(long wearerID) throws ServerArchipelException {
		// The amount is the residual value percentage of the replacement price: price 40 and value
		// 25 give 10. Applies to the non-pool items of all the wearer's employments.
		update("update uniqueitem ui set ui.residualvalueamount = ui.replacementprice * ui.residualvalue / 100, ui.timestamp = ? where ui.uniqueitem_id in"
				+ " (select uinp.uniqueitem_id from uniqueitemnonpool uinp join weareremployment we on we.weareremployment_id = uinp.weareremployment_id where we.wearer_id = ?)",
				now(), wearerID);
	}

	/**
	 * No change date filter: every non-pool item of the route controls' customers.
	 */
	@Override
	public ArrayList<GarmentIDDTO> getAllGartmentIDsForRA(List<RouteControl> routeControls) throws ServerArchipelException {
		return garmentIDs(routeControls, null);
	}

	/**
	 * Only items whose timestamp is on or after the date; null takes all.
	 */
	@Override
	public ArrayList<GarmentIDDTO> getAllGartmentIDsPerWearerInvetoryForRA(List<RouteControl> routeControls, Date minRouteDate) throws ServerArchipelException {
		return garmentIDs(routeControls, minRouteDate);
	}

	/**
	 * Values are the route control IDs for the inMarkers placeholders, then the date twice, for
	 * the null test and the comparison. Missing wearer inventory or wearer give 0, a missing
	 * status '0', and the status code becomes an int through parseInt.
	 */
	private ArrayList<GarmentIDDTO> garmentIDs(List<RouteControl> routeControls, Date changedSince) throws ServerArchipelException {
		ArrayList<GarmentIDDTO> result = new ArrayList<GarmentIDDTO>();
		ArrayList<Long> rcIDs = UniqueItemPDHelper.ids(routeControls);
		ArrayList<Object> v = new ArrayList<Object>(rcIDs);
		v.add(changedSince);
		v.add(changedSince);
		try {
			for (Object[] row : rows("select ui.uniqueitem_id, ui.primaryid, nvl(uinp.wearerinventory_id, 0), nvl(we.wearer_id, 0), ui.customer_id, ui.product_id, ui.sizedefinition_id,"
					+ " nvl(s.code, '0') from uniqueitem ui join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id left join weareremployment we on we.weareremployment_id = uinp.weareremployment_id"
					+ " left join status s on s.status_id = ui.status_id where ui.customer_id in (select rc.customer_id from routecontrol rc where rc.routecontrol_id in " + inMarkers(rcIDs.size()) + ")"
					+ " and (? is null or ui.timestamp >= ?) order by ui.customer_id, ui.primaryid", v.toArray())) {
				GarmentIDDTO dto = new GarmentIDDTO();
				dto.setUniqueItemID(((Number) row[0]).longValue());
				dto.setGarmentID((String) row[1]);
				dto.setWearerInventoryID(((Number) row[2]).longValue());
				dto.setWearerID(((Number) row[3]).longValue());
				dto.setCustomerID(row[4] == null ? 0 : ((Number) row[4]).longValue());
				dto.setProductID(row[5] == null ? 0 : ((Number) row[5]).longValue());
				dto.setSizeID(row[6] == null ? 0 : ((Number) row[6]).longValue());
				dto.setStatus(parseInt((String) row[7]));
				result.add(dto);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	/**
	 * Trims and parses, e.g. ' 20 ' gives 20; a non-numeric code such as 'AB' gives 0.
	 */
	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * IDs only, in item ID order, nothing loaded.
	 */
	@Override
	public ArrayList<Long> getAllUniqueItemIDsPerWearerInventory(long wearerInventoryID) throws ServerArchipelException {
		return ids("select uinp.uniqueitem_id from uniqueitemnonpool uinp where uinp.wearerinventory_id = ? order by uinp.uniqueitem_id", wearerInventoryID);
	}

	/**
	 * Items of the customer at the source unit whose primary ID (or, with primary false, a
	 * secondary ID) also exists at the target unit, whichever item carries it there; loaded
	 * without details.
	 */
	@Override
	public ArrayList getIdenticalUniqueItems(long customerID, long fromBusinessUnitID, long toBusinessUnitID, boolean primary) throws ServerArchipelException {
		String sql = primary
				? "select ui.uniqueitem_id from uniqueitem ui where ui.customer_id = ? and ui.businessunit_id = ? and exists (select 1 from uniqueitem o"
						+ " where o.primaryid = ui.primaryid and o.businessunit_id = ?) order by ui.primaryid"
				: "select ui.uniqueitem_id from uniqueitem ui join secondaryuniqueitem sui on sui.uniqueitem_id = ui.uniqueitem_id where ui.customer_id = ? and ui.businessunit_id = ?"
						+ " and exists (select 1 from secondaryuniqueitem o where o.secondaryid = sui.secondaryid and o.businessunit_id = ?) order by sui.secondaryid";
		return loadItems(ids(sql, customerID, fromBusinessUnitID, toBusinessUnitID));
	}

	@Override
	public String getMinMaxID(long customerID, long businessUnitID, boolean primary, boolean min) throws ServerArchipelException {
		// min or max is one of two literals spliced into the query; IDs compare as text, so '9'
		// sorts above '10'. Null when the customer has no IDs at the unit.
		String f = min ? "min" : "max";
		String sql = primary ? "select " + f + "(ui.primaryid) from uniqueitem ui where ui.customer_id = ? and ui.businessunit_id = ?"
				: "select " + f + "(sui.secondaryid) from uniqueitem ui join secondaryuniqueitem sui on sui.uniqueitem_id = ui.uniqueitem_id where ui.customer_id = ? and ui.businessunit_id = ?";
		try {
			for (Object[] row : rows(sql, customerID, businessUnitID)) {
				return (String) row[0];
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	@Override
	public void transferUniqueItemsToNewBU(long customerID, long fromBusinessUnitID, long toBusinessUnitID) throws ServerArchipelException {
		// Secondary IDs are chosen by their own unit, so ones of the customer already at another
		// unit stay where they are.
		update("update secondaryuniqueitem set businessunit_id = ? where businessunit_id = ? and uniqueitem_id in (select ui.uniqueitem_id from uniqueitem ui where ui.customer_id = ?)",
				toBusinessUnitID, fromBusinessUnitID, customerID);
		update("update uniqueitem set businessunit_id = ?, timestamp = ? where customer_id = ? and businessunit_id = ?", toBusinessUnitID, now(), customerID, fromBusinessUnitID);
	}

	/**
	 * A given primary ID must belong to the item, else NO_DATA_FOUND goes to the handler and
	 * nothing is inserted; a null primary ID skips the check. The row takes the next table ID and
	 * the session user.
	 */
	@Override
	public void addSecondaryID(long uniqueItemID, String secondaryID, String primaryID, long businessUnitID) throws ServerArchipelException {
		if (primaryID != null && queryLong("select count(*) from uniqueitem where uniqueitem_id = ? and primaryid = ?", uniqueItemID, primaryID) == 0) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		try {
			long id = getTableNextID(Transaction.getConnection(), "SECONDARYUNIQUEITEM");
			exec("insert into secondaryuniqueitem (secondaryuniqueitem_id, uniqueitem_id, secondaryid, businessunit_id, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?)",
					id, uniqueItemID, secondaryID, businessUnitID, getSession().getSysUserProfile().getID(), now());
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * For a secondary ID, every secondary row of the item takes the new code.
	 */
	@Override
	public void changeUniqueItemIDCode(long uniqueItemID, String newIDCode, boolean primary) throws ServerArchipelException {
		if (primary) {
			update("update uniqueitem set primaryid = ?, timestamp = ? where uniqueitem_id = ?", newIDCode, now(), uniqueItemID);
		} else {
			update("update secondaryuniqueitem set secondaryid = ?, timestamp = ? where uniqueitem_id = ?", newIDCode, now(), uniqueItemID);
		}
	}

	/**
	 * The secondary ID is the newest one (highest ID); null when there is none or the item is
	 * unknown.
	 */
	@Override
	public String getPrimaryOrSecondaryID(long uniqueItemID, boolean primary) throws ServerArchipelException {
		String sql = primary ? "select ui.primaryid from uniqueitem ui where ui.uniqueitem_id = ?"
				: "select sui.secondaryid from secondaryuniqueitem sui where sui.uniqueitem_id = ? order by sui.secondaryuniqueitem_id desc";
		try {
			for (Object[] row : rows(sql, uniqueItemID)) {
				return (String) row[0];
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	/**
	 * True when the item is customer owned (Y).
	 */
	@Override
	public boolean isUniqueItemCOG(long uniqueItemID) throws ServerArchipelException {
		return queryLong("select count(*) from uniqueitem where uniqueitem_id = ? and customerowned = 'Y'", uniqueItemID) > 0;
	}

	/**
	 * Queues an unprocessed (N) web service transaction for the item with user 0; returns its ID,
	 * or -1 after the handler returns from an SQL error.
	 */
	@Override
	public long createWebServiceTransaction(UniqueItem uniqueItem, String action, int transactionType) throws ServerArchipelException {
		try {
			long id = getTableNextID(Transaction.getConnection(), "WEBSERVICETRANSACTION");
			exec("insert into webservicetransaction (webservicetransaction_id, uniqueitem_id, primaryid, action, transactiontype, processed, systemuser_id, timestamp)"
					+ " values (?, ?, ?, ?, ?, 'N', 0, ?)", id, uniqueItem.getID(), uniqueItem.getPrimaryID(), action, transactionType, now());
			return id;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		}
	}

	/**
	 * Fixed info, fully loaded, of non-pool items charged for loss up to and including the date,
	 * in item ID order.
	 */
	@Override
	public ArrayList getAllUIFixedInfoForRagAfterGracePeriod(Date lossChargeDateTill) throws ServerArchipelException {
		ArrayList<UniqueItemFixedInfo> result = new ArrayList<UniqueItemFixedInfo>();
		for (Long id : ids("select uinp.uniqueitem_id from uniqueitemnonpool uinp where uinp.chargedforloss = 'Y' and uinp.losschargeddate <= ? order by uinp.uniqueitem_id", lossChargeDateTill)) {
			UniqueItemFixedInfo info = new UniqueItemFixedInfo(id.longValue());
			genericLoad(info);
			result.add(info);
		}
		return result;
	}

	/**
	 * Same result as getCollection.
	 */
	@Override
	public ArrayList getUniqueItemsToRag(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/**
	 * Switches every row of UNIQUEITEMTRIGGERACTION on or off.
	 */
	@Override
	public void setActionTrigger(boolean active) throws ServerArchipelException {
		try {
			exec("update uniqueitemtriggeraction set active = ?", Boolean.valueOf(active));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Acts only for an item with a status that has an OR pack row; its OR pack rows take the
	 * item's status.
	 */
	@Override
	public void updateORPackStatus(UniqueItem uniqueItem) throws ServerArchipelException {
		if (uniqueItem.getStatus() == null || queryLong("select count(*) from uniqueorpack up where up.uniqueitem_id = ?", uniqueItem.getID()) == 0) {
			return;
		}
		update("update uniqueorpack set status_id = ?, timestamp = ? where uniqueitem_id = ?", uniqueItem.getStatus().getID(), now(), uniqueItem.getID());
	}

	/**
	 * Each call reads the clock again, so values from separate calls in one statement can differ.
	 */
	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * First column of the first row as long, 0 when no row matches, and 0 too once the handler
	 * returns from an SQL error.
	 */
	private long queryLong(String sql, Object... values) throws ServerArchipelException {
		try {
			return firstLong(sql, 0, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}
	}

	/**
	 * Number of rows changed, or 0 once the handler returns from an SQL error.
	 */
	private int update(String sql, Object... values) throws ServerArchipelException {
		try {
			return exec(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}
	}

	/**
	 * The first column of each row as Long; an empty list once the handler returns from an SQL
	 * error.
	 */
	private ArrayList<Long> ids(String sql, Object... values) throws ServerArchipelException {
		try {
			return longs(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList<Long>();
		}
	}
}
