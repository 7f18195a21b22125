/*
 * Stores confirmation records of purchase orders in POHEADERCONFIRMATION and reads them back.
 * createConfirmationForPO is the path that writes the order's ID with the row: it prepares CREATE
 * on its own statement. The inherited create binds NULL for the order instead.
 * getConfirmationForPOH, getCollection and select all build on SELECT and fill.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.POHeaderConfirmation;
import obvatia.bl.garment.PurchaseOrderHeader;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the complete confirmations of purchase orders under advanced purchasing
 * (table POHEADERCONFIRMATION, one per order): when and by whom the order was confirmed, and the
 * delivery date the supplier confirmed.
 */
@Repository
public class PDPOHeaderConfirmation extends PersistenceDelegate<POHeaderConfirmation> implements IPDPOHeaderConfirmation
{
	/**
	 * Six columns that fill reads in this order. PURCHASEORDERHEADER_ID is not selected, so a
	 * loaded confirmation carries no order, though queries filter on it.
	 */
	private static final String SELECT = "select C.POHEADERCONFIRMATION_ID, C.CONFIRMATIONTIMESTAMP, C.CONFIRMATIONUSER_ID, C.CONFIRMEDDELIVERYDATE, C.SYSTEMUSER_ID, C.TIMESTAMP "
			+ "from POHEADERCONFIRMATION C ";

	public PDPOHeaderConfirmation()
	{
		// Seven placeholders: ID, order ID, confirmation time, confirming user, confirmed delivery
		// date, system user and timestamp.
		CREATE = "insert into POHEADERCONFIRMATION (POHEADERCONFIRMATION_ID, PURCHASEORDERHEADER_ID, CONFIRMATIONTIMESTAMP, CONFIRMATIONUSER_ID, CONFIRMEDDELIVERYDATE, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		// The order ID is never updated; the confirmation ID is the sixth parameter.
		STORE = "update POHEADERCONFIRMATION set CONFIRMATIONTIMESTAMP = ?, CONFIRMATIONUSER_ID = ?, CONFIRMEDDELIVERYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where POHEADERCONFIRMATION_ID = ?";
		LOAD = SELECT + "where C.POHEADERCONFIRMATION_ID = ?";
		REMOVE = "delete from POHEADERCONFIRMATION where POHEADERCONFIRMATION_ID = ?";
		TABLENAME = "POHEADERCONFIRMATION";
		TABLENAME_ID = "POHEADERCONFIRMATION_ID";
	}

	private static void fill(ResultSet rs, POHeaderConfirmation c) throws SQLException
	{
		c.setID(rs.getLong(1));
		// The confirmation time is read with getDate, as a java.sql.Date.
		c.setConfirmationTimestamp(rs.getDate(2));
		// getLong gives 0 for a NULL confirming user.
		c.setConfirmationUserID(rs.getLong(3));
		c.setConfirmedDeliveryDate(rs.getDate(4));
		c.setSystemUserID(rs.getLong(5));
		c.setTimestamp(rs.getTimestamp(6));
	}

	/** Not used for a confirmation without its order: createConfirmationForPO writes the row. */
	@Override
	public long create(PreparedStatement stmt, POHeaderConfirmation c, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "POHEADERCONFIRMATION");
		// The second value is the order ID, bound as NULL; the new ID is set on the object only
		// after the insert ran.
		DbUtils.bind(stmt, id, null, c.getConfirmationTimestamp(), c.getConfirmationUserID(), c.getConfirmedDeliveryDate(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		c.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, POHeaderConfirmation c, long sysUserID) throws Exception
	{
		// Values follow STORE's order with the ID last; when no row matched, NO_DATA_FOUND is
		// thrown as vendor code.
		DbUtils.bind(stmt, c.getConfirmationTimestamp(), c.getConfirmationUserID(), c.getConfirmedDeliveryDate(), sysUserID, new Timestamp(System.currentTimeMillis()), c.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, POHeaderConfirmation c) throws Exception
	{
		// Only the result set is closed here; the statement is left to whoever passed it in.
		stmt.setLong(1, c.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, c);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The complete confirmation of the order: today, by the session's user, with the order's confirm date. */
	@Override
	public void createConfirmationForPO(PurchaseOrderHeader po) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// CREATE is prepared here on the current connection, since this path is not handed a
			// statement.
			stmt = Transaction.getConnection().prepareStatement(CREATE);
			// The session's user is bound twice, as confirming user and as system user. The
			// confirmation time is today's date as a java.sql.Date, and the delivery date is the
			// order's confirm date.
			DbUtils.bind(stmt, getTableNextID(Transaction.getConnection(), "POHEADERCONFIRMATION"), po.getID(), new java.sql.Date(System.currentTimeMillis()),
					getSysUserID(), po.getConfirmDate(), getSysUserID(), new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			// Failures, including one while fetching the ID, go to handle; the statement is closed
			// in finally.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** The confirmation of the order, null when it has none. */
	@Override
	public POHeaderConfirmation getConfirmationForPOH(long poID) throws ServerArchipelException
	{
		// If an order has several confirmations, the one with the lowest ID is returned.
		List<POHeaderConfirmation> l = select(SELECT + "where C.PURCHASEORDERHEADER_ID = ? order by C.POHEADERCONFIRMATION_ID", poID);
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Null or blank criteria select every confirmation; otherwise the clause follows "where 0
		// = 0 and". Rows are ordered by ID.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<POHeaderConfirmation> list = new ArrayList<POHeaderConfirmation>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by C.POHEADERCONFIRMATION_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				POHeaderConfirmation c = new POHeaderConfirmation();
				fill(rs, c);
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

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only purchaseOrderHeader can be used in criteria; anything else, null included, throws
		// IllegalArgumentException.
		if ("purchaseOrderHeader".equals(property))
			return "C.PURCHASEORDERHEADER_ID";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Binds params in order and fills one confirmation per row; after a handled failure, the rows
	 * read so far are returned.
	 */
	private ArrayList<POHeaderConfirmation> select(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<POHeaderConfirmation> list = new ArrayList<POHeaderConfirmation>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				POHeaderConfirmation c = new POHeaderConfirmation();
				fill(rs, c);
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
}
