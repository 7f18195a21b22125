package obvatia.dal.customer;

import static obvatia.dal.SqlRows.execute;
import static obvatia.dal.SqlRows.fk;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toDate;
import static obvatia.dal.SqlRows.toDouble;
import static obvatia.dal.SqlRows.toInt;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toStr;
import static obvatia.dal.SqlRows.toTimestamp;

import obvatia.bl.PersistentObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.TargetUsagePerBudgetUnit;
import obvatia.bl.garment.BudgetUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for TARGETUSAGEPERBUDGETUNIT: the usage foreseen for a department of a
 * customer and a budget unit per product, size and finishing method over a period, and the usage
 * targets generated per month from the budget figures (index, employees, cost price, amount).
 */
@Repository
public class PDTargetUsagePerBudgetUnit extends PersistenceDelegate<TargetUsagePerBudgetUnit> implements IPDTargetUsagePerBudgetUnit
{
	/**
	 * The bind() values follow this order. CREATE puts the id after these columns and STORE ends
	 * with "where ... = ?", so in both statements the id is the twelfth and last parameter.
	 */
	private static final String COLUMNS = "CUSTOMER_ID, DEPARTMENT_LINK_ID, BUDGETUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
			+ "STARTDATE, ENDDATE, TARGETUSAGE, SYSTEMUSER_ID, TIMESTAMP";

	/** Product description in the language (first bind), else in the second; # is the alias of the row with PRODUCT_ID. */
	private static final String PRODUCT_DESCRIPTION = "coalesce((select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = #.PRODUCT_ID "
			+ "and PD.LANGUAGE_ID = ?), (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = #.PRODUCT_ID and PD.LANGUAGE_ID = ?))";


	/** Rows with the department (number, description) and the product code and description in the language (two binds). */
	private static final String SELECT = "select TUBU.TARGETUSAGEPERBUDGETUNIT_ID, TUBU.CUSTOMER_ID, TUBU.DEPARTMENT_LINK_ID, TUBU.BUDGETUNIT_ID, "
			+ "TUBU.PRODUCT_ID, TUBU.SIZEDEFINITION_ID, TUBU.FINISHINGMETHOD_ID, TUBU.STARTDATE, TUBU.ENDDATE, TUBU.TARGETUSAGE, TUBU.SYSTEMUSER_ID, "
			+ "TUBU.TIMESTAMP, D.DEPARTMENTNUMBER, D.DESCRIPTION, P.CODE, " + PRODUCT_DESCRIPTION.replace("#", "TUBU")
			+ " from TARGETUSAGEPERBUDGETUNIT TUBU left join DEPARTMENT D on D.DEPARTMENT_ID = TUBU.DEPARTMENT_LINK_ID "
			+ "left join PRODUCT P on P.PRODUCT_ID = TUBU.PRODUCT_ID ";


	public PDTargetUsagePerBudgetUnit()
	{
		// 11 columns plus the id give 12 placeholders, bound in the same order as STORE.
		CREATE = "insert into TARGETUSAGEPERBUDGETUNIT (" + COLUMNS + ", TARGETUSAGEPERBUDGETUNIT_ID) values (" + getParams(12) + ")";
		// Replacing "," with " = ?," gives "CUSTOMER_ID = ?, DEPARTMENT_LINK_ID = ?, ..."; the
		// trailing " = ?" covers TIMESTAMP.
		STORE = "update TARGETUSAGEPERBUDGETUNIT set " + COLUMNS.replace(",", " = ?,") + " = ? where TARGETUSAGEPERBUDGETUNIT_ID = ?";
		REMOVE = "delete from TARGETUSAGEPERBUDGETUNIT where TARGETUSAGEPERBUDGETUNIT_ID = ?";
		LOAD = "select TARGETUSAGEPERBUDGETUNIT_ID from TARGETUSAGEPERBUDGETUNIT where TARGETUSAGEPERBUDGETUNIT_ID = ?";
		TABLENAME = "TARGETUSAGEPERBUDGETUNIT";
		TABLENAME_ID = "TARGETUSAGEPERBUDGETUNIT_ID";
	}

	private static Long id(PersistentObject po)
	{
		// A missing linked object binds null; otherwise its id is passed through fk.
		return po == null ? null : fk(po.getID());
	}

	private static void bind(PreparedStatement stmt, TargetUsagePerBudgetUnit t, long sysUserID, long id) throws SQLException
	{
		// An open end date is stored as the maximum date, so the period checks "ENDDATE >= ?" in
		// the queries hold without testing for null.
		DbUtils.bind(stmt, id(t.getCustomer()), id(t.getDepartment()), id(t.getBudgetUnit()), id(t.getProduct()), id(t.getSizeDefinition()),
				id(t.getFinishingMethod()), t.getStartDate(), t.getEndDate() != null ? t.getEndDate() : ABSUtil.getABSMaxDate(), t.getTargetUsage(),
				sysUserID, now(), id);
	}

	@Override
	public long create(PreparedStatement stmt, TargetUsagePerBudgetUnit t, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "TARGETUSAGEPERBUDGETUNIT");
		bind(stmt, t, sysUserID, id);
		stmt.executeUpdate();
		t.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TargetUsagePerBudgetUnit t, long sysUserID) throws Exception
	{
		bind(stmt, t, sysUserID, t.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** A row of SELECT (or of the same layout) as a target usage. */
	private static TargetUsagePerBudgetUnit toTarget(Object[] r)
	{
		// Layout of SELECT: 0 id, 1 customer, 2 department, 3 budget unit, 4 product, 5 size, 6
		// finishing method, 7 start, 8 end, 9 usage, 10 user, 11 timestamp, 12 department number,
		// 13 department description, 14 product code, 15 product description.
		// getActiveStandardDeliveryLinesForInsert builds arrays in this same layout.
		TargetUsagePerBudgetUnit t = new TargetUsagePerBudgetUnit(toLong(r[0]));
		t.setCustomer(r[1] == null ? null : new Customer(toLong(r[1])));
		// Unlike the other links, the department is always built, even when r[2] is null.
		Department department = new Department(toLong(r[2]));
		department.setNumber(toLong(r[12]));
		department.setDescription(toStr(r[13]));
		t.setDepartment(department);
		t.setBudgetUnit(r[3] == null ? null : new BudgetUnit(toLong(r[3])));
		if (r[4] != null)
		{
			Product product = new Product(toLong(r[4]));
			product.setCode(toStr(r[14]));
			// The description is set only when one was found in either language. It is stored
			// under the session's current language, whichever language the query used.
			if (r[15] != null)
				product.setAllDescriptions(obvatia.bl.session.AppServer.getCurrentSession().getCurrentLanguage(), toStr(r[15]));
			t.setProduct(product);
		}
		t.setSizeDefinition(r[5] == null ? null : new SizeDefinition(toLong(r[5])));
		t.setFinishingMethod(r[6] == null ? null : new FinishingMethod(toLong(r[6])));
		t.setStartDate(toDate(r[7]));
		t.setEndDate(toDate(r[8]));
		t.setTargetUsage(r[9] == null ? null : Double.valueOf(toDouble(r[9])));
		t.setSystemUserID(toLong(r[10]));
		t.setTimestamp(toTimestamp(r[11]));
		return t;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TargetUsagePerBudgetUnit t) throws Exception
	{
		long language = getSession().getCurrentLanguage().getID();
		// Both language binds get the session language, so there is no second language to fall
		// back to here.
		ArrayList<Object[]> found = rows(SELECT + "where TUBU.TARGETUSAGEPERBUDGETUNIT_ID = ?", language, language, t.getID());
		if (found.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		TargetUsagePerBudgetUnit from = toTarget(found.get(0));
		t.setCustomer(from.getCustomer());
		t.setDepartment(from.getDepartment());
		t.setBudgetUnit(from.getBudgetUnit());
		t.setProduct(from.getProduct());
		t.setSizeDefinition(from.getSizeDefinition());
		t.setFinishingMethod(from.getFinishingMethod());
		t.setStartDate(from.getStartDate());
		t.setEndDate(from.getEndDate());
		t.setTargetUsage(from.getTargetUsage());
		t.setSystemUserID(from.getSystemUserID());
		t.setTimestamp(from.getTimestamp());
	}

	@Override
	public ArrayList<TargetUsagePerBudgetUnit> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		long language = getSession().getCurrentLanguage().getID();
		return getCollectionInfo(sc, language, language);
	}

	/**
	 * The target usages matching the criteria (fields tubu.*), with department and product, the
	 * product description in the first language, else in the second (the callers pass the web
	 * user's and the plant's language).
	 */
	@Override
	public ArrayList<TargetUsagePerBudgetUnit> getCollectionInfo(SelectionCriteria sc, long languageID, long fallbackLanguageID) throws ServerArchipelException
	{
		ArrayList<TargetUsagePerBudgetUnit> list = new ArrayList<TargetUsagePerBudgetUnit>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String where = sc == null ? null : getSQLWhere(sc);
			// The two language placeholders sit in the select list, before the where clause. They
			// are bound first, and the criteria variables start at index 3.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "")
					+ " order by D.DEPARTMENTNUMBER, P.CODE, TUBU.STARTDATE");
			stmt.setLong(1, languageID);
			stmt.setLong(2, fallbackLanguageID);
			if (where != null)
				doBindVariables(3, stmt, sc);
			rs = stmt.executeQuery();
			// Each row is copied into an Object[] so that toTarget reads rows from here and from
			// rows() in the same way.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				Object[] r = new Object[n];
				for (int i = 0; i < n; i++)
					r[i] = rs.getObject(i + 1);
				list.add(toTarget(r));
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

	/** The criteria fields are the table's columns with alias tubu (finishongmethod_id: the finishing method). */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// The value is upper-cased for the "TUBU." check, so "tubu.startdate" comes back as
		// "TUBU.STARTDATE". The switch uses the property as given, so "department" and
		// "budgetUnit" must match exactly.
		String p = property.toUpperCase();
		if (p.equals("TUBU.FINISHONGMETHOD_ID"))
			return "TUBU.FINISHINGMETHOD_ID";
		if (p.startsWith("TUBU."))
			return p;
		switch (property)
		{
		case "department":
			return "TUBU.DEPARTMENT_LINK_ID";
		case "budgetUnit":
			return "TUBU.BUDGETUNIT_ID";
		default:
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * New target usages (id 0, no usage yet) for the product lines delivered by standard delivery
	 * lines active on the date at the department (or, without one, at the customer's departments for
	 * the product, size and finishing method) that have no target usage of the budget unit valid on
	 * that date; they run from the start date on. The arguments follow the caller's order.
	 */
	@Override
	public ArrayList<TargetUsagePerBudgetUnit> getActiveStandardDeliveryLinesForInsert(Date startDate, Date validAtDate, long departmentID,
			long budgetUnitID, long languageID, long fallbackLanguageID, long productID, long sizeDefinitionID, long finishingMethodID, long customerID)
			throws ServerArchipelException
	{
		// A department id above 0 limits the query to that department's lines. Otherwise the
		// customer's departments are used, for the product, size and finishing method.
		String filter = departmentID > 0 ? "D.DEPARTMENT_ID = ? " : "D.CUSTOMER_ID = ? and PLDP.PRODUCT_ID = ? and PLDP.SIZEDEFINITION_ID = ? and PLDP.FINISHINGMETHOD_ID = ? ";
		Object[] filterValues = departmentID > 0 ? new Object[] { departmentID } : new Object[] { customerID, productID, sizeDefinitionID, finishingMethodID };
		// The order follows the placeholders: two languages in the select list, the active and
		// inactive dates, the filter values, then the budget unit and the two dates of "not
		// exists".
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(languageID);
		params.add(fallbackLanguageID);
		params.add(validAtDate);
		params.add(validAtDate);
		for (Object v : filterValues)
			params.add(v);
		params.add(budgetUnitID);
		params.add(validAtDate);
		params.add(validAtDate);
		ArrayList<TargetUsagePerBudgetUnit> list = new ArrayList<TargetUsagePerBudgetUnit>();
		for (Object[] r : rows("select distinct D.CUSTOMER_ID, D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, PLDP.PRODUCT_ID, PLDP.SIZEDEFINITION_ID, "
				+ "PLDP.FINISHINGMETHOD_ID, P.CODE, " + PRODUCT_DESCRIPTION.replace("#", "PLDP")
				+ " from STANDARDDELIVERYLINE SDL join PRODUCTLISTPERDISTRIBPOINT PLDP on PLDP.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLDP.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
				+ "join PRODUCT P on P.PRODUCT_ID = PLDP.PRODUCT_ID where SDL.DATEACTIVE <= ? and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?) and "
				+ filter + "and not exists (select 1 from TARGETUSAGEPERBUDGETUNIT TUBU where TUBU.DEPARTMENT_LINK_ID = D.DEPARTMENT_ID "
				+ "and TUBU.PRODUCT_ID = PLDP.PRODUCT_ID and TUBU.SIZEDEFINITION_ID = PLDP.SIZEDEFINITION_ID and TUBU.FINISHINGMETHOD_ID = PLDP.FINISHINGMETHOD_ID "
				+ "and TUBU.BUDGETUNIT_ID = ? and TUBU.STARTDATE <= ? and TUBU.ENDDATE >= ?) order by D.DEPARTMENTNUMBER, P.CODE", params.toArray()))
		{
			// Mapped into toTarget's layout: id 0, no target usage, user 0, no timestamp, and the
			// maximum end date. A budget unit of 0 or less becomes null. r holds 0 customer, 1
			// department, 2 number, 3 description, 4 to 6 product, size and finishing method, 7
			// code, 8 product description.
			list.add(toTarget(new Object[] { 0L, r[0], r[1], budgetUnitID > 0 ? budgetUnitID : null, r[4], r[5], r[6], startDate, ABSUtil.getABSMaxDate(),
					null, 0L, null, r[2], r[3], r[7], r[8] }));
		}
		return list;
	}

	/** The products of the standard delivery lines active on the date at the customer's department (all departments with 0). */
	@Override
	public ArrayList<PersistentObjectDesc> getActiveProductsFromSDL(Date startDate, long customerId, long plantId, long departmentId, long budgetUnitId)
			throws ServerArchipelException
	{
		ArrayList<PersistentObjectDesc> products = new ArrayList<PersistentObjectDesc>();
		for (Object[] r : rows("select distinct P.PRODUCT_ID, P.CODE from STANDARDDELIVERYLINE SDL join PRODUCTLISTPERDISTRIBPOINT PLDP "
				+ "on PLDP.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLDP.DISTRIBUTIONPOINT_ID "
				+ "join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join PRODUCT P on P.PRODUCT_ID = PLDP.PRODUCT_ID where D.CUSTOMER_ID = ? "
				+ "and (? <= 0 or D.DEPARTMENT_ID = ?) and SDL.DATEACTIVE <= ? and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?) order by P.CODE",
				customerId, departmentId, departmentId, startDate, startDate))
		{
			Product product = new Product(toLong(r[0]));
			product.setCode(toStr(r[1]));
			products.add(product);
		}
		return products;
	}

	/** The target usages of the budget unit valid in the month of the year. */
	@Override
	public ArrayList<TargetUsagePerBudgetUnit> getTargetUsagePerBudgetUnitForCustomer(long budgetUnitId, long currentMonth, long currentYear)
			throws ServerArchipelException
	{
		// A target is valid in the month when it starts by the month's last day and ends on or
		// after its first day. month[1] is therefore compared with STARTDATE and month[0] with
		// ENDDATE.
		Date[] month = month((int) currentMonth, (int) currentYear);
		long language = getSession().getCurrentLanguage().getID();
		ArrayList<TargetUsagePerBudgetUnit> list = new ArrayList<TargetUsagePerBudgetUnit>();
		for (Object[] r : rows(SELECT + "where TUBU.BUDGETUNIT_ID = ? and TUBU.STARTDATE <= ? and TUBU.ENDDATE >= ? order by D.DEPARTMENTNUMBER, P.CODE",
				language, language, budgetUnitId, month[1], month[0]))
			list.add(toTarget(r));
		return list;
	}

	/** First and last day of the month (1-12) of the year. */
	private static Date[] month(int month, int year)
	{
		Calendar c = Calendar.getInstance();
		// clear() drops the time of day, so both dates fall on midnight. Calendar months count
		// from 0, so month 2 is set as 1; in a leap year it gives the 1st and the 29th.
		c.clear();
		c.set(year, month - 1, 1);
		Date first = new Date(c.getTimeInMillis());
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return new Date[] { first, new Date(c.getTimeInMillis()) };
	}

	/**
	 * Writes the usage target of the department and budget unit for the month: the target usage is
	 * the budgeted amount divided by the cost price, corrected by the target index against the
	 * index used (both in percent); the figures are kept with the row. A target of the month is
	 * replaced.
	 */
	@Override
	public void generateUsageTargets(long customerId, long plantId, long departmentId, int targetIndex, int employeeNr, int costPrice, int budgetedAmount,
			int month, int year, long usedIndex, long budgetUnitId) throws ServerArchipelException
	{
		Date[] period = month(month, year);
		// Worked numbers: an amount of 1000 at a cost price of 250 gives 4.0; a target index of
		// 110 against a used index of 100 gives 4.4, stored rounded to two decimals. The cast
		// avoids integer division. A cost price of 0 gives 0, and a used index of 0 or less leaves
		// the usage uncorrected.
		double usage = costPrice == 0 ? 0 : (double) budgetedAmount / costPrice;
		if (usedIndex > 0)
			usage = usage * targetIndex / usedIndex;
		// The delete comes first so that a rerun for the month replaces the row. It removes only
		// the rows without a product that have the same start, so product rows of the department
		// stay.
		execute("delete from TARGETUSAGEPERBUDGETUNIT where CUSTOMER_ID = ? and DEPARTMENT_LINK_ID = ? and BUDGETUNIT_ID = ? and PRODUCT_ID is null "
				+ "and STARTDATE = ?", customerId, departmentId, budgetUnitId, period[0]);
		// The id comes from the sequence, not from getTableNextID as in create. There are 15
		// columns and 15 values, in matching order.
		execute("insert into TARGETUSAGEPERBUDGETUNIT (TARGETUSAGEPERBUDGETUNIT_ID, CUSTOMER_ID, PLANT_ID, DEPARTMENT_LINK_ID, BUDGETUNIT_ID, STARTDATE, "
				+ "ENDDATE, TARGETUSAGE, TARGETINDEX, EMPLOYEENR, COSTPRICE, BUDGETEDAMOUNT, USEDINDEX, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ")",
				getSequenceNextVal("SEQ_TARGETUSAGEPERBUDGETUNIT"), customerId, fk(plantId), departmentId, budgetUnitId, period[0], period[1],
				ABSUtil.round(usage, 2), targetIndex, employeeNr, costPrice, budgetedAmount, usedIndex, getSysUserID(), now());
	}
}
