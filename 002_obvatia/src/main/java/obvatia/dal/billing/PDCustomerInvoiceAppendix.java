/*
 * Reads and writes the rows that link a customer to invoice appendixes, keyed by customer id and
 * appendix id. Every read goes through one query helper that binds parameters, maps each row of
 * SELECT into a new CustomerInvoiceAppendix and returns a possibly empty list. The insert, update
 * and delete statements are handed to the parent class, and create, store and remove bind their
 * parameters in the exact order of those statements. getParentID supplies the customer id, so the
 * customer id must be set on each object before it is stored or removed.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerInvoiceAppendix;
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
 * Persistence delegate for the appendixes printed with the invoices of a customer (table
 * CUSTOMERINVOICEAPPENDIX): the object's ID is the invoice appendix, with its type (for example 19,
 * which the Rotaform export asks for); FORCAREPLANS marks the appendixes of the care plans.
 */
@Repository
public class PDCustomerInvoiceAppendix extends PDPOChild<CustomerInvoiceAppendix> implements IPDCustomerInvoiceAppendix
{
	/**
	 * Column order here is the order query reads by index: 1 appendix id, 2 customer, 3 type, 4
	 * user, 5 timestamp, so reordering one means changing the other.
	 */
	private static final String SELECT = "select INVOICEAPPENDIX_ID, CUSTOMER_ID, INVOICEAPPENDIXTYPE, SYSTEMUSER_ID, TIMESTAMP "
			+ "from CUSTOMERINVOICEAPPENDIX ";

	public PDCustomerInvoiceAppendix()
	{
		// The insert puts CUSTOMER_ID first, while the update and delete name it in the where
		// clause after any set values; create, store and remove bind in those orders.
		super("insert into CUSTOMERINVOICEAPPENDIX (CUSTOMER_ID, INVOICEAPPENDIX_ID, INVOICEAPPENDIXTYPE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (?, ?, ?, ?, ?)",
				"update CUSTOMERINVOICEAPPENDIX set INVOICEAPPENDIXTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where CUSTOMER_ID = ? and INVOICEAPPENDIX_ID = ?",
				"delete from CUSTOMERINVOICEAPPENDIX where CUSTOMER_ID = ? and INVOICEAPPENDIX_ID = ?");
		LOAD = SELECT + "where CUSTOMER_ID = ? and INVOICEAPPENDIX_ID = ?";
		REMOVE_ALL = "delete from CUSTOMERINVOICEAPPENDIX where CUSTOMER_ID = ?";
	}

	/**
	 * Failures of prepare, bind or read go to ExceptionHandlerServer.handle, and the finally block
	 * closes the result set and statement on every path; params are bound in the order given, so
	 * they must match the placeholders in sql.
	 */
	private ArrayList<CustomerInvoiceAppendix> query(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerInvoiceAppendix> list = new ArrayList<CustomerInvoiceAppendix>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CustomerInvoiceAppendix po = new CustomerInvoiceAppendix(rs.getLong(1));
				po.setCustomerID(rs.getLong(2));
				po.setInvoiceAppendixType(rs.getInt(3));
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				list.add(po);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** All appendixes of the customer, by type. */
	@Override
	public ArrayList<CustomerInvoiceAppendix> loadAll(long customerID) throws ServerArchipelException
	{
		return query(SELECT + "where CUSTOMER_ID = ? order by INVOICEAPPENDIXTYPE, INVOICEAPPENDIX_ID", customerID);
	}

	/** The appendixes of the customer: those of the care plans, or the others. */
	@Override
	public ArrayList loadAllCustomerInvoiceAppendixes(long customerID, boolean forCarePlans) throws ServerArchipelException
	{
		// nvl turns a null FORCAREPLANS into 'N', so with forCarePlans false both null and 'N'
		// rows come back, and with true only 'Y' rows.
		return query(SELECT + "where CUSTOMER_ID = ? and nvl(FORCAREPLANS, 'N') = ? order by INVOICEAPPENDIXTYPE, INVOICEAPPENDIX_ID",
				customerID, forCarePlans ? "Y" : "N");
	}

	/** The appendixes printed with the customer's invoices in the Stralfors export (not the care plan ones), by type. */
	@Override
	public ArrayList getAllAppendixesForStralforsExport(long customerID) throws ServerArchipelException
	{
		return loadAllCustomerInvoiceAppendixes(customerID, false);
	}

	/** True when the customer has an appendix of the type. */
	@Override
	public boolean checkAppendixExistsForCustomer(long customerID, int appendixType) throws ServerArchipelException
	{
		// Existence is tested by loading the matching rows and checking that the list is not
		// empty.
		return !query(SELECT + "where CUSTOMER_ID = ? and INVOICEAPPENDIXTYPE = ?", customerID, appendixType).isEmpty();
	}

	/** Removes the appendix from the customer. */
	@Override
	public void removeCustomerInvoiceAppendix(long customerID, long invoiceAppendixID) throws ServerArchipelException
	{
		// The delete needs only the customer and appendix ids, so an object holding just the key
		// is enough for remove.
		CustomerInvoiceAppendix po = new CustomerInvoiceAppendix(invoiceAppendixID);
		po.setCustomerID(customerID);
		remove(po);
	}

	/** Stores the changed appendixes of the customer by their flag: 'I' added, 'U' changed, 'D' removed. */
	@Override
	public void storeCustomerInvoiceAppendix(long customerID, ArrayList changed) throws ServerArchipelException
	{
		if (changed == null)
			return;
		// Each element is cast, so the list may hold only CustomerInvoiceAppendix objects; setting
		// the customer id first lets getParentID return it while storeAll runs.
		for (Object o : changed)
			((CustomerInvoiceAppendix) o).setCustomerID(customerID);
		storeAll(customerID, changed);
	}

	@Override
	public void load(CustomerInvoiceAppendix po) throws ServerArchipelException
	{
		ArrayList<CustomerInvoiceAppendix> found = query(LOAD, po.getCustomerID(), po.getID());
		if (found.isEmpty())
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
		// Only the non-key fields are copied from the first row, since the key already on po is
		// what was searched for.
		po.setInvoiceAppendixType(found.get(0).getInvoiceAppendixType());
		po.setSystemUserID(found.get(0).getSystemUserID());
		po.setTimestamp(found.get(0).getTimestamp());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerInvoiceAppendix po) throws Exception
	{
		// The given statement is not used; the row is read again through load.
		load(po);
	}

	@Override
	protected long create(PreparedStatement stmt, long customerID, CustomerInvoiceAppendix po, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, customerID, po.getID(), po.getInvoiceAppendixType(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		po.setCustomerID(customerID);
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long customerID, CustomerInvoiceAppendix po, long sysUserID) throws Exception
	{
		// The set values come first, then the where keys customer and appendix id; zero rows
		// updated means the row is gone and is reported as NO_DATA_FOUND.
		DbUtils.bind(stmt, po.getInvoiceAppendixType(), sysUserID, new Timestamp(System.currentTimeMillis()), customerID, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected void remove(PreparedStatement stmt, long customerID, CustomerInvoiceAppendix po) throws SQLException
	{
		DbUtils.bind(stmt, customerID, po.getID());
		if (stmt.executeUpdate() < 1)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		return ((CustomerInvoiceAppendix) po).getCustomerID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return "Invoice appendix " + po.getID() + " of customer " + getParentID(po);
	}
}
