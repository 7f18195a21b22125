/*
 * Stores and reads the route description of a customer, one row per customer keyed by the
 * customer's id, so no new key is ever generated. The constructor sets every SQL text. loadInfo
 * and getCollection both map rows with read, and getCollection reuses the column list of LOAD.
 * getDBColumnByProperty accepts only names for the customer id.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerRouteInfo;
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
 * Persistence delegate of the route description of a customer (table CUSTOMERROUTEINFO, one row
 * per customer; the object's id is the customer's id).
 */
@Repository
public class PDCustomerRouteInfo extends PersistenceDelegate<CustomerRouteInfo> implements IPDCustomerRouteInfo {

	public PDCustomerRouteInfo() {
		TABLENAME = "CUSTOMERROUTEINFO";
		TABLENAME_ID = "CUSTOMER_ID";
		CREATE = "insert into CUSTOMERROUTEINFO (CUSTOMER_ID, ROUTEDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update CUSTOMERROUTEINFO set ROUTEDESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		LOAD = "select CUSTOMER_ID, ROUTEDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERROUTEINFO where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERROUTEINFO where CUSTOMER_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerRouteInfo cri) throws Exception {
		ResultSet rs = null;
		try {
			// The only parameter is CUSTOMER_ID, which is the object's id.
			DbUtils.bind(stmt, cri.getID());
			rs = stmt.executeQuery();
			// When no row exists, NO_DATA_FOUND goes to the caller.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, cri);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the LOAD columns after CUSTOMER_ID. */
	private static void read(ResultSet rs, CustomerRouteInfo cri) throws SQLException {
		cri.setRouteDescription(rs.getString(2));
		cri.setSystemUserID(rs.getLong(3));
		cri.setTimestamp(rs.getTimestamp(4));
		// Marks the object with 'U', while the price delegates alongside it set a blank flag.
		cri.setDbFlag('U');
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Case is ignored, so "ID" or "Customer" also map to CUSTOMER_ID.
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("customer") || property.equalsIgnoreCase("CUSTOMER_ID")) {
			return "CUSTOMER_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDCustomerRouteInfo");
	}

	/** The rows matching the criteria (all rows without criteria), by customer. */
	@Override
	public ArrayList<CustomerRouteInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerRouteInfo> al = new ArrayList<CustomerRouteInfo>();
		try {
			// Cuts LOAD at " where " to keep "select ... from CUSTOMERROUTEINFO", then adds the
			// criteria and the sort; this relies on LOAD keeping that exact " where " text.
			stmt = Transaction.getConnection().prepareStatement(LOAD.substring(0, LOAD.indexOf(" where ")) + (where == null ? "" : " where " + where) + " order by CUSTOMER_ID");
			if (where != null) {
				// Binds only when a where clause was added, since otherwise the statement has no
				// placeholders.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the customer id, which becomes the object's id.
				CustomerRouteInfo po = new CustomerRouteInfo(rs.getLong(1));
				read(rs, po);
				al.add(po);
			}
		} catch (Exception e) {
			// Failures go to the handler; if the handler returns, the rows read so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public long create(PreparedStatement stmt, CustomerRouteInfo cri, long sysUserID) throws Exception {
		// The caller must set the object's id to the customer's id before create; it is stored as
		// CUSTOMER_ID and returned unchanged.
		DbUtils.bind(stmt, cri.getID(), cri.getRouteDescription(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return cri.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerRouteInfo cri, long sysUserID) throws Exception {
		// The update's parameters end with the customer id, whereas in the insert it comes first.
		DbUtils.bind(stmt, cri.getRouteDescription(), sysUserID, new Timestamp(System.currentTimeMillis()), cri.getID());
		// Zero rows means this customer has no route row yet, and such a row must be created
		// first.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
}
