/*
 * Maps customer EDI settings between CustomerEDIInfo objects and the CUSTOMEREDIINFO table, keyed
 * by CUSTOMER_ID. The EDI method is kept apart, in CUSTOMER.EDIMETHOD. The constructor fills the
 * inherited statement strings, and create, store and loadInfo bind or read those strings in their
 * exact column order. After a create or store the EDI method is written to the customer row, and
 * the single-record load reads it back through a join. Methods that open their own statements pass
 * caught exceptions to ExceptionHandlerServer.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerEDIInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomerEDIInfo extends PersistenceDelegate<CustomerEDIInfo> implements IPDCustomerEDIInfo {

	/**
	 * Each statement string comes from a static builder below. A column change there needs the
	 * matching binder or reader changed as well.
	 */
	public PDCustomerEDIInfo() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement;
			sqlStatement = getSQLSelectAll();
			// getSQLSelectAll ends in "where 0=0", so a criteria clause can always be joined with
			// " AND ". A null clause leaves the query unfiltered.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when a clause was added, because the unfiltered query has
			// no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				// Column 1 is already read as the ID, so reading starts at column 2 and steps
				// through the seven select columns in order.
				int index = 1;
				index++;
				CustomerEDIInfo customerEDIInfo = new CustomerEDIInfo(id);
				long contactPersonID = rs.getLong(index++);
				// getLong returns 0 for a SQL NULL, so wasNull decides whether a contact person
				// exists. Without this check the record would point at ID 0.
				if (rs.wasNull()) {
					customerEDIInfo.setContactPerson(null);
				} else {
					customerEDIInfo.setContactPerson(new ContactPerson(contactPersonID));
				}
				customerEDIInfo.setRequisitionNumber(rs.getString(index++));
				customerEDIInfo.setAccountingString(rs.getString(index++));
				customerEDIInfo.setEdiGroup(rs.getString(index++));
				customerEDIInfo.setSystemUserID(rs.getLong(index++));
				customerEDIInfo.setTimestamp(rs.getTimestamp(index++));
				al.add(customerEDIInfo);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If the query fails and the handler returns, the result is still null rather than an
		// empty list.
		return al;
	}

	@SuppressWarnings("resource")
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerEDIInfo po) throws Exception {
		ResultSet rs = null;
		try {
			int index = 1;
			CustomerEDIInfo customerEDIInfo = po;
			stmt.setLong(1, customerEDIInfo.getID());
			rs = stmt.executeQuery();
			// A missing row raises an SQLException carrying NO_DATA_FOUND, so the object is never
			// left half filled.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			index = 2;// contactPersonID
			customerEDIInfo.setContactPerson(new ContactPerson(rs.getLong(index++)));
			customerEDIInfo.setRequisitionNumber(rs.getString(index++));
			customerEDIInfo.setAccountingString(rs.getString(index++));
			customerEDIInfo.setEdiGroup(rs.getString(index++));
			customerEDIInfo.setSystemUserID(rs.getLong(index++));
			customerEDIInfo.setTimestamp(rs.getTimestamp(index++));
			// Column 8 is C.EDIMETHOD from the outer join. If there is no customer row, getInt
			// yields 0.
			customerEDIInfo.setEdiMethod(rs.getInt(index++));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(CustomerEDIInfo po) throws ServerArchipelException {
		CustomerEDIInfo customerEDIInfo = po;
		loadContactPersonDetails(customerEDIInfo.getContactPerson());
	}

	public void loadContactPersonDetails(final ContactPerson contactPerson) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select cp.contactpersonnumber, cp.name, cp.active\n"
					+ "  from contactperson cp\n" + " where cp.contactperson_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contactPerson.getID());
			rs = stmt.executeQuery();
			// If there is no matching contact person row, the object keeps only its ID and nothing
			// is reported.
			if (rs.next()) {
				contactPerson.setContactPersonNumber(rs.getInt(1));
				contactPerson.setName(rs.getString(2));
				// Only the exact string "Y" counts as active.
				contactPerson.setActive(rs.getString(3).equals("Y") ? true : false);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * One binder serves both the 7-parameter INSERT and the 7-parameter UPDATE. On create, the ID
	 * is parameter 1 and the fields take 2 to 7. On store, the fields take 1 to 6 and the ID moves
	 * to 7 for the WHERE clause.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {
		int index = 1;
		CustomerEDIInfo customerEDIInfo = (CustomerEDIInfo) po;
		if (createOperation) {
			stmt.setLong(1, customerEDIInfo.getID());
			index++;
		}
		stmt.setLong(index++, customerEDIInfo.getContactPerson().getID());
		stmt.setString(index++, customerEDIInfo.getRequisitionNumber());
		stmt.setString(index++, customerEDIInfo.getAccountingString());
		stmt.setString(index++, customerEDIInfo.getEdiGroup());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			// store operation
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// A store that changes no row is reported as NO_DATA_FOUND. A create does not check the
		// count.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return customerEDIInfo.getID();
	}

	@Override
	protected void actionsAfterStorePO(final CustomerEDIInfo obj) throws ServerArchipelException {
		CustomerEDIInfo customerEDIInfo = obj;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = "update CUSTOMER set EDIMETHOD = ? where CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerEDIInfo.getEdiMethod());
			stmt.setLong(2, customerEDIInfo.getCustomerID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	protected void actionsAfterCreatePO(final CustomerEDIInfo obj) throws ServerArchipelException {
		// A new EDI record therefore updates the customer's EDI method just as a store does.
		actionsAfterStorePO(obj);
	}

	@Override
	public long create(PreparedStatement stmt, CustomerEDIInfo po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerEDIInfo po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		return "select CUSTOMER_ID, EDICONTACTPERSON_ID, REQUISITIONNUMBER, ACCOUNTINGSTRING, EDIGROUP, SYSTEMUSER_ID, TIMESTAMP from CUSTOMEREDIINFO where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		// The outer join keeps the EDI row even when no customer row matches. EDIMETHOD is the
		// eighth column, read last by loadInfo.
		return new StringBuilder().append("SELECT CEI.CUSTOMER_ID,\n").append("       CEI.EDICONTACTPERSON_ID,\n")
				.append("       CEI.REQUISITIONNUMBER,\n").append("       CEI.ACCOUNTINGSTRING,\n")
				.append("       CEI.EDIGROUP,\n").append("       CEI.SYSTEMUSER_ID,\n")
				.append("       CEI.TIMESTAMP,\n").append("       C.EDIMETHOD\n")
				.append("  FROM CUSTOMEREDIINFO CEI\n")
				.append("  LEFT OUTER JOIN CUSTOMER C ON C.CUSTOMER_ID = CEI.CUSTOMER_ID\n")
				.append("  WHERE CEI.CUSTOMER_ID = ?").toString();
	}

	private static String getSQLInsert() {
		return new StringBuilder()
				.append("insert into CUSTOMEREDIINFO (CUSTOMER_ID, EDICONTACTPERSON_ID, REQUISITIONNUMBER, ACCOUNTINGSTRING, EDIGROUP, SYSTEMUSER_ID, TIMESTAMP ) values ( ")
				.append(getParams(7)).append(" )").toString();
	}

	private static String getSQLUpdate() {
		return "update CUSTOMEREDIINFO set EDICONTACTPERSON_ID = ?, REQUISITIONNUMBER = ?, ACCOUNTINGSTRING = ?, EDIGROUP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CUSTOMER_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from CUSTOMEREDIINFO where CUSTOMER_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMEREDIINFO where CUSTOMER_ID = ? for update ";
	}

	@Override
	public boolean existsCustomerEDIInfo(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "SELECT CUSTOMER_ID FROM CUSTOMEREDIINFO WHERE CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			else
				return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This line is reached only when the query fails and the handler returns, so a failure
		// looks the same as a missing record.
		return false;
	}

}
