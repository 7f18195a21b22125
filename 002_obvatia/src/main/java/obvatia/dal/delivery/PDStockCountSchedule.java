package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.StockCountOrder;
import obvatia.bl.delivery.StockCountSchedule;
import obvatia.bl.delivery.StockCountScheduleWeb;
import obvatia.dto.la.LAReplenishmentScheduleDTO;
import obvatia.dto.la.LAReplenishmentScheduleDeptDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the stock count (replenishment) schedules of the customers (table
 * STOCKCOUNTSCHEDULE): the distribution points (STOCKCOUNTSCHEDULEDIST) counted on the count days
 * of the schedule (STOCKCOUNTSCHEDULEDAY, DAY_ID 1 = Monday ... 7 = Sunday). The count of a
 * distribution point on a date is its internet order of that date (INTERNETORDER, status 0 not
 * counted yet ... 3 processed); MOBILEDEVICE is the device a pending count request went to.
 */
@Repository
public class PDStockCountSchedule extends AbsDeliveryPD<StockCountSchedule> implements IPDStockCountSchedule {

	/** Distribution points with their customer and department, for the stock count orders. */
	private static final String ORDER_COLUMNS = "select IO.INTERNETORDER_ID, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, D.DEPARTMENTNUMBER, D.DESCRIPTION, "
			+ "DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, IO.MOBILEDEVICE, coalesce(IO.STATUS, -1), IO.TIMESTAMP ";

	/**
	 * From clause shared by the order queries: each distribution point (DP) with its department
	 * (D) and customer (C). ORDER_COLUMNS, COUNTED_ON and OF_PLANT refer to these aliases.
	 */
	private static final String POINTS = "from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on "
			+ "C.CUSTOMER_ID = D.CUSTOMER_ID ";

	/** The point is counted on the weekday (bound) by a schedule of its customer. */
	private static final String COUNTED_ON = " exists (select 1 from STOCKCOUNTSCHEDULEDIST SD join STOCKCOUNTSCHEDULEDAY SY on SY.STOCKCOUNTSCHEDULE_ID = "
			+ "SD.STOCKCOUNTSCHEDULE_ID where SD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and SY.DAY_ID = ?) ";

	/**
	 * The column order here is the order of values() and of the row indices 1 to 6 read in fill().
	 * A column that is added or moved must change all three together.
	 */
	public PDStockCountSchedule() {
		super("STOCKCOUNTSCHEDULE", "CODE", "DESCRIPTION", "CUSTOMER_ID", "DELIVERYDAYDETERMINATION", "REPLENISHMENTTYPE", "PACKINGDEADLINE");
	}

	@Override
	protected StockCountSchedule newObject() {
		return new StockCountSchedule();
	}

	@Override
	protected Object[] values(StockCountSchedule s) {
		// The packing deadline is held as a Time and written as a Timestamp with the same
		// milliseconds. No deadline stays null.
		return new Object[] { s.getCode(), s.getDescription(), ref(s.getCustomer()), Integer.valueOf(s.getDeliveryDayDetermination()),
				Integer.valueOf(s.getReplenishmentType()), s.getPackingDeadLine() == null ? null : new Timestamp(s.getPackingDeadLine().getTime()) };
	}

	@Override
	protected void fill(Object[] row, StockCountSchedule s) {
		s.setCode(asString(row[1]));
		s.setDescription(asString(row[2]));
		// A null CUSTOMER_ID gives no customer, not a Customer built from a missing ID.
		s.setCustomer(row[3] == null ? null : new Customer(asLong(row[3])));
		s.setDeliveryDayDetermination(asInt(row[4]));
		s.setReplenishmentType(asInt(row[5]));
		Timestamp deadline = asTimestamp(row[6]);
		// This reverses the conversion in values(): the stored Timestamp becomes a Time with the
		// same milliseconds.
		s.setPackingDeadLine(deadline == null ? null : new Time(deadline.getTime()));
	}

	/**
	 * Day IDs run from 1 (Monday) to 7 (Sunday), so casting the ID to a byte keeps its value as
	 * the day number.
	 */
	private static ArrayList<Day> days(List<Long> ids) {
		ArrayList<Day> days = new ArrayList<Day>();
		for (Long id : ids) {
			Day day = new Day(id.longValue());
			day.setDayNumber((byte) id.longValue());
			days.add(day);
		}
		return days;
	}

	private ArrayList<StockCountOrder> orders(String sql, Object... values) throws ServerArchipelException {
		ArrayList<StockCountOrder> orders = new ArrayList<StockCountOrder>();
		for (Object[] r : rows(sql, values)) {
			// In getExpectedStockCountOrders, a point without an order of the date comes from the
			// left join with a null order ID. The order ID here is never negative, and the
			// InternetOrder is only set when the column is not null.
			StockCountOrder o = new StockCountOrder(Math.max(asLong(r[0]), 0L));
			if (r[0] != null) {
				o.setInternetOrder(new InternetOrder(asLong(r[0])));
			}
			o.setCustomerID(asLong(r[1]));
			o.setCustomerNumber(asLong(r[2]));
			o.setCustomerName(asString(r[3]));
			o.setDepartmentNumber(asLong(r[4]));
			o.setDepartmentDescription(asString(r[5]));
			o.setDpointID(asLong(r[6]));
			o.setDpointNumber(asLong(r[7]));
			o.setDpointDescription(asString(r[8]));
			o.setMobileDeviceInfo(asString(r[9]));
			// ORDER_COLUMNS turns a missing status into -1. So -1 means the point has no order of
			// the date, which sets it apart from the 0 to 3 of a real order.
			o.setStatus(asInt(r[10]));
			// The time and the timestamp of the order both come from the same IO.TIMESTAMP column.
			o.setTime(asTimestamp(r[11]));
			o.setTimestamp(asTimestamp(r[11]));
			orders.add(o);
		}
		return orders;
	}

	// ------------------------------------------------------------------ schedules

	/**
	 * The departments (with number, description, legacy code and occupancy) of the scheduled
	 * distribution points that the condition on the schedule S and its point SD selects, each with
	 * those points.
	 */
	private ArrayList<Department> scheduledDepartments(String condition, Object... values) throws ServerArchipelException {
		ArrayList<Department> result = new ArrayList<Department>();
		Department department = null;
		// The grouping below depends on this order by, because all rows of one department must
		// come together. DEPARTMENT_ID follows DEPARTMENTNUMBER to keep apart two departments with
		// the same number. The condition is spliced into the exists clause and may refer to S and
		// SD; its values bind in the order of its placeholders.
		for (Object[] r : rows("select D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, D.LEGACYDEPARTMENTCODE, D.OCCUPANCY, DP.DISTRIBUTIONPOINT_ID, "
				+ "DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, DP.LEGACYDISTRIBUTIONPOINTNUMBER from DEPARTMENT D join DISTRIBUTIONPOINT DP on "
				+ "DP.DEPARTMENT_ID = D.DEPARTMENT_ID where exists (select 1 from STOCKCOUNTSCHEDULEDIST SD join STOCKCOUNTSCHEDULE S on "
				+ "S.STOCKCOUNTSCHEDULE_ID = SD.STOCKCOUNTSCHEDULE_ID where SD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and " + condition + ") "
				+ "order by D.DEPARTMENTNUMBER, D.DEPARTMENT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DISTRIBUTIONPOINT_ID", values)) {
			// A new department starts whenever the ID differs from the previous row. A department
			// whose rows were not adjacent would be listed twice.
			if (department == null || department.getID() != asLong(r[0])) {
				department = new Department(asLong(r[0]));
				department.setNumber(asLong(r[1]));
				department.setDescription(asString(r[2]));
				department.setLegacyDepartmentCode(asString(r[3]));
				// Occupancy is narrowed to a short.
				department.setOccupancy((short) asInt(r[4]));
				department.setDistributionPoints(new ArrayList<DistributionPoint>());
				result.add(department);
			}
			DistributionPoint dp = new DistributionPoint(asLong(r[5]));
			dp.setDistributionPointNumber(asLong(r[6]));
			dp.setDescription(asString(r[7]));
			dp.setLegacyDistributionPointNumber(asString(r[8]));
			dp.setDepartment(department);
			department.getDistributionPoints().add(dp);
		}
		return result;
	}

	/** The customer's departments counted in a stock count schedule, with their scheduled distribution points. */
	@Override
	public ArrayList<Department> getAllDeptForCustomer(long custId) throws ServerArchipelException {
		return scheduledDepartments("S.CUSTOMER_ID = ?", custId);
	}

	/**
	 * The customer's departments with their distribution points counted on the day (ID; the
	 * exports to the counting devices pass it last) by the schedules with a code from the first
	 * to the second (empty: open).
	 */
	@Override
	public ArrayList getAllDeptScheduledForCustomer(long custId, String minScheduleCode, String maxScheduleCode, long dayID) throws ServerArchipelException {
		String min = minScheduleCode == null ? "" : minScheduleCode.trim();
		String max = maxScheduleCode == null ? "" : maxScheduleCode.trim();
		// Each code bound is bound twice, once for the null test and once for the comparison. The
		// values therefore follow the placeholders: customer, min, min, max, max, day. A null
		// bound is replaced by the empty string before binding.
		return scheduledDepartments("S.CUSTOMER_ID = ? and (cast(? as varchar) is null or S.CODE >= ?) and (cast(? as varchar) is null or S.CODE <= ?) "
				+ "and exists (select 1 from STOCKCOUNTSCHEDULEDAY SY where SY.STOCKCOUNTSCHEDULE_ID = S.STOCKCOUNTSCHEDULE_ID and SY.DAY_ID = ?)",
				custId, min, min, max, max, dayID);
	}

	@Override
	public ArrayList getScheduledDays(long custId, long plantId) throws ServerArchipelException {
		return getAllCountDaysForCustomer(custId);
	}

	/** True when another schedule of the customer than the given one counts the distribution point on the day. */
	@Override
	public boolean isDistribuionPointAlreadyScheduled(long custId, long stockCountScheduleID, long distributionPointID, long day)
			throws ServerArchipelException {
		// The given schedule is left out, so a schedule being edited never clashes with its own
		// rows. With an ID that no schedule has, every schedule of the customer is checked.
		return exists("select 1 from STOCKCOUNTSCHEDULE S join STOCKCOUNTSCHEDULEDIST SD on SD.STOCKCOUNTSCHEDULE_ID = S.STOCKCOUNTSCHEDULE_ID join "
				+ "STOCKCOUNTSCHEDULEDAY SY on SY.STOCKCOUNTSCHEDULE_ID = S.STOCKCOUNTSCHEDULE_ID where S.CUSTOMER_ID = ? and S.STOCKCOUNTSCHEDULE_ID <> ? "
				+ "and SD.DISTRIBUTIONPOINT_ID = ? and SY.DAY_ID = ?", custId, stockCountScheduleID, distributionPointID, day);
	}

	@Override
	public ArrayList getAllSchedulesForCustomerForDay(long custId, long day) throws ServerArchipelException {
		// -1 switches off the replenishment type filter.
		return getAllSchedulesForCustomerForDay(custId, day, -1);
	}

	/** Schedules of the customer counting on the day (of the replenishment type when not negative). */
	@Override
	public ArrayList getAllSchedulesForCustomerForDay(long customerId, long day, int replenishmentType) throws ServerArchipelException {
		// The type is bound twice: once for the "< 0" switch and once for the comparison.
		return list("where T.CUSTOMER_ID = ? and (? < 0 or T.REPLENISHMENTTYPE = ?) and exists (select 1 from STOCKCOUNTSCHEDULEDAY SY where "
				+ "SY.STOCKCOUNTSCHEDULE_ID = T.STOCKCOUNTSCHEDULE_ID and SY.DAY_ID = ?) order by T.CODE", customerId, replenishmentType, replenishmentType, day);
	}

	@Override
	public ArrayList<Day> getAllCountDaysForCustomer(long customerId) throws ServerArchipelException {
		// Distinct with order by 1 gives each count day once, Monday first.
		return days(ids("select distinct SY.DAY_ID from STOCKCOUNTSCHEDULEDAY SY join STOCKCOUNTSCHEDULE S on S.STOCKCOUNTSCHEDULE_ID = "
				+ "SY.STOCKCOUNTSCHEDULE_ID where S.CUSTOMER_ID = ? order by 1", customerId));
	}

	@Override
	public void actionsAfterCreatePO(StockCountSchedule stockCountSchedule) throws ServerArchipelException {
		super.actionsAfterCreatePO(stockCountSchedule);
	}

	/**
	 * After a change of the schedule its generated orders not counted yet (status 0) from today on
	 * are removed, so they are generated again with the new settings.
	 */
	@Override
	public void actionsAfterStorePO(StockCountSchedule stockCountSchedule) throws ServerArchipelException {
		// Only status 0 orders are taken; orders already counted or further along stay. The IDs
		// are read first. Then each order is removed with its lines, the lines before the order,
		// so no line is left pointing at a removed order.
		for (Long id : ids("select IO.INTERNETORDER_ID from INTERNETORDER IO join STOCKCOUNTSCHEDULEDIST SD on SD.DISTRIBUTIONPOINT_ID = IO.DISTRIBUTIONPOINT_ID "
				+ "where SD.STOCKCOUNTSCHEDULE_ID = ? and IO.STATUS = 0 and IO.ORDERDATE >= ?", stockCountSchedule.getID(), ABSUtil.getTruncSysdate())) {
			update("delete from INTERNETORDERLINE where INTERNETORDER_ID = ?", id);
			update("delete from INTERNETORDER where INTERNETORDER_ID = ?", id);
		}
	}

	// ------------------------------------------------------------------ stock count orders

	/** The distribution points counted on the weekday of the date, with their order of the date when there is one. */
	@Override
	public ArrayList<StockCountOrder> getExpectedStockCountOrders(Date currentDate) throws ServerArchipelException {
		// The left join keeps counted points that have no order yet. Values bind in text order:
		// the date for the join, then the weekday of the date for COUNTED_ON.
		return orders(ORDER_COLUMNS + POINTS + "left join INTERNETORDER IO on IO.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and IO.ORDERDATE = ? where"
				+ COUNTED_ON + "order by C.CUSTOMERNUMBER, D.DEPARTMENTNUMBER, DP.DISTRIBUTIONPOINTNUMBER", currentDate, ABSUtil.getABSDayOfWeek(currentDate));
	}

	/** The order (the callers pass its ID) with its customer, department and point. */
	@Override
	public StockCountOrder getStockCountOrderDetails(long internetOrderId, Date currentDate) throws ServerArchipelException {
		// The date plays no part in finding the order. It only picks the weekday whose
		// pack-on-count-day flag is checked below.
		ArrayList<StockCountOrder> found = orders(ORDER_COLUMNS + POINTS + "join INTERNETORDER IO on IO.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
				+ "where IO.INTERNETORDER_ID = ?", internetOrderId);
		if (found.isEmpty()) {
			return null;
		}
		StockCountOrder order = found.get(0);
		// A null date binds -1, which matches no DAY_ID from 1 to 7, so the flag is then false.
		order.setPackOnCountDay(exists("select 1 from STOCKCOUNTSCHEDULEDIST SD join STOCKCOUNTSCHEDULEDAY SY on SY.STOCKCOUNTSCHEDULE_ID = "
				+ "SD.STOCKCOUNTSCHEDULE_ID where SD.DISTRIBUTIONPOINT_ID = ? and SY.DAY_ID = ? and SY.PACKONCOUNTDAY = 'Y'", order.getDpointID(),
				currentDate == null ? -1 : ABSUtil.getABSDayOfWeek(currentDate)));
		return order;
	}

	/** Orders of the date of points not counted that weekday; with the flag only counted or confirmed ones (received). */
	@Override
	public ArrayList<StockCountOrder> getReceivedAndNotExpectedStockCountOrders(Date currentDate, boolean onlyReceived) throws ServerArchipelException {
		// onlyReceived is bound as 1 or 0. With 0 the status filter is off, and orders not counted
		// yet are listed too.
		return orders(ORDER_COLUMNS + POINTS + "join INTERNETORDER IO on IO.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID where IO.ORDERDATE = ? and not"
				+ COUNTED_ON + "and (? = 0 or IO.STATUS > 0) order by C.CUSTOMERNUMBER, D.DEPARTMENTNUMBER", currentDate, ABSUtil.getABSDayOfWeek(currentDate),
				onlyReceived ? 1 : 0);
	}

	/** Counted orders of the date of points that are counted on other weekdays only. */
	@Override
	public ArrayList<StockCountOrder> getReceivedWrongDay(Date currentDate) throws ServerArchipelException {
		// The last exists keeps only points that are in some schedule. This separates a count on
		// the wrong day from a count of a point that is never scheduled.
		return orders(ORDER_COLUMNS + POINTS + "join INTERNETORDER IO on IO.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID where IO.ORDERDATE = ? and "
				+ "IO.STATUS > 0 and not" + COUNTED_ON + "and exists (select 1 from STOCKCOUNTSCHEDULEDIST SD where SD.DISTRIBUTIONPOINT_ID = "
				+ "DP.DISTRIBUTIONPOINT_ID) order by C.CUSTOMERNUMBER, D.DEPARTMENTNUMBER", currentDate, ABSUtil.getABSDayOfWeek(currentDate));
	}

	/** Orders of the date sent to a mobile device (pending count requests). */
	@Override
	public ArrayList<StockCountOrder> getPDAPERLStockCountOrders(Date currentDate) throws ServerArchipelException {
		return orders(ORDER_COLUMNS + POINTS + "join INTERNETORDER IO on IO.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID where IO.ORDERDATE = ? and "
				+ "IO.MOBILEDEVICE is not null order by C.CUSTOMERNUMBER, D.DEPARTMENTNUMBER", currentDate);
	}

	/** Orders of the date with soil count lines (line type 3). */
	@Override
	public ArrayList<StockCountOrder> getSoiledCounts(Date currentDate) throws ServerArchipelException {
		return orders(ORDER_COLUMNS + POINTS + "join INTERNETORDER IO on IO.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID where IO.ORDERDATE = ? and "
				+ "exists (select 1 from INTERNETORDERLINE L where L.INTERNETORDER_ID = IO.INTERNETORDER_ID and L.LINETYPE = 3) order by C.CUSTOMERNUMBER",
				currentDate);
	}

	/**
	 * The scheduled points of the customer with the next count date of each, as the stock counting
	 * manager asks for a web user (third; its language second is not used): the points of the
	 * user's departments of the customer, all when the user has none.
	 */
	@Override
	public ArrayList<StockCountScheduleWeb> getAllSchedulesForCustomer(long customerId, long languageId, long webUserID)
			throws ServerArchipelException {
		ArrayList<StockCountScheduleWeb> result = new ArrayList<StockCountScheduleWeb>();
		// This subquery refers to S of the outer query and is used twice, so webUserID is bound
		// twice after the customer.
		String userDepartments = "select WD.DEPARTMENT_ID from WEBUSERCUSTOMER WC join WEBUSERDEPARTMENT WD on WD.WEBUSERCUSTOMER_ID = WC.WEBUSERCUSTOMER_ID "
				+ "where WC.WEBUSER_ID = ? and WC.CUSTOMER_ID = S.CUSTOMER_ID";
		for (Object[] r : rows("select SD.STOCKCOUNTSCHEDULE_ID, SD.DISTRIBUTIONPOINT_ID, DP.DEPARTMENT_ID from STOCKCOUNTSCHEDULEDIST SD join "
				+ "STOCKCOUNTSCHEDULE S on S.STOCKCOUNTSCHEDULE_ID = SD.STOCKCOUNTSCHEDULE_ID join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = "
				+ "SD.DISTRIBUTIONPOINT_ID where S.CUSTOMER_ID = ? and (not exists (" + userDepartments + ") or DP.DEPARTMENT_ID in (" + userDepartments
				+ ")) order by 1, 2", customerId, webUserID, webUserID)) {
			StockCountScheduleWeb web = new StockCountScheduleWeb();
			StockCountSchedule schedule = new StockCountSchedule(asLong(r[0]));
			loadInfo(schedule);
			web.setStockCountSchedule(schedule);
			DistributionPoint dp = new DistributionPoint(asLong(r[1]));
			dp.setDepartment(new Department(asLong(r[2])));
			web.setDistributionPoint(dp);
			// The next count date is sought from today, once for each row.
			web.setCountDate(nextCountDate(schedule.getID(), ABSUtil.getTruncSysdate()));
			result.add(web);
		}
		return result;
	}

	@Override
	public ArrayList<StockCountSchedule> getAllStockCountSchedulePerCustomerForWeb(long theCustomerId) throws ServerArchipelException {
		return list("where T.CUSTOMER_ID = ? order by T.CODE", theCustomerId);
	}

	@Override
	public boolean existsStockCountScheduleForCustomer(long theCustomerId) throws ServerArchipelException {
		return exists("select 1 from STOCKCOUNTSCHEDULE where CUSTOMER_ID = ?", theCustomerId);
	}

	/** First date from the date on (within a week) on a count day of the schedule, null when it has no count day. */
	private Date nextCountDate(long scheduleID, Date from) throws ServerArchipelException {
		List<Long> days = ids("select DAY_ID from STOCKCOUNTSCHEDULEDAY where STOCKCOUNTSCHEDULE_ID = ?", scheduleID);
		// Seven days from the start date cover every weekday once, so a schedule with any count
		// day always finds one. Example: from a Wednesday with count day 1 only, i = 5 gives the
		// next Monday; with count day 3, the start date itself is returned.
		for (int i = 0; i < 7; i++) {
			Date date = ABSUtil.getDatePlusDays(from, i);
			if (days.contains(Long.valueOf(ABSUtil.getABSDayOfWeek(date)))) {
				return date;
			}
		}
		return null;
	}

	/** The customer's next count date from today on (schedules of the replenishment type when not negative), null when none. */
	@Override
	public Date getNextCountDateForCustomer(long customerID, int replenishmentType) throws ServerArchipelException {
		List<Long> days = ids("select SY.DAY_ID from STOCKCOUNTSCHEDULEDAY SY join STOCKCOUNTSCHEDULE S on S.STOCKCOUNTSCHEDULE_ID = SY.STOCKCOUNTSCHEDULE_ID "
				+ "where S.CUSTOMER_ID = ? and (? < 0 or S.REPLENISHMENTTYPE = ?)", customerID, replenishmentType, replenishmentType);
		for (int i = 0; i < 7; i++) {
			Date date = ABSUtil.getDatePlusDays(ABSUtil.getTruncSysdate(), i);
			if (days.contains(Long.valueOf(ABSUtil.getABSDayOfWeek(date)))) {
				return date;
			}
		}
		return null;
	}

	/** The customer's last count date up to today, null when none. */
	@Override
	public Date getMostRecentCountDateForCustomer(long customerId, int replenishmentType) throws ServerArchipelException {
		List<Long> days = ids("select SY.DAY_ID from STOCKCOUNTSCHEDULEDAY SY join STOCKCOUNTSCHEDULE S on S.STOCKCOUNTSCHEDULE_ID = SY.STOCKCOUNTSCHEDULE_ID "
				+ "where S.CUSTOMER_ID = ? and (? < 0 or S.REPLENISHMENTTYPE = ?)", customerId, replenishmentType, replenishmentType);
		for (int i = 0; i < 7; i++) {
			// The search goes back from today, today included. Example: on a Tuesday with Friday
			// (5) as the only count day, i = 4 gives the previous Friday.
			Date date = ABSUtil.getDatePlusDays(ABSUtil.getTruncSysdate(), -i);
			if (days.contains(Long.valueOf(ABSUtil.getABSDayOfWeek(date)))) {
				return date;
			}
		}
		return null;
	}

	/** The customer's schedules for the Linen Assistant, with next count date and the delivery date that follows. */
	@Override
	public ArrayList<LAReplenishmentScheduleDTO> getReplenishmentScheduleForCustomerLA(long customerID, boolean isCOMBOFilter) throws ServerArchipelException {
		ArrayList<LAReplenishmentScheduleDTO> result = new ArrayList<LAReplenishmentScheduleDTO>();
		for (StockCountSchedule s : getAllStockCountSchedulePerCustomerForWeb(customerID)) {
			LAReplenishmentScheduleDTO dto = new LAReplenishmentScheduleDTO();
			dto.setReplenishmentScheduleID(s.getID());
			dto.setCustomerID(customerID);
			dto.setCode(s.getCode());
			dto.setDescription(s.getDescription());
			Date next = nextCountDate(s.getID(), ABSUtil.getTruncSysdate());
			// The DTO takes milliseconds, and -1 when the schedule has no count day.
			dto.setNextCountDate(next == null ? -1L : next.getTime());
			// The lowest delivery day is taken among the schedule's rows for the weekday of the
			// next count. Without a count date this is -1, and the search below does not run.
			long deliveryDay = next == null ? -1L : oneLong("select min(DELIVERYDAY_ID) from STOCKCOUNTSCHEDULEDAY where STOCKCOUNTSCHEDULE_ID = ? and "
					+ "DAY_ID = ?", s.getID(), ABSUtil.getABSDayOfWeek(next));
			long requested = -1L;
			// The search covers 1 to 7 days after the count date, so a delivery day equal to the
			// count weekday falls a week later. Example: a count on Monday with delivery day 3
			// gives the Wednesday two days later; delivery day 1 gives the Monday seven days
			// later. No match leaves -1.
			for (int i = 1; deliveryDay > 0 && i <= 7; i++) {
				if (ABSUtil.getABSDayOfWeek(ABSUtil.getDatePlusDays(next, i)) == deliveryDay) {
					requested = ABSUtil.getDatePlusDays(next, i).getTime();
					break;
				}
			}
			dto.setRequestedDelDate(requested);
			result.add(dto);
		}
		return result;
	}

	@Override
	public ArrayList<LAReplenishmentScheduleDeptDTO> getReplenishmentScheduleDeptForCustomerLA(long customerID) throws ServerArchipelException {
		ArrayList<LAReplenishmentScheduleDeptDTO> result = new ArrayList<LAReplenishmentScheduleDeptDTO>();
		for (Object[] r : rows("select SD.STOCKCOUNTSCHEDULE_ID, DP.DEPARTMENT_ID, SD.DISTRIBUTIONPOINT_ID from STOCKCOUNTSCHEDULEDIST SD join STOCKCOUNTSCHEDULE S "
				+ "on S.STOCKCOUNTSCHEDULE_ID = SD.STOCKCOUNTSCHEDULE_ID join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID where "
				+ "S.CUSTOMER_ID = ? order by 1, 3", customerID)) {
			LAReplenishmentScheduleDeptDTO dto = new LAReplenishmentScheduleDeptDTO();
			dto.setReplenishmentScheduleID(asLong(r[0]));
			dto.setDepartmentID(asLong(r[1]));
			dto.setConsumptionPointID(asLong(r[2]));
			result.add(dto);
		}
		return result;
	}

	/** The customer belongs to the plant (bound) through its default business unit. */
	private static final String OF_PLANT = " C.DEFAULTBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?) ";

	/**
	 * The not counted orders of the date of the plant's customers (the stock counting manager
	 * passes the plant) go to the mobile device (pending request).
	 */
	@Override
	public void updateOrdersPendingRequestUpdateInternetOrders(long plantId, String mobileDevice, Date date) throws ServerArchipelException {
		// Only orders not counted yet (status 0) move to the device. Values bind as device, date,
		// plant.
		update("update INTERNETORDER IO set MOBILEDEVICE = ? where IO.ORDERDATE = ? and IO.STATUS = 0 and IO.DISTRIBUTIONPOINT_ID in (select "
				+ "DP.DISTRIBUTIONPOINT_ID " + POINTS + "where" + OF_PLANT + ")", mobileDevice, date, plantId);
	}

	/** The points of the plant's customers counted on the weekday of the date that have no order of the date get one for the mobile device. */
	@Override
	public void updateOrdersPendingRequestInsertInternetOrders(long plantId, String mobileDevice, Date date) throws ServerArchipelException {
		// Values follow the placeholders in the text: the plant for OF_PLANT, the weekday of the
		// date for COUNTED_ON, then the date for the existence check.
		for (Long dp : ids("select DP.DISTRIBUTIONPOINT_ID " + POINTS + "where" + OF_PLANT + "and" + COUNTED_ON + "and not exists (select 1 from "
				+ "INTERNETORDER IO where IO.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and IO.ORDERDATE = ?)", plantId,
				ABSUtil.getABSDayOfWeek(date), date)) {
			// A new order starts at status 0 with the device set, so it counts as a pending
			// request like the orders updated by the method above.
			update("insert into INTERNETORDER (INTERNETORDER_ID, ORDERDATE, DISTRIBUTIONPOINT_ID, STATUS, MOBILEDEVICE, SYSTEMUSER_ID, TIMESTAMP) values "
					+ "(SEQ_INTERNETORDER.nextval, ?, ?, 0, ?, ?, CURRENT_TIMESTAMP)", date, dp, mobileDevice, getSysUserID());
		}
	}

	/** The pending count requests are cancelled: the not counted orders leave their mobile device. */
	@Override
	public void cancelPendingRequest() throws ServerArchipelException {
		// This clears pending requests of every date and plant. Orders already counted keep their
		// device.
		update("update INTERNETORDER set MOBILEDEVICE = null where STATUS = 0 and MOBILEDEVICE is not null");
	}

	/** True when a delivery variation made from a line of the order is processed. */
	@Override
	public boolean existsDeliveryVariationProcessedForIO(long internetOrderID) throws ServerArchipelException {
		return exists("select 1 from INTERNETORDERLINE L join DELIVERYVARIATIONS DV on DV.DELIVERYVARIATIONS_ID = L.DELIVERYVARIATIONS_ID where "
				+ "L.INTERNETORDER_ID = ? and DV.PROCESSED = 'Y'", internetOrderID);
	}
}
