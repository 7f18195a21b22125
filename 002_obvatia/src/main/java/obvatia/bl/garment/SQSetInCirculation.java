/*
 * Holds one row of set-in-circulation figures under a StatusQuoHeader. The row names a product,
 * finishing method and size for a wearer employment at a distribution point. It also holds changes
 * per week, a number of employments charged and a no-department-budget flag. Each value has a
 * plain getter and setter with no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * SQ set in circulation of the garment module, with the values its persistence delegate loads and stores.
 */
public class SQSetInCirculation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The only boxed count in this class, so it can be null to mean unset, while the int fields
	 * default to 0. Unboxing a null into an int throws NullPointerException.
	 */
	private Integer changesPerWeek;
	private Product product;
	private FinishingMethod finishingMethod;
	private SizeDefinition sizeDefinition;
	private StatusQuoHeader statusQuoHeader;
	/**
	 * Defaults to 0 when never set.
	 */
	private int numberEmploymentsCharge;
	/**
	 * Defaults to false when never set.
	 */
	private boolean noDepartmentBudget;
	private DistributionPoint distributionPoint;
	private WearerEmployment wearerEmployment;

	public SQSetInCirculation() {
		super();
	}

	public SQSetInCirculation(long id) {
		super(id);
	}

	/**
	 * May return null; callers that need an int must check first.
	 */
	public Integer getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(Integer changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public StatusQuoHeader getStatusQuoHeader() {
		return statusQuoHeader;
	}

	public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
		this.statusQuoHeader = statusQuoHeader;
	}

	public int getNumberEmploymentsCharge() {
		return numberEmploymentsCharge;
	}

	public void setNumberEmploymentsCharge(int numberEmploymentsCharge) {
		this.numberEmploymentsCharge = numberEmploymentsCharge;
	}

	public boolean isNoDepartmentBudget() {
		return noDepartmentBudget;
	}

	public void setNoDepartmentBudget(boolean noDepartmentBudget) {
		this.noDepartmentBudget = noDepartmentBudget;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

}
