/*
 * Stores and reads delivery load lines. COLUMNS is shared by LOAD and by select, so read can map
 * the same column positions both for one line loaded by ID and for lists. Lists are built from a
 * single query and read row by row, with no separate load per line.
 */
package obvatia.dal.scan;

import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.DeliveryLoad;
import obvatia.bl.scan.DeliveryLoadDetail;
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
 * The lines of delivery loads (table DELIVERYLOADDETAIL): per wearer inventory line the quantity to
 * deliver, and the sort position the wearer collects the garments from (0 = delivered on the load).
 */
@Repository
public class PDDeliveryLoadDetail extends PersistenceDelegate<DeliveryLoadDetail> implements IPDDeliveryLoadDetail {

	/**
	 * The column order is relied on by read: position 1 is the ID, and positions 2 to 7 are read
	 * in this order, so a change here needs the same change in read.
	 */
	private static final String COLUMNS = " dld.deliveryloaddetail_id, dld.sortposition, dld.systemuser_id, dld.timestamp, dld.deliveryload_id, dld.wearerinventory_id,"
			+ " dld.quantity ";

	public PDDeliveryLoadDetail() {
		TABLENAME = "DELIVERYLOADDETAIL";
		TABLENAME_ID = "DELIVERYLOADDETAIL_ID";
		// create binds seven values in the same order as this column list.
		CREATE = "insert into DELIVERYLOADDETAIL (deliveryloaddetail_id, sortposition, systemuser_id, timestamp, deliveryload_id, wearerinventory_id, quantity)"
				+ " values (" + getParams(7) + ")";
		LOAD = "select" + COLUMNS + " from DELIVERYLOADDETAIL dld where dld.deliveryloaddetail_id = ? ";
		// Only the sort position and the audit columns can change after insert; the load, the
		// wearer inventory line and the quantity are fixed when the line is created.
		STORE = "update DELIVERYLOADDETAIL set sortposition = ?, systemuser_id = ?, timestamp = ? where deliveryloaddetail_id = ? ";
		REMOVE = "delete from DELIVERYLOADDETAIL where deliveryloaddetail_id = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryLoadDetail d, long sysUserID) throws Exception {
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_DELIVERYLOADDETAIL");
		// A missing load or wearer inventory is bound as null, so the foreign key column is empty
		// rather than holding an ID.
		DbUtils.bind(stmt, id, d.getSortPosition(), sysUserID, new Timestamp(System.currentTimeMillis()),
				d.getDeliveryLoad() != null ? Long.valueOf(d.getDeliveryLoad().getID()) : null,
				d.getWearerInventory() != null ? Long.valueOf(d.getWearerInventory().getID()) : null, d.getQuantity());
		stmt.executeUpdate();
		d.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryLoadDetail d, long sysUserID) throws Exception {
		DbUtils.bind(stmt, d.getSortPosition(), sysUserID, new Timestamp(System.currentTimeMillis()), d.getID());
		// No updated row means the ID does not exist; it is raised with the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryLoadDetail d) throws Exception {
		stmt.setLong(1, d.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, d);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Starts at column 2 because the caller has already set the ID. JDBC getLong returns 0 for SQL
	 * NULL, so the id > 0 tests turn an empty foreign key into a null reference instead of an
	 * object with ID 0.
	 */
	private static void read(ResultSet rs, DeliveryLoadDetail d) throws SQLException {
		d.setSortPosition(rs.getInt(2));
		d.setSystemUserID(rs.getLong(3));
		d.setTimestamp(rs.getTimestamp(4));
		long id = rs.getLong(5);
		d.setDeliveryLoad(id > 0 ? new DeliveryLoad(id) : null);
		id = rs.getLong(6);
		d.setWearerInventory(id > 0 ? new WearerInventory(id) : null);
		d.setQuantity(rs.getInt(7));
	}

	/**
	 * The where text is appended after the FROM clause, and its placeholders are filled from
	 * values in order.
	 */
	private ArrayList<DeliveryLoadDetail> select(String where, Object... values) throws ServerArchipelException {
		ArrayList<DeliveryLoadDetail> list = new ArrayList<DeliveryLoadDetail>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from DELIVERYLOADDETAIL dld " + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryLoadDetail d = new DeliveryLoadDetail(rs.getLong(1));
				read(rs, d);
				list.add(d);
			}
		} catch (Exception e) {
			// Any failure, including binding, goes to the handler; the result set and statement
			// are closed in finally in either case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The lines of one load: condition "deliveryLoad" (its ID); all lines without it. */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		SelectionCriteria.ConditionObject co = sc == null ? null : sc.getConditionForField("deliveryLoad");
		Long loadID = co == null || co.value == null ? null : Long.valueOf(((Number) co.value).longValue());
		// loadID is bound twice: with null, "? is null" holds and every line is returned in ID
		// order.
		return select("where (? is null or dld.deliveryload_id = ?) order by dld.deliveryloaddetail_id", loadID, loadID);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	@Override
	public DeliveryLoadDetail getDeliveryLoadDetailForWearerInventory(long deliveryLoadID, long wearerInventoryID) throws ServerArchipelException {
		ArrayList<DeliveryLoadDetail> list = select("where dld.deliveryload_id = ? and dld.wearerinventory_id = ? order by dld.deliveryloaddetail_id", deliveryLoadID,
				wearerInventoryID);
		// When several lines match the same load and inventory line, the one with the lowest ID is
		// returned.
		return list.isEmpty() ? null : list.get(0);
	}
}
