/*
 * Reads and writes GARMENTDISPENSER rows, a customer's dispensers identified by code and number
 * and placed at a delivery point. create() takes the dispenser's customer from its delivery point
 * inside the insert, and store() never changes that customer. Besides single-row load, store and
 * criteria search, it answers lookups by code, delivery point, pool, wearer and active product
 * list through the select, number and string helpers. The column order in SELECT must match
 * fill(), and bind() must match the placeholder order of CREATE and STORE.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.GarmentDispenser;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for garment dispensers (table GARMENTDISPENSER): a customer's dispenser,
 * by code and number, at one of its delivery points; wearer employments point at the dispenser
 * they take their garments from (WEAREREMPLOYMENT.GARMENTDISPENSER_ID).
 */
@Repository
public class PDGarmentDispenser extends PersistenceDelegate<GarmentDispenser> implements IPDGarmentDispenser
{
	/**
	 * CUSTOMER_ID is not selected, so loaded dispensers carry no customer; customer filters run in
	 * SQL.
	 */
	private static final String SELECT = "select GD.GARMENTDISPENSER_ID, GD.INTERFACETYPE, GD.CODE, GD.USESECONDARYID, GD.DISPENSERNUMBER, GD.DESCRIPTION, GD.DELIVERYPOINT_ID, "
			+ "GD.SYSTEMUSER_ID, GD.TIMESTAMP from GARMENTDISPENSER GD ";

	public PDGarmentDispenser()
	{
		// Placeholder 2 is the delivery point id. The subquery turns it into CUSTOMER_ID, and a
		// missing or NULL delivery point gives a NULL customer. bind() fills placeholders 3 to 9.
		CREATE = "insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CUSTOMER_ID, INTERFACETYPE, CODE, USESECONDARYID, DISPENSERNUMBER, DESCRIPTION, DELIVERYPOINT_ID, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (?, (select DP.CUSTOMER_ID from DELIVERYPOINT DP where DP.DELIVERYPOINT_ID = ?), ?, ?, ?, ?, ?, ?, ?, ?)";
		// CUSTOMER_ID is not in the update, so moving a dispenser to another delivery point keeps
		// the customer set at creation.
		STORE = "update GARMENTDISPENSER set INTERFACETYPE = ?, CODE = ?, USESECONDARYID = ?, DISPENSERNUMBER = ?, DESCRIPTION = ?, DELIVERYPOINT_ID = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where GARMENTDISPENSER_ID = ?";
		LOAD = SELECT + "where GD.GARMENTDISPENSER_ID = ?";
		REMOVE = "delete from GARMENTDISPENSER where GARMENTDISPENSER_ID = ?";
		TABLENAME = "GARMENTDISPENSER";
		TABLENAME_ID = "GARMENTDISPENSER_ID";
	}

	/**
	 * Binds seven values starting at i and returns the next index: from store (i = 1) that is 8
	 * values through 7 and the id at 8... in fact 1 to 7 plus the id at 8 would leave 9 unbound,
	 * so store reads the return value; from create (i = 3) the values fill 3 to 9.
	 */
	private int bind(PreparedStatement stmt, int i, GarmentDispenser gd, long sysUserID) throws SQLException
	{
		stmt.setInt(i++, gd.getInterfaceType());
		stmt.setString(i++, gd.getCode());
		stmt.setString(i++, gd.isUseSecondaryID() ? "Y" : "N");
		stmt.setInt(i++, gd.getDispenserNumber());
		stmt.setString(i++, gd.getDescription());
		if (gd.getDeliveryPoint() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, gd.getDeliveryPoint().getID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static void fill(ResultSet rs, GarmentDispenser gd) throws SQLException
	{
		int i = 1;
		gd.setID(rs.getLong(i++));
		gd.setInterfaceType(rs.getInt(i++));
		gd.setCode(rs.getString(i++));
		gd.setUseSecondaryID("Y".equals(rs.getString(i++)));
		gd.setDispenserNumber(rs.getInt(i++));
		gd.setDescription(rs.getString(i++));
		long id = rs.getLong(i++);
		// wasNull() must follow the getLong directly; a NULL delivery point gives null instead of
		// an id of 0.
		gd.setDeliveryPoint(rs.wasNull() ? null : new DeliveryPoint(id));
		gd.setSystemUserID(rs.getLong(i++));
		gd.setTimestamp(rs.getTimestamp(i++));
	}

	/** A new dispenser belongs to the customer of its delivery point. */
	@Override
	public long create(PreparedStatement stmt, GarmentDispenser gd, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "GARMENTDISPENSER");
		stmt.setLong(1, id);
		// The delivery point id is bound twice: here for the customer lookup, and again in bind()
		// for DELIVERYPOINT_ID.
		if (gd.getDeliveryPoint() == null)
			stmt.setNull(2, Types.NUMERIC);
		else
			stmt.setLong(2, gd.getDeliveryPoint().getID());
		bind(stmt, 3, gd, sysUserID);
		stmt.execute();
		gd.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GarmentDispenser gd, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, gd, sysUserID);
		stmt.setLong(i, gd.getID());
		// No row updated means the id does not exist, and this is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GarmentDispenser gd) throws Exception
	{
		stmt.setLong(1, gd.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, gd);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GarmentDispenser> list = new ArrayList<GarmentDispenser>();
		try
		{
			// "where 0 = 0" lets the optional where be appended with "and". The results are sorted
			// by code.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by GD.CODE");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				GarmentDispenser gd = new GarmentDispenser();
				fill(rs, gd);
				list.add(gd);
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
		switch (property)
		{
			case "code":
				return "GD.CODE";
			case "customer":
				return "GD.CUSTOMER_ID";
			case "deliveryPoint":
				return "GD.DELIVERYPOINT_ID";
			case "dispenserNumber":
				return "GD.DISPENSERNUMBER";
			case "interfaceType":
				return "GD.INTERFACETYPE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** Lowest dispenser code of the customer (useGarmentTypes: of a dispenser that has garments assigned through wearers); null when none. */
	@Override
	public String getFirstGarmentDispenserCode(long customerID, boolean useGarmentTypes) throws ServerArchipelException
	{
		// min() compares codes as strings, so "10" comes before "9". With useGarmentTypes, only
		// dispensers that at least one wearer employment points at count.
		return string("select min(GD.CODE) from GARMENTDISPENSER GD where GD.CUSTOMER_ID = ?" + (useGarmentTypes
				? " and exists (select 1 from WEAREREMPLOYMENT WE where WE.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID)" : ""), customerID);
	}

	/** Lowest dispenser code of the wearer's employments; null when none. */
	@Override
	public String getFirstGarmentDispenserCodeFromWearer(long wearerID) throws ServerArchipelException
	{
		return string("select min(GD.CODE) from GARMENTDISPENSER GD join WEAREREMPLOYMENT WE on WE.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID where WE.WEARER_ID = ?", wearerID);
	}

	/** True when the customer has wearers (employments) without a dispenser while it has dispensers. */
	@Override
	public boolean hasCustomerNotConnectedWearers(long customerID) throws ServerArchipelException
	{
		// A customer without any dispenser always gives false, even when none of its wearers has a
		// dispenser.
		return number("select count(*) from WEAREREMPLOYMENT WE join WEARER W on W.WEARER_ID = WE.WEARER_ID where W.CUSTOMER_ID = ? and WE.GARMENTDISPENSER_ID is null "
				+ "and exists (select 1 from GARMENTDISPENSER GD where GD.CUSTOMER_ID = W.CUSTOMER_ID)", customerID) > 0;
	}

	/** The customer's dispensers with a code from minCode to maxCode (either may be empty: open end). */
	@Override
	public ArrayList getGarmentDispensersForInitialUpload(long customerID, String minCode, String maxCode) throws ServerArchipelException
	{
		// empty() turns a blank bound into NULL, and nvl then uses the row's own code, which makes
		// that side of between always true. For example, minCode "B" and maxCode "" select codes
		// from "B" up.
		return select(SELECT + "where GD.CUSTOMER_ID = ? and GD.CODE between nvl(?, GD.CODE) and nvl(?, GD.CODE) order by GD.CODE", customerID, empty(minCode), empty(maxCode));
	}

	/** The customer's dispensers at delivery points that still have an active product list line of the customer. */
	@Override
	public ArrayList getAllRecordsLinkedWithActivePLPC(long customerID) throws ServerArchipelException
	{
		// An empty DATEINACTIVE counts as a date far in the future, so such a product list line
		// stays active. The link runs through distribution points whose delivery point is the
		// dispenser's.
		return select(SELECT + "where GD.CUSTOMER_ID = ? and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC "
				+ "join PRODUCTLISTPERDISTRIBPOINT PLDP on PLDP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
				+ "join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = PLDP.DISTRIBUTIONPOINT_ID where PLPC.CUSTOMER_ID = GD.CUSTOMER_ID "
				+ "and DIP.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID "
				+ "and nvl(PLPC.DATEINACTIVE, DATE '2099-12-31') >= CURRENT_DATE) order by GD.CODE", customerID);
	}

	@Override
	public int getMaxDispenserNumberForCustomer(long customerID) throws ServerArchipelException
	{
		// 0 when the customer has no dispenser.
		return (int) number("select nvl(max(DISPENSERNUMBER), 0) from GARMENTDISPENSER where CUSTOMER_ID = ?", customerID);
	}

	/** Interface type of the dispenser, -1 when unknown. */
	@Override
	public int getInterfaceTypeGarmentDispenser(long garmentDispenserID) throws ServerArchipelException
	{
		List<Object[]> r = rows("select INTERFACETYPE from GARMENTDISPENSER where GARMENTDISPENSER_ID = ?", garmentDispenserID);
		return r.isEmpty() || r.get(0)[0] == null ? -1 : ((Number) r.get(0)[0]).intValue();
	}

	/** The customer's dispenser with the code, null when there is none. */
	@Override
	public GarmentDispenser getGarmentDispenserForCode(long customerID, String code) throws ServerArchipelException
	{
		List<GarmentDispenser> l = select(SELECT + "where GD.CUSTOMER_ID = ? and GD.CODE = ?", customerID, code);
		// Without an order by, if several dispensers of the customer share the code, which one is
		// returned is not fixed.
		return l.isEmpty() ? null : l.get(0);
	}

	/** The customer's dispenser at the delivery point (the first by code), null when there is none. */
	@Override
	public GarmentDispenser getGarmentDispenserForDeliveryPoint(long customerID, long deliveryPointID) throws ServerArchipelException
	{
		List<GarmentDispenser> l = select(SELECT + "where GD.CUSTOMER_ID = ? and GD.DELIVERYPOINT_ID = ? order by GD.CODE", customerID, deliveryPointID);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The dispenser of the customer's pool garments: its first dispenser by number. */
	@Override
	public GarmentDispenser getGarmentDispenserForCustomerPool(long customerID) throws ServerArchipelException
	{
		// Lowest dispenser number wins, and ties on the number are broken by code.
		List<GarmentDispenser> l = select(SELECT + "where GD.CUSTOMER_ID = ? order by GD.DISPENSERNUMBER, GD.CODE", customerID);
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public boolean hasGarmentDispenserForSecondaryID(long customerID) throws ServerArchipelException
	{
		return number("select count(*) from GARMENTDISPENSER where CUSTOMER_ID = ? and USESECONDARYID = 'Y'", customerID) > 0;
	}

	// ---- helpers ----

	private static String empty(String s)
	{
		// Null or whitespace-only becomes null, so a blank bound reaches the SQL as NULL.
		return s == null || s.trim().length() == 0 ? null : s;
	}

	private ArrayList<GarmentDispenser> select(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<GarmentDispenser> list = new ArrayList<GarmentDispenser>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				GarmentDispenser gd = new GarmentDispenser();
				fill(rs, gd);
				list.add(gd);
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


	/**
	 * First column of the first row; no row or a NULL value gives 0.
	 */
	private long number(String sql, Object... params) throws ServerArchipelException
	{
		List<Object[]> r = rows(sql, params);
		return r.isEmpty() || r.get(0)[0] == null ? 0 : ((Number) r.get(0)[0]).longValue();
	}

	/**
	 * First column of the first row as text; an aggregate such as min() over no rows gives NULL
	 * and so null.
	 */
	private String string(String sql, Object... params) throws ServerArchipelException
	{
		List<Object[]> r = rows(sql, params);
		return r.isEmpty() || r.get(0)[0] == null ? null : r.get(0)[0].toString();
	}
}
