package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Customer;

/**
 * Quality grade of the garment module, with the values its persistence delegate loads and stores.
 */
public class QualityGrade extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private boolean newGarment;
	private int stockValuationMethod;
	private boolean defectItem;
	private String code;
	private int priority;
	/**
	 * A double stored as given, with no range check here.
	 */
	private double internalValuePercentage;

	public QualityGrade() {
		super();
	}

	public QualityGrade(long id) {
		super(id);
	}

	/**
	 * Sets newGarment at creation. The other fields keep their defaults.
	 */
	public QualityGrade(long id, boolean newGarment) {
		super(id);
		this.newGarment = newGarment;
	}

	public boolean isNewGarment() {
		return newGarment;
	}

	public void setNewGarment(boolean newGarment) {
		this.newGarment = newGarment;
	}

	public int getStockValuationMethod() {
		return stockValuationMethod;
	}

	public void setStockValuationMethod(int stockValuationMethod) {
		this.stockValuationMethod = stockValuationMethod;
	}

	public boolean isDefectItem() {
		return defectItem;
	}

	public void setDefectItem(boolean defectItem) {
		this.defectItem = defectItem;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public double getInternalValuePercentage() {
		return internalValuePercentage;
	}

	public void setInternalValuePercentage(double internalValuePercentage) {
		this.internalValuePercentage = internalValuePercentage;
	}

	/**
	 * Grade to order for a new work order line of the given wearer employment: the first issue
	 * grade of the customer for a first issue reason, otherwise the special minimum grade of the
	 * wearer function, otherwise the default grade of the customer. Null when none of them is set.
	 */
	public static QualityGrade determineDefaultGrade(long productID, long sizeID, Customer customer,
			WearerEmployment wearerEmployment, ReasonCode reasonCode) {
		// The customer's first issue grade wins only for a first issue reason, and only when its
		// id is positive. A grade with id 0 or below counts as unset and falls through.
		if (customer != null && reasonCode != null && reasonCode.isFirstIssue()
				&& customer.getFirstIssueGrade() != null && customer.getFirstIssueGrade().getID() > 0) {
			return customer.getFirstIssueGrade();
		}
		// A null wearer employment or wearer function skips straight to the customer default.
		if (wearerEmployment != null && wearerEmployment.getWearerFunction() != null) {
			QualityGrade special = wearerEmployment.getWearerFunction().getSpecialMinimumGrade();
			// The same positive-id rule applies, so a placeholder grade with id 0 never overrides
			// the customer default.
			if (special != null && special.getID() > 0) {
				return special;
			}
		}
		if (customer != null && customer.getQualityGrade() != null && customer.getQualityGrade().getID() > 0) {
			return customer.getQualityGrade();
		}
		return null;
	}

}
