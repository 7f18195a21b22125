package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * Number of pre-wash days of a business unit.
 */
public class BUPreWashDaysDefinition extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private int preWashDays;

	public BUPreWashDaysDefinition() {
		super();
	}

	public BUPreWashDaysDefinition(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public int getPreWashDays() {
		return preWashDays;
	}

	public void setPreWashDays(int preWashDays) {
		this.preWashDays = preWashDays;
	}
}
