package obvatia.bl.customer;

import obvatia.bl.scan.RepairType;

/**
 * Repair price of a customer for a repair type, valid from its start date.
 */
public class CustomerRepairPrice extends GenericRepairPrice implements IRepairType {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the whole Customer object, while the sales and replacement prices hold only
	 * customerID.
	 */
	private Customer customer;
	private RepairType repairType;

	public CustomerRepairPrice() {
		super();
	}

	public CustomerRepairPrice(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}
}
