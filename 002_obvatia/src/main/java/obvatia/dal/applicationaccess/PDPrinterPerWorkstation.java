package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.bl.applicationaccess.Workstation;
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
 * This class manages persistence for objects of type
 * PrinterPerWorkstation.<br>
 * 
 */
@Repository
public final class PDPrinterPerWorkstation extends PDPOChild<PrinterPerWorkstation>
		implements IPDPrinterPerWorkstation {

	/**
	 * Both statements are built once when the class loads and are shared by all instances.
	 */
	private static final String loadAll = getSQLSelectAll();
	private static final String LOAD = getSQLSelectOneRecord();

	public PDPrinterPerWorkstation() {
		// The insert, update and delete statements go to the parent class. Their column order must
		// match createOrStore.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	/**
	 * Recover all children objects for a specific parent object.
	 * 
	 * @param parentID
	 *            long.
	 * @return Collection containing all the DataLayer objects
	 */
	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {
		// Only rows whose WORKSTATION_ID equals parentID are returned.
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);

			rs = stmtLoadAll.executeQuery();
			al = new ArrayList();
			PrinterPerWorkstation printerperworkstation;
			while (rs.next()) {
				int index = 1;
				long id = rs.getLong(index++);
				printerperworkstation = new PrinterPerWorkstation(id);

				long workstationID;

				// values for member variables
				workstationID = rs.getLong(index++);
				// A NULL WORKSTATION_ID leaves the object with no workstation, instead of a
				// workstation with id 0.
				if (rs.wasNull()) {
					printerperworkstation.setWorkstation(null);
				} else
					printerperworkstation.setWorkstation(new Workstation(
							workstationID));

				printerperworkstation.setPrinterName(rs.getString(index++));

				printerperworkstation.setSystemUserID(rs.getLong(index++));
				printerperworkstation.setTimestamp(rs.getTimestamp(index++));
				al.add(printerperworkstation);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The result set and statement are closed in turn, and any failure while closing is
			// passed to the same handler.
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	/**
	 * Loads all information for the object.
	 * 
	 * @param po
	 *            the object to retrieve information to.
	 */
	@Override
	public void load(PrinterPerWorkstation po) throws ServerArchipelException {
		int index = 1;

		PrinterPerWorkstation printerperworkstation = po;

		Connection con = Transaction.getConnection();
		getSysUserID();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(index++, printerperworkstation.getID());

			rs = stmt.executeQuery();

			if (rs.next()) {
				// Column 1 repeats the id being looked up, so reading starts at column 2.
				index = 2;

				long workstationID;

				workstationID = rs.getLong(index++);
				if (rs.wasNull()) {
					printerperworkstation.setWorkstation(null);
				} else
					printerperworkstation.setWorkstation(new Workstation(
							workstationID));
				printerperworkstation.setPrinterName(rs.getString(index++));
				printerperworkstation.setSystemUserID(rs.getLong(index++));
				printerperworkstation.setTimestamp(rs.getTimestamp(index++));
			} else {
				// A missing row is raised as NO_DATA_FOUND inside the try block and then goes to
				// the handler below.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Creates or stores all the information for the object.<br>
	 * 
	 * @param stmt
	 *            PreparedStatement.
	 * @param parentID
	 *            the ID of the parent this one is associated to.
	 * @param po
	 *            the object to save information of.
	 * @param sysUserID
	 *            the id of the user that generated this action.
	 * @param createOperation
	 *            true: the object will be created (insert SQL)
	 * @return created id
	 */
	public long createOrStore(PreparedStatement stmt, long parentID,
			PersistentObject po, long sysUserID, boolean createOperation)
			throws SQLException {
		// parentID is not used here; the workstation link comes only from the object itself.
		long id = 0;
		PrinterPerWorkstation printerperworkstation = (PrinterPerWorkstation) po;
		int index = 1;
		if (createOperation) {
			// Get next ID
			try {
				id = getTableNextID(Transaction.getConnection(),
						"PRINTERPERWORKSTATION");
			} catch (Exception ex) {
				throw new SQLException(
						getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			printerperworkstation.setID(id);
			stmt.setLong(index++, printerperworkstation.getID());
		}

		if (printerperworkstation.getWorkstation() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, printerperworkstation.getWorkstation().getID());
		}
		stmt.setString(index++, printerperworkstation.getPrinterName());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		// For an update the id binds last, after the timestamp, matching the WHERE clause of the
		// UPDATE statement.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();

		if (!createOperation) {
			// Zero rows updated means the record is gone, and this is reported as NO_DATA_FOUND.
			if (rows == 0) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		return id;
	}

	/**
	 * Creates a new object.<br>
	 * 
	 * @param stmt
	 *            PreparedStatement.
	 * @param parentID
	 *            the ID of the parent this one is associated to.
	 * @param po
	 *            the object to save information of.
	 * @param sysUserID
	 *            the id of the user that generated this action.
	 * @return created id
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID,
			PrinterPerWorkstation po, long sysUserID) throws SQLException {

		return createOrStore(stmt, parentID, po, sysUserID, true);

	}

	/**
	 * Store data for an object that is already persistent.<br>
	 * 
	 * @param stmt
	 *            PreparedStatement.
	 * @param parentID
	 *            the ID of the parent this one is associated to.
	 * @param po
	 *            the object to save information of.
	 * @param sysUserID
	 *            the id of the user that generated this action.
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID,
			PrinterPerWorkstation po, long sysUserID) throws SQLException {

		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	/**
	 * @param po
	 *            the object to get the parent ID of.
	 * @return long : the ID of the parent this one is associated to.
	 */
	@Override
	public long getParentID(PersistentObject po) {
		PrinterPerWorkstation printerperworkstation = (PrinterPerWorkstation) po;
		return -1;
	}

	/**
	 * Gets the error message for the given object.
	 * 
	 * @param po
	 *            PersistentObject.
	 * @return String : the error message.
	 */
	@Override
	public String getErrorMessage(PersistentObject po) {
		PrinterPerWorkstation printerperworkstation = (PrinterPerWorkstation) po;

		return "formatted message here";
	}

	// Select, Insert, Update and Delete statements
	private static String getSQLSelectAll() {
		StringBuffer sqlStatement = new StringBuffer();
		sqlStatement
				.append("select PRINTERPERWORKSTATION_ID, WORKSTATION_ID, PRINTERNAME, SYSTEMUSER_ID, ")
				.append("TIMESTAMP from PRINTERPERWORKSTATION where WORKSTATION_ID=? ");
		return sqlStatement.toString();
	}

	private static String getSQLSelectOneRecord() {
		StringBuffer sqlStatement = new StringBuffer();
		sqlStatement
				.append("select PRINTERPERWORKSTATION_ID, WORKSTATION_ID, PRINTERNAME, SYSTEMUSER_ID, ")
				.append("TIMESTAMP from PRINTERPERWORKSTATION where ")
				.append("PRINTERPERWORKSTATION_ID = ?");
		return sqlStatement.toString();
	}

	/**
	 * getParams(5) must produce as many placeholders as the five listed columns.
	 */
	private static String getSQLInsert() {
		StringBuffer sqlStatement = new StringBuffer();
		sqlStatement
				.append("insert into PRINTERPERWORKSTATION (PRINTERPERWORKSTATION_ID, ")
				.append("WORKSTATION_ID, PRINTERNAME, SYSTEMUSER_ID, ")
				.append("TIMESTAMP ")
				.append(") values ( ")
				.append(getParams(5)).append(" )");
		return sqlStatement.toString();
	}

	private static String getSQLUpdate() {
		StringBuffer sqlStatement = new StringBuffer();
		sqlStatement
				.append("update PRINTERPERWORKSTATION set WORKSTATION_ID = ?, PRINTERNAME = ?, SYSTEMUSER_ID = ?, ")
				.append("TIMESTAMP = ? ").append(" where ")
				.append("PRINTERPERWORKSTATION_ID = ? ");
		return sqlStatement.toString();
	}

	private static String getSQLDelete() {
		StringBuffer sqlStatement = new StringBuffer();
		sqlStatement
				.append("delete from PRINTERPERWORKSTATION where PRINTERPERWORKSTATION_ID = ? ");
		return sqlStatement.toString();
	}

	private static String getLockAndGetUpdateInfo() {
		StringBuffer sqlStatement = new StringBuffer();
		sqlStatement
				.append("select SYSTEMUSER_ID, TIMESTAMP from PRINTERPERWORKSTATION where ")
				.append("PRINTERPERWORKSTATION_ID = ? for update ");
		return sqlStatement.toString();
	}

}
