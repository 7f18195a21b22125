/*
 * Persists Season objects as children of a season type through PDPOChild. The parent ID comes from
 * getParentID and is written to SEASONTYPE_ID, and every create or store rewrites the season's
 * SEASONWEEK rows through storeWeeks. Reads go through query, which builds Season objects in
 * SELECT's column order and can attach their week numbers; ints serves single-column integer
 * lookups. The remaining methods report which weeks are still free in a season type and which
 * seasons apply to a customer's product list line.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.customer.SeasonWeek;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the seasons of a season type (table SEASON, children of the season type)
 * with their weeks (SEASONWEEK, week numbers 1 to 53; a week belongs to one season of a type).
 * Seasonal product list lines of a customer carry a season type (PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID).
 */
@Repository
public class PDSeason extends PDPOChild<Season> implements IPDSeason {

	/**
	 * The trailing space lets callers append "where …" directly.
	 */
	private static final String SELECT = "select s.SEASON_ID, s.SEASONTYPE_ID, s.CODE, s.SYSTEMUSER_ID, s.TIMESTAMP from SEASON s ";

	/**
	 * Returns week numbers in ascending order. Callers who pass their own statement to
	 * loadAllSeasonWeeksAsInts must prepare this same single-parameter query.
	 */
	private static final String WEEKS = "select WEEKNUMBER from SEASONWEEK where SEASON_ID = ? order by WEEKNUMBER";

	public PDSeason() {
		super("insert into SEASON (SEASON_ID, SEASONTYPE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
				"update SEASON set SEASONTYPE_ID = ?, CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SEASON_ID = ?",
				"delete from SEASON where SEASON_ID = ?");
		TABLENAME = "SEASON";
		TABLENAME_ID = "SEASON_ID";
		// Deletes all seasons of one season type, bound with the type's ID.
		REMOVE_ALL = "delete from SEASON where SEASONTYPE_ID = ?";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		Season s = (Season) po;
		// A season without a season type gives parent ID 0.
		return s.getSeasonType() != null ? s.getSeasonType().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "Season " + ((Season) po).getCode();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, Season s, long sysUserID) throws Exception {
		// The weeks are stored after the insert, because the SEASONWEEK rows need the new
		// SEASON_ID.
		long id = getTableNextID(Transaction.getConnection(), "SEASON");
		DbUtils.bind(stmt, id, parentID, s.getCode(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		s.setID(id);
		storeWeeks(s, sysUserID);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, Season s, long sysUserID) throws Exception {
		// The ID is bound last; the weeks are rewritten only when the season row existed.
		DbUtils.bind(stmt, parentID, s.getCode(), sysUserID, new Timestamp(System.currentTimeMillis()), s.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		storeWeeks(s, sysUserID);
	}

	@Override
	protected void actionsBeforeRemove(long parentID, Season s) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Clears the season's weeks, which refer to it by SEASON_ID.
			stmt = Transaction.getConnection().prepareStatement("delete from SEASONWEEK where SEASON_ID = ?");
			DbUtils.bind(stmt, s.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The season's weeks (week numbers or SeasonWeek objects) replace those it had. */
	private void storeWeeks(Season s, long sysUserID) throws SQLException {
		PreparedStatement stmt = null;
		try {
			// Delete-then-insert leaves exactly the given list: stored weeks 3 and 4 with a list
			// of 4 and 5 end as rows 4 and 5. A null list leaves the season with no weeks.
			stmt = Transaction.getConnection().prepareStatement("delete from SEASONWEEK where SEASON_ID = ?");
			DbUtils.bind(stmt, s.getID());
			stmt.executeUpdate();
			// The delete statement is closed before the variable is reused; the finally block
			// closes the insert statement.
			DbUtils.close(stmt);
			stmt = Transaction.getConnection().prepareStatement("insert into SEASONWEEK (SEASON_ID, WEEKNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)");
			for (Object w : s.getAllWeeks() == null ? new ArrayList<Object>() : s.getAllWeeks()) {
				// Elements may be SeasonWeek objects or Numbers, such as the Integers returned by
				// loadAllSeasonWeeksAsInts; any other type throws ClassCastException.
				int week = w instanceof SeasonWeek ? ((SeasonWeek) w).getWeekNumber() : ((Number) w).intValue();
				DbUtils.bind(stmt, s.getID(), week, sysUserID, new Timestamp(System.currentTimeMillis()));
				stmt.executeUpdate();
			}
		} finally {
			DbUtils.close(stmt);
		}
	}

	private ArrayList<Season> query(String sql, boolean withWeeks, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Season> al = new ArrayList<Season>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Season s = new Season(rs.getLong(1));
				s.setSeasonType(new SeasonType(rs.getLong(2)));
				s.setCode(rs.getString(3));
				s.setSystemUserID(rs.getLong(4));
				s.setTimestamp(rs.getTimestamp(5));
				s.setDbFlag('U');
				al.add(s);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Weeks are loaded after the season result set is closed, with one query per season.
		if (withWeeks) {
			for (Season s : al) {
				s.setAllWeeks(loadAllSeasonWeeksAsInts(null, s.getID()));
			}
		}
		return al;
	}

	/** The seasons of the season type, by code, with their week numbers. */
	@Override
	public ArrayList<Season> loadAll(long seasonTypeID) throws ServerArchipelException {
		return query(SELECT + "where s.SEASONTYPE_ID = ? order by s.CODE", true, seasonTypeID);
	}

	@Override
	public void load(Season s) throws ServerArchipelException {
		load(s, true);
	}

	@Override
	public void load(Season s, boolean logNoDataFound) throws ServerArchipelException {
		loadSeasonMinInfo(s);
		s.setAllWeeks(loadAllSeasonWeeksAsInts(null, s.getID()));
	}

	/** The season's code and season type, without its weeks. */
	@Override
	public void loadSeasonMinInfo(PersistentObject po) throws ServerArchipelException {
		Season s = (Season) po;
		ArrayList<Season> al = query(SELECT + "where s.SEASON_ID = ?", false, s.getID());
		if (al.isEmpty()) {
			// When the handler returns, s is left as it was.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		s.setSeasonType(al.get(0).getSeasonType());
		s.setCode(al.get(0).getCode());
		s.setSystemUserID(al.get(0).getSystemUserID());
		s.setTimestamp(al.get(0).getTimestamp());
		s.setDbFlag('U');
	}

	/** The weeks 1 to 53 that no other season of the season type has (the season's own are free for it). */
	@Override
	public ArrayList getAvailableWeeksForSeasonType(long seasonId, long seasonTypeId) throws ServerArchipelException {
		// Example: the type has season 1 with weeks 1–13 and season 2 with weeks 14–26. For
		// seasonId 2 the result is 14 to 53. A new season with ID 0 counts the weeks of every
		// season of the type as used.
		ArrayList<Integer> used = ints("select sw.WEEKNUMBER from SEASONWEEK sw, SEASON s where s.SEASON_ID = sw.SEASON_ID and s.SEASONTYPE_ID = ? "
				+ "and s.SEASON_ID <> ?", seasonTypeId, seasonId);
		ArrayList<Integer> free = new ArrayList<Integer>();
		for (int week = 1; week <= 53; week++) {
			// Both sides are Integer objects, so contains compares values.
			if (!used.contains(Integer.valueOf(week))) {
				free.add(Integer.valueOf(week));
			}
		}
		return free;
	}

	private ArrayList<Integer> ints(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Integer> al = new ArrayList<Integer>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(Integer.valueOf(rs.getInt(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList getSeasonsForProductSizeFM(long customerId, long productId, long sizeId, long finishingMethodId) throws ServerArchipelException {
		// The default overloads consider ended lines as well as active ones, and they fetch the
		// week numbers.
		return getSeasonsForProductSizeFM(customerId, productId, sizeId, finishingMethodId, false, true);
	}

	@Override
	public ArrayList getSeasonsForProductSizeFM(long customerId, long productId, long sizeId, long finishingMethodId, boolean onlyActive)
			throws ServerArchipelException {
		return getSeasonsForProductSizeFM(customerId, productId, sizeId, finishingMethodId, onlyActive, true);
	}

	/**
	 * The seasons of the season type of the customer's product list line of the product (size and
	 * finishing method when given > 0; with onlyActive a line that has not ended), with their weeks
	 * when asked.
	 */
	@Override
	public ArrayList getSeasonsForProductSizeFM(long customerId, long productId, long sizeId, long finishingMethodId, boolean onlyActive,
			boolean fetchWeekNumbers) throws ServerArchipelException {
		// Size and finishing method are each bound twice, and a value of 0 or less disables that
		// filter: size 0 with finishing method 5 matches any size with method 5. onlyActive keeps
		// lines whose DATEINACTIVE is null or today or later, and the "in" returns each season
		// once.
		return query(SELECT + "where s.SEASONTYPE_ID in (select plpc.SEASONTYPE_ID from PRODUCTLISTPERCUSTOMER plpc where plpc.CUSTOMER_ID = ? "
				+ "and plpc.PRODUCT_ID = ? and (? <= 0 or plpc.SIZEDEFINITION_ID = ?) and (? <= 0 or plpc.FINISHINGMETHOD_ID = ?) "
				+ (onlyActive ? "and (plpc.DATEINACTIVE is null or plpc.DATEINACTIVE >= current_date) " : "") + ") order by s.CODE", fetchWeekNumbers,
				customerId, productId, sizeId, sizeId, finishingMethodId, finishingMethodId);
	}

	@Override
	public ArrayList<SeasonWeek> loadAllSeasonWeeks(long seasonId) throws ServerArchipelException {
		ArrayList<SeasonWeek> weeks = new ArrayList<SeasonWeek>();
		for (Integer week : ints(WEEKS, seasonId)) {
			// Only the week number is set; the objects carry no season.
			SeasonWeek sw = new SeasonWeek();
			sw.setWeekNumber(week.intValue());
			weeks.add(sw);
		}
		return weeks;
	}

	@Override
	public boolean isWeekDefinedForSeasonType(long seasonTypeId, int weekNumber) throws ServerArchipelException {
		// True when any season of the type already has this week.
		return !ints("select sw.WEEKNUMBER from SEASONWEEK sw, SEASON s where s.SEASON_ID = sw.SEASON_ID and s.SEASONTYPE_ID = ? and sw.WEEKNUMBER = ?",
				seasonTypeId, weekNumber).isEmpty();
	}

	/** The season's week numbers, read with the caller's prepared statement of WEEKS when it gives one. */
	@Override
	public ArrayList loadAllSeasonWeeksAsInts(PreparedStatement ps, long seasonId) throws ServerArchipelException {
		if (ps == null) {
			return ints(WEEKS, seasonId);
		}
		ArrayList<Integer> al = new ArrayList<Integer>();
		ResultSet rs = null;
		try {
			// The caller's statement is bound and executed, and only the result set is closed, so
			// the statement can be reused across seasons.
			DbUtils.bind(ps, seasonId);
			rs = ps.executeQuery();
			while (rs.next()) {
				al.add(Integer.valueOf(rs.getInt(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs);
		}
		return al;
	}
}
