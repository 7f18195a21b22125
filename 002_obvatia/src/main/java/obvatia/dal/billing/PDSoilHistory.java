/*
 * Stores and reads soil history rows in SOILHISTORY, each holding a soiled quantity for a
 * combination of customer, product, size, finishing method, business unit and date. Create draws a
 * new ID, store updates by ID, and both bind through one helper that writes missing references as
 * NULL. loadInfo and getCollection map rows back and turn NULL references into null. getUnique
 * finds the row for an object's key fields, matching NULL columns to the 0 that idOf gives for a
 * missing reference, and answers an object with ID -1 when there is none.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.SoilHistory;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
 * Persistence delegate for the soil history (table SOILHISTORY): the soiled pieces returned per
 * customer, product, size, finishing method, business unit and day. A key has one row; the straight
 * even return processing looks it up with getUnique and adds to its quantity.
 */
@Repository
public class PDSoilHistory extends PersistenceDelegate<SoilHistory> implements IPDSoilHistory
{
	/** Columns in read order. */
	private static final String COLUMNS = " SOILHISTORY_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, BUSINESSUNIT_ID, SOILDATE, QUANTITYSOIL, SYSTEMUSER_ID, TIMESTAMP ";

	public PDSoilHistory()
	{
		// Ten placeholders: the new ID at index 1, then the nine values bindValues binds from
		// index 2.
		CREATE = "insert into SOILHISTORY (SOILHISTORY_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, BUSINESSUNIT_ID, SOILDATE, QUANTITYSOIL, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
		LOAD = "select" + COLUMNS + "from SOILHISTORY where SOILHISTORY_ID = ? ";
		STORE = "update SOILHISTORY set CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, BUSINESSUNIT_ID = ?, SOILDATE = ?, QUANTITYSOIL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILHISTORY_ID = ? ";
		REMOVE = "delete from SOILHISTORY where SOILHISTORY_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, SoilHistory po, long sysUserID) throws Exception
	{
		// The ID is drawn before the insert and put on the object only after execute returns.
		long id = getTableNextID(Transaction.getConnection(), "SOILHISTORY");
		stmt.setLong(1, id);
		bindValues(stmt, po, sysUserID, 2);
		stmt.execute();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SoilHistory po, long sysUserID) throws Exception
	{
		// Binding from 1 returns index 10, the placeholder of the ID in the where clause.
		int col = bindValues(stmt, po, sysUserID, 1);
		stmt.setLong(col, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id, then the audit pair, from the given index; returns the next free index. */
	private int bindValues(PreparedStatement stmt, SoilHistory po, long sysUserID, int col) throws SQLException
	{
		// Each missing reference becomes 0 and is written as NULL, which is why getUnique compares
		// through nvl to 0.
		setId(stmt, col++, po.getCustomer() != null ? po.getCustomer().getID() : 0);
		setId(stmt, col++, po.getProduct() != null ? po.getProduct().getID() : 0);
		setId(stmt, col++, po.getSizeDefinition() != null ? po.getSizeDefinition().getID() : 0);
		setId(stmt, col++, po.getFinishingMethod() != null ? po.getFinishingMethod().getID() : 0);
		setId(stmt, col++, po.getBusinessUnit() != null ? po.getBusinessUnit().getID() : 0);
		stmt.setDate(col++, po.getSoilDate());
		// The quantity is an int, so an object with no quantity stores 0, not NULL.
		stmt.setInt(col++, po.getQuantitySoil());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	private static void setId(PreparedStatement stmt, int col, long id) throws SQLException
	{
		if (id > 0)
			stmt.setLong(col, id);
		else
			stmt.setNull(col, java.sql.Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoilHistory po) throws Exception
	{
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Reads the COLUMNS after the id. */
	private static void read(ResultSet rs, SoilHistory po) throws SQLException
	{
		// Starts at column 2 because the caller has already put column 1, the row ID, on the
		// object.
		int col = 2;
		long id;
		// getLong returns 0 for NULL, so each NULL reference reads back as null.
		id = rs.getLong(col++);
		po.setCustomer(id > 0 ? new Customer(id) : null);
		id = rs.getLong(col++);
		po.setProduct(id > 0 ? new Product(id) : null);
		id = rs.getLong(col++);
		po.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		id = rs.getLong(col++);
		po.setFinishingMethod(id > 0 ? new FinishingMethod(id) : null);
		id = rs.getLong(col++);
		po.setBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		po.setSoilDate(rs.getDate(col++));
		po.setQuantitySoil(rs.getInt(col++));
		po.setSystemUserID(rs.getLong(col++));
		po.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public ArrayList<SoilHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String sqlWhere = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SoilHistory> list = new ArrayList<SoilHistory>();
		try
		{
			// Rows come in soil date order, then ID order for equal dates; 0=0 lets a criteria
			// clause be appended with and.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from SOILHISTORY where 0=0 "
					+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by SOILDATE, SOILHISTORY_ID");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				SoilHistory po = new SoilHistory(rs.getLong(1));
				read(rs, po);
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

	@Override
	public String getDBColumnByProperty(String property)
	{
		if ("customer".equals(property))
			return "CUSTOMER_ID";
		if ("product".equals(property))
			return "PRODUCT_ID";
		if ("businessUnit".equals(property))
			return "BUSINESSUNIT_ID";
		if ("soilDate".equals(property))
			return "SOILDATE";
		// Size definition and finishing method have no mapping here, so criteria on them throw,
		// like any other unknown property.
		throw new IllegalArgumentException("Wrong column property name : " + property);
	}

	/**
	 * The stored row with the key of the given history (customer, product, size, finishing method,
	 * business unit, day), loaded into a new object; an object with the id -1 when there is none.
	 */
	@Override
	public SoilHistory getUnique(SoilHistory soilHistory, boolean withInfo) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// nvl turns NULL IDs into 0 on the row side to match idOf. Example: a history with no
			// size definition binds 0, and a row stored with SIZEDEFINITION_ID NULL gives nvl 0,
			// so they match. The date is replaced by the same fixed date on both sides, so a null
			// date matches only a NULL date.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from SOILHISTORY where nvl(CUSTOMER_ID, 0) = ? "
					+ "and nvl(PRODUCT_ID, 0) = ? and nvl(SIZEDEFINITION_ID, 0) = ? and nvl(FINISHINGMETHOD_ID, 0) = ? "
					+ "and nvl(BUSINESSUNIT_ID, 0) = ? and nvl(SOILDATE, DATE '1900-01-01') = nvl(?, DATE '1900-01-01')");
			// The binding order follows the where clause: customer, product, size, finishing
			// method, business unit, date.
			DbUtils.bind(stmt, idOf(soilHistory.getCustomer()), idOf(soilHistory.getProduct()), idOf(soilHistory.getSizeDefinition()),
					idOf(soilHistory.getFinishingMethod()), idOf(soilHistory.getBusinessUnit()), soilHistory.getSoilDate());
			rs = stmt.executeQuery();
			if (!rs.next())
				return new SoilHistory(-1L);
			SoilHistory found = new SoilHistory(rs.getLong(1));
			// Without withInfo only the ID is filled in, which is enough to know the row exists.
			if (withInfo)
				read(rs, found);
			return found;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// An error that reaches this line also gives the ID -1, so the caller sees the same
			// answer as for no row.
			return new SoilHistory(-1L);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * 0 for a missing object, the value nvl gives NULL columns in getUnique.
	 */
	private static long idOf(obvatia.bl.PersistentObject po)
	{
		return po != null ? po.getID() : 0;
	}
}
