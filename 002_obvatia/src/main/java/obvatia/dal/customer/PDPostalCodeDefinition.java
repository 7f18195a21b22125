/*
 * Reads and writes rows of the POSTALCODEDEFINITION table through the SQL texts set in the
 * constructor for load, create, store and remove. Every select shares the column list in SELECT,
 * so read maps columns by position and query turns any such statement into a list of definitions.
 * getCollection and loadPostalCodeDef build their own SQL and run it through query. loadInfo,
 * create and store bind values onto a given statement in the order of the placeholders of LOAD,
 * CREATE and STORE. values supplies the nine non-key column values, which create puts after the id
 * and store puts before it.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PostalCodeDefinition;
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
 * Persistence delegate of the postal code definitions of the countries (table POSTALCODEDEFINITION:
 * the mask and length of a country's postal codes; one of a country's masks is its default).
 */
@Repository
public class PDPostalCodeDefinition extends PersistenceDelegate<PostalCodeDefinition> implements IPDPostalCodeDefinition {

	/**
	 * read takes the columns by position in exactly this order, so adding or moving a column here
	 * means changing read the same way.
	 */
	private static final String SELECT = "select POSTALCODEDEFINITION_ID, COUNTRY_ID, DEFINITION_ID, CODE, DESCRIPTION, PCLENGTH, PCMASK, DEFAULTMASK, "
			+ "SYSTEMUSER_ID, TIMESTAMP from POSTALCODEDEFINITION";

	public PDPostalCodeDefinition() {
		TABLENAME = "POSTALCODEDEFINITION";
		TABLENAME_ID = "POSTALCODEDEFINITION_ID";
		// create binds the new id first and then the nine values from values, ten in all, matching
		// the ten columns listed.
		CREATE = "insert into POSTALCODEDEFINITION (POSTALCODEDEFINITION_ID, COUNTRY_ID, DEFINITION_ID, CODE, DESCRIPTION, PCLENGTH, PCMASK, DEFAULTMASK, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
		// The id comes last because the where clause follows the set list; store builds its array
		// in that order.
		STORE = "update POSTALCODEDEFINITION set COUNTRY_ID = ?, DEFINITION_ID = ?, CODE = ?, DESCRIPTION = ?, PCLENGTH = ?, PCMASK = ?, DEFAULTMASK = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where POSTALCODEDEFINITION_ID = ?";
		LOAD = SELECT + " where POSTALCODEDEFINITION_ID = ?";
		REMOVE = "delete from POSTALCODEDEFINITION where POSTALCODEDEFINITION_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Matching ignores case, so "CountryID" and "countryid" both give COUNTRY_ID; any property
		// not listed here throws, so it cannot be used in selection criteria.
		if (property.equalsIgnoreCase("id")) {
			return "POSTALCODEDEFINITION_ID";
		}
		if (property.equalsIgnoreCase("country") || property.equalsIgnoreCase("countryID")) {
			return "COUNTRY_ID";
		}
		if (property.equalsIgnoreCase("code")) {
			return "CODE";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDPostalCodeDefinition");
	}

	private static PostalCodeDefinition read(ResultSet rs) throws SQLException {
		PostalCodeDefinition d = new PostalCodeDefinition();
		int i = 1;
		d.setID(rs.getLong(i++));
		d.setCountryID(rs.getLong(i++));
		d.setDefinitionID(rs.getLong(i++));
		d.setCode(rs.getString(i++));
		d.setDescription(rs.getString(i++));
		d.setPcLength(rs.getByte(i++));
		d.setPcMask(rs.getString(i++));
		// Only "Y" reads as the default mask; "N", null or any other text reads as false, and
		// values writes the flag back as "Y" or "N".
		d.setDefaultMask("Y".equals(rs.getString(i++)));
		d.setSystemUserID(rs.getLong(i++));
		d.setTimestamp(rs.getTimestamp(i++));
		return d;
	}

	private ArrayList<PostalCodeDefinition> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PostalCodeDefinition> al = new ArrayList<PostalCodeDefinition>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// getCollection passes criteria only when they produced a where clause, so the
			// criteria's variables are bound only into a statement that has placeholders for them;
			// otherwise the positional params are bound.
			if (sc != null) {
				doBindVariables(stmt, sc);
			} else {
				DbUtils.bind(stmt, params);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(read(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The result set and statement are closed on every path, including when the query
			// fails.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<PostalCodeDefinition> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		return query(SELECT + (where == null ? "" : " where " + where) + " order by COUNTRY_ID, CODE", where == null ? null : sc);
	}

	/** The postal code definition of the country: its default mask, else its first; null when it has none. */
	@Override
	public PostalCodeDefinition loadPostalCodeDef(long countryID) throws ServerArchipelException {
		// The case expression puts the row with DEFAULTMASK 'Y' before the others, each group
		// ordered by CODE; for codes A (N) and B (Y), B is returned, and with no 'Y' row, A is.
		ArrayList<PostalCodeDefinition> al = query(SELECT + " where COUNTRY_ID = ? order by case when DEFAULTMASK = 'Y' then 0 else 1 end, CODE", null,
				countryID);
		return al.isEmpty() ? null : al.get(0);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PostalCodeDefinition d) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, d.getID());
			rs = stmt.executeQuery();
			// A missing id is reported as an SQLException carrying NO_DATA_FOUND.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// The row is read into a new object and its fields copied onto d, so the caller's
			// instance is filled in place; the id is not copied because d already holds it.
			PostalCodeDefinition r = read(rs);
			d.setCountryID(r.getCountryID());
			d.setDefinitionID(r.getDefinitionID());
			d.setCode(r.getCode());
			d.setDescription(r.getDescription());
			d.setPcLength(r.getPcLength());
			d.setPcMask(r.getPcMask());
			d.setDefaultMask(r.isDefaultMask());
			d.setSystemUserID(r.getSystemUserID());
			d.setTimestamp(r.getTimestamp());
		} finally {
			DbUtils.close(rs);
		}
	}

	private static Object[] values(PostalCodeDefinition d, long sysUserID) {
		// The stored user is the caller's sysUserID, not d's, and the timestamp is always the
		// current time.
		return new Object[] { d.getCountryID(), d.getDefinitionID(), d.getCode(), d.getDescription(), d.getPcLength(), d.getPcMask(),
				d.isDefaultMask() ? "Y" : "N", sysUserID, new Timestamp(System.currentTimeMillis()) };
	}

	@Override
	public long create(PreparedStatement stmt, PostalCodeDefinition d, long sysUserID) throws Exception {
		// A new id is always drawn, even when d already carries one.
		long id = getTableNextID(Transaction.getConnection(), "POSTALCODEDEFINITION");
		Object[] v = values(d, sysUserID);
		Object[] all = new Object[v.length + 1];
		all[0] = id;
		// Shifts the nine values to positions 1 to 9, behind the id at 0.
		System.arraycopy(v, 0, all, 1, v.length);
		DbUtils.bind(stmt, all);
		stmt.executeUpdate();
		d.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PostalCodeDefinition d, long sysUserID) throws Exception {
		Object[] v = values(d, sysUserID);
		Object[] all = new Object[v.length + 1];
		System.arraycopy(v, 0, all, 0, v.length);
		all[v.length] = d.getID();
		DbUtils.bind(stmt, all);
		// No row updated means no row has that id, which is reported like a failed load.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
}
