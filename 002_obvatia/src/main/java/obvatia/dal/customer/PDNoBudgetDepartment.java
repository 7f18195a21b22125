/*
 * Keeps, for each customer budget definition, the departments of its customer that the budget does
 * not apply to, as one row per definition and department, keyed by both ids. The constructor's
 * insert, update and delete texts go to the PDPOChild base, and create, store and remove bind
 * their parameters in the same order, with the definition as the parent id. loadAll reads a
 * definition's rows joined to DEPARTMENT. getAllBudgetsOrNoBudgetsDepartment lists every
 * department of the customer with a budget flag. updateAfterBudgetCheckedUnchecked writes an
 * edited list of those flags back to the table.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.execute;
import static obvatia.dal.SqlRows.exists;
import static obvatia.dal.SqlRows.firstLong;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toInt;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toStr;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.NoBudgetDepartment;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for NOBUDGETDEPARTMENT: the departments of the customer the budget of a
 * customer budget definition does not apply to, one row per definition and department.
 */
@Repository
public class PDNoBudgetDepartment extends PDPOChild<NoBudgetDepartment> implements IPDNoBudgetDepartment
{
	public PDNoBudgetDepartment()
	{
		// Placeholder order must match the binds below: the insert takes definition, department,
		// user and time, and the update takes user and time first, then the two key columns.
		super("insert into NOBUDGETDEPARTMENT (CUSTOMERBUDGETDEFINITION_ID, DEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				"update NOBUDGETDEPARTMENT set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERBUDGETDEFINITION_ID = ? and DEPARTMENT_ID = ?",
				"delete from NOBUDGETDEPARTMENT where DEPARTMENT_ID = ?");
		// Keyed by the definition alone, so it clears every department row of one definition.
		REMOVE_ALL = "delete from NOBUDGETDEPARTMENT where CUSTOMERBUDGETDEFINITION_ID = ?";
		TABLENAME = "NOBUDGETDEPARTMENT";
		// Names only the department column, though a row is identified by the department together
		// with the definition.
		TABLENAME_ID = "DEPARTMENT_ID";
	}

	/** The row's key is the definition and the department: the element keeps the department's id. */
	@Override
	protected long create(PreparedStatement stmt, long parentID, NoBudgetDepartment nbd, long sysUserID) throws Exception
	{
		// The element's id is the department id (see element), so no new id is drawn for the row.
		obvatia.dal.DbUtils.bind(stmt, parentID, nbd.getID(), sysUserID, now());
		stmt.executeUpdate();
		// Returns the department id as the created id.
		return nbd.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, NoBudgetDepartment nbd, long sysUserID) throws Exception
	{
		obvatia.dal.DbUtils.bind(stmt, sysUserID, now(), parentID, nbd.getID());
		stmt.executeUpdate();
	}

	/** Deletes the department's row of the definition (the statement of the batch holds the department only). */
	@Override
	protected void remove(PreparedStatement stmt, long parentID, NoBudgetDepartment nbd) throws SQLException
	{
		try
		{
			// Using both keys limits the delete to this definition. The batch text, keyed by
			// department alone, would match that department's rows in every definition.
			execute("delete from NOBUDGETDEPARTMENT where CUSTOMERBUDGETDEFINITION_ID = ? and DEPARTMENT_ID = ?", parentID, nbd.getID());
		}
		catch (ServerArchipelException e)
		{
			// The override may only throw SQLException, so the server exception is wrapped with
			// its message and cause.
			throw new SQLException(e.getMessage(), e);
		}
	}

	/** The no budget departments of the definition. */
	@Override
	public ArrayList<NoBudgetDepartment> loadAll(long customerBudgetDefinitionID) throws ServerArchipelException
	{
		ArrayList<NoBudgetDepartment> list = new ArrayList<NoBudgetDepartment>();
		// Only departments that have a row and still exist in DEPARTMENT are returned, ordered by
		// department number.
		for (Object[] r : rows("select D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION from NOBUDGETDEPARTMENT NBD join DEPARTMENT D "
				+ "on D.DEPARTMENT_ID = NBD.DEPARTMENT_ID where NBD.CUSTOMERBUDGETDEFINITION_ID = ? order by D.DEPARTMENTNUMBER", customerBudgetDefinitionID))
			list.add(element(r, false));
		return list;
	}

	/**
	 * The element and its Department share the department id in r[0]. The flag is set to the same
	 * blank that updateAfterBudgetCheckedUnchecked leaves after a sync.
	 */
	private static NoBudgetDepartment element(Object[] r, boolean budget)
	{
		NoBudgetDepartment nbd = new NoBudgetDepartment(toLong(r[0]));
		Department department = new Department(toLong(r[0]));
		department.setNumber(toInt(r[1]));
		department.setDescription(toStr(r[2]));
		nbd.setDepartment(department);
		nbd.setBudget(budget);
		nbd.setDbFlag(' ');
		return nbd;
	}

	@Override
	public ArrayList getAllBudgetsOrNoBudgetsDepartment(SelectionCriteria sc) throws ServerArchipelException
	{
		SelectionCriteria.ConditionObject co = sc.getConditionForField("customer_id");
		long customerID = co == null ? 0 : ((Number) co.value).longValue();
		co = sc.getConditionForField("customerbudgetdefinition_id");
		long definitionID = co == null ? 0 : ((Number) co.value).longValue();
		// Without a customer condition, or with one of 0 or less, the customer is read from the
		// definition.
		if (customerID <= 0)
			customerID = firstLong("select CUSTOMER_ID from CUSTOMERBUDGETDEFINITION where CUSTOMERBUDGETDEFINITION_ID = ?", definitionID);
		ArrayList<NoBudgetDepartment> list = new ArrayList<NoBudgetDepartment>();
		// The count column is 0 when the definition has no row for the department, which gives
		// budget true. For example, with departments 10 and 20 and a row only for 20, department
		// 10 gets budget true and department 20 gets budget false.
		for (Object[] r : rows("select D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, (select count(*) from NOBUDGETDEPARTMENT NBD "
				+ "where NBD.CUSTOMERBUDGETDEFINITION_ID = ? and NBD.DEPARTMENT_ID = D.DEPARTMENT_ID) from DEPARTMENT D where D.CUSTOMER_ID = ? "
				+ "order by D.DEPARTMENTNUMBER", definitionID, customerID))
			list.add(element(r, toLong(r[3]) == 0));
		return list;
	}

	/**
	 * Inserts the rows of the departments unchecked (no budget) and deletes those of the departments
	 * checked again; the list then holds the no budget departments only, with nothing left to store.
	 */
	@Override
	public void updateAfterBudgetCheckedUnchecked(ArrayList allNoBudgetDepartments, long cbdID) throws ServerArchipelException
	{
		// A null list changes nothing.
		if (allNoBudgetDepartments == null)
			return;
		for (Iterator it = allNoBudgetDepartments.iterator(); it.hasNext();)
		{
			NoBudgetDepartment nbd = (NoBudgetDepartment) it.next();
			boolean stored = exists("select 1 from NOBUDGETDEPARTMENT where CUSTOMERBUDGETDEFINITION_ID = ? and DEPARTMENT_ID = ?", cbdID, nbd.getID());
			// An entry flagged 'D' counts as having a budget, so its row is deleted even if it is
			// unchecked.
			boolean noBudget = !nbd.isBudget() && nbd.getDbFlag() != 'D';
			// Inserts only when the row is missing and deletes only when it is present, so a
			// second call with the same list writes nothing.
			if (noBudget && !stored)
				execute("insert into NOBUDGETDEPARTMENT (CUSTOMERBUDGETDEFINITION_ID, DEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
						cbdID, nbd.getID(), getSysUserID(), now());
			else if (!noBudget && stored)
				execute("delete from NOBUDGETDEPARTMENT where CUSTOMERBUDGETDEFINITION_ID = ? and DEPARTMENT_ID = ?", cbdID, nbd.getID());
			nbd.setDbFlag(' ');
			// Removing through the iterator avoids a ConcurrentModificationException, and it
			// changes the caller's list in place.
			if (!noBudget)
				it.remove();
		}
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		try
		{
			return firstLong("select CUSTOMERBUDGETDEFINITION_ID from NOBUDGETDEPARTMENT where DEPARTMENT_ID = ?", po.getID());
		}
		catch (ServerArchipelException e)
		{
			// Any lookup failure is reported as parent id 0.
			return 0;
		}
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		// A null object gives an empty message.
		return po == null ? "" : "NOBUDGETDEPARTMENT " + po.getID();
	}
}
