/*
 * Persists the BUSINESSUNITSPERCOLOR link table, which ties business units to a color and records
 * the user and timestamp of the change. As a PDPOChild its parent is the color. The constructor
 * passes insert, update and delete SQL built by static helpers, and create and store share
 * createOrStore to bind those statements in the order each one needs. loadAll returns every
 * business unit of a color, joined with BUSINESSUNIT for code and description, while load
 * refreshes one existing object by its color and business unit pair.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnitsPerColor;
import obvatia.bl.product.Color;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDBusinessUnitsPerColor extends PDPOChild<BusinessUnitsPerColor> implements IPDBusinessUnitsPerColor {

	public PDBusinessUnitsPerColor(){
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	/**
	 * Returns every business unit linked to the color parentID; an empty result gives an empty
	 * list rather than null.
	 */
	@Override
	public ArrayList<BusinessUnitsPerColor> loadAll(long parentID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<BusinessUnitsPerColor> al = null;

		try {

			String loadAll = getSQLSelectAll();

			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<BusinessUnitsPerColor>();

			while (rs.next()) {

				long id = rs.getLong(1);

				// Columns are read in SELECT order: color, business unit ID, user, timestamp, then
				// code and description from the joined BUSINESSUNIT row.
				int index = 1;
				BusinessUnitsPerColor businessUnitPerColor = new BusinessUnitsPerColor(id);
				businessUnitPerColor.setColor(new Color(rs.getLong(index++)));

				businessUnitPerColor.setID(rs.getLong(index++));
				businessUnitPerColor.setSystemUserID(rs.getLong(index++));
				businessUnitPerColor.setTimestamp(rs.getTimestamp(index++));
				businessUnitPerColor.setCode(rs.getString(index++));
				businessUnitPerColor.setDescription(rs.getString(index++));

				al.add(businessUnitPerColor);
			}

		} catch (Exception e) {
			// Errors are logged and thrown on to the caller.
			ExceptionHandlerServer.handle(e);

		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}

			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		return al;
	}

	/**
	 * Fills po in place from its own color and business unit keys. It reads only the key and audit
	 * columns, leaving code and description untouched, and raises NO_DATA_FOUND when no row
	 * matches.
	 */
	@Override
	public void load(BusinessUnitsPerColor po) throws ServerArchipelException {

		int index = 1;

		BusinessUnitsPerColor businessUnitPerColor = po;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		ResultSet rs = null;

		try {

			String sqlStatement = getSQLSelectOneRecord();

			stmt = con.prepareStatement(sqlStatement);
			// Both parameters are bound: the color ID first, then the business unit ID.
			stmt.setLong(index++, getParentID(businessUnitPerColor));
			stmt.setLong(index++, businessUnitPerColor.getID());

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;

				businessUnitPerColor.setColor(new Color(rs.getLong(index++)));

				businessUnitPerColor.setID(rs.getLong(index++));
				businessUnitPerColor.setSystemUserID(rs.getLong(index++));
				businessUnitPerColor.setTimestamp(rs.getTimestamp(index++));

			} else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
				DbUtils.close(rs);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}

	/**
	 * One running index walks the placeholders, and the two SQL orders differ. Insert binds color
	 * 1, business unit 2, user 3 and timestamp 4; update binds user 1 and timestamp 2, then color
	 * 3 and business unit 4 for its WHERE clause. Only an update that matches no row raises
	 * NO_DATA_FOUND. The return value is the business unit ID held as the object's ID.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {

		BusinessUnitsPerColor businessUnitPerColor = (BusinessUnitsPerColor) po;

		long id = businessUnitPerColor.getID();
		int index = 1;
		if (createOperation) {
			stmt.setLong(index++, parentID);
			stmt.setLong(index++, businessUnitPerColor.getID());
	
		}

		// User comes before timestamp here, which matches both the insert column list and the
		// update SET order.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {

			stmt.setLong(index++, parentID); // the original record
			stmt.setLong(index++, businessUnitPerColor.getID());   // the original record
		}

		int rows = stmt.executeUpdate();

		if (!createOperation) {
			if (rows == 0)
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		return id;
	}

	/**
	 * Binds color and then business unit to the delete; fewer than one deleted row raises
	 * NO_DATA_FOUND.
	 */
	@Override
	protected void remove(PreparedStatement stmt, long parentID, BusinessUnitsPerColor po) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		int result = stmt.executeUpdate();

		if (result < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, BusinessUnitsPerColor po, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, BusinessUnitsPerColor po, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	/**
	 * Returns -1 when the object or its color is null instead of dereferencing it.
	 */
	@Override
	public long getParentID(PersistentObject po) {
		BusinessUnitsPerColor businessUnitPerColor = (BusinessUnitsPerColor) po;
		if (businessUnitPerColor != null && businessUnitPerColor.getColor()!=null) {
			return businessUnitPerColor.getColor().getID();
		}
		return -1L;
	}

	@Override
	public String getErrorMessage(PersistentObject po) {
		BusinessUnitsPerColor businessUnitPerColor = (BusinessUnitsPerColor) po;

		return "formatted message here";
	}

	private static String getSQLSelectAll() {
		return "select bupc.color_id, bupc.businessunit_id, bupc.systemuser_id, bupc.timestamp, bu.code, bu.description from BUSINESSUNITSPERCOLOR bupc, BUSINESSUNIT bu where bupc.businessunit_id = bu.businessunit_id and bupc.color_id = ?";
	}

	private static String getSQLSelectOneRecord() {
		return "select bupc.color_id, bupc.businessunit_id, bupc.systemuser_id, bupc.timestamp from BUSINESSUNITSPERCOLOR bupc where bupc.color_id = ? and bupc.businessunit_id = ? ";
	}

	/**
	 * The value list has to supply four placeholders to match the four columns that createOrStore
	 * binds on create.
	 */
	private static String getSQLInsert() {
		return "insert into BUSINESSUNITSPERCOLOR (color_id, businessunit_id, systemuser_id, timestamp) values ( "+getParams(4)+" )";
	}

	private static String getSQLUpdate() {
		return "update BUSINESSUNITSPERCOLOR set SYSTEMUSER_ID = ?, TIMESTAMP = ?  where color_id = ? and businessunit_id = ? ";
	}

	private static String getSQLDelete() {
		return "delete from BUSINESSUNITSPERCOLOR where color_id = ?  and businessunit_id = ?";
	}

	/**
	 * FOR UPDATE locks the selected row until the enclosing transaction ends.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from BUSINESSUNITSPERCOLOR where color_id = ?  and businessunit_id = ? for update "; 
	}

}
