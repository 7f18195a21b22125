/*
 * Reads and writes market segment rows, each a code plus the user and time of its last change. The
 * constructor hands the base class the table's insert, update, load and delete SQL. loadInfo,
 * create and store fill in statements made from that SQL, while getCollection builds and runs its
 * own query from SelectionCriteria, sorted by code. Every read maps columns through fill, whose
 * positions follow SELECT.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.MarketSegment;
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
 * Persistence delegate of the market segments of the customers (table MARKETSEGMENT).
 */
@Repository
public class PDMarketSegment extends PersistenceDelegate<MarketSegment> implements IPDMarketSegment {

	/**
	 * The always-true "0=0" lets LOAD and getCollection append each further condition with " and
	 * ", without checking whether a where clause exists yet.
	 */
	private static final String SELECT = "select ms.MARKETSEGMENT_ID, ms.CODE, ms.SYSTEMUSER_ID, ms.TIMESTAMP from MARKETSEGMENT ms where 0=0";

	public PDMarketSegment() {
		TABLENAME = "MARKETSEGMENT";
		TABLENAME_ID = "MARKETSEGMENT_ID";
		CREATE = "insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update MARKETSEGMENT set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MARKETSEGMENT_ID = ?";
		LOAD = SELECT + " and ms.MARKETSEGMENT_ID = ?";
		REMOVE = "delete from MARKETSEGMENT where MARKETSEGMENT_ID = ?";
	}

	/**
	 * Maps a criteria property to a column, ignoring case: "Id" or "marketsegment_id" give
	 * ms.MARKETSEGMENT_ID, and "CODE" gives ms.CODE. Any other name throws
	 * IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("MARKETSEGMENT_ID")) {
			return "ms.MARKETSEGMENT_ID";
		}
		if (property.equalsIgnoreCase("code")) {
			return "ms.CODE";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDMarketSegment");
	}

	/**
	 * Positions 1 to 4 are those of SELECT, so reordering its columns means changing these indexes
	 * too.
	 */
	private static void fill(ResultSet rs, MarketSegment ms) throws SQLException {
		ms.setID(rs.getLong(1));
		ms.setCode(rs.getString(2));
		ms.setSystemUserID(rs.getLong(3));
		ms.setTimestamp(rs.getTimestamp(4));
	}

	@Override
	public ArrayList<MarketSegment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria, or one for which getSQLWhere gives null, selects every segment and
		// binds nothing.
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<MarketSegment> al = new ArrayList<MarketSegment>();
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " and " + where) + " order by ms.CODE");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				MarketSegment ms = new MarketSegment();
				fill(rs, ms);
				al.add(ms);
			}
		} catch (Exception e) {
			// Failures go to the shared handler. The result set and statement are closed in any
			// case, and if the handler returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MarketSegment ms) throws Exception {
		ResultSet rs = null;
		try {
			// The ID is the only placeholder of LOAD. Only the result set is closed here, since
			// the statement belongs to the caller.
			stmt.setLong(1, ms.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, ms);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, MarketSegment ms, long sysUserID) throws Exception {
		// A positive ID on the object is kept, so ID 17 is inserted as 17. An ID of 0 or below
		// draws the next value of SEQ_MARKETSEGMENT.
		long id = ms.getID() > 0 ? ms.getID() : getSequenceNextVal(Transaction.getConnection(), "SEQ_MARKETSEGMENT");
		stmt.setLong(1, id);
		stmt.setString(2, ms.getCode());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MarketSegment ms, long sysUserID) throws Exception {
		stmt.setString(1, ms.getCode());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, ms.getID());
		// No updated row means no segment has this ID, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
}
