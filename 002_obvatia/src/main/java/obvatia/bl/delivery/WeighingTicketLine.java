/*
 * Persistent ticket line that holds references to its ticket, container, department, distribution
 * point and weighing category, plus two weights and a budget flag. The accessors store and return
 * values as given; the only computed value is the net weight, worked out on each call from the two
 * stored weights.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.WeighingCategory;

/**
 * Line of a weighing ticket: one weighed container of a distribution point with its gross and
 * tare weight and the weighing category it is charged in.
 */
public class WeighingTicketLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Back reference to the owning ticket; nothing here adds the line to that ticket's list, so
	 * the caller must set both sides.
	 */
	private WeighingTicket weighingTicket;
	private Container container;
	private Department department;
	private DistributionPoint distributionPoint;
	private WeighingCategory weighingCategory;
	private double grossWeight;
	private double tareWeight;
	/**
	 * False until set.
	 */
	private boolean noDepartmentBudget;

	public WeighingTicketLine() {
		super();
	}

	public WeighingTicketLine(long id) {
		super(id);
	}

	public WeighingTicket getWeighingTicket() {
		return weighingTicket;
	}

	public void setWeighingTicket(WeighingTicket weighingTicket) {
		this.weighingTicket = weighingTicket;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public boolean isNoDepartmentBudget() {
		return noDepartmentBudget;
	}

	public void setNoDepartmentBudget(boolean noDepartmentBudget) {
		this.noDepartmentBudget = noDepartmentBudget;
	}

	/**
	 * Net weight: gross weight minus tare weight.
	 */
	public double getNetWeight() {
		// Computed on each call, never stored: gross 12.5 and tare 2.0 give 10.5. A tare above the
		// gross gives a negative result, as nothing checks it.
		return grossWeight - tareWeight;
	}
}
