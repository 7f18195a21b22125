package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A department of the customer in the department list of a customer budget definition: its id is
 * the department's id, and the budget flag says whether the budget applies to the department
 * (unchecked: a no budget department of the definition).
 */
public class NoBudgetDepartment extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag = ' ';
	private Department department;
	/**
	 * Defaults to true, so a new entry counts as a budget department until it is cleared.
	 */
	private boolean budget = true;

	/**
	 * Both constructors start with flag ' ', which reads as unchanged.
	 */
	public NoBudgetDepartment() {
		super();
	}

	/**
	 * The id passed is the department's id, so it must stay in step with the department field.
	 */
	public NoBudgetDepartment(long departmentID) {
		super(departmentID);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	/** Whether the budget of the definition applies to the department (false: no budget department). */
	public boolean isBudget() {
		return budget;
	}

	public void setBudget(boolean budget) {
		this.budget = budget;
	}
}
