package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Target usage per budget unit of the customer data, as loaded and stored by its persistence delegate.
 */
public class TargetUsagePerBudgetUnit extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Department department;
	private Double targetUsage;

	public TargetUsagePerBudgetUnit() {
		super();
	}

	public TargetUsagePerBudgetUnit(long id) {
		super(id);
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public Double getTargetUsage() {
		return targetUsage;
	}

	public void setTargetUsage(Double targetUsage) {
		this.targetUsage = targetUsage;
	}
}
