package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartmentFinMethod;
import obvatia.bl.product.FinishingMethod;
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
public final class PDPlantDepartmentFinMethod extends PDPOChild<PlantDepartmentFinMethod>
		implements IPDPlantDepartmentFinMethod {

	/**
	 * Used for loading all PlantDepartmentFinMethod for a PlantDepartment
	 */
	private static final String loadAll = "select FINISHINGMETHOD_ID, PLANTDEPARTMENT_ID, "
			+ "systemuser_id, timestamp  from PLANTDEPARTMENTFINMETHOD where " + "PLANTDEPARTMENT_ID = ? ";

	public PDPlantDepartmentFinMethod() {
		super(
				"insert into PLANTDEPARTMENTFINMETHOD (PLANTDEPARTMENT_ID, FINISHINGMETHOD_ID, "
						+ "systemuser_id, timestamp) values (?, ?, ?, ?) ",
				"update PLANTDEPARTMENTFINMETHOD set systemuser_id = ?, " + "timestamp = ?   where  "
						+ "FINISHINGMETHOD_ID = ? and PLANTDEPARTMENT_ID = ? ",
				"delete from PLANTDEPARTMENTFINMETHOD where PLANTDEPARTMENT_ID=? and FINISHINGMETHOD_ID=? ");
	}

	/**
	 * @standard Load all PlantDepartmentFinMethod objects for the given PlantDepartment
	 * @param parentID
	 *            parent ID
	 * @exception ServerArchipelException
	 * @return java.util.ArrayList
	 */
	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {
		// Get a connection
		Connection con = Transaction.getConnection();
		// Declare the statement
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;

		try {
			// Load all records according to parentID
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);

			rs = stmtLoadAll.executeQuery();
			ArrayList objectList = new ArrayList();
			while (rs.next()) {
				// Add to the list
				PlantDepartmentFinMethod pdfm = new PlantDepartmentFinMethod(rs.getLong(1));
				// Fills the object's remaining data from FinishingMethod using that id.
				genericLoadInfo(pdfm, FinishingMethod.class);
				pdfm.setSystemUserID(rs.getLong(3));
				pdfm.setTimestamp(rs.getTimestamp(4));
				objectList.add(pdfm);
			}
			// The list is returned from inside try; the finally block still closes the result set
			// and statement first.
			return objectList;

		} catch (SQLException sqle) {
			// Handle all exceptions
			ExceptionHandlerServer.handle(sqle);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null)
					stmtLoadAll.close();
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		}
		return null;
	}

	/**
	 * @standard Load information for the passed object
	 * @param obj
	 *            object to be loaded (you should set the PlantDepartmentID, then set the ID, and timestamp)
	 * @exception ServerArchipelException
	 */
	@Override
	public void load(PlantDepartmentFinMethod obj) throws ServerArchipelException {
		try {
			PlantDepartmentFinMethod pdfm = obj;
			genericLoad(pdfm, FinishingMethod.class);
		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * @standard Create a PlantDepartmentFinMethod record
	 * @param stmt
	 * @param parentID
	 *            Parent ID
	 * @param po
	 *            object to be created
	 * @param sysUserID
	 * @exception SQLException
	 * @return long - new primary key bind
	 */
	@Override
	protected long create(PreparedStatement stmt, long parentID, PlantDepartmentFinMethod po, long sysUserID)
			throws SQLException {
		PlantDepartmentFinMethod pdfm = po;
		// Get system date and time
		Timestamp sysDate = new Timestamp(System.currentTimeMillis());
		// Insert column order puts PLANTDEPARTMENT_ID first, so the parent id is bound before the
		// object's id.
		stmt.setLong(1, parentID);
		stmt.setLong(2, pdfm.getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, sysDate);
		stmt.execute();
		return pdfm.getID();
	}

	/**
	 * @standard Update record
	 * @param stmt
	 *            PreparedStatement
	 * @param parentID
	 *            PlantDepartmentID
	 * @param po
	 *            object to be updated
	 * @param sysUserID
	 *            user perfoming the change
	 * @exception SQLException
	 *                General exception message
	 */
	@Override
	protected void store(PreparedStatement stmt, long parentID, PlantDepartmentFinMethod po, long sysUserID)
			throws SQLException {
		PlantDepartmentFinMethod pdfm = po;
		// Get system date and time
		Timestamp sysDate = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, sysDate);
		// The update's WHERE clause has FINISHINGMETHOD_ID first and PLANTDEPARTMENT_ID second,
		// the opposite of insert and delete.
		stmt.setLong(3, pdfm.getID());
		stmt.setLong(4, parentID);
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/*
	 * Get a string representing the DataAccess object in an error message
	 */
	@Override
	protected String getErrorMessage(PersistentObject obj) {
		PlantDepartmentFinMethod pdfm = (PlantDepartmentFinMethod) obj;
		return new StringBuilder(getResourceBundle().getString("PlantDepartmentFinMethod")).append(" ")
			.append(pdfm.getCode())
			.toString();
	}

	@Override
	protected long getParentID(PersistentObject obj) {
		PlantDepartmentFinMethod object = (PlantDepartmentFinMethod) obj;
		return -1L;
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, PlantDepartmentFinMethod po) throws SQLException {
		// The delete statement lists PLANTDEPARTMENT_ID first, so the parent id goes in slot 1.
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		int result = stmt.executeUpdate();
		// Deleting nothing is reported as NO_DATA_FOUND, so removing an absent link fails rather
		// than passing silently.
		if (result < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * @standard remove a record from the table
	 * 
	 * @param parentID
	 *            parent ID
	 * @param buID
	 *            record ID
	 * @throws ServerArchipelException
	 */
	@Override
	public void removePlantDepartmentFinMethod(long parentID, long buID) throws ServerArchipelException {
		// Get a connection
		Connection con = Transaction.getConnection();
		// Declare the statement
		PreparedStatement stmt = null;
		try {
			// Prepare statement
			stmt = con.prepareStatement(REMOVE);
			// Load parameter
			stmt.setLong(1, parentID);
			stmt.setLong(2, buID);
			// Execute Update
			int result = stmt.executeUpdate();
			if (result < 1) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
}
