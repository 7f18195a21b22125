/*
 * Reads and writes master agreement rows: code, description and the user and time of the last
 * change. The constructor hands the base class its insert, update, load and delete SQL. loadInfo,
 * create and store bind values into statements made from that SQL, and getCollection queries by
 * SelectionCriteria, sorted by code. Each DbUtils.bind call passes its values in the order of the
 * placeholders of its SQL.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.MasterAgreement;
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
 * Persistence delegate of the master agreements customers' contracts fall under (table
 * MASTERAGREEMENT: code and description).
 */
@Repository
public class PDMasterAgreement extends PersistenceDelegate<MasterAgreement> implements IPDMasterAgreement {

	/**
	 * There is no where clause here, so LOAD and getCollection add their own " where ".
	 */
	private static final String SELECT = "select MASTERAGREEMENT_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from MASTERAGREEMENT";

	public PDMasterAgreement() {
		TABLENAME = "MASTERAGREEMENT";
		TABLENAME_ID = "MASTERAGREEMENT_ID";
		CREATE = "insert into MASTERAGREEMENT (MASTERAGREEMENT_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update MASTERAGREEMENT set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MASTERAGREEMENT_ID = ?";
		LOAD = SELECT + " where MASTERAGREEMENT_ID = ?";
		REMOVE = "delete from MASTERAGREEMENT where MASTERAGREEMENT_ID = ?";
	}

	/**
	 * Ignoring case, "id", "code" and "description" map to the unqualified columns. Any other
	 * property, including "MASTERAGREEMENT_ID", throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equalsIgnoreCase("id")) {
			return "MASTERAGREEMENT_ID";
		}
		if (property.equalsIgnoreCase("code")) {
			return "CODE";
		}
		if (property.equalsIgnoreCase("description")) {
			return "DESCRIPTION";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDMasterAgreement");
	}

	/**
	 * Indexes 1 to 5 follow the column order of SELECT.
	 */
	private static void fill(ResultSet rs, MasterAgreement ma) throws SQLException {
		ma.setID(rs.getLong(1));
		ma.setCode(rs.getString(2));
		ma.setDescription(rs.getString(3));
		ma.setSystemUserID(rs.getLong(4));
		ma.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public ArrayList<MasterAgreement> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without criteria, or when they yield no where text, all agreements are read and nothing
		// is bound.
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<MasterAgreement> al = new ArrayList<MasterAgreement>();
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by CODE");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				MasterAgreement ma = new MasterAgreement();
				fill(rs, ma);
				al.add(ma);
			}
		} catch (Exception e) {
			// Errors go to the shared handler, and the result set and statement are closed either
			// way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** The master agreements matching the criteria (the selection dialog's), by code. */
	@Override
	public ArrayList<MasterAgreement> dynamicGetCollection(SelectionCriteria selectionCriteria) throws ServerArchipelException {
		return getCollection(selectionCriteria);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MasterAgreement ma) throws Exception {
		ResultSet rs = null;
		try {
			// The ID fills the single placeholder of LOAD. The statement itself stays open for its
			// caller.
			DbUtils.bind(stmt, ma.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, ma);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, MasterAgreement ma, long sysUserID) throws Exception {
		// The ID always comes from getTableNextID, whatever ID the object holds. It is written
		// back onto the object only after the insert has run without an exception.
		long id = getTableNextID(Transaction.getConnection(), "MASTERAGREEMENT");
		DbUtils.bind(stmt, id, ma.getCode(), ma.getDescription(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		ma.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MasterAgreement ma, long sysUserID) throws Exception {
		// The ID goes last, matching the where clause at the end of STORE.
		DbUtils.bind(stmt, ma.getCode(), ma.getDescription(), sysUserID, new Timestamp(System.currentTimeMillis()), ma.getID());
		// Zero rows updated means the ID is not in the table, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
}
