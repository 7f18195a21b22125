/*
 * Keeps one CUSTOMERBUDGETPROTECTION row per customer, keyed by CUSTOMER_ID, which is also the
 * object's id. VALUE_COLUMNS drives both the insert and the update text, and values() builds the
 * bind array in that order with the id last. As a result the insert's trailing CUSTOMER_ID and the
 * update's where clause both receive the id. The four flags are stored as "Y" or "N", and read,
 * shared by loadInfo and getCollection, maps them back from columns 2 to 9 of SELECT.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerBudgetProtection;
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
 * Persistence delegate for CUSTOMERBUDGETPROTECTION: the budget protection of a customer (garment
 * set-up, maintenance, loss and repair covered, the material maintenance and merchandise buy-out
 * percentages), one row per customer stored under the customer's id.
 */
@Repository
public class PDCustomerBudgetProtection extends PersistenceDelegate<CustomerBudgetProtection> implements IPDCustomerBudgetProtection
{
	/**
	 * The order of these eight columns fixes the bind order in values() and the column indexes in
	 * read, so all three must change together.
	 */
	private static final String VALUE_COLUMNS = "GARMENTSETUP, GARMENTMAINTENANCE, GARMENTLOSS, GARMENTREPAIR, MMPPERCENTAGE, MBYOPERCENTAGE, "
			+ "SYSTEMUSER_ID, TIMESTAMP";

	private static final String SELECT = "select CUSTOMER_ID, " + VALUE_COLUMNS + " from CUSTOMERBUDGETPROTECTION ";

	public PDCustomerBudgetProtection()
	{
		// Nine placeholders: the eight value columns plus CUSTOMER_ID.
		CREATE = "insert into CUSTOMERBUDGETPROTECTION (" + VALUE_COLUMNS + ", CUSTOMER_ID) values (" + getParams(9) + ")";
		// The replace turns "GARMENTSETUP, GARMENTMAINTENANCE, ..., TIMESTAMP" into "GARMENTSETUP
		// = ?, GARMENTMAINTENANCE = ?, ..., TIMESTAMP", and the appended " = ?" completes the last
		// column. That gives eight set placeholders and one key placeholder, matching the nine
		// values.
		STORE = "update CUSTOMERBUDGETPROTECTION set " + VALUE_COLUMNS.replace(",", " = ?,") + " = ? where CUSTOMER_ID = ? ";
		LOAD = SELECT + "where CUSTOMER_ID = ? ";
		REMOVE = "delete from CUSTOMERBUDGETPROTECTION where CUSTOMER_ID = ? ";
	}

	/** The row takes the customer's id the caller has set on the object. */
	@Override
	public long create(PreparedStatement stmt, CustomerBudgetProtection protection, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, values(protection, sysUserID));
		stmt.execute();
		return protection.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerBudgetProtection protection, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, values(protection, sysUserID));
		// No row updated means the customer has no protection row yet.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static Object[] values(CustomerBudgetProtection p, long sysUserID)
	{
		// The percentages are bound as returned by the getters, and the timestamp is taken at bind
		// time.
		return new Object[] { yn(p.isGarmentSetup()), yn(p.isGarmentMaintenance()), yn(p.isGarmentLoss()), yn(p.isGarmentRepair()),
				p.getMaterialMaintenacePercentage(), p.getMBYOPercentage(), sysUserID, new Timestamp(System.currentTimeMillis()), p.getID() };
	}

	private static String yn(boolean value)
	{
		return value ? "Y" : "N";
	}

	private static void read(ResultSet rs, CustomerBudgetProtection p) throws SQLException
	{
		// Any stored value other than "Y", including SQL NULL, reads as false.
		p.setGarmentSetup("Y".equals(rs.getString(2)));
		p.setGarmentMaintenance("Y".equals(rs.getString(3)));
		p.setGarmentLoss("Y".equals(rs.getString(4)));
		p.setGarmentRepair("Y".equals(rs.getString(5)));
		p.setMaterialMaintenacePercentage(rs.getDouble(6));
		p.setMBYOPercentage(rs.getDouble(7));
		p.setSystemUserID(rs.getLong(8));
		p.setTimestamp(rs.getTimestamp(9));
		p.setDbFlag(' ');
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerBudgetProtection protection) throws Exception
	{
		stmt.setLong(1, protection.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// With no row, the exception is raised inside try, so the result set is still closed.
			// The statement itself stays with the caller.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, protection);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The budget protections of the customers of the criteria (customer), by customer. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// With null criteria or criteria without conditions, no where clause is added and every
		// customer's row is returned.
		String sqlWhere = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + (sqlWhere != null ? "where " + sqlWhere : "") + " order by CUSTOMER_ID");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Column 1 is CUSTOMER_ID, which becomes the object's id.
				CustomerBudgetProtection p = new CustomerBudgetProtection(rs.getLong(1));
				read(rs, p);
				list.add(p);
			}
		}
		catch (Exception e)
		{
			// If the handler returns, the list holds the rows read before the failure.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// "customer" must match exactly, while "ID" matches in any case; any other property maps
		// to null.
		return "customer".equals(property) || "ID".equalsIgnoreCase(property) ? "CUSTOMER_ID" : null;
	}
}
