/*
 * Holds a target usage figure for a customer, scoped by department, budget unit, product, size
 * definition and finishing method, and bounded by a start and an end date. Every member is a plain
 * field with a pass-through getter and setter, so no scope or date rule is enforced here.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.BudgetUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * Target usage per budget unit of the customer data, as loaded and stored by its persistence delegate.
 */
public class TargetUsagePerBudgetUnit extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Department department;
	/**
	 * A boxed Double, so null can mean no target set, apart from 0.0. Unboxing a null return into
	 * a double throws NullPointerException.
	 */
	private Double targetUsage;
	private Customer customer;
	private BudgetUnit budgetUnit;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Both period dates may be null, and the setters store them without comparing start with end.
	 */
	private Date startDate;
	private Date endDate;

	public TargetUsagePerBudgetUnit() {
		super();
	}

	/**
	 * Hands the ID to PersistentObject, while the no-argument constructor passes none.
	 */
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

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public BudgetUnit getBudgetUnit() {
		return budgetUnit;
	}

	public void setBudgetUnit(BudgetUnit budgetUnit) {
		this.budgetUnit = budgetUnit;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
