/*
 * Reads and writes per-department budget amounts in the BUDGET table, keyed by year, month, week
 * and department. Monthly rows store WEEK 0 and weekly rows store MONTH 0, so one table holds both
 * kinds. Reading first finds the departments visible to a web user for a customer, falling back to
 * all of the customer's departments. It then fills one BudgetPerYearCustomer per department from a
 * single prepared query reused for each. Writing walks a list of BudgetPerYearCustomer objects and
 * inserts each selected slot, updating the row when the insert fails.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.BudgetPerYearCustomer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.Budget2;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public final class PDBudget extends PersistenceDelegate<Budget2> implements IPDBudget {

	private IPDDepartment pdDepartment;
	private IPDWEBUser pdWEBUser;

	/**
	 * Fills the inherited SQL fields with this table's statements; updateBudgets also prepares the
	 * insert and update strings directly.
	 */
	public PDBudget() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			int index;
			String sqlStatement = getSQLSelectAll();

			String sqlWhere = getSQLWhere(sc);
			// The base query ends in where 0=0, so criteria can be appended with a plain AND, and
			// the statement stays valid when there are none.
			if (sqlWhere != null)
				sqlStatement += (" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			// Rows are read but no objects are collected
			for (index = 1; rs.next(); index = 1) {
				rs.getLong(index++);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Budget2 po) throws Exception {
		int index = 1;
	}

	@Override
	public void loadDetails(Budget2 po) throws ServerArchipelException {
	}

	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {
		long id = 0;
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, Budget2 po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, Budget2 po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		return "select YEAR, MONTH, DEPARTMENT_LINK_ID, AMOUNT, SYSTEMUSER_ID, TIMESTAMP from BUDGET where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return "select YEAR, MONTH, DEPARTMENT_LINK_ID, AMOUNT, SYSTEMUSER_ID, TIMESTAMP from BUDGET where null";
	}

	/**
	 * Column order is YEAR, MONTH, WEEK, DEPARTMENT_LINK_ID, AMOUNT, SYSTEMUSER_ID, TIMESTAMP;
	 * updateBudgets binds positions 1 to 7 in exactly this order.
	 */
	private static String getSQLInsert() {
		return "insert into BUDGET (YEAR, MONTH, WEEK, DEPARTMENT_LINK_ID, AMOUNT, SYSTEMUSER_ID, TIMESTAMP "
				+ ") values ( " + getParams(7) + " )";
	}

	/**
	 * The three SET values come first and the four key columns after, so AMOUNT, user and
	 * timestamp bind at 1 to 3 and the key binds at 4 to 7.
	 */
	private static String getSQLUpdate() {
		return "update BUDGET set AMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where YEAR = ? and  MONTH = ? and WEEK = ? and DEPARTMENT_LINK_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from BUDGET where YEAR = ? and  MONTH = ? and WEEK = ? and DEPARTMENT_LINK_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from BUDGET where null for update ";
	}

	@Override
	public ArrayList<BudgetPerYearCustomer> getAllMonthlyBudgetsPerYearCustomer(int year, long customerID,
			long webUserID) throws ServerArchipelException {
		// A toWeek of 0 with weekly false selects plain monthly mode, in which month 13 rows are
		// skipped.
		return getAllBudgetsPerYearCustomers(year, customerID, false, 0, 0, webUserID);
	}

	@Override
	public ArrayList<BudgetPerYearCustomer> getAllBudgetsPerPeriodCustomer(int year, long customerID, long webUserID)
			throws ServerArchipelException {
		// A range of 0 to 12 with weekly false selects period mode: WEEK = 0 rows are read like
		// monthly ones, but a month 13 row is kept and lands at index 12.
		return getAllBudgetsPerYearCustomers(year, customerID, false, 0, 12, webUserID);
	}

	@Override
	public ArrayList<BudgetPerYearCustomer> getAllWeeklyBudgetsPerYearCustomer(int year, long customerID, int fromWeek,
			int toWeek, long webUserID) throws ServerArchipelException {
		return getAllBudgetsPerYearCustomers(year, customerID, true, fromWeek, toWeek, webUserID);
	}

	/**
	 * If weekly true, month will always be 0 and week will be between fromWeek and
	 * toWeek. If weekly false, week will always be 0 and the monthly budgets are
	 * read.
	 */
	private ArrayList<BudgetPerYearCustomer> getAllBudgetsPerYearCustomers(int year, long customerID, boolean weekly,
			int fromWeek, int toWeek, long webUserID) throws ServerArchipelException {

		// Departments assigned to the web user for this customer come first, and all of the
		// customer's departments are used only when there are none; with neither, the method
		// returns null rather than an empty list.
		ArrayList<Department> departments = pdWEBUser.getAllDepartmentsForWEBUserAndCustomer(webUserID, customerID);
		if (departments == null || departments.size() == 0) {
			departments = pdDepartment.getInfoCollection(customerID, true);
		}
		if (departments == null || departments.size() == 0)
			return null;

		ArrayList<BudgetPerYearCustomer> result = new ArrayList<BudgetPerYearCustomer>(departments.size());

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select MONTH, WEEK, AMOUNT from BUDGET where YEAR = ? and DEPARTMENT_LINK_ID = ? ";

			// Weekly mode reads only MONTH 0 rows within the inclusive week range, while monthly
			// and period modes read only WEEK 0 rows, so the two kinds never mix.
			if (weekly)
				sqlStatement += (" and MONTH = 0 and WEEK >= ? and WEEK <= ?");
			else
				sqlStatement += (" and WEEK = 0 ");

			stmt = con.prepareStatement(sqlStatement);

			// One statement serves every department: its parameters are cleared and rebound on
			// each pass, and each department's result set is closed before the next query.
			Iterator it = departments.iterator();
			while (it.hasNext()) {
				Department dep = (Department) it.next();

				BudgetPerYearCustomer budgetYC;
				// Period mode (toWeek not 0) reuses the range constructor with fromWeek and
				// toWeek, for example 0 and 12, while plain monthly mode uses the department-only
				// constructor.
				if (weekly)
					budgetYC = new BudgetPerYearCustomer(dep.getID(), fromWeek, toWeek);
				else if (toWeek != 0)
					budgetYC = new BudgetPerYearCustomer(dep.getID(), fromWeek, toWeek);
				else
					budgetYC = new BudgetPerYearCustomer(dep.getID());
				budgetYC.setYear(year);
				budgetYC.setDepartment(dep);

				stmt.clearParameters();
				stmt.setInt(1, year);
				stmt.setLong(2, dep.getID());
				if (weekly) {
					stmt.setInt(3, fromWeek);
					stmt.setInt(4, toWeek);
				}

				// The object is added before its rows are read, so a department with no budget
				// rows still appears in the result.
				result.add(budgetYC);
				rs = stmt.executeQuery();
				while (rs.next()) {
					// Weekly rows are indexed by WEEK and the others by MONTH; both are one-based,
					// so week 5 goes to slot 4 and month 3 to slot 2.
					int i = weekly ? rs.getInt(2) : rs.getInt(1);
					// Month 13 is skipped for plain monthly budgets
					if (weekly || toWeek == 0 && i != 13 || !weekly && toWeek != 0)
						budgetYC.setBudget(i - 1, rs.getInt(3));
				}
				rs.close();
			}
		} catch (Exception e) {
			// Any failure goes to the handler and the whole result is dropped, so callers get null
			// both for errors and for having no departments.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	@Override
	public void updateBudgets(ArrayList lines, long webUserId) throws ServerArchipelException {
		// A null or empty list returns before any connection is taken.
		if (lines == null || lines.size() == 0)
			return;

		Connection con = Transaction.getConnection();

		// One timestamp is shared by every row written in this call.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		PreparedStatement stmtCreate = null;
		PreparedStatement stmtUpdate = null;
		PreparedStatement stmtDelete = null;

		try {
			Locale locale = null;

			// The user's language decides the locale used to count the weeks in a year; without a
			// language or a locale, the JVM default is used.
			WEBUser webUser = new WEBUser(webUserId);
			genericLoadInfo(webUser);
			pdWEBUser.loadLanguagePerWebUser(webUser);
			if (webUser.getLanguage() != null)
				locale = webUser.getLanguage().getLocale();
			if (locale == null)
				locale = Locale.getDefault();

			stmtCreate = con.prepareStatement(getSQLInsert());
			stmtUpdate = con.prepareStatement(getSQLUpdate());
			stmtDelete = con.prepareStatement(getSQLDelete());

			Iterator it = lines.iterator();
			while (it.hasNext()) {
				BudgetPerYearCustomer budgetYC = (BudgetPerYearCustomer) it.next();

				int length;
				// The slot count is the number of weeks in the year for weekly objects, 13 when
				// the web array holds a thirteenth month, and 12 otherwise.
				if (budgetYC.isWeekly())
					length = ABSUtil.getWeeksInYear(budgetYC.getYear(), locale);
				else if (budgetYC.getBudgetWeb().length == 13)
					length = 13;
				else
					length = 12;

				for (int i = 0; i < length; i++) {
					// A slot is written when it is the thirteenth monthly slot, which ignores
					// flags, or when its update flag is set; the length check keeps isUpdateFlag
					// from being asked about an index beyond the flags array.
					if (!budgetYC.isWeekly() && i == 12
							|| budgetYC.getUpdateFlags().length > i && budgetYC.isUpdateFlag(i)) {
						// Insert first; if the row already exists, update it instead
						try {
							stmtCreate.setInt(1, budgetYC.getYear());
							// Slot i becomes MONTH i+1 and WEEK 0 for monthly objects, or MONTH 0
							// and WEEK i+1 for weekly ones; for example, weekly slot 4 writes week
							// 5.
							stmtCreate.setInt(2, budgetYC.isWeekly() ? 0 : i + 1);
							stmtCreate.setInt(3, budgetYC.isWeekly() ? i + 1 : 0);
							stmtCreate.setLong(4, budgetYC.getDepartment().getID());
							// For the thirteenth monthly slot, the amount comes from the web array
							// rather than from getBudget.
							stmtCreate.setInt(5, !budgetYC.isWeekly() && i == 12 ? budgetYC.getBudgetWeb()[i].intValue()
									: budgetYC.getBudget(i));
							stmtCreate.setLong(6, getSysUserID());
							stmtCreate.setTimestamp(7, timestamp);
							stmtCreate.execute();
						} catch (Exception ex) {
							// Any exception from the insert reaches this branch, not only a
							// duplicate key, and an exception from this update propagates to the
							// outer handler and ends the whole loop.
							stmtUpdate.setInt(1, budgetYC.getBudget(i));
							stmtUpdate.setLong(2, getSysUserID());
							stmtUpdate.setTimestamp(3, timestamp);
							stmtUpdate.setInt(4, budgetYC.getYear());
							stmtUpdate.setInt(5, budgetYC.isWeekly() ? 0 : i + 1);
							stmtUpdate.setInt(6, budgetYC.isWeekly() ? i + 1 : 0);
							stmtUpdate.setLong(7, budgetYC.getDepartment().getID());
							stmtUpdate.execute();
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Each statement is closed on its own, while the connection from Transaction is left
			// open.
			try {
				if (stmtCreate != null)
					stmtCreate.close();
				if (stmtUpdate != null)
					stmtUpdate.close();
				if (stmtDelete != null)
					stmtDelete.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
}
