/*
 * Maps COSTCENTERGROUP rows to CostCenterGroup objects and back. The constructor sets the
 * statement texts inherited from PersistenceDelegate. create, store and loadInfo receive a
 * prepared statement and only bind and execute it, so their bind order must match CREATE, STORE
 * and LOAD. Every read goes through fill, which depends on the column order of SELECT, and
 * getCollection and getInfoCollection share the query helper. The customer, contact person and
 * invoice address are held as objects that carry only an ID.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenterGroup;
import obvatia.bl.customer.Customer;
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
 * Persistence delegate of the cost center groups of a customer (table COSTCENTERGROUP): cost
 * centers grouped for invoicing, each group with its own contact person and invoice address.
 */
@Repository
public class PDCostCenterGroup extends PersistenceDelegate<CostCenterGroup> implements IPDCostCenterGroup {

	/**
	 * The trailing "where 0=0 " lets every caller append "and ..." without checking for an earlier
	 * condition. The column order here is the index order that fill reads.
	 */
	private static final String SELECT = "select ccg.COSTCENTERGROUP_ID, ccg.CUSTOMER_ID, ccg.CODE, ccg.DESCRIPTION, ccg.CONTACTPERSON_ID, "
			+ "ccg.INVOICEADDRESS_ID, ccg.SYSTEMUSER_ID, ccg.TIMESTAMP from COSTCENTERGROUP ccg where 0=0 ";

	public PDCostCenterGroup() {
		TABLENAME = "COSTCENTERGROUP";
		TABLENAME_ID = "COSTCENTERGROUP_ID";
		// The eight columns are listed in the order create binds them, with the key first and the
		// timestamp last.
		CREATE = "insert into COSTCENTERGROUP (COSTCENTERGROUP_ID, CUSTOMER_ID, CODE, DESCRIPTION, CONTACTPERSON_ID, INVOICEADDRESS_ID, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		// The key comes last, after the seven set columns, which is the order store binds.
		STORE = "update COSTCENTERGROUP set CUSTOMER_ID = ?, CODE = ?, DESCRIPTION = ?, CONTACTPERSON_ID = ?, INVOICEADDRESS_ID = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where COSTCENTERGROUP_ID = ?";
		LOAD = SELECT + "and ccg.COSTCENTERGROUP_ID = ?";
		REMOVE = "delete from COSTCENTERGROUP where COSTCENTERGROUP_ID = ?";
	}

	/**
	 * Translates a property name into a column qualified with the ccg alias, so it fits SELECT.
	 * Only id, customer and code are accepted, each case-insensitively, and so are the raw key and
	 * customer column names. For example "Code" gives ccg.CODE, and any other name throws
	 * IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("COSTCENTERGROUP_ID")) {
			return "ccg.COSTCENTERGROUP_ID";
		}
		if (property.equalsIgnoreCase("customer") || property.equalsIgnoreCase("CUSTOMER_ID")) {
			return "ccg.CUSTOMER_ID";
		}
		if (property.equalsIgnoreCase("code")) {
			return "ccg.CODE";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDCostCenterGroup");
	}

	/**
	 * A missing reference, or one whose ID is zero or negative, gives null so the column gets no
	 * ID. For example, an unsaved contact person with ID 0 binds null.
	 */
	private static Long id(obvatia.bl.PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	/**
	 * Reads columns 1..8 in SELECT order while i moves forward, so the statement order here must
	 * follow SELECT. getLong returns 0 for SQL NULL, so wasNull turns a NULL contact or address
	 * into a null reference. The customer is not checked, so a NULL customer becomes Customer(0).
	 */
	private static void fill(ResultSet rs, CostCenterGroup ccg) throws SQLException {
		int i = 1;
		ccg.setID(rs.getLong(i++));
		ccg.setCustomer(new Customer(rs.getLong(i++)));
		ccg.setCode(rs.getString(i++));
		ccg.setDescription(rs.getString(i++));
		long contactID = rs.getLong(i++);
		ccg.setContactPerson(rs.wasNull() ? null : new ContactPerson(contactID));
		long addressID = rs.getLong(i++);
		ccg.setInvoiceAddress(rs.wasNull() ? null : new Address(addressID));
		ccg.setSystemUserID(rs.getLong(i++));
		ccg.setTimestamp(rs.getTimestamp(i++));
	}

	/**
	 * With criteria, the variables are bound from sc; without them, params are bound by position.
	 * Any exception goes to ExceptionHandlerServer.handle, and if that returns, the rows read so
	 * far are returned. The result set and statement are closed here, but the connection from
	 * Transaction is not.
	 */
	private ArrayList<CostCenterGroup> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CostCenterGroup> al = new ArrayList<CostCenterGroup>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sc != null) {
				doBindVariables(stmt, sc);
			} else {
				DbUtils.bind(stmt, params);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CostCenterGroup ccg = new CostCenterGroup();
				fill(rs, ccg);
				al.add(ccg);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<CostCenterGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no criteria, or no where text from them, no condition is added and sc is passed as
		// null, so query binds the empty params. For example, a where of "ccg.CODE = ?" gives
		// SELECT ... and ccg.CODE = ? order by ccg.CODE.
		String where = sc == null ? null : getSQLWhere(sc);
		return query(SELECT + (where == null ? "" : "and " + where) + " order by ccg.CODE", where == null ? null : sc);
	}

	/** The cost center groups of the customer, by code (the invoice per cost center group). */
	@Override
	public ArrayList getInfoCollection(long customerID) throws ServerArchipelException {
		// The customer ID is the single positional parameter.
		return query(SELECT + "and ccg.CUSTOMER_ID = ? order by ccg.CODE", null, customerID);
	}

	/**
	 * Binds the group's ID into the LOAD statement. When no row matches, it throws SQLException
	 * with the NO_DATA_FOUND code. Only the result set is closed, because the statement belongs to
	 * the caller.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CostCenterGroup ccg) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, ccg.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, ccg);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Takes the next ID before inserting. The ID is set on the object only after executeUpdate
	 * returns, so a failed insert leaves the object's ID unchanged.
	 */
	@Override
	public long create(PreparedStatement stmt, CostCenterGroup ccg, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "COSTCENTERGROUP");
		DbUtils.bind(stmt, id, id(ccg.getCustomer()), ccg.getCode(), ccg.getDescription(), id(ccg.getContactPerson()), id(ccg.getInvoiceAddress()),
				sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		ccg.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CostCenterGroup ccg, long sysUserID) throws Exception {
		// Binds the fields in STORE order with the key last. When zero rows are updated, the group
		// no longer exists and NO_DATA_FOUND is thrown.
		DbUtils.bind(stmt, id(ccg.getCustomer()), ccg.getCode(), ccg.getDescription(), id(ccg.getContactPerson()), id(ccg.getInvoiceAddress()),
				sysUserID, new Timestamp(System.currentTimeMillis()), ccg.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
}
