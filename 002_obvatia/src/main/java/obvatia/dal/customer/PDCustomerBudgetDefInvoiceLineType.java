/*
 * Reads and writes the rows of the customerbudgetinvlinetype table, each linking a customer budget
 * definition to an invoice line type, over JDBC. The constructor fills the inherited CREATE,
 * STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO fields from the private SQL builders, and create,
 * store and loadInfo receive statements prepared from them, binding parameters by position. Every
 * method takes its connection from Transaction.getConnection() and closes only its statements and
 * result sets, not the connection. Most methods pass failures to ExceptionHandlerServer.handle;
 * loadInfo and createOrStore throw them to their caller.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerBudgetInvLineType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomerBudgetDefInvoiceLineType extends PersistenceDelegate<CustomerBudgetInvLineType> implements IPDCustomerBudgetDefInvoiceLineType {

	/**
	 * Parameter order in these SQL strings must match the binding order in createOrStore and
	 * loadInfo.
	 */
	public PDCustomerBudgetDefInvoiceLineType() {
		this.CREATE = getSQLInsert();
		this.STORE = getSQLUpdate();
		this.REMOVE = getSQLDelete();
		this.LOAD = getSQLSelectOneRecord();
		this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public void remove(long customerbudgetinvlinetypeId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1, customerbudgetinvlinetypeId);
			stmt.executeUpdate();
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

	@Override
	public void deleteAllCustomerBudgetInvLineTypesPerCustomerBudgetDef(long customerbudgetdefinitionId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " delete from customerbudgetinvlinetype where customerbudgetdefinition_Id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerbudgetdefinitionId);
			stmt.executeUpdate();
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

	@Override
	public ArrayList getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			// The base select has no WHERE clause, so the criteria clause opens one.
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				this.doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// getFetchSize is only an initial capacity; the list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				// Columns are read by position: 1 link id, 2 definition id, 3 invoice line type
				// id, in the order of getSQLSelectAll.
				int index = 1;
				long id = rs.getLong(index++);
				CustomerBudgetInvLineType customerBudgetInvLineType = new CustomerBudgetInvLineType(id);
				customerBudgetInvLineType.setCustomerBudgetDefinition(new CustomerBudgetDefinition(rs.getLong(index++)));
				customerBudgetInvLineType.setInvoiceLineType(new InvoiceLineType(rs.getLong(index++)));
				al.add(customerBudgetInvLineType);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerBudgetInvLineType po) throws Exception {
		int index = 1;
		CustomerBudgetInvLineType customerBudgetInvLineType = po;
		ResultSet rs = null;
		try {
			stmt.setLong(index++, customerBudgetInvLineType.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 is the id already held by the object, so reading starts at column 2.
				index = 2;
				customerBudgetInvLineType.setCustomerBudgetDefinition(new CustomerBudgetDefinition(rs.getLong(index++)));
				customerBudgetInvLineType.setInvoiceLineType(new InvoiceLineType(rs.getLong(index++)));
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Shared binder for INSERT and UPDATE, whose parameter lists differ only at the ends. On
	 * insert the new id goes first, so binding goes id 1, definition 2, line type 3, user 4,
	 * timestamp 5; on update the id is bound last for the WHERE clause: definition 1, line type 2,
	 * user 3, timestamp 4, id 5. Returns the new id on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		CustomerBudgetInvLineType customerBudgetInvLineType = (CustomerBudgetInvLineType) po;
		if (createOperation) {
			try {
				id = this.getTableNextID(Transaction.getConnection(), "CUSTOMERBUDGETINVLINETYPE");
			} catch(Exception ex) {
				// Any failure of the id lookup is replaced by a SQLException carrying the
				// localized message.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			customerBudgetInvLineType.setID(id);
			stmt.setLong(1, customerBudgetInvLineType.getID());
			index++;
		}
		// A missing reference is written as SQL NULL of type NUMERIC rather than as id 0.
		if (customerBudgetInvLineType.getCustomerBudgetDefinition() != null) {
			stmt.setLong(index++, customerBudgetInvLineType.getCustomerBudgetDefinition().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if (customerBudgetInvLineType.getInvoiceLineType() != null) {
			stmt.setLong(index++, customerBudgetInvLineType.getInvoiceLineType().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		// The user bound is the object's own getSystemUserID; the timestamp is the current server
		// time.
		stmt.setLong(index++, customerBudgetInvLineType.getSystemUserID());
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation)
			stmt.setLong(index++, customerBudgetInvLineType.getID());
		int rows = stmt.executeUpdate();
		// On update, zero affected rows means no row has this id and is reported as NO_DATA_FOUND;
		// the insert count is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, CustomerBudgetInvLineType po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerBudgetInvLineType po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		return " select cbil.customerbudgetinvlinetype_id, cbil.customerbudgetdefinition_id, cbil.invoicelinetype_id, cbil.systemuser_id, cbil.timestamp "
				+ " from customerbudgetinvlinetype cbil";
	}

	private static String getSQLSelectOneRecord() {
		// Restricting the base select by id keeps LOAD returning the same five columns that
		// loadInfo reads by position.
		return getSQLSelectAll() + "  where cbil.customerbudgetinvlinetype_id = ? ";
	}

	/**
	 * The five placeholders match the five listed columns, in the order createOrStore binds them
	 * on create.
	 */
	private static String getSQLInsert() {
		return " insert into customerbudgetinvlinetype (customerbudgetinvlinetype_id, customerbudgetdefinition_id, "
				+ "invoicelinetype_id, systemuser_id, timestamp) "
				+ " values ( " + getParams(5) + " )";
	}

	private static String getSQLUpdate() {
		return " update customerbudgetinvlinetype cbil "
				+ " set cbil.customerbudgetdefinition_id = ?, cbil.invoicelinetype_id = ?, "
				+ "cbil.systemuser_id = ?, cbil.timestamp = ? "
				+ " where cbil.customerbudgetinvlinetype_id = ? ";
	}

	private static String getSQLDelete() {
		return " delete from customerbudgetinvlinetype where customerbudgetinvlinetype_id = ? ";
	}

	/**
	 * FOR UPDATE locks the row until the current transaction ends while returning its audit
	 * columns.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from customerbudgetinvlinetype where customerbudgetinvlinetype_id = ? for update ";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("customer_id")) {
			return "CUSTOMER_ID";
		} else if (property.equals("CUSTOMERBUDGETINVLINETYPE_ID")) {
			return "cbil.CUSTOMERBUDGETINVLINETYPE_ID";
		} else if (property.equals("CUSTOMERBUDGETDEFINITION_ID")) {
			return "cbil.CUSTOMERBUDGETDEFINITION_ID";
		} else {
			throw new IllegalArgumentException("Wrong column property " + property);
		}
	}

	@Override
	public void updateInvoiceLineTypesForCustomerBudget(ArrayList customerBudgetLineTypes) throws ServerArchipelException {
		PreparedStatement stmtCreate = null;
		try {
			Connection con = Transaction.getConnection();
			long sysUserID = getSysUserID();
			stmtCreate = con.prepareStatement(this.CREATE);

			if (customerBudgetLineTypes != null) {
				Iterator it = customerBudgetLineTypes.iterator();
				while (it.hasNext()) {
					CustomerBudgetInvLineType currinv = (CustomerBudgetInvLineType) it.next();
					// 'I' marks a line type to insert, 'D' one to delete
					switch (currinv.getDbFlag()) {
					case 'I':
						create(stmtCreate, currinv, sysUserID);
						break;
					case 'D':
						this.remove(currinv.getID());
						break;
					default:
						;
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmtCreate != null) {
					stmtCreate.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}

	@Override
	public ArrayList getInvoiceLinesTypesForCustomerBudget(long customerBudgetDefID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = " select cbil.customerbudgetinvlinetype_id, cbil.customerbudgetdefinition_id, "
					+ "cbil.invoicelinetype_id, cbil.systemuser_id, cbil.timestamp "
					+ " from customerbudgetinvlinetype cbil where cbil.customerbudgetdefinition_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerBudgetDefID);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				CustomerBudgetInvLineType customerBudgetInvLineType = new CustomerBudgetInvLineType(rs.getLong(index++));
				customerBudgetInvLineType.setCustomerBudgetDefinition(new CustomerBudgetDefinition(rs.getLong(index++)));
				InvoiceLineType invoiceLineType = new InvoiceLineType(rs.getLong(index++));
				genericLoadInfo(invoiceLineType);
				customerBudgetInvLineType.setInvoiceLineType(invoiceLineType);
				al.add(customerBudgetInvLineType);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	@Override
	public boolean overlapCustomerBudgetInvLineType(long customerBudgetDefID, Date customerBudgetDefStartDate, Date customerBudgetDefEndDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "SELECT CBILT.INVOICELINETYPE_ID " + 
					" FROM CUSTOMERBUDGETINVLINETYPE CBILT, " + 
					"     CUSTOMERBUDGETDEFINITION CBD " + 
					" WHERE CBD.CUSTOMERBUDGETDEFINITION_ID = CBILT.CUSTOMERBUDGETDEFINITION_ID  " + 
					" AND CBD.CUSTOMERBUDGETDEFINITION_ID = ? " +
					"		AND EXISTS (SELECT 1 " + 
					"         FROM CUSTOMERBUDGETINVLINETYPE CBILT1, " + 
					"             CUSTOMERBUDGETDEFINITION CBD1" + 
					"        WHERE CBD1.CUSTOMERBUDGETDEFINITION_ID = CBILT1.CUSTOMERBUDGETDEFINITION_ID " + 
					"          AND CBILT.INVOICELINETYPE_ID = CBILT1.INVOICELINETYPE_ID " + 
					"          AND CBD.CUSTOMER_ID = CBD1.CUSTOMER_ID " + 
					"          AND CBD1.CUSTOMERBUDGETDEFINITION_ID <> CBD.CUSTOMERBUDGETDEFINITION_ID " + 
					"          AND (((CBD1.STARTDATE BETWEEN ? AND ?) OR" + 
					"              (CBD1.ENDDATE BETWEEN ? AND ?)) OR" + 
					"              ((? BETWEEN CBD1.STARTDATE AND CBD1.ENDDATE) AND" + 
					"              (? BETWEEN CBD1.STARTDATE AND CBD1.ENDDATE))))";
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			// Seven placeholders: the definition id, then the start and end pair three times, in
			// the order of the BETWEEN tests.
			stmt.setLong(i++, customerBudgetDefID);
			stmt.setDate(i++, customerBudgetDefStartDate);
			stmt.setDate(i++, customerBudgetDefEndDate);
			stmt.setDate(i++, customerBudgetDefStartDate);
			stmt.setDate(i++, customerBudgetDefEndDate);
			stmt.setDate(i++, customerBudgetDefStartDate);
			stmt.setDate(i++, customerBudgetDefEndDate);
			rs = stmt.executeQuery();
			
			// One matching row is enough; the rest are not read.
			if (rs.next()) {
				return true;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// Reached when the query finds no rows, or when a handled exception returns control here.
		return false;
	}
}
