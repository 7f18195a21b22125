/*
 * Maps internal value history rows to InternalValueHistory objects and back, and offers reads per
 * item and deletes per plant. An insert works out the row's plant in SQL from the item, so callers
 * never pass a plant. That stored plant is the key for deleteHistory and deleteHistoryUntil, while
 * reads filter only by item ID. getCollection returns rows ordered by year and week, and
 * getLastInternalValueHistory relies on that order to pick the latest row.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.InternalValueHistory;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SelectionCriteria.ConditionObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Internal value history (table INTERNALVALUEHISTORY): per year and week the internal value
 * percentage of a unique item or a non-unique item of a plant, written by the internal value
 * calculation. PLANT_ID is the plant of the item's business unit (of the customer's default
 * business unit for a non-unique item).
 */
@Repository
public class PDInternalValueHistory extends PersistenceDelegate<InternalValueHistory> implements IPDInternalValueHistory {

	/**
	 * Column 8 (plant_id) is selected but not read into the object. read uses fixed positions, so
	 * this order must stay in step with it.
	 */
	private static final String COLUMNS = " ivh.internalvaluehistory_id, ivh.uniqueitem_id, ivh.nonuniqueitem_id, ivh.year, ivh.week, ivh.percentage, ivh.numberofwashes,"
			+ " ivh.plant_id, ivh.systemuser_id, ivh.timestamp ";

	/** The plant of the item bound twice next (unique item, then non-unique item). */
	private static final String PLANT_SQL = "coalesce((select bu.plant_id from UNIQUEITEM ui join BUSINESSUNIT bu on bu.businessunit_id = ui.businessunit_id where ui.uniqueitem_id = ?),"
			+ " (select bu.plant_id from NONUNIQUEITEM nui join WEARERINVENTORY wi on wi.wearerinventory_id = nui.wearerinventory_id"
			+ " join WEAREREMPLOYMENT we on we.weareremployment_id = wi.weareremployment_id join WEARER w on w.wearer_id = we.wearer_id"
			+ " join CUSTOMER c on c.customer_id = w.customer_id join BUSINESSUNIT bu on bu.businessunit_id = c.defaultbusinessunit_id where nui.nonuniqueitem_id = ?))";

	public PDInternalValueHistory() {
		TABLENAME = "INTERNALVALUEHISTORY";
		TABLENAME_ID = "INTERNALVALUEHISTORY_ID";
		// The insert takes 11 parameters: seven values, the two item IDs for PLANT_SQL, then the
		// user and the timestamp.
		CREATE = "insert into INTERNALVALUEHISTORY (internalvaluehistory_id, uniqueitem_id, nonuniqueitem_id, year, week, percentage, numberofwashes, plant_id,"
				+ " systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?, " + PLANT_SQL + ", ?, ?)";
		LOAD = "select" + COLUMNS + " from INTERNALVALUEHISTORY ivh where ivh.internalvaluehistory_id = ? ";
		// Only the percentage, the number of washes, the user and the timestamp change here. The
		// item, year, week and plant stay as inserted.
		STORE = "update INTERNALVALUEHISTORY set percentage = ?, numberofwashes = ?, systemuser_id = ?, timestamp = ? where internalvaluehistory_id = ? ";
		REMOVE = "delete from INTERNALVALUEHISTORY where internalvaluehistory_id = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, InternalValueHistory h, long sysUserID) throws Exception {
		// Each item ID is bound twice, once into its own column and once into PLANT_SQL, and a
		// missing item binds NULL in both places.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_INTERNALVALUEHISTORY");
		Long uiID = h.getUniqueItem() != null ? Long.valueOf(h.getUniqueItem().getID()) : null;
		Long nuiID = h.getNonUniqueItem() != null ? Long.valueOf(h.getNonUniqueItem().getID()) : null;
		DbUtils.bind(stmt, id, uiID, nuiID, h.getYear(), h.getWeek(), h.getPercentage(), h.getNumberOfWashes(), uiID, nuiID, sysUserID,
				new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The object gets its ID only after the insert has run.
		h.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, InternalValueHistory h, long sysUserID) throws Exception {
		DbUtils.bind(stmt, h.getPercentage(), h.getNumberOfWashes(), sysUserID, new Timestamp(System.currentTimeMillis()), h.getID());
		// An update that hits no row is reported as a NO_DATA_FOUND SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InternalValueHistory h) throws Exception {
		// A missing row raises NO_DATA_FOUND before read runs, so the object's fields stay
		// unchanged.
		stmt.setLong(1, h.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, h);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Skips column 1, because the caller sets the ID, and column 8, the plant. getLong gives 0 for
	 * NULL, so an absent item becomes a null reference.
	 */
	private static void read(ResultSet rs, InternalValueHistory h) throws SQLException {
		long id = rs.getLong(2);
		h.setUniqueItem(id > 0 ? new UniqueItemPool(id) : null);
		id = rs.getLong(3);
		h.setNonUniqueItem(id > 0 ? new NonUniqueItem(id) : null);
		h.setYear(rs.getInt(4));
		h.setWeek(rs.getInt(5));
		h.setPercentage(rs.getDouble(6));
		h.setNumberOfWashes(rs.getInt(7));
		h.setSystemUserID(rs.getLong(9));
		h.setTimestamp(rs.getTimestamp(10));
	}

	/**
	 * Exceptions go to ExceptionHandlerServer.handle, and the statement and result set are closed
	 * either way.
	 */
	private ArrayList<InternalValueHistory> select(String where, Object... values) throws ServerArchipelException {
		ArrayList<InternalValueHistory> list = new ArrayList<InternalValueHistory>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from INTERNALVALUEHISTORY ivh " + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				InternalValueHistory h = new InternalValueHistory(rs.getLong(1));
				read(rs, h);
				list.add(h);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The history of one item: conditions "uniqueItem" or "nonUniqueItem" (the item's ID). */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Only these two conditions are read, and any other condition in the criteria is ignored.
		// Each one is bound twice for the (? is null or ...) test, so a missing condition does not
		// filter, and with both missing every row comes back.
		Long uiID = conditionID(sc, "uniqueItem");
		Long nuiID = conditionID(sc, "nonUniqueItem");
		return select("where (? is null or ivh.uniqueitem_id = ?) and (? is null or ivh.nonuniqueitem_id = ?) order by ivh.year, ivh.week, ivh.internalvaluehistory_id",
				uiID, uiID, nuiID, nuiID);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/**
	 * A condition value is either a persistent object, whose ID is used, or a Number. A null
	 * criteria, a missing condition or a null value gives null.
	 */
	private static Long conditionID(SelectionCriteria sc, String field) {
		ConditionObject co = sc == null ? null : sc.getConditionForField(field);
		if (co == null || co.value == null) {
			return null;
		}
		return Long.valueOf(co.value instanceof obvatia.bl.PersistentObject ? ((obvatia.bl.PersistentObject) co.value).getID() : ((Number) co.value).longValue());
	}

	/** Removes the plant's history of the week (a rerun in the same week recalculates it). */
	@Override
	public void deleteHistory(int year, int week, long plantID) throws ServerArchipelException {
		// Matches the exact year, week and plant, where the plant is the one PLANT_SQL stored at
		// insert.
		exec("delete from INTERNALVALUEHISTORY where year = ? and week = ? and plant_id = ?", year, week, plantID);
	}

	/** Purges the plant's history up to and including the week. */
	@Override
	public void deleteHistoryUntil(int year, int week, long plantID) throws ServerArchipelException {
		// Example: year Y and week 10 remove the plant's rows of every year before Y and of weeks
		// 1 to 10 of Y.
		exec("delete from INTERNALVALUEHISTORY where plant_id = ? and (year < ? or (year = ? and week <= ?))", plantID, year, year, week);
	}

	/** The latest history row (by year and week) of the selection; null without one. */
	@Override
	public InternalValueHistory getLastInternalValueHistory(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList list = getCollection(sc);
		// getCollection orders by year, week, then ID. The last element is therefore the latest
		// week and, within that week, the row with the highest ID.
		return list.isEmpty() ? null : (InternalValueHistory) list.get(list.size() - 1);
	}

	/**
	 * Sends SQLExceptions from UniqueItemPDHelper.exec to ExceptionHandlerServer.handle.
	 */
	private static void exec(String sql, Object... values) throws ServerArchipelException {
		try {
			UniqueItemPDHelper.exec(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}
}
