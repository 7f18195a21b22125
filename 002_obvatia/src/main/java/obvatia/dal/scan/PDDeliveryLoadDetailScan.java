/*
 * Reads and writes DELIVERYLOADDETAILSCAN rows for DeliveryLoadDetailScan objects. The constructor
 * builds the insert, load, update and delete statements from COLUMNS. create, store and loadInfo
 * only bind values into statements they are handed. read maps a row back in COLUMNS order, for
 * both loadInfo and getCollection. A scan time of 0 on the object means unset: time() writes the
 * current time for it, and read turns a null column back into 0.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.DeliveryLoadDetail;
import obvatia.bl.scan.DeliveryLoadDetailScan;
import obvatia.bl.scan.UniqueItemNonPool;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The garments scanned onto a line of a delivery load (table DELIVERYLOADDETAILSCAN), with the scan
 * type (1 = temporary assignment of a pool garment) and the scan time.
 */
@Repository
public class PDDeliveryLoadDetailScan extends PersistenceDelegate<DeliveryLoadDetailScan> implements IPDDeliveryLoadDetailScan {

	/**
	 * This column order fixes the bind order in create and the read positions in read. The insert
	 * drops the dlds. alias, so a new column must be added here, in both methods and in the
	 * getParams count.
	 */
	private static final String COLUMNS = " dlds.deliveryloaddetailscan_id, dlds.deliveryloaddetail_id, dlds.uniqueitem_id, dlds.scantype, dlds.scantimestamp,"
			+ " dlds.systemuser_id, dlds.timestamp ";

	public PDDeliveryLoadDetailScan() {
		TABLENAME = "DELIVERYLOADDETAILSCAN";
		TABLENAME_ID = "DELIVERYLOADDETAILSCAN_ID";
		CREATE = "insert into DELIVERYLOADDETAILSCAN (" + COLUMNS.replace("dlds.", "") + ") values (" + getParams(7) + ")";
		LOAD = "select" + COLUMNS + " from DELIVERYLOADDETAILSCAN dlds where dlds.deliveryloaddetailscan_id = ? ";
		// The update rewrites only scan type, scan time, user and timestamp; the load line and
		// garment of a scan are written once, by create.
		STORE = "update DELIVERYLOADDETAILSCAN set scantype = ?, scantimestamp = ?, systemuser_id = ?, timestamp = ? where deliveryloaddetailscan_id = ? ";
		REMOVE = "delete from DELIVERYLOADDETAILSCAN where deliveryloaddetailscan_id = ? ";
	}

	/**
	 * Example: millis 0 becomes the current time; any other value is kept as it is.
	 */
	private static Timestamp time(long millis) {
		return new Timestamp(millis == 0 ? System.currentTimeMillis() : millis);
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryLoadDetailScan s, long sysUserID) throws Exception {
		// The ID comes from the sequence before the insert and is put on the object only after
		// executeUpdate returns, so a failed insert leaves the object without it.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_DELIVERYLOADDETAILSCAN");
		// A missing load line or garment is bound as null instead of calling getID on null.
		DbUtils.bind(stmt, id, s.getDeliveryLoadDetail() != null ? Long.valueOf(s.getDeliveryLoadDetail().getID()) : null,
				s.getUniqueItem() != null ? Long.valueOf(s.getUniqueItem().getID()) : null, s.getScanType(), time(s.getScanTimestamp()), sysUserID,
				new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		s.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryLoadDetailScan s, long sysUserID) throws Exception {
		DbUtils.bind(stmt, s.getScanType(), time(s.getScanTimestamp()), sysUserID, new Timestamp(System.currentTimeMillis()), s.getID());
		// No updated row means the ID does not exist; it is reported with the same NO_DATA_FOUND
		// code that loadInfo uses.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryLoadDetailScan s) throws Exception {
		stmt.setLong(1, s.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, s);
		} finally {
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, DeliveryLoadDetailScan s) throws SQLException {
		// Column 1, the ID, is skipped because callers have already set it. JDBC getLong returns 0
		// for SQL NULL, so a null foreign key becomes a null reference.
		long id = rs.getLong(2);
		s.setDeliveryLoadDetail(id > 0 ? new DeliveryLoadDetail(id) : null);
		id = rs.getLong(3);
		// The garment is rebuilt from its ID alone as a UniqueItemNonPool.
		s.setUniqueItem(id > 0 ? new UniqueItemNonPool(id) : null);
		s.setScanType(rs.getInt(4));
		Timestamp t = rs.getTimestamp(5);
		// A null scan time becomes 0, which time() turns into the current time on the next store.
		s.setScanTimestamp(t == null ? 0 : t.getTime());
		s.setSystemUserID(rs.getLong(6));
		s.setTimestamp(rs.getTimestamp(7));
	}

	/** The scans of one load line: condition "deliveryLoadDetail" (its ID); all scans without it. */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		SelectionCriteria.ConditionObject co = sc == null ? null : sc.getConditionForField("deliveryLoadDetail");
		// The condition value must be a Number; any other type fails this cast inside the try and
		// goes to the exception handler.
		Long detailID = co == null || co.value == null ? null : Long.valueOf(((Number) co.value).longValue());
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The detail ID is bound twice: when it is null, "? is null" matches every row;
			// otherwise only scans of that line match. Sorting by ID after scan time gives scans
			// with equal times a fixed order.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from DELIVERYLOADDETAILSCAN dlds where (? is null or dlds.deliveryloaddetail_id = ?)"
					+ " order by dlds.scantimestamp, dlds.deliveryloaddetailscan_id");
			DbUtils.bind(stmt, detailID, detailID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryLoadDetailScan s = new DeliveryLoadDetailScan(rs.getLong(1));
				read(rs, s);
				list.add(s);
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
}
