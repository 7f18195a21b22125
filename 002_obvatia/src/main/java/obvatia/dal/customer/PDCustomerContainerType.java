/*
 * Keeps the rows linking a customer to the container types it uses. Each row is identified by the
 * parent customer id together with the object's id, which is the container type id, so no id is
 * generated. The constructor's insert, update, delete and REMOVE_ALL go to PDPOChild, and the
 * create, store and remove overrides bind values in each statement's own placeholder order. Only
 * SYSTEMUSER_ID and TIMESTAMP change on update, and the read paths only set the 'U' db flag beyond
 * the id, user and timestamp.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerContainerType;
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
 * Persistence delegate of the container types a customer uses (table CUSTOMERCONTAINERTYPE, keyed
 * by customer and container type); the object's id is the container type's id. The owner is passed
 * as the parent id by PDCustomer.
 */
@Repository
public class PDCustomerContainerType extends PDPOChild<CustomerContainerType> implements IPDCustomerContainerType {

	public PDCustomerContainerType() {
		// The placeholder orders differ: the insert takes the customer first, while the update and
		// delete take it after any set values, followed by the container type.
		super("insert into CUSTOMERCONTAINERTYPE (CUSTOMER_ID, CONTAINERTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				"update CUSTOMERCONTAINERTYPE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and CONTAINERTYPE_ID = ?",
				"delete from CUSTOMERCONTAINERTYPE where CUSTOMER_ID = ? and CONTAINERTYPE_ID = ?");
		TABLENAME = "CUSTOMERCONTAINERTYPE";
		REMOVE_ALL = "delete from CUSTOMERCONTAINERTYPE where CUSTOMER_ID = ?";
	}

	/** The object does not know its customer: only the stores of a customer's list (with the parent id) reach the table. */
	@Override
	protected long getParentID(PersistentObject po) {
		return 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "Customer container type " + po.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, CustomerContainerType cct, long sysUserID) throws Exception {
		// The container type's id is written as CONTAINERTYPE_ID and returned unchanged as the
		// row's id.
		DbUtils.bind(stmt, parentID, cct.getID(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return cct.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, CustomerContainerType cct, long sysUserID) throws Exception {
		// Bound as user, time, then the two key columns, matching the update's set-then-where
		// order.
		DbUtils.bind(stmt, sysUserID, new Timestamp(System.currentTimeMillis()), parentID, cct.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, CustomerContainerType cct) throws SQLException {
		DbUtils.bind(stmt, parentID, cct.getID());
		// No row deleted for the customer and container type pair is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public ArrayList<CustomerContainerType> loadAll(long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerContainerType> al = new ArrayList<CustomerContainerType>();
		try {
			stmt = Transaction.getConnection().prepareStatement("select CONTAINERTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCONTAINERTYPE "
					+ "where CUSTOMER_ID = ? order by CONTAINERTYPE_ID");
			DbUtils.bind(stmt, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerContainerType cct = new CustomerContainerType(rs.getLong(1));
				cct.setSystemUserID(rs.getLong(2));
				cct.setTimestamp(rs.getTimestamp(3));
				// Rows read here are flagged 'U', as load does.
				cct.setDbFlag('U');
				al.add(cct);
			}
		} catch (Exception e) {
			// If the handler returns, the caller gets the container types read before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** A container type has nothing to load beyond its id. */
	@Override
	public void load(CustomerContainerType cct) throws ServerArchipelException {
		cct.setDbFlag('U');
	}

	@Override
	public void load(CustomerContainerType cct, boolean logNoDataFound) throws ServerArchipelException {
		// No query is run, so the logNoDataFound argument changes nothing.
		load(cct);
	}
}
