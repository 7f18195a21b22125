/*
 * Maps the activities of business units as child rows of a unit. A row is keyed by the pair
 * (BUSINESSUNIT_ID, ACTIVITY_ID), and the activity id comes from the caller rather than a
 * sequence. The constructor hands the insert, update and delete SQL to PDPOChild. The protected
 * create, store and remove bind those statements with a parent id, which getParentID derives from
 * the activity's unit. Every read goes through query and read, where a zero or NULL invoicing unit
 * becomes no unit; setInvoicedBy writes that back as SQL NULL. The public methods prepare and
 * close their own statements on the transaction's connection.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the activities a business unit carries out (table
 * BUSINESSUNITACTIVITIES). The id of a row is the ACTIVITY_ID, its owner the BUSINESSUNIT_ID;
 * INVOICEDBYBUSINESSUNIT_ID is the unit that invoices the activity.
 */
@Repository
public final class PDBusinessUnitActivities extends PDPOChild<BusinessUnitActivities>
		implements IPDBusinessUnitActivities {

	/**
	 * read takes these columns by position 1 to 5.
	 */
	private static final String FIELDS = "ACTIVITY_ID, BUSINESSUNIT_ID, INVOICEDBYBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP ";

	private static final String LOAD_ALL = "select " + FIELDS + " from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ? order by ACTIVITY_ID";

	/**
	 * The activity is bound first and the unit second; loadBUA and loadInfo both follow that
	 * order.
	 */
	private static final String LOAD_ONE = "select " + FIELDS + " from BUSINESSUNITACTIVITIES where ACTIVITY_ID = ? and BUSINESSUNIT_ID = ?";

	public PDBusinessUnitActivities() {
		// The insert starts with BUSINESSUNIT_ID and then ACTIVITY_ID, so create binds the parent
		// at 1 and the activity at 2. The update and delete match both keys, unit first.
		super("insert into BUSINESSUNITACTIVITIES (BUSINESSUNIT_ID, ACTIVITY_ID, INVOICEDBYBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (?, ?, ?, ?, ?)",
				"update BUSINESSUNITACTIVITIES set INVOICEDBYBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where BUSINESSUNIT_ID = ? and ACTIVITY_ID = ?",
				"delete from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ? and ACTIVITY_ID = ?");
		// Because LOAD is LOAD_ONE, loadInfo must bind the parent id as the second parameter.
		LOAD = LOAD_ONE;
		REMOVE_ALL = "delete from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ?";
	}

	private static BusinessUnitActivities read(ResultSet rs) throws SQLException {
		BusinessUnitActivities bua = new BusinessUnitActivities(rs.getLong(1));
		bua.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
		// JDBC getLong returns 0 for SQL NULL, so both NULL and 0 leave the activity without an
		// invoicing unit.
		long invoicedBy = rs.getLong(3);
		bua.setInvoicedbyBussinesUnit(invoicedBy > 0 ? new BusinessUnit(invoicedBy) : null);
		bua.setSystemUserID(rs.getLong(4));
		bua.setTimestamp(rs.getTimestamp(5));
		bua.setDbFlag(' ');
		return bua;
	}

	private static void setInvoicedBy(PreparedStatement stmt, int index, BusinessUnitActivities bua) throws SQLException {
		// A missing unit or one with id <= 0 is written as NULL. For example, a unit with id 0 is
		// stored as NULL and read back as null.
		if (bua.getInvoicedbyBussinesUnit() == null || bua.getInvoicedbyBussinesUnit().getID() <= 0)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, bua.getInvoicedbyBussinesUnit().getID());
	}

	/**
	 * The keys are bound in the order given, starting at parameter 1. When nothing matches, the
	 * list is empty.
	 */
	private ArrayList<BusinessUnitActivities> query(String sql, long... keys) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BusinessUnitActivities> list = new ArrayList<BusinessUnitActivities>();
		try {
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < keys.length; i++)
				stmt.setLong(i + 1, keys[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(read(rs));
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The activities of the business unit.
	 */
	@Override
	public ArrayList<BusinessUnitActivities> loadAll(long businessUnit_ID) throws ServerArchipelException {
		return query(LOAD_ALL, businessUnit_ID);
	}

	/**
	 * The activities of the business unit, for a combo box.
	 */
	@Override
	public ArrayList getAllBusinessUnitActivities(long businessUnit_ID) throws ServerArchipelException {
		// Returns the same list as loadAll, under a raw type.
		return loadAll(businessUnit_ID);
	}

	/**
	 * The activity of the business unit, or null when the unit does not carry it out.
	 */
	@Override
	public PersistentObject loadBUA(long activity_ID, long businessUnit_ID) throws ServerArchipelException {
		ArrayList<BusinessUnitActivities> list = query(LOAD_ONE, activity_ID, businessUnit_ID);
		// The activity and unit together select at most one row, so the first row is the result.
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BusinessUnitActivities bua) throws Exception {
		stmt.setLong(1, bua.getID());
		// When the activity has no business unit, the parent is -1. That value is bound as it is,
		// and it ends in NO_DATA_FOUND unless a row has that key.
		stmt.setLong(2, getParentID(bua));
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Only the invoicing unit, the user and the timestamp are copied; the id and business
			// unit of bua keep the values the query used.
			BusinessUnitActivities loaded = read(rs);
			bua.setInvoicedbyBussinesUnit(loaded.getInvoicedbyBussinesUnit());
			bua.setSystemUserID(loaded.getSystemUserID());
			bua.setTimestamp(loaded.getTimestamp());
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Stores the invoicing unit of the activity of the business unit.
	 */
	@Override
	public void storeBusinessUnitActivities(BusinessUnitActivities businessUnitActivities, long businessUnit_ID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(STORE);
			// The parent is the businessUnit_ID argument, not the object's own unit. Errors carry
			// the message from getErrorMessage.
			store(stmt, businessUnit_ID, businessUnitActivities, getSysUserID());
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getErrorMessage(businessUnitActivities));
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Removes the activity from the business unit.
	 */
	@Override
	public void removeBusinessUnitActivities(long businessUnit_ID, long activity_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1, businessUnit_ID);
			stmt.setLong(2, activity_ID);
			// When no row is deleted, the unit did not have this activity, and the handler gets
			// NO_DATA_FOUND.
			if (stmt.executeUpdate() < 1)
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, BusinessUnitActivities po, long sysUserID)
			throws SQLException {
		// The same timestamp is written to the row and set on the object, so the two stay equal.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		setInvoicedBy(stmt, 3, po);
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, now);
		stmt.executeUpdate();
		// A missing unit is filled in from the parent, so getParentID later gives the key the row
		// was inserted under.
		if (po.getBusinessUnit() == null)
			po.setBusinessUnit(new BusinessUnit(parentID));
		po.setSystemUserID(sysUserID);
		po.setTimestamp(now);
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, BusinessUnitActivities po, long sysUserID)
			throws SQLException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The binding follows the update: the invoicing unit, user and timestamp, then the unit
		// and activity keys of the where clause.
		setInvoicedBy(stmt, 1, po);
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, now);
		stmt.setLong(4, parentID);
		stmt.setLong(5, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The object is changed only after the update has matched a row.
		po.setSystemUserID(sysUserID);
		po.setTimestamp(now);
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, BusinessUnitActivities po) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		if (stmt.executeUpdate() < 1)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		BusinessUnitActivities bua = (BusinessUnitActivities) po;
		// -1 stands for an activity with no business unit.
		return bua.getBusinessUnit() == null ? -1L : bua.getBusinessUnit().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// For activity 12 this gives "BusinessUnitActivities 12".
		return "BusinessUnitActivities " + po.getID();
	}
}
