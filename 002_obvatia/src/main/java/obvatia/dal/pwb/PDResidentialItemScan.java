/*
 * Stores and queries scans of residential items, one RESIDENTIALITEMSCAN row each. create and
 * store bind the 25 COLUMNS through bindValues, and readScan reads them back in the same order, so
 * the three must change together. References are stored as IDs, with NULL when missing, and read
 * back as objects holding only their ID. Several queries connect scans to client delivery notes
 * through CLIENTDELIVERYNOTELINE_ID and the line scans in CLIENTDELNOTELINESCAN.
 * processCreateResidentialInscan inserts the scans that the items of a plant lack at their last
 * inscan date.
 */
package obvatia.dal.pwb;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pwb.DTOResidentialItemScan;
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
 * Persistence delegate for RESIDENTIALITEMSCAN, the scans of residential items: item, client,
 * product and route at the moment of the scan, the workstation (SCANSTATION) and the client
 * delivery note line the scan was booked on.
 */
@Repository
public class PDResidentialItemScan extends PersistenceDelegate<ResidentialItemScan> implements IPDResidentialItemScan {

	/**
	 * Transaction type of the inscans the plant process creates for items scanned in without a
	 * scan record (the system generated counterpart of type 97, system generated outscan).
	 */
	static final long TRANSACTIONTYPE_SYSTEM_GENERATED_INSCAN = 96L;

	/** Columns after RESIDENTIALITEMSCAN_ID, in bind and read order. */
	private static final String COLUMNS = "UNIQUERESIDENTIALITEM_LINK_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, CLIENT_LINK_ID, "
			+ "DEPARTMENTROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, STATUS_ID, STAY_ID, TRANSACTIONTYPE_ID, "
			+ "BATCH_ID, BATCHNUMBER, CLIENTDELIVERYNOTENUMBER, CLIENTDELIVERYNOTELINE_ID, ROUTE_ID, SCANSTATION, SCANTIMESTAMP, "
			+ "YEAR, WEEK, DAYNO, EMPLOYEENUMBER, SYSTEMUSER_ID, TIMESTAMP";

	private static final String SELECT = "select RESIDENTIALITEMSCAN_ID, " + COLUMNS + " from RESIDENTIALITEMSCAN ";

	public PDResidentialItemScan() {
		// RESIDENTIALITEMSCAN_ID and the 25 names in COLUMNS make 26 placeholders.
		CREATE = "insert into RESIDENTIALITEMSCAN (RESIDENTIALITEMSCAN_ID, " + COLUMNS + ") values (" + getParams(26) + ")";
		LOAD = SELECT + "where RESIDENTIALITEMSCAN_ID = ?";
		// One " = ?" per column gives 25 assignments, so the key is parameter 26.
		STORE = "update RESIDENTIALITEMSCAN set " + COLUMNS.replace(",", " = ?,") + " = ? where RESIDENTIALITEMSCAN_ID = ?";
		REMOVE = "delete from RESIDENTIALITEMSCAN where RESIDENTIALITEMSCAN_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RESIDENTIALITEMSCAN where RESIDENTIALITEMSCAN_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ResidentialItemScan scan, long sysUserID) throws Exception {
		// Every scan gets a fresh ID from the table sequence, whatever ID the object already
		// holds.
		long id = getTableNextID(Transaction.getConnection(), "RESIDENTIALITEMSCAN");
		stmt.setLong(1, id);
		bindValues(stmt, scan, sysUserID, 2);
		stmt.executeUpdate();
		// The ID is set on the object only after a successful insert.
		scan.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ResidentialItemScan scan, long sysUserID) throws Exception {
		// bindValues fills 1 to 25 and returns 26 for the key.
		int col = bindValues(stmt, scan, sysUserID, 1);
		stmt.setLong(col, scan.getID());
		// An ID without a row is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/** Binds the COLUMNS from the given index; returns the next free index. */
	private int bindValues(PreparedStatement stmt, ResidentialItemScan scan, long sysUserID, int col) throws SQLException {
		// Each reference goes through setId, which stores NULL for a missing object or an ID of 0
		// or below.
		setId(stmt, col++, scan.getUniqueResidentialItem() != null ? scan.getUniqueResidentialItem().getID() : 0);
		stmt.setString(col++, scan.getPrimaryID());
		setId(stmt, col++, scan.getBusinessUnit() != null ? scan.getBusinessUnit().getID() : 0);
		setId(stmt, col++, scan.getCustomer() != null ? scan.getCustomer().getID() : 0);
		setId(stmt, col++, scan.getClient() != null ? scan.getClient().getID() : 0);
		setId(stmt, col++, scan.getDepartmentRoom() != null ? scan.getDepartmentRoom().getID() : 0);
		setId(stmt, col++, scan.getProduct() != null ? scan.getProduct().getID() : 0);
		setId(stmt, col++, scan.getSizeDefinition() != null ? scan.getSizeDefinition().getID() : 0);
		setId(stmt, col++, scan.getFinishingMethod() != null ? scan.getFinishingMethod().getID() : 0);
		setId(stmt, col++, scan.getStatus() != null ? scan.getStatus().getID() : 0);
		setId(stmt, col++, scan.getStay() != null ? scan.getStay().getID() : 0);
		setId(stmt, col++, scan.getTransactionType() != null ? scan.getTransactionType().getID() : 0);
		setId(stmt, col++, scan.getBatch() != null ? scan.getBatch().getID() : 0);
		// The two numbers are nullable Longs, and setLong keeps a null as NULL instead of turning
		// it into 0.
		setLong(stmt, col++, scan.getBatchNumber());
		setLong(stmt, col++, scan.getClientDeliveryNoteNumber());
		setId(stmt, col++, scan.getClientDeliveryNoteLine() != null ? scan.getClientDeliveryNoteLine().getID() : 0);
		setId(stmt, col++, scan.getRoute() != null ? scan.getRoute().getID() : 0);
		stmt.setString(col++, scan.getScanStation());
		stmt.setTimestamp(col++, scan.getScanTimestamp());
		stmt.setInt(col++, scan.getYear());
		stmt.setInt(col++, scan.getWeek());
		stmt.setInt(col++, scan.getDayNo());
		stmt.setLong(col++, scan.getEmployeeNumber());
		stmt.setLong(col++, sysUserID);
		// The row and the object get the same TIMESTAMP.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		scan.setTimestamp(now);
		stmt.setTimestamp(col++, now);
		return col;
	}

	private static void setId(PreparedStatement stmt, int col, long id) throws SQLException {
		// Example: a client with ID 0 binds NULL and one with ID 35 binds 35. readScan turns NULL
		// back into a null reference, so an ID of 0 does not survive a round trip.
		if (id > 0) {
			stmt.setLong(col, id);
		} else {
			stmt.setNull(col, Types.NUMERIC);
		}
	}

	private static void setLong(PreparedStatement stmt, int col, Long value) throws SQLException {
		// Unlike setId, any non-null value is bound, including 0 and negative numbers.
		if (value != null) {
			stmt.setLong(col, value.longValue());
		} else {
			stmt.setNull(col, Types.NUMERIC);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResidentialItemScan scan) throws Exception {
		stmt.setLong(1, scan.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An ID without a row is reported as NO_DATA_FOUND instead of leaving the scan
			// unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readScan(rs, scan);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The id of the column just read, or 0 when it was null. */
	private static long id(ResultSet rs, int col) throws SQLException {
		long id = rs.getLong(col);
		return rs.wasNull() ? 0 : id;
	}

	/** Reads the COLUMNS after RESIDENTIALITEMSCAN_ID into the scan. */
	private void readScan(ResultSet rs, ResidentialItemScan scan) throws SQLException {
		// Column 1 holds the key, which the object already has.
		int col = 2;
		long id = id(rs, col++);
		scan.setUniqueResidentialItem(id > 0 ? new UniqueResidentialItem(id) : null);
		scan.setPrimaryID(rs.getString(col++));
		id = id(rs, col++);
		scan.setBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = id(rs, col++);
		scan.setCustomer(id > 0 ? new Customer(id) : null);
		id = id(rs, col++);
		scan.setClient(id > 0 ? new Client(id) : null);
		id = id(rs, col++);
		scan.setDepartmentRoom(id > 0 ? new DepartmentRoom(id) : null);
		id = id(rs, col++);
		scan.setProduct(id > 0 ? new Product(id) : null);
		id = id(rs, col++);
		scan.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		id = id(rs, col++);
		scan.setFinishingMethod(id > 0 ? new FinishingMethod(id) : null);
		id = id(rs, col++);
		scan.setStatus(id > 0 ? new Status(id) : null);
		id = id(rs, col++);
		scan.setStay(id > 0 ? new Stay(id) : null);
		id = id(rs, col++);
		scan.setTransactionType(id > 0 ? new TransactionType(id) : null);
		id = id(rs, col++);
		scan.setBatch(id > 0 ? new Batch(id) : null);
		// getLong returns 0 for NULL, so wasNull separates a NULL number from a stored 0 and
		// leaves the Long null.
		long number = rs.getLong(col++);
		scan.setBatchNumber(rs.wasNull() ? null : Long.valueOf(number));
		number = rs.getLong(col++);
		scan.setClientDeliveryNoteNumber(rs.wasNull() ? null : Long.valueOf(number));
		id = id(rs, col++);
		scan.setClientDeliveryNoteLine(id > 0 ? new ClientDeliveryNoteLine(id) : null);
		id = id(rs, col++);
		scan.setRoute(id > 0 ? new Route(id) : null);
		scan.setScanStation(rs.getString(col++));
		scan.setScanTimestamp(rs.getTimestamp(col++));
		scan.setYear(rs.getInt(col++));
		scan.setWeek(rs.getInt(col++));
		scan.setDayNo(rs.getInt(col++));
		scan.setEmployeeNumber(rs.getLong(col++));
		scan.setSystemUserID(rs.getLong(col++));
		scan.setTimestamp(rs.getTimestamp(col++));
	}

	/** Scans selected with SELECT; the condition follows the FROM clause. */
	private ArrayList<ResidentialItemScan> queryScans(String where, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ResidentialItemScan> list = new ArrayList<ResidentialItemScan>();
		try {
			// The where argument must start with WHERE and may add ORDER BY; params fill its
			// placeholders from 1.
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ResidentialItemScan scan = new ResidentialItemScan(rs.getLong(1));
				readScan(rs, scan);
				list.add(scan);
			}
		} catch (Exception e) {
			// If the handler returns, the scans read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The first column of the first row, or null when there is none. */
	private Object queryValue(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			// Only the first row is read, so callers that want a particular row order their query.
			// An aggregate returns one row, holding NULL when nothing matches.
			return rs.next() ? rs.getObject(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private int execute(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returns 0 when the handler returns after an error.
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			String where = sc == null ? null : getSQLWhere(sc);
			boolean hasWhere = where != null && where.trim().length() > 0;
			// Ordered by scan time with ties broken by ID, so scans come oldest first.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by SCANTIMESTAMP, RESIDENTIALITEMSCAN_ID");
			if (hasWhere) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ResidentialItemScan scan = new ResidentialItemScan(rs.getLong(1));
				readScan(rs, scan);
				list.add(scan);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public Timestamp getLastResidentialItemScanDate(long residentialItemId) throws ServerArchipelException {
		// max returns NULL when the item has no scans, which gives null; otherwise the driver's
		// date value is turned into a new Timestamp.
		Object value = queryValue("select max(SCANTIMESTAMP) from RESIDENTIALITEMSCAN where UNIQUERESIDENTIALITEM_LINK_ID = ?", residentialItemId);
		return value == null ? null : new Timestamp(((java.util.Date) value).getTime());
	}

	@Override
	public long getLastResidentialItemScanID(long residentialItemId) throws ServerArchipelException {
		// The first row is the latest scan, and among scans with the same time the higher ID wins.
		// An item without scans gives -1.
		Object value = queryValue("select RESIDENTIALITEMSCAN_ID from RESIDENTIALITEMSCAN where UNIQUERESIDENTIALITEM_LINK_ID = ? "
				+ "order by SCANTIMESTAMP desc, RESIDENTIALITEMSCAN_ID desc", residentialItemId);
		return value == null ? -1L : ((Number) value).longValue();
	}

	/**
	 * The id of the scan of the item with the primary id at the business unit taken at exactly the
	 * given time (callers pass business unit, primary id and scan timestamp); -1 when none.
	 */
	@Override
	public long getResidentialItemScanDate(long businessUnitID, String primaryID, Timestamp scanDate) throws ServerArchipelException {
		// min picks the lowest ID when several scans share business unit, id code and time; no
		// match gives -1.
		Object value = queryValue("select min(RESIDENTIALITEMSCAN_ID) from RESIDENTIALITEMSCAN where BUSINESSUNIT_ID = ? and PRIMARYID = ? "
				+ "and SCANTIMESTAMP = ?", businessUnitID, primaryID, scanDate);
		return value == null ? -1L : ((Number) value).longValue();
	}

	/**
	 * Books the last scan at the workstation of the item of the client delivery note line scan on
	 * its line (the out-scan line when the item was scanned out, the in-scan line otherwise).
	 */
	@Override
	public void updateResidentialItemScanClientDeliveryNoteLine(long clientDeliveryNoteLineScanId, String workStation) throws ServerArchipelException {
		// The line scan ID is bound twice, once for the value and once for finding the item. The
		// target is the highest scan ID of that item at the workstation. Without such a scan
		// nothing changes, and if the line scan has neither line ID the column is set to NULL.
		execute("update RESIDENTIALITEMSCAN RIS set CLIENTDELIVERYNOTELINE_ID = (select coalesce(S.OUTSCANCLIENTDELNOTELINE_ID, S.INSCANCLIENTDELNOTELINE_ID) "
				+ "from CLIENTDELNOTELINESCAN S where S.CLIENTDELNOTELINESCAN_ID = ?) "
				+ "where RIS.RESIDENTIALITEMSCAN_ID = (select max(R2.RESIDENTIALITEMSCAN_ID) from RESIDENTIALITEMSCAN R2, CLIENTDELNOTELINESCAN S2 "
				+ "where S2.CLIENTDELNOTELINESCAN_ID = ? and R2.UNIQUERESIDENTIALITEM_LINK_ID = S2.UNIQUERESIDENTIALITEM_LINK_ID and R2.SCANSTATION = ?)",
				clientDeliveryNoteLineScanId, clientDeliveryNoteLineScanId, workStation);
	}

	@Override
	public ArrayList<DTOResidentialItemScan> getScansForUniqueItem(long uniqueResidentialItemId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOResidentialItemScan> list = new ArrayList<DTOResidentialItemScan>();
		try {
			// Outer joins keep scans without a known transaction type or user, and their type and
			// user name are then null.
			stmt = Transaction.getConnection().prepareStatement("select RIS.RESIDENTIALITEMSCAN_ID, RIS.SCANTIMESTAMP, TT.FACTORYDESCRIPTION, "
					+ "RIS.SCANSTATION, SU.USERNAME, RIS.BATCH_ID from RESIDENTIALITEMSCAN RIS "
					+ "left outer join TRANSACTIONTYPE TT on TT.TRANSACTIONTYPE_ID = RIS.TRANSACTIONTYPE_ID "
					+ "left outer join SYSTEMUSER SU on SU.SYSTEMUSER_ID = RIS.SYSTEMUSER_ID "
					+ "where RIS.UNIQUERESIDENTIALITEM_LINK_ID = ? order by RIS.SCANTIMESTAMP desc, RIS.RESIDENTIALITEMSCAN_ID desc");
			DbUtils.bind(stmt, uniqueResidentialItemId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOResidentialItemScan dto = new DTOResidentialItemScan();
				dto.setID(rs.getLong(1));
				// The item ID is the argument rather than a column, since every row belongs to
				// that item.
				dto.setUniqueResidentialItemID(uniqueResidentialItemId);
				dto.setScanTimestamp(rs.getTimestamp(2));
				dto.setScanType(rs.getString(3));
				dto.setWorkstationCode(rs.getString(4));
				dto.setUserName(rs.getString(5));
				// A NULL batch reads as 0.
				dto.setBatchID(rs.getLong(6));
				list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Codes of the workstations where the items of the client delivery note were scanned out: the
	 * stations of the scans booked on the note's lines whose item left on that line.
	 */
	@Override
	public ArrayList<String> getOutscanWorkstationsCodes(long clientDeliveryNoteID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<String> codes = new ArrayList<String>();
		try {
			// distinct gives each station once, in code order, and scans without a station are
			// left out.
			stmt = Transaction.getConnection().prepareStatement("select distinct RIS.SCANSTATION from RESIDENTIALITEMSCAN RIS, CLIENTDELIVERYNOTELINE CDNL "
					+ "where CDNL.CLIENTDELIVERINOTE_ID = ? and RIS.CLIENTDELIVERYNOTELINE_ID = CDNL.CLIENTDELIVERYNOTELINE_ID and RIS.SCANSTATION is not null "
					+ "and exists (select 1 from CLIENTDELNOTELINESCAN S where S.OUTSCANCLIENTDELNOTELINE_ID = CDNL.CLIENTDELIVERYNOTELINE_ID "
					+ "and S.UNIQUERESIDENTIALITEM_LINK_ID = RIS.UNIQUERESIDENTIALITEM_LINK_ID) order by RIS.SCANSTATION");
			DbUtils.bind(stmt, clientDeliveryNoteID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				codes.add(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return codes;
	}

	/**
	 * Creates the missing inscans of the plant: every unique residential item of a business unit
	 * of the plant that was scanned in (LASTINSCANDATE) without a scan record at that moment gets
	 * a system generated inscan at its last inscan date.
	 */
	@Override
	public void processCreateResidentialInscan(PlantProcess plantProcess) throws SQLException, ServerArchipelException {
		ArrayList<ResidentialItemScan> missing = new ArrayList<ResidentialItemScan>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only items with a last inscan date and no scan of the item at exactly that time are
			// selected. The inner join to BUSINESSUNIT limits them to the business units of the
			// plant.
			stmt = Transaction.getConnection().prepareStatement("select URI.UNIQUERESIDENTIALITEM_ID, URI.PRIMARYID, URI.BUSINESSUNIT_ID, "
					+ "C.CUSTOMER_ID, URI.CLIENT_ID, CR.DEPARTMENTROOM_ID, URIP.PRODUCT_ID, URIP.SIZEDEFINITION_ID, URIP.FINISHINGMETHOD_ID, "
					+ "URI.STATUS_ID, URI.STAY_ID, URI.LASTINSCANDATE from UNIQUERESIDENTIALITEM URI "
					+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = URI.BUSINESSUNIT_ID "
					+ "left outer join CLIENT C on C.CLIENT_ID = URI.CLIENT_ID "
					+ "left outer join CLIENTRESIDENT CR on CR.CLIENT_ID = URI.CLIENT_ID "
					+ "left outer join UNIQUERESIDENTIALITEMPRODUCT URIP on URIP.UNIQUERESIDENTIALITEM_ID = URI.UNIQUERESIDENTIALITEM_ID "
					+ "where BU.PLANT_ID = ? and URI.LASTINSCANDATE is not null and not exists (select 1 from RESIDENTIALITEMSCAN RIS "
					+ "where RIS.UNIQUERESIDENTIALITEM_LINK_ID = URI.UNIQUERESIDENTIALITEM_ID and RIS.SCANTIMESTAMP = URI.LASTINSCANDATE)");
			DbUtils.bind(stmt, plantProcess.getPlant().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				// A new scan object without an ID; create assigns one when it is inserted.
				ResidentialItemScan scan = new ResidentialItemScan();
				int col = 1;
				scan.setUniqueResidentialItem(new UniqueResidentialItem(rs.getLong(col++)));
				scan.setPrimaryID(rs.getString(col++));
				// Never NULL here because of the inner join to BUSINESSUNIT.
				scan.setBusinessUnit(new BusinessUnit(rs.getLong(col++)));
				// The customer comes from the outer-joined CLIENT and the room from
				// CLIENTRESIDENT, so items without a client or with a non-resident client get null
				// there.
				long id = id(rs, col++);
				scan.setCustomer(id > 0 ? new Customer(id) : null);
				id = id(rs, col++);
				scan.setClient(id > 0 ? new Client(id) : null);
				id = id(rs, col++);
				scan.setDepartmentRoom(id > 0 ? new DepartmentRoom(id) : null);
				id = id(rs, col++);
				// Product, size and finishing method come from UNIQUERESIDENTIALITEMPRODUCT and
				// are null when the item has no row there.
				scan.setProduct(id > 0 ? new Product(id) : null);
				id = id(rs, col++);
				scan.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
				id = id(rs, col++);
				scan.setFinishingMethod(id > 0 ? new FinishingMethod(id) : null);
				id = id(rs, col++);
				scan.setStatus(id > 0 ? new Status(id) : null);
				id = id(rs, col++);
				scan.setStay(id > 0 ? new Stay(id) : null);
				// Never null because of the WHERE clause, so the date conversion below always gets
				// a value.
				Timestamp inscan = rs.getTimestamp(col++);
				scan.setScanTimestamp(inscan);
				java.sql.Date day = new java.sql.Date(inscan.getTime());
				scan.setYear(obvatia.util.ABSUtil.getYearNumber(day));
				scan.setWeek(obvatia.util.ABSUtil.getWeekNumber(day));
				scan.setDayNo(obvatia.util.ABSUtil.getABSDayOfWeek(day));
				// The batch, route and delivery note references stay null and are stored as NULL.
				scan.setTransactionType(new TransactionType(TRANSACTIONTYPE_SYSTEM_GENERATED_INSCAN));
				missing.add(scan);
			}
		} finally {
			// The cursor is closed before any insert, so the selection and the inserts do not
			// overlap on the connection. There is no catch here, so a failing select reaches the
			// caller as an SQLException.
			DbUtils.close(rs, stmt);
		}
		// Each collected scan is inserted with create, and a failure there stops the remaining
		// inserts.
		for (ResidentialItemScan scan : missing) {
			create(scan);
		}
	}

	@Override
	public List<ResidentialItemScan> getResidentialItemScansForClient(SelectionCriteria selectionCriteria, long clientId) throws ServerArchipelException {
		String where = selectionCriteria == null ? null : getSQLWhere(selectionCriteria);
		// A null, empty or blank condition counts as none, and only the client filter applies.
		if (where == null || where.trim().length() == 0) {
			return queryScans("where CLIENT_LINK_ID = ? order by SCANTIMESTAMP desc, RESIDENTIALITEMSCAN_ID desc", clientId);
		}
		ArrayList<ResidentialItemScan> list = new ArrayList<ResidentialItemScan>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The client placeholder comes first, so its value is parameter 1 and the criteria
			// bind from 2.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where CLIENT_LINK_ID = ? and " + where
					+ " order by SCANTIMESTAMP desc, RESIDENTIALITEMSCAN_ID desc");
			stmt.setLong(1, clientId);
			doBindVariables(2, stmt, selectionCriteria);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ResidentialItemScan scan = new ResidentialItemScan(rs.getLong(1));
				readScan(rs, scan);
				list.add(scan);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The special scans of the client at the business unit: scans of a product not booked on a
	 * client delivery note line yet, oldest first.
	 */
	@Override
	public List<ResidentialItemScan> getSpecialResidentialScansForClientBU(long clientId, long businessUnitID) throws ServerArchipelException {
		// Ordered by scan time with ties broken by ID, so the scans come in the order they were
		// taken.
		return queryScans("where CLIENT_LINK_ID = ? and BUSINESSUNIT_ID = ? and PRODUCT_LINK_ID is not null and CLIENTDELIVERYNOTELINE_ID is null "
				+ "order by SCANTIMESTAMP, RESIDENTIALITEMSCAN_ID", clientId, businessUnitID);
	}

	/**
	 * Books the scan on the client delivery note line (callers pass the line id, the note number
	 * and the scan id).
	 */
	@Override
	public void linkResidentialItemScanTOClientDeliveryNoteLine(long clientDeliveryNoteLineId, long clientDeliveryNoteNumber, long scanId)
			throws ServerArchipelException {
		// Line and note number are set together, and an unknown scan ID updates nothing without
		// raising an error.
		execute("update RESIDENTIALITEMSCAN set CLIENTDELIVERYNOTELINE_ID = ?, CLIENTDELIVERYNOTENUMBER = ? where RESIDENTIALITEMSCAN_ID = ?",
				clientDeliveryNoteLineId, clientDeliveryNoteNumber, scanId);
	}

	/** Conditions name the columns of the table (e.g. CLIENT_ID). */
	@Override
	public String getDBColumnByProperty(String property) {
		return property;
	}
}
