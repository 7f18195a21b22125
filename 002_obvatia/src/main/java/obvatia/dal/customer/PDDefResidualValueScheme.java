/*
 * Reads and writes the default residual value scheme rows, keyed by market segment and product
 * group. values builds the seven bind values that CREATE and STORE both take, with the id last.
 * Every read copies the eight SELECT columns into an Object array with row and fills the object
 * from it with read. getCollection filters by criteria, and the two lookups by segment and group
 * return either the scheme id alone or a full object with the scheme's code.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the default residual value schemes (table DEFRESIDUALVALUESCHEME: per
 * market segment and product group the scheme new product list lines get; USEASDEFAULT 'N' makes
 * it overrule the scheme a line asks for).
 */
@Repository
public class PDDefResidualValueScheme extends PersistenceDelegate<DefResidualValueScheme> implements IPDDefResidualValueScheme {

	/**
	 * The number of columns in SELECT; row reads exactly this many, so the two must change
	 * together.
	 */
	private static final int COLUMNS = 8;

	/**
	 * The outer join keeps a default whose scheme id is null, giving a null code in column 8.
	 */
	private static final String SELECT = "select D.DEFRESIDUALVALUESCHEME_ID, D.MARKETSEGMENT_ID, D.PRODUCTGROUP_ID, D.RESIDUALVALUESCHEME_ID, D.USEASDEFAULT, "
			+ "D.SYSTEMUSER_ID, D.TIMESTAMP, RVS.CODE from DEFRESIDUALVALUESCHEME D "
			+ "left outer join RESIDUALVALUESCHEME RVS on RVS.RESIDUALVALUESCHEME_ID = D.RESIDUALVALUESCHEME_ID ";

	public PDDefResidualValueScheme() {
		// Seven placeholders for the six columns and the id, which values supplies in this order.
		CREATE = "insert into DEFRESIDUALVALUESCHEME (MARKETSEGMENT_ID, PRODUCTGROUP_ID, RESIDUALVALUESCHEME_ID, USEASDEFAULT, SYSTEMUSER_ID, TIMESTAMP, "
				+ "DEFRESIDUALVALUESCHEME_ID) values (" + getParams(7) + ")";
		STORE = "update DEFRESIDUALVALUESCHEME set MARKETSEGMENT_ID = ?, PRODUCTGROUP_ID = ?, RESIDUALVALUESCHEME_ID = ?, USEASDEFAULT = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where DEFRESIDUALVALUESCHEME_ID = ?";
		REMOVE = "delete from DEFRESIDUALVALUESCHEME where DEFRESIDUALVALUESCHEME_ID = ?";
		LOAD = SELECT + "where D.DEFRESIDUALVALUESCHEME_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DEFRESIDUALVALUESCHEME where DEFRESIDUALVALUESCHEME_ID = ? for update";
	}

	private static Object[] values(DefResidualValueScheme d, long sysUserID, long id) {
		// An absent segment, group or scheme binds SQL NULL, and a present one passes its id
		// through fk; the id goes last, where both CREATE and STORE expect it.
		return new Object[] { d.getMarketSegment() == null ? null : fk(d.getMarketSegment().getID()),
				d.getProductGroup() == null ? null : fk(d.getProductGroup().getID()),
				d.getResidualValueScheme() == null ? null : fk(d.getResidualValueScheme().getID()), yn(d.isUseAsDefault()), sysUserID, now(), id };
	}

	@Override
	public long create(PreparedStatement stmt, DefResidualValueScheme d, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "DEFRESIDUALVALUESCHEME");
		DbUtils.bind(stmt, values(d, sysUserID, id));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DefResidualValueScheme d, long sysUserID) throws Exception {
		DbUtils.bind(stmt, values(d, sysUserID, d.getID()));
		// No row updated means the id is gone, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private static void read(Object[] row, DefResidualValueScheme d) {
		// Indexes are zero-based: row[k] holds SELECT column k+1, so row[0] is the id, which the
		// caller sets.
		d.setMarketSegment(row[1] == null ? null : new MarketSegment(toLong(row[1])));
		d.setProductGroup(row[2] == null ? null : new ProductGroup(toLong(row[2])));
		if (row[3] == null) {
			d.setResidualValueScheme(null);
		} else {
			ResidualValueScheme rvs = new ResidualValueScheme(toLong(row[3]));
			// The code comes from the joined RESIDUALVALUESCHEME, in column 8.
			rvs.setCode(toStr(row[7]));
			d.setResidualValueScheme(rvs);
		}
		d.setUseAsDefault(isYes(row[4]));
		d.setSystemUserID(toLong(row[5]));
		d.setTimestamp(toTimestamp(row[6]));
	}

	private static Object[] row(ResultSet rs) throws SQLException {
		Object[] row = new Object[COLUMNS];
		for (int i = 0; i < COLUMNS; i++) {
			// getObject returns null for SQL NULL, which read tests for on the three references.
			row[i] = rs.getObject(i + 1);
		}
		return row;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DefResidualValueScheme d) throws Exception {
		// The id is bound before the query runs; LOAD has only this one parameter.
		stmt.setLong(1, d.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(row(rs), d);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The default schemes selected by the criteria (marketSegment, productGroup). */
	@Override
	public ArrayList<DefResidualValueScheme> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Criteria with no conditions are treated like no criteria: getSQLWhere is not called and
		// the select has no where clause.
		String where = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DefResidualValueScheme> list = new ArrayList<DefResidualValueScheme>();
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "")
					+ " order by D.MARKETSEGMENT_ID, D.PRODUCTGROUP_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DefResidualValueScheme d = new DefResidualValueScheme(rs.getLong(1));
				read(row(rs), d);
				list.add(d);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("marketSegment".equals(property)) {
			return "D.MARKETSEGMENT_ID";
		}
		if ("productGroup".equals(property)) {
			return "D.PRODUCTGROUP_ID";
		}
		// Any other property gives null rather than an exception.
		return null;
	}

	/** The scheme ID of the default for the market segment and product group; 0 when there is none. */
	@Override
	public long getDefaultResidualValueID(long marketSegmentID, long productGroupID) throws ServerArchipelException {
		return firstLong("select RESIDUALVALUESCHEME_ID from DEFRESIDUALVALUESCHEME where MARKETSEGMENT_ID = ? and PRODUCTGROUP_ID = ?", marketSegmentID,
				productGroupID);
	}

	/** The default of the market segment and product group, with its scheme's code; null when there is none. */
	@Override
	public DefResidualValueScheme getDefaultResidualValueScheme(long marketSegmentID, long productGroupID) throws ServerArchipelException {
		// Uses the full SELECT, so each row has the eight columns that read expects.
		ArrayList<Object[]> found = rows(SELECT + "where D.MARKETSEGMENT_ID = ? and D.PRODUCTGROUP_ID = ?", marketSegmentID, productGroupID);
		if (found.isEmpty()) {
			return null;
		}
		// Only the first match is used, however many others there are.
		DefResidualValueScheme d = new DefResidualValueScheme(toLong(found.get(0)[0]));
		read(found.get(0), d);
		return d;
	}
}
