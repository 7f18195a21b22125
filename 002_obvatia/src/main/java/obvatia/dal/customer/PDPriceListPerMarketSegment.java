/*
 * Maps PriceListPerMarketSegment objects to rows that hold only an id, the last system user and a
 * timestamp. The constructor fills the SQL strings of the PersistenceDelegate base. loadInfo,
 * create and store each receive a prepared statement and bind values in the placeholder order of
 * LOAD, CREATE and STORE, so each expects the statement built from its matching string.
 * getCollection prepares its own query on the transaction's connection and maps every row it
 * returns.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PriceListPerMarketSegment;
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
 * Persistence delegate of the price lists per market segment (table PRICELISTPERMARKETSEGMENT). The object carries only its id; the row keeps
 * who changed it last and when.
 */
@Repository
public class PDPriceListPerMarketSegment extends PersistenceDelegate<PriceListPerMarketSegment> implements IPDPriceListPerMarketSegment {

	public PDPriceListPerMarketSegment() {
		TABLENAME = "PRICELISTPERMARKETSEGMENT";
		TABLENAME_ID = "PRICELISTPERMARKETSEGMENT_ID";
		CREATE = "insert into PRICELISTPERMARKETSEGMENT (PRICELISTPERMARKETSEGMENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)";
		STORE = "update PRICELISTPERMARKETSEGMENT set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRICELISTPERMARKETSEGMENT_ID = ?";
		LOAD = "select PRICELISTPERMARKETSEGMENT_ID, SYSTEMUSER_ID, TIMESTAMP from PRICELISTPERMARKETSEGMENT where PRICELISTPERMARKETSEGMENT_ID = ?";
		REMOVE = "delete from PRICELISTPERMARKETSEGMENT where PRICELISTPERMARKETSEGMENT_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Matching ignores case, and only the id can be used in selection criteria; any other
		// property, such as "timestamp", throws.
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("PRICELISTPERMARKETSEGMENT_ID")) {
			return "PRICELISTPERMARKETSEGMENT_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDPriceListPerMarketSegment");
	}

	@Override
	public ArrayList<PriceListPerMarketSegment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria leave out the where clause, so every row is selected, ordered by id.
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PriceListPerMarketSegment> al = new ArrayList<PriceListPerMarketSegment>();
		try {
			stmt = Transaction.getConnection().prepareStatement("select PRICELISTPERMARKETSEGMENT_ID, SYSTEMUSER_ID, TIMESTAMP from PRICELISTPERMARKETSEGMENT"
					+ (where == null ? "" : " where " + where) + " order by PRICELISTPERMARKETSEGMENT_ID");
			// Variables are bound only when a where clause was built, because otherwise the query
			// has no placeholders.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PriceListPerMarketSegment po = new PriceListPerMarketSegment(rs.getLong(1));
				po.setSystemUserID(rs.getLong(2));
				po.setTimestamp(rs.getTimestamp(3));
				al.add(po);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read before the failure are
			// still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PriceListPerMarketSegment po) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, po.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as an SQLException whose vendor code is NO_DATA_FOUND.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, PriceListPerMarketSegment po, long sysUserID) throws Exception {
		// A positive id already on the object is kept, so a caller can insert under a chosen id;
		// an id of 0 or below draws the next id for the table.
		long id = po.getID() > 0 ? po.getID() : getTableNextID(Transaction.getConnection(), "PRICELISTPERMARKETSEGMENT");
		// The row's timestamp is always the server's current time, not the object's own timestamp.
		DbUtils.bind(stmt, id, sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The id is set only after the insert succeeded, so a failed insert leaves the object as
		// it was.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PriceListPerMarketSegment po, long sysUserID) throws Exception {
		DbUtils.bind(stmt, sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// Zero updated rows means no row has this id, which is reported the same way as a missing
		// row in loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
}
