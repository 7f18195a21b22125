/*
 * Stores the customers linked to a work order reference number, using SQL strings handed to the
 * PDPOChild base. create inserts a row keyed by reference number and customer id, store refreshes
 * only the audit columns of that pair, and remove deletes it. The reference number comes in as a
 * parameter on every call rather than from the object, which is why getParentID returns 0. loadAll
 * reads all customers of one reference number, and updateExpectedCompleteDateForReference writes a
 * date onto the matching WORKORDER rows.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrderReferenceCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the customers a work order reference number is valid for (table
 * WORKORDERREFERENCECUSTOMER, children of the reference number): the object's id is the customer's.
 */
@Repository
public class PDWorkOrderReferenceCustomer extends PDPOChild<WorkOrderReferenceCustomer> implements IPDWorkOrderReferenceCustomer
{
	public PDWorkOrderReferenceCustomer()
	{
		// The create, store and remove methods below bind these statements by position, so
		// changing the column order here means changing their DbUtils.bind calls too.
		super("insert into WORKORDERREFERENCECUSTOMER (WOREFERENCENUMBER_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				"update WORKORDERREFERENCECUSTOMER set SYSTEMUSER_ID = ?, TIMESTAMP = ? where WOREFERENCENUMBER_ID = ? and CUSTOMER_ID = ?",
				"delete from WORKORDERREFERENCECUSTOMER where WOREFERENCENUMBER_ID = ? and CUSTOMER_ID = ?");
		// The where clause uses only the reference number, so this statement deletes every
		// customer row of that reference at once.
		REMOVE_ALL = "delete from WORKORDERREFERENCECUSTOMER where WOREFERENCENUMBER_ID = ?";
		TABLENAME = "WORKORDERREFERENCECUSTOMER";
		// The id column is the customer column, because a row has no key of its own: it is
		// identified by the reference number and customer id together.
		TABLENAME_ID = "CUSTOMER_ID";
	}

	@Override
	protected long create(PreparedStatement stmt, long referenceNumberID, WorkOrderReferenceCustomer c, long sysUserID) throws Exception
	{
		// No id is generated, since the customer id is itself a key column, so create returns it
		// unchanged.
		DbUtils.bind(stmt, referenceNumberID, c.getID(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		return c.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long referenceNumberID, WorkOrderReferenceCustomer c, long sysUserID) throws Exception
	{
		// Values follow the update string: first the two audit columns of the set clause, then the
		// two key columns of the where clause.
		DbUtils.bind(stmt, sysUserID, new Timestamp(System.currentTimeMillis()), referenceNumberID, c.getID());
		// When no row has this reference/customer pair, nothing is updated, and this is raised as
		// an SQLException with NO_DATA_FOUND as its vendor code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected void remove(PreparedStatement stmt, final long referenceNumberID, WorkOrderReferenceCustomer c) throws SQLException
	{
		DbUtils.bind(stmt, referenceNumberID, c.getID());
		// A delete that matches no row is reported in the same way as a failed store.
		if (stmt.executeUpdate() < 1)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** The reference number of a customer row is not on the object: it comes with storeAll/removeAll. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		return 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		// For example, a customer with id 17 gives "WORKORDERREFERENCECUSTOMER customer 17", and
		// null gives just the table name.
		return po == null ? "WORKORDERREFERENCECUSTOMER" : "WORKORDERREFERENCECUSTOMER customer " + po.getID();
	}

	/** The customers of the reference number, by customer id. */
	@Override
	public ArrayList<WorkOrderReferenceCustomer> loadAll(long referenceNumberID) throws ServerArchipelException
	{
		ArrayList<WorkOrderReferenceCustomer> list = new ArrayList<WorkOrderReferenceCustomer>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Sorting by customer id makes the list come back in ascending customer order.
			stmt = Transaction.getConnection().prepareStatement("select CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP from WORKORDERREFERENCECUSTOMER where WOREFERENCENUMBER_ID = ? "
					+ "order by CUSTOMER_ID");
			stmt.setLong(1, referenceNumberID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WorkOrderReferenceCustomer c = new WorkOrderReferenceCustomer(rs.getLong(1));
				c.setSystemUserID(rs.getLong(2));
				c.setTimestamp(rs.getTimestamp(3));
				list.add(c);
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

	/** The expected complete date of the customer's open work orders with the reference number. */
	@Override
	public void updateExpectedCompleteDateForReference(Date expectedCompleteDate, long workOrderReferenceNumberID, long customerID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Changes only work orders of this reference whose CUSTOMER_LINK_ID is the customer
			// and whose status is not one of the WO statuses with code 30 or 40. The audit columns
			// get the current system user and time.
			stmt = Transaction.getConnection().prepareStatement("update WORKORDER set EXPECTEDCOMPLETEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WOREFERENCENUMBER_ID = ? "
					+ "and CUSTOMER_LINK_ID = ? and STATUS_ID not in (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'WO' and S.CODE in ('30', '40'))");
			DbUtils.bind(stmt, expectedCompleteDate, getSysUserID(), new Timestamp(System.currentTimeMillis()), workOrderReferenceNumberID, customerID);
			// The row count is ignored, so a reference with no matching work orders simply changes
			// nothing.
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
