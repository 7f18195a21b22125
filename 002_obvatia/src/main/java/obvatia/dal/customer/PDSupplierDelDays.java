/*
 * Maps SupplierDelDays objects to rows of SUPPLIERDELDAYS. The constructor sets the SQL texts, and
 * loadInfo, create and store bind their parameters into a prepared statement they are given, in
 * the order those texts expect. Reads go through the private query helper, which binds either
 * selection criteria or positional values and maps the four selected columns. The terms id is
 * written as null on create and only used as a filter by loadAllForSupplier; the object never
 * receives it.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.SupplierDelDays;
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
 * Persistence delegate of the delivery days of a supplier's ordering or price terms (table
 * SUPPLIERDELDAYS: the terms and a number of days).
 */
@Repository
public class PDSupplierDelDays extends PersistenceDelegate<SupplierDelDays> implements IPDSupplierDelDays {

	/**
	 * The column order fixes the indexes 1 to 4 read by query and loadInfo, so adding a column in
	 * front would shift every getter index.
	 */
	private static final String SELECT = "select SUPPLIERDELDAYS_ID, DAYS, SYSTEMUSER_ID, TIMESTAMP from SUPPLIERDELDAYS";

	public PDSupplierDelDays() {
		TABLENAME = "SUPPLIERDELDAYS";
		TABLENAME_ID = "SUPPLIERDELDAYS_ID";
		CREATE = "insert into SUPPLIERDELDAYS (SUPPLIERDELDAYS_ID, AGGSUPPLIERORDERINGTERMS_ID, DAYS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		// The parameters are DAYS, user and time, then the id, matching the bind in store.
		// AGGSUPPLIERORDERINGTERMS_ID is never changed by an update.
		STORE = "update SUPPLIERDELDAYS set DAYS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUPPLIERDELDAYS_ID = ?";
		LOAD = SELECT + " where SUPPLIERDELDAYS_ID = ?";
		REMOVE = "delete from SUPPLIERDELDAYS where SUPPLIERDELDAYS_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Property names are matched case-insensitively, and any other name throws
		// IllegalArgumentException.
		if (property.equalsIgnoreCase("id")) {
			return "SUPPLIERDELDAYS_ID";
		}
		if (property.equalsIgnoreCase("days")) {
			return "DAYS";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDSupplierDelDays");
	}

	private ArrayList<SupplierDelDays> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SupplierDelDays> al = new ArrayList<SupplierDelDays>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria and positional values exclude each other: when criteria are given, the
			// varargs are ignored.
			if (sc != null) {
				doBindVariables(stmt, sc);
			} else {
				DbUtils.bind(stmt, params);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SupplierDelDays d = new SupplierDelDays(rs.getLong(1));
				d.setDays(rs.getInt(2));
				d.setSystemUserID(rs.getLong(3));
				d.setTimestamp(rs.getTimestamp(4));
				al.add(d);
			}
		} catch (Exception e) {
			// Rows added before a failure stay in the list returned below, unless the handler
			// throws.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<SupplierDelDays> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// getSQLWhere may give null; sc is then passed on as null, so query binds the empty
		// varargs instead of criteria.
		String where = sc == null ? null : getSQLWhere(sc);
		return query(SELECT + (where == null ? "" : " where " + where) + " order by DAYS", where == null ? null : sc);
	}

	/** The delivery days of the terms, shortest first. */
	@Override
	public ArrayList loadAllForSupplier(long termsID) throws ServerArchipelException {
		// termsID is the only bind, and the rows come back with the shortest days first.
		return query(SELECT + " where AGGSUPPLIERORDERINGTERMS_ID = ? order by DAYS", null, termsID);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SupplierDelDays d) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, d.getID());
			rs = stmt.executeQuery();
			// A missing row raises an SQLException with the NO_DATA_FOUND code instead of leaving
			// d unchanged.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the id, which is already known, so reading starts at 2.
			d.setDays(rs.getInt(2));
			d.setSystemUserID(rs.getLong(3));
			d.setTimestamp(rs.getTimestamp(4));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** A day created on its own belongs to no terms yet (the object does not carry them). */
	@Override
	public long create(PreparedStatement stmt, SupplierDelDays d, long sysUserID) throws Exception {
		// The new id is drawn from getTableNextID on the transaction's connection before the
		// insert.
		long id = getTableNextID(Transaction.getConnection(), "SUPPLIERDELDAYS");
		// The null fills AGGSUPPLIERORDERINGTERMS_ID, and the timestamp is the server clock at
		// bind time.
		DbUtils.bind(stmt, id, null, d.getDays(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The id is set only after executeUpdate returns, so an insert that throws leaves d
		// without the new id.
		d.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SupplierDelDays d, long sysUserID) throws Exception {
		DbUtils.bind(stmt, d.getDays(), sysUserID, new Timestamp(System.currentTimeMillis()), d.getID());
		// Zero updated rows means no row has that id, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
}
