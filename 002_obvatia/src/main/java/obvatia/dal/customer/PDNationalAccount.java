/*
 * Reads and writes national account rows: code, name and the user and time of the last change. The
 * constructor gives the base class the SQL for insert, update, load and delete. loadInfo, create
 * and store bind values into statements built from that SQL, while getCollection runs its own
 * query from SelectionCriteria, sorted by code. Every read maps columns through fill.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.NationalAccount;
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
 * Persistence delegate of the national accounts customers belong to (table NATIONALACCOUNT).
 */
@Repository
public class PDNationalAccount extends PersistenceDelegate<NationalAccount> implements IPDNationalAccount {

	/**
	 * The "0=0" condition is always true, so LOAD and getCollection can add their conditions with
	 * " and ".
	 */
	private static final String SELECT = "select na.NATIONALACCOUNT_ID, na.CODE, na.NAME, na.SYSTEMUSER_ID, na.TIMESTAMP from NATIONALACCOUNT na where 0=0";

	public PDNationalAccount() {
		TABLENAME = "NATIONALACCOUNT";
		TABLENAME_ID = "NATIONALACCOUNT_ID";
		CREATE = "insert into NATIONALACCOUNT (NATIONALACCOUNT_ID, CODE, NAME, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update NATIONALACCOUNT set CODE = ?, NAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NATIONALACCOUNT_ID = ?";
		LOAD = SELECT + " and na.NATIONALACCOUNT_ID = ?";
		REMOVE = "delete from NATIONALACCOUNT where NATIONALACCOUNT_ID = ?";
	}

	/**
	 * Ignoring case, "id" and "NATIONALACCOUNT_ID" map to na.NATIONALACCOUNT_ID, and "code" and
	 * "name" map to their own columns. Anything else throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("NATIONALACCOUNT_ID")) {
			return "na.NATIONALACCOUNT_ID";
		}
		if (property.equalsIgnoreCase("code")) {
			return "na.CODE";
		}
		if (property.equalsIgnoreCase("name")) {
			return "na.NAME";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDNationalAccount");
	}

	/**
	 * Indexes 1 to 5 follow SELECT's column order.
	 */
	private static void fill(ResultSet rs, NationalAccount na) throws SQLException {
		na.setID(rs.getLong(1));
		na.setCode(rs.getString(2));
		na.setName(rs.getString(3));
		na.setSystemUserID(rs.getLong(4));
		na.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public ArrayList<NationalAccount> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria, or criteria with no where text, read all accounts and bind nothing.
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<NationalAccount> al = new ArrayList<NationalAccount>();
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " and " + where) + " order by na.CODE");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				NationalAccount na = new NationalAccount();
				fill(rs, na);
				al.add(na);
			}
		} catch (Exception e) {
			// Errors go to the shared handler, and the result set and statement are closed in
			// every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, NationalAccount na) throws Exception {
		ResultSet rs = null;
		try {
			// The ID fills LOAD's single placeholder. The statement belongs to the caller and
			// stays open.
			DbUtils.bind(stmt, na.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, na);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, NationalAccount na, long sysUserID) throws Exception {
		// An ID above 0 is kept as it is, so 5 is inserted as 5; otherwise the next value of
		// SEQ_NATIONALACCOUNT is used. Either way, the ID is set on the object after the insert.
		long id = na.getID() > 0 ? na.getID() : getSequenceNextVal(Transaction.getConnection(), "SEQ_NATIONALACCOUNT");
		DbUtils.bind(stmt, id, na.getCode(), na.getName(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		na.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, NationalAccount na, long sysUserID) throws Exception {
		// The ID is bound last, for the where clause of STORE.
		DbUtils.bind(stmt, na.getCode(), na.getName(), sysUserID, new Timestamp(System.currentTimeMillis()), na.getID());
		// Zero rows updated means the ID is unknown, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
}
