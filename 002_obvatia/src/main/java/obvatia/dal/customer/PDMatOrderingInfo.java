/*
 * Reads and writes the ordering details of a mat, keyed to a product list line. Each row holds
 * measurements, coded options, optional supplier and quality grade references, and logo file paths
 * and color palettes. Column order is fixed once in FIELDS and reused by SELECT and CREATE, and
 * fill, values, create and store must all follow it. The criteria and product-list-line reads go
 * through the private query, while loadInfo reads from the caller's statement. create and store
 * share values and differ only in where the ID goes.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Supplier;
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
 * Persistence delegate of the ordering details of a customer's mat (table MATORDERINGINFO, one per
 * product list line): size, shape, backing, border, thickness, direction, supplier and quality, and
 * for a logo mat the logo files and color palettes.
 */
@Repository
public class PDMatOrderingInfo extends PersistenceDelegate<MatOrderingInfo> implements IPDMatOrderingInfo {

	/**
	 * Twenty columns, ID first. This order is the order of fill's reads and of the insert's
	 * placeholders, so a new column must be added at the same position in all of them.
	 */
	private static final String FIELDS = "MATORDERINGINFO_ID, PRODUCTLISTPERCUSTOMER_ID, MATORDERINGINFOTYPE, ACTUALLENGTH, ACTUALWIDTH, BACKING, "
			+ "BORDERMATERIAL, BORDERWIDTH, CUSTOMIZATIONREASON, DIRECTION, QUALITYGRADE_ID, SHAPE, SUPPLIER_ID, THICKNESS, LOGOFILEPATHORIGINAL, "
			+ "LOGOFILEPATHPRODUCTION, COLORPALETTELOGO, COLORPALETTEBACKGROUND, SYSTEMUSER_ID, TIMESTAMP";

	private static final String SELECT = "select " + FIELDS + " from MATORDERINGINFO";

	public PDMatOrderingInfo() {
		TABLENAME = "MATORDERINGINFO";
		TABLENAME_ID = "MATORDERINGINFO_ID";
		// The 20 passed to getParams matches the column count of FIELDS.
		CREATE = "insert into MATORDERINGINFO (" + FIELDS + ") values (" + getParams(20) + ")";
		// The update sets the 19 columns that follow the ID in FIELDS order and takes the ID last,
		// which store relies on.
		STORE = "update MATORDERINGINFO set PRODUCTLISTPERCUSTOMER_ID = ?, MATORDERINGINFOTYPE = ?, ACTUALLENGTH = ?, ACTUALWIDTH = ?, BACKING = ?, "
				+ "BORDERMATERIAL = ?, BORDERWIDTH = ?, CUSTOMIZATIONREASON = ?, DIRECTION = ?, QUALITYGRADE_ID = ?, SHAPE = ?, SUPPLIER_ID = ?, THICKNESS = ?, "
				+ "LOGOFILEPATHORIGINAL = ?, LOGOFILEPATHPRODUCTION = ?, COLORPALETTELOGO = ?, COLORPALETTEBACKGROUND = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where MATORDERINGINFO_ID = ?";
		LOAD = SELECT + " where MATORDERINGINFO_ID = ?";
		REMOVE = "delete from MATORDERINGINFO where MATORDERINGINFO_ID = ?";
	}

	/**
	 * Only "id" and "productListPerCustomer" can be used in criteria, matched ignoring case. Any
	 * other property throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equalsIgnoreCase("id")) {
			return "MATORDERINGINFO_ID";
		}
		if (property.equalsIgnoreCase("productListPerCustomer")) {
			return "PRODUCTLISTPERCUSTOMER_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDMatOrderingInfo");
	}

	/**
	 * Null references and references with an ID of 0 or below become null, so the foreign key
	 * column is written as NULL.
	 */
	private static Long id(PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	private static void fill(ResultSet rs, MatOrderingInfo m) throws SQLException {
		// A running index keeps each read in step with FIELDS. Columns 2, 11 and 13 are the
		// nullable references.
		int i = 1;
		m.setID(rs.getLong(i++));
		// getLong gives 0 for NULL, so wasNull is checked straight after, leaving the product list
		// line null instead of pointing at ID 0.
		long v = rs.getLong(i++);
		m.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(v));
		m.setMatOrderingInfoType(rs.getInt(i++));
		m.setActualLength(rs.getDouble(i++));
		m.setActualWidth(rs.getDouble(i++));
		m.setBacking(rs.getInt(i++));
		m.setBorderMaterial(rs.getString(i++));
		m.setBorderWidth(rs.getInt(i++));
		m.setCustomizationReason(rs.getInt(i++));
		m.setDirection(rs.getInt(i++));
		v = rs.getLong(i++);
		m.setQualityGrade(rs.wasNull() ? null : new QualityGrade(v));
		m.setShape(rs.getInt(i++));
		v = rs.getLong(i++);
		m.setSupplier(rs.wasNull() ? null : new Supplier(v));
		m.setThickness(rs.getInt(i++));
		m.setLogoFilePathOriginal(rs.getString(i++));
		m.setLogoFilePathProduction(rs.getString(i++));
		m.setColorPaletteLogo(rs.getString(i++));
		m.setColorPaletteBackground(rs.getString(i++));
		m.setSystemUserID(rs.getLong(i++));
		m.setTimestamp(rs.getTimestamp(i++));
	}

	/**
	 * Binds either the criteria or the plain parameters, never both. With neither, nothing is
	 * bound.
	 */
	private ArrayList<MatOrderingInfo> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<MatOrderingInfo> al = new ArrayList<MatOrderingInfo>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sc != null) {
				doBindVariables(stmt, sc);
			} else {
				DbUtils.bind(stmt, params);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				MatOrderingInfo m = new MatOrderingInfo();
				fill(rs, m);
				al.add(m);
			}
		} catch (Exception e) {
			// Errors go to the shared handler, and the result set and statement are always closed.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<MatOrderingInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		// The criteria are passed on only when they produced where text, so query never binds them
		// into SQL that has no placeholders for them.
		return query(SELECT + (where == null ? "" : " where " + where) + " order by MATORDERINGINFO_ID", where == null ? null : sc);
	}

	/** A logo mat: the mat of the product list line has a logo. */
	@Override
	public boolean isLogoMat(long plpcID) throws ServerArchipelException {
		// True as soon as at least one row of the product list line has an original logo path.
		return !query(SELECT + " where PRODUCTLISTPERCUSTOMER_ID = ? and LOGOFILEPATHORIGINAL is not null", null, plpcID).isEmpty();
	}

	/**
	 * The mat ordering details of the product list line; without them null, or NO_DATA_FOUND when
	 * mandatory is true.
	 */
	@Override
	public MatOrderingInfo getMatOrderingInfo(long plpcID, boolean mandatory) throws ServerArchipelException {
		ArrayList<MatOrderingInfo> al = query(SELECT + " where PRODUCTLISTPERCUSTOMER_ID = ?", null, plpcID);
		if (al.isEmpty() && mandatory) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
		}
		// If the line has several rows, the first one returned is used.
		return al.isEmpty() ? null : al.get(0);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MatOrderingInfo m) throws Exception {
		ResultSet rs = null;
		try {
			// Binds the ID into LOAD's single placeholder. The statement is the caller's and is
			// not closed here.
			DbUtils.bind(stmt, m.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, m);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Returns nineteen values in FIELDS order without the ID, ending with the user and the current
	 * time. create puts the ID in front and store puts it behind.
	 */
	private static Object[] values(MatOrderingInfo m, long sysUserID) {
		return new Object[] { id(m.getProductListPerCustomer()), m.getMatOrderingInfoType(), m.getActualLength(), m.getActualWidth(), m.getBacking(),
				m.getBorderMaterial(), m.getBorderWidth(), m.getCustomizationReason(), m.getDirection(), id(m.getQualityGrade()), m.getShape(),
				id(m.getSupplier()), m.getThickness(), m.getLogoFilePathOriginal(), m.getLogoFilePathProduction(), m.getColorPaletteLogo(),
				m.getColorPaletteBackground(), sysUserID, new Timestamp(System.currentTimeMillis()) };
	}

	@Override
	public long create(PreparedStatement stmt, MatOrderingInfo m, long sysUserID) throws Exception {
		// The ID always comes from getTableNextID, whatever the object holds.
		long id = getTableNextID(Transaction.getConnection(), "MATORDERINGINFO");
		Object[] v = values(m, sysUserID);
		// With 19 values, all has length 20: the ID sits at index 0 and the values are copied to
		// indexes 1 to 19, matching the insert's columns.
		Object[] all = new Object[v.length + 1];
		all[0] = id;
		System.arraycopy(v, 0, all, 1, v.length);
		DbUtils.bind(stmt, all);
		stmt.executeUpdate();
		// The object gets its ID only once the insert has run without an exception.
		m.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MatOrderingInfo m, long sysUserID) throws Exception {
		Object[] v = values(m, sysUserID);
		// Here the values fill indexes 0 to 18 and the ID goes to index 19, the where placeholder
		// of STORE.
		Object[] all = new Object[v.length + 1];
		System.arraycopy(v, 0, all, 0, v.length);
		all[v.length] = m.getID();
		DbUtils.bind(stmt, all);
		// No updated row means no ordering info has this ID, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
}
