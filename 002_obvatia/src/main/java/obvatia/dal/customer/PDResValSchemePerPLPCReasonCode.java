/*
 * Reads and writes the links between a product list line, a reason code and a residual value
 * scheme in RESVALSCHEMEPERPLPCREASONCODE, using the statements the constructor assigns for the
 * PersistenceDelegate base. create and store bind the array built by values, whose order matches
 * both the insert and the update with the key last. Each read uses SELECT, which joins in the
 * reason code and scheme codes; the result is turned into an Object array by row or rows and then
 * filled into an object by read. getCollection filters by selection criteria, and
 * getDBColumnByProperty answers two property names with their columns.
 * getResidualValSchemeForPLPCReasonCode looks up one scheme ID and has the scheme delegate load
 * it.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.ReasonCode;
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
 * Persistence delegate of the residual value schemes per product list line and reason code (table
 * RESVALSCHEMEPERPLPCREASONCODE): a garment of the line returned with the reason code has its
 * residual value calculated by that scheme instead of the line's own.
 */
@Repository
public class PDResValSchemePerPLPCReasonCode extends PersistenceDelegate<ResValSchemePerPLPCReasonCode> implements IPDResValSchemePerPLPCReasonCode {

	/**
	 * This matches the eight columns of SELECT, and row copies exactly this many, so a column
	 * added to SELECT needs this raised as well.
	 */
	private static final int COLUMNS = 8;

	/**
	 * The outer joins keep a link row even when its reason code or scheme row is absent; RC.CODE
	 * and RVS.CODE, indexes 6 and 7, are then null.
	 */
	private static final String SELECT = "select R.RESVALSCHEMEPERPLPCREASONCODE_ID, R.PRODUCTLISTPERCUSTOMER_ID, R.REASONCODE_ID, R.RESIDUALVALUESCHEME_ID, "
			+ "R.SYSTEMUSER_ID, R.TIMESTAMP, RC.CODE, RVS.CODE from RESVALSCHEMEPERPLPCREASONCODE R "
			+ "left outer join REASONCODE RC on RC.REASONCODE_ID = R.REASONCODE_ID "
			+ "left outer join RESIDUALVALUESCHEME RVS on RVS.RESIDUALVALUESCHEME_ID = R.RESIDUALVALUESCHEME_ID ";

	/**
	 * This is used only to load the scheme found by getResidualValSchemeForPLPCReasonCode.
	 */
	private IPDResidualValueScheme pdResidualValueScheme;

	public PDResValSchemePerPLPCReasonCode() {
		CREATE = "insert into RESVALSCHEMEPERPLPCREASONCODE (PRODUCTLISTPERCUSTOMER_ID, REASONCODE_ID, RESIDUALVALUESCHEME_ID, SYSTEMUSER_ID, TIMESTAMP, "
				+ "RESVALSCHEMEPERPLPCREASONCODE_ID) values (" + getParams(6) + ")";
		STORE = "update RESVALSCHEMEPERPLPCREASONCODE set PRODUCTLISTPERCUSTOMER_ID = ?, REASONCODE_ID = ?, RESIDUALVALUESCHEME_ID = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where RESVALSCHEMEPERPLPCREASONCODE_ID = ?";
		REMOVE = "delete from RESVALSCHEMEPERPLPCREASONCODE where RESVALSCHEMEPERPLPCREASONCODE_ID = ?";
		LOAD = SELECT + "where R.RESVALSCHEMEPERPLPCREASONCODE_ID = ?";
		// The for update clause locks the selected row for the rest of the transaction while its
		// user and timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RESVALSCHEMEPERPLPCREASONCODE where RESVALSCHEMEPERPLPCREASONCODE_ID = ? for update";
	}

	private static Object[] values(ResValSchemePerPLPCReasonCode r, long sysUserID, long id) {
		// A missing line, reason code or scheme binds SQL null; otherwise its ID passes through
		// fk.
		return new Object[] { r.getProductListPerCustomer() == null ? null : fk(r.getProductListPerCustomer().getID()),
				r.getReasonCode() == null ? null : fk(r.getReasonCode().getID()),
				r.getResidualValueScheme() == null ? null : fk(r.getResidualValueScheme().getID()), sysUserID, now(), id };
	}

	@Override
	public long create(PreparedStatement stmt, ResValSchemePerPLPCReasonCode r, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "RESVALSCHEMEPERPLPCREASONCODE");
		DbUtils.bind(stmt, values(r, sysUserID, id));
		// The new ID is only returned and is not set on r.
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ResValSchemePerPLPCReasonCode r, long sysUserID) throws Exception {
		DbUtils.bind(stmt, values(r, sysUserID, r.getID()));
		// Zero updated rows means no row has r's key, and that is raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private static void read(Object[] row, ResValSchemePerPLPCReasonCode r) {
		// Each reference is rebuilt as an object holding only its ID, plus the joined code for the
		// reason code and the scheme. row[0] is not read, so the caller must construct r with its
		// ID.
		r.setProductListPerCustomer(new ProductListPerCustomer(toLong(row[1])));
		ReasonCode rc = new ReasonCode(toLong(row[2]));
		rc.setCode(toStr(row[6]));
		r.setReasonCode(rc);
		ResidualValueScheme rvs = new ResidualValueScheme(toLong(row[3]));
		rvs.setCode(toStr(row[7]));
		r.setResidualValueScheme(rvs);
		r.setSystemUserID(toLong(row[4]));
		r.setTimestamp(toTimestamp(row[5]));
	}

	private static Object[] row(ResultSet rs) throws SQLException {
		// Columns are copied by 1-based JDBC index into a 0-based array, so row[i] is column i+1.
		Object[] row = new Object[COLUMNS];
		for (int i = 0; i < COLUMNS; i++) {
			row[i] = rs.getObject(i + 1);
		}
		return row;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResValSchemePerPLPCReasonCode r) throws Exception {
		// The only bound parameter is r's ID.
		stmt.setLong(1, r.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// When no row is found, the exception still passes through the finally block, which
			// closes rs.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(row(rs), r);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The rows selected by the criteria (productListPerCustomer, reasonCode). */
	@Override
	public ArrayList<ResValSchemePerPLPCReasonCode> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria, or criteria with no conditions, select every row.
		String where = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ResValSchemePerPLPCReasonCode> list = new ArrayList<ResValSchemePerPLPCReasonCode>();
		try {
			// Rows come out grouped by line and, within a line, by reason code text.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by R.PRODUCTLISTPERCUSTOMER_ID, RC.CODE");
			if (where != null) {
				// Variables are bound only when a where clause was added, so the parameter count
				// matches the statement.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ResValSchemePerPLPCReasonCode r = new ResValSchemePerPLPCReasonCode(rs.getLong(1));
				read(row(rs), r);
				list.add(r);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer.handle; if that returns, the list holds
			// the rows read before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("productListPerCustomer".equals(property)) {
			return "R.PRODUCTLISTPERCUSTOMER_ID";
		}
		if ("reasonCode".equals(property)) {
			return "R.REASONCODE_ID";
		}
		// Any other property gets null.
		return null;
	}

	/** The scheme of the product list line for the reason code, loaded; null when the line has none for it. */
	@Override
	public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long plpcID, long reasonCodeID) throws ServerArchipelException {
		long schemeID = firstLong("select RESIDUALVALUESCHEME_ID from RESVALSCHEMEPERPLPCREASONCODE where PRODUCTLISTPERCUSTOMER_ID = ? and REASONCODE_ID = ?",
				plpcID, reasonCodeID);
		// A scheme ID of 0 or less counts as no scheme, and null is returned without loading
		// anything.
		if (schemeID <= 0) {
			return null;
		}
		ResidualValueScheme rvs = new ResidualValueScheme(schemeID);
		// The scheme is filled by the scheme delegate, not by this one.
		pdResidualValueScheme.loadInfo(rvs);
		return rvs;
	}

	/** The reason code schemes of the product list line, by reason code. */
	@Override
	public ArrayList loadAllResValSchemePerPLPCReasonCodes(long plpcID) throws ServerArchipelException {
		ArrayList<ResValSchemePerPLPCReasonCode> list = new ArrayList<ResValSchemePerPLPCReasonCode>();
		// This selects the same rows as getCollection filtered on the line alone, but reads them
		// through rows and orders them only by reason code.
		for (Object[] found : rows(SELECT + "where R.PRODUCTLISTPERCUSTOMER_ID = ? order by RC.CODE", plpcID)) {
			ResValSchemePerPLPCReasonCode r = new ResValSchemePerPLPCReasonCode(toLong(found[0]));
			read(found, r);
			list.add(r);
		}
		return list;
	}
}
