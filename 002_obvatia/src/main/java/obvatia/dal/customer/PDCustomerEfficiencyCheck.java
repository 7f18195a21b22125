/*
 * Persists a customer's efficiency-check settings in CUSTOMEREFFICIENCYCHECK, one row per
 * CUSTOMER_ID. The constructor fills the inherited INSERT, SELECT, UPDATE and DELETE strings, and
 * create, loadInfo and store bind or read them in the exact column order listed there.
 * getCustomerEfficiencyCheck first tests that a row exists, then fills the object and its customer
 * through inherited loaders. CreateOrStoreCustomerEfficiencyCheck uses that lookup to choose
 * between updating the row and inserting a new one. Flags are stored as "Y"/"N" strings.
 */
package obvatia.dal.customer;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerEfficiencyCheck;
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
public class PDCustomerEfficiencyCheck extends PersistenceDelegate<CustomerEfficiencyCheck>
		implements IPDCustomerEfficiencycheck {

	public PDCustomerEfficiencyCheck() {
		// Thirteen placeholders, one per column. create binds them in this same order, starting
		// with CUSTOMER_ID.
		CREATE = new StringBuilder("insert into CUSTOMEREFFICIENCYCHECK ")
				.append("(CUSTOMER_ID, CHECK1AVGLESSMINSTOCK, CHECK1AVGLESSMINSTOCKPERC, CHECK2AVGMOREMINSTOCK, CHECK2AVGMOREMINSTOCKPERC, CHECK3AVGCONTAINERWEIGHT, CHECK3AVGCONTAINERWEIGHTKG, CONTACTSYSTEMUSER_ID, INTERVALWEEKS, NEXTCHECK, LASTCHECK, SYSTEMUSER_ID, TIMESTAMP)")
				.append("  values (").append(getParams(13)).append(")").toString();

		// CUSTOMER_ID is selected as column 1, but loadInfo skips it because the key is already on
		// the object.
		LOAD = "select "
				+ "CUSTOMER_ID, CHECK1AVGLESSMINSTOCK, CHECK1AVGLESSMINSTOCKPERC, CHECK2AVGMOREMINSTOCK,  CHECK2AVGMOREMINSTOCKPERC, CHECK3AVGCONTAINERWEIGHT, CHECK3AVGCONTAINERWEIGHTKG, CONTACTSYSTEMUSER_ID, INTERVALWEEKS, NEXTCHECK, LASTCHECK, SYSTEMUSER_ID, TIMESTAMP"
				+ "  from CUSTOMEREFFICIENCYCHECK where CUSTOMER_ID = ? ";
		// Twelve SET values followed by CUSTOMER_ID in the WHERE clause make thirteen parameters,
		// matching the order in store.
		STORE = "update CUSTOMEREFFICIENCYCHECK set " + "CHECK1AVGLESSMINSTOCK = ?, "
				+ "CHECK1AVGLESSMINSTOCKPERC = ?, " + "CHECK2AVGMOREMINSTOCK = ?, "
				+ "CHECK2AVGMOREMINSTOCKPERC = ?, " + "CHECK3AVGCONTAINERWEIGHT = ?, "
				+ "CHECK3AVGCONTAINERWEIGHTKG = ?, " + "CONTACTSYSTEMUSER_ID = ?,  " + "INTERVALWEEKS = ?, "
				+ "NEXTCHECK = ?, " + "LASTCHECK = ?, " + "systemuser_id = ?, " + "timestamp = ?  " + " where "
				+ "CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMEREFFICIENCYCHECK where CUSTOMER_ID = ?";
	}

	@Override
	public ArrayList<CustomerEfficiencyCheck> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return null;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerEfficiencyCheck obj, long sysUserID) throws Exception {
		CustomerEfficiencyCheck customerEfficiencyCheck = obj;
		int indx = 1;
		// Each boolean flag is written as "Y" or "N", and loadInfo turns only "Y" back into true.
		stmt.setString(indx++, customerEfficiencyCheck.isCheck1AvgLessMinStock() == true ? "Y" : "N");
		stmt.setInt(indx++, customerEfficiencyCheck.getCheck1AvgLessMinStockPerc());
		stmt.setString(indx++, customerEfficiencyCheck.isCheck2AvgMoreMinStock() == true ? "Y" : "N");
		stmt.setInt(indx++, customerEfficiencyCheck.getCheck2AvgMoreMinStockPerc());
		stmt.setString(indx++, customerEfficiencyCheck.isCheck3AvgContainerWeight() == true ? "Y" : "N");
		stmt.setInt(indx++, customerEfficiencyCheck.getCheck3AvgContainerWeightKg());
		// A missing contact user is stored as a NUMERIC NULL, so the parameter count stays the
		// same either way.
		if (customerEfficiencyCheck.getContactSystemUser() == null) {
			stmt.setNull(indx++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(indx++, customerEfficiencyCheck.getContactSystemUser().getID());
		}
		stmt.setInt(indx++, customerEfficiencyCheck.getIntervalWeeks());
		stmt.setDate(indx++, customerEfficiencyCheck.getNextCheck());
		stmt.setDate(indx++, customerEfficiencyCheck.getLastCheck());
		// The audit columns take the caller's user ID and the server's current time, not values
		// held on the object.
		stmt.setLong(indx++, sysUserID);
		stmt.setTimestamp(indx++, new Timestamp(System.currentTimeMillis()));
		// Parameter 13 is the WHERE key, so with the twelve fields before it the count matches
		// STORE exactly.
		stmt.setLong(indx++, customerEfficiencyCheck.getCustomer().getID());
		int rows = stmt.executeUpdate();
		// No changed row means the record is gone, and this is reported as NO_DATA_FOUND.
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerEfficiencyCheck obj) throws Exception {
		ResultSet rs = null;

		try {
			CustomerEfficiencyCheck customerEfficiencyCheck = obj;
			// The key is taken from the linked customer, so the object must hold a customer before
			// loading.
			stmt.setLong(1, customerEfficiencyCheck.getCustomer().getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2. Any value other than "Y", including "N", gives false.
			customerEfficiencyCheck.setCheck1AvgLessMinStock(rs.getString(2).equals("Y") ? true : false);
			customerEfficiencyCheck.setCheck1AvgLessMinStockPerc(rs.getInt(3));
			customerEfficiencyCheck.setCheck2AvgMoreMinStock(rs.getString(4).equals("Y") ? true : false);
			customerEfficiencyCheck.setCheck2AvgMoreMinStockPerc(rs.getInt(5));
			customerEfficiencyCheck.setCheck3AvgContainerWeight(rs.getString(6).equals("Y") ? true : false);
			customerEfficiencyCheck.setCheck3AvgContainerWeightKg(rs.getInt(7));
			// A null contact user column reads back as no contact user, as it was stored.
			customerEfficiencyCheck.setContactSystemUser(rs.getObject(8) == null ? null : new SysUserProfile(rs.getLong(8)));
			customerEfficiencyCheck.setIntervalWeeks(rs.getInt(9));
			customerEfficiencyCheck.setNextCheck(rs.getDate(10));
			customerEfficiencyCheck.setLastCheck(rs.getDate(11));
			customerEfficiencyCheck.setSystemUserID(rs.getLong(12));
			customerEfficiencyCheck.setTimestamp(rs.getTimestamp(13));
		} finally {
			DbUtils.close(rs);
		}

	}

	@Override
	public long create(PreparedStatement stmt, CustomerEfficiencyCheck obj, long sysUserID) throws Exception {
		CustomerEfficiencyCheck customerEfficiencyCheck = obj;
		int indx = 1;
		stmt.setLong(indx++, customerEfficiencyCheck.getCustomer().getID());
		stmt.setString(indx++, customerEfficiencyCheck.isCheck1AvgLessMinStock() == true ? "Y" : "N");
		stmt.setInt(indx++, customerEfficiencyCheck.getCheck1AvgLessMinStockPerc());
		stmt.setString(indx++, customerEfficiencyCheck.isCheck2AvgMoreMinStock() == true ? "Y" : "N");
		stmt.setInt(indx++, customerEfficiencyCheck.getCheck2AvgMoreMinStockPerc());
		stmt.setString(indx++, customerEfficiencyCheck.isCheck3AvgContainerWeight() == true ? "Y" : "N");
		stmt.setInt(indx++, customerEfficiencyCheck.getCheck3AvgContainerWeightKg());
		if (customerEfficiencyCheck.getContactSystemUser() == null) {
			stmt.setNull(indx++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(indx++, customerEfficiencyCheck.getContactSystemUser().getID());
		}
		stmt.setInt(indx++, customerEfficiencyCheck.getIntervalWeeks());
		stmt.setDate(indx++, customerEfficiencyCheck.getNextCheck());
		stmt.setDate(indx++, customerEfficiencyCheck.getLastCheck());
		stmt.setLong(indx++, sysUserID);
		stmt.setTimestamp(indx++, new Timestamp(System.currentTimeMillis()));
		// The row count is not checked here, unlike in store.
		stmt.executeUpdate();

		// The customer ID doubles as the record's key, so it is returned as the created ID.
		return customerEfficiencyCheck.getCustomer().getID();
	}

	@Override
	public CustomerEfficiencyCheck getCustomerEfficiencyCheck(long customerID) throws ServerArchipelException {
		CustomerEfficiencyCheck customerEfficiencyCheck = null;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement;

		try {
			// Only the key is selected, to test whether a row exists before the full load.
			sqlStatement = "SELECT CEC.CUSTOMER_ID FROM CUSTOMEREFFICIENCYCHECK CEC WHERE CEC.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				// The object is built from the stored customer ID, filled by the inherited
				// loadInfo, and its customer is then filled by genericLoadInfo. With no row, the
				// method returns null.
				customerEfficiencyCheck = new CustomerEfficiencyCheck(rs.getLong(1));
				loadInfo(customerEfficiencyCheck);
				Customer customer = customerEfficiencyCheck.getCustomer();
				genericLoadInfo(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return customerEfficiencyCheck;
	}

	@Override
	public void CreateOrStoreCustomerEfficiencyCheck(CustomerEfficiencyCheck customerEfficiencyCheck)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();

		// This existence check loads the whole stored record and its customer, though only whether
		// it is null matters here.
		CustomerEfficiencyCheck cec = getCustomerEfficiencyCheck(customerEfficiencyCheck.getCustomer().getID());

		try {
			if (cec != null) {
				stmt = con.prepareStatement(STORE);
				// The update writes the fixed user ID 1 into SYSTEMUSER_ID, not a caller-supplied
				// user.
				store(stmt, customerEfficiencyCheck, 1L);
			} else {
				// With no existing row, the single-argument create inherited from the base class
				// performs the insert.
				create(customerEfficiencyCheck);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				// Closing is wrapped separately, so an exception from the close also goes to the
				// handler instead of escaping the finally block.
				DbUtils.close(stmt);
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}

	}

}
