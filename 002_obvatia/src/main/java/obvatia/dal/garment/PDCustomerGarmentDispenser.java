/*
 * Keeps one row of dispenser settings per customer and answers the customer-level questions that
 * depend on it. COLUMNS lists the 23 setting columns once, and SELECT, CREATE and STORE are all
 * built from it. bind and fill walk the same order, so a column added to COLUMNS must be added at
 * the same spot in both methods. create, store and loadInfo override the inherited statement
 * hooks, while the query methods read through rows and the number and customers helpers. Boolean
 * settings are held as Y and N strings; the no-regular-outscan settings are compared as the number
 * 1.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.RagReason;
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
 * Persistence delegate for the garment dispenser settings of a customer (table
 * CUSTOMERGARMENTDISPENSER, one row per customer: its id is the customer's). INTERFACEI is the
 * dispenser interface type (1 LCT, 2 KR, 3-4 Unimat, 5 standard, 6 walk-and-closet).
 */
@Repository
public class PDCustomerGarmentDispenser extends PersistenceDelegate<CustomerGarmentDispenser> implements IPDCustomerGarmentDispenser
{
	/**
	 * The order here sets the parameter order of bind and the column indexes 2 to 24 of fill.
	 */
	private static final String COLUMNS = "INTERFACEI, ENHANCED, USEWEARERIDFIELD, EXPORTTOGD, LASTEXPORT, NUMBERTRANSEXPORTED, NUMBERERRORS, NOREGULAROUTSCAN, "
			+ "PROCESSOUTSCAN, PROCESSINSCAN, LASTIMPORT, NUMBERTRANSIMPORTED, IMPORTWEARERTRANS, IMPORTGARMTRANS, IMPORTREASONCODE_ID, IMPORTIDCODELENGTH, "
			+ "IMPORTRAGREASON_ID, GENERALPOOLORDERING, CUSTOMERRELATEDPOOL, NOREGULAROUTSCANCUSTPOOL, GENERALPOOL, NOREGULAROUTSCANGENPOOL, USEDISPENSEROBLIGATED";

	/**
	 * The replace puts CGD. before every column after the first. This gives CUSTOMER_ID at 1, the
	 * settings at 2 to 24, the user at 25 and the timestamp at 26.
	 */
	private static final String SELECT = "select CGD.CUSTOMER_ID, CGD." + COLUMNS.replace(", ", ", CGD.") + ", CGD.SYSTEMUSER_ID, CGD.TIMESTAMP from CUSTOMERGARMENTDISPENSER CGD ";

	public PDCustomerGarmentDispenser()
	{
		// 26 parameters: CUSTOMER_ID, the 23 settings, the user and the timestamp.
		CREATE = "insert into CUSTOMERGARMENTDISPENSER (CUSTOMER_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(26) + ")";
		// The replace turns each separator into = ?, and the appended = ? closes the last setting.
		// The settings take parameters 1 to 23, user and timestamp take 24 and 25, and the
		// customer id takes 26.
		STORE = "update CUSTOMERGARMENTDISPENSER set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		LOAD = SELECT + "where CGD.CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ?";
		// Locks the customer's row for update while reading its user and timestamp.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? for update";
		TABLENAME = "CUSTOMERGARMENTDISPENSER";
		TABLENAME_ID = "CUSTOMER_ID";
	}

	private static String yn(boolean b)
	{
		return b ? "Y" : "N";
	}

	/**
	 * Binds the 23 settings, the user and the current time starting at index i, and returns the
	 * next free index, 25 past the start. For example, create starts at 2 and gets 27; store
	 * starts at 1 and gets 26 for the key.
	 */
	private int bind(PreparedStatement stmt, int i, CustomerGarmentDispenser c, long sysUserID) throws SQLException
	{
		stmt.setInt(i++, c.getInterfaceI());
		stmt.setString(i++, yn(c.isEnhanced()));
		stmt.setInt(i++, c.getUseWearerIDField());
		stmt.setString(i++, yn(c.isExportToGD()));
		stmt.setDate(i++, c.getLastExport());
		stmt.setInt(i++, c.getNumberTransExported());
		stmt.setInt(i++, c.getNumberErrors());
		stmt.setInt(i++, c.getNoRegularOutscan());
		stmt.setString(i++, yn(c.isProcessOutscan()));
		stmt.setString(i++, yn(c.isProcessInscan()));
		stmt.setDate(i++, c.getLastImport());
		stmt.setInt(i++, c.getNumberTransImported());
		stmt.setString(i++, yn(c.isImportWearerTrans()));
		stmt.setString(i++, yn(c.isImportGarmTrans()));
		// A missing reason code, or one with id 0 or less, is stored as NULL, which fill reads
		// back as no reason code.
		if (c.getImportReasonCode() == null || c.getImportReasonCode().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, c.getImportReasonCode().getID());
		stmt.setInt(i++, c.getImportIDCodeLength());
		// The rag reason follows the same NULL rule as the reason code.
		if (c.getImportRagReason() == null || c.getImportRagReason().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, c.getImportRagReason().getID());
		stmt.setInt(i++, c.getGeneralPoolOrdering());
		stmt.setString(i++, yn(c.isCustomerRelatedPool()));
		stmt.setInt(i++, c.getNoRegularOutscanCustPool());
		stmt.setString(i++, yn(c.isGeneralPool()));
		stmt.setInt(i++, c.getNoRegularOutscanGenPool());
		stmt.setString(i++, yn(c.isUseDispenserObligated()));
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, now());
		return i;
	}

	private static void fill(ResultSet rs, CustomerGarmentDispenser c) throws SQLException
	{
		int i = 1;
		// Indexes follow SELECT. A Y/N column reads true only for Y, so NULL gives false.
		c.setID(rs.getLong(i++));
		c.setInterfaceI(rs.getInt(i++));
		c.setEnhanced("Y".equals(rs.getString(i++)));
		c.setUseWearerIDField(rs.getInt(i++));
		c.setExportToGD("Y".equals(rs.getString(i++)));
		c.setLastExport(rs.getDate(i++));
		c.setNumberTransExported(rs.getInt(i++));
		c.setNumberErrors(rs.getInt(i++));
		c.setNoRegularOutscan(rs.getInt(i++));
		c.setProcessOutscan("Y".equals(rs.getString(i++)));
		c.setProcessInscan("Y".equals(rs.getString(i++)));
		c.setLastImport(rs.getDate(i++));
		c.setNumberTransImported(rs.getInt(i++));
		c.setImportWearerTrans("Y".equals(rs.getString(i++)));
		c.setImportGarmTrans("Y".equals(rs.getString(i++)));
		// wasNull tells a NULL foreign key from a real id, since getLong returns 0 for NULL.
		long id = rs.getLong(i++);
		c.setImportReasonCode(rs.wasNull() ? null : new ReasonCode(id));
		c.setImportIDCodeLength(rs.getInt(i++));
		id = rs.getLong(i++);
		c.setImportRagReason(rs.wasNull() ? null : new RagReason(id));
		c.setGeneralPoolOrdering(rs.getInt(i++));
		c.setCustomerRelatedPool("Y".equals(rs.getString(i++)));
		c.setNoRegularOutscanCustPool(rs.getInt(i++));
		c.setGeneralPool("Y".equals(rs.getString(i++)));
		c.setNoRegularOutscanGenPool(rs.getInt(i++));
		c.setUseDispenserObligated("Y".equals(rs.getString(i++)));
		c.setSystemUserID(rs.getLong(i++));
		c.setTimestamp(rs.getTimestamp(i++));
	}

	/** The row takes the customer's id. */
	@Override
	public long create(PreparedStatement stmt, CustomerGarmentDispenser c, long sysUserID) throws Exception
	{
		// The key is the customer's id, bound before the settings.
		stmt.setLong(1, c.getID());
		bind(stmt, 2, c, sysUserID);
		stmt.execute();
		return c.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerGarmentDispenser c, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, c, sysUserID);
		stmt.setLong(i, c.getID());
		// An update that touches no row raises NO_DATA_FOUND, so a missing customer row is
		// reported.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerGarmentDispenser c) throws Exception
	{
		stmt.setLong(1, c.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// No row for the customer id raises NO_DATA_FOUND; only the result set is closed here.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, c);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Loads the customer's settings; a customer without them gets a row of defaults first. */
	@Override
	public void loadWithInsert(PersistentObject po) throws ServerArchipelException
	{
		CustomerGarmentDispenser c = (CustomerGarmentDispenser) po;
		// create(c) and loadInfo(c) are the single-argument overloads of the superclass, not the
		// statement hooks above.
		if (number("select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ?", c.getID()) == 0)
			create(c);
		loadInfo(c);
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerGarmentDispenser> list = new ArrayList<CustomerGarmentDispenser>();
		try
		{
			// where 0 = 0 lets the optional criteria be appended with and.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by CGD.CUSTOMER_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CustomerGarmentDispenser c = new CustomerGarmentDispenser();
				fill(rs, c);
				list.add(c);
			}
		}
		catch (Exception e)
		{
			// Failures go to the handler; if handle returns, the settings read so far are
			// returned.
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
		// Maps criteria property names to columns; any other name throws IllegalArgumentException.
		switch (property)
		{
			case "interfaceI":
				return "CGD.INTERFACEI";
			case "exportToGD":
				return "CGD.EXPORTTOGD";
			case "customer":
				return "CGD.CUSTOMER_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Customers of the plant (by their default business unit) that export to a garment dispenser
	 * of an interface type from minType to maxType, with their number, name and active date.
	 */
	@Override
	public ArrayList getCustomersToExport(long plantID, int minType, int maxType) throws ServerArchipelException
	{
		// Customers belong to the plant through their default business unit. The type range is
		// inclusive, so minType 3 and maxType 4 selects both types.
		return customers("select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.DATEACTIVE from CUSTOMER C join CUSTOMERGARMENTDISPENSER CGD on CGD.CUSTOMER_ID = C.CUSTOMER_ID "
				+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where BU.PLANT_ID = ? and CGD.EXPORTTOGD = 'Y' and CGD.INTERFACEI between ? and ? "
				+ "order by C.CUSTOMERNUMBER", plantID, minType, maxType);
	}

	/** Customers whose dispenser transactions are imported (in- or outscans or wearer or garment transactions). */
	@Override
	public ArrayList getCustomersForImportingGarmentDispenser() throws ServerArchipelException
	{
		// Any one of the four import flags set to Y is enough.
		return customers("select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.DATEACTIVE from CUSTOMER C join CUSTOMERGARMENTDISPENSER CGD on CGD.CUSTOMER_ID = C.CUSTOMER_ID "
				+ "where CGD.PROCESSOUTSCAN = 'Y' or CGD.PROCESSINSCAN = 'Y' or CGD.IMPORTWEARERTRANS = 'Y' or CGD.IMPORTGARMTRANS = 'Y' order by C.CUSTOMERNUMBER");
	}

	@Override
	public boolean existsGarmentDispenserForCustomer(long customerID) throws ServerArchipelException
	{
		return number("select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ?", customerID) > 0;
	}

	/** An interface type of -1 or less accepts any type. */
	@Override
	public boolean existsCGDForCustomer(long customerID, int garmentDispenserInterfaceType) throws ServerArchipelException
	{
		// The type is bound twice. -1 makes the first test true for any type, while 3 demands
		// INTERFACEI = 3.
		return number("select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and (? < 0 or INTERFACEI = ?)", customerID, garmentDispenserInterfaceType,
				garmentDispenserInterfaceType) > 0;
	}

	@Override
	public boolean isRelatedPoolCustomerGarmentDispenser(long customerID) throws ServerArchipelException
	{
		return number("select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and CUSTOMERRELATEDPOOL = 'Y'", customerID) > 0;
	}

	@Override
	public boolean isGeneralPoolCustomerGarmentDispenser(long customerID) throws ServerArchipelException
	{
		return number("select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and GENERALPOOL = 'Y'", customerID) > 0;
	}

	/** Interface type of the customer's dispensers, -1 when the customer has none. */
	@Override
	public int getCGDInterfaceType(long customerID) throws ServerArchipelException
	{
		List<Object[]> r = rows("select INTERFACEI from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ?", customerID);
		// Only the first row is read; a NULL INTERFACEI becomes 0 through num.
		return r.isEmpty() ? -1 : (int) num(r.get(0)[0]);
	}

	/** Departments of the customer changed since the last export to the dispenser (all before the first export). */
	@Override
	public ArrayList<Department> getDepartmentsNotExported(long customerID) throws ServerArchipelException
	{
		ArrayList<Department> list = new ArrayList<Department>();
		// The left join keeps departments of a customer without a dispenser row; its LASTEXPORT is
		// then null, so every department is selected. The >= test also takes a department changed
		// at the very instant of the last export.
		for (Object[] r : rows("select D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, D.COSTCENTER_ID, D.ACTIVE from DEPARTMENT D "
				+ "left join CUSTOMERGARMENTDISPENSER CGD on CGD.CUSTOMER_ID = D.CUSTOMER_ID where D.CUSTOMER_ID = ? "
				+ "and (CGD.LASTEXPORT is null or D.TIMESTAMP is null or D.TIMESTAMP >= CGD.LASTEXPORT) order by D.DEPARTMENTNUMBER", customerID))
		{
			Department d = new Department(num(r[0]));
			d.setNumber(num(r[1]));
			d.setDescription(str(r[2]));
			// A NULL cost center gives no cost center object. Any ACTIVE value other than N, NULL
			// included, counts as active.
			d.setCostCenter(r[3] == null ? null : new CostCenter(num(r[3])));
			d.setActive(!"N".equals(r[4]));
			d.setCustomer(new Customer(customerID));
			list.add(d);
		}
		return list;
	}

	/** Distribution points of the customer's departments changed since the last export to the dispenser. */
	@Override
	public ArrayList<DistributionPoint> getDistributionPointsNotExported(long customerID) throws ServerArchipelException
	{
		ArrayList<DistributionPoint> list = new ArrayList<DistributionPoint>();
		// Applies the same test as for departments, on the distribution point's own timestamp.
		for (Object[] r : rows("select DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, DP.COSTCENTER_ID, DP.DELIVERYPOINT_ID, DP.ACTIVE, D.DEPARTMENT_ID, "
				+ "D.DEPARTMENTNUMBER from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID left join CUSTOMERGARMENTDISPENSER CGD "
				+ "on CGD.CUSTOMER_ID = D.CUSTOMER_ID where D.CUSTOMER_ID = ? and (CGD.LASTEXPORT is null or DP.TIMESTAMP is null or DP.TIMESTAMP >= CGD.LASTEXPORT) "
				+ "order by D.DEPARTMENTNUMBER, DP.DISTRIBUTIONPOINTNUMBER", customerID))
		{
			DistributionPoint dp = new DistributionPoint(num(r[0]));
			dp.setNumber(num(r[1]));
			dp.setDescription(str(r[2]));
			dp.setCostCenter(r[3] == null ? null : new CostCenter(num(r[3])));
			dp.setDeliveryPoint(r[4] == null ? null : new DeliveryPoint(num(r[4])));
			dp.setActive(!"N".equals(r[5]));
			// Only the department's id and number are filled.
			Department d = new Department(num(r[6]));
			d.setNumber(num(r[7]));
			dp.setDepartment(d);
			list.add(dp);
		}
		return list;
	}

	/** True when the customer's dispenser reports outscans as not regular (their items are not outscanned by the plant). */
	@Override
	public boolean isNoRegularOutscan(long customerID) throws ServerArchipelException
	{
		// NOREGULAROUTSCAN is compared with 1, not with Y.
		return number("select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and NOREGULAROUTSCAN = 1", customerID) > 0;
	}

	/** As isNoRegularOutscan for the pool items: the customer related pool (a pool of the customer) or the general pool. */
	@Override
	public boolean isNoRegularOutscanPool(long customerID, long wearerPoolID) throws ServerArchipelException
	{
		// Since and binds tighter than or, a wearer pool id above 0 tests the customer related
		// pool flags, and 0 or less tests the general pool flags. Pool 15, for example, needs
		// CUSTOMERRELATEDPOOL = 'Y' and NOREGULAROUTSCANCUSTPOOL = 1.
		return number("select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and (? > 0 and CUSTOMERRELATEDPOOL = 'Y' and NOREGULAROUTSCANCUSTPOOL = 1 "
				+ "or ? <= 0 and GENERALPOOL = 'Y' and NOREGULAROUTSCANGENPOOL = 1)", customerID, wearerPoolID, wearerPoolID) > 0;
	}

	/** The pool garments tab is shown for a customer whose dispenser serves a customer related or general pool. */
	@Override
	public boolean isPoolGarmentsTabVisible(long customerID) throws ServerArchipelException
	{
		return number("select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and (CUSTOMERRELATEDPOOL = 'Y' or GENERALPOOL = 'Y')", customerID) > 0;
	}

	// ---- helpers ----

	private static Timestamp now()
	{
		// The JVM clock, not the database clock, stamps created and stored rows.
		return new Timestamp(System.currentTimeMillis());
	}

	private static long num(Object o)
	{
		// NULL reads as 0; a value that is not a Number throws ClassCastException.
		return o == null ? 0 : ((Number) o).longValue();
	}

	private static String str(Object o)
	{
		return o == null ? null : o.toString();
	}

	private ArrayList<Customer> customers(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<Customer> list = new ArrayList<Customer>();
		for (Object[] r : rows(sql, params))
		{
			Customer c = new Customer(num(r[0]));
			c.setNumber(num(r[1]));
			c.setName(str(r[2]));
			// The date column is cast to java.util.Date and copied into a java.sql.Date by its
			// millisecond time.
			c.setDateActive(r[3] == null ? null : new java.sql.Date(((java.util.Date) r[3]).getTime()));
			list.add(c);
		}
		return list;
	}


	private long number(String sql, Object... params) throws ServerArchipelException
	{
		List<Object[]> r = rows(sql, params);
		// Returns the first column of the first row; no row, or NULL, gives 0, so the count
		// queries compare against 0.
		return r.isEmpty() ? 0 : num(r.get(0)[0]);
	}
}
