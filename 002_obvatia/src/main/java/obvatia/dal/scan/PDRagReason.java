/*
 * Reads and writes rag reasons and finds the one flagged for a purpose. fill and bind follow the
 * column order of COLUMNS and return the next parameter index. This lets create put the key first
 * and store put it last while sharing the same binding code. Lookups go through getCollection with
 * SelectionCriteria, whose property names getDBColumnByProperty turns into aliased columns.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.RagReason;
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
 * Persistence delegate of the rag reasons (table RAGREASON): why a garment is taken out of use.
 * The special rag reasons (lost items processed at finalization, shuttle import) are marked by a
 * Y flag column of their own; the first code carrying the flag is the one used.
 */
@Repository
public class PDRagReason extends PersistenceDelegate<RagReason> implements IPDRagReason {

	private static final String COLUMNS = "RAGREASON_ID, CODE, CHARGERESIDUALVALUE, CHARGERESIDUALINSURANCE, "
		+ "BYPASSCUSTOMERINSURANCE, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Replacing each separator gives every column the rr alias; the always-true 0=0 lets any
	 * criteria be appended with and.
	 */
	private static final String SELECT = "select rr." + COLUMNS.replace(", ", ", rr.") + " from RAGREASON rr where 0=0";

	public PDRagReason() {
		TABLENAME = "RAGREASON";
		TABLENAME_ID = "RAGREASON_ID";
		// Seven placeholders: the key followed by the six values bind writes.
		CREATE = "insert into RAGREASON (" + COLUMNS + ") values (" + getParams(7) + ")";
		STORE = "update RAGREASON set CODE = ?, CHARGERESIDUALVALUE = ?, CHARGERESIDUALINSURANCE = ?, "
			+ "BYPASSCUSTOMERINSURANCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RAGREASON_ID = ?";
		LOAD = SELECT + " and rr.RAGREASON_ID = ?";
		REMOVE = "delete from RAGREASON where RAGREASON_ID = ?";
	}

	/**
	 * Case is ignored. The two flag properties map to columns that criteria can filter on but that
	 * COLUMNS does not read, so a RagReason never holds them; any other name throws.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("RAGREASON_ID")) {
			return "rr.RAGREASON_ID";
		}
		if (property.equalsIgnoreCase("code")) {
			return "rr.CODE";
		}
		if (property.equalsIgnoreCase("processLostItems")) {
			return "rr.PROCESSLOSTITEMS";
		}
		if (property.equalsIgnoreCase("importShuttleProcess")) {
			return "rr.IMPORTSHUTTLEPROCESS";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDRagReason");
	}

	/**
	 * Reads seven columns in COLUMNS order from index on and returns the index after the last: 1
	 * in gives 8 out.
	 */
	private static int fill(ResultSet rs, RagReason rr, int index) throws SQLException {
		rr.setID(rs.getLong(index++));
		rr.setCode(rs.getString(index++));
		rr.setChargeResidualValue("Y".equals(rs.getString(index++)));
		// Unlike the two Y/N flags around it, this column is read as a number.
		rr.setChargeResidualInsurance(rs.getInt(index++));
		rr.setBypassCustomerInsurance("Y".equals(rs.getString(index++)));
		rr.setSystemUserID(rs.getLong(index++));
		rr.setTimestamp(rs.getTimestamp(index++));
		return index;
	}

	@Override
	public ArrayList<RagReason> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object gives the whole table, ordered by code.
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RagReason> al = new ArrayList<RagReason>();
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " and " + where) + " order by rr.CODE");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				RagReason rr = new RagReason();
				fill(rs, rr, 1);
				al.add(rr);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RagReason rr) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, rr.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, rr, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, RagReason rr, long sysUserID) throws Exception {
		// A positive ID already on the object is kept; otherwise the sequence supplies one.
		long id = rr.getID() > 0 ? rr.getID() : getSequenceNextVal(Transaction.getConnection(), "SEQ_RAGREASON");
		stmt.setLong(1, id);
		// The key takes parameter 1, so bind fills 2 to 7.
		bind(stmt, 2, rr, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RagReason rr, long sysUserID) throws Exception {
		// bind fills parameters 1 to 6 and returns 7, the position of the key in the where clause.
		int index = bind(stmt, 1, rr, sysUserID);
		stmt.setLong(index, rr.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private static int bind(PreparedStatement stmt, int index, RagReason rr, long sysUserID) throws SQLException {
		stmt.setString(index++, rr.getCode());
		stmt.setString(index++, rr.isChargeResidualValue() ? "Y" : "N");
		stmt.setInt(index++, rr.getChargeResidualInsurance());
		stmt.setString(index++, rr.isBypassCustomerInsurance() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The audit timestamp is the current time, whatever the object holds.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	/** The first rag reason flagged for one purpose, or null when none is. */
	private RagReason firstFlagged(String property) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition(property, 1, "Y", 9);
		// getCollection orders by code, so this is the flagged reason with the lowest code.
		ArrayList<RagReason> list = getCollection(sc);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public RagReason getRagReasonForImportShuttleProcess() throws ServerArchipelException {
		return firstFlagged("importShuttleProcess");
	}

	@Override
	public RagReason getRagReasonForCode(String code) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// When several rows match, the first by code is returned.
		sc.addCondition("code", 1, code, 9);
		ArrayList<RagReason> list = getCollection(sc);
		return list.isEmpty() ? null : list.get(0);
	}
}
