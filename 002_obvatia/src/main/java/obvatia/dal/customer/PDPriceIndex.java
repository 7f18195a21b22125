/*
 * Keeps rows of PRICEINDEX that hold only an id plus the user and time of the last change.
 * getCollection runs its own select ordered by id. loadInfo, create and store bind onto statements
 * whose placeholders follow LOAD, CREATE and STORE from the constructor. create keeps an id the
 * caller already set above zero and otherwise draws the next one.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PriceIndex;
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
 * Persistence delegate of the price indexes the contract prices follow (table PRICEINDEX). The object carries only its id; the row keeps
 * who changed it last and when.
 */
@Repository
public class PDPriceIndex extends PersistenceDelegate<PriceIndex> implements IPDPriceIndex {

	public PDPriceIndex() {
		TABLENAME = "PRICEINDEX";
		TABLENAME_ID = "PRICEINDEX_ID";
		// Three placeholders in the order create binds them: id, user, time.
		CREATE = "insert into PRICEINDEX (PRICEINDEX_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)";
		// The id is bound last, after user and time, to fill the where clause.
		STORE = "update PRICEINDEX set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRICEINDEX_ID = ?";
		LOAD = "select PRICEINDEX_ID, SYSTEMUSER_ID, TIMESTAMP from PRICEINDEX where PRICEINDEX_ID = ?";
		REMOVE = "delete from PRICEINDEX where PRICEINDEX_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Either "id" or the column name itself is accepted, ignoring case.
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("PRICEINDEX_ID")) {
			return "PRICEINDEX_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDPriceIndex");
	}

	@Override
	public ArrayList<PriceIndex> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PriceIndex> al = new ArrayList<PriceIndex>();
		try {
			stmt = Transaction.getConnection().prepareStatement("select PRICEINDEX_ID, SYSTEMUSER_ID, TIMESTAMP from PRICEINDEX"
					+ (where == null ? "" : " where " + where) + " order by PRICEINDEX_ID");
			// The criteria's variables are bound only when they produced a where clause; without
			// one the statement has no placeholders.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read by position as listed in the select: id, user, time.
				PriceIndex po = new PriceIndex(rs.getLong(1));
				po.setSystemUserID(rs.getLong(2));
				po.setTimestamp(rs.getTimestamp(3));
				al.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PriceIndex po) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the id already on po, so only user and time are copied; this relies on
			// LOAD listing the columns in that order.
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, PriceIndex po, long sysUserID) throws Exception {
		// An object with id 42 is inserted as 42; with id 0 or below, the next table id is used
		// instead.
		long id = po.getID() > 0 ? po.getID() : getTableNextID(Transaction.getConnection(), "PRICEINDEX");
		DbUtils.bind(stmt, id, sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PriceIndex po, long sysUserID) throws Exception {
		DbUtils.bind(stmt, sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No row updated means no row has that id, reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
}
