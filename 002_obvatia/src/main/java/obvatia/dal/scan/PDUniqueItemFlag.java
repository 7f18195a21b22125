/*
 * Keeps the flags set on unique items in UNIQUEITEMFLAG, one row per item and flag. The inherited
 * child-delegate machinery runs the insert, update and delete given to the constructor and calls
 * create, store and remove with the parent item ID. Other methods issue one SQL statement, or one
 * per listed ID, through the query, idList, queryLong and update wrappers over UniqueItemPDHelper.
 * These wrappers pass an SQLException to ExceptionHandlerServer.handle and otherwise return an
 * empty or zero result. Replacement and repair flags are resolved through AUTOMATICFLAG inside the
 * statements, by event type or code. select maps FIELDS rows to UniqueItemFlag objects.
 */
package obvatia.dal.scan;

import static obvatia.dal.scan.UniqueItemPDHelper.exec;
import static obvatia.dal.scan.UniqueItemPDHelper.firstLong;
import static obvatia.dal.scan.UniqueItemPDHelper.ids;
import static obvatia.dal.scan.UniqueItemPDHelper.longs;
import static obvatia.dal.scan.UniqueItemPDHelper.rows;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.RepairPointerInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemsSelectFilter;
import obvatia.callback.CallbackObject;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.id.ItemDispenseUIFlagDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Flags on unique items (table UNIQUEITEMFLAG). A row is keyed by the item and the flag: the ID of
 * a UniqueItemFlag object is the ID of its flag, its parent is the unique item.
 */
@Repository
public class PDUniqueItemFlag extends PDPOChild<UniqueItemFlag> implements IPDUniqueItemFlag {

	private static final Logger logger = Logger.getLogger(PDUniqueItemFlag.class);

	/**
	 * Codes of the automatic flags that stand for the repair and the replacement pointers.
	 */
	private static final String AUTOFLAG_REPAIR = "REPAIR";
	/**
	 * Event type of the automatic flag of the replacement (AppServer.getAutoFlag(4, ..)).
	 */
	private static final int EVENTTYPE_REPLACEMENT = 4;

	/**
	 * The flag of the automatic flag of the event type bound next, and of the code bound next.
	 */
	private static final String REPLACEMENT_FLAG_SQL = "(select max(af.flag_id) from AUTOMATICFLAG af where af.eventtype_id = ?)";
	/**
	 * max always returns one row, NULL when no automatic flag matches. flag_id = NULL matches no
	 * row, so without a configured flag, statements using these subqueries select or change
	 * nothing.
	 */
	private static final String REPAIR_FLAG_SQL = "(select max(af.flag_id) from AUTOMATICFLAG af where af.code = ?)";
	/**
	 * The items on the lines of a replacement work order: binds the business unit twice (0 or less
	 * for all), then the work order.
	 */
	private static final String WO_ITEMS_SQL = "(select uinp.uniqueitem_id from UNIQUEITEMNONPOOL uinp join UNIQUEITEM ui on ui.uniqueitem_id = uinp.uniqueitem_id"
			+ " join WORKORDERLINE wol on wol.workorderline_id = uinp.replacementworkorderline_id where (? <= 0 or ui.businessunit_id = ?) and wol.workorder_id = ?)";

	/**
	 * Nine columns in the order select reads them by position. A change here must be mirrored in
	 * select.
	 */
	private static final String FIELDS = "uif.flag_id, f.code, uif.startdate, uif.freetext, uif.uniqueitem_id, f.priority, f.sortaddress, f.defaultreasoncode_id, f.transfer";
	/**
	 * This is an inner join, so a flag row whose FLAG record is missing is not returned.
	 */
	private static final String FROM = " from UNIQUEITEMFLAG uif join FLAG f on f.flag_id = uif.flag_id";

	public PDUniqueItemFlag() {
		// The parameter order of these three statements is the one that create, store and remove
		// bind below.
		super("insert into UNIQUEITEMFLAG (uniqueitemflag_id, uniqueitem_id, flag_id, startdate, freetext, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?)",
				"update UNIQUEITEMFLAG set startdate = ?, freetext = ?, systemuser_id = ?, timestamp = ? where uniqueitem_id = ? and flag_id = ?",
				"delete from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id = ?");
		TABLENAME = "UNIQUEITEMFLAG";
		// Names the sequence-filled column, although rows are found by item and flag.
		TABLENAME_ID = "UNIQUEITEMFLAG_ID";
		// Deletes every flag of the item bound as its single parameter.
		REMOVE_ALL = "delete from UNIQUEITEMFLAG where uniqueitem_id = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, UniqueItemFlag uif, long sysUserID) throws Exception {
		// The row ID comes from SEQ_UNIQUEITEMFLAG. The object's ID stays the flag ID, and that is
		// what create returns.
		stmt.setLong(1, getSequenceNextVal(Transaction.getConnection(), "SEQ_UNIQUEITEMFLAG"));
		stmt.setLong(2, parentID);
		stmt.setLong(3, uif.getID());
		// A flag created without a start date starts today.
		stmt.setDate(4, uif.getStartDate() != null ? uif.getStartDate() : new Date(System.currentTimeMillis()));
		stmt.setString(5, uif.getFreeText());
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, now());
		stmt.executeUpdate();
		// The object is tied to its item only after the insert succeeds.
		uif.setUniqueItemID(parentID);
		return uif.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, UniqueItemFlag uif, long sysUserID) throws Exception {
		// Only start date, free text, user and timestamp change, on the row found by item and
		// flag. Unlike create, a null start date is stored as NULL. A missing row fails with
		// NO_DATA_FOUND.
		stmt.setDate(1, uif.getStartDate());
		stmt.setString(2, uif.getFreeText());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, now());
		stmt.setLong(5, parentID);
		stmt.setLong(6, uif.getID());
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * A row is deleted by its item (the parent) and its flag (the object's ID).
	 */
	@Override
	protected void remove(PreparedStatement stmt, final long parentID, UniqueItemFlag uif) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, uif.getID());
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public long getParentID(PersistentObject po) {
		return ((UniqueItemFlag) po).getUniqueItemID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// Messages name both flag and item. A null object gives the table name only.
		return po == null ? "UNIQUEITEMFLAG" : "UNIQUEITEMFLAG flag " + po.getID() + " item " + getParentID(po);
	}

	@Override
	public ArrayList<UniqueItemFlag> loadAll(long uniqueItemID) throws ServerArchipelException {
		// Ordered by flag priority, then start date.
		return select("select " + FIELDS + FROM + " where uif.uniqueitem_id = ? order by f.priority, uif.startdate", uniqueItemID);
	}

	@Override
	public ArrayList<UniqueItemFlag> loadAll(long uniqueItemID, boolean simple) throws ServerArchipelException {
		// The simple form reads only flag IDs, so code, dates and text stay unset.
		if (simple) {
			ArrayList<UniqueItemFlag> flags = new ArrayList<UniqueItemFlag>();
			for (Long flagID : idList("select uif.flag_id from UNIQUEITEMFLAG uif where uif.uniqueitem_id = ?", uniqueItemID)) {
				UniqueItemFlag uif = new UniqueItemFlag(flagID.longValue());
				uif.setUniqueItemID(uniqueItemID);
				flags.add(uif);
			}
			return flags;
		}
		return loadAll(uniqueItemID);
	}

	@Override
	public String getFreeTextRepairFlag(long businessUnitID) throws ServerArchipelException {
		// Takes the largest free text of the repair flag across all items of the business unit. If
		// there is no such flag, max yields NULL and an empty string is returned.
		List<Object[]> r = query("select max(uif.freetext) from UNIQUEITEMFLAG uif join UNIQUEITEM ui on ui.uniqueitem_id = uif.uniqueitem_id"
				+ " where ui.businessunit_id = ? and uif.flag_id = " + REPAIR_FLAG_SQL, businessUnitID, AUTOFLAG_REPAIR);
		return r.isEmpty() || r.get(0)[0] == null ? "" : r.get(0)[0].toString();
	}

	@Override
	public void putUniqueItemsFlag(CallbackObject cbo, boolean flagActive, Flag flag, String freeTextCombo, Date flagDate, UniqueItemsSelectFilter uisFilter) throws ServerArchipelException {
		if (cbo != null) {
			cbo.startProcess();
		}
		if (flagActive) {
			// One statement inserts a row for each filtered item that lacks the flag. Parameters
			// are the five select-list values, the twelve filter values, then the flag for the
			// not-exists test.
			update("insert into UNIQUEITEMFLAG (uniqueitemflag_id, uniqueitem_id, flag_id, startdate, freetext, systemuser_id, timestamp)"
					+ " select nextval('SEQ_UNIQUEITEMFLAG'), ui.uniqueitem_id, ?, ?, ?, ?, ? from UNIQUEITEM ui where " + filterSQL()
					+ " and not exists (select 1 from UNIQUEITEMFLAG x where x.uniqueitem_id = ui.uniqueitem_id and x.flag_id = ?)",
					concat(new Object[] { flag.getID(), flagDate, freeTextCombo, getSysUserID(), now() }, filterValues(uisFilter), new Object[] { flag.getID() }));
		} else {
			// Deletes the flag from every filtered item. Items without it are unaffected.
			update("delete from UNIQUEITEMFLAG where flag_id = ? and uniqueitem_id in (select ui.uniqueitem_id from UNIQUEITEM ui where " + filterSQL() + ")",
					concat(new Object[] { flag.getID() }, filterValues(uisFilter), new Object[0]));
		}
		if (cbo != null) {
			// The callback gets the flag code once, after the statement has run; no per-item
			// progress is reported.
			cbo.setMessage(flag.getCode());
		}
	}

	@Override
	public long getCountForUniqueItemsFlag(boolean flagActive, Flag flag, String freeTextCombo, Date flagDate, UniqueItemsSelectFilter uisFilter) throws ServerArchipelException {
		// Counts the items that putUniqueItemsFlag with the same filter would change: those
		// lacking the flag when setting, and those having it when removing.
		String exists = (flagActive ? " and not exists" : " and exists") + " (select 1 from UNIQUEITEMFLAG x where x.uniqueitem_id = ui.uniqueitem_id and x.flag_id = ?)";
		return queryLong("select count(*) from UNIQUEITEM ui where " + filterSQL() + exists,
				concat(new Object[0], filterValues(uisFilter), new Object[] { flag.getID() }));
	}

	@Override
	public int updateUniqueItemFlagWhenReplaced(long businessUniID, long customerID, int flagType) throws ServerArchipelException {
		return updateUniqueItemFlagWhenReplaced(businessUniID, customerID, flagType, true);
	}

	/**
	 * The items of the replacement work order (second argument), of one business unit when the first
	 * argument is above 0: their replacement flag starts today, or is taken off when flagActive is false.
	 */
	@Override
	public int updateUniqueItemFlagWhenReplaced(long businessUniID, long customerID, int flagType, boolean flagActive) throws ServerArchipelException {
		if (flagActive) {
			// Uses today's date as the new start date.
			return replacementFlagUpdate(businessUniID, customerID, flagType, new Date(System.currentTimeMillis()));
		}
		// Parameters are the event type, the business unit twice for its "? <= 0" test, then the
		// work order. A flag type of 0 or below means the replacement event type 4.
		return update("delete from UNIQUEITEMFLAG uif where uif.flag_id = " + REPLACEMENT_FLAG_SQL + " and uif.uniqueitem_id in " + WO_ITEMS_SQL,
				eventType(flagType), businessUniID, businessUniID, customerID);
	}

	@Override
	public int updateUniqueItemFlagWhenReplaced(Connection conn, long businessUniID, long customerID, int flagType) throws ServerArchipelException {
		// Same as the form without a connection, with the flag set active.
		return updateUniqueItemFlagWhenReplaced(businessUniID, customerID, flagType, true);
	}

	/**
	 * The replacement flag of the items of the replacement work order starts at the inspection date
	 * (today without one).
	 */
	@Override
	public int updateUniqueItemFlagWhenReplaced(Connection conn, long businessUniID, long customerID, int flagType, boolean countInspections, int reason, Date inspectionDate,
			boolean cloneFromReplaced, boolean fromMaintenanceWOL) throws ServerArchipelException {
		return replacementFlagUpdate(businessUniID, customerID, flagType, inspectionDate != null ? inspectionDate : new Date(System.currentTimeMillis()));
	}

	private int replacementFlagUpdate(long businessUnitID, long workOrderID, int flagType, Date startDate) throws ServerArchipelException {
		// Only existing replacement flags on the work order's items get the new start date; no
		// flag is added to items without one. Parameters are date, user, time, event type,
		// business unit twice, then work order.
		return update("update UNIQUEITEMFLAG uif set uif.startdate = ?, uif.systemuser_id = ?, uif.timestamp = ? where uif.flag_id = " + REPLACEMENT_FLAG_SQL
				+ " and uif.uniqueitem_id in " + WO_ITEMS_SQL, startDate, getSysUserID(), now(), eventType(flagType), businessUnitID, businessUnitID, workOrderID);
	}

	/**
	 * The flags put on the items of the work order without a start date (substitute flags) start today;
	 * winLineID above 0 limits them to the items of that wearer inventory.
	 */
	@Override
	public int activateUniqueItemFlagForSubstitute(long businessUniID, long winLineID, int flagType) throws ServerArchipelException {
		// The two -1 values switch off the business-unit test of WO_ITEMS_SQL, and the first
		// argument is bound as its work order. winLineID is bound twice for its own "? <= 0" test.
		// Every undated flag of those items is set, of whatever flag.
		return update("update UNIQUEITEMFLAG uif set uif.startdate = current_date, uif.systemuser_id = ?, uif.timestamp = ? where uif.startdate is null"
				+ " and uif.uniqueitem_id in " + WO_ITEMS_SQL + " and (? <= 0 or uif.uniqueitem_id in (select x.uniqueitem_id from UNIQUEITEMNONPOOL x where x.wearerinventory_id = ?))",
				getSysUserID(), now(), -1L, -1L, businessUniID, winLineID, winLineID);
	}

	@Override
	public List<UniqueItemFlag> loadAllForWEB(long flagID, long winID) throws ServerArchipelException {
		// The inner join with non-pool items means pool items never appear.
		return select("select " + FIELDS + FROM + " join UNIQUEITEMNONPOOL uinp on uinp.uniqueitem_id = uif.uniqueitem_id"
				+ " where uif.flag_id = ? and uinp.wearerinventory_id = ?", flagID, winID);
	}

	@Override
	public UniqueItemFlag getUniqueItemFlag(long uipoolID, long flagID) throws ServerArchipelException {
		ArrayList<UniqueItemFlag> flags = select("select " + FIELDS + FROM + " where uif.uniqueitem_id = ? and uif.flag_id = ?", uipoolID, flagID);
		// Returns the first matching row, or null when the item lacks the flag.
		return flags.isEmpty() ? null : flags.get(0);
	}

	@Override
	public UniqueItemFlag getUniqueItemFlag(long flagID, long businessUnitID, boolean flagType) throws ServerArchipelException {
		// Ordered by start date descending, and the first row is returned.
		ArrayList<UniqueItemFlag> flags = select("select " + FIELDS + FROM + " join UNIQUEITEM ui on ui.uniqueitem_id = uif.uniqueitem_id"
				+ " where uif.flag_id = ? and ui.businessunit_id = ? order by uif.startdate desc", flagID, businessUnitID);
		return flags.isEmpty() ? null : flags.get(0);
	}

	/**
	 * The flags without a start date (substitute flags) of the items at the location start today.
	 */
	@Override
	public int updateUniqueItemFlagWhenSubstitute(long locationID, int flagType) throws ServerArchipelException {
		// Every undated flag on any item of the business unit starts today, whichever flag it is.
		return update("update UNIQUEITEMFLAG uif set uif.startdate = current_date, uif.timestamp = ? where uif.startdate is null"
				+ " and uif.uniqueitem_id in (select ui.uniqueitem_id from UNIQUEITEM ui where ui.businessunit_id = ?)", now(), locationID);
	}

	@Override
	public void createUniqueItemFlagWhenMakeCOG(ArrayList lines, long makeCOGFlagID, Date date) throws ServerArchipelException {
		// Each listed item goes through createOrUpdate, so an existing flag takes the new date.
		for (Long uniqueItemID : ids(lines)) {
			createOrUpdateUniqueItemFlag(uniqueItemID.longValue(), makeCOGFlagID, 0, date);
		}
	}

	@Override
	public void removeUniqueItemFlag(long uniqueItemID, long flagID) throws ServerArchipelException {
		// Deleting a flag the item lacks changes nothing and raises no error.
		update("delete from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id = ?", uniqueItemID, flagID);
	}

	@Override
	public void createUniqueItemFlagWhenForReplacedItems(long businessUnitID, long flagID, Date inspectionDate) throws ServerArchipelException {
		// One insert covers every item of the business unit that lacks the flag. Free text stays
		// NULL.
		update("insert into UNIQUEITEMFLAG (uniqueitemflag_id, uniqueitem_id, flag_id, startdate, systemuser_id, timestamp)"
				+ " select nextval('SEQ_UNIQUEITEMFLAG'), ui.uniqueitem_id, ?, ?, ?, ? from UNIQUEITEM ui where ui.businessunit_id = ?"
				+ " and not exists (select 1 from UNIQUEITEMFLAG x where x.uniqueitem_id = ui.uniqueitem_id and x.flag_id = ?)",
				flagID, inspectionDate, getSysUserID(), now(), businessUnitID, flagID);
	}

	@Override
	public void updateUniqueItemFlagReplacementOnDeliveryNoteProcessing(long uniqueItemID, Date newReplacementPointer) throws ServerArchipelException {
		// Only an existing replacement flag changes; no row is created.
		update("update UNIQUEITEMFLAG set startdate = ?, timestamp = ? where uniqueitem_id = ? and flag_id = " + REPLACEMENT_FLAG_SQL,
				newReplacementPointer, now(), uniqueItemID, EVENTTYPE_REPLACEMENT);
	}

	@Override
	public void createOrUpdateUniqueItemFlag(long uniqueItemID, Date lastRepairDate) throws ServerArchipelException {
		// nvl with max gives -1 when no automatic flag has the code, and the repair date is then
		// only logged as unconfigured.
		long flagID = queryLong("select nvl(max(af.flag_id), -1) from AUTOMATICFLAG af where af.code = ?", AUTOFLAG_REPAIR);
		if (flagID <= 0) {
			logger.info("No automatic flag " + AUTOFLAG_REPAIR + " configured");
			return;
		}
		createOrUpdateUniqueItemFlag(uniqueItemID, flagID, 0, lastRepairDate);
	}

	@Override
	public void createOrUpdateUniqueItemFlag(long uniqueItemID, long flagID, long persistentObject, Date date) throws ServerArchipelException {
		createOrUpdateUniqueItemFlag(uniqueItemID, flagID, persistentObject, date, null);
	}

	@Override
	public void createOrUpdateUniqueItemFlag(long uniquePoolID, long flagID, long persistentObject, Date date, String freeTextcombo) throws ServerArchipelException {
		// Updates first and inserts only when no row changed, so repeated calls keep one row per
		// item and flag.
		if (update("update UNIQUEITEMFLAG set startdate = ?, freetext = ?, systemuser_id = ?, timestamp = ? where uniqueitem_id = ? and flag_id = ?",
				date, freeTextcombo, getSysUserID(), now(), uniquePoolID, flagID) == 0) {
			update("insert into UNIQUEITEMFLAG (uniqueitemflag_id, uniqueitem_id, flag_id, startdate, freetext, systemuser_id, timestamp) values (nextval('SEQ_UNIQUEITEMFLAG'), ?, ?, ?, ?, ?, ?)",
					uniquePoolID, flagID, date, freeTextcombo, getSysUserID(), now());
		}
	}

	@Override
	public void createOrUpdateUniqueItemFlag(long uniquePoolID, long flagID, long persistentObject, Date date, String freeTextcombo, ArrayList selectedUniqueItems) throws ServerArchipelException {
		// With no selection, the first argument is the item to flag. Otherwise the flag goes on
		// each selected item instead.
		if (selectedUniqueItems == null || selectedUniqueItems.isEmpty()) {
			createOrUpdateUniqueItemFlag(uniquePoolID, flagID, persistentObject, date, freeTextcombo);
			return;
		}
		for (Long uniqueItemID : ids(selectedUniqueItems)) {
			createOrUpdateUniqueItemFlag(uniqueItemID.longValue(), flagID, persistentObject, date, freeTextcombo);
		}
	}

	@Override
	public void removeUniqueItemFlag(long uniqueItemID) throws ServerArchipelException {
		// Removes only the replacement flag (event type 4), unlike the two-argument form, which
		// takes a flag ID.
		update("delete from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id = " + REPLACEMENT_FLAG_SQL, uniqueItemID, EVENTTYPE_REPLACEMENT);
	}

	@Override
	public void createOrUpdateUniqueItemFlagForPLPC(long uniqPoolID, long reusedFlag, long resultFlagID, long resultFlagType, Date implActDate) throws ServerArchipelException {
		// A reused flag of 0 or below means there is nothing to remove before the result flag is
		// set.
		if (reusedFlag > 0) {
			removeUniqueItemFlag(uniqPoolID, reusedFlag);
		}
		createOrUpdateUniqueItemFlag(uniqPoolID, resultFlagID, 0, implActDate);
	}

	@Override
	public void removeUniqueItemFlagForPLPC(long uniqPoolID, long uniqPoolFlag, long reusedFlag, long resultFlagID) throws ServerArchipelException {
		// Deletes the three flag IDs in one statement. Any the item lacks are ignored.
		update("delete from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id in (?, ?, ?)", uniqPoolID, uniqPoolFlag, reusedFlag, resultFlagID);
	}

	@Override
	public void updateUniqueItemFlagForWS(UniqueItemFlag uniqueItemFlag) throws ServerArchipelException {
		// Goes through createOrUpdate, so a missing row is inserted instead of failing as store
		// does.
		createOrUpdateUniqueItemFlag(uniqueItemFlag.getUniqueItemID(), uniqueItemFlag.getID(), 0, uniqueItemFlag.getStartDate(), uniqueItemFlag.getFreeText());
	}

	/**
	 * The callers pass the item and the flag to take off it.
	 */
	@Override
	public void removeUniqueItemFlagForFlag(long uniqueItemLinkID, long lastWOLineID) throws ServerArchipelException {
		removeUniqueItemFlag(uniqueItemLinkID, lastWOLineID);
	}

	@Override
	public ArrayList getAllTreatmentTypesForUniqueItem(long lastTreatmentID) throws ServerArchipelException {
		// Returns the distinct flag IDs on the item whose ID is passed.
		return idList("select distinct uif.flag_id from UNIQUEITEMFLAG uif where uif.uniqueitem_id = ?", lastTreatmentID);
	}

	@Override
	public void removeForTreatmentTypeIDs(long uniqueItemLinkID, ArrayList treatmentTypes) throws ServerArchipelException {
		// Deletes each listed ID as a flag of the item.
		for (Long flagID : ids(treatmentTypes)) {
			removeUniqueItemFlag(uniqueItemLinkID, flagID.longValue());
		}
	}

	@Override
	public void deleteUPUCRemovableFlags(long customerID) throws ServerArchipelException {
		// Only flags whose automatic flag code is UPUC are removed, and only on the customer's
		// items.
		update("delete from UNIQUEITEMFLAG where flag_id in (select af.flag_id from AUTOMATICFLAG af where af.code = 'UPUC')"
				+ " and uniqueitem_id in (select ui.uniqueitem_id from UNIQUEITEM ui where ui.customer_id = ?)", customerID);
	}

	/**
	 * The items of the replacement work order (first argument) and the hanger item that carry the
	 * replacement flag. While the replacement is active the flags stay (the cancel releases them per
	 * cancelled quantity); otherwise they are taken off.
	 */
	@Override
	public Set<Long> removeUniqueItemFlagWhenReplaced(long uniqueBundleID, long hangerID, int hangerRowID, boolean active) throws ServerArchipelException {
		// Selects the work order's items, with the business-unit test off via the two -1 values,
		// or the single hanger item.
		String items = "(uif.uniqueitem_id in " + WO_ITEMS_SQL + " or uif.uniqueitem_id = ?)";
		// The IDs are read before any delete, so the result lists the flagged items whether or not
		// they are removed. Being a set, it holds an item matched both ways only once.
		Set<Long> result = new HashSet<Long>(idList("select uif.uniqueitem_id from UNIQUEITEMFLAG uif where uif.flag_id = " + REPLACEMENT_FLAG_SQL + " and " + items,
				EVENTTYPE_REPLACEMENT, -1L, -1L, uniqueBundleID, hangerID));
		if (!active) {
			update("delete from UNIQUEITEMFLAG uif where uif.flag_id = " + REPLACEMENT_FLAG_SQL + " and " + items, EVENTTYPE_REPLACEMENT, -1L, -1L, uniqueBundleID, hangerID);
		}
		return result;
	}

	@Override
	public String getFreeTextReplacementFlagFutureDate(long uniqueItemlink) throws ServerArchipelException {
		// Only replacement flags starting after today count. The result is the largest free text,
		// or an empty string when there is none.
		List<Object[]> r = query("select max(uif.freetext) from UNIQUEITEMFLAG uif where uif.uniqueitem_id = ? and uif.startdate > current_date and uif.flag_id = " + REPLACEMENT_FLAG_SQL,
				uniqueItemlink, EVENTTYPE_REPLACEMENT);
		return r.isEmpty() || r.get(0)[0] == null ? "" : r.get(0)[0].toString();
	}

	/**
	 * The repair pointers (items carrying the automatic repair flag); a "uniqueItemID" condition of
	 * the criteria limits them to that item.
	 */
	@Override
	public ArrayList<RepairPointerInfo> getAllRepairPointers(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<RepairPointerInfo> result = new ArrayList<RepairPointerInfo>();
		long itemID = -1;
		// If several uniqueItemID conditions are present, the last one wins. A non-numeric value
		// makes parseLong throw NumberFormatException.
		for (int i = 0; sc != null && i < sc.getNoConditions(); i++) {
			if ("uniqueItemID".equalsIgnoreCase(sc.getField(i)) && sc.getValue(i) != null) {
				itemID = Long.parseLong(sc.getValue(i).toString());
			}
		}
		String sql = "select " + FIELDS + FROM + " where uif.flag_id = " + REPAIR_FLAG_SQL;
		// Without an item ID above 0, the repair flags of all items are returned.
		ArrayList<UniqueItemFlag> flags = itemID > 0 ? select(sql + " and uif.uniqueitem_id = ?", AUTOFLAG_REPAIR, itemID)
				: select(sql, AUTOFLAG_REPAIR);
		for (UniqueItemFlag uif : flags) {
			RepairPointerInfo rpi = new RepairPointerInfo(uif.getUniqueItemID());
			rpi.setUniqueItemID(uif.getUniqueItemID());
			rpi.setFlag(uif);
			rpi.setStartDate(uif.getStartDate());
			rpi.setFreeText(uif.getFreeText());
			result.add(rpi);
		}
		return result;
	}

	@Override
	public boolean existsAutomaticFlagForUnique(int type, long uniqueItemID) throws ServerArchipelException {
		// A type of 0 or below checks the replacement flag.
		return queryLong("select count(*) from UNIQUEITEMFLAG uif where uif.uniqueitem_id = ? and uif.flag_id = " + REPLACEMENT_FLAG_SQL, uniqueItemID, eventType(type)) > 0;
	}

	@Override
	public void removeUniqueItemFlagsForWearerInv(long wearerInventoryID, long uniqueID) throws ServerArchipelException {
		// All flags of the item are deleted, but only if it belongs to that wearer inventory.
		update("delete from UNIQUEITEMFLAG where uniqueitem_id = ? and uniqueitem_id in (select uinp.uniqueitem_id from UNIQUEITEMNONPOOL uinp where uinp.wearerinventory_id = ?)",
				uniqueID, wearerInventoryID);
	}

	@Override
	public boolean existsFlagForUniqueItem(long uniqueItemID, long flagID) throws ServerArchipelException {
		return queryLong("select count(*) from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id = ?", uniqueItemID, flagID) > 0;
	}

	@Override
	public void addUniqueItemFlagRA(long uniquePoolID, long persistentObjectFlag, Date implementationDate, String freeTextCombo) throws ServerArchipelException {
		createOrUpdateUniqueItemFlag(uniquePoolID, persistentObjectFlag, 0, implementationDate, freeTextCombo);
	}

	@Override
	public String getStartDateForUniqueItemAutomaticFlag(int type, long uniqueItemID) throws ServerArchipelException {
		// Returns the latest start date as the toString of the value the driver returns, or an
		// empty string when there is none.
		List<Object[]> r = query("select max(uif.startdate) from UNIQUEITEMFLAG uif where uif.uniqueitem_id = ? and uif.flag_id = " + REPLACEMENT_FLAG_SQL, uniqueItemID, eventType(type));
		return r.isEmpty() || r.get(0)[0] == null ? "" : r.get(0)[0].toString();
	}

	@Override
	public List<ItemDispenseUIFlagDTO> getAllUniqueItemFlagsForItemDispense(long itemDispenseDetailID) throws ServerArchipelException {
		List<ItemDispenseUIFlagDTO> result = new ArrayList<ItemDispenseUIFlagDTO>();
		// Selects the flags of the item on that dispense detail line. Each becomes a DTO holding
		// item, flag ID, code and start date.
		for (UniqueItemFlag uif : select("select " + FIELDS + FROM + " where uif.uniqueitem_id in (select idd.uniqueitem_id from ITEMDISPENSEDETAIL idd where idd.itemdispensedetail_id = ?)",
				itemDispenseDetailID)) {
			ItemDispenseUIFlagDTO dto = new ItemDispenseUIFlagDTO();
			dto.setUniqueItemID(uif.getUniqueItemID());
			dto.setFlagID(uif.getID());
			dto.setFlagCode(uif.getCode());
			dto.setStartDate(uif.getStartDate());
			result.add(dto);
		}
		return result;
	}

	@Override
	public void removeFlagForUniqueItemsPerFabricCharge(ArrayList<UniqueItemPool> uis, long flagID) throws ServerArchipelException {
		// Runs one delete per item ID in the list.
		for (Long uniqueItemID : ids(uis)) {
			removeUniqueItemFlag(uniqueItemID.longValue(), flagID);
		}
	}

	@Override
	public Map<Long, ArrayList<Integer>> getNoOfUniqueItemNonPoolForReplacementFlag(List<WearerInventory> wisOnCoverage, long locationID) throws ServerArchipelException {
		Map<Long, ArrayList<Integer>> result = new HashMap<Long, ArrayList<Integer>>();
		// For each wearer inventory the list holds two counts: its non-pool items at the location,
		// then how many of those carry the replacement flag. Both counts are cast to int.
		for (Long wiID : ids(wisOnCoverage)) {
			ArrayList<Integer> counts = new ArrayList<Integer>();
			counts.add(Integer.valueOf((int) queryLong("select count(*) from UNIQUEITEMNONPOOL uinp join UNIQUEITEM ui on ui.uniqueitem_id = uinp.uniqueitem_id"
					+ " where uinp.wearerinventory_id = ? and ui.businessunit_id = ?", wiID, locationID)));
			counts.add(Integer.valueOf((int) queryLong("select count(*) from UNIQUEITEMNONPOOL uinp join UNIQUEITEM ui on ui.uniqueitem_id = uinp.uniqueitem_id"
					+ " join UNIQUEITEMFLAG uif on uif.uniqueitem_id = ui.uniqueitem_id where uinp.wearerinventory_id = ? and ui.businessunit_id = ? and uif.flag_id = "
					+ REPLACEMENT_FLAG_SQL, wiID, locationID, EVENTTYPE_REPLACEMENT)));
			result.put(wiID, counts);
		}
		return result;
	}

	/**
	 * The event type of the automatic flag: the flag type when one is given (above 0), else the
	 * replacement.
	 */
	private static int eventType(int flagType) {
		// For example, 0 or -1 gives 4, and 7 gives 7.
		return flagType > 0 ? flagType : EVENTTYPE_REPLACEMENT;
	}

	/**
	 * Six optional tests, each bound twice. A number of 0 or below, or a null primary ID, switches
	 * its test off. The alias ui means this must follow "from UNIQUEITEM ui".
	 */
	private static String filterSQL() {
		return "(? <= 0 or ui.customer_id = ?) and (? <= 0 or ui.businessunit_id = ?) and (? <= 0 or ui.product_id = ?)"
				+ " and (? <= 0 or ui.sizedefinition_id = ?) and (? <= 0 or ui.stay_id = ?) and (? is null or ui.primaryid = ?)";
	}

	/**
	 * Values follow filterSQL order, each twice: customer, department (tested against
	 * businessunit_id), product, size, stay, primary ID.
	 */
	private static Object[] filterValues(UniqueItemsSelectFilter f) {
		return new Object[] { f.getCustomerID(), f.getCustomerID(), f.getDepartmentID(), f.getDepartmentID(), f.getProductID(), f.getProductID(),
				f.getSizeDefinitionID(), f.getSizeDefinitionID(), f.getStayID(), f.getStayID(), f.getPrimaryID(), f.getPrimaryID() };
	}

	/**
	 * Joins the parameter groups in the order the statement's placeholders appear.
	 */
	private static Object[] concat(Object[] a, Object[] b, Object[] c) {
		Object[] all = new Object[a.length + b.length + c.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		System.arraycopy(c, 0, all, a.length + b.length, c.length);
		return all;
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Maps each row by FIELDS position and converts the date to java.sql.Date. Priority and
	 * transfer are set only when not NULL, so otherwise the object's defaults remain.
	 */
	private ArrayList<UniqueItemFlag> select(String sql, Object... values) throws ServerArchipelException {
		ArrayList<UniqueItemFlag> flags = new ArrayList<UniqueItemFlag>();
		for (Object[] row : query(sql, values)) {
			UniqueItemFlag uif = new UniqueItemFlag(((Number) row[0]).longValue());
			uif.setCode((String) row[1]);
			uif.setStartDate(row[2] == null ? null : new Date(((java.util.Date) row[2]).getTime()));
			uif.setFreeText((String) row[3]);
			uif.setUniqueItemID(((Number) row[4]).longValue());
			if (row[5] != null) {
				uif.setPriority(((Number) row[5]).shortValue());
			}
			uif.setSortAddress((String) row[6]);
			uif.setDefaultReasonCode(row[7] == null ? null : new obvatia.bl.garment.ReasonCode(((Number) row[7]).longValue()));
			if (row[8] != null) {
				uif.setTransfer(((Number) row[8]).intValue());
			}
			flags.add(uif);
		}
		return flags;
	}

	/**
	 * After a handled failure an empty list comes back, so callers see it as no rows.
	 */
	private List<Object[]> query(String sql, Object... values) throws ServerArchipelException {
		try {
			return rows(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList<Object[]>();
		}
	}

	/**
	 * Returns an empty list after a handled failure.
	 */
	private ArrayList<Long> idList(String sql, Object... values) throws ServerArchipelException {
		try {
			return longs(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList<Long>();
		}
	}

	/**
	 * Used for counts and single IDs, and returns 0 both when there is no row and after a handled
	 * failure.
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
	 * Returns the affected row count, or 0 after a handled failure. createOrUpdateUniqueItemFlag
	 * relies on that count to choose between update and insert.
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
