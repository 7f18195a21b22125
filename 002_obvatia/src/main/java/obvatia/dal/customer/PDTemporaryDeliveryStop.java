/*
 * Reads and writes temporary delivery stops with JDBC statements on the connection of the current
 * Transaction, and answers whether stops cover a given day. Single-stop inserts, updates and
 * deletes run through the base class with the statements passed to the constructor; create and
 * store bind the array from values() to them, and read maps a row in FIELDS order back to an
 * object. The date questions join LINES_OF, which picks lines by customer, product, size,
 * finishing method and distribution point, with the covers predicate; their parameter arrays are
 * lineParams and covers(date) concatenated in placeholder order. Bulk inserts number new rows as
 * the current maximum id plus rownum, and commit only when doCommit is set or the inventory import
 * is not a test run.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the temporary delivery stops of standard delivery lines (table
 * TEMPORARYDELIVERYSTOP, children of the standard delivery line). A stop covers every year's weeks
 * TEMPORARYSTOPSTARTWEEK to TEMPORARYSTOPENDWEEK (over the year end when the start is the later
 * week), or the year weeks TEMPORARYSTOPSTARTYEAR/TEMPSTOPSTARTWEEKFORYEAR to
 * TEMPORARYSTOPENDYEAR/TEMPSTOPENDWEEKFORYEAR, or the dates STARTDATE to ENDDATE; the rent flags
 * say whether the stop also stops the rent of each kind.
 */
@Repository
public class PDTemporaryDeliveryStop extends PDPOChild<TemporaryDeliveryStop> implements IPDTemporaryDeliveryStop {

	private static final Logger logger = Logger.getLogger(PDTemporaryDeliveryStop.class);

	/**
	 * The column order here is the binding order for the insert, after the id, and the order in
	 * which read takes columns by index.
	 */
	private static final String FIELDS = "TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPENDWEEK, YEARLYSTOPRETURNWEEK, "
			+ "TEMPRENTSTOPWEEK, TEMPRENTSTOPYEARWEEK, TEMPSTOPRENTFORDATE, STARTDATE, ENDDATE, TEMPORARYSTOPSTARTYEAR, TEMPSTOPSTARTWEEKFORYEAR, "
			+ "TEMPORARYSTOPENDYEAR, TEMPSTOPENDWEEKFORYEAR, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Prefixes every column with the tds alias: the first explicitly and the rest by replacing
	 * each ", " separator. Without the alias, columns such as STANDARDDELIVERYLINE_ID would be
	 * ambiguous once LINES_OF joins other tables.
	 */
	private static final String SELECT = "select tds." + FIELDS.replace(", ", ", tds.") + " from TEMPORARYDELIVERYSTOP tds ";

	/** The lines of the customer's product (size, finishing method, distribution point when given > 0). */
	private static final String LINES_OF = "join STANDARDDELIVERYLINE sdl on sdl.STANDARDDELIVERYLINE_ID = tds.STANDARDDELIVERYLINE_ID "
			+ "join PRODUCTLISTPERDISTRIBPOINT pldp on pldp.PRODUCTLISTPERDISTRIBPOINT_ID = sdl.PRODUCTLISTPERDISTRIBPOINT_ID "
			+ "join PRODUCTLISTPERCUSTOMER plpc on plpc.PRODUCTLISTPERCUSTOMER_ID = pldp.PRODUCTLISTPERCUSTOMER_ID "
			+ "where (? <= 0 or plpc.CUSTOMER_ID = ?) and plpc.PRODUCT_ID = ? and (? <= 0 or plpc.SIZEDEFINITION_ID = ?) "
			+ "and (? <= 0 or plpc.FINISHINGMETHOD_ID = ?) and (? <= 0 or pldp.DISTRIBUTIONPOINT_ID = ?) ";

	/**
	 * The insert takes 16 placeholders, one per column of FIELDS. The update sets the same columns
	 * minus the id and puts the id last, which is why store appends the id after values().
	 */
	public PDTemporaryDeliveryStop() {
		super("insert into TEMPORARYDELIVERYSTOP (" + FIELDS + ") values (" + getParams(16) + ")",
				"update TEMPORARYDELIVERYSTOP set STANDARDDELIVERYLINE_ID = ?, TEMPORARYSTOPSTARTWEEK = ?, TEMPORARYSTOPENDWEEK = ?, YEARLYSTOPRETURNWEEK = ?, "
						+ "TEMPRENTSTOPWEEK = ?, TEMPRENTSTOPYEARWEEK = ?, TEMPSTOPRENTFORDATE = ?, STARTDATE = ?, ENDDATE = ?, TEMPORARYSTOPSTARTYEAR = ?, "
						+ "TEMPSTOPSTARTWEEKFORYEAR = ?, TEMPORARYSTOPENDYEAR = ?, TEMPSTOPENDWEEKFORYEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where TEMPORARYDELIVERYSTOP_ID = ?",
				"delete from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ?");
		TABLENAME = "TEMPORARYDELIVERYSTOP";
		TABLENAME_ID = "TEMPORARYDELIVERYSTOP_ID";
		// Deletes every stop of one standard delivery line and is bound to that line's id.
		REMOVE_ALL = "delete from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = ?";
	}

	/**
	 * The condition that the stop covers a day: its year (?), week (?) three times each as the
	 * parameters of covers(date) give them, then the date twice.
	 */
	private static String covers(boolean forRent) {
		// Each date form counts only when its start is set (> 0 or not null), and with forRent
		// also only when its own rent flag is 'Y'. When the start week is later than the end week,
		// the weekly range wraps over the year end: start 50 and end 3 cover weeks 52 and 2 but
		// not week 10. Year weeks compare as year * 100 + week, so year 20 week 50 (2050) to year
		// 21 week 5 (2105) contains year 21 week 2 (2102).
		return "((tds.TEMPORARYSTOPSTARTWEEK > 0 and tds.TEMPORARYSTOPENDWEEK > 0" + (forRent ? " and tds.TEMPRENTSTOPWEEK = 'Y'" : "")
				+ " and ((tds.TEMPORARYSTOPSTARTWEEK <= tds.TEMPORARYSTOPENDWEEK and ? between tds.TEMPORARYSTOPSTARTWEEK and tds.TEMPORARYSTOPENDWEEK) "
				+ "or (tds.TEMPORARYSTOPSTARTWEEK > tds.TEMPORARYSTOPENDWEEK and (? >= tds.TEMPORARYSTOPSTARTWEEK or ? <= tds.TEMPORARYSTOPENDWEEK)))) "
				+ "or (tds.TEMPORARYSTOPSTARTYEAR > 0" + (forRent ? " and tds.TEMPRENTSTOPYEARWEEK = 'Y'" : "")
				+ " and ? * 100 + ? >= tds.TEMPORARYSTOPSTARTYEAR * 100 + tds.TEMPSTOPSTARTWEEKFORYEAR "
				+ "and ? * 100 + ? <= tds.TEMPORARYSTOPENDYEAR * 100 + tds.TEMPSTOPENDWEEKFORYEAR) "
				+ "or (tds.STARTDATE <= ? and tds.ENDDATE >= ?" + (forRent ? " and tds.TEMPSTOPRENTFORDATE = 'Y'" : "") + ")) ";
	}

	/**
	 * The nine values follow the placeholders of covers(boolean) in order: the week three times
	 * for the weekly branch, then (year, week) twice for the year-week bounds, then the date twice
	 * for STARTDATE <= ? and ENDDATE >= ?. yw[0] takes the year role and yw[1] the week role.
	 */
	private static Object[] covers(Date date) {
		int[] yw = ABSUtil.getYearWeekNumber(date);
		return new Object[] { yw[1], yw[1], yw[1], yw[0], yw[1], yw[0], yw[1], date, date };
	}

	private static Object[] concat(Object[] a, Object... b) {
		Object[] all = new Object[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/**
	 * Each optional filter of LINES_OF has the form (? <= 0 or column = ?), so its value is bound
	 * twice; the product id is required and bound once. Passing 0 or -1 for customer, size,
	 * finishing method or distribution point disables that filter, for 9 values in all.
	 */
	private static Object[] lineParams(long customerId, long productId, long sizeId, long fmId, long distributionPointId) {
		return new Object[] { customerId, customerId, productId, sizeId, sizeId, fmId, fmId, distributionPointId, distributionPointId };
	}

	@Override
	protected long getParentID(PersistentObject po) {
		TemporaryDeliveryStop tds = (TemporaryDeliveryStop) po;
		// Returns 0 when the stop has no line attached.
		return tds.getStandardDeliveryLine() != null ? tds.getStandardDeliveryLine().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "Temporary delivery stop " + po.getID();
	}

	private static String yn(boolean b) {
		return b ? "Y" : "N";
	}

	/**
	 * The order matches the update's SET list and the insert columns after the id. Booleans are
	 * stored as 'Y'/'N', and the timestamp is reset to now on every write.
	 */
	private static Object[] values(TemporaryDeliveryStop t, long lineID, long sysUserID) {
		return new Object[] { lineID, t.getTemporaryStopStartWeek(), t.getTemporaryStopEndWeek(), t.getYearlyStopReturnWeek(), yn(t.isTempRentStopWeek()),
				yn(t.isTempRentStopYearWeek()), yn(t.isTempStopRentForDate()), t.getStartDate(), t.getEndDate(), t.getTemporaryStopStartYear(),
				t.getTemporaryStopStartYearWeek(), t.getTemporaryStopEndYear(), t.getTemporaryStopEndYearWeek(), sysUserID,
				new Timestamp(System.currentTimeMillis()) };
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, TemporaryDeliveryStop tds, long sysUserID) throws Exception {
		// The id is fetched before binding so it can be put first, matching FIELDS, and it is
		// copied onto the object only after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "TEMPORARYDELIVERYSTOP");
		DbUtils.bind(stmt, concat(new Object[] { id }, values(tds, parentID, sysUserID)));
		stmt.executeUpdate();
		tds.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, TemporaryDeliveryStop tds, long sysUserID) throws Exception {
		DbUtils.bind(stmt, concat(values(tds, parentID, sysUserID), tds.getID()));
		// Zero rows updated means the id no longer exists. This is reported as an SQLException
		// carrying the NO_DATA_FOUND code rather than passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private static TemporaryDeliveryStop read(ResultSet rs) throws SQLException {
		int i = 1;
		// Columns are read by position in FIELDS order, so this must change together with FIELDS.
		// A flag is true only for the exact string "Y", so a null or 'N' column reads as false.
		// The line is a new object holding only its id.
		TemporaryDeliveryStop t = new TemporaryDeliveryStop(rs.getLong(i++));
		t.setStandardDeliveryLine(new StandardDeliveryLine(rs.getLong(i++)));
		t.setTemporaryStopStartWeek(rs.getInt(i++));
		t.setTemporaryStopEndWeek(rs.getInt(i++));
		t.setYearlyStopReturnWeek(rs.getInt(i++));
		t.setTempRentStopWeek("Y".equals(rs.getString(i++)));
		t.setTempRentStopYearWeek("Y".equals(rs.getString(i++)));
		t.setTempStopRentForDate("Y".equals(rs.getString(i++)));
		t.setStartDate(rs.getDate(i++));
		t.setEndDate(rs.getDate(i++));
		t.setTemporaryStopStartYear(rs.getInt(i++));
		t.setTemporaryStopStartYearWeek(rs.getInt(i++));
		t.setTemporaryStopEndYear(rs.getInt(i++));
		t.setTemporaryStopEndYearWeek(rs.getInt(i++));
		t.setSystemUserID(rs.getLong(i++));
		t.setTimestamp(rs.getTimestamp(i++));
		// Marks the object as already present in the database.
		t.setDbFlag('U');
		return t;
	}

	private ArrayList<TemporaryDeliveryStop> query(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<TemporaryDeliveryStop> al = new ArrayList<TemporaryDeliveryStop>();
		try {
			// Any failure goes to ExceptionHandlerServer.handle. If that returns, the caller gets
			// the rows read so far, possibly none, and the finally block always closes the result
			// set and the statement.
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(read(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	private int update(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Returns the affected row count, or 0 when the failure was handled and control came
			// back.
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public ArrayList<TemporaryDeliveryStop> loadAll(long standardDeliveryLineID) throws ServerArchipelException {
		// Ordered by start date, with the id breaking ties so the order is stable.
		return query(SELECT + "where tds.STANDARDDELIVERYLINE_ID = ? order by tds.STARTDATE, tds.TEMPORARYDELIVERYSTOP_ID", standardDeliveryLineID);
	}

	@Override
	public void load(TemporaryDeliveryStop tds) throws ServerArchipelException {
		load(tds, true);
	}

	@Override
	public void load(TemporaryDeliveryStop tds, boolean logNoDataFound) throws ServerArchipelException {
		// Looks the stop up by the id already set on the argument. When no row is found the
		// NO_DATA_FOUND error is handed to the handler and the argument is left unchanged.
		ArrayList<TemporaryDeliveryStop> al = query(SELECT + "where tds.TEMPORARYDELIVERYSTOP_ID = ?", tds.getID());
		if (al.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		copy(al.get(0), tds);
	}

	/**
	 * Fills the caller's object in place, so load returns nothing and the caller keeps the same
	 * instance.
	 */
	private static void copy(TemporaryDeliveryStop from, TemporaryDeliveryStop to) {
		to.setID(from.getID());
		to.setStandardDeliveryLine(from.getStandardDeliveryLine());
		to.setTemporaryStopStartWeek(from.getTemporaryStopStartWeek());
		to.setTemporaryStopEndWeek(from.getTemporaryStopEndWeek());
		to.setYearlyStopReturnWeek(from.getYearlyStopReturnWeek());
		to.setTempRentStopWeek(from.isTempRentStopWeek());
		to.setTempRentStopYearWeek(from.isTempRentStopYearWeek());
		to.setTempStopRentForDate(from.isTempStopRentForDate());
		to.setStartDate(from.getStartDate());
		to.setEndDate(from.getEndDate());
		to.setTemporaryStopStartYear(from.getTemporaryStopStartYear());
		to.setTemporaryStopStartYearWeek(from.getTemporaryStopStartYearWeek());
		to.setTemporaryStopEndYear(from.getTemporaryStopEndYear());
		to.setTemporaryStopEndYearWeek(from.getTemporaryStopEndYearWeek());
		to.setSystemUserID(from.getSystemUserID());
		to.setTimestamp(from.getTimestamp());
		to.setDbFlag('U');
	}

	// ------------------------------------------------------------------ questions of delivery and invoicing

	/** True when a stop of the customer's product (at the distribution point, when given) stops its rent on the date. */
	@Override
	public boolean hasTempDelStopForRent(long customerId, long productId, long sizeId, long fmId, long distributionPointId, Date date)
			throws ServerArchipelException {
		// LINES_OF ends in a where clause, so the covers predicate is joined with "and". Its 9
		// line parameters are followed by the 9 date parameters.
		return !query(SELECT + LINES_OF + "and " + covers(true), concat(lineParams(customerId, productId, sizeId, fmId, distributionPointId), covers(date)))
				.isEmpty();
	}

	/** True when a stop of the product at the distribution point stops its delivery on the date. */
	@Override
	public boolean hasTemporaryDeliveryStop(long productId, long sizeId, long fmId, long distributionPointId, Date date) throws ServerArchipelException {
		// Passing -1 as the customer disables the customer filter, so stops of any customer's line
		// for the product count, and rent flags are not required.
		return !query(SELECT + LINES_OF + "and " + covers(false), concat(lineParams(-1, productId, sizeId, fmId, distributionPointId), covers(date)))
				.isEmpty();
	}

	/** The days from start to end on which a stop of the customer's product (at the distribution point) stops its rent. */
	@Override
	public ArrayList allDatesForTemporaryDeliveryStopForRent(long customerId, long productId, long sizeId, long fmId, long distributionPointId,
			Date start, Date end) throws ServerArchipelException {
		ArrayList<Date> dates = new ArrayList<Date>();
		// Loads the stops of the matching lines once, whatever their rent flags, and tests each
		// day in Java with stopsRentOn instead of issuing one query per day. When there are no
		// stops, or either bound is null, the result is an empty list.
		ArrayList<TemporaryDeliveryStop> stops = query(SELECT + LINES_OF, lineParams(customerId, productId, sizeId, fmId, distributionPointId));
		if (stops.isEmpty() || start == null || end == null) {
			return dates;
		}
		// Both bounds are inclusive, and a start after the end gives no days. The break adds each
		// day at most once, even when several stops cover it.
		for (Date d = start; !d.after(end); d = ABSUtil.getDatePlusDays(d, 1)) {
			for (TemporaryDeliveryStop tds : stops) {
				if (stopsRentOn(tds, d)) {
					dates.add(d);
					break;
				}
			}
		}
		return dates;
	}

	/** The same rule as covers(true), for a loaded stop. */
	private static boolean stopsRentOn(TemporaryDeliveryStop t, Date d) {
		int[] yw = ABSUtil.getYearWeekNumber(d);
		int s = t.getTemporaryStopStartWeek();
		int e = t.getTemporaryStopEndWeek();
		// Wrap-around weeks as in covers: with start 50 and end 3, week 1 matches through the
		// second alternative.
		if (t.isTempRentStopWeek() && s > 0 && e > 0 && (s <= e ? yw[1] >= s && yw[1] <= e : yw[1] >= s || yw[1] <= e)) {
			return true;
		}
		int yearWeek = yw[0] * 100 + yw[1];
		if (t.isTempRentStopYearWeek() && t.getTemporaryStopStartYear() > 0
				&& yearWeek >= t.getTemporaryStopStartYear() * 100 + t.getTemporaryStopStartYearWeek()
				&& yearWeek <= t.getTemporaryStopEndYear() * 100 + t.getTemporaryStopEndYearWeek()) {
			return true;
		}
		// The null checks stand in for the SQL comparisons, which are never true on a null date.
		return t.isTempStopRentForDate() && t.getStartDate() != null && t.getEndDate() != null && !d.before(t.getStartDate()) && !d.after(t.getEndDate());
	}

	// ------------------------------------------------------------------ overlapping stops (contract manager)

	/** Ids of the dated stops of the customer's product that overlap the period. */
	@Override
	public ArrayList getOverlappingTemporaryDelStops(long customerId, long productId, long sizeId, long fmId, Date startDate, Date endDate)
			throws ServerArchipelException {
		ArrayList<Long> ids = new ArrayList<Long>();
		// Two periods overlap when each starts on or before the other's end. That is why endDate
		// is bound to STARTDATE <= ? and startDate to ENDDATE >= ?: days 1 to 10 and days 5 to 20
		// overlap because 1 <= 20 and 10 >= 5. The distribution point is -1 here, so all of the
		// product's lines count.
		for (TemporaryDeliveryStop tds : query(SELECT + LINES_OF + "and tds.STARTDATE <= ? and tds.ENDDATE >= ?",
				concat(lineParams(customerId, productId, sizeId, fmId, -1), endDate, startDate))) {
			ids.add(Long.valueOf(tds.getID()));
		}
		return ids;
	}

	@Override
	public void removeOverlappingTempStops(ArrayList ids) throws ServerArchipelException {
		for (Object id : ids) {
			// Each element is read through Number, which accepts the Long ids that
			// getOverlappingTemporaryDelStops returns. Each delete runs as its own statement in
			// the current transaction.
			update("delete from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ?", ((Number) id).longValue());
		}
	}

	/** The overlapping stops take the period of the new stop. */
	@Override
	public void updateOverlappingTempDelStops(ArrayList ids, Date startDate, Date endDate) throws ServerArchipelException {
		for (Object id : ids) {
			// Only the period and the timestamp change; the rent flags and the weekly fields are
			// kept.
			update("update TEMPORARYDELIVERYSTOP set STARTDATE = ?, ENDDATE = ?, TIMESTAMP = ? where TEMPORARYDELIVERYSTOP_ID = ?", startDate, endDate,
					new Timestamp(System.currentTimeMillis()), ((Number) id).longValue());
		}
	}

	// ------------------------------------------------------------------ automatic stops

	@Override
	public void createAutomaticTemporaryStopForCustomer(long customerId, Date dateActive, boolean doCommit) throws ServerArchipelException {
		// A plant id of -1 disables the plant filter.
		createAutomaticTemporaryStopForCustomer(-1, customerId, dateActive, doCommit);
	}

	/**
	 * Every standard delivery line of the customer still running on the date (of the plant, when
	 * given) gets a dated stop (rent stopped too) from the date to the maximum date, unless it
	 * already has one from that date.
	 */
	@Override
	public void createAutomaticTemporaryStopForCustomer(long plantId, long customerId, Date dateActive, boolean doCommit) throws ServerArchipelException {
		// New ids are the current maximum id plus rownum, so each inserted row gets the next
		// number in sequence. The weekly start and end are 0, so the weekly branch of covers never
		// matches these rows, and only the date-rent flag is 'Y'. Because of the left join, a
		// plant id > 0 excludes lines without a plant department, since a null PLANT_ID never
		// equals it. The not exists clause makes a repeated run for the same date insert nothing
		// more.
		update("insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPENDWEEK, "
				+ "YEARLYSTOPRETURNWEEK, TEMPRENTSTOPWEEK, TEMPRENTSTOPYEARWEEK, TEMPSTOPRENTFORDATE, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select (select coalesce(max(t.TEMPORARYDELIVERYSTOP_ID), 0) from TEMPORARYDELIVERYSTOP t) + rownum, sdl.STANDARDDELIVERYLINE_ID, 0, 0, 0, "
				+ "'N', 'N', 'Y', ?, ?, ?, ? from STANDARDDELIVERYLINE sdl "
				+ "join STANDARDDELIVERY sd on sd.STANDARDDELIVERY_ID = sdl.STANDARDDELIVERY_ID "
				+ "join DISTRIBUTIONPOINT dp on dp.DISTRIBUTIONPOINT_ID = sd.DISTRIBUTIONPOINT_ID "
				+ "join DEPARTMENT d on d.DEPARTMENT_ID = dp.DEPARTMENT_ID "
				+ "left join PLANTDEPARTMENT pd on pd.PLANTDEPARTMENT_ID = sd.PLANTDEPARTMENT_ID "
				+ "where d.CUSTOMER_ID = ? and (? <= 0 or pd.PLANT_ID = ?) and (sdl.DATEINACTIVE is null or sdl.DATEINACTIVE >= ?) "
				+ "and not exists (select 1 from TEMPORARYDELIVERYSTOP x where x.STANDARDDELIVERYLINE_ID = sdl.STANDARDDELIVERYLINE_ID and x.STARTDATE = ?)",
				dateActive, ABSUtil.getABSMaxDate(), getSysUserID(), new Timestamp(System.currentTimeMillis()), customerId, plantId, plantId, dateActive,
				dateActive);
		if (doCommit) {
			Transaction.commit();
		}
	}

	// ------------------------------------------------------------------ web service

	/** The stop of the object's standard delivery line with the same start (date, or weeks); null when there is none. */
	@Override
	public TemporaryDeliveryStop getTemporaryDeliveryStopForWS(TemporaryDeliveryStop tds) throws ServerArchipelException {
		// With a start date the match is on line and date alone. Otherwise all three week start
		// fields must be equal. When several rows match, the first one the query returns is used.
		ArrayList<TemporaryDeliveryStop> al = tds.getStartDate() != null
				? query(SELECT + "where tds.STANDARDDELIVERYLINE_ID = ? and tds.STARTDATE = ?", getParentID(tds), tds.getStartDate())
				: query(SELECT + "where tds.STANDARDDELIVERYLINE_ID = ? and tds.TEMPORARYSTOPSTARTWEEK = ? and tds.TEMPORARYSTOPSTARTYEAR = ? and tds.TEMPSTOPSTARTWEEKFORYEAR = ?",
						getParentID(tds), tds.getTemporaryStopStartWeek(), tds.getTemporaryStopStartYear(), tds.getTemporaryStopStartYearWeek());
		return al.isEmpty() ? null : al.get(0);
	}

	@Override
	public void removeWS(TemporaryDeliveryStop tds) throws ServerArchipelException {
		TemporaryDeliveryStop db = getTemporaryDeliveryStopForWS(tds);
		if (db != null) {
			update("delete from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ?", db.getID());
		}
	}

	@Override
	public void storeWS(TemporaryDeliveryStop tds) throws ServerArchipelException {
		TemporaryDeliveryStop db = getTemporaryDeliveryStopForWS(tds);
		if (db != null) {
			// Taking over the id of the stop found makes store update that row. When none is
			// found, the object keeps the id it came with.
			tds.setID(db.getID());
		}
		store(tds);
	}

	// ------------------------------------------------------------------ incidental inventory

	/**
	 * Incidental inventory received at the customer (the file's lines "product code;quantity"): the
	 * running standard delivery lines of each product with a positive quantity get a dated stop (rent
	 * going on) from the inventory date for factor days; with testRun 1 nothing is stored. Each line
	 * is logged.
	 */
	@Override
	public void processReceiveIncidentalInventory(String fileContents, long customerId, Date inventoryDate, int factor, int testRun,
			long absLogProcessJobID, long businessUnitID) throws ServerArchipelException {
		if (fileContents == null) {
			return;
		}
		// The end date is inclusive: factor 3 gives the inventory date plus 2 days, so three days
		// in all. Factor 0 or less is raised to 1, which makes the stop last only the inventory
		// date.
		Date end = ABSUtil.getDatePlusDays(inventoryDate, Math.max(factor, 1) - 1);
		// Splitting on an optional \r accepts both Windows and Unix line endings. Lines without a
		// second field or without a product code are skipped without logging.
		for (String line : fileContents.split("\\r?\\n")) {
			String[] parts = line.split(";");
			if (parts.length < 2 || parts[0].trim().length() == 0) {
				continue;
			}
			int quantity;
			try {
				quantity = Integer.parseInt(parts[1].trim());
			} catch (NumberFormatException e) {
				logger.warn("Incidental inventory (job " + absLogProcessJobID + "): line not read: " + line);
				continue;
			}
			if (quantity <= 0) {
				continue;
			}
			// A test run counts 0 stopped lines but is still logged below. All three rent flags
			// are 'N', so the rent keeps running, and rows get ids as in the automatic stop.
			// Repeated imports are not checked for existing stops.
			int stopped = testRun == 1 ? 0 : update("insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, "
					+ "TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPENDWEEK, YEARLYSTOPRETURNWEEK, TEMPRENTSTOPWEEK, TEMPRENTSTOPYEARWEEK, TEMPSTOPRENTFORDATE, "
					+ "STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP) select (select coalesce(max(t.TEMPORARYDELIVERYSTOP_ID), 0) from TEMPORARYDELIVERYSTOP t) "
					+ "+ rownum, sdl.STANDARDDELIVERYLINE_ID, 0, 0, 0, 'N', 'N', 'N', ?, ?, ?, ? from STANDARDDELIVERYLINE sdl "
					+ "join PRODUCTLISTPERDISTRIBPOINT pldp on pldp.PRODUCTLISTPERDISTRIBPOINT_ID = sdl.PRODUCTLISTPERDISTRIBPOINT_ID "
					+ "join PRODUCTLISTPERCUSTOMER plpc on plpc.PRODUCTLISTPERCUSTOMER_ID = pldp.PRODUCTLISTPERCUSTOMER_ID "
					+ "join PRODUCT p on p.PRODUCT_ID = plpc.PRODUCT_ID where plpc.CUSTOMER_ID = ? and p.CODE = ? "
					+ "and (sdl.DATEINACTIVE is null or sdl.DATEINACTIVE >= ?)", inventoryDate, end, getSysUserID(),
					new Timestamp(System.currentTimeMillis()), customerId, parts[0].trim(), inventoryDate);
			logger.info("Incidental inventory (job " + absLogProcessJobID + ", business unit " + businessUnitID + "): product " + parts[0].trim()
					+ ", quantity " + quantity + ", " + stopped + " standard delivery line(s) stopped until " + end);
		}
		// the import commits its stops itself, as the Oracle import did; its manager call does not commit
		if (testRun != 1) {
			// A single commit after the loop puts the stops of all file lines in one transaction.
			Transaction.commit();
		}
	}
}
