/*
 * Reads and writes wearer employments and runs the SQL around them: loads by wearer, customer,
 * criteria or dispenser range, partial updates of lockers, flags, sequence numbers and budget
 * dates, the LCT bag import, and GDTRANSACTION rows for the garment dispenser export. Most queries
 * go through update, queryRows, queryLong and queryEmployments, which bind parameters in order,
 * pass errors to ExceptionHandlerServer and close their statements. In this class employment rows
 * are read with COLUMNS and FROM, so readDataIntoObject can decode them from index 2. The wearer
 * field set by setWearer supplies the parent id when an employment has no wearer of its own.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for wearer employments (table WEAREREMPLOYMENT), children of a wearer.
 * Dispenser (GD) transactions of an employment are written to GDTRANSACTION.
 */
@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {

	/**
	 * readDataIntoObject decodes this list: the id at 1, then sixteen employment fields from index
	 * 2. The last value is the dispenser's code, taken from a scalar subquery, which is null when
	 * the employment has no dispenser.
	 */
	private static final String COLUMNS = " WE.WEAREREMPLOYMENT_ID, WE.WEARER_ID, WE.EXTERNALLOCKER_ID, WE.LOCKER_ID, WE.DELIVERYPOINT_ID,"
			+ " WE.DISTRIBUTIONPOINT_ID, WE.GARMENTDISPENSER_ID, WE.SEQUENCENUMBER, WE.WEARERFUNCTION_ID, WE.FLAGSTARTDATE, WE.CARDNUMBER,"
			+ " WE.DISPENSECREDIT, WE.FLAG_ID, WE.GARMENTSBUDGETCHANGEDATE, WE.EMBROIDERYLETTERINGLINE1, WE.EMBROIDERYLETTERINGLINE2,"
			+ " WE.EMBROIDERYLETTERINGLINE3, (select GD.CODE from GARMENTDISPENSER GD where GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID) ";

	/**
	 * The set list follows the same order as the values array in createOrStore: sixteen employment
	 * fields, then user and timestamp. The key is bound after them.
	 */
	private static final String SET_COLUMNS = " WEARER_ID = ?, EXTERNALLOCKER_ID = ?, LOCKER_ID = ?, DELIVERYPOINT_ID = ?, DISTRIBUTIONPOINT_ID = ?,"
			+ " GARMENTDISPENSER_ID = ?, SEQUENCENUMBER = ?, WEARERFUNCTION_ID = ?, FLAGSTARTDATE = ?, CARDNUMBER = ?, DISPENSECREDIT = ?,"
			+ " FLAG_ID = ?, GARMENTSBUDGETCHANGEDATE = ?, EMBROIDERYLETTERINGLINE1 = ?, EMBROIDERYLETTERINGLINE2 = ?,"
			+ " EMBROIDERYLETTERINGLINE3 = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? ";

	/**
	 * The left outer join keeps employments whose wearer row is missing. Their W columns are then
	 * null, so any condition on W.CUSTOMER_ID drops them.
	 */
	private static final String FROM = " from WEAREREMPLOYMENT WE left outer join WEARER W on W.WEARER_ID = WE.WEARER_ID ";

	/** Transaction types the garment dispenser export (GarmentDispenserInterface) writes a record for. */
	private static final int GD_ADD_WEARER = 10;
	private static final int GD_CHANGE_WEARER = 11;
	private static final int GD_DELETE_WEARER = 12;
	private static final int GD_ISSUE_ITEM = 20;
	private static final int GD_RETURN_ITEM_TO_STOCK = 21;
	private static final int GD_RAG_ITEM = 22;
	private static final int GD_DISCONNECT_ITEM = 23;
	/** Product transactions of an employment; the export has no record for them. */
	private static final int GD_PRODUCT = 7;

	/** The wearer the current operations are for (see setWearer). */
	private Wearer wearer;

	/**
	 * The insert has nineteen placeholders: the new id plus the eighteen values bound by
	 * createOrStore. REMOVE_ALL deletes every employment of one wearer by its parent id.
	 */
	public PDWearerEmployment() {
		super("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, EXTERNALLOCKER_ID, LOCKER_ID, DELIVERYPOINT_ID,"
				+ " DISTRIBUTIONPOINT_ID, GARMENTDISPENSER_ID, SEQUENCENUMBER, WEARERFUNCTION_ID, FLAGSTARTDATE, CARDNUMBER, DISPENSECREDIT,"
				+ " FLAG_ID, GARMENTSBUDGETCHANGEDATE, EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3,"
				+ " SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"update WEAREREMPLOYMENT set" + SET_COLUMNS + " where WEAREREMPLOYMENT_ID = ?",
				"delete from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = ?");
		this.REMOVE_ALL = "delete from WEAREREMPLOYMENT where WEARER_ID = ?";
	}

	// ~ generic helpers --------------------------------------------------------------------------

	/** Runs an insert/update/delete with bind parameters; returns the row count. */
	private int update(String sql, Object... params) throws ServerArchipelException {
		// Errors go to ExceptionHandlerServer. If the handler returns, the row count stays 0,
		// which storeLctLink reads as no row updated.
		PreparedStatement stmt = null;
		int rows = 0;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rows = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return rows;
	}

	/** First column of the first row as a long, or the default when there is no row or it is null. */
	private long queryLong(long dflt, String sql, Object... params) throws ServerArchipelException {
		// The first column is converted through Number, so any numeric type the driver returns
		// works. count(*) always gives one row, while min() over no rows gives one null row, and
		// both an empty result and a null value return dflt.
		ArrayList<Object[]> rows = queryRows(sql, params);
		if (rows.isEmpty() || rows.get(0)[0] == null) {
			return dflt;
		}
		return ((Number) rows.get(0)[0]).longValue();
	}

	/** All rows of the query as arrays of their column values. */
	private ArrayList<Object[]> queryRows(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			// The column count comes from the metadata, so each row array fits whatever select
			// list the caller passed.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					// getObject leaves the Java type to the driver, and callers convert through
					// Number or java.util.Date.
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	/** Employments selected with the standard column list; the condition follows FROM. */
	private ArrayList<WearerEmployment> queryEmployments(String where, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WearerEmployment> list = new ArrayList<WearerEmployment>();
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + FROM + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the id; readDataIntoObject starts reading at index 2.
				WearerEmployment we = new WearerEmployment(rs.getLong(1));
				readDataIntoObject(rs, we, 2);
				list.add(we);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private WearerEmployment firstOrNull(ArrayList<WearerEmployment> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Returns -1 for a missing object rather than null; the SQL that receives it tests "? <= 0".
	 */
	private static long idOrNull(PersistentObject po) {
		return po == null ? -1 : po.getID();
	}

	/**
	 * A missing reference, or one with id 0 or less, becomes null and is bound as SQL NULL. For
	 * example, a Locker with id 0 leaves LOCKER_ID NULL.
	 */
	private static Object refOrNull(PersistentObject po) {
		return po == null || po.getID() <= 0 ? null : Long.valueOf(po.getID());
	}

	private Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	private Date today() {
		return new Date(System.currentTimeMillis());
	}

	/**
	 * Falls back to -1 when the current user cannot be determined, so the updates still run and
	 * record user -1.
	 */
	private long currentUserID() {
		try {
			return AppServer.getCurrentSysUserID();
		} catch (Exception e) {
			return -1;
		}
	}

	// ~ persistence delegate -----------------------------------------------------------------------

	@Override
	public int readDataIntoObject(ResultSet rs, WearerEmployment we, int idx) throws SQLException {
		return readDataIntoObject(rs, we, idx, false);
	}

	@Override
	public int readDataIntoObject(ResultSet rs, WearerEmployment we, int idx, boolean loadall) throws SQLException {
		// Each nullable foreign key is read with getLong followed by wasNull, since getLong
		// returns 0 for NULL. The objects created here hold only their id.
		long id = rs.getLong(idx++);
		we.setWearer(rs.wasNull() ? null : new Wearer(id));
		id = rs.getLong(idx++);
		we.setExternalLocker(rs.wasNull() ? null : new Locker(id));
		id = rs.getLong(idx++);
		we.setLocker(rs.wasNull() ? null : new Locker(id));
		id = rs.getLong(idx++);
		we.setDeliveryPoint(rs.wasNull() ? null : new DeliveryPoint(id));
		id = rs.getLong(idx++);
		we.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id));
		id = rs.getLong(idx++);
		we.setGarmentDispenser(rs.wasNull() ? null : new GarmentDispenser(id));
		// Sequence number and dispense credit are read as primitives, so NULL becomes 0.
		we.setSequenceNumber(rs.getShort(idx++));
		id = rs.getLong(idx++);
		we.setWearerFunction(rs.wasNull() ? null : new WearerFunction(id));
		we.setFlagStartDate(rs.getDate(idx++));
		we.setCardNumber(rs.getString(idx++));
		we.setDispenseCredit(rs.getInt(idx++));
		id = rs.getLong(idx++);
		we.setFlag(rs.wasNull() ? null : new Flag(id));
		we.setGarmentsBudgetChangeDate(rs.getDate(idx++));
		we.setEmbroideryLetteringLine1(rs.getString(idx++));
		we.setEmbroideryLetteringLine2(rs.getString(idx++));
		we.setEmbroideryLetteringLine3(rs.getString(idx++));
		// the dispenser's code, which the dispenser transactions of the employment's garments carry
		String dispenserCode = rs.getString(idx++);
		// The code is stored on the dispenser object built a few lines above, so callers have the
		// code without loading the dispenser.
		if (we.getGarmentDispenser() != null) {
			we.getGarmentDispenser().setCode(dispenserCode);
		}
		// Returns the index after the last column read, so a caller could read further columns
		// after these.
		return idx;
	}

	@Override
	public void load(WearerEmployment we) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The same select as queryEmployments, but it fills the object passed in rather than a
			// new one.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + FROM + " where WE.WEAREREMPLOYMENT_ID = ?");
			stmt.setLong(1, we.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				readDataIntoObject(rs, we, 2);
			} else {
				// A missing row raises NO_DATA_FOUND, which goes to the exception handler like any
				// other error.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// the details of an employment are its inventory lines (work order generation reads them after load)
		we.setWearerInventories(genericLoadAll(we.getID(), WearerInventory.class));
	}

	@Override
	public ArrayList<WearerEmployment> loadAll(long wearerID) throws ServerArchipelException {
		// Ordering by sequence number and then by id keeps the order stable when sequence numbers
		// repeat.
		return queryEmployments(" where WE.WEARER_ID = ? order by WE.SEQUENCENUMBER, WE.WEAREREMPLOYMENT_ID", wearerID);
	}

	/**
	 * Serves both insert and update. For create, the new id is bound first and put on the object
	 * before the values. For store, the key is appended after the values to match the WHERE
	 * placeholder. Returns the new id, or 0 for a store.
	 */
	private long createOrStore(PreparedStatement stmt, long parentID, WearerEmployment we, long sysUserID, boolean create) throws Exception {
		int i = 1;
		long id = 0;
		if (create) {
			id = getTableNextID(Transaction.getConnection(), "WEAREREMPLOYMENT");
			we.setID(id);
			stmt.setLong(i++, id);
		}
		// A parent id of 0 or less is stored as a NULL WEARER_ID.
		Object[] values = { parentID > 0 ? Long.valueOf(parentID) : null, refOrNull(we.getExternalLocker()), refOrNull(we.getLocker()),
				refOrNull(we.getDeliveryPoint()), refOrNull(we.getDistributionPoint()), refOrNull(we.getGarmentDispenser()),
				we.getSequenceNumber(), refOrNull(we.getWearerFunction()), we.getFlagStartDate(), we.getCardNumber(),
				we.getDispenseCredit(), refOrNull(we.getFlag()), we.getGarmentsBudgetChangeDate(), we.getEmbroideryLetteringLine1(),
				we.getEmbroideryLetteringLine2(), we.getEmbroideryLetteringLine3(), sysUserID, now() };
		for (Object v : values) {
			// Nulls of every type are bound with setNull NUMERIC and strings with setString.
			// Everything else (Short, Integer, Date, Long, Timestamp) goes through setObject and
			// is mapped by the driver.
			if (v == null) {
				stmt.setNull(i++, Types.NUMERIC);
			} else if (v instanceof String) {
				stmt.setString(i++, (String) v);
			} else {
				stmt.setObject(i++, v);
			}
		}
		if (!create) {
			stmt.setLong(i++, we.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row raises NO_DATA_FOUND; the row count of an insert is not
		// checked.
		if (!create && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WearerEmployment we, long sysUserID) throws Exception {
		return createOrStore(stmt, parentID, we, sysUserID, true);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WearerEmployment we, long sysUserID) throws Exception {
		createOrStore(stmt, parentID, we, sysUserID, false);
	}

	@Override
	public long create(PreparedStatement stmt, WearerEmployment we, long sysUserID) throws Exception {
		return createOrStore(stmt, getParentID(we), we, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, WearerEmployment we, long sysUserID) throws Exception {
		createOrStore(stmt, getParentID(we), we, sysUserID, false);
	}

	/**
	 * The employment's own wearer comes first, then the wearer field set by setWearer. Without
	 * either the result is -1, which createOrStore stores as NULL.
	 */
	@Override
	protected long getParentID(PersistentObject po) {
		WearerEmployment we = (WearerEmployment) po;
		if (we.getWearer() != null) {
			return we.getWearer().getID();
		}
		return wearer == null ? -1 : wearer.getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "WearerEmployment " + po.getID();
	}

	// ~ loading ------------------------------------------------------------------------------------

	@Override
	public ArrayList getShortWearerEmploymentsForCustomer(long customerId, boolean onlyEmpInWearerTable, SelectionCriteria persistentCriteria) throws ServerArchipelException {
		String join = onlyEmpInWearerTable ? " where W.WEARER_ID is not null and W.CUSTOMER_ID = ?" : " where W.CUSTOMER_ID = ?";
		return queryEmployments(join + " order by W.WEARERNUMBER, WE.SEQUENCENUMBER", customerId);
	}

	@Override
	public int getNumberOfEmployments(long idWearer) throws ServerArchipelException {
		// count(*) always returns one row, so the default of 0 only applies when the query fails
		// and the handler returns.
		return (int) queryLong(0, "select count(*) from WEAREREMPLOYMENT where WEARER_ID = ?", idWearer);
	}

	/** The employments of the wearer with the given id, in sequence order. */
	@Override
	public ArrayList getInfoCollection(long wearerId) throws ServerArchipelException {
		return loadAll(wearerId);
	}

	/** The employments of the wearer with the given id (a wearer's details), in sequence order. */
	@Override
	public ArrayList getInfoCollection(long wearerId, boolean fromAdmin, Customer customer) throws ServerArchipelException {
		return loadAll(wearerId);
	}

	@Override
	public ArrayList getInfoCollection(long wearerId, boolean fromAdmin) throws ServerArchipelException {
		return getInfoCollection(wearerId, fromAdmin, null);
	}

	@Override
	public ArrayList getCollectionForSearchField(CallbackObject callerObject, SelectionCriteria persistentCriteria) throws ServerArchipelException {
		return dynamicGetCollectionForSearchField(persistentCriteria);
	}

	@Override
	public ArrayList dynamicGetCollectionForSearchField(SelectionCriteria localCriteria) throws ServerArchipelException {
		// Null criteria select all employments. A condition from the criteria follows " where ",
		// and its variables are bound only when there is a condition.
		String where = localCriteria == null ? null : getSQLWhere(localCriteria);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WearerEmployment> list = new ArrayList<WearerEmployment>();
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + FROM + (where == null ? "" : " where " + where)
					+ " order by WE.WEARER_ID, WE.SEQUENCENUMBER");
			if (where != null) {
				doBindVariables(stmt, localCriteria);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WearerEmployment we = new WearerEmployment(rs.getLong(1));
				readDataIntoObject(rs, we, 2);
				list.add(we);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public void loadJustInfo(PersistentObject po1) throws ServerArchipelException, SQLException {
		load((WearerEmployment) po1);
	}

	@Override
	public void loadRelatedInfo(WearerEmployment wearerEmployment) throws ServerArchipelException {
		load(wearerEmployment);
		wearerEmployment.setWearerInventories(genericLoadAll(wearerEmployment.getID(), WearerInventory.class));
	}

	@Override
	public void loadInfoForPrintQueue(WearerEmployment wearerEmployment) throws ServerArchipelException {
		load(wearerEmployment);
		if (wearerEmployment.getWearer() != null) {
			// The wearer is loaded only when the employment has one.
			genericLoadInfo(wearerEmployment.getWearer());
		}
	}

	@Override
	public WearerEmployment loadReplacementInfo(WearerEmployment wearerEmployment, long idCustomer) throws ServerArchipelException {
		// The employment is looked up only within the customer. If it is not found, the object
		// passed in is returned as it is, so the caller still gets a non-null employment for a
		// non-null argument.
		WearerEmployment we = firstOrNull(queryEmployments(" where WE.WEAREREMPLOYMENT_ID = ? and W.CUSTOMER_ID = ?", wearerEmployment.getID(), idCustomer));
		return we == null ? wearerEmployment : we;
	}

	@Override
	public void loadWithoutWearerInventories(PersistentObject po1) throws ServerArchipelException {
		load((WearerEmployment) po1);
	}

	@Override
	public ArrayList loadEveryting(long idEmployment) throws ServerArchipelException {
		// The employment is first in the list and its inventory lines follow, so callers tell them
		// apart by position or type.
		ArrayList result = new ArrayList();
		WearerEmployment we = new WearerEmployment(idEmployment);
		loadRelatedInfo(we);
		result.add(we);
		result.addAll(we.getWearerInventories());
		return result;
	}

	@Override
	public void setWearer(Wearer wearer) {
		this.wearer = wearer;
	}

	@Override
	public Wearer getWearer() {
		return wearer;
	}

	@Override
	public Wearer loadWearerAndEmployments(long idWearer) throws ServerArchipelException {
		Wearer w = new Wearer(idWearer);
		genericLoadInfo(w);
		w.setWearerEmployments(loadAll(idWearer));
		return w;
	}

	@Override
	public WearerEmployment getMinOrMaxWearerEmployment(long idw, boolean min) throws ServerArchipelException {
		// Sorts by sequence number in the chosen direction and takes the first row, so min gives
		// the lowest sequence number. With equal numbers the database decides which row comes
		// first.
		return firstOrNull(queryEmployments(" where WE.WEARER_ID = ? order by WE.SEQUENCENUMBER " + (min ? "asc" : "desc"), idw));
	}

	@Override
	public WearerEmployment getFirstWearerEmploymentForWearer(long wearerId) throws ServerArchipelException {
		return getMinOrMaxWearerEmployment(wearerId, true);
	}

	@Override
	public long getFirstSequenceNumberWearerEmploymentForWearer(long wearerId) throws ServerArchipelException {
		// min over no rows is null, so a wearer without employments gives 0.
		return queryLong(0, "select min(SEQUENCENUMBER) from WEAREREMPLOYMENT where WEARER_ID = ?", wearerId);
	}

	/**
	 * Walks the sorted sequence numbers and returns the lowest number from 1 upward that is not in
	 * use. Examples: 1, 2, 4 gives 3; 2, 3 gives 1 at once; 1, 1, 2 gives 3, because the second 1
	 * neither equals nor exceeds next (2). Numbers of 0 or below are passed over in the same way.
	 */
	@Override
	public int getFirstAvailableSequence(long idw) throws ServerArchipelException {
		ArrayList<Object[]> rows = queryRows("select SEQUENCENUMBER from WEAREREMPLOYMENT where WEARER_ID = ? order by SEQUENCENUMBER", idw);
		int next = 1;
		for (Object[] row : rows) {
			if (row[0] == null) {
				continue;
			}
			int seq = ((Number) row[0]).intValue();
			// The input is sorted, so a number above next proves next is free and the walk can
			// stop.
			if (seq > next) {
				break;
			}
			if (seq == next) {
				next++;
			}
		}
		return next;
	}

	@Override
	public WearerEmployment getWearerEmploymentForMovingUniqueItems(long wearerID) throws ServerArchipelException {
		return getMinOrMaxWearerEmployment(wearerID, true);
	}

	@Override
	public WearerEmployment getWearerDetailsForTemporaryAssignPoolGarments(long wearerId) throws ServerArchipelException {
		WearerEmployment we = getMinOrMaxWearerEmployment(wearerId, true);
		if (we != null && we.getWearer() != null) {
			genericLoadInfo(we.getWearer());
		}
		return we;
	}

	@Override
	public WearerEmployment loadWEBudgetInfo(long wearerEmploymentID) throws ServerArchipelException {
		WearerEmployment we = new WearerEmployment(wearerEmploymentID);
		load(we);
		return we;
	}

	@Override
	public long getCustomerIdForWearerEmployment(long idWearerEmployment) throws ServerArchipelException {
		// Returns -1 when the employment does not exist and also when the wearer has no customer,
		// because queryLong returns its default for a null value.
		return queryLong(-1, "select W.CUSTOMER_ID" + FROM + " where WE.WEAREREMPLOYMENT_ID = ?", idWearerEmployment);
	}

	@Override
	public Date getWearerDateInactive(long idWearerEmployment) throws ServerArchipelException {
		ArrayList<Object[]> rows = queryRows("select W.DATEINACTIVE" + FROM + " where WE.WEAREREMPLOYMENT_ID = ?", idWearerEmployment);
		if (rows.isEmpty() || rows.get(0)[0] == null) {
			return null;
		}
		// getObject may give any java.util.Date subtype, such as a Timestamp. getTime rebuilds a
		// java.sql.Date from it.
		return new Date(((java.util.Date) rows.get(0)[0]).getTime());
	}

	/** The employments of the wearer function at the customer (GarmentService passes the function first). */
	@Override
	public ArrayList getWearerEmploymentsForWearerFunction(long wearerFunctionId, long customerId) throws ServerArchipelException {
		// The values are bound in placeholder order: the customer first, the function second.
		return queryEmployments(" where W.CUSTOMER_ID = ? and WE.WEARERFUNCTION_ID = ? order by W.WEARERNUMBER, WE.SEQUENCENUMBER", customerId, wearerFunctionId);
	}

	@Override
	public ArrayList getWearerAdminSearch(String searchText, long idc, SelectionCriteria persistentCriteria) throws ServerArchipelException {
		// The text is upper-cased and wrapped in %, so it matches anywhere in the upper-cased name
		// or in the wearer number read as text. For example, "sm" matches "SMITH", and a null text
		// matches every wearer of the customer.
		String like = "%" + (searchText == null ? "" : searchText.toUpperCase()) + "%";
		return queryEmployments(" where W.CUSTOMER_ID = ? and (upper(W.FULLNAME) like ? or cast(W.WEARERNUMBER as varchar(20)) like ?)"
				+ " order by W.WEARERNUMBER, WE.SEQUENCENUMBER", idc, like, like);
	}

	@Override
	public ArrayList getAllWearersForExtendedSearch(SelectionCriteria persistentCriteria) throws ServerArchipelException {
		return dynamicGetCollectionForSearchField(persistentCriteria);
	}

	@Override
	public ArrayList getAllWearersForExtendedSearch(SelectionCriteria persistentCriteria, boolean isCsvExport) throws ServerArchipelException {
		return dynamicGetCollectionForSearchField(persistentCriteria);
	}

	@Override
	public ArrayList getAllWearersForExtendedSearch(SelectionCriteria persistentCriteria, boolean isCsvExport, boolean idisCsvExportCN) throws ServerArchipelException {
		return dynamicGetCollectionForSearchField(persistentCriteria);
	}

	@Override
	public ArrayList getCollectionForWEB(long idCustomer) throws ServerArchipelException {
		return queryEmployments(" where W.CUSTOMER_ID = ? order by W.WEARERNUMBER, WE.SEQUENCENUMBER", idCustomer);
	}

	@Override
	public ArrayList checkForEmbroideryLettering(ArrayList wearerEmployments) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		for (Object o : wearerEmployments) {
			WearerEmployment we = (WearerEmployment) o;
			// An employment is kept when any of the three lines is non-null; an empty string
			// counts as set.
			if (we.getEmbroideryLetteringLine1() != null || we.getEmbroideryLetteringLine2() != null || we.getEmbroideryLetteringLine3() != null) {
				result.add(we);
			}
		}
		return result;
	}

	// ~ updates ------------------------------------------------------------------------------------

	/**
	 * Sequence numbers of the wearer's employments from firstSequenceNumber on are set to
	 * firstSequenceNumber, firstSequenceNumber + 1, ... in their current order.
	 */
	@Override
	public void renumberEmployments(long identity, short firstSequenceNumber) throws ServerArchipelException {
		// Employments below firstSequenceNumber keep their numbers. Ordering by id breaks ties, so
		// repeated numbers get consecutive new ones: starting at 3, the sequences 3, 5, 5, 9
		// become 3, 4, 5, 6.
		ArrayList<Object[]> rows = queryRows("select WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT where WEARER_ID = ? and SEQUENCENUMBER >= ?"
				+ " order by SEQUENCENUMBER, WEAREREMPLOYMENT_ID", identity, firstSequenceNumber);
		short seq = firstSequenceNumber;
		for (Object[] row : rows) {
			// Each row gets its own update with the current user and time. seq++ passes the old
			// value first, so the first row gets firstSequenceNumber itself.
			update("update WEAREREMPLOYMENT set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_ID = ?",
					seq++, currentUserID(), now(), row[0]);
		}
	}

	@Override
	public void updateInfoForSetExternalLockerToFree(long idEmployment) throws ServerArchipelException {
		update("update WEAREREMPLOYMENT set EXTERNALLOCKER_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_ID = ?", currentUserID(), now(), idEmployment);
	}

	@Override
	public void updateInfoForSetLockerToFree(long idEmployment) throws ServerArchipelException {
		update("update WEAREREMPLOYMENT set LOCKER_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_ID = ?", currentUserID(), now(), idEmployment);
	}

	/** Removes the links other rows hold to the employment, so it can be deleted. */
	@Override
	public void removeLink(long idEmployment) throws ServerArchipelException {
		// Inventory lines and non-pool garments are kept but lose their link, while the
		// employment's dispenser transactions are deleted.
		update("update WEARERINVENTORY set WEAREREMPLOYMENT_ID = null where WEAREREMPLOYMENT_ID = ?", idEmployment);
		update("update UNIQUEITEMNONPOOL set WEAREREMPLOYMENT_ID = null where WEAREREMPLOYMENT_ID = ?", idEmployment);
		update("delete from GDTRANSACTION where WEAREREMPLOYMENT_ID = ?", idEmployment);
	}

	@Override
	public void removeWearerEmploymentFlag(long idWearerEmployment) throws ServerArchipelException {
		update("update WEAREREMPLOYMENT set FLAG_ID = null, FLAGSTARTDATE = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_ID = ?",
				currentUserID(), now(), idWearerEmployment);
	}

	/**
	 * Employments without a wearer that hold inventory lines are connected to the given wearer, when
	 * that wearer belongs to the customer.
	 */
	@Override
	public void connectNotConnectedWearers(long idCustomer, long idWearer) throws ServerArchipelException {
		// The wearer id is bound twice, once as the new value and once in the exists test, and the
		// customer id comes last. If the wearer does not belong to the customer, no row changes.
		update("update WEAREREMPLOYMENT set WEARER_ID = ? where WEARER_ID is null"
				+ " and WEAREREMPLOYMENT_ID in (select WI.WEAREREMPLOYMENT_ID from WEARERINVENTORY WI)"
				+ " and exists (select 1 from WEARER W where W.WEARER_ID = ? and W.CUSTOMER_ID = ?)", idWearer, idWearer, idCustomer);
	}

	/**
	 * LCT import, a bag already known (PDWearer.createOrStoreWearerForLtcTransaction): the bag wearer's employment
	 * takes the transaction number and one more of the product; false when the product is not in the customer's
	 * product list (the line is not imported).
	 */
	@Override
	public boolean updateWearerEmploymentForLctTransaction(long customerId, long wearerId, long productId, Date effectiveDate, String transactionNumber) throws ServerArchipelException {
		// min picks the wearer's employment with the lowest id. A wearer without employments gives
		// null, so the default -1 applies, and a new employment is created instead.
		long employmentId = queryLong(-1, "select min(WEAREREMPLOYMENT_ID) from WEAREREMPLOYMENT where WEARER_ID = ?", wearerId);
		if (employmentId <= 0) {
			return createWearerEmploymentForLctTransaction(customerId, new Wearer(wearerId), productId, effectiveDate, transactionNumber);
		}
		storeLctLink(employmentId, wearerId, transactionNumber);
		return addLctProduct(customerId, employmentId, productId, effectiveDate);
	}

	/**
	 * LCT import, a new bag: the bag wearer gets its first employment, recorded with the transaction number, holding
	 * one of the product; false when the product is not in the customer's product list (the line is not imported).
	 */
	@Override
	public boolean createWearerEmploymentForLctTransaction(long customerId, Wearer wearer, long productId, Date effectiveDate, String transactionNumber) throws ServerArchipelException {
		WearerEmployment we = new WearerEmployment();
		we.setWearer(wearer);
		// The new employment takes the wearer's lowest free sequence number.
		we.setSequenceNumber((short) getFirstAvailableSequence(wearer.getID()));
		// The id returned by create is the key of both the link row and the new inventory line.
		long employmentId = create(we);
		storeLctLink(employmentId, wearer.getID(), transactionNumber);
		return addLctProduct(customerId, employmentId, productId, effectiveDate);
	}

	/** The link row of the employment (same id) with the bag number and the transaction number as search name. */
	private void storeLctLink(long employmentId, long wearerId, String transactionNumber) throws ServerArchipelException {
		// Updating first and inserting only when no row changed keeps a single link row per
		// employment across repeated imports. The insert copies the number and name from WEARER,
		// so it writes nothing when that wearer row is missing.
		if (update("update WEAREREMPLOYMENT_LINK set WEARERSEARCHNAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_LINK_ID = ?",
				transactionNumber, currentUserID(), now(), employmentId) == 0) {
			update("insert into WEAREREMPLOYMENT_LINK (WEAREREMPLOYMENT_LINK_ID, WEARERNUMBER, WEARERNAME, WEARERSEARCHNAME, SYSTEMUSER_ID, TIMESTAMP) "
					+ "select ?, W.WEARERNUMBER, W.FULLNAME, ?, ?, ? from WEARER W where W.WEARER_ID = ?",
					employmentId, transactionNumber, currentUserID(), now(), wearerId);
		}
	}

	/**
	 * One more of the product in the employment's inventory (a new line from the delivery date on), when the product
	 * is in the customer's product list.
	 */
	private boolean addLctProduct(long customerId, long employmentId, long productId, Date effectiveDate) throws ServerArchipelException {
		// A product outside the customer's list stops here, before any inventory change. The link
		// row has already been written at that point.
		if (queryLong(0, "select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ?", customerId, productId) == 0) {
			return false;
		}
		// An existing line for the product is raised by one. Otherwise the code below adds a new
		// line with a maximum of 1 and a circulation of 0, active from the effective date.
		if (update("update WEARERINVENTORY set MAXINVENTORY = MAXINVENTORY + 1, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_ID = ? "
				+ "and PRODUCT_ID = ?", currentUserID(), now(), employmentId, productId) > 0) {
			return true;
		}
		// getTableNextID can throw SQLException; it is handled here and reported as false.
		try {
			long id = getTableNextID(Transaction.getConnection(), "WEARERINVENTORY");
			return update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, MAXINVENTORY, CIRCINVENTORY, DATEACTIVE, "
					+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 1, 0, ?, ?, ?)", id, employmentId, productId, effectiveDate, currentUserID(), now()) > 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
	}

	// ~ budget ---------------------------------------------------------------------------------------

	/**
	 * Budget of the employment from its newest budget transaction up to the end date: element 0 the
	 * transaction id, 1 the actual budget, 2 the actual reserved budget, 3 the origin (all 0 without
	 * a transaction).
	 */
	@Override
	public long[] getWearerActualBudget(long wearerEmploymentID, Date start, Date end) throws ServerArchipelException {
		// Only transactions dated up to end count. The newest by date wins, and on the same date
		// the higher id wins.
		ArrayList<Object[]> rows = queryRows("select WEARERBUDGETTRANSACTION_ID, ACTUALBUDGET, ACTUALRESERVED, ORIGIN from WEARERBUDGETTRANSACTION"
				+ " where WEAREREMPLOYMENT_ID = ? and TRANSACTIONDATE <= ? order by TRANSACTIONDATE desc, WEARERBUDGETTRANSACTION_ID desc",
				wearerEmploymentID, end);
		long[] budget = new long[4];
		if (!rows.isEmpty()) {
			for (int i = 0; i < 4; i++) {
				Object v = rows.get(0)[i];
				// A null column gives 0, and with no transaction all four values stay 0.
				budget[i] = v == null ? 0 : ((Number) v).longValue();
			}
		}
		return budget;
	}

	@Override
	public void storeGarmentBudgetTransactionForQuitWearer(WearerEmployment wearerEmployment, long reasonId) throws ServerArchipelException {
		// Quitting sets the budget change date to today, with the current user and time.
		update("update WEAREREMPLOYMENT set GARMENTSBUDGETCHANGEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_ID = ?",
				today(), currentUserID(), now(), wearerEmployment.getID());
	}

	@Override
	public void storeGarmentBudgetTransaction(WearerEmployment wearerEmployment) throws ServerArchipelException {
		// The object's own change date is kept when it is set; otherwise today is used.
		update("update WEAREREMPLOYMENT set GARMENTSBUDGETCHANGEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_ID = ?",
				wearerEmployment.getGarmentsBudgetChangeDate() != null ? wearerEmployment.getGarmentsBudgetChangeDate() : today(),
				currentUserID(), now(), wearerEmployment.getID());
	}

	@Override
	public long getMainCustomerDeliveryPointID(long customerId) throws ServerArchipelException {
		// The customer's lowest delivery point id counts as the main one; -1 when the customer has
		// none.
		return queryLong(-1, "select min(DELIVERYPOINT_ID) from DELIVERYPOINT where CUSTOMER_ID = ?", customerId);
	}

	// ~ garment dispenser --------------------------------------------------------------------------

	/**
	 * Writes one product transaction (GD_PRODUCT) of the employment, when it has a dispenser; it carries no customer, so
	 * the dispenser export does not read it.
	 */
	private void createGDTransaction(WearerEmployment we, int type, long uniqueItemID, long wearerInventoryID) throws ServerArchipelException {
		// Returns without writing anything when there is no employment or it has no dispenser.
		if (we == null || we.getGarmentDispenser() == null) {
			return;
		}
		try {
			long id = getTableNextID(Transaction.getConnection(), "GDTRANSACTION");
			// The wearer comes from the employment, else from the wearer field. -1 is stored as
			// NULL.
			long wearerID = we.getWearer() != null ? we.getWearer().getID() : wearer != null ? wearer.getID() : -1;
			update("insert into GDTRANSACTION (GDTRANSACTION_ID, WEAREREMPLOYMENT_ID, WEARER_ID, GARMENTDISPENSER_ID, TRANSACTIONTYPE,"
					+ " UNIQUEITEM_ID, WEARERINVENTORY_ID, EXPORTED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, 0, ?, ?)",
					id, we.getID(), wearerID > 0 ? Long.valueOf(wearerID) : null, we.getGarmentDispenser().getID(), type,
					uniqueItemID > 0 ? Long.valueOf(uniqueItemID) : null, wearerInventoryID > 0 ? Long.valueOf(wearerInventoryID) : null,
					currentUserID(), now());
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Writes one new (status GD 10) transaction of an export type for the employment, when it has a dispenser, in the form
	 * the dispenser export reads: the wearer's customer, the dispenser code, the wearer, the department, cost center,
	 * function, card and credit of the employment and, for a garment (ui), its ids, product, size (size, else the
	 * garment's), grade, washes, owner and personalization, in the business unit bu (else the garment's, else the
	 * customer's default one).
	 */
	private void createGDTransaction(WearerEmployment we, int type, UniqueItem ui, BusinessUnit bu, SizeDefinition size, QualityGrade grade) throws ServerArchipelException {
		// Nothing is written when there is no employment or it has no dispenser.
		if (we == null || we.getGarmentDispenser() == null) {
			return;
		}
		// The insert is a select from the employment joined to its wearer and dispenser, so no row
		// is written when either row is missing. The left joins leave customer, function,
		// department, cost center, inventory line, product, size and grade columns null when
		// absent, and coalesce falls back to the customer's default business unit when no unit is
		// bound.
		try {
			// Values follow the placeholders: new id, garment, type, business unit, creation date,
			// primary and secondary id, washes, last issue date, customer-owned flag, user and
			// time, then the join keys (inventory line, product, size, grade) and the employment.
			// The business unit and size are the arguments when given or when there is no garment,
			// otherwise the garment's own.
			update("insert into GDTRANSACTION (GDTRANSACTION_ID, WEAREREMPLOYMENT_ID, WEARER_ID, GARMENTDISPENSER_ID, UNIQUEITEM_ID, WEARERINVENTORY_ID, TRANSACTIONTYPE,"
					+ " CUSTOMER_ID, BUSINESSUNIT_ID, STATUS_ID, CREATIONDATE, GARMENTDISPENSERCODE, WEARERNUMBER, WEARERNAME, WEARERFIRSTNAME, SEX, WEARERDATEACTIVE,"
					+ " WEARERDATEINACTIVE, ADMINNR, DUMMYFORPOOL, CARDNUMBER, CREDIT, FUNCTIONCODE, DEPARTMENTNUMBER, COSTCENTERCODE, PRIMARYID, SECONDARYID, PRODUCTCODE,"
					+ " PRODUCTDESCRIPTION, SIZECODE, GRADECODE, NUMBEROFWASHINGS, LASTISSUEDATE, CUSTOMEROWNED, PERSONALIZEDITEM, SYSTEMUSER_ID, TIMESTAMP)"
					+ " select ?, WE.WEAREREMPLOYMENT_ID, W.WEARER_ID, GD.GARMENTDISPENSER_ID, ?, WI.WEARERINVENTORY_ID, ?, W.CUSTOMER_ID, coalesce(?, C.DEFAULTBUSINESSUNIT_ID),"
					+ " (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'GD' and S.CODE = '10'), ?, GD.CODE, W.WEARERNUMBER, W.FULLNAME, W.FIRSTNAME, W.SEX, W.DATEACTIVE,"
					+ " W.DATEINACTIVE, coalesce(W.CUSTOMEREMPLOYEENUMBER, cast(W.WEARERNUMBER as varchar2(60))), W.DUMMYFORPOOL, WE.CARDNUMBER, WE.DISPENSECREDIT, WF.CODE,"
					+ " D.DEPARTMENTNUMBER, CC.CODE, ?, ?, P.CODE, P.SHORTDESCRIPTION, SD.CODE, QG.CODE, ?, ?, ?, case when WI.PERSONALIZEDGARMENT = 1 then 'Y' else 'N' end, ?, ?"
					+ " from WEAREREMPLOYMENT WE join WEARER W on W.WEARER_ID = WE.WEARER_ID join GARMENTDISPENSER GD on GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID"
					+ " left join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID left join WEARERFUNCTION WF on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID"
					+ " left join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID left join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
					+ " left join COSTCENTER CC on CC.COSTCENTER_ID = D.COSTCENTER_ID left join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = ?"
					+ " left join PRODUCT P on P.PRODUCT_ID = ? left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = ? left join QUALITYGRADE QG on QG.QUALITYGRADE_ID = ?"
					+ " where WE.WEAREREMPLOYMENT_ID = ?",
					getTableNextID(Transaction.getConnection(), "GDTRANSACTION"), refOrNull(ui), type, refOrNull(bu != null || ui == null ? bu : ui.getBusinessUnit()), now(),
					ui == null ? null : ui.getPrimaryID(), ui == null ? null : ui.getSecondaryID(), ui == null ? null : Long.valueOf(ui.getWashesTotal()),
					ui == null || ui.getUniqueItemFixedInfo() == null ? null : ui.getUniqueItemFixedInfo().getLastIssueDate(),
					ui == null ? null : ui.isCustomerOwned() ? "Y" : "N", currentUserID(), now(),
					ui instanceof UniqueItemNonPool ? refOrNull(((UniqueItemNonPool) ui).getWearerInventory()) : null, ui == null ? null : refOrNull(ui.getProduct()),
					refOrNull(size != null || ui == null ? size : ui.getSizeDefinition()), refOrNull(grade), we.getID());
		} catch (SQLException e) {
			// Only an SQLException from getTableNextID arrives here; errors of the insert itself
			// are handled inside update.
			ExceptionHandlerServer.handle(e);
		}
	}

	/** A garment transaction of the export type for each garment of the employment, of the wearer inventory line wi only when given. */
	private void createGDTransactionsForGarments(WearerEmployment we, int type, WearerInventory wi) throws ServerArchipelException {
		if (we == null || we.getGarmentDispenser() == null) {
			return;
		}
		// "? <= 0 or WEARERINVENTORY_ID = ?" makes the line filter optional. Without a line,
		// idOrNull gives -1 and every garment of the employment matches; with a line, only its
		// garments match.
		for (Object[] r : queryRows("select UNIQUEITEM_ID from UNIQUEITEMNONPOOL where WEAREREMPLOYMENT_ID = ? and (? <= 0 or WEARERINVENTORY_ID = ?) order by UNIQUEITEM_ID",
				we.getID(), idOrNull(wi), idOrNull(wi))) {
			UniqueItemNonPool ui = new UniqueItemNonPool(((Number) r[0]).longValue());
			// Each garment is fully loaded, so its product, size, business unit and washes reach
			// the transaction. That means one load and one insert per garment.
			genericLoadInfo(ui);
			createGDTransaction(we, type, ui, null, null, null);
		}
	}

	@Override
	public void createGDTransactionsForChangeWearer(WearerEmployment wearerEmployment) throws ServerArchipelException {
		// Wearer-level transactions pass no garment, business unit, size or grade, so those
		// columns stay null apart from the customer's default business unit.
		createGDTransaction(wearerEmployment, GD_CHANGE_WEARER, null, null, null, null);
	}

	/** A return to stock (21) of the garment, or its rag (22) when fromReturnUniqueItem (ScanProcedures.ragUniqueItem passes true). */
	@Override
	public void createGDTransactionForReturnToStockOrRag(BusinessUnit bu, WearerEmployment wearerEmployment, UniqueItem uniqueItem, SizeDefinition sizeDefinition, QualityGrade qualityGrade, boolean fromReturnUniqueItem) throws ServerArchipelException {
		createGDTransaction(wearerEmployment, fromReturnUniqueItem ? GD_RAG_ITEM : GD_RETURN_ITEM_TO_STOCK, uniqueItem, bu, sizeDefinition, qualityGrade);
	}

	/** The garments taken from the wearer: disconnected (23) for an inactive employment, else ragged (22). */
	@Override
	public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment wearerEmployment, boolean forInactiveEmployment) throws ServerArchipelException {
		createGDTransactionsForGarments(wearerEmployment, forInactiveEmployment ? GD_DISCONNECT_ITEM : GD_RAG_ITEM, null);
	}

	@Override
	public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment wearerEmployment, WearerInventory wearerInventory, boolean forInactiveEmployment) throws ServerArchipelException {
		createGDTransactionsForGarments(wearerEmployment, forInactiveEmployment ? GD_DISCONNECT_ITEM : GD_RAG_ITEM, wearerInventory);
	}

	/** The garment taken from the wearer: disconnected (23) for an inactive employment, else ragged (22). */
	@Override
	public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment wearerEmployment, WearerInventory wearerInventory, boolean forInactiveEmployment, UniqueItemNonPool realUniqueItem) throws ServerArchipelException {
		createGDTransaction(wearerEmployment, forInactiveEmployment ? GD_DISCONNECT_ITEM : GD_RAG_ITEM, realUniqueItem, null, null, null);
	}

	@Override
	public void createGDTransactionsProductWearerInventory(WearerEmployment wearerEmployment, boolean forInactiveEmployment) throws ServerArchipelException {
		// Both ids are -1, so the garment and line columns are stored as NULL.
		createGDTransaction(wearerEmployment, GD_PRODUCT, -1, -1);
	}

	@Override
	public void createGDTransactionsProductWearerInventory(WearerEmployment wearerEmployment, WearerInventory wearerInventory, boolean forInactiveEmployment) throws ServerArchipelException {
		// The line's id, or -1 (stored as NULL) when there is no line.
		createGDTransaction(wearerEmployment, GD_PRODUCT, -1, idOrNull(wearerInventory));
	}

	@Override
	public void createGDTransactionsForDeleteOrDisconnect(WearerEmployment wearerEmployment, boolean geminiTrigger) throws ServerArchipelException {
		createGDTransaction(wearerEmployment, GD_DELETE_WEARER, null, null, null, null);
	}

	@Override
	public void createGDTransactionsForInsert(WearerEmployment wearerEmployment, boolean fromDualIssue) throws ServerArchipelException {
		createGDTransaction(wearerEmployment, GD_ADD_WEARER, null, null, null, null);
	}

	@Override
	public void createGDTransactionsIssueUniqueItems(WearerEmployment wearerEmployment) throws ServerArchipelException {
		createGDTransactionsForGarments(wearerEmployment, GD_ISSUE_ITEM, null);
	}

	@Override
	public void createGDTransactionsIssueUniqueItems(WearerEmployment wearerEmployment, WearerInventory wearerInventory) throws ServerArchipelException {
		createGDTransactionsForGarments(wearerEmployment, GD_ISSUE_ITEM, wearerInventory);
	}

	@Override
	public void createGDTransactionsIssueUniqueItems(WearerEmployment wearerEmployment, WearerInventory wearerInventory, UniqueItemNonPool realUniqueItem) throws ServerArchipelException {
		createGDTransaction(wearerEmployment, GD_ISSUE_ITEM, realUniqueItem, null, null, null);
	}

	/** Condition on the customer's employments with a dispenser whose code lies in the range (binds customer id, from and to code). */
	private static final String WITH_DISPENSER_IN_RANGE = " join GARMENTDISPENSER GD on GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID"
			+ " where W.CUSTOMER_ID = ? and GD.CODE >= ? and GD.CODE <= ? order by W.WEARERNUMBER, WE.SEQUENCENUMBER";

	/** The customer's employments with a dispenser whose code lies from fromGDCode to toGDCode, with their wearer and dispenser loaded. */
	@Override
	public ArrayList getEmploymentsWithGarmentDispenser(long idCustomer, String fromGDCode, String toGDCode) throws ServerArchipelException {
		// The code range is compared as text, so a range from "1" to "2" also includes "10" and
		// "100".
		ArrayList<WearerEmployment> employments = queryEmployments(WITH_DISPENSER_IN_RANGE, idCustomer, fromGDCode, toGDCode);
		for (WearerEmployment we : employments) {
			// The wearer and dispenser are non-null here, because the filter on the wearer's
			// customer and the dispenser join require both rows. Each employment costs two extra
			// loads.
			genericLoadInfo(we.getWearer());
			genericLoadInfo(we.getGarmentDispenser());
		}
		return employments;
	}

	@Override
	public long getWearerEmploymentIDWithGD(long idWearer) throws ServerArchipelException {
		// The lowest id among the wearer's employments that have a dispenser; -1 when there is
		// none.
		return queryLong(-1, "select min(WEAREREMPLOYMENT_ID) from WEAREREMPLOYMENT where WEARER_ID = ? and GARMENTDISPENSER_ID is not null", idWearer);
	}

	@Override
	public boolean existsEmploymentsWithGarmentDispenser(long idCustomer) throws ServerArchipelException {
		// The customer filter drops employments without a wearer row from FROM's outer join.
		return queryLong(0, "select count(*)" + FROM + " where W.CUSTOMER_ID = ? and WE.GARMENTDISPENSER_ID is not null", idCustomer) > 0;
	}

	/** Joins the distribution point of the employment of the customer's wearer (by number) at the dispenser with the code (binds customer id, code, wearer number). */
	private static final String EMPLOYMENT_AT_DISPENSER = " from WEAREREMPLOYMENT WE join WEARER W on W.WEARER_ID = WE.WEARER_ID"
			+ " join GARMENTDISPENSER GD on GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID";

	/** Cost center code of the department of the wearer's employment at the dispenser; empty when there is none. */
	@Override
	public String getCostCenterCodeForInitialUpload(long idCustomer, String garmentDispenserCode, long wearerNumber) throws ServerArchipelException {
		// When several employments are at the dispenser, the one with the lowest sequence number
		// wins. No match, or a null code, gives "".
		ArrayList<Object[]> rows = queryRows("select CC.CODE" + EMPLOYMENT_AT_DISPENSER + " join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " join COSTCENTER CC on CC.COSTCENTER_ID = D.COSTCENTER_ID where W.CUSTOMER_ID = ? and GD.CODE = ? and W.WEARERNUMBER = ?"
				+ " order by WE.SEQUENCENUMBER", idCustomer, garmentDispenserCode, wearerNumber);
		return rows.isEmpty() || rows.get(0)[0] == null ? "" : rows.get(0)[0].toString();
	}

	/** Number of the distribution point of the wearer's employment at the dispenser; -1 when there is none. */
	@Override
	public long getDistributionPointNumberForExportToGD(long idCustomer, String garmentDispenserCode, long wearerNumber) throws ServerArchipelException {
		// min picks the lowest distribution point number among the matches. None gives null, which
		// is returned as -1.
		return queryLong(-1, "select min(DP.DISTRIBUTIONPOINTNUMBER)" + EMPLOYMENT_AT_DISPENSER + " where W.CUSTOMER_ID = ? and GD.CODE = ? and W.WEARERNUMBER = ?",
				idCustomer, garmentDispenserCode, wearerNumber);
	}

	/** Ids of the customer's employments with a dispenser whose code lies from fromGDCode to toGDCode. */
	@Override
	public ArrayList getWEForABSStandardInitialUpload(long idCustomer, String fromGDCode, String toGDCode) throws ServerArchipelException {
		ArrayList<Long> ids = new ArrayList<Long>();
		// Runs the full employment query only to collect the ids.
		for (WearerEmployment we : queryEmployments(WITH_DISPENSER_IN_RANGE, idCustomer, fromGDCode, toGDCode)) {
			ids.add(Long.valueOf(we.getID()));
		}
		return ids;
	}

	// ~ garments in circulation ----------------------------------------------------------------------

	/**
	 * The non-pool garments of the customer's wearers whose employment has a dispenser with a code from fromGDCode to
	 * toGDCode: in circulation, with includeAssigned also those assigned, last issued from fromDate to toDate (a null date
	 * leaves that side open). Each is loaded with its employment, wearer, dispenser, product, size and quality grade, in
	 * wearer number order.
	 */
	private ArrayList garmentsInCirculation(long idCustomer, String fromGDCode, String toGDCode, Date fromDate, Date toDate, boolean includeAssigned) throws ServerArchipelException {
		// Inner joins require the employment, wearer, dispenser and status rows. The fixed info is
		// optional, but a date filter leaves out garments without it, because their LASTISSUEDATE
		// is null.
		StringBuilder sql = new StringBuilder("select UI.UNIQUEITEM_ID from UNIQUEITEM UI join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID join WEARER W on W.WEARER_ID = WE.WEARER_ID"
				+ " join GARMENTDISPENSER GD on GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID join STATUS S on S.STATUS_ID = UI.STATUS_ID"
				+ " left outer join UNIQUEITEMFIXEDINFO FI on FI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " where W.CUSTOMER_ID = ? and GD.CODE >= ? and GD.CODE <= ? and S.STATUSTYPE = 'UI' and S.CODE in ('20', ?)");
		// The fourth value fills the second slot of the IN list: "30" with includeAssigned, else
		// "20" again. The values sit in a list because issueDates may append dates to it.
		ArrayList<Object> params = new ArrayList<Object>(java.util.Arrays.asList(idCustomer, fromGDCode, toGDCode, includeAssigned ? "30" : "20"));
		ArrayList<UniqueItemNonPool> garments = new ArrayList<UniqueItemNonPool>();
		// issueDates has to run before " order by" is appended and before params.toArray, so the
		// date conditions and their values stay aligned.
		for (Object[] row : queryRows(issueDates(sql, params, fromDate, toDate).append(" order by W.WEARERNUMBER, UI.PRIMARYID").toString(), params.toArray())) {
			UniqueItemNonPool ui = new UniqueItemNonPool(((Number) row[0]).longValue());
			// One id query, then for each garment a full load plus up to four info loads.
			genericLoad(ui);
			genericLoadInfo(ui.getWearerEmployment().getGarmentDispenser());
			genericLoadInfo(ui.getProduct());
			genericLoadInfo(ui.getSizeDefinition());
			if (ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getQualityGrade() != null) {
				genericLoadInfo(ui.getUniqueItemFixedInfo().getQualityGrade());
			}
			garments.add(ui);
		}
		return garments;
	}

	/** Adds the range of the last issue date (FI.LASTISSUEDATE) for the dates that are given. */
	private static StringBuilder issueDates(StringBuilder sql, ArrayList<Object> params, Date fromDate, Date toDate) {
		// Each bound that is given adds a condition and its value in placeholder order; a null
		// bound adds nothing.
		if (fromDate != null) {
			sql.append(" and FI.LASTISSUEDATE >= ?");
			params.add(fromDate);
		}
		if (toDate != null) {
			sql.append(" and FI.LASTISSUEDATE <= ?");
			params.add(toDate);
		}
		return sql;
	}

	@Override
	public ArrayList getGarmentsInCirculation(long idCustomer, String fromGDCode, String toGDCode, Date fromDate, Date toDate) throws ServerArchipelException {
		return garmentsInCirculation(idCustomer, fromGDCode, toGDCode, fromDate, toDate, false);
	}

	@Override
	public ArrayList getGarmentsInCirculation(long idCustomer, String fromGDCode, String toGDCode, Date fromDate, Date toDate, boolean includeAssigned) throws ServerArchipelException {
		return garmentsInCirculation(idCustomer, fromGDCode, toGDCode, fromDate, toDate, includeAssigned);
	}

	@Override
	public ArrayList getGarmentsInCirculationForABSStandardInitExport(long idCustomer, String fromGDCode, String toGDCode, Date fromDate, Date toDate, boolean includeAssigned) throws ServerArchipelException {
		return garmentsInCirculation(idCustomer, fromGDCode, toGDCode, fromDate, toDate, includeAssigned);
	}

	/**
	 * Ids of the customer's pool items in circulation last issued from fromDate to toDate (a null date leaves that side
	 * open), when the customer has a dispenser with a code from fromGDCode to toGDCode.
	 */
	@Override
	public ArrayList getPoolItemForExportGarments(long idCustomer, String fromGDCode, String toGDCode, Date fromDate, Date toDate) throws ServerArchipelException {
		// Pool items are tied to the customer, not to an employment. The range only checks that
		// the customer has some dispenser in it, not which one handled the item.
		StringBuilder sql = new StringBuilder("select UI.UNIQUEITEM_ID from UNIQUEITEM UI join UNIQUEITEMPOOL UIP on UIP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " join STATUS S on S.STATUS_ID = UI.STATUS_ID left outer join UNIQUEITEMFIXEDINFO FI on FI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " where UI.CUSTOMER_ID = ? and S.STATUSTYPE = 'UI' and S.CODE = '20' and exists (select 1 from GARMENTDISPENSER GD"
				+ " where GD.CUSTOMER_ID = UI.CUSTOMER_ID and GD.CODE >= ? and GD.CODE <= ?)");
		ArrayList<Object> params = new ArrayList<Object>(java.util.Arrays.asList(idCustomer, fromGDCode, toGDCode));
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Object[] row : queryRows(issueDates(sql, params, fromDate, toDate).append(" order by UI.PRIMARYID").toString(), params.toArray())) {
			ids.add(Long.valueOf(((Number) row[0]).longValue()));
		}
		return ids;
	}

	@Override
	public boolean existChargedLossUniqueItems(long idWearer) throws ServerArchipelException {
		// Counts lines with a loss charge invoice line and PERSONALIZEDGARMENT 1. The next method
		// counts the same with 0, and a null flag falls in neither.
		return queryLong(0, "select count(*) from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
				+ " where WE.WEARER_ID = ? and WI.LOSSCHARGEINVOICELINE_ID is not null and WI.PERSONALIZEDGARMENT = 1", idWearer) > 0;
	}

	@Override
	public boolean existChargedLossNonUniqueItems(long idWearer) throws ServerArchipelException {
		return queryLong(0, "select count(*) from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
				+ " where WE.WEARER_ID = ? and WI.LOSSCHARGEINVOICELINE_ID is not null and WI.PERSONALIZEDGARMENT = 0", idWearer) > 0;
	}

	/** Whether every inventory line of the wearer (customer number, wearer number) holds personalized garments. */
	@Override
	public boolean isAllInvetoryLinesWithPersonalizedGarments(long customerNumber, long wearerNumber) throws ServerArchipelException {
		// Counts the lines that are not personalized, with a null flag counted as 0. The result is
		// true when there are none, which includes a wearer without lines or one that is not
		// found.
		return queryLong(0, "select count(*) from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
				+ " join WEARER W on W.WEARER_ID = WE.WEARER_ID join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID"
				+ " where C.CUSTOMERNUMBER = ? and W.WEARERNUMBER = ? and coalesce(WI.PERSONALIZEDGARMENT, 0) = 0", customerNumber, wearerNumber) == 0;
	}

	@Override
	public int getOnlyRentOrSalesItemForDepartment(ArrayList wearerInventories) throws ServerArchipelException {
		int personalized = 0;
		for (Object o : wearerInventories) {
			if (((WearerInventory) o).isPersonalizedGarment()) {
				personalized++;
			}
		}
		// 0: none, 1: only personalized (sales) lines, 2: only rent lines, 3: both
		if (wearerInventories.isEmpty()) {
			return 0;
		}
		// With 3 lines: 3 personalized gives 1, none gives 2, and 1 gives 3.
		return personalized == wearerInventories.size() ? 1 : personalized == 0 ? 2 : 3;
	}

	@Override
	public List<Set<Long>> fillWearerEmplAndInvData(ItemDispenseWebUserDTO webUser, List<Long> wearerIds) throws ServerArchipelException {
		Set<Long> employmentIds = new HashSet<Long>();
		Set<Long> inventoryIds = new HashSet<Long>();
		for (Long wearerId : wearerIds) {
			// One query per wearer. The outer join gives an employment without lines one row with
			// a null line id, and the sets drop duplicates.
			for (Object[] row : queryRows("select WE.WEAREREMPLOYMENT_ID, WI.WEARERINVENTORY_ID from WEAREREMPLOYMENT WE"
					+ " left outer join WEARERINVENTORY WI on WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID where WE.WEARER_ID = ?", wearerId)) {
				employmentIds.add(((Number) row[0]).longValue());
				if (row[1] != null) {
					inventoryIds.add(((Number) row[1]).longValue());
				}
			}
		}
		// Employment ids are at index 0 and inventory line ids at index 1.
		List<Set<Long>> result = new ArrayList<Set<Long>>();
		result.add(employmentIds);
		result.add(inventoryIds);
		return result;
	}

	/** The customer's employments at the locker with an inventory line of a product of the sort group (id, locker code, wearer name, sequence). */
	@Override
	public List<DTOCodeDouble> getWearerEmploymentsForLockerAndProductSortGroup(long idCustomerCale, String lockerCode, String productSortGroupCode) throws ServerArchipelException {
		List<DTOCodeDouble> result = new ArrayList<DTOCodeDouble>();
		// exists yields one row per employment even when several lines match. The inner joins
		// leave out employments without a locker or wearer.
		for (Object[] row : queryRows("select WE.WEAREREMPLOYMENT_ID, L.CODE, W.FULLNAME, WE.SEQUENCENUMBER from WEAREREMPLOYMENT WE"
				+ " join LOCKER L on L.LOCKER_ID = WE.LOCKER_ID join WEARER W on W.WEARER_ID = WE.WEARER_ID"
				+ " where W.CUSTOMER_ID = ? and L.CODE = ? and exists (select 1 from WEARERINVENTORY WI join PRODUCT P on P.PRODUCT_ID = WI.PRODUCT_ID"
				+ " join PRODUCTSORTGROUP PSG on PSG.PRODUCTSORTGROUP_ID = P.PRODUCTSORTGROUP_ID where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID"
				+ " and PSG.CODE = ?)", idCustomerCale, lockerCode, productSortGroupCode)) {
			// The sequence number goes into the double value, with null as 0; the last argument is
			// always 0.
			result.add(new DTOCodeDouble(((Number) row[0]).longValue(), row[1] == null ? null : row[1].toString(),
					row[2] == null ? null : row[2].toString(), row[3] == null ? 0 : ((Number) row[3]).doubleValue(), 0));
		}
		return result;
	}
}
