/*
 * Budget2 persistence contract that adds reads of budget rows per year and customer, each also
 * keyed by a web user ID, plus a bulk update of budget lines.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.BudgetPerYearCustomer;
import obvatia.bl.garment.Budget2;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of budget rows, implemented by PDBudget.
 */
public interface IPDBudget extends IPersistenceDelegate<Budget2> {

	public ArrayList<BudgetPerYearCustomer> getAllMonthlyBudgetsPerYearCustomer(int year, long customerID, long webUserID) throws ServerArchipelException;

	/**
	 * Same keys as the monthly read, with rows per period instead.
	 */
	public ArrayList<BudgetPerYearCustomer> getAllBudgetsPerPeriodCustomer(int year, long customerID, long webUserID) throws ServerArchipelException;

	/**
	 * Narrows the year to the week range fromWeek to toWeek.
	 */
	public ArrayList<BudgetPerYearCustomer> getAllWeeklyBudgetsPerYearCustomer(int year, long customerID, int fromWeek, int toWeek, long webUserID) throws ServerArchipelException;

	/**
	 * The list is a raw ArrayList, so its element type is not checked at compile time.
	 */
	public void updateBudgets(ArrayList lines, long webUserId) throws ServerArchipelException;
}
