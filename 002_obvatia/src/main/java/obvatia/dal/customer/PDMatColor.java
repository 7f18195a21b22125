/*
 * Reads and writes mat color rows, each tying a color and a color type at a sequence position to a
 * mat ordering info and a product list line. As a PDPOChild it gets its insert, update and delete
 * SQL in the constructor, plus REMOVE_ALL for clearing a parent's colors, and it receives the
 * parent ID in create and store. Reads go through the private query, which load and the finders
 * share, and references whose column is NULL stay null.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.MatColor;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Color;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the colors of a customer's mat (table MATCOLOR, children of the mat
 * ordering info): per color type the colors in sequence. A color stored on its own finds its mat
 * ordering info through its product list line.
 */
@Repository
public class PDMatColor extends PDPOChild<MatColor> implements IPDMatColor {

	/**
	 * Column positions 1 to 8 here are the ones query reads by index.
	 */
	private static final String SELECT = "select MATCOLOR_ID, MATORDERINGINFO_ID, PRODUCTLISTPERCUSTOMER_ID, COLOR_ID, MATCOLORTYPE, SEQUENCENUMBER, "
			+ "SYSTEMUSER_ID, TIMESTAMP from MATCOLOR";

	public PDMatColor() {
		super("insert into MATCOLOR (MATCOLOR_ID, MATORDERINGINFO_ID, PRODUCTLISTPERCUSTOMER_ID, COLOR_ID, MATCOLORTYPE, SEQUENCENUMBER, SYSTEMUSER_ID, "
				+ "TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)",
				"update MATCOLOR set MATORDERINGINFO_ID = ?, PRODUCTLISTPERCUSTOMER_ID = ?, COLOR_ID = ?, MATCOLORTYPE = ?, SEQUENCENUMBER = ?, "
						+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where MATCOLOR_ID = ?",
				"delete from MATCOLOR where MATCOLOR_ID = ?");
		TABLENAME = "MATCOLOR";
		TABLENAME_ID = "MATCOLOR_ID";
		// Deletes every color of one mat ordering info in a single statement, keyed by parent
		// rather than by color ID.
		REMOVE_ALL = "delete from MATCOLOR where MATORDERINGINFO_ID = ?";
	}

	/** The mat ordering info of the color's product list line (0 when it has none). */
	@Override
	protected long getParentID(PersistentObject po) {
		MatColor mc = (MatColor) po;
		// Without a product list line there is nothing to look up, so 0 is returned, as for a
		// missing parent.
		if (mc.getProductListPerCustomer() == null) {
			return 0;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select MATORDERINGINFO_ID from MATORDERINGINFO where PRODUCTLISTPERCUSTOMER_ID = ?");
			DbUtils.bind(stmt, mc.getProductListPerCustomer().getID());
			rs = stmt.executeQuery();
			// The first matching mat ordering info is used, and no match gives 0.
			return rs.next() ? rs.getLong(1) : 0;
		} catch (SQLException e) {
			// A database error is only logged and yields 0, so the failure does not propagate from
			// here.
			ExceptionHandlerServer.addToLogOnly(e.toString());
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// A null object gives an empty message; otherwise the text names the color's ID.
		return po == null ? "" : "Mat color " + po.getID();
	}

	/**
	 * Turns a missing reference, or one with an ID of 0 or below, into null so the column is
	 * stored as NULL. An object with ID 42 gives 42.
	 */
	private static Long id(PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, MatColor mc, long sysUserID) throws Exception {
		// The ID always comes from getTableNextID. It is set on the object only once the insert
		// has run.
		long id = getTableNextID(Transaction.getConnection(), "MATCOLOR");
		// A parent ID of 0, as getParentID returns when it finds none, is stored as NULL. The
		// values follow the insert's column order.
		DbUtils.bind(stmt, id, parentID > 0 ? Long.valueOf(parentID) : null, id(mc.getProductListPerCustomer()), id(mc.getColor()), mc.getMatColorType(),
				mc.getSequenceNumber(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		mc.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, MatColor mc, long sysUserID) throws Exception {
		// The values follow the order of the update's set list, with the color's own ID last for
		// the where clause.
		DbUtils.bind(stmt, parentID > 0 ? Long.valueOf(parentID) : null, id(mc.getProductListPerCustomer()), id(mc.getColor()), mc.getMatColorType(),
				mc.getSequenceNumber(), sysUserID, new Timestamp(System.currentTimeMillis()), mc.getID());
		// No row updated means no color has this ID, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private ArrayList<MatColor> query(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<MatColor> al = new ArrayList<MatColor>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Parameters are bound in the order given, matching the placeholders of the SQL passed
			// in.
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				MatColor mc = new MatColor(rs.getLong(1));
				// getLong yields 0 for NULL, so wasNull must be checked right after each read to
				// tell a missing reference from ID 0.
				long plpc = rs.getLong(3);
				mc.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(plpc));
				long color = rs.getLong(4);
				mc.setColor(rs.wasNull() ? null : new Color(color));
				mc.setMatColorType(rs.getInt(5));
				mc.setSequenceNumber(rs.getInt(6));
				mc.setSystemUserID(rs.getLong(7));
				mc.setTimestamp(rs.getTimestamp(8));
				// Rows built here are flagged 'U', the same flag load sets on an object it has
				// filled.
				mc.setDbFlag('U');
				al.add(mc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<MatColor> loadAll(long matOrderingInfoID) throws ServerArchipelException {
		// Colors come grouped by type, and within a type by sequence number.
		return query(SELECT + " where MATORDERINGINFO_ID = ? order by MATCOLORTYPE, SEQUENCENUMBER", matOrderingInfoID);
	}

	@Override
	public void load(MatColor mc) throws ServerArchipelException {
		// Delegates with logNoDataFound set to true.
		load(mc, true);
	}

	@Override
	public void load(MatColor mc, boolean logNoDataFound) throws ServerArchipelException {
		// The row is read into a fresh object and its fields are copied onto the caller's, so the
		// caller keeps its own instance.
		ArrayList<MatColor> al = query(SELECT + " where MATCOLOR_ID = ?", mc.getID());
		if (al.isEmpty()) {
			// An ID with no row goes to the handler as NO_DATA_FOUND, and mc is left as it was if
			// the handler returns.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		mc.setProductListPerCustomer(al.get(0).getProductListPerCustomer());
		mc.setColor(al.get(0).getColor());
		mc.setMatColorType(al.get(0).getMatColorType());
		mc.setSequenceNumber(al.get(0).getSequenceNumber());
		mc.setDbFlag('U');
	}

	/** The mat's color of the type at the sequence number; null when there is none. */
	@Override
	public MatColor getUnique(long matOrderingInfoID, int colorType, int sequenceNumber) throws ServerArchipelException {
		ArrayList<MatColor> al = query(SELECT + " where MATORDERINGINFO_ID = ? and MATCOLORTYPE = ? and SEQUENCENUMBER = ?", matOrderingInfoID, colorType,
				sequenceNumber);
		// If several rows share the type and sequence number, the first one the database returns
		// is taken.
		return al.isEmpty() ? null : al.get(0);
	}
}
