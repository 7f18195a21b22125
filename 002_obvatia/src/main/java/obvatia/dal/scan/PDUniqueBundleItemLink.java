/*
 * Persists the links between a bundle and the items packed in it, one row per link with the time
 * the bundle was scanned. The static helpers hold the column mapping: values gives bundle ID, item
 * ID and scan time for create and store, and read fills a link from a result row, leaving the ID
 * to the caller. getCollection filters the link table through selection criteria, with
 * getDBColumnByProperty mapping the bundle property to its column. updateUniqueItem writes the
 * bundle onto the item's own row through UniqueItemPDHelper.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueBundleItemLink;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The garments packed in a bundle (table UNIQUEBUNDLEITEMLINK), with the time of the bundle scan.
 */
@Repository
public class PDUniqueBundleItemLink extends PersistenceDelegate<UniqueBundleItemLink> implements IPDUniqueBundleItemLink {

	/**
	 * Six columns under alias ubil; CREATE strips the alias to get plain names for the insert, and
	 * read takes positions 2 to 6 of this order. The leading and trailing spaces let it sit
	 * between select and from.
	 */
	private static final String COLUMNS = " ubil.uniquebundleitemlink_id, ubil.uniquebundle_id, ubil.uniqueitem_id, ubil.bundlescandate, ubil.systemuser_id, ubil.timestamp ";

	/**
	 * LOAD, STORE and REMOVE end with the link ID; STORE's five values come before it, in the
	 * order store binds them.
	 */
	public PDUniqueBundleItemLink() {
		TABLENAME = "UNIQUEBUNDLEITEMLINK";
		TABLENAME_ID = "UNIQUEBUNDLEITEMLINK_ID";
		CREATE = "insert into UNIQUEBUNDLEITEMLINK (" + COLUMNS.replace("ubil.", "") + ") values (" + getParams(6) + ")";
		LOAD = "select" + COLUMNS + " from UNIQUEBUNDLEITEMLINK ubil where ubil.uniquebundleitemlink_id = ? ";
		STORE = "update UNIQUEBUNDLEITEMLINK set uniquebundle_id = ?, uniqueitem_id = ?, bundlescandate = ?, systemuser_id = ?, timestamp = ? where uniquebundleitemlink_id = ? ";
		REMOVE = "delete from UNIQUEBUNDLEITEMLINK where uniquebundleitemlink_id = ? ";
	}

	/**
	 * Returns bundle ID, item ID and scan time in column order. A missing bundle or item gives
	 * null; a missing scan time becomes the current time, so a link is written with a scan time in
	 * every case.
	 */
	private static Object[] values(UniqueBundleItemLink l) {
		return new Object[] { l.getUniqueBundle() != null ? Long.valueOf(l.getUniqueBundle().getID()) : null,
				l.getUniqueItem() != null ? Long.valueOf(l.getUniqueItem().getID()) : null,
				l.getBundleScanDate() != null ? l.getBundleScanDate() : new Timestamp(System.currentTimeMillis()) };
	}

	/**
	 * Takes the ID from the sequence SEQ_UNIQUEBUNDLEITEMLINK rather than a table counter, binds
	 * the six CREATE values in order (ID, bundle, item, scan time, user, now) and sets the ID on
	 * the link.
	 */
	@Override
	public long create(PreparedStatement stmt, UniqueBundleItemLink l, long sysUserID) throws Exception {
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_UNIQUEBUNDLEITEMLINK");
		Object[] v = values(l);
		DbUtils.bind(stmt, id, v[0], v[1], v[2], sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		l.setID(id);
		return id;
	}

	/**
	 * Binds in STORE order with the link ID last; zero updated rows raises NO_DATA_FOUND.
	 */
	@Override
	public void store(PreparedStatement stmt, UniqueBundleItemLink l, long sysUserID) throws Exception {
		Object[] v = values(l);
		DbUtils.bind(stmt, v[0], v[1], v[2], sysUserID, new Timestamp(System.currentTimeMillis()), l.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * No row for the ID raises NO_DATA_FOUND; otherwise read fills everything but the ID, which
	 * the link already has.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueBundleItemLink l) throws Exception {
		stmt.setLong(1, l.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, l);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * An ID of 0 or below (getLong gives 0 for NULL) leaves the bundle or item null; otherwise
	 * ID-only objects are set, the item as a UniqueItemPool.
	 */
	private static void read(ResultSet rs, UniqueBundleItemLink l) throws SQLException {
		long id = rs.getLong(2);
		l.setUniqueBundle(id > 0 ? new UniqueBundle(id) : null);
		id = rs.getLong(3);
		l.setUniqueItem(id > 0 ? new UniqueItemPool(id) : null);
		l.setBundleScanDate(rs.getTimestamp(4));
		l.setSystemUserID(rs.getLong(5));
		l.setTimestamp(rs.getTimestamp(6));
	}

	/** The links matching the selection (conditions on the UNIQUEBUNDLEITEMLINK columns, e.g. UNIQUEBUNDLE_ID). */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			String where = getSQLWhere(sc);
			// A blank condition counts as none, so no where keyword is added and nothing is bound;
			// links come ordered by link ID, so repeated reads list them the same way.
			boolean hasWhere = where != null && where.trim().length() > 0;
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from UNIQUEBUNDLEITEMLINK ubil" + (hasWhere ? " where " + where : "")
					+ " order by ubil.uniquebundleitemlink_id");
			if (hasWhere) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueBundleItemLink l = new UniqueBundleItemLink(rs.getLong(1));
				read(rs, l);
				list.add(l);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Same result as getCollection for the same criteria.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** The column of a selection field: the bundle of the links (UNIQUEBUNDLE_ID). */
	@Override
	public String getDBColumnByProperty(String property) {
		// Matching ignores case, so uniquebundle_id works too; every other property falls through
		// to the base class mapping.
		if (property.equalsIgnoreCase("UNIQUEBUNDLE_ID")) {
			return "ubil.uniquebundle_id";
		}
		return super.getDBColumnByProperty(property);
	}

	/** The item records the bundle it is packed in. */
	@Override
	public void updateUniqueItem(long uniqueItemID, long uniqueBundleID) throws ServerArchipelException {
		try {
			// A bundle ID of 0 or below is written as null, which unlinks the item from any
			// bundle; the item's timestamp becomes now. An unknown item ID changes no row and is
			// not reported.
			UniqueItemPDHelper.exec("update UNIQUEITEM set uniquebundle_id = ?, timestamp = ? where uniqueitem_id = ?", uniqueBundleID > 0 ? Long.valueOf(uniqueBundleID) : null,
					new Timestamp(System.currentTimeMillis()), uniqueItemID);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}
}
