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
 * Order deadlines of a plant (table ORDERDEADLINE): for the weekday of a delivery (DELIVERYDAY_ID
 * 1 = Monday ... 7 = Sunday) the orders must be in on the weekday ORDERDAY_ID before it (of the
 * same week, or of the week before when it is a later weekday) at the time of day of DEADLINE.
 */
@Repository
public class PDOrderDeadLine implements IPDOrderDeadLine {

	/** The deadline of orders for the delivery date, null when the plant has none for its weekday. */
	@Override
	public Timestamp getOrderDeadLine(long plantID, Date deliveryDate) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select ORDERDAY_ID, DEADLINE from ORDERDEADLINE where PLANT_ID = ? "
					+ "and DELIVERYDAY_ID = ?");
			// 1 = Monday ... 7 = Sunday, matching DELIVERYDAY_ID.
			int deliveryDay = ABSUtil.getABSDayOfWeek(deliveryDate);
			DbUtils.bind(stmt, plantID, deliveryDay);
			rs = stmt.executeQuery();
			// No row or no time means there is no deadline.
			if (!rs.next() || rs.getTimestamp(2) == null) {
				return null;
			}
			// Delivery Wednesday (3), order Monday (1): 2 days back. Delivery Monday (1), order
			// Friday (5): -4 becomes 4 - 7 = -3, the Friday before. The same weekday gives the
			// delivery day itself.
			int daysBefore = deliveryDay - rs.getInt(1);
			Calendar time = Calendar.getInstance();
			// Only the time of day of DEADLINE is used; its date part is ignored.
			time.setTime(rs.getTimestamp(2));
			Calendar cal = Calendar.getInstance();
			cal.setTime(deliveryDate);
			cal.add(Calendar.DAY_OF_MONTH, daysBefore < 0 ? -daysBefore - 7 : -daysBefore);
			cal.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
			cal.set(Calendar.SECOND, time.get(Calendar.SECOND));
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
		// Without today, the current clock is used.
		long now = today == null ? System.currentTimeMillis() : today.getTime();
		// Inclusive. The long factor avoids int overflow; for example, 15 grace minutes add 900000
		// ms.
		return now <= deadline.getTime() + graceTimeMinutes * 60000L;
	}
}
