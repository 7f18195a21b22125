/*
 * Persists delivery loads in DELIVERYLOAD through the PersistenceDelegate base and derives each
 * load's progress from its detail lines and their scans. updateDeliveryLoadStatus combines
 * isDeliveryLoadCompleted with a scan count to write the status column, which create sets to open
 * and store never touches. The check-point queries find the load a scanned garment or a wearer
 * inventory line belongs to, and hasEnoughOnDeliveryLoad builds on the second of them to tell
 * whether a line is full. The delivery date is held in milliseconds on the object and as an SQL
 * date in the table, with 0 meaning none.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.scan.DeliveryLoad;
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
 * Delivery loads of the guaranteed minimum delivery (table DELIVERYLOAD): what goes to a delivery
 * point on a delivery date, per wearer inventory line a quantity (DELIVERYLOADDETAIL) filled by the
 * scans of garments (DELIVERYLOADDETAILSCAN). STATUS 0 = open, 1 = being scanned, 2 = complete.
 */
@Repository
public class PDDeliveryLoad extends PersistenceDelegate<DeliveryLoad> implements IPDDeliveryLoad {

	/**
	 * Only create and updateDeliveryLoadStatus write these values; store leaves the status column
	 * alone.
	 */
	private static final int STATUS_OPEN = 0;
	private static final int STATUS_SCANNING = 1;
	private static final int STATUS_COMPLETE = 2;

	/**
	 * Status is not read back; positions 2 to 6 are the indexes read uses.
	 */
	private static final String COLUMNS = " dl.deliveryload_id, dl.code, dl.deliverydate, dl.deliverypoint_id, dl.systemuser_id, dl.timestamp ";

	/** Scans of the detail line (alias dld) that count for its quantity. */
	private static final String SCANNED = "(select count(*) from DELIVERYLOADDETAILSCAN dlds where dlds.deliveryloaddetail_id = dld.deliveryloaddetail_id)";

	public PDDeliveryLoad() {
		TABLENAME = "DELIVERYLOAD";
		TABLENAME_ID = "DELIVERYLOAD_ID";
		// The status placeholder is bound to STATUS_OPEN, so every new load starts open whatever
		// the object holds.
		CREATE = "insert into DELIVERYLOAD (deliveryload_id, code, deliverydate, deliverypoint_id, status, systemuser_id, timestamp) values (" + getParams(7) + ")";
		LOAD = "select" + COLUMNS + " from DELIVERYLOAD dl where dl.deliveryload_id = ? ";
		// status is missing here on purpose of the split: only updateDeliveryLoadStatus changes
		// it, from the scans.
		STORE = "update DELIVERYLOAD set code = ?, deliverydate = ?, deliverypoint_id = ?, systemuser_id = ?, timestamp = ? where deliveryload_id = ? ";
		REMOVE = "delete from DELIVERYLOAD where deliveryload_id = ? ";
	}

	private static Date date(long millis) {
		// 0 milliseconds becomes SQL NULL, and read turns NULL back into 0, so a load without a
		// date keeps 0 through a save and a reload.
		return millis == 0 ? null : new Date(millis);
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryLoad dl, long sysUserID) throws Exception {
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_DELIVERYLOAD");
		DbUtils.bind(stmt, id, dl.getCode(), date(dl.getDeliveryDate()), dl.getDeliveryPoint() != null ? Long.valueOf(dl.getDeliveryPoint().getID()) : null,
				STATUS_OPEN, sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The ID is set on the object only after the insert has run.
		dl.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryLoad dl, long sysUserID) throws Exception {
		DbUtils.bind(stmt, dl.getCode(), date(dl.getDeliveryDate()), dl.getDeliveryPoint() != null ? Long.valueOf(dl.getDeliveryPoint().getID()) : null, sysUserID,
				new Timestamp(System.currentTimeMillis()), dl.getID());
		// Zero updated rows means the ID is unknown; that is raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryLoad dl) throws Exception {
		stmt.setLong(1, dl.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An unknown ID raises NO_DATA_FOUND; only the result set is closed here, because the
			// statement belongs to the caller.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, dl);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, DeliveryLoad dl) throws SQLException {
		dl.setCode(rs.getString(2));
		Date d = rs.getDate(3);
		dl.setDeliveryDate(d == null ? 0 : d.getTime());
		long dp = rs.getLong(4);
		// getLong returns 0 for NULL, so both a NULL and a 0 column give no delivery point.
		dl.setDeliveryPoint(dp > 0 ? new DeliveryPoint(dp) : null);
		dl.setSystemUserID(rs.getLong(5));
		dl.setTimestamp(rs.getTimestamp(6));
	}

	/**
	 * The where text follows the alias directly, so it may be just an order by clause; if handle
	 * returns after an error, the rows read so far are returned.
	 */
	private ArrayList<DeliveryLoad> select(String where, Object... values) throws ServerArchipelException {
		ArrayList<DeliveryLoad> list = new ArrayList<DeliveryLoad>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from DELIVERYLOAD dl " + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryLoad dl = new DeliveryLoad(rs.getLong(1));
				read(rs, dl);
				list.add(dl);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		if (where == null || where.trim().length() == 0) {
			// Without criteria, all loads are returned, earliest delivery date first, ties by ID.
			return select("order by dl.deliverydate, dl.deliveryload_id");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from DELIVERYLOAD dl where " + where + " order by dl.deliverydate, dl.deliveryload_id");
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryLoad dl = new DeliveryLoad(rs.getLong(1));
				read(rs, dl);
				list.add(dl);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/**
	 * Wraps UniqueItemPDHelper.firstLong; noRow is also what comes back after an SQL error that
	 * handle does not rethrow.
	 */
	private long firstLong(String sql, long noRow, Object... values) throws ServerArchipelException {
		try {
			return UniqueItemPDHelper.firstLong(sql, noRow, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return noRow;
		}
	}

	/** True when every line holds as many scans as its quantity (a load without lines is not complete). */
	@Override
	public boolean isDeliveryLoadCompleted(long deliveryLoadID) throws ServerArchipelException {
		long lines = firstLong("select count(*) from DELIVERYLOADDETAIL dld where dld.deliveryload_id = ?", 0, deliveryLoadID);
		long short_ = firstLong("select count(*) from DELIVERYLOADDETAIL dld where dld.deliveryload_id = ? and " + SCANNED + " < nvl(dld.quantity, 0)", 0,
				deliveryLoadID);
		// Requiring lines > 0 keeps an empty load from counting as complete.
		return lines > 0 && short_ == 0;
	}

	/** Complete when every line is filled, being scanned once a garment was scanned, open otherwise. */
	@Override
	public void updateDeliveryLoadStatus(long deliveryLoadID) throws ServerArchipelException {
		// Completeness is tested first, so a full load that has scans becomes complete rather than
		// being scanned; otherwise any scan on any of its lines makes it being scanned.
		int status = STATUS_OPEN;
		if (isDeliveryLoadCompleted(deliveryLoadID)) {
			status = STATUS_COMPLETE;
		} else if (firstLong("select count(*) from DELIVERYLOADDETAILSCAN dlds join DELIVERYLOADDETAIL dld on dld.deliveryloaddetail_id = dlds.deliveryloaddetail_id"
				+ " where dld.deliveryload_id = ?", 0, deliveryLoadID) > 0) {
			status = STATUS_SCANNING;
		}
		try {
			// The status is written even when it is unchanged, which also refreshes systemuser_id
			// and timestamp.
			UniqueItemPDHelper.exec("update DELIVERYLOAD set status = ?, systemuser_id = ?, timestamp = ? where deliveryload_id = ?", status, getSysUserID(),
					new Timestamp(System.currentTimeMillis()), deliveryLoadID);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/** The latest open (not complete) load the item was scanned onto; null when none. */
	@Override
	public DeliveryLoad getDeliveryLoadForCheckPointScan(long uniqueItemID) throws ServerArchipelException {
		// nvl treats a NULL status as open, so such loads are included; the latest delivery date
		// comes first, then the highest ID.
		ArrayList<DeliveryLoad> list = select("where nvl(dl.status, 0) <> ? and exists (select 1 from DELIVERYLOADDETAIL dld join DELIVERYLOADDETAILSCAN dlds"
				+ " on dlds.deliveryloaddetail_id = dld.deliveryloaddetail_id where dld.deliveryload_id = dl.deliveryload_id and dlds.uniqueitem_id = ?)"
				+ " order by dl.deliverydate desc, dl.deliveryload_id desc", STATUS_COMPLETE, uniqueItemID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The first open load from today on with a line for the wearer inventory line; null when none. */
	@Override
	public DeliveryLoad getDeliveryLoadForCheckPointScanWI(long wearerInventoryID) throws ServerArchipelException {
		// Only loads dated today or later count (trunc drops the time of day); the earliest comes
		// first, so the nearest upcoming load wins.
		ArrayList<DeliveryLoad> list = select("where nvl(dl.status, 0) <> ? and dl.deliverydate >= trunc(current_date) and exists (select 1 from DELIVERYLOADDETAIL dld"
				+ " where dld.deliveryload_id = dl.deliveryload_id and dld.wearerinventory_id = ?) order by dl.deliverydate, dl.deliveryload_id",
				STATUS_COMPLETE, wearerInventoryID);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Whether the line of the wearer inventory on its load (see above) already holds its quantity
	 * of scanned garments, the given garment not counted; false without a load.
	 */
	@Override
	public boolean hasEnoughOnDeliveryLoad(long wearerInventoryID, long uniqueItemID) throws ServerArchipelException {
		DeliveryLoad dl = getDeliveryLoadForCheckPointScanWI(wearerInventoryID);
		if (dl == null) {
			return false;
		}
		// Scans of the given garment are left out through nvl(dlds.uniqueitem_id, -1) <> ?. For
		// example, a line with quantity 2 and scans of garments A and B counts 1 when asked for B,
		// giving false, and 2 when asked for C, giving true; a scan with no garment counts as -1
		// and so is counted.
		return firstLong("select count(*) from DELIVERYLOADDETAIL dld where dld.deliveryload_id = ? and dld.wearerinventory_id = ?"
				+ " and (select count(*) from DELIVERYLOADDETAILSCAN dlds where dlds.deliveryloaddetail_id = dld.deliveryloaddetail_id and nvl(dlds.uniqueitem_id, -1) <> ?)"
				+ " >= nvl(dld.quantity, 0)", 0, dl.getID(), wearerInventoryID, uniqueItemID) > 0;
	}
}
