/*
 * Holds the price of one special charge for one customer, adding to GenericSpecialChargePrice the
 * customer, the special charge and a percentage with minimum and maximum amounts. The class only
 * stores these values; nothing here applies the percentage or keeps a result between the bounds.
 */
package obvatia.bl.customer;

import obvatia.bl.billing.SpecialCharge;

/**
 * Price of a special charge for a customer (amount or percentage with minimum and maximum), valid
 * from its start date.
 */
public class CustomerSpecialChargePrice extends GenericSpecialChargePrice {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	/**
	 * Stored independently; both are 0.0 until set and the setters accept any pair of values.
	 */
	private double maximumAmount;
	private double minimumAmount;
	private double percentage;
	private SpecialCharge specialCharge;

	public CustomerSpecialChargePrice() {
		super();
	}

	public CustomerSpecialChargePrice(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public double getMaximumAmount() {
		return maximumAmount;
	}

	public void setMaximumAmount(double maximumAmount) {
		this.maximumAmount = maximumAmount;
	}

	public double getMinimumAmount() {
		return minimumAmount;
	}

	public void setMinimumAmount(double minimumAmount) {
		this.minimumAmount = minimumAmount;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public SpecialCharge getSpecialCharge() {
		return specialCharge;
	}

	public void setSpecialCharge(SpecialCharge specialCharge) {
		this.specialCharge = specialCharge;
	}
}
