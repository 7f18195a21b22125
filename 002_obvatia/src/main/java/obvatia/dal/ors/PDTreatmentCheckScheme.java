/*
 * Maps TreatmentCheckScheme objects to TREATMENTCHECKSCHEME rows through the base
 * PersistenceDelegate statements set in the constructor. create and store share bindValues for the
 * five data columns and differ only in where the id goes. loadInfo and getCollection share read
 * for those same columns. getCollection turns SelectionCriteria into an optional where clause,
 * using getDBColumnByProperty.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.TreatmentCheckScheme;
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
 * Persistence delegate for TREATMENTCHECKSCHEME, the schemes of checks to do on OR pack products
 * after a number of treatments (code, description, active).
 */
@Repository
public class PDTreatmentCheckScheme extends PersistenceDelegate<TreatmentCheckScheme> implements IPDTreatmentCheckScheme {

	/**
	 * read takes columns 2 to 6 by position, so their order here must not change. Column 1, the
	 * id, is read by the callers.
	 */
	private static final String SELECT = "select TCS.TREATMENTCHECKSCHEME_ID, TCS.CODE, TCS.DESCRIPTION, TCS.ACTIVE, TCS.SYSTEMUSER_ID, TCS.TIMESTAMP "
			+ "from TREATMENTCHECKSCHEME TCS ";

	public PDTreatmentCheckScheme() {
		CREATE = "insert into TREATMENTCHECKSCHEME (TREATMENTCHECKSCHEME_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = SELECT + "where TCS.TREATMENTCHECKSCHEME_ID = ?";
		STORE = "update TREATMENTCHECKSCHEME set CODE = ?, DESCRIPTION = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTCHECKSCHEME_ID = ?";
		REMOVE = "delete from TREATMENTCHECKSCHEME where TREATMENTCHECKSCHEME_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TREATMENTCHECKSCHEME where TREATMENTCHECKSCHEME_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, TreatmentCheckScheme scheme, long sysUserID) throws Exception {
		// Parameter 1 is the new id and bindValues fills 2 to 6. bindValues also sets the new
		// timestamp on the scheme.
		long id = getTableNextID(Transaction.getConnection(), "TREATMENTCHECKSCHEME");
		stmt.setLong(1, id);
		bindValues(stmt, scheme, sysUserID, 2);
		stmt.executeUpdate();
		scheme.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentCheckScheme scheme, long sysUserID) throws Exception {
		// bindValues starts at 1 and binds five values, so it returns 6, the placeholder of the
		// where clause that takes the id.
		int col = bindValues(stmt, scheme, sysUserID, 1);
		stmt.setLong(col, scheme.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private int bindValues(PreparedStatement stmt, TreatmentCheckScheme scheme, long sysUserID, int col) throws SQLException {
		stmt.setString(col++, scheme.getCode());
		stmt.setString(col++, scheme.getDescription());
		// Active is stored as Y or N. read compares with Y, so any other stored value loads as
		// inactive.
		stmt.setString(col++, scheme.isActive() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		scheme.setTimestamp(now);
		stmt.setTimestamp(col++, now);
		return col;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentCheckScheme scheme) throws Exception {
		stmt.setLong(1, scheme.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing id is raised as NO_DATA_FOUND. Only the result set is closed here; the
			// statement stays with the caller.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, scheme);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Leaves the id alone: loadInfo already has it, and getCollection passes it to the
	 * constructor.
	 */
	private void read(ResultSet rs, TreatmentCheckScheme scheme) throws SQLException {
		scheme.setCode(rs.getString(2));
		scheme.setDescription(rs.getString(3));
		scheme.setActive("Y".equals(rs.getString(4)));
		scheme.setSystemUserID(rs.getLong(5));
		scheme.setTimestamp(rs.getTimestamp(6));
	}

	/** The schemes matching the conditions (e.g. active_YN), by code. */
	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			// A null criteria or a blank where clause gives the full list. Variables are bound
			// only when a clause was added.
			String where = sc == null ? null : getSQLWhere(sc);
			boolean hasWhere = where != null && where.trim().length() > 0;
			stmt = Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by TCS.CODE");
			if (hasWhere) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				TreatmentCheckScheme scheme = new TreatmentCheckScheme(rs.getLong(1));
				read(rs, scheme);
				list.add(scheme);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer.handle; if it returns, the list holds the rows
			// read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "active_YN":
			case "active":
				return "TCS.ACTIVE";
			case "code":
				return "TCS.CODE";
			case "description":
				return "TCS.DESCRIPTION";
			default:
				// Unknown properties pass through unchanged and are used as the column expression
				// as they stand.
				return property;
		}
	}
}
