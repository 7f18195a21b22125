/*
 * Maps DELIVERYSCAN rows, the scans of items going out for delivery, to DeliveryScan objects, and
 * runs the queries and bulk updates the delivery code needs on them. COLUMNS fixes one column
 * order that the generated insert, update and select, the columnValues binder and the read mapper
 * all follow. Most query methods build a where clause and run it through scans, or through helpers
 * such as exec, rows, exists and oneLong. A null PACKINGNOTE_ID marks a scan not yet on a delivery
 * note; linking, unlinking, counting and deleting all turn on that column.
 */
package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import static obvatia.dal.delivery.PackingNotePDHelper.*;

/**
 * Persistence delegate for DELIVERYSCAN rows: items scanned out for delivery, linked to the packing
 * note (delivery note) they are delivered on once that note is made. Columns are read and bound in
 * the order of {@link #COLUMNS}.
 */
@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> implements IPDDeliveryScan {

	/**
	 * Adding or moving a column means changing read, columnValues and COLUMN_COUNT in the same
	 * order; a mismatch can bind values into the wrong columns.
	 */
	private static final String COLUMNS = "BATCHNUMBER, BUSINESSUNIT_ID, CHARGEWASHING, CUSTOMER_LINK_ID, DELIVERYPOINT_LINK_ID, "
			+ "DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, FINISHINGMETHOD_ID, FROMSTOCK, INTERNALPROCESSINGBU_ID, LOCKER_ID, "
			+ "NUMBEROFDISPATCHCARDS, OUTSCANNODELIVERY, PACKINGNOTE_ID, PLANNEDDELIVERYDATE, PLANTDEPARTMENT_ID, PREVIOUSSTAY_ID, "
			+ "PRODUCT_LINK_ID, REASONCODE, ROUTECONTROL_ID, SCANSTATION, SCANTIMESTAMP, SIZEDEFINITION_LINK_ID, TOTALNUMBEROFPIECES, "
			+ "UNIQUEITEM_LINK_ID, WEAREREMPLOYMENT_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Counts the 28 names in COLUMNS; the insert adds one more placeholder for DELIVERYSCAN_ID.
	 */
	private static final int COLUMN_COUNT = 28;

	/**
	 * The regex prefixes every column name with the alias, e.g. "BATCHNUMBER, BUSINESSUNIT_ID"
	 * becomes "DS.BATCHNUMBER, DS.BUSINESSUNIT_ID". DELIVERYSCAN_ID is listed first, so it is
	 * column 1 of every row read.
	 */
	private static final String SELECT = "select DS.DELIVERYSCAN_ID, " + COLUMNS.replaceAll("([A-Z_]+)", "DS.$1") + " from DELIVERYSCAN DS ";

	/** Delivery scans not yet on a delivery note. */
	private static final String NOT_ON_NOTE = "DS.PACKINGNOTE_ID is null";

	public PDDeliveryScan() {
		CREATE = "insert into DELIVERYSCAN (DELIVERYSCAN_ID, " + COLUMNS + ") values (" + getParams(COLUMN_COUNT + 1) + ")";
		// The same regex turns each name into "NAME = ?", giving 28 set placeholders followed by
		// the ID as parameter 29, the order store binds.
		STORE = "update DELIVERYSCAN set " + COLUMNS.replaceAll("([A-Z_]+)", "$1 = ?") + " where DELIVERYSCAN_ID = ?";
		REMOVE = "delete from DELIVERYSCAN where DELIVERYSCAN_ID = ?";
		LOAD = SELECT + " where DS.DELIVERYSCAN_ID = ?";
		// "for update" locks the row until the transaction ends, so the user and timestamp read
		// cannot change in between.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DELIVERYSCAN where DELIVERYSCAN_ID = ? for update";
	}

	/**
	 * IDs of 0 or less count as unset, so the foreign key column is written as null rather than 0.
	 */
	private static Long id(PersistentObject po) {
		return (po == null || po.getID() <= 0) ? null : Long.valueOf(po.getID());
	}

	private static void read(ResultSet rs, DeliveryScan ds) throws SQLException {
		// i must advance exactly once per column, in SELECT order. For foreign keys getLong(i) is
		// read twice before i++. SQL NULL reads as 0, which the > 0 test turns into null.
		int i = 1;
		ds.setID(rs.getLong(i++));
		ds.setBatchNumber(rs.getString(i++));
		ds.setBusinessUnit(rs.getLong(i) > 0 ? new BusinessUnit(rs.getLong(i)) : null); i++;
		// Flag columns hold 1 for true; any other value, null included, reads as false.
		ds.setChargeWashing(rs.getInt(i++) == 1);
		ds.setCustomerLink(rs.getLong(i) > 0 ? new CustomerLink(rs.getLong(i)) : null); i++;
		ds.setDeliveryPointLink(rs.getLong(i) > 0 ? new DeliveryPointLink(rs.getLong(i)) : null); i++;
		ds.setDepartmentLink(rs.getLong(i) > 0 ? new DepartmentLink(rs.getLong(i)) : null); i++;
		ds.setDistributionPointLink(rs.getLong(i) > 0 ? new DistributionPointLink(rs.getLong(i)) : null); i++;
		ds.setFinishingMethod(rs.getLong(i) > 0 ? new FinishingMethod(rs.getLong(i)) : null); i++;
		ds.setFromStock(rs.getInt(i++) == 1);
		ds.setInternalProcessingBU(rs.getLong(i) > 0 ? new BusinessUnit(rs.getLong(i)) : null); i++;
		ds.setLocker(rs.getLong(i) > 0 ? new Locker(rs.getLong(i)) : null); i++;
		ds.setNumberOfDispatchCards(rs.getInt(i++));
		ds.setOutScanNoDelivery(rs.getInt(i++));
		ds.setPackingNote(rs.getLong(i) > 0 ? new PackingNote(rs.getLong(i)) : null); i++;
		ds.setPlannedDeliveryDate(rs.getDate(i++));
		ds.setPlantDepartment(rs.getLong(i) > 0 ? new PlantDepartment(rs.getLong(i)) : null); i++;
		ds.setPreviousStay(rs.getLong(i) > 0 ? new Stay(rs.getLong(i)) : null); i++;
		ds.setProductLink(rs.getLong(i) > 0 ? new ProductLink(rs.getLong(i)) : null); i++;
		ds.setReasonCode(rs.getString(i++));
		ds.setRouteControl(rs.getLong(i) > 0 ? new RouteControl(rs.getLong(i)) : null); i++;
		ds.setScanStation(rs.getString(i++));
		ds.setScanTimeStamp(rs.getTimestamp(i++));
		ds.setSizeDefinitionLink(rs.getLong(i) > 0 ? new SizeDefinitionLink(rs.getLong(i)) : null); i++;
		ds.setTotalNumberOfPieces(rs.getInt(i++));
		ds.setUniqueItemLink(rs.getLong(i) > 0 ? new UniqueItemLink(rs.getLong(i)) : null); i++;
		ds.setWearerEmploymentLink(rs.getLong(i) > 0 ? new WearerEmploymentLink(rs.getLong(i)) : null); i++;
		ds.setSystemUserID(rs.getLong(i++));
		ds.setTimestamp(rs.getTimestamp(i++));
	}

	private static Object[] columnValues(DeliveryScan ds, long sysUserID, Timestamp now) {
		// The array follows COLUMNS order. A null scan time is replaced by now, and the last
		// value, now, fills TIMESTAMP, so user and timestamp always describe this write.
		return new Object[] { ds.getBatchNumber(), id(ds.getBusinessUnit()), ds.isChargeWashing(), id(ds.getCustomerLink()),
				id(ds.getDeliveryPointLink()), id(ds.getDepartmentLink()), id(ds.getDistributionPointLink()), id(ds.getFinishingMethod()),
				ds.isFromStock(), id(ds.getInternalProcessingBU()), id(ds.getLocker()), ds.getNumberOfDispatchCards(), ds.getOutScanNoDelivery(),
				id(ds.getPackingNote()), ds.getPlannedDeliveryDate(), id(ds.getPlantDepartment()), id(ds.getPreviousStay()), id(ds.getProductLink()),
				ds.getReasonCode(), id(ds.getRouteControl()), ds.getScanStation(), ds.getScanTimeStamp() != null ? ds.getScanTimeStamp() : now,
				id(ds.getSizeDefinitionLink()), ds.getTotalNumberOfPieces(), id(ds.getUniqueItemLink()), id(ds.getWearerEmploymentLink()),
				sysUserID, now };
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryScan ds, long sysUserID) throws Exception {
		// The new ID is taken before binding. Parameter 1 is DELIVERYSCAN_ID and the 28 column
		// values go to 2 through 29.
		long newID = getTableNextID("DELIVERYSCAN");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, newID);
		int i = 2;
		for (Object value : columnValues(ds, sysUserID, now)) {
			setValue(stmt, i++, value);
		}
		stmt.executeUpdate();
		// ID, user and timestamp are put on the object only after the insert has run, so it
		// mirrors the written row.
		ds.setID(newID);
		ds.setSystemUserID(sysUserID);
		ds.setTimestamp(now);
		return newID;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryScan ds, long sysUserID) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		int i = 1;
		for (Object value : columnValues(ds, sysUserID, now)) {
			setValue(stmt, i++, value);
		}
		// After the 28 values i is 29, the position of the where placeholder in STORE. Every
		// column, packing note included, is written from the object.
		stmt.setLong(i, ds.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// Reached only when the update found the row.
		ds.setSystemUserID(sysUserID);
		ds.setTimestamp(now);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryScan ds) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, ds.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, ds);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Columns of the properties the selection criteria of the callers use.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "id":
			return "DS.DELIVERYSCAN_ID";
		case "packingNote":
			return "DS.PACKINGNOTE_ID";
		case "routeControl":
			return "DS.ROUTECONTROL_ID";
		case "businessUnit":
			return "DS.BUSINESSUNIT_ID";
		case "customerLink":
			return "DS.CUSTOMER_LINK_ID";
		case "departmentLink":
			return "DS.DEPARTMENT_LINK_ID";
		case "distributionPointLink":
			return "DS.DISTRIBUTIONPOINT_LINK_ID";
		case "deliveryPointLink":
			return "DS.DELIVERYPOINT_LINK_ID";
		case "productLink":
			return "DS.PRODUCT_LINK_ID";
		case "uniqueItemLink":
			return "DS.UNIQUEITEM_LINK_ID";
		case "plannedDeliveryDate":
			return "DS.PLANNEDDELIVERYDATE";
		case "batchNumber":
			return "DS.BATCHNUMBER";
		// the scans of a cleanroom batch carry its number as their batch number
		case "cleanroomBatch":
			// A condition on cleanroomBatch compares the ID of the cleanroom batch whose number,
			// as text, equals the scan's batch number.
			return "(select CB.CLEANROOMBATCH_ID from CLEANROOMBATCH CB where to_char(CB.CLEANROOMBATCHNUMBER) = DS.BATCHNUMBER)";
		default:
			// Any other property is upper-cased and prefixed, e.g. "scanStation" becomes
			// DS.SCANSTATION, so this matches only where the column name is the property name
			// without underscores.
			return "DS." + property.toUpperCase();
		}
	}

	@Override
	public ArrayList<DeliveryScan> getCollection(SelectionCriteria criteria) throws ServerArchipelException {
		String where = getSQLWhere(criteria);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryScan> result = new ArrayList<DeliveryScan>();
		try {
			// "0=0" lets the optional clause be joined with " and " whether or not the criteria
			// produce one. Rows come back oldest scan first.
			stmt = con.prepareStatement(SELECT + " where 0=0" + (where != null ? " and " + where : "") + " order by DS.SCANTIMESTAMP");
			// Variables are bound only when a clause was built, since without one the statement
			// has no placeholders.
			if (where != null) {
				doBindVariables(stmt, criteria);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryScan ds = new DeliveryScan();
				read(rs, ds);
				result.add(ds);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria criteria) throws ServerArchipelException {
		return getCollection(criteria);
	}

	/** Scans matching the where clause (alias DS). */
	private ArrayList<DeliveryScan> scans(String where, Object... values) throws ServerArchipelException {
		// The where text is appended as it is, order by included. Bound values fill placeholders 1
		// to n in the order flat returns them, so argument order must follow the placeholder order
		// in the clause.
		Object[] bound = flat(values);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryScan> result = new ArrayList<DeliveryScan>();
		try {
			stmt = con.prepareStatement(SELECT + " where " + where);
			for (int i = 0; i < bound.length; i++) {
				setValue(stmt, i + 1, bound[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryScan ds = new DeliveryScan();
				read(rs, ds);
				result.add(ds);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Selects scans by the item's PRIMARYID code, so callers bind a string, not the item ID.
	 */
	private static final String OF_ITEM = "DS.UNIQUEITEM_LINK_ID in (select UI.UNIQUEITEM_ID from UNIQUEITEM UI where UI.PRIMARYID = ?)";

	/*
	 * delivery note generation and cancel
	 */

	@Override
	public void setDeliveryScansToProcess(long plantId, long plantProcessId, long businessProcessId, long businessProcessPartId, long productId,
			long garmentId) throws ServerArchipelException {
		setDeliveryScansToProcess(plantId, plantProcessId, businessProcessId, businessProcessPartId, productId, garmentId, null);
	}

	@Override
	public void setDeliveryScansToProcess(long plantId, long plantProcessId, long businessProcessId, long businessProcessPartId, long productId,
			long garmentId, Date deliveryScanDate) throws ServerArchipelException {
		// Clearing REASONCODE touches only scans not on a note. Product and garment filters use "?
		// <= 0 or", so 0 skips them. With a date, the upper bound is that date plus 86 400 000 ms
		// (one day): for a date at midnight, every scan up to the end of that day matches. Without
		// a date, every scan time matches.
		exec("update DELIVERYSCAN DS set DS.REASONCODE = null where " + NOT_ON_NOTE + " and (? <= 0 or DS.PRODUCT_LINK_ID = ?) and (? <= 0 or "
				+ "DS.UNIQUEITEM_LINK_ID = ?) and (? is null or DS.SCANTIMESTAMP < ?)", productId, productId, garmentId, garmentId, deliveryScanDate,
				deliveryScanDate == null ? null : new Timestamp(deliveryScanDate.getTime() + 86400000L));
	}

	@Override
	public void setDeliveryScansToProcess(long plantId, long businessProcessId, long businessProcessPartId) throws ServerArchipelException {
		// With product and garment 0 and no date, every scan not on a note is cleared.
		setDeliveryScansToProcess(plantId, 0, businessProcessId, businessProcessPartId, 0, 0, null);
	}

	@Override
	public ArrayList getAllNotProcessedDeliveryScansOld(int dataSource, SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<DeliveryScan> result = new ArrayList<DeliveryScan>();
		// Filters in memory: every scan matching the criteria is read first, then those with a
		// packing note are dropped.
		for (DeliveryScan ds : getCollection(sc)) {
			if (ds.getPackingNote() == null) {
				result.add(ds);
			}
		}
		return result;
	}

	private ArrayList forDeliveryNote(long customerId, long productId, boolean onlyWithDN, Date dateFrom, int firstRow, int noOfRows)
			throws ServerArchipelException {
		// Customer and product of 0 or less match all. onlyWithDN picks scans already on a note,
		// otherwise those not on one. dateFrom is bound once for the null test and once as a
		// Timestamp for the comparison.
		ArrayList<DeliveryScan> found = scans("(? <= 0 or DS.CUSTOMER_LINK_ID = ?) and (? <= 0 or DS.PRODUCT_LINK_ID = ?) and "
				+ (onlyWithDN ? "DS.PACKINGNOTE_ID is not null" : NOT_ON_NOTE) + " and (? is null or DS.SCANTIMESTAMP >= ?) order by DS.SCANTIMESTAMP",
				customerId, customerId, productId, productId, dateFrom, dateFrom == null ? null : new Timestamp(dateFrom.getTime()));
		// Paging is done in memory on the sorted list. Example: 12 rows, firstRow 10, noOfRows 5
		// give from 10 and to min(12, 15) = 12, so 2 rows. firstRow 20 gives from >= to and an
		// empty list. noOfRows 0 returns everything from firstRow. A negative firstRow counts as
		// 0.
		int from = Math.max(firstRow, 0);
		int to = noOfRows > 0 ? Math.min(found.size(), from + noOfRows) : found.size();
		// The sublist is copied, so the result does not depend on the list it was cut from.
		return from >= to ? new ArrayList() : new ArrayList(found.subList(from, to));
	}

	@Override
	public ArrayList getDeliveryScansForDeliveryNote(long supplierId, long plantId, long customerId, long invoiceAddressId, long userGroupId,
			long productId, boolean onlyWithDN, boolean onlyNotFromStock, boolean showAllPlantProcesses, long employmentStatusId,
			boolean showGarmentsNotInStock, Date dateFrom, long fromWIC, long toWIC, int firstRow, int noOfRows, ArrayList<Long> garmentType,
			boolean movedGarmentsFromStock, long currentWearerInventoryId) throws ServerArchipelException {
		return forDeliveryNote(customerId, productId, onlyWithDN, dateFrom, firstRow, noOfRows);
	}

	@Override
	public ArrayList getDeliveryScansForDeliveryNote(long supplierId, long plantId, long customerId, long invoiceAddressId, long userGroupId,
			long productId, boolean onlyWithDN, boolean onlyNotFromStock, boolean showAllPlantProcesses, long employmentStatusId,
			boolean showGarmentsNotInStock, Date dateFrom, long fromWIC, long toWIC, int firstRow, int noOfRows, ArrayList<Long> garmentType,
			boolean movedGarmentsFromStock, long currentWearerInventoryId, SelectionCriteria selectionCriteria) throws ServerArchipelException {
		return forDeliveryNote(customerId, productId, onlyWithDN, dateFrom, firstRow, noOfRows);
	}

	@Override
	public ArrayList getDeliveryScansForDeliveryNote(long supplierId, long plantId, long customerId, long invoiceAddressId, long userGroupId,
			long productId, boolean onlyWithDN, boolean onlyNotFromStock, boolean showAllPlantProcesses, long employmentStatusId,
			boolean showGarmentsNotInStock, Date dateFrom, long fromWIC, long toWIC, int firstRow, int noOfRows, ArrayList<Long> garmentType,
			boolean movedGarmentsFromStock, long currentWearerInventoryId, SelectionCriteria selectionCriteria, boolean forceTemporalDN,
			long nonPureOrPureId) throws ServerArchipelException {
		return forDeliveryNote(customerId, productId, onlyWithDN, dateFrom, firstRow, noOfRows);
	}

	@Override
	public ArrayList getDeliveryScansForGarmentDN(long supplierId, long plantId, long customerId, long invoiceAddressId, long userGroupId,
			Date dateFrom, long fromWIC, long toWIC, int firstRow, int noOfRows, ArrayList<Long> garmentType, boolean movedGarmentsFromStock)
			throws ServerArchipelException {
		// Product 0 disables the product filter, and false keeps only scans not yet on a note.
		return forDeliveryNote(customerId, 0, false, dateFrom, firstRow, noOfRows);
	}

	@Override
	public void deleteAllDeliveryScansConectedToUniqueItem(long garmentId) throws ServerArchipelException {
		// Only scans not yet on a note are deleted; the garment's delivered scans stay.
		exec("delete from DELIVERYSCAN DS where DS.UNIQUEITEM_LINK_ID = ? and " + NOT_ON_NOTE, garmentId);
	}

	@Override
	/**
	 * Deletes the delivery scans of the item on one packing note (the caller, cancelling an OR
	 * pack, passes the item and the packing note it was delivered on).
	 */
	public void deleteAllDeliveryScansConectedToUniqueItem(long garmentId, long packingNoteId) throws ServerArchipelException {
		exec("delete from DELIVERYSCAN DS where DS.UNIQUEITEM_LINK_ID = ? and DS.PACKINGNOTE_ID = ?", garmentId, packingNoteId);
	}

	@Override
	/**
	 * Deletes the delivery scans of an item that leaves circulation (return to stock or rag): the
	 * callers pass -1 as customer, so 0 or less takes the scans of any customer; with
	 * checkPN (EUT databases) the scans already on a packing note are kept.
	 */
	public void deleteAllDeliveryScansConectedToUniqueItem(long garmentId, long customerId, boolean checkPN) throws ServerArchipelException {
		exec("delete from DELIVERYSCAN DS where DS.UNIQUEITEM_LINK_ID = ? and (? <= 0 or DS.CUSTOMER_LINK_ID = ?)" + (checkPN ? " and " + NOT_ON_NOTE : ""),
				garmentId, customerId, customerId);
	}

	@Override
	public ArrayList getDeliveryScansStatusNotAssigned(long supplierId, long plantId, long customerCode, long userGroupId, long productCode)
			throws ServerArchipelException {
		// The customer is matched by CUSTOMERNUMBER through CUSTOMER, not by ID; a code of 0 or
		// less matches every customer.
		return scans(NOT_ON_NOTE + " and (? <= 0 or DS.CUSTOMER_LINK_ID in (select C.CUSTOMER_ID from CUSTOMER C where C.CUSTOMERNUMBER = ?))",
				customerCode, customerCode);
	}

	@Override
	/**
	 * The route of the route control as a dispatch card shows it: its number and its driving day
	 * with the day's code and description in the language. Called with the route control and the
	 * language; null when the route control has no route.
	 */
	public PersistentObject getDeliveryScanInfoForDispatchCards(long routeControlID, long languageID) throws ServerArchipelException {
		// The language is bound first because its placeholder in the DAY_DESC join comes before
		// the where clause. The inner join on ROUTE drops route controls without a route. The left
		// joins keep a route that has no driving day or description.
		for (Object[] r : rows("select R.ROUTE_ID, R.ROUTENUMBER, R.DRIVINGDAY_ID, D.DAYNUMBER, DD.CODE, DD.DESCRIPTION from ROUTECONTROL RC "
				+ "join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID left join DAY D on D.DAY_ID = R.DRIVINGDAY_ID left join DAY_DESC DD on "
				+ "DD.DAY_ID = R.DRIVINGDAY_ID and DD.LANGUAGE_ID = ? where RC.ROUTECONTROL_ID = ?", languageID, routeControlID)) {
			// The loop returns on the first row, so at most one route is built.
			Route route = new Route(SqlRows.toLong(r[0]));
			route.setRouteNumber(SqlRows.toInt(r[1]));
			// A route without a driving day is returned without one.
			if (r[2] != null) {
				Day day = new Day(SqlRows.toLong(r[2]));
				day.setDayNumber((byte) SqlRows.toInt(r[3]));
				DescriptionObject description = new DescriptionObject('X', new Language(languageID), SqlRows.toStr(r[5]));
				description.setDescriptionListAtPos(SqlRows.toStr(r[4]), 0);
				day.addDescription(description);
				route.setDrivingDay(day);
			}
			return route;
		}
		return null;
	}

	@Override
	public int getNoOfGarmentsInLocker(long wic) throws ServerArchipelException {
		// A result below 0 from oneLong is raised to 0 before the cast to int.
		return (int) Math.max(oneLong("select count(*) from DELIVERYSCAN DS where DS.LOCKER_ID = ? and " + NOT_ON_NOTE, wic), 0);
	}

	@Override
	public int getNoOfLockers(long garmentType) throws ServerArchipelException {
		// Counts the distinct lockers that hold open scans of the product; count(distinct) does
		// not count null lockers.
		return (int) Math.max(oneLong("select count(distinct DS.LOCKER_ID) from DELIVERYSCAN DS where DS.PRODUCT_LINK_ID = ? and " + NOT_ON_NOTE,
				garmentType), 0);
	}

	/**
	 * The scans of the cancelled note are free again for a next note; returns how many.
	 */
	@Override
	public int restoreAllForCancelPackingNote(long packingNoteId, long customerId) throws ServerArchipelException {
		// Unlike removeAllForPackingNote, the rows stay and only lose their note. A customer of 0
		// or less restores the scans of every customer on the note.
		return exec("update DELIVERYSCAN set PACKINGNOTE_ID = null where PACKINGNOTE_ID = ? and (? <= 0 or CUSTOMER_LINK_ID = ?)", packingNoteId,
				customerId, customerId);
	}

	@Override
	public void removeAllForPackingNote(long packingNoteId) throws ServerArchipelException {
		exec("delete from DELIVERYSCAN where PACKINGNOTE_ID = ?", packingNoteId);
	}

	@Override
	public void deleteDeliveryScansForCancelPackingNote(long packingNoteId) throws ServerArchipelException {
		// Deletes the scans of the cancelled note instead of freeing them as
		// restoreAllForCancelPackingNote does.
		removeAllForPackingNote(packingNoteId);
	}

	/**
	 * The scans of the wearer employment (of the customer when above 0) with the product, size and
	 * finishing method on the delivery notes; the invoice runs pass (wearer employment, customer,
	 * product, size, finishing method, moved from stock, delivery notes).
	 */
	@Override
	public int getRealDeliveredQty(long wearerEmploymentId, long customerId, long prodId, long sizeDefinitionId, long finishingMethodId,
			boolean movedGarmentsFromStock, ArrayList deliveryNotes) throws ServerArchipelException {
		// Counts only scans on the listed notes. marks builds the in-list placeholders and args
		// lays the values out in the same order. With a null or empty list, -1L is passed in place
		// of the list. A customer of 0 or less counts all customers.
		return (int) Math.max(oneLong("select count(*) from DELIVERYSCAN DS where DS.WEAREREMPLOYMENT_LINK_ID = ? and (? <= 0 or DS.CUSTOMER_LINK_ID = ?) "
				+ "and DS.PRODUCT_LINK_ID = ? and DS.SIZEDEFINITION_LINK_ID = ? and DS.FINISHINGMETHOD_ID = ? and DS.PACKINGNOTE_ID in (" + marks(deliveryNotes) + ")",
				args(wearerEmploymentId, customerId, customerId, prodId, sizeDefinitionId, finishingMethodId,
						deliveryNotes == null || deliveryNotes.isEmpty() ? -1L : deliveryNotes)), 0);
	}

	/** The scans of the customer in the business unit not yet on a delivery note (the customer transfer checks them). */
	@Override
	public ArrayList getOutstandingRecords(long customerId, long businessUnitId) throws ServerArchipelException {
		return scans(NOT_ON_NOTE + " and DS.CUSTOMER_LINK_ID = ? and DS.BUSINESSUNIT_ID = ?", customerId, businessUnitId);
	}

	@Override
	public ArrayList getOutstandingRecordsForRouteControl(long routeId) throws ServerArchipelException {
		// the scans not yet on a delivery note that are linked to a route control of the route
		return scans(NOT_ON_NOTE + " and DS.ROUTECONTROL_ID in (select RC.ROUTECONTROL_ID from ROUTECONTROL RC where RC.ROUTE_ID = ?)", routeId);
	}

	@Override
	public void deleteOrUpdateDeliveryScansFromOutscanSortBatch(long nonUniqueItemId, Timestamp timestamp, int noOfNonUniqueItemsToOutscan)
			throws ServerArchipelException {
		// First subtracts the outscanned pieces from the open scan with that exact scan time, then
		// deletes the item's open scans left with 0 or fewer pieces. The delete must come second
		// so it sees the new counts. Example: 5 pieces minus 3 leaves 2 and the row stays; 5 minus
		// 5 leaves 0 and the row is deleted. The delete is not limited to that scan time.
		exec("update DELIVERYSCAN set TOTALNUMBEROFPIECES = TOTALNUMBEROFPIECES - ? where UNIQUEITEM_LINK_ID = ? and SCANTIMESTAMP = ? and "
				+ "PACKINGNOTE_ID is null", noOfNonUniqueItemsToOutscan, nonUniqueItemId, timestamp);
		exec("delete from DELIVERYSCAN where UNIQUEITEM_LINK_ID = ? and TOTALNUMBEROFPIECES <= 0 and PACKINGNOTE_ID is null", nonUniqueItemId);
	}

	@Override
	public void deleteOrUpdateDeliveryScansFromRepairOrTreatmentScan(long nonUniqueItemId, int noOfNonUniqueItemsToOutscan, long plantId)
			throws ServerArchipelException {
		// Without a timestamp, every open scan of the item is reduced by the count, and then the
		// emptied ones are deleted.
		exec("update DELIVERYSCAN set TOTALNUMBEROFPIECES = TOTALNUMBEROFPIECES - ? where UNIQUEITEM_LINK_ID = ? and PACKINGNOTE_ID is null",
				noOfNonUniqueItemsToOutscan, nonUniqueItemId);
		exec("delete from DELIVERYSCAN where UNIQUEITEM_LINK_ID = ? and TOTALNUMBEROFPIECES <= 0 and PACKINGNOTE_ID is null", nonUniqueItemId);
	}

	@Override
	public ArrayList getDeliveryScansPerWearerToInvoice(ArrayList wearers, long countryId, Customer customer) throws ServerArchipelException {
		// The wearer values come first and the customer ID last, matching the placeholders.
		// customer must not be null. Only scans already on a note are returned.
		return scans("DS.WEAREREMPLOYMENT_LINK_ID in (" + marks(wearers) + ") and DS.CUSTOMER_LINK_ID = ? and DS.PACKINGNOTE_ID is not null",
				args(wearers, customer.getID()));
	}

	/**
	 * The scans (not yet on a note, or already on one) of the business unit of the garments the
	 * work order issued, made since their last issue: the link PDWorkOrder.isWorkOrderShipped
	 * uses (UNIQUEITEMFIXEDINFO.ISSUEDBYWORKORDER_ID). DeliveryMgr.existsDeliveryScans passes
	 * (current business unit, work order).
	 */
	@Override
	public ArrayList getDeliveryScansForWorkOrder(long businessUnitId, long workOrderId, boolean notDelivered) throws ServerArchipelException {
		// notDelivered picks scans not on a note, otherwise delivered ones. A business unit of 0
		// or less matches all. A scan counts only when made at or after the garment's last issue
		// date, which leaves out scans from an earlier issue of the same garment.
		return scans((notDelivered ? NOT_ON_NOTE : "DS.PACKINGNOTE_ID is not null") + " and (? <= 0 or DS.BUSINESSUNIT_ID = ?) and exists "
				+ "(select 1 from UNIQUEITEMFIXEDINFO UIFI where UIFI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID and UIFI.ISSUEDBYWORKORDER_ID = ? and "
				+ "DS.SCANTIMESTAMP >= UIFI.LASTISSUEDATE)", businessUnitId, businessUnitId, workOrderId);
	}

	@Override
	public void updateRouteControlOnly(DeliveryScan deliveryScan) throws ServerArchipelException {
		// Only ROUTECONTROL_ID is written; a missing route control, or one with an ID of 0 or
		// less, clears it.
		exec("update DELIVERYSCAN set ROUTECONTROL_ID = ? where DELIVERYSCAN_ID = ?", id(deliveryScan.getRouteControl()), deliveryScan.getID());
	}

	@Override
	public void cleanUpDeliveryScans(PlantProcess pp, int cleanUpProcessDays) throws ServerArchipelException {
		// Deletes only scans already on a note, older than the given number of days, in the
		// plant's business units. Example: 30 days gives a cutoff of now minus 2 592 000 000 ms.
		// The long literal keeps the product from overflowing int.
		exec("delete from DELIVERYSCAN where PACKINGNOTE_ID is not null and SCANTIMESTAMP < ? and BUSINESSUNIT_ID in "
				+ "(select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)",
				new Timestamp(System.currentTimeMillis() - cleanUpProcessDays * 86400000L), pp.getPlant().getID());
	}

	@Override
	public ArrayList getAllDeliveryScansForRestoreORPacks(long orPacksStorageId, int cleaningSchemeId) throws ServerArchipelException {
		// The OR-packs storage ID is matched against LOCKER_ID; only scans not on a note are
		// returned.
		return scans(NOT_ON_NOTE + " and DS.LOCKER_ID = ?", orPacksStorageId);
	}

	@Override
	public void createOrUpdateDeliveryScansFromOutscanSortBatch(UniqueItem uItem) throws ServerArchipelException {
		// A new scan is made only when the item has no open scan, so repeated outscans of the same
		// item add no rows. The one-argument create persists it.
		if (!exists("select 1 from DELIVERYSCAN DS where DS.UNIQUEITEM_LINK_ID = ? and " + NOT_ON_NOTE, uItem.getID())) {
			create(makeDeliveryScan(uItem));
		}
	}

	@Override
	public long getDeliveryScanCountForNoDeliveryReason(long failReasonId, long plantId) throws ServerArchipelException {
		// REASONCODE is a text column, so the reason ID is bound as its decimal string, e.g. 12 as
		// "12". Only scans flagged OUTSCANNODELIVERY = 1 are counted.
		return Math.max(oneLong("select count(*) from DELIVERYSCAN where OUTSCANNODELIVERY = 1 and REASONCODE = ?", String.valueOf(failReasonId)), 0);
	}

	@Override
	public void updateDeliveryScansForCancelOrMoveStop(long pnId, long stopId) throws ServerArchipelException {
		// Every scan of the note takes the stop's route control. When no stop has that ID, the
		// subquery yields null and the route control is cleared.
		exec("update DELIVERYSCAN set ROUTECONTROL_ID = (select S.ROUTECONTROL_ID from STOP S where S.STOP_ID = ?) where PACKINGNOTE_ID = ?", stopId,
				pnId);
	}

	@Override
	public void updateDeliveryScansForCancelOrMoveStop(ArrayList deliveryScans, long packingNoteId) throws ServerArchipelException {
		for (Object ds : deliveryScans) {
			// One update per scan; a note ID of 0 or less binds null and unlinks the scan.
			exec("update DELIVERYSCAN set PACKINGNOTE_ID = ? where DELIVERYSCAN_ID = ?", packingNoteId > 0 ? Long.valueOf(packingNoteId) : null, idOf(ds));
		}
	}

	@Override
	public int updateDeliveryScansForRejectedOutscanSortBatch(UniqueItem uItem, DeliveryScan deliveryScan) throws ServerArchipelException {
		// Deletes the item's other open scans and keeps the given one; returns how many were
		// deleted.
		return exec("delete from DELIVERYSCAN where UNIQUEITEM_LINK_ID = ? and DELIVERYSCAN_ID <> ? and PACKINGNOTE_ID is null", uItem.getID(),
				deliveryScan.getID());
	}

	/**
	 * Links (set) or unlinks the scans of the lines' products to the packing note.
	 */
	@Override
	public void updatePNDeliveryScans(ArrayList lines, long pnId, boolean set) throws ServerArchipelException {
		for (Object line : lines) {
			// Every element must be a PackingNoteLine, or the cast throws.
			obvatia.bl.delivery.PackingNoteLine pnl = (obvatia.bl.delivery.PackingNoteLine) line;
			long productID = pnl.getProduct() == null ? 0 : pnl.getProduct().getID();
			if (set) {
				// Links only open scans of the product whose customer is the note's customer;
				// scans of other customers stay open.
				exec("update DELIVERYSCAN set PACKINGNOTE_ID = ? where PACKINGNOTE_ID is null and PRODUCT_LINK_ID = ? and CUSTOMER_LINK_ID = "
						+ "(select PN.CUSTOMER_ID from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ?)", pnId, productID, pnId);
			} else {
				// Unlinking takes back every scan of the product on this note.
				exec("update DELIVERYSCAN set PACKINGNOTE_ID = null where PACKINGNOTE_ID = ? and PRODUCT_LINK_ID = ?", pnId, productID);
			}
		}
	}

	@Override
	public DeliveryScan makeDeliveryScan(UniqueItem uniqueItem) throws ServerArchipelException {
		// The scan is built in memory only, with one piece and the current time; nothing is
		// written here.
		DeliveryScan ds = new DeliveryScan();
		ds.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
		if (uniqueItem.getCustomer() != null) {
			ds.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
		}
		if (uniqueItem.getProduct() != null) {
			ds.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
		}
		ds.setScanTimeStamp(new Timestamp(System.currentTimeMillis()));
		ds.setTotalNumberOfPieces(1);
		return ds;
	}

	@Override
	/**
	 * The delivery date of the delivery note that the item's delivery scans of the business unit are
	 * on (the latest), null when none is on a note; its caller (ScanProcedures.undoOutscanSortBatch)
	 * passes the unique item and the business unit.
	 */
	public Date getDeliveryDateForDeliveryNoteOnDeliveryScans(long uniqueItemId, long businessUnitId) throws ServerArchipelException {
		// A business unit of 0 or less matches all. max returns a null date when no scan of the
		// item is on a note.
		return oneDate("select max(PN.DELIVERYDATE) from DELIVERYSCAN DS join PACKINGNOTE PN on PN.PACKINGNOTE_ID = DS.PACKINGNOTE_ID "
				+ "where DS.UNIQUEITEM_LINK_ID = ? and (? <= 0 or DS.BUSINESSUNIT_ID = ?)", uniqueItemId, businessUnitId, businessUnitId);
	}

	@Override
	public void removeDeliveryScanNoPackingNote(long customerId) throws ServerArchipelException {
		// Only open scans of the customer are deleted.
		exec("delete from DELIVERYSCAN DS where DS.CUSTOMER_LINK_ID = ? and " + NOT_ON_NOTE, customerId);
	}

	@Override
	public void deleteDeliveryscanDuplicates(long packingNoteId, long uniqueItemId) throws ServerArchipelException {
		// Keeps the scan with the lowest ID for the note and item. Example: IDs 7, 9 and 12 leave
		// only 7.
		exec("delete from DELIVERYSCAN where PACKINGNOTE_ID = ? and UNIQUEITEM_LINK_ID = ? and DELIVERYSCAN_ID > (select min(X.DELIVERYSCAN_ID) "
				+ "from DELIVERYSCAN X where X.PACKINGNOTE_ID = ? and X.UNIQUEITEM_LINK_ID = ?)", packingNoteId, uniqueItemId, packingNoteId, uniqueItemId);
	}

	@Override
	public void deleteDuplicateNotProcessedDeliveryScans(long packingNoteId) throws ServerArchipelException {
		// Deletes the open scans of any item that already has a scan on the given note.
		exec("delete from DELIVERYSCAN D where D.PACKINGNOTE_ID is null and exists (select 1 from DELIVERYSCAN X where X.PACKINGNOTE_ID = ? "
				+ "and X.UNIQUEITEM_LINK_ID = D.UNIQUEITEM_LINK_ID)", packingNoteId);
	}

	/**
	 * True when the packing note has delivery scans of the product, size and finishing method. The
	 * only caller (DeliveryMgr.existsDeliveryScansForProdSizeFmPN) passes product, size definition,
	 * finishing method and packing note, in that order.
	 */
	@Override
	public boolean existsDeliveryScanforProduct(long productId, long sizeDefinitionId, long finishingMethodId, long packingNoteId)
			throws ServerArchipelException {
		// Values are bound as note, product, size, finishing method to match the SQL, not in
		// parameter order.
		return exists("select 1 from DELIVERYSCAN where PACKINGNOTE_ID = ? and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ? "
				+ "and FINISHINGMETHOD_ID = ?", packingNoteId, productId, sizeDefinitionId, finishingMethodId);
	}

	@Override
	public ArrayList getCollectionForGDTransSendToGD(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	@Override
	public boolean isUniqueItemDelivered(long uniqueItemId, long plantProcessId) throws ServerArchipelException {
		// True when the item has a scan on any note.
		return exists("select 1 from DELIVERYSCAN where UNIQUEITEM_LINK_ID = ? and PACKINGNOTE_ID is not null", uniqueItemId);
	}

	/**
	 * The oldest delivery scan not on a note yet made at the packing workstation (scan station) in
	 * the business unit, planned for the delivery date (any when null), as
	 * DeliveryMgr.getPNForOldestDSnotOnPN passes them: workstation code, business unit, date.
	 */
	@Override
	public DeliveryScan getOldestDSnotOnDN(String workstationCode, long businessUnitID, Date deliveryDate) throws ServerArchipelException {
		// Every matching scan is loaded, and the first in scan time, then ID, order is returned. A
		// null date matches every planned date.
		ArrayList<DeliveryScan> found = scans("DS.SCANSTATION = ? and DS.BUSINESSUNIT_ID = ? and " + NOT_ON_NOTE
				+ " and (? is null or DS.PLANNEDDELIVERYDATE = ?) order by DS.SCANTIMESTAMP, DS.DELIVERYSCAN_ID", workstationCode, businessUnitID,
				deliveryDate, deliveryDate);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public void updateDS_Outscannodelivery(long wearerInventoryId, long nonUniqueItemId, Timestamp timestamp, int deliveryScanNumberOfItemsSorted)
			throws ServerArchipelException {
		// Sets the no-delivery flag and overwrites the piece count on the item's scans with that
		// exact scan time, whether or not they are on a note.
		exec("update DELIVERYSCAN set OUTSCANNODELIVERY = 1, TOTALNUMBEROFPIECES = ? where UNIQUEITEM_LINK_ID = ? and SCANTIMESTAMP = ?",
				deliveryScanNumberOfItemsSorted, nonUniqueItemId, timestamp);
	}

	@Override
	public boolean existsDeliveryScanForPackingNoteAndUniqueItem(long packingNoteId, String uniqueItemCode) throws ServerArchipelException {
		return exists("select 1 from DELIVERYSCAN DS where DS.PACKINGNOTE_ID = ? and " + OF_ITEM, packingNoteId, uniqueItemCode);
	}

	@Override
	public boolean existsDeliveryScanOrScanForPackingNoteAndUniqueItem(long packingNoteId, String uniqueItemCode) throws ServerArchipelException {
		// SCAN is queried only when no delivery scan matches, since || stops at the first true.
		return existsDeliveryScanForPackingNoteAndUniqueItem(packingNoteId, uniqueItemCode)
				|| exists("select 1 from SCAN S where S.PACKINGNOTE_ID = ? and S.UNIQUEITEM_ID in (select UI.UNIQUEITEM_ID from UNIQUEITEM UI "
						+ "where UI.PRIMARYID = ?)", packingNoteId, uniqueItemCode);
	}

	@Override
	public boolean existsDeliveryScanForFreeCleanChange(long uniqueItemId, Timestamp lastCleanDate) throws ServerArchipelException {
		// Only scans strictly after the last clean date count; a scan at that exact time does not.
		return exists("select 1 from DELIVERYSCAN where UNIQUEITEM_LINK_ID = ? and SCANTIMESTAMP > ?", uniqueItemId, lastCleanDate);
	}

	@Override
	public boolean isFromStock(long uniqueItemId) throws ServerArchipelException {
		return exists("select 1 from DELIVERYSCAN where UNIQUEITEM_LINK_ID = ? and FROMSTOCK = 1", uniqueItemId);
	}

	@Override
	public void batchInsertDeliveryScans(ArrayList<DeliveryScan> deliveryScans) throws ServerArchipelException {
		// One create call per scan, in list order.
		for (DeliveryScan ds : deliveryScans) {
			create(ds);
		}
	}

	@Override
	public boolean existsWearerEmploymentForDeliveryScan(long wearerInventoryId, long customerId) throws ServerArchipelException {
		return exists("select 1 from DELIVERYSCAN where WEAREREMPLOYMENT_LINK_ID = ? and CUSTOMER_LINK_ID = ?", wearerInventoryId, customerId);
	}

	@Override
	public ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(long batchId, long plantId, long customerAddressId)
			throws ServerArchipelException {
		// BATCHNUMBER is text, so the batch ID is bound as its decimal string.
		return scans("DS.BATCHNUMBER = ? and DS.DISTRIBUTIONPOINT_LINK_ID = ?", String.valueOf(batchId), customerAddressId);
	}

	@Override
	public ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(long batchId, long plantId, long customerAddressId,
			boolean delivered) throws ServerArchipelException {
		return scans("DS.BATCHNUMBER = ? and DS.DISTRIBUTIONPOINT_LINK_ID = ? and " + (delivered ? "DS.PACKINGNOTE_ID is not null" : NOT_ON_NOTE),
				String.valueOf(batchId), customerAddressId);
	}

	@Override
	public DeliveryScan getDeliveryScanForPackingNoteAndUniqueItem(long packingNoteId, long uniqueItemId) throws ServerArchipelException {
		ArrayList<DeliveryScan> found = scans("DS.PACKINGNOTE_ID = ? and DS.UNIQUEITEM_LINK_ID = ?", packingNoteId, uniqueItemId);
		// With no order by, the first match comes in database order.
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public boolean existsDeliveryScanForChildCustomerPackingNotes(long plantId, int customerId) throws ServerArchipelException {
		// True when any delivery scan is on a note of the customer that belongs to a bulk packing
		// note.
		return exists("select 1 from DELIVERYSCAN DS, PACKINGNOTE PN where PN.PACKINGNOTE_ID = DS.PACKINGNOTE_ID and PN.CUSTOMER_ID = ? and "
				+ "PN.BULKPACKINGNOTE_ID is not null", customerId);
	}

	@Override
	public boolean existsDeliveryScanForLinkedCustomerPackingNoteAndUniqueItem(long plantId, String uniqueItemId) throws ServerArchipelException {
		return exists("select 1 from DELIVERYSCAN DS, PACKINGNOTE PN where PN.PACKINGNOTE_ID = DS.PACKINGNOTE_ID and PN.LINKEDNOTE = 1 and "
				+ OF_ITEM, uniqueItemId);
	}

	private ArrayList<DTODeliveryScan> notProcessed(int numberOfDays, boolean perProduct) throws ServerArchipelException {
		ArrayList<DTODeliveryScan> result = new ArrayList<DTODeliveryScan>();
		// Per product, open scans are grouped by customer and product, with the lowest ID,
		// earliest scan time and summed pieces. Otherwise each open scan is one row, oldest first.
		// Both queries put the same values at the five positions read below.
		String sql = perProduct
				? "select min(DS.DELIVERYSCAN_ID), DS.CUSTOMER_LINK_ID, DS.PRODUCT_LINK_ID, min(DS.SCANTIMESTAMP), sum(DS.TOTALNUMBEROFPIECES) from "
						+ "DELIVERYSCAN DS where " + NOT_ON_NOTE + " and DS.SCANTIMESTAMP >= ? group by DS.CUSTOMER_LINK_ID, DS.PRODUCT_LINK_ID"
				: "select DS.DELIVERYSCAN_ID, DS.CUSTOMER_LINK_ID, DS.PRODUCT_LINK_ID, DS.SCANTIMESTAMP, DS.TOTALNUMBEROFPIECES from DELIVERYSCAN DS "
						+ "where " + NOT_ON_NOTE + " and DS.SCANTIMESTAMP >= ? order by DS.SCANTIMESTAMP";
		// The cutoff is now minus numberOfDays days; e.g. 7 days is 604 800 000 ms.
		for (Object[] row : rows(sql, new Timestamp(System.currentTimeMillis() - numberOfDays * 86400000L))) {
			DTODeliveryScan dto = new DTODeliveryScan();
			dto.setID(num(row[0]));
			dto.setCustomerID(num(row[1]));
			dto.setProductID(num(row[2]));
			dto.setScanTimestamp((Timestamp) row[3]);
			// The piece sum is narrowed to int.
			dto.setQuantity((int) num(row[4]));
			result.add(dto);
		}
		return result;
	}

	@Override
	public ArrayList<DTODeliveryScan> getAllNotProcessedDeliveryScans(int numberOfDays, SelectionCriteria sc) throws ServerArchipelException {
		return notProcessed(numberOfDays, false);
	}

	@Override
	public ArrayList<DTODeliveryScan> getAllNotProcessedProducts(int numberOfDays, SelectionCriteria sc) throws ServerArchipelException {
		return notProcessed(numberOfDays, true);
	}

	@Override
	public void deleteDeliveryScanForBatch(long outscanPoolId, String bundleCode) throws ServerArchipelException {
		// The bundle code is compared with BATCHNUMBER; only open scans are deleted.
		exec("delete from DELIVERYSCAN where BATCHNUMBER = ? and PACKINGNOTE_ID is null", bundleCode);
	}

	@Override
	public DTORouteDeliveryDateInfo getDeliveryScanForUniqueItem(String uniqueItemCode) throws ServerArchipelException {
		// Newest scan first. The left join keeps scans without a route control, which gives a null
		// route.
		List<Object[]> found = rows("select RC.ROUTE_ID, DS.PLANNEDDELIVERYDATE from DELIVERYSCAN DS left join ROUTECONTROL RC on "
				+ "RC.ROUTECONTROL_ID = DS.ROUTECONTROL_ID where " + OF_ITEM + " order by DS.SCANTIMESTAMP desc", uniqueItemCode);
		if (found.isEmpty()) {
			return null;
		}
		Object[] row = found.get(0);
		return new DTORouteDeliveryDateInfo(row[0] == null ? null : new obvatia.bl.delivery.Route(num(row[0])), toDate(row[1]));
	}

	@Override
	public ArrayList<DeliveryScan> getDeliveryScansForUniqueItemDeliveryLoad(long uniqueItemId) throws ServerArchipelException {
		// All of the item's scans, on a note or not, oldest first.
		return scans("DS.UNIQUEITEM_LINK_ID = ? order by DS.SCANTIMESTAMP", uniqueItemId);
	}
}
