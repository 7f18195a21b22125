/*
 * Stores the stock count devices of a schedule and answers the queries a counting device makes.
 * The constructor passes the insert, update and delete statements to the PDPOChild parent, with
 * the schedule as each row's parent. create and store bind their values in the statements' column
 * order. Loads go through query and read, which map the six SELECT columns by position. The device
 * queries link a MOBILEDEVICE row to device rows with an equal CODE, then narrow by customer,
 * count day or schedule; getCustomers also uses pdCustomer to load each customer.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.StockCountDevice;
import obvatia.bl.delivery.StockCountSchedule;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the stock count devices (table STOCKCOUNTDEVICE): the hand held devices
 * (by their mobile device code) that count the distribution points of a stock count schedule,
 * kept under the schedule. The linen assistant download reads through it the customers, count
 * days, schedules, departments and products a device counts.
 */
@Repository
public class PDStockCountDevice extends PDPOChild<StockCountDevice> implements IPDStockCountDevice {

	/**
	 * read takes the columns by position (ID, schedule, code, description, user, timestamp), so
	 * this order must not change without changing read.
	 */
	private static final String SELECT = "select SD.STOCKCOUNTDEVICE_ID, SD.STOCKCOUNTSCHEDULE_ID, SD.CODE, SD.DESCRIPTION, SD.SYSTEMUSER_ID, SD.TIMESTAMP "
			+ "from STOCKCOUNTDEVICE SD ";

	/** The schedules (alias S) counted with the mobile device (first parameter). */
	private static final String OF_DEVICE = " exists (select 1 from STOCKCOUNTDEVICE SD join MOBILEDEVICE M on M.CODE = SD.CODE where "
			+ "SD.STOCKCOUNTSCHEDULE_ID = S.STOCKCOUNTSCHEDULE_ID and M.MOBILEDEVICE_ID = ?) ";

	/**
	 * Used only by getCustomers, to fill each returned customer with its stored data.
	 */
	private IPDCustomer pdCustomer;

	public PDStockCountDevice() {
		// The insert lists STOCKCOUNTDEVICE_ID last, where the update has it in its where clause,
		// so create and store bind the same six values in the same order.
		super("insert into STOCKCOUNTDEVICE (STOCKCOUNTSCHEDULE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, STOCKCOUNTDEVICE_ID) values (" + getParams(6) + ")",
				"update STOCKCOUNTDEVICE set STOCKCOUNTSCHEDULE_ID = ?, CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKCOUNTDEVICE_ID = ?",
				"delete from STOCKCOUNTDEVICE where STOCKCOUNTDEVICE_ID = ?");
		LOAD = SELECT + "where SD.STOCKCOUNTDEVICE_ID = ?";
		// Deletes every device of one schedule, bound with the schedule ID.
		REMOVE_ALL = "delete from STOCKCOUNTDEVICE where STOCKCOUNTSCHEDULE_ID = ?";
		TABLENAME = "STOCKCOUNTDEVICE";
		TABLENAME_ID = "STOCKCOUNTDEVICE_ID";
	}

	@Override
	protected long create(PreparedStatement stmt, long scheduleID, StockCountDevice d, long sysUserID) throws Exception {
		// The new ID is taken before the insert; d gets it only after executeUpdate returns, so a
		// failing insert leaves d's ID as it was.
		long id = getTableNextID(Transaction.getConnection(), "STOCKCOUNTDEVICE");
		DbUtils.bind(stmt, scheduleID, d.getCode(), d.getDescription(), sysUserID, SqlRows.now(), id);
		stmt.executeUpdate();
		d.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long scheduleID, StockCountDevice d, long sysUserID) throws Exception {
		// The timestamp is always the current time and the system user is the caller's, not the
		// values held on d.
		DbUtils.bind(stmt, scheduleID, d.getCode(), d.getDescription(), sysUserID, SqlRows.now(), d.getID());
		// No row updated means the device row no longer exists; this is reported as an
		// SQLException whose vendor code is NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private static StockCountDevice read(Object[] row) {
		StockCountDevice d = new StockCountDevice(SqlRows.toLong(row[0]));
		// A null schedule column gives no schedule; otherwise a schedule that holds only its ID.
		d.setStockCountSchedule(row[1] == null ? null : new StockCountSchedule(SqlRows.toLong(row[1])));
		d.setCode(SqlRows.toStr(row[2]));
		d.setDescription(SqlRows.toStr(row[3]));
		d.setSystemUserID(SqlRows.toLong(row[4]));
		d.setTimestamp(SqlRows.toTimestamp(row[5]));
		d.setDbFlag(' ');
		return d;
	}

	/**
	 * The where text is appended to SELECT, and params are bound in the order of its placeholders.
	 */
	private static ArrayList<StockCountDevice> query(String where, Object... params) throws ServerArchipelException {
		ArrayList<StockCountDevice> list = new ArrayList<StockCountDevice>();
		for (Object[] row : SqlRows.rows(SELECT + where, params)) {
			list.add(read(row));
		}
		return list;
	}

	@Override
	public void loadInfo(StockCountDevice d) throws ServerArchipelException {
		// The row is read into a new object and its fields are copied into d, so the caller's own
		// instance is filled.
		ArrayList<StockCountDevice> list = query("where SD.STOCKCOUNTDEVICE_ID = ?", d.getID());
		if (list.isEmpty()) {
			// When handle returns, d keeps its previous field values.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		StockCountDevice found = list.get(0);
		d.setStockCountSchedule(found.getStockCountSchedule());
		d.setCode(found.getCode());
		d.setDescription(found.getDescription());
		d.setSystemUserID(found.getSystemUserID());
		d.setTimestamp(found.getTimestamp());
		d.setDbFlag(' ');
	}

	@Override
	public ArrayList<StockCountDevice> loadAll(long scheduleID) throws ServerArchipelException {
		// The device ID follows the code in the sort so that devices with equal codes keep a fixed
		// order.
		return query("where SD.STOCKCOUNTSCHEDULE_ID = ? order by SD.CODE, SD.STOCKCOUNTDEVICE_ID", scheduleID);
	}

	/**
	 * One device record per customer counted with the mobile device, with its schedule and the
	 * customer (loaded), by customer number.
	 */
	@Override
	public ArrayList getCustomers(long mobileDeviceID) throws ServerArchipelException {
		// The rows come sorted by customer number, then device ID, and customers keeps the first
		// customer ID seen. Each customer therefore appears once, with its lowest matching device
		// ID. Example: devices 5 and 9 both count customer 40; only device 5 is returned.
		ArrayList<StockCountDevice> devices = new ArrayList<StockCountDevice>();
		ArrayList<Long> customers = new ArrayList<Long>();
		for (Object[] r : SqlRows.rows("select SD.STOCKCOUNTDEVICE_ID, S.STOCKCOUNTSCHEDULE_ID, S.CUSTOMER_ID from STOCKCOUNTDEVICE SD join STOCKCOUNTSCHEDULE S on "
				+ "S.STOCKCOUNTSCHEDULE_ID = SD.STOCKCOUNTSCHEDULE_ID join MOBILEDEVICE M on M.CODE = SD.CODE join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_ID "
				+ "where M.MOBILEDEVICE_ID = ? order by C.CUSTOMERNUMBER, SD.STOCKCOUNTDEVICE_ID", mobileDeviceID)) {
			Long customerID = Long.valueOf(SqlRows.toLong(r[2]));
			if (customers.contains(customerID)) {
				continue;
			}
			customers.add(customerID);
			StockCountDevice device = new StockCountDevice(SqlRows.toLong(r[0]));
			loadInfo(device);
			StockCountSchedule schedule = new StockCountSchedule(SqlRows.toLong(r[1]));
			Customer customer = new Customer(customerID.longValue());
			pdCustomer.loadInfo(customer);
			schedule.setCustomer(customer);
			device.setStockCountSchedule(schedule);
			devices.add(device);
		}
		return devices;
	}

	/** The language of the descriptions: the customer's when given (more than 0), else the plant's. */
	private static long language(long customerLanguageID, long plantLanguageID) {
		// Example: customer language 0 and plant language 2 give 2; customer language 3 gives 3.
		return customerLanguageID > 0 ? customerLanguageID : plantLanguageID;
	}

	/** The count days of the customer's schedules counted with the mobile device, each with its description. */
	@Override
	public ArrayList getDays(long mobileDeviceID, long customerID, long customerLanguageID, long plantLanguageID) throws ServerArchipelException {
		long languageID = language(customerLanguageID, plantLanguageID);
		ArrayList<Day> days = new ArrayList<Day>();
		// The parameters bind the description subquery, then the customer, then OF_DEVICE.
		// distinct removes days repeated across several schedules. DAY is left joined, so a day ID
		// without a DAY row is still returned.
		for (Object[] r : SqlRows.rows("select distinct SY.DAY_ID, DY.DAYNUMBER, (select coalesce(DD.DESCRIPTION, DD.CODE) from DAY_DESC DD where DD.DAY_ID = SY.DAY_ID "
				+ "and DD.LANGUAGE_ID = ?) from STOCKCOUNTSCHEDULEDAY SY join STOCKCOUNTSCHEDULE S on S.STOCKCOUNTSCHEDULE_ID = SY.STOCKCOUNTSCHEDULE_ID "
				+ "left join DAY DY on DY.DAY_ID = SY.DAY_ID where S.CUSTOMER_ID = ? and" + OF_DEVICE + "order by 2, 1", languageID, customerID, mobileDeviceID)) {
			Day day = new Day(SqlRows.toLong(r[0]));
			// When no DAY row matches, the day number falls back to the day ID, narrowed to a
			// byte.
			day.setDayNumber((byte) (r[1] == null ? SqlRows.toLong(r[0]) : SqlRows.toLong(r[1])));
			// A day with no description row in the language gets an empty description.
			day.setAllDescriptions(new Language(languageID), r[2] == null ? "" : r[2].toString());
			days.add(day);
		}
		return days;
	}

	/** The customer's schedules counted with the mobile device on the day, by code, with their replenishment type. */
	@Override
	public ArrayList getRoutes(long mobileDeviceID, long customerID, long dayID) throws ServerArchipelException {
		ArrayList<StockCountSchedule> schedules = new ArrayList<StockCountSchedule>();
		// The parameters bind the customer, then OF_DEVICE's mobile device, then the day. A null
		// replenishment type reads as 0.
		for (Object[] r : SqlRows.rows("select S.STOCKCOUNTSCHEDULE_ID, S.CODE, S.DESCRIPTION, coalesce(S.REPLENISHMENTTYPE, 0) from STOCKCOUNTSCHEDULE S where S.CUSTOMER_ID = ? and"
				+ OF_DEVICE + "and exists (select 1 from STOCKCOUNTSCHEDULEDAY SY where SY.STOCKCOUNTSCHEDULE_ID = S.STOCKCOUNTSCHEDULE_ID and SY.DAY_ID = ?) "
				+ "order by S.CODE, S.STOCKCOUNTSCHEDULE_ID", customerID, mobileDeviceID, dayID)) {
			StockCountSchedule schedule = new StockCountSchedule(SqlRows.toLong(r[0]));
			schedule.setCode(SqlRows.toStr(r[1]));
			schedule.setDescription(SqlRows.toStr(r[2]));
			schedule.setReplenishmentType((int) SqlRows.toLong(r[3]));
			schedules.add(schedule);
		}
		return schedules;
	}

	/** The departments of the distribution points of the schedule, by number. */
	@Override
	public ArrayList getDepartments(long scheduleID) throws ServerArchipelException {
		ArrayList<Department> departments = new ArrayList<Department>();
		for (Object[] r : SqlRows.rows("select distinct D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, D.OCCUPANCY from STOCKCOUNTSCHEDULEDIST SSD join "
				+ "DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = SSD.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
				+ "where SSD.STOCKCOUNTSCHEDULE_ID = ? order by 2, 1", scheduleID)) {
			departments.add(department(r, 0));
		}
		return departments;
	}

	/**
	 * Reads four columns starting at i: department ID, number, description and occupancy. Both
	 * callers select these columns first, so i is 0.
	 */
	private static Department department(Object[] r, int i) {
		Department department = new Department(SqlRows.toLong(r[i]));
		department.setNumber(SqlRows.toLong(r[i + 1]));
		department.setDescription(SqlRows.toStr(r[i + 2]));
		department.setOccupancy((short) SqlRows.toInt(r[i + 3]));
		return department;
	}

	/** The distribution points of the schedule, each with its department, by department and distribution point number. */
	@Override
	public List<DistributionPoint> getDepartmentAndDistributionPointForLA(long scheduleID) throws ServerArchipelException {
		List<DistributionPoint> points = new ArrayList<DistributionPoint>();
		// There is one row per schedule-to-point link and no distinct, so a point linked by
		// several schedules appears more than once. Each point gets its own Department object.
		for (Object[] r : SqlRows.rows("select D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, D.OCCUPANCY, DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, "
				+ "DP.DESCRIPTION from STOCKCOUNTSCHEDULEDIST SSD join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = SSD.DISTRIBUTIONPOINT_ID join DEPARTMENT D "
				+ "on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where SSD.STOCKCOUNTSCHEDULE_ID = ? order by D.DEPARTMENTNUMBER, DP.DISTRIBUTIONPOINTNUMBER", scheduleID)) {
			DistributionPoint dp = new DistributionPoint(SqlRows.toLong(r[4]));
			dp.setDistributionPointNumber(SqlRows.toLong(r[5]));
			dp.setDescription(SqlRows.toStr(r[6]));
			dp.setDepartment(department(r, 0));
			points.add(dp);
		}
		return points;
	}

	/**
	 * The products counted at the distribution point of the customer: for each product list entry
	 * (with product code and the descriptions of product, size and finishing method) followed by
	 * its norm stock quantity (Double) on the day.
	 */
	@Override
	public ArrayList getDistributionPoints(long customerID, long distributionPointID, long dayID, long customerLanguageID, long plantLanguageID)
			throws ServerArchipelException {
		// The one language ID is bound three times, for the product, size and finishing method
		// descriptions.
		Language language = new Language(language(customerLanguageID, plantLanguageID));
		// Entries and quantities alternate in the list: index 2k holds the entry and 2k+1 its
		// Double. Example: two products give four elements.
		ArrayList result = new ArrayList();
		for (Object[] r : SqlRows.rows("select P.PRODUCTLISTPERDISTRIBPOINT_ID, P.PRODUCT_ID, PR.CODE, "
				+ "(select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?), P.SIZEDEFINITION_ID, "
				+ "coalesce((select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD where SDD.SIZEDEFINITION_ID = P.SIZEDEFINITION_ID and SDD.LANGUAGE_ID = ?), S.CODE), "
				+ "P.FINISHINGMETHOD_ID, coalesce((select FD.DESCRIPTION from FINISHINGMETHOD_DESC FD where FD.FINISHINGMETHOD_ID = P.FINISHINGMETHOD_ID and "
				+ "FD.LANGUAGE_ID = ?), F.CODE), P.ORDERINGMETHOD, P.HOLYDAYUSAGEFACTOR, (select N.AMOUNT from NORMSTOCKAMOUNT N where "
				+ "N.PRODUCTLISTPERDISTRIBPOINT_ID = P.PRODUCTLISTPERDISTRIBPOINT_ID and N.DAY_ID = ?) from PRODUCTLISTPERDISTRIBPOINT P join DISTRIBUTIONPOINT DP "
				+ "on DP.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID left join PRODUCT PR on "
				+ "PR.PRODUCT_ID = P.PRODUCT_ID left join SIZEDEFINITION S on S.SIZEDEFINITION_ID = P.SIZEDEFINITION_ID left join FINISHINGMETHOD F on "
				+ "F.FINISHINGMETHOD_ID = P.FINISHINGMETHOD_ID where P.DISTRIBUTIONPOINT_ID = ? and D.CUSTOMER_ID = ? order by P.COUNTSEQUENCE, PR.CODE",
				language.getID(), language.getID(), language.getID(), dayID, distributionPointID, customerID)) {
			ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint(SqlRows.toLong(r[0]));
			Product product = new Product(SqlRows.toLong(r[1]));
			product.setCode(SqlRows.toStr(r[2]));
			// With no product description in the language, the product code is used instead.
			product.setAllDescriptions(language, r[3] == null ? SqlRows.toStr(r[2]) : r[3].toString());
			plpd.setProduct(product);
			SizeDefinition size = new SizeDefinition(SqlRows.toLong(r[4]));
			// The SQL already falls back from the size description to the size code. An empty text
			// remains when both are null, as with no size definition, since the join is a left
			// join.
			size.setAllDescriptions(language, r[5] == null ? "" : r[5].toString());
			plpd.setSizeDefinition(size);
			FinishingMethod finishingMethod = new FinishingMethod(SqlRows.toLong(r[6]));
			finishingMethod.setAllDescriptions(language, r[7] == null ? "" : r[7].toString());
			plpd.setFinishingMethod(finishingMethod);
			plpd.setOrderingMethod((byte) SqlRows.toInt(r[8]));
			plpd.setHolydayUsageFactor(SqlRows.toInt(r[9]));
			result.add(plpd);
			// The amount comes from the norm stock row of this entry for the given day.
			result.add(Double.valueOf(SqlRows.toDouble(r[10])));
		}
		return result;
	}

	/** As getDistributionPoints, as the product download of the linen assistant asks it. */
	@Override
	public ArrayList getDistributionPointsForLAPDA(long customerID, long distributionPointID, long dayID, long customerLanguageID, long plantLanguageID)
			throws ServerArchipelException {
		// Returns the same list of alternating entries and quantities as getDistributionPoints.
		return getDistributionPoints(customerID, distributionPointID, dayID, customerLanguageID, plantLanguageID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The parent is the device's schedule; the result is 0 when po is not a device or has no
		// schedule.
		return po instanceof StockCountDevice && ((StockCountDevice) po).getStockCountSchedule() != null
				? ((StockCountDevice) po).getStockCountSchedule().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// An empty message for null, otherwise the table name followed by the object's ID.
		return po == null ? "" : "STOCKCOUNTDEVICE " + po.getID();
	}
}
