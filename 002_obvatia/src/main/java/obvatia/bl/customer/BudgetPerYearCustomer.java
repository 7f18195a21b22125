package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Budgets of one department for one year, per month (12 slots plus a 13th for the whole year) or
 * per week (one slot per week of the year). Slot i holds month or week i + 1. The web screens send
 * their values in budgetWeb and mark the changed slots in the update flags.
 */
public class BudgetPerYearCustomer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Number of monthly slots: 12 months and the yearly budget.
	 */
	public static final int MONTH_SLOTS = 13;

	/**
	 * Number of weekly slots: a year has at most 53 weeks.
	 */
	public static final int WEEK_SLOTS = 53;

	private Department department;
	private int year;
	private boolean weekly;
	private int fromWeek;
	private int toWeek;
	private int[] budgets;
	private Integer[] budgetWeb;
	private boolean[] updateFlags;

	public BudgetPerYearCustomer() {
		super();
		// The default of 13 slots holds the monthly budgets.
		budgets = new int[MONTH_SLOTS];
		// The web values and flags start empty, never null, so the loops and index checks below
		// need no null test.
		budgetWeb = new Integer[0];
		updateFlags = new boolean[0];
	}

	/**
	 * Monthly budgets of the department.
	 */
	public BudgetPerYearCustomer(long departmentID) {
		this();
		department = new Department(departmentID);
	}

	/**
	 * Budgets of the department for the weeks (or, with toWeek 12, the periods) fromWeek to toWeek.
	 * The slots cover the whole year, so slot i stays week i + 1.
	 */
	public BudgetPerYearCustomer(long departmentID, int fromWeek, int toWeek) {
		this(departmentID);
		this.fromWeek = fromWeek;
		this.toWeek = toWeek;
		// Only a toWeek above 12 counts as weekly. With 12 or less the slots keep their monthly
		// meaning.
		this.weekly = toWeek > 12;
		// There are always at least 53 slots, even for toWeek 12. A larger toWeek widens the
		// array, e.g. toWeek 60 gives 60 slots.
		budgets = new int[Math.max(WEEK_SLOTS, toWeek)];
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public boolean isWeekly() {
		return weekly;
	}

	public void setWeekly(boolean weekly) {
		this.weekly = weekly;
	}

	public int getFromWeek() {
		return fromWeek;
	}

	public int getToWeek() {
		return toWeek;
	}

	/**
	 * Budget of slot i (month or week i + 1); 0 for a slot outside the year.
	 */
	public int getBudget(int i) {
		// A read outside the array gives 0 instead of throwing.
		if (i < 0 || i >= budgets.length) {
			return 0;
		}
		return budgets[i];
	}

	/**
	 * Sets the budget of slot i (month or week i + 1); slots outside the year are ignored.
	 */
	public void setBudget(int i, int budget) {
		if (i >= 0 && i < budgets.length) {
			budgets[i] = budget;
		}
	}

	/**
	 * Values entered on the web, by slot; null entries were not entered.
	 */
	public Integer[] getBudgetWeb() {
		return budgetWeb;
	}

	/**
	 * Takes the web values; every entered value is also set as budget of its slot.
	 */
	public void setBudgetWeb(Integer[] budgetWeb) {
		this.budgetWeb = budgetWeb != null ? budgetWeb : new Integer[0];
		// A web value beyond the last slot stays in budgetWeb but is not stored as a budget,
		// because setBudget ignores it.
		for (int i = 0; i < this.budgetWeb.length; i++) {
			if (this.budgetWeb[i] != null) {
				setBudget(i, this.budgetWeb[i].intValue());
			}
		}
	}

	public boolean[] getUpdateFlags() {
		return updateFlags;
	}

	public void setUpdateFlags(boolean[] updateFlags) {
		this.updateFlags = updateFlags != null ? updateFlags : new boolean[0];
	}

	/**
	 * True when slot i was changed and must be stored.
	 */
	public boolean isUpdateFlag(int i) {
		// A slot beyond the flags array counts as unchanged.
		return i >= 0 && i < updateFlags.length && updateFlags[i];
	}
}
