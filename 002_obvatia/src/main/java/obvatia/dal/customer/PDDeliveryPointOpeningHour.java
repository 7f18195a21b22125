/*
 * Reads and writes the start and end time a delivery point keeps on each day, in one table keyed
 * by delivery point and day. The constructor gives the parent class the insert, update and delete
 * statements, and create, store and remove fill their placeholders in that column order. The
 * parent key comes from getParentID and the day key from dayID. All reads go through query, which
 * builds each object with both its id and its day taken from DAY_ID. createOrUpdateInfoForWS
 * checks whether the row exists before it hands a one-element list to storeAll.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the opening hours of a delivery point per day (table
 * DELIVERYPOINTOPENINGHOUR, keyed by delivery point and day; the object's id is the day's id).
 */
@Repository
public class PDDeliveryPointOpeningHour extends PDPOChild<DeliveryPointOpeningHour> implements IPDDeliveryPointOpeningHour {

	public PDDeliveryPointOpeningHour() {
		super("insert into DELIVERYPOINTOPENINGHOUR (DELIVERYPOINT_ID, DAY_ID, STARTTIME, ENDTIME, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
				"update DELIVERYPOINTOPENINGHOUR set STARTTIME = ?, ENDTIME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYPOINT_ID = ? and DAY_ID = ?",
				"delete from DELIVERYPOINTOPENINGHOUR where DELIVERYPOINT_ID = ? and DAY_ID = ?");
		// REMOVE_ALL keys only on the delivery point, so it covers every day row of one point.
		TABLENAME = "DELIVERYPOINTOPENINGHOUR";
		REMOVE_ALL = "delete from DELIVERYPOINTOPENINGHOUR where DELIVERYPOINT_ID = ?";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		DeliveryPointOpeningHour oh = (DeliveryPointOpeningHour) po;
		// A missing delivery point yields parent id 0, which no row is expected to carry, so binds
		// and messages then use 0.
		return oh.getDeliveryPoint() != null ? oh.getDeliveryPoint().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "Opening hours of delivery point " + getParentID(po) + " on day " + dayID((DeliveryPointOpeningHour) po);
	}

	private static long dayID(DeliveryPointOpeningHour oh) {
		// Objects built by query carry the day id as their own id as well, so either source gives
		// the same key; the fallback covers objects created with only an id.
		return oh.getDay() != null ? oh.getDay().getID() : oh.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, DeliveryPointOpeningHour oh, long sysUserID) throws Exception {
		// Bind order must match the insert column list: point, day, times, user, then the current
		// time as TIMESTAMP.
		DbUtils.bind(stmt, parentID, dayID(oh), oh.getStartTime(), oh.getEndTime(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The key returned is the day id, not a generated one, matching the id query gives loaded
		// rows.
		return dayID(oh);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, DeliveryPointOpeningHour oh, long sysUserID) throws Exception {
		// The SET values come first and the two WHERE keys last, because the update statement
		// lists them in that order.
		DbUtils.bind(stmt, oh.getStartTime(), oh.getEndTime(), sysUserID, new Timestamp(System.currentTimeMillis()), parentID, dayID(oh));
		if (stmt.executeUpdate() == 0) {
			// A zero row count means no row exists for this point and day; it is reported as an
			// SQLException with NO_DATA_FOUND as vendor code.
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, DeliveryPointOpeningHour oh) throws SQLException {
		DbUtils.bind(stmt, parentID, dayID(oh));
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private ArrayList<DeliveryPointOpeningHour> query(String where, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryPointOpeningHour> al = new ArrayList<DeliveryPointOpeningHour>();
		try {
			stmt = Transaction.getConnection().prepareStatement("select DELIVERYPOINT_ID, DAY_ID, STARTTIME, ENDTIME, SYSTEMUSER_ID, TIMESTAMP "
					+ "from DELIVERYPOINTOPENINGHOUR " + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 2 (DAY_ID) serves as both the object id and the Day, so dayID gives the
				// same value whichever one it reads.
				DeliveryPointOpeningHour oh = new DeliveryPointOpeningHour(rs.getLong(2));
				oh.setDeliveryPoint(new DeliveryPoint(rs.getLong(1)));
				oh.setDay(new Day(rs.getLong(2)));
				oh.setStartTime(rs.getTime(3));
				oh.setEndTime(rs.getTime(4));
				oh.setSystemUserID(rs.getLong(5));
				oh.setTimestamp(rs.getTimestamp(6));
				// Rows read from the table are flagged 'U', the same flag load sets on the object
				// it fills.
				oh.setDbFlag('U');
				al.add(oh);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** The opening hours of the delivery point, by day. */
	@Override
	public ArrayList<DeliveryPointOpeningHour> loadAll(long deliveryPointID) throws ServerArchipelException {
		return query("where DELIVERYPOINT_ID = ? order by DAY_ID", deliveryPointID);
	}

	@Override
	public void load(DeliveryPointOpeningHour oh) throws ServerArchipelException {
		load(oh, true);
	}

	@Override
	public void load(DeliveryPointOpeningHour oh, boolean logNoDataFound) throws ServerArchipelException {
		ArrayList<DeliveryPointOpeningHour> al = query("where DELIVERYPOINT_ID = ? and DAY_ID = ?", getParentID(oh), dayID(oh));
		// When no row matches and handle returns, oh keeps its current values and flag;
		// logNoDataFound only decides whether handle logs the missing row.
		if (al.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND), logNoDataFound);
			return;
		}
		oh.setStartTime(al.get(0).getStartTime());
		oh.setEndTime(al.get(0).getEndTime());
		oh.setSystemUserID(al.get(0).getSystemUserID());
		oh.setTimestamp(al.get(0).getTimestamp());
		oh.setDbFlag('U');
	}

	/**
	 * Sets the opening and closing time of the delivery point on the day the object names, creating
	 * the row when the point has none for that day (the route stop time web function).
	 */
	@Override
	public void createOrUpdateInfoForWS(DeliveryPointOpeningHour oh, Time openingHours, Time closingHours) throws ServerArchipelException {
		oh.setStartTime(openingHours);
		oh.setEndTime(closingHours);
		ArrayList<DeliveryPointOpeningHour> list = new ArrayList<DeliveryPointOpeningHour>();
		list.add(oh);
		// Flag 'I' when no row exists for the point and day, 'U' otherwise, so that storeAll gets
		// one object whose flag reflects the table at this moment.
		oh.setDbFlag(query("where DELIVERYPOINT_ID = ? and DAY_ID = ?", getParentID(oh), dayID(oh)).isEmpty() ? 'I' : 'U');
		storeAll(getParentID(oh), list);
	}
}
