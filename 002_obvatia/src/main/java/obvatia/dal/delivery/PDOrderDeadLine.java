package obvatia.dal.delivery;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

import org.springframework.stereotype.Repository;

/**
 * Order deadlines of a plant (table ORDERDEADLINE): for the weekday of a delivery (DAY_ID 1 =
 * Monday ... 7 = Sunday) the orders must be in DAYSBEFORE days earlier at DEADLINEHOUR:DEADLINEMINUTE.
 */
@Repository
public class PDOrderDeadLine implements IPDOrderDeadLine {

	/** The deadline of orders for the delivery date, null when the plant has none for its weekday. */
	@Override
	public Timestamp getOrderDeadLine(long plantID, Date deliveryDate) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select DAYSBEFORE, DEADLINEHOUR, DEADLINEMINUTE from ORDERDEADLINE where PLANT_ID = ? "
					+ "and DAY_ID = ?");
			DbUtils.bind(stmt, plantID, ABSUtil.getABSDayOfWeek(deliveryDate));
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(deliveryDate);
			cal.add(Calendar.DAY_OF_MONTH, -rs.getInt(1));
			cal.set(Calendar.HOUR_OF_DAY, rs.getInt(2));
			cal.set(Calendar.MINUTE, rs.getInt(3));
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return new Timestamp(cal.getTimeInMillis());
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** True when an order made at the time (today) is still in time, with the grace minutes, for the delivery date. */
	@Override
	public boolean checkDeadLine(Date deliveryDate, Date today, long plantID, int graceTimeMinutes) throws ServerArchipelException {
		Timestamp deadline = getOrderDeadLine(plantID, deliveryDate);
		if (deadline == null) {
			return true;
		}
		long now = today == null ? System.currentTimeMillis() : today.getTime();
		return now <= deadline.getTime() + graceTimeMinutes * 60000L;
	}
}
