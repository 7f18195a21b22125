package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.delivery.LALogFile;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the internet (web and stock count) orders (table INTERNETORDER) with
 * their lines (INTERNETORDERLINE). An order is the count or order of one distribution point on a
 * date; its status is 0 new (generated, not counted), 1 counted, 2 confirmed (to be processed),
 * 3 processed (its delivery variations are made). A line holds a product, size and finishing
 * method with the counted or ordered quantity (type 1 stock count, 2 order), the norm stock and
 * standard delivery quantity of that day; line status -1 means not counted.
 */
@Repository
public class PDInternetOrder extends AbsDeliveryPD<InternetOrder> implements IPDInternetOrder {

	/**
	 * The order of these values matters: "not processed" is STATUS < PROCESSED and "counted or
	 * later" is STATUS > 0, so a new status must fit into this sequence.
	 */
	public static final int NEW = 0;
	public static final int COUNTED = 1;
	public static final int CONFIRMED = 2;
	public static final int PROCESSED = 3;

	/** The order's distribution point belongs to a department of the bound customer. */
	private static final String OF_CUSTOMER = " T.DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D "
			+ "on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where D.CUSTOMER_ID = ?) ";

	/**
	 * The order's distribution point is one of the departments of the bound web user (bound twice;
	 * -1: all); a web user without departments of the point's customer sees all its departments, as
	 * the stock counting manager has it.
	 */
	private static final String OF_WEBUSER = " (? <= 0 or T.DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP join "
			+ "DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID cross join (select cast(? as NUMBER(19)) WEBUSER_ID from DUAL) U where not exists "
			+ "(select 1 from WEBUSERCUSTOMER WC join WEBUSERDEPARTMENT WD on WD.WEBUSERCUSTOMER_ID = WC.WEBUSERCUSTOMER_ID where WC.WEBUSER_ID = "
			+ "U.WEBUSER_ID and WC.CUSTOMER_ID = D.CUSTOMER_ID) or DP.DEPARTMENT_ID in (select WD.DEPARTMENT_ID from WEBUSERCUSTOMER WC join "
			+ "WEBUSERDEPARTMENT WD on WD.WEBUSERCUSTOMER_ID = WC.WEBUSERCUSTOMER_ID where WC.WEBUSER_ID = U.WEBUSER_ID))) ";

	/**
	 * The order of these columns is the row index order in lines() and the bind order of the
	 * insert: the line ID first, then lineValues().
	 */
	private static final String LINE_COLUMNS = "INTERNETORDERLINE_ID, INTERNETORDER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, "
			+ "MINSTOCK, NORMSTOCKAMOUNT, STANDARDDELIVERYAMOUNT, STATUS, LINETYPE, FIXEDAMOUNT, DELIVERYVARIATIONS_ID";

	public PDInternetOrder() {
		// The columns follow the order of values(); fill reads them from row index 1 on.
		super("INTERNETORDER", "ORDERDATE", "DISTRIBUTIONPOINT_ID", "STATUS", "CONFIRMATIONTIMESTAMP", "WEBUSER_ID");
	}

	@Override
	protected InternetOrder newObject() {
		return new InternetOrder();
	}

	@Override
	protected Object[] values(InternetOrder o) {
		return new Object[] { o.getDate(), ref(o.getDistributionPoint()), Integer.valueOf(o.getStatus()), o.getConfirmationTimestamp(),
				ref(o.getWebUser()) };
	}

	@Override
	protected void fill(Object[] row, InternetOrder o) {
		o.setDate(asDate(row[1]));
		o.setDistributionPoint(row[2] == null ? null : new DistributionPoint(asLong(row[2])));
		o.setStatus(asInt(row[3]));
		o.setConfirmationTimestamp(asTimestamp(row[4]));
		o.setWebUser(row[5] == null ? null : new WEBUser(asLong(row[5])));
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Both property names map to the same column.
		if (property.equalsIgnoreCase("date") || property.equalsIgnoreCase("countDate")) {
			return "T.ORDERDATE";
		}
		if (property.equalsIgnoreCase("distributionPoint") || property.equalsIgnoreCase("consPoint")) {
			return "T.DISTRIBUTIONPOINT_ID";
		}
		if (property.equalsIgnoreCase("customer")) {
			// The customer is a correlated subquery, so it can be filtered and sorted on like a
			// column.
			return "(select D.CUSTOMER_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where "
					+ "DP.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID)";
		}
		return super.getDBColumnByProperty(property);
	}

	// ------------------------------------------------------------------ the order with its lines

	@Override
	public void loadDetails(InternetOrder o) throws ServerArchipelException {
		// lines() sets a stub order holding only the ID on each line; the loop below replaces it
		// with this order.
		o.setInternetOrderLines(lines("where INTERNETORDER_ID = ? order by INTERNETORDERLINE_ID", o.getID()));
		for (InternetOrderLine line : o.getInternetOrderLines()) {
			line.setInternetOrder(o);
		}
		// A point without a department row is left without a department. getInternetOrders filters
		// on it.
		if (o.getDistributionPoint() != null) {
			// the department with its customer: callers group the loaded orders per customer
			for (Object[] r : rows("select DP.DEPARTMENT_ID, D.CUSTOMER_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
					+ "where DP.DISTRIBUTIONPOINT_ID = ?", o.getDistributionPoint().getID())) {
				Department department = new Department(asLong(r[0]));
				department.setCustomer(r[1] == null ? null : new Customer(asLong(r[1])));
				o.getDistributionPoint().setDepartment(department);
			}
		}
	}

	private ArrayList<InternetOrderLine> lines(String whereAndOrder, Object... values) throws ServerArchipelException {
		ArrayList<InternetOrderLine> lines = new ArrayList<InternetOrderLine>();
		for (Object[] r : rows("select " + LINE_COLUMNS + " from INTERNETORDERLINE " + whereAndOrder, values)) {
			InternetOrderLine l = new InternetOrderLine(asLong(r[0]));
			l.setInternetOrder(new InternetOrder(asLong(r[1])));
			l.setProduct(r[2] == null ? null : new Product(asLong(r[2])));
			l.setSizeDefinition(r[3] == null ? null : new SizeDefinition(asLong(r[3])));
			l.setFinishingMethod(r[4] == null ? null : new FinishingMethod(asLong(r[4])));
			l.setQuantity(asInt(r[5]));
			l.setMinStock(asInt(r[6]));
			// A null column stays null and is kept apart from 0. lineValues writes it back as
			// null.
			l.setNormStockAmount(r[7] == null ? null : Integer.valueOf(asInt(r[7])));
			l.setStandardDeliveryAmount(r[8] == null ? null : Integer.valueOf(asInt(r[8])));
			l.setStatus(asInt(r[9]));
			l.setType(asInt(r[10]));
			// Read with flag() and written with yn() in lineValues().
			l.setFixedAmount(flag(r[11]));
			// A negative value is stored as 0, so the ID is always 0 or above.
			l.setDeliveryVariationID(Math.max(asLong(r[12]), 0L));
			lines.add(l);
		}
		return lines;
	}

	/** The lines of the order are written with it. */
	@Override
	protected void actionsAfterCreatePO(InternetOrder o) throws ServerArchipelException {
		storeLines(o);
	}

	@Override
	protected void actionsAfterStorePO(InternetOrder o) throws ServerArchipelException {
		storeLines(o);
	}

	private void storeLines(InternetOrder o) throws ServerArchipelException {
		// Without a line list nothing is written. Only lines in the list are written; lines are
		// never deleted here.
		if (o.getInternetOrderLines() == null) {
			return;
		}
		for (InternetOrderLine line : o.getInternetOrderLines()) {
			line.setInternetOrder(o);
			// With -1 the line keeps its own order, which was just set to this one.
			createOrStoreLine(-1L, line, false);
		}
	}

	private Object[] lineValues(InternetOrderLine l) {
		return new Object[] { ref(l.getInternetOrder()), ref(l.getProduct()), ref(l.getSizeDefinition()), ref(l.getFinishingMethod()),
				Integer.valueOf(l.getQuantity()), Integer.valueOf(l.getMinStock()), l.getNormStockAmount(), l.getStandardDeliveryAmount(),
				Integer.valueOf(l.getStatus()), Integer.valueOf(l.getType()), yn(l.isFixedAmount()), ref(l.getDeliveryVariationID()) };
	}

	/**
	 * Creates or stores a line of the internet order whose ID the callers pass first (-1: the order
	 * the line carries). With create (the callers pass true for a line not yet on the order) or a
	 * line without an ID a new line is made, else the line is stored. Returns the line's ID.
	 */
	@Override
	public long createOrStoreLine(long internetOrderId, InternetOrderLine line, boolean create) throws ServerArchipelException {
		Object[] v = lineValues(line);
		// An ID above 0 replaces the order the line carries.
		if (internetOrderId > 0) {
			v[0] = Long.valueOf(internetOrderId);
		}
		// With create true a new row and sequence ID are made, even when the line already had an
		// ID; the line's ID is overwritten.
		if (create || line.getID() <= 0) {
			line.setID(getSequenceNextVal("SEQ_INTERNETORDERLINE"));
			update("insert into INTERNETORDERLINE (" + LINE_COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
					+ "CURRENT_TIMESTAMP)", line.getID(), v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], getSysUserID());
		} else {
			update("update INTERNETORDERLINE set INTERNETORDER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, QUANTITY = ?, "
					+ "MINSTOCK = ?, NORMSTOCKAMOUNT = ?, STANDARDDELIVERYAMOUNT = ?, STATUS = ?, LINETYPE = ?, FIXEDAMOUNT = ?, DELIVERYVARIATIONS_ID = ?, "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = CURRENT_TIMESTAMP where INTERNETORDERLINE_ID = ?", v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7],
					v[8], v[9], v[10], v[11], getSysUserID(), line.getID());
		}
		return line.getID();
	}

	@Override
	public void createLine(long internetOrderId, InternetOrderLine line) throws ServerArchipelException {
		// The ID is reset so that createOrStoreLine always inserts.
		line.setID(0L);
		createOrStoreLine(internetOrderId, line, false);
	}

	private ArrayList<InternetOrder> withLines(ArrayList<InternetOrder> orders) throws ServerArchipelException {
		for (InternetOrder o : orders) {
			// Each order costs two more queries: its lines, and its department with the customer.
			loadDetails(o);
		}
		return orders;
	}

	// ------------------------------------------------------------------ collections

	/** Orders of the customer's distribution point (all when -1) on the date, of one department when given. */
	@Override
	public ArrayList<InternetOrder> getCollection(Date deliveryDate, long customerId, long distrPointId, long departmentId)
			throws ServerArchipelException {
		// The bind order follows the placeholders: date, customer, then point and department twice
		// each. A value of 0 or less leaves that filter open.
		return withLines(list("where T.ORDERDATE = ? and" + OF_CUSTOMER + "and (? <= 0 or T.DISTRIBUTIONPOINT_ID = ?) and (? <= 0 or "
				+ "T.DISTRIBUTIONPOINT_ID in (select DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT where DEPARTMENT_ID = ?)) order by T.DISTRIBUTIONPOINT_ID",
				deliveryDate, customerId, distrPointId, distrPointId, departmentId, departmentId));
	}

	/** Orders of the customer on the date, limited to the web user's departments (the callers pass the web user). */
	@Override
	public ArrayList<InternetOrder> getCollection(Date deliveryDate, long customerId, long webUserID) throws ServerArchipelException {
		return withLines(list("where T.ORDERDATE = ? and" + OF_CUSTOMER + "and" + OF_WEBUSER + "order by T.DISTRIBUTIONPOINT_ID", deliveryDate,
				customerId, webUserID, webUserID));
	}

	/** Orders on the date of the distribution points of the stock count schedule (the callers pass it), for the web user. */
	@Override
	public ArrayList<InternetOrder> getCollectionForSCS(Date deliveryDate, long stockCountScheduleID, long webUserID) throws ServerArchipelException {
		return withLines(list("where T.ORDERDATE = ? and T.DISTRIBUTIONPOINT_ID in (select DISTRIBUTIONPOINT_ID from STOCKCOUNTSCHEDULEDIST where "
				+ "STOCKCOUNTSCHEDULE_ID = ?) and" + OF_WEBUSER + "order by T.DISTRIBUTIONPOINT_ID", deliveryDate, stockCountScheduleID, webUserID,
				webUserID));
	}

	/**
	 * Orders of the customer in the dates within the department numbers (0 or less: open), also the
	 * blank ones when all, for the web user, with only the lines of the product when above 0. The
	 * detail collections below take the report run of the stock counting manager as their last
	 * argument; it does not narrow the orders.
	 */
	private ArrayList<InternetOrder> detail(Date from, Date till, long customerId, long fromDepartmentNo, long toDepartmentNo, boolean all,
			long webUserID, long productId) throws ServerArchipelException {
		// A null till date makes the range one day. With all the new orders (status 0) are
		// included; without it only counted or later ones.
		ArrayList<InternetOrder> orders = withLines(list("join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID join DEPARTMENT D on "
				+ "D.DEPARTMENT_ID = DP.DEPARTMENT_ID where D.CUSTOMER_ID = ? and T.ORDERDATE between ? and ? and (? <= 0 or D.DEPARTMENTNUMBER >= ?) "
				+ "and (? <= 0 or D.DEPARTMENTNUMBER <= ?) and (? = 1 or T.STATUS > 0) and" + OF_WEBUSER + "order by T.ORDERDATE, D.DEPARTMENTNUMBER, "
				+ "DP.DISTRIBUTIONPOINTNUMBER", customerId, from, till == null ? from : till, fromDepartmentNo, fromDepartmentNo, toDepartmentNo,
				toDepartmentNo, all ? 1 : 0, webUserID, webUserID));
		// The product filter runs in memory after all lines are loaded. An order without a line of
		// the product stays in the list with no lines.
		if (productId > 0) {
			for (InternetOrder o : orders) {
				ArrayList<InternetOrderLine> kept = new ArrayList<InternetOrderLine>();
				for (InternetOrderLine l : o.getInternetOrderLines()) {
					if (l.getProduct() != null && l.getProduct().getID() == productId) {
						kept.add(l);
					}
				}
				o.setInternetOrderLines(kept);
			}
		}
		return orders;
	}

	@Override
	public ArrayList<InternetOrder> getDetailCollection(Date deliveryDate, long customerId, long fromDepartmentNo, long toDepartmentNo, boolean all,
			boolean withLines, boolean cc, long webUserID, boolean prepaid) throws ServerArchipelException {
		// The date is both bounds. None of the overloads below filters on a product.
		return detail(deliveryDate, deliveryDate, customerId, fromDepartmentNo, toDepartmentNo, all, webUserID, -1L);
	}

	@Override
	public ArrayList<InternetOrder> getDetailCollection(Date from, Date till, long customerId, long fromDepartmentNo, long toDepartmentNo, boolean all,
			boolean withLines, boolean cc, long webUserID) throws ServerArchipelException {
		return detail(from, till, customerId, fromDepartmentNo, toDepartmentNo, all, webUserID, -1L);
	}

	@Override
	public ArrayList getDetailCollection(Date from, Date till, long customerId, long fromDepartmentNo, long toDepartmentNo, boolean all,
			boolean withLines, boolean cc, long webUserID, boolean prepaid) throws ServerArchipelException {
		return detail(from, till, customerId, fromDepartmentNo, toDepartmentNo, all, webUserID, -1L);
	}

	@Override
	public ArrayList<InternetOrder> getDetailCollection(Date deliveryDate, long customerId, long fromDepartmentNo, long toDepartmentNo, boolean all,
			boolean withLines, boolean cc, long webUserID, boolean prepaid, long reportRunId) throws ServerArchipelException {
		return detail(deliveryDate, deliveryDate, customerId, fromDepartmentNo, toDepartmentNo, all, webUserID, -1L);
	}

	@Override
	public ArrayList<InternetOrder> getDetailCollection(Date from, Date till, long customerId, long fromDepartmentNo, long toDepartmentNo, boolean all,
			boolean withLines, boolean cc, long webUserID, boolean prepaid, long reportRunId) throws ServerArchipelException {
		return detail(from, till, customerId, fromDepartmentNo, toDepartmentNo, all, webUserID, -1L);
	}

	@Override
	public ArrayList<InternetOrder> getDetailCollectionForReport(Date from, Date till, long customerId, long fromDepartmentNo, long toDepartmentNo,
			boolean all, boolean withLines, boolean cc, long webUserID) throws ServerArchipelException {
		return detail(from, till, customerId, fromDepartmentNo, toDepartmentNo, all, webUserID, -1L);
	}

	@Override
	public ArrayList<InternetOrder> getDetailCollectionForReport(Date from, Date till, long customerId, long fromDepartmentNo, long toDepartmentNo,
			boolean all, boolean withLines, boolean cc, long webUserID, long reportRunId) throws ServerArchipelException {
		return detail(from, till, customerId, fromDepartmentNo, toDepartmentNo, all, webUserID, -1L);
	}

	/** Confirmed (status 2) orders of the customer for the web user (-1: all), up to the date when given, oldest first. */
	@Override
	public ArrayList<InternetOrder> getNotProcessedForCustomer(long customerId, long webUserID, boolean newWeb, Date date) throws ServerArchipelException {
		// The cast gives the bound date a type, so a null date can be tested and drops the upper
		// bound. The date is bound twice.
		return withLines(list("where T.STATUS = ? and" + OF_CUSTOMER + "and" + OF_WEBUSER + "and (cast(? as DATE) is null or T.ORDERDATE <= ?) order by T.ORDERDATE, "
				+ "T.DISTRIBUTIONPOINT_ID", CONFIRMED, customerId, webUserID, webUserID, date, date));
	}

	@Override
	public ArrayList<InternetOrder> getNotProcessedForCustomer(long customerId, long webUserID, boolean newWeb) throws ServerArchipelException {
		// A null date means no upper bound.
		return getNotProcessedForCustomer(customerId, webUserID, newWeb, null);
	}

	/** Removes the customer's orders that were never counted (status 0) and lie in the past, with their lines. */
	@Override
	public void deleteObsoleteData(long customerId) throws ServerArchipelException {
		// Today's orders are kept: only dates before the truncated current date are removed.
		for (Long id : ids("select T.INTERNETORDER_ID from INTERNETORDER T where T.STATUS = ? and T.ORDERDATE < ? and" + OF_CUSTOMER, NEW,
				ABSUtil.getTruncSysdate(), customerId)) {
			// The lines go first, so no line is left pointing at a removed order.
			update("delete from INTERNETORDERLINE where INTERNETORDER_ID = ?", id);
			update("delete from INTERNETORDER where INTERNETORDER_ID = ?", id);
		}
	}

	/** The orders of the distribution point that are not processed. */
	@Override
	public ArrayList<InternetOrder> getNotProcessedForDistrPoint(long distrPointId) throws ServerArchipelException {
		return withLines(list("where T.DISTRIBUTIONPOINT_ID = ? and T.STATUS < ? order by T.ORDERDATE", distrPointId, PROCESSED));
	}

	/** Removes the not processed lines of the product (and size, when given) from the distribution point's orders. */
	@Override
	public void deleteNotProcessedForDistrPoint(long distrPointId, long productId, long sizeDefinitionId, long customerId) throws ServerArchipelException {
		// A size of 0 or less removes the product's lines of every size. Lines of processed orders
		// are kept.
		update("delete from INTERNETORDERLINE where PRODUCT_ID = ? and (? <= 0 or SIZEDEFINITION_ID = ?) and INTERNETORDER_ID in (select INTERNETORDER_ID "
				+ "from INTERNETORDER where DISTRIBUTIONPOINT_ID = ? and STATUS < ?)", productId, sizeDefinitionId, sizeDefinitionId, distrPointId, PROCESSED);
	}

	/** Removes the not processed orders of the customer on the date (of the schedule's distribution points when given). */
	@Override
	public void deleteNotProcessedForCustomer(long customerId, long scheduleId, long webUserID, Date date) throws ServerArchipelException {
		// The date must match exactly; a null date matches no order.
		for (Long id : ids("select T.INTERNETORDER_ID from INTERNETORDER T where T.STATUS < ? and T.ORDERDATE = ? and" + OF_CUSTOMER + "and (? <= 0 or "
				+ "T.DISTRIBUTIONPOINT_ID in (select DISTRIBUTIONPOINT_ID from STOCKCOUNTSCHEDULEDIST where STOCKCOUNTSCHEDULE_ID = ?)) and" + OF_WEBUSER,
				PROCESSED, date, customerId, scheduleId, scheduleId, webUserID, webUserID)) {
			update("delete from INTERNETORDERLINE where INTERNETORDER_ID = ?", id);
			update("delete from INTERNETORDER where INTERNETORDER_ID = ?", id);
		}
	}

	/**
	 * Removes the customer's counted but not confirmed orders up to the date, of the schedule's
	 * distribution points when a schedule is given (with the flag only orders after today are
	 * kept); returns the dates removed, comma separated.
	 */
	@Override
	public String deleteNotConfirmedForCustomer(long customerId, Date dateTill, boolean deleteOrders, boolean futureDate, long scheduleId, long webUserID)
			throws ServerArchipelException {
		StringBuilder dates = new StringBuilder();
		// Both new and counted orders up to and including the date are taken, oldest first.
		for (InternetOrder o : list("where T.STATUS in (?, ?) and T.ORDERDATE <= ? and" + OF_CUSTOMER + "and (? <= 0 or T.DISTRIBUTIONPOINT_ID in "
				+ "(select DISTRIBUTIONPOINT_ID from STOCKCOUNTSCHEDULEDIST where STOCKCOUNTSCHEDULE_ID = ?)) and" + OF_WEBUSER + "order by T.ORDERDATE",
				NEW, COUNTED, dateTill, customerId, scheduleId, scheduleId, webUserID, webUserID)) {
			// With the flag only orders after today are skipped; today's orders are still handled.
			if (futureDate && o.getDate().after(ABSUtil.getTruncSysdate())) {
				continue;
			}
			if (deleteOrders) {
				update("delete from INTERNETORDERLINE where INTERNETORDER_ID = ?", o.getID());
				update("delete from INTERNETORDER where INTERNETORDER_ID = ?", o.getID());
			} else {
				// Without deleteOrders the order stays: its lines become not counted and the order
				// goes back to new. Its date is still reported.
				update("update INTERNETORDERLINE set QUANTITY = 0, STATUS = -1 where INTERNETORDER_ID = ?", o.getID());
				update("update INTERNETORDER set STATUS = ? where INTERNETORDER_ID = ?", NEW, o.getID());
			}
			// Each date is listed once. For example, two orders on one date add that date once;
			// because of the sort the dates come out ascending.
			if (dates.indexOf(String.valueOf(o.getDate())) < 0) {
				dates.append(dates.length() == 0 ? "" : ", ").append(o.getDate());
			}
		}
		return dates.toString();
	}

	/** Adds the details of the lines: norm stock and standard delivery quantity of the order's weekday. */
	@Override
	public void loadInternetOrderLineReferenceDetails(InternetOrder order) throws ServerArchipelException {
		// The weekday in the numbering DAY_ID uses.
		int day = ABSUtil.getABSDayOfWeek(order.getDate());
		for (InternetOrderLine l : order.getInternetOrderLines()) {
			// The order must carry its distribution point.
			long plpd = plpdID(order.getDistributionPoint().getID(), l);
			// A line without a product list at the point keeps the norm stock and standard amount
			// it has.
			if (plpd > 0) {
				// A negative amount is stored as 0.
				l.setNormStockAmount(Integer.valueOf((int) Math.max(oneLong("select AMOUNT from NORMSTOCKAMOUNT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and "
						+ "DAY_ID = ?", plpd, day), 0L)));
				l.setStandardDeliveryAmount(Integer.valueOf(standardAmount(plpd, day)));
			}
		}
	}

	private long plpdID(long dpID, InternetOrderLine l) throws ServerArchipelException {
		// Coalescing to -1 lets a line without a size or finishing method match product lists
		// where those columns are null. min takes the lowest ID when several match.
		return oneLong("select min(PRODUCTLISTPERDISTRIBPOINT_ID) from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? "
				+ "and coalesce(SIZEDEFINITION_ID, -1) = ? and coalesce(FINISHINGMETHOD_ID, -1) = ?", dpID, ref(l.getProduct()),
				l.getSizeDefinition() == null ? -1L : l.getSizeDefinition().getID(), l.getFinishingMethod() == null ? -1L : l.getFinishingMethod().getID());
	}

	private int standardAmount(long plpdID, int day) throws ServerArchipelException {
		// The sum over all standard delivery lines of the product list on the day, 0 when there
		// are none. For example, amounts 3 and 5 give 8.
		return (int) Math.max(oneLong("select coalesce(sum(A.AMOUNT), 0) from STANDARDDELIVERYAMOUNT A join STANDARDDELIVERYLINE L on "
				+ "L.STANDARDDELIVERYLINE_ID = A.STANDARDDELIVERYLINE_ID where L.PRODUCTLISTPERDISTRIBPOINT_ID = ? and A.DAY_ID = ?", plpdID, day), 0L);
	}

	/**
	 * The order lines of the distribution point with the product, size (the star size: every size) and old finishing method get
	 * the new one while their order is not processed; lines of processed orders keep it. Returns [updated, not updated].
	 */
	@Override
	public ArrayList changeFinishingMethod(long distrPointId, long productId, long sizeId, long oldFinishingMethodId, long finishingMethodId,
			long sizeStarId) throws ServerArchipelException {
		// The shared text ends at "T.STATUS " so the count can append ">= ?" and the update "< ?".
		// With sizeId equal to sizeStarId, every size matches.
		String lines = " from INTERNETORDERLINE L join INTERNETORDER T on T.INTERNETORDER_ID = L.INTERNETORDER_ID where T.DISTRIBUTIONPOINT_ID = ? "
				+ "and L.PRODUCT_ID = ? and (L.SIZEDEFINITION_ID = ? or ? = ?) and L.FINISHINGMETHOD_ID = ? and T.STATUS ";
		// The count is taken before the update, while the lines still have the old method.
		long notUpdated = SqlRows.firstLong("select count(*)" + lines + ">= ?", distrPointId, productId, sizeId, sizeId, sizeStarId,
				oldFinishingMethodId, PROCESSED);
		int updated = SqlRows.execute("update INTERNETORDERLINE set FINISHINGMETHOD_ID = ? where INTERNETORDERLINE_ID in (select L.INTERNETORDERLINE_ID"
				+ lines + "< ?)", finishingMethodId, distrPointId, productId, sizeId, sizeId, sizeStarId, oldFinishingMethodId, PROCESSED);
		ArrayList counts = new ArrayList();
		counts.add(Integer.valueOf(updated));
		// Returned as Integers: updated first, then not updated.
		counts.add(Integer.valueOf((int) notUpdated));
		return counts;
	}

	/** Norm stock of the product line on the weekday of the delivery date (the product line is the first argument). */
	@Override
	public int getNormStockAmountForLine(long plpdID, long line, long productGroup, long toId, int sizeId, Date deliveryDate, int addStock, int priority,
			boolean forDelDate) throws ServerArchipelException {
		// The added stock comes after the clamp. For example, norm 4 with addStock 2 gives 6, and
		// a negative norm with addStock 2 gives 2.
		return (int) Math.max(oneLong("select AMOUNT from NORMSTOCKAMOUNT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and DAY_ID = ?", plpdID,
				ABSUtil.getABSDayOfWeek(deliveryDate)), 0L) + addStock;
	}

	@Override
	public int getNormStockAmountForLine(long plpdID, long line, long productGroup, long toId, int sizeId, Date deliveryDate, int addStock, int priority,
			boolean forDelDate, ProductListPerDistributionPoint prdListPer) throws ServerArchipelException {
		// A given product list's own ID wins over plpdID.
		return getNormStockAmountForLine(prdListPer != null ? prdListPer.getID() : plpdID, line, productGroup, toId, sizeId, deliveryDate, addStock,
				priority, forDelDate);
	}

	/** Standard delivery quantity of the distribution point's line of the product and size on the weekday of the date. */
	@Override
	public int getStandardAmountQuantityForLine(long distrPointId, Date deliveryDate, long customerId, long productId, long sizeId)
			throws ServerArchipelException {
		// A size of 0 or less takes any size, and the lowest product list ID is picked. Without a
		// product list the result is 0.
		long plpd = oneLong("select min(PRODUCTLISTPERDISTRIBPOINT_ID) from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? "
				+ "and (? <= 0 or SIZEDEFINITION_ID = ?)", distrPointId, productId, sizeId, sizeId);
		return plpd > 0 ? standardAmount(plpd, ABSUtil.getABSDayOfWeek(deliveryDate)) : 0;
	}

	@Override
	public int getStandardAmountQuantityForLine(DistributionPoint distributionPoint, Date deliveryDate, ProductListPerDistributionPoint productListPer,
			boolean useOrderingDeadline) throws ServerArchipelException {
		return productListPer == null ? 0 : standardAmount(productListPer.getID(), ABSUtil.getABSDayOfWeek(deliveryDate));
	}

	/** Standard quantity of the product at the distribution point over the period (days from the date). */
	@Override
	public int returnStdAmount(long distrPointId, Date deliveryDate, long customerId, long productId, int period) throws ServerArchipelException {
		int total = 0;
		// A period of 0 or less still counts one day. A period of 3 sums the date and the two days
		// after it.
		for (int i = 0; i < Math.max(period, 1); i++) {
			total += getStandardAmountQuantityForLine(distrPointId, ABSUtil.getDatePlusDays(deliveryDate, i), customerId, productId, -1L);
		}
		return total;
	}

	/**
	 * The departments (with number and description) of the customer with an order on the date,
	 * limited to the departments of the web user when one is given (the stock counting manager
	 * passes it second).
	 */
	@Override
	public ArrayList<Department> getAllDepartmentsForInternetOrderDate(long customerId, long webUserID, Date deliveryDate) throws ServerArchipelException {
		ArrayList<Department> departments = new ArrayList<Department>();
		// The web user filter works as in OF_WEBUSER: a user without departments of the customer
		// sees all of them. A user of 0 or less means no limit.
		for (Object[] r : rows("select D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION from DEPARTMENT D where D.CUSTOMER_ID = ? and (? <= 0 or not exists "
				+ "(select 1 from WEBUSERDEPARTMENT WD, WEBUSERCUSTOMER WC where WD.WEBUSERCUSTOMER_ID = WC.WEBUSERCUSTOMER_ID and WC.WEBUSER_ID = ? and "
				+ "WC.CUSTOMER_ID = D.CUSTOMER_ID) or exists "
				+ "(select 1 from WEBUSERDEPARTMENT WD, WEBUSERCUSTOMER WC where WD.WEBUSERCUSTOMER_ID = WC.WEBUSERCUSTOMER_ID and WC.WEBUSER_ID = ? and "
				+ "WD.DEPARTMENT_ID = D.DEPARTMENT_ID)) and exists (select 1 from INTERNETORDER T join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = "
				+ "T.DISTRIBUTIONPOINT_ID where DP.DEPARTMENT_ID = D.DEPARTMENT_ID and T.ORDERDATE = ?) order by D.DEPARTMENTNUMBER", customerId, webUserID,
				webUserID, webUserID, deliveryDate)) {
			Department department = new Department(asLong(r[0]));
			department.setNumber(asLong(r[1]));
			department.setDescription(asString(r[2]));
			departments.add(department);
		}
		return departments;
	}

	/** Orders of the customer on the dates (one distribution point, department or product when given). */
	@Override
	public ArrayList getInternetOrders(long customerId, ArrayList deliveryDates, long distrPointId, long departmentId, long deliveryRouteId, long productId)
			throws ServerArchipelException {
		ArrayList<InternetOrder> result = new ArrayList<InternetOrder>();
		if (deliveryDates == null) {
			return result;
		}
		for (Object d : deliveryDates) {
			// Each element is either a java.sql.Date or a Number turned into a date; any other
			// type fails with a ClassCastException.
			Date date = d instanceof Date ? (Date) d : ABSUtil.fromLongToDate(((Number) d).longValue());
			// One query per date, with new orders included and no web user limit.
			result.addAll(detail(date, date, customerId, -1L, -1L, true, -1L, productId));
		}
		List<InternetOrder> filtered = new ArrayList<InternetOrder>();
		for (InternetOrder o : result) {
			// Point and department are filtered in memory. With a department given, an order whose
			// point has no department is dropped.
			if (distrPointId <= 0 || o.getDistributionPoint().getID() == distrPointId) {
				if (departmentId <= 0 || (o.getDistributionPoint().getDepartment() != null && o.getDistributionPoint().getDepartment().getID() == departmentId)) {
					filtered.add(o);
				}
			}
		}
		return new ArrayList<InternetOrder>(filtered);
	}

	/**
	 * The order of the distribution point on the date with its lines, generated (status new, one
	 * line per product line of the point) when it has none. The language argument is not used
	 * for the lines.
	 */
	@Override
	public InternetOrder getInternetOrderForDistributionPoint(Date date, long customerId, long departmentId, long distributionPointId, String lang,
			int deliveryDayDetermination) throws ServerArchipelException {
		// When several orders exist on the date, the one with the lowest ID is taken.
		InternetOrder order = first("where T.ORDERDATE = ? and T.DISTRIBUTIONPOINT_ID = ? order by T.INTERNETORDER_ID", date, distributionPointId);
		if (order == null) {
			order = new InternetOrder(generateOrder(distributionPointId, date));
		}
		load(order);
		// Norm stock and standard amounts come fresh from the product lists and replace the stored
		// values in memory.
		loadInternetOrderLineReferenceDetails(order);
		return order;
	}

	/** Creates the new order of the distribution point on the date with a line per product line of the point; returns its ID. */
	private long generateOrder(long distributionPointId, Date date) throws ServerArchipelException {
		// An existing order is returned as is, so repeated calls make no second order.
		long existing = oneLong("select min(INTERNETORDER_ID) from INTERNETORDER where ORDERDATE = ? and DISTRIBUTIONPOINT_ID = ?", date, distributionPointId);
		if (existing > 0) {
			return existing;
		}
		InternetOrder order = new InternetOrder();
		order.setDate(date);
		order.setDistributionPoint(new DistributionPoint(distributionPointId));
		order.setStatus(NEW);
		int day = ABSUtil.getABSDayOfWeek(date);
		ArrayList<InternetOrderLine> lines = new ArrayList<InternetOrderLine>();
		for (Object[] r : rows("select P.PRODUCTLISTPERDISTRIBPOINT_ID, P.PRODUCT_ID, P.SIZEDEFINITION_ID, P.FINISHINGMETHOD_ID from PRODUCTLISTPERDISTRIBPOINT P "
				+ "where P.DISTRIBUTIONPOINT_ID = ? order by P.COUNTSEQUENCE, P.PRODUCTLISTPERDISTRIBPOINT_ID", distributionPointId)) {
			InternetOrderLine l = new InternetOrderLine();
			l.setProduct(r[1] == null ? null : new Product(asLong(r[1])));
			l.setSizeDefinition(r[2] == null ? null : new SizeDefinition(asLong(r[2])));
			l.setFinishingMethod(r[3] == null ? null : new FinishingMethod(asLong(r[3])));
			// Type 1 is a stock count line and status -1 means not counted.
			l.setType(1);
			l.setStatus(-1);
			l.setNormStockAmount(Integer.valueOf((int) Math.max(oneLong("select AMOUNT from NORMSTOCKAMOUNT where PRODUCTLISTPERDISTRIBPOINT_ID = ? "
					+ "and DAY_ID = ?", r[0], day), 0L)));
			l.setStandardDeliveryAmount(Integer.valueOf(standardAmount(asLong(r[0]), day)));
			lines.add(l);
		}
		order.setInternetOrderLines(lines);
		// create writes the lines through actionsAfterCreatePO.
		return create(order);
	}

	/** Generates the orders of the customer's distribution points (all when -1) for the date; returns nothing. */
	@Override
	public void createInternetOrdersForWeb(long customerId, long distributionPointId, Date dateFrom, long webUserID) throws ServerArchipelException {
		for (Long dp : ids("select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where "
				+ "D.CUSTOMER_ID = ? and (? <= 0 or DP.DISTRIBUTIONPOINT_ID = ?) order by 1", customerId, distributionPointId, distributionPointId)) {
			// Points that already have an order on the date keep it.
			generateOrder(dp.longValue(), dateFrom);
		}
	}

	/** Clears the counts of the distribution point's order on the date: quantities 0, lines not counted, order new again. */
	@Override
	public void clearCountsForDepartment(long customerId, long departmentId, long distributionPointId, Date date) throws ServerArchipelException {
		// Only orders that are not processed are cleared. Point and department of 0 or less leave
		// that filter open.
		for (Long id : ids("select T.INTERNETORDER_ID from INTERNETORDER T where T.ORDERDATE = ? and T.STATUS < ? and (? <= 0 or T.DISTRIBUTIONPOINT_ID = ?) "
				+ "and (? <= 0 or T.DISTRIBUTIONPOINT_ID in (select DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT where DEPARTMENT_ID = ?)) and" + OF_CUSTOMER,
				date, PROCESSED, distributionPointId, distributionPointId, departmentId, departmentId, customerId)) {
			update("update INTERNETORDERLINE set QUANTITY = 0, STATUS = -1 where INTERNETORDER_ID = ?", id);
			update("update INTERNETORDER set STATUS = ?, CONFIRMATIONTIMESTAMP = null where INTERNETORDER_ID = ?", NEW, id);
		}
	}

	/** Confirmed orders of the customer's distribution point (all when -1) on the date go back to counted. */
	@Override
	public void revokeConfirmation(long customerId, long distributionPointId, long plantId, Date date) throws ServerArchipelException {
		// Only confirmed orders on the date change.
		update("update INTERNETORDER T set STATUS = ?, CONFIRMATIONTIMESTAMP = null where T.STATUS = ? and T.ORDERDATE = ? and (? <= 0 or "
				+ "T.DISTRIBUTIONPOINT_ID = ?) and" + OF_CUSTOMER, COUNTED, CONFIRMED, date, distributionPointId, distributionPointId, customerId);
	}

	@Override
	public void revokeConfirmationPerInternetOrders(ArrayList<InternetOrder> internetOrders) throws ServerArchipelException {
		for (InternetOrder o : internetOrders) {
			// The status condition leaves orders that are not confirmed unchanged.
			update("update INTERNETORDER set STATUS = ?, CONFIRMATIONTIMESTAMP = null where INTERNETORDER_ID = ? and STATUS = ?", COUNTED, o.getID(), CONFIRMED);
		}
	}

	/** Stores the order and its lines as entered on the web. */
	@Override
	public void updateInternetOrdersForWeb(InternetOrder internetOrder) throws ServerArchipelException {
		// store writes the lines through actionsAfterStorePO.
		store(internetOrder);
	}

	/** Orders of the customer with the status (the callers pass the status as second argument). */
	@Override
	public ArrayList<InternetOrder> getConfirmedOrders(long customerId, int status) throws ServerArchipelException {
		return withLines(list("where T.STATUS = ? and" + OF_CUSTOMER + "order by T.ORDERDATE, T.DISTRIBUTIONPOINT_ID", status, customerId));
	}

	/** Writes the processed orders of the log's order list (IDs) with their dates to the log. */
	@Override
	public void getProcessedOrdersForCustomer(long customerId, LALogFile logReport) throws ServerArchipelException {
		for (Object o : logReport.getOrderList()) {
			// The list holds numbers or values asLong can read.
			long id = o instanceof Number ? ((Number) o).longValue() : asLong(o);
			// Only processed orders of the customer are logged; other IDs are passed over.
			Object date = one("select T.ORDERDATE from INTERNETORDER T where T.INTERNETORDER_ID = ? and T.STATUS = ? and" + OF_CUSTOMER, id, PROCESSED,
					customerId);
			if (date != null) {
				logReport.write("Order " + id + " of " + asDate(date) + " is already processed");
			}
		}
	}

	/**
	 * Counts the item of the stock count transaction: the line of its product on the distribution
	 * point's order of the delivery date gets one more counted piece.
	 */
	@Override
	public void processImportStockCountTransaction(UniqueItem item, DistributionPoint distributionPoint, Date deliveryDate, String startDateTime,
			String stopDateTime) throws ServerArchipelException {
		// Generates the order when the point has none on the date.
		long orderID = generateOrder(distributionPoint.getID(), deliveryDate);
		long productID = oneLong("select PRODUCT_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", item.getID());
		// Every line of the product gets one more piece, one for each size. Without a line of the
		// product, nothing is counted.
		update("update INTERNETORDERLINE set QUANTITY = QUANTITY + 1, STATUS = 0 where INTERNETORDER_ID = ? and PRODUCT_ID = ?", orderID, productID);
		// Only a new order becomes counted; a confirmed or processed order keeps its status.
		update("update INTERNETORDER set STATUS = ? where INTERNETORDER_ID = ? and STATUS = ?", COUNTED, orderID, NEW);
	}

	@Override
	public InternetOrder getInternetOrder(long customerId, long orderId) throws ServerArchipelException {
		InternetOrder order = first("where T.INTERNETORDER_ID = ? and" + OF_CUSTOMER, orderId, customerId);
		if (order != null) {
			loadDetails(order);
		}
		return order;
	}

	/** The line (by ID, or of the order and product when no ID is given), null when none. */
	@Override
	public InternetOrderLine getInternetOrderLine(long orderLineId, long customerId, long orderId, long productId) throws ServerArchipelException {
		// Without a line ID, the line of the order and product with the lowest ID is taken.
		ArrayList<InternetOrderLine> found = orderLineId > 0 ? lines("where INTERNETORDERLINE_ID = ?", orderLineId)
				: lines("where INTERNETORDER_ID = ? and PRODUCT_ID = ? order by INTERNETORDERLINE_ID", orderId, productId);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Numbers (as text) of the web user's customers with counted, not confirmed orders from today
	 * on that the user sees: all orders of the customer when the user has no department of it,
	 * otherwise those of the user's departments.
	 */
	@Override
	public ArrayList<String> getCountedInternetOrderCustomersForLogOff(long webUserID) throws ServerArchipelException {
		ArrayList<String> result = new ArrayList<String>();
		// Each customer number appears once, and only orders from today on count.
		for (Object[] r : rows("select distinct C.CUSTOMERNUMBER from INTERNETORDER T join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = "
				+ "T.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID "
				+ "join WEBUSERCUSTOMER WC on WC.CUSTOMER_ID = C.CUSTOMER_ID where WC.WEBUSER_ID = ? and T.STATUS = ? and T.ORDERDATE >= ? and (not "
				+ "exists (select 1 from WEBUSERDEPARTMENT WD where WD.WEBUSERCUSTOMER_ID = WC.WEBUSERCUSTOMER_ID) or D.DEPARTMENT_ID in (select "
				+ "WD.DEPARTMENT_ID from WEBUSERDEPARTMENT WD where WD.WEBUSERCUSTOMER_ID = WC.WEBUSERCUSTOMER_ID)) order by 1", webUserID, COUNTED,
				ABSUtil.getTruncSysdate())) {
			result.add(String.valueOf(asLong(r[0])));
		}
		return result;
	}

	/**
	 * Generates the orders of the dates for the customer's distribution points with product lines,
	 * as the stock counting manager asks: of the stock count schedule (-1: all), of the web user's
	 * departments (-1: all) and of the departments numbered in the range (-1: open). The languages
	 * and the report run do not change which orders are made.
	 */
	@Override
	public void generateInternetOrders(ArrayList<Date> dates, long customerId, long stockCountScheduleId, long languageID1, long languageID2,
			long webUserID, long fromDepartmentNo, long toDepartmentNo, long reportRunId) throws ServerArchipelException {
		for (Date date : dates) {
			// Only points with at least one product list get an order.
			for (Long dp : ids("select T.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT T join DEPARTMENT D on D.DEPARTMENT_ID = T.DEPARTMENT_ID where "
					+ "D.CUSTOMER_ID = ? and (? <= 0 or T.DISTRIBUTIONPOINT_ID in (select DISTRIBUTIONPOINT_ID from STOCKCOUNTSCHEDULEDIST where "
					+ "STOCKCOUNTSCHEDULE_ID = ?)) and" + OF_WEBUSER + "and (? <= 0 or D.DEPARTMENTNUMBER >= ?) and (? <= 0 or D.DEPARTMENTNUMBER <= ?) "
					+ "and exists (select 1 from PRODUCTLISTPERDISTRIBPOINT P where P.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID) order by 1", customerId,
					stockCountScheduleId, stockCountScheduleId, webUserID, webUserID, fromDepartmentNo, fromDepartmentNo, toDepartmentNo, toDepartmentNo)) {
				generateOrder(dp.longValue(), date);
			}
		}
	}

	/** Logs the customer's confirmed quantities of the coming deliveries (the mail itself is sent by the caller's process). */
	@Override
	public void emailFutureDeliveryQty(long customerId) throws ServerArchipelException {
		for (InternetOrder o : getConfirmedOrders(customerId, CONFIRMED)) {
			logger.info("Future delivery of order " + o.getID() + " on " + o.getDate() + ": " + o.getInternetOrderLines().size() + " lines");
		}
	}

	/** The order goes back to counted so it can be confirmed again. */
	@Override
	public void resetStockCountOrder(long internetOrderId) throws ServerArchipelException {
		// No status condition: an order of any status, processed too, goes back to counted.
		update("update INTERNETORDER set STATUS = ?, CONFIRMATIONTIMESTAMP = null where INTERNETORDER_ID = ?", COUNTED, internetOrderId);
	}

	/** The packing deadline of the customer's stock count schedule of the distribution point, null when none. */
	@Override
	public Time getOrderingDeadlineTimeForInternetOrder(long productId, long customerId, long delPointId) throws ServerArchipelException {
		Object t = one("select min(S.PACKINGDEADLINE) from STOCKCOUNTSCHEDULE S join STOCKCOUNTSCHEDULEDIST D on D.STOCKCOUNTSCHEDULE_ID = "
				+ "S.STOCKCOUNTSCHEDULE_ID where S.CUSTOMER_ID = ? and D.DISTRIBUTIONPOINT_ID = ?", customerId, delPointId);
		Timestamp ts = asTimestamp(t);
		// When the value is not a timestamp, a LocalTime is converted; any other value gives null.
		return ts != null ? new Time(ts.getTime()) : (t instanceof java.time.LocalTime ? Time.valueOf((java.time.LocalTime) t) : null);
	}

	/** The ID of an element of the callers' order lists (order IDs, or orders). */
	private static long orderID(Object o) {
		// The list elements are either orders or IDs.
		return o instanceof InternetOrder ? ((InternetOrder) o).getID() : SqlRows.toLong(o);
	}

	/**
	 * The not processed orders (IDs, as the stock count order screen passes them) may be
	 * confirmed until the extended deadline (date and time as milliseconds).
	 */
	@Override
	public void updateExtendedOrderDeadline(ArrayList internetOrderIDs, long extendedDeadline) throws ServerArchipelException {
		for (Object o : internetOrderIDs) {
			// Processed orders are passed over without notice.
			update("update INTERNETORDER set EXTENDEDDEADLINE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = CURRENT_TIMESTAMP where INTERNETORDER_ID = ? "
					+ "and STATUS < ?", ABSUtil.fromLongToTimestamp(extendedDeadline), getSysUserID(), orderID(o), PROCESSED);
		}
	}

	/**
	 * The count of the not processed orders (IDs; 0 or less: no order) is skipped: their lines
	 * count as not counted (quantity 0, status -1) and the orders are confirmed, so processing
	 * them leaves the standard delivery unchanged.
	 */
	@Override
	public void skipOrders(ArrayList internetOrderIDs) throws ServerArchipelException {
		for (Object o : internetOrderIDs) {
			long id = orderID(o);
			// IDs of 0 or less, unknown orders and processed orders are passed over.
			if (id <= 0 || !exists("select 1 from INTERNETORDER where INTERNETORDER_ID = ? and STATUS < ?", id, PROCESSED)) {
				continue;
			}
			update("update INTERNETORDERLINE set QUANTITY = 0, STATUS = -1 where INTERNETORDER_ID = ?", id);
			// Confirming stamps the current time.
			update("update INTERNETORDER set STATUS = ?, CONFIRMATIONTIMESTAMP = CURRENT_TIMESTAMP where INTERNETORDER_ID = ?", CONFIRMED, id);
		}
	}

	/**
	 * Generates the order of the distribution point given by customer, department and
	 * distribution point numbers (as the stock count screen passes them) on the date; returns its
	 * ID, -1 when the point does not exist. The order is committed: the screen's call commits
	 * nothing itself and goes on with the returned ID.
	 */
	@Override
	public long generateInternetOrder(long customerNumber, long departmentNumber, long distributionPointNumber, Date date) throws ServerArchipelException {
		// When the numbers match several points, the lowest ID is taken.
		long dp = oneLong("select min(DP.DISTRIBUTIONPOINT_ID) from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join "
				+ "CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID where C.CUSTOMERNUMBER = ? and D.DEPARTMENTNUMBER = ? and DP.DISTRIBUTIONPOINTNUMBER = ?",
				customerNumber, departmentNumber, distributionPointNumber);
		if (dp <= 0) {
			return -1L;
		}
		long id = generateOrder(dp, date);
		// The commit lets the screen go on with the ID.
		Transaction.commit();
		return id;
	}
}
