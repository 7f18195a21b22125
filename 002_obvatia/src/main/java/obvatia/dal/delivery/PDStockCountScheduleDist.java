package obvatia.dal.delivery;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.StockCountSchedule;
import obvatia.bl.delivery.StockCountScheduleDist;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the distribution points of the stock count schedules (table
 * STOCKCOUNTSCHEDULEDIST, child of STOCKCOUNTSCHEDULE). The count days of a schedule are in
 * STOCKCOUNTSCHEDULEDAY (DAY_ID 1 = Monday ... 7 = Sunday), each with the weekday of the delivery
 * that follows the count (DELIVERYDAY_ID) and whether the count day is packed (PACKONCOUNTDAY).
 * The schedule's DELIVERYDAYDETERMINATION is 0 for an automatic delivery date (the customer's next
 * delivery date) and 1 for the manual one (the delivery weekday of the count day).
 */
@Repository
public class PDStockCountScheduleDist extends PDPOChild<StockCountScheduleDist> implements IPDStockCountScheduleDist {

	/** Schedule days counting the distribution point (bound: distribution point). */
	private static final String DAYS_OF_POINT = "from STOCKCOUNTSCHEDULEDAY SD join STOCKCOUNTSCHEDULEDIST D on D.STOCKCOUNTSCHEDULE_ID = "
			+ "SD.STOCKCOUNTSCHEDULE_ID join STOCKCOUNTSCHEDULE S on S.STOCKCOUNTSCHEDULE_ID = SD.STOCKCOUNTSCHEDULE_ID where D.DISTRIBUTIONPOINT_ID = ? ";

	public PDStockCountScheduleDist() {
		// The placeholder order here is the bind order of create and store; the update takes the
		// row ID last.
		super("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (?, ?, ?, ?, ?)",
				"update STOCKCOUNTSCHEDULEDIST set STOCKCOUNTSCHEDULE_ID = ?, DISTRIBUTIONPOINT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where "
						+ "STOCKCOUNTSCHEDULEDIST_ID = ?",
				"delete from STOCKCOUNTSCHEDULEDIST where STOCKCOUNTSCHEDULEDIST_ID = ?");
		TABLENAME = "STOCKCOUNTSCHEDULEDIST";
		TABLENAME_ID = "STOCKCOUNTSCHEDULEDIST_ID";
		REMOVE_ALL = "delete from STOCKCOUNTSCHEDULEDIST where STOCKCOUNTSCHEDULE_ID = ?";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		StockCountScheduleDist d = (StockCountScheduleDist) po;
		// This is 0 when the point has no schedule.
		return d.getStockCountSchedule() == null ? 0 : d.getStockCountSchedule().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "Stock count schedule distribution point " + po.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, StockCountScheduleDist d, long sysUserID) throws Exception {
		// The ID is taken before the insert; the same time is both written and set on the object.
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DbUtils.bind(stmt, id, parentID, d.getDistributionPoint() == null ? null : d.getDistributionPoint().getID(), sysUserID, now);
		stmt.executeUpdate();
		d.setID(id);
		d.setSystemUserID(sysUserID);
		d.setTimestamp(now);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, StockCountScheduleDist d, long sysUserID) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DbUtils.bind(stmt, parentID, d.getDistributionPoint() == null ? null : d.getDistributionPoint().getID(), sysUserID, now, d.getID());
		// No updated row means the row is gone; the vendor code NO_DATA_FOUND marks that case for
		// the error handler.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		d.setTimestamp(now);
	}

	// ------------------------------------------------------------------ helpers

	private List<Object[]> rows(String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					// JDBC columns start at 1, row indices at 0.
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The statement and result set are closed whether the query worked or not.
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	private static long asLong(Object o) {
		// Anything that is not a Number, null included, becomes -1, so missing IDs and days read
		// as -1.
		return o instanceof Number ? ((Number) o).longValue() : -1L;
	}

	private long oneLong(String sql, Object... values) throws ServerArchipelException {
		List<Object[]> rows = rows(sql, values);
		// No row gives -1. An aggregate such as min always returns one row, null when nothing
		// matches, which asLong also turns into -1.
		return rows.isEmpty() ? -1L : asLong(rows.get(0)[0]);
	}

	private boolean exists(String sql, Object... values) throws ServerArchipelException {
		return !rows(sql, values).isEmpty();
	}

	private static ArrayList<Day> days(List<Object[]> rows) {
		ArrayList<Day> days = new ArrayList<Day>();
		for (Object[] r : rows) {
			Day day = new Day(asLong(r[0]));
			day.setDayNumber((byte) asLong(r[0]));
			days.add(day);
		}
		return days;
	}

	private static ArrayList<DistributionPoint> points(List<Object[]> rows) {
		ArrayList<DistributionPoint> points = new ArrayList<DistributionPoint>();
		for (Object[] r : rows) {
			DistributionPoint dp = new DistributionPoint(asLong(r[0]));
			dp.setDepartment(new Department(asLong(r[1])));
			points.add(dp);
		}
		return points;
	}

	// ------------------------------------------------------------------ lookups

	@Override
	public ArrayList<StockCountScheduleDist> loadAll(long stockCountScheduleID) throws ServerArchipelException {
		ArrayList<StockCountScheduleDist> al = new ArrayList<StockCountScheduleDist>();
		// The left join keeps a schedule row whose point is missing from DISTRIBUTIONPOINT; its
		// department then reads as -1.
		for (Object[] r : rows("select D.STOCKCOUNTSCHEDULEDIST_ID, D.DISTRIBUTIONPOINT_ID, DP.DEPARTMENT_ID from STOCKCOUNTSCHEDULEDIST D left join "
				+ "DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID where D.STOCKCOUNTSCHEDULE_ID = ? order by D.STOCKCOUNTSCHEDULEDIST_ID",
				stockCountScheduleID)) {
			StockCountScheduleDist d = new StockCountScheduleDist(asLong(r[0]));
			d.setStockCountSchedule(new StockCountSchedule(stockCountScheduleID));
			DistributionPoint dp = new DistributionPoint(asLong(r[1]));
			dp.setDepartment(new Department(asLong(r[2])));
			d.setDistributionPoint(dp);
			d.setDbFlag('U');
			al.add(d);
		}
		return al;
	}

	/** The customer's distribution points on a stock count schedule (of departments with the number when given). */
	@Override
	public ArrayList<DistributionPoint> getAllConsumptionPointsForStockCountSchedule(long custId, long plantId, String dept) throws ServerArchipelException {
		// A null or blank number binds null to the first placeholder, which turns the department
		// filter off. The number is compared as text, so " 12 " matches department 12.
		return points(rows("select distinct D.DISTRIBUTIONPOINT_ID, DP.DEPARTMENT_ID from STOCKCOUNTSCHEDULEDIST D join STOCKCOUNTSCHEDULE S on "
				+ "S.STOCKCOUNTSCHEDULE_ID = D.STOCKCOUNTSCHEDULE_ID join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID join "
				+ "DEPARTMENT DE on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID where S.CUSTOMER_ID = ? and (cast(? as VARCHAR2(50)) is null or cast(DE.DEPARTMENTNUMBER as VARCHAR2(20)) = ?) "
				+ "order by 1", custId, dept == null || dept.trim().isEmpty() ? null : dept.trim(), dept == null ? null : dept.trim()));
	}

	/**
	 * The delivery of the count day of the distribution point (the callers pass customer, count
	 * day and distribution point): {delivery weekday (Long), packed on the count day (Boolean)};
	 * null when the point is not counted that day.
	 */
	@Override
	public ArrayList<Object> getDeliveryDay(long customerID, long countDayID, long distributionPointID) throws ServerArchipelException {
		// Values follow the placeholders: the point for DAYS_OF_POINT, then customer and day. With
		// several schedules the lowest schedule ID decides.
		List<Object[]> found = rows("select SD.DELIVERYDAY_ID, SD.PACKONCOUNTDAY " + DAYS_OF_POINT + "and S.CUSTOMER_ID = ? and SD.DAY_ID = ? "
				+ "order by SD.STOCKCOUNTSCHEDULE_ID", distributionPointID, customerID, countDayID);
		if (found.isEmpty()) {
			return null;
		}
		ArrayList<Object> result = new ArrayList<Object>();
		result.add(Long.valueOf(asLong(found.get(0)[0])));
		result.add(Boolean.valueOf("Y".equals(found.get(0)[1])));
		return result;
	}

	/** True when the distribution point of the customer is packed on the weekday it is counted (countDate: the weekday). */
	@Override
	public boolean isPackOnCountDay(long delPointID, long custID, long countDay) throws ServerArchipelException {
		// getDeliveryDay takes customer, day, point, an order different from this method's.
		ArrayList<Object> day = getDeliveryDay(custID, countDay, delPointID);
		return day != null && ((Boolean) day.get(1)).booleanValue();
	}

	/**
	 * The delivery day determination of the schedule counting the distribution point on the day
	 * (the callers pass customer, day and distribution point); 1 (manual) when it is not counted.
	 */
	@Override
	public int getDeliveryDayDetermination(long customerID, long countDay, long distributionPointID) throws ServerArchipelException {
		// min picks one value when several schedules count the point that day. No schedule gives
		// null, which reads as -1 and so returns 1.
		long found = oneLong("select min(S.DELIVERYDAYDETERMINATION) " + DAYS_OF_POINT + "and S.CUSTOMER_ID = ? and SD.DAY_ID = ?", distributionPointID,
				customerID, countDay);
		return found < 0 ? 1 : (int) found;
	}

	@Override
	public ArrayList<Day> getCountingDaysForDistribuionPoint(long distributionPointId) throws ServerArchipelException {
		return days(rows("select distinct SD.DAY_ID " + DAYS_OF_POINT + "order by 1", distributionPointId));
	}

	@Override
	public boolean isDistribuionPointCounted(long distributionPointID) throws ServerArchipelException {
		return exists("select 1 from STOCKCOUNTSCHEDULEDIST where DISTRIBUTIONPOINT_ID = ?", distributionPointID);
	}

	/**
	 * For the distribution point (the callers pass it) on the day: {counted (Boolean)} and, when it
	 * is counted that day, {counted, packed on that day (Boolean)}.
	 */
	@Override
	public ArrayList isDepartmentPackedOnDay_IsStockCountFound(long distributionPointID, long day, Date date) throws ServerArchipelException {
		ArrayList<Boolean> result = new ArrayList<Boolean>();
		boolean counted = isDistribuionPointCounted(distributionPointID);
		result.add(Boolean.valueOf(counted));
		// When the point is on a schedule but not counted that day, the list holds only the first
		// element, so callers must check its size.
		if (counted && exists("select 1 " + DAYS_OF_POINT + "and SD.DAY_ID = ?", distributionPointID, day)) {
			result.add(Boolean.valueOf(isDistribuionPointPackedOnDay(distributionPointID, day)));
		}
		return result;
	}

	/** True when a count of the distribution point is delivered (packed) on the weekday. */
	@Override
	public boolean isDistribuionPointPackedOnDay(long distributionPointId, long day) throws ServerArchipelException {
		// The point is packed when the weekday is the delivery weekday of any of its count days,
		// or is itself a count day flagged 'Y'; the day is bound twice.
		return exists("select 1 " + DAYS_OF_POINT + "and (SD.DELIVERYDAY_ID = ? or (SD.DAY_ID = ? and SD.PACKONCOUNTDAY = 'Y'))", distributionPointId, day, day);
	}

	@Override
	public ArrayList<Day> getCountingDaysForDepartment(long departmentId) throws ServerArchipelException {
		return days(rows("select distinct SD.DAY_ID from STOCKCOUNTSCHEDULEDAY SD join STOCKCOUNTSCHEDULEDIST D on D.STOCKCOUNTSCHEDULE_ID = "
				+ "SD.STOCKCOUNTSCHEDULE_ID join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID where DP.DEPARTMENT_ID = ? order by 1",
				departmentId));
	}

	@Override
	public boolean isDepartmentPackedOnDay(long departmentId, long day) throws ServerArchipelException {
		// This runs one query per point and stops at the first packed one.
		for (Long dp : ids("select DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT where DEPARTMENT_ID = ?", departmentId)) {
			if (isDistribuionPointPackedOnDay(dp.longValue(), day)) {
				return true;
			}
		}
		return false;
	}

	private ArrayList<Long> ids(String sql, Object... values) throws ServerArchipelException {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Object[] r : rows(sql, values)) {
			ids.add(Long.valueOf(asLong(r[0])));
		}
		return ids;
	}

	@Override
	public ArrayList<DistributionPoint> getConsumptionPointsForSpecificStockCountSchedule(long stockCountScheduleId) throws ServerArchipelException {
		return points(rows("select D.DISTRIBUTIONPOINT_ID, DP.DEPARTMENT_ID from STOCKCOUNTSCHEDULEDIST D join DISTRIBUTIONPOINT DP on "
				+ "DP.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID where D.STOCKCOUNTSCHEDULE_ID = ? order by 1", stockCountScheduleId));
	}

	/**
	 * Manual delivery date of a count of the distribution point on the date: the count date itself
	 * when the count day is packed, otherwise the first following date on the delivery weekday of
	 * the count day; the next day when the point is not counted that weekday.
	 */
	@Override
	public Date getDeliveryDateVarManualDetermination(DistributionPoint distributionPoint, Date countDate) throws ServerArchipelException {
		int countDay = ABSUtil.getABSDayOfWeek(countDate);
		List<Object[]> found = rows("select SD.DELIVERYDAY_ID, SD.PACKONCOUNTDAY " + DAYS_OF_POINT + "and SD.DAY_ID = ? order by SD.STOCKCOUNTSCHEDULE_ID",
				distributionPoint.getID(), countDay);
		if (found.isEmpty()) {
			return ABSUtil.getDatePlusDays(countDate, 1);
		}
		// Only 'Y' means packed; with several schedules the lowest schedule ID decides.
		if ("Y".equals(found.get(0)[1])) {
			return countDate;
		}
		long deliveryDay = asLong(found.get(0)[0]);
		// Starting at 1 puts the delivery after the count. A Thursday (4) count with delivery
		// weekday 1 gives the Monday 4 days on; a delivery weekday equal to the count's gives a
		// week later.
		for (int i = 1; i <= 7; i++) {
			Date date = ABSUtil.getDatePlusDays(countDate, i);
			if (ABSUtil.getABSDayOfWeek(date) == deliveryDay) {
				return date;
			}
		}
		// A delivery weekday outside 1 to 7, including -1 from a null column, matches no date and
		// falls back to the next day.
		return ABSUtil.getDatePlusDays(countDate, 1);
	}

	/**
	 * Automatic delivery date of a count (the callers pass customer, 1, count date, department
	 * and distribution point): the customer's next delivery date of the department after the count
	 * date. Throws NoDataFoundException when the customer has none.
	 */
	@Override
	public Date getDeliveryVarAutomaticalDetermination(long customerID, int fromDays, Date countDate, long departmentID, long distributionPointID)
			throws ServerArchipelException {
		DeliverySchemeProcedures procedures = Main.getBean(DeliverySchemeProcedures.class);
		// A fromDays below 1 is raised to 1, so the search starts at least the day after the
		// count: a Monday count with fromDays 0 searches from Tuesday.
		Date next = procedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(countDate, Math.max(fromDays, 1)), customerID, departmentID, 1, true);
		if (next == null) {
			throw new NoDataFoundException("1403", "No delivery date after " + countDate + " for customer " + customerID);
		}
		return next;
	}
}
