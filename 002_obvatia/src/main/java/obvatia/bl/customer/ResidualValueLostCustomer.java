/*
 * Holds one residual value record of a customer for a unique item: the customer, the item, a
 * residual value percentage and a price, each with a getter and setter and no checks or derived
 * values.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItem;

/**
 * Residual value lost customer of the customer data, as loaded and stored by its persistence delegate.
 */
public class ResidualValueLostCustomer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	/**
	 * A primitive double, so it reads 0.0 when unset and cannot be null, unlike the Double
	 * percentage in ResidualValueHistory.
	 */
	private double residualValuePercentage;
	private double price;
	private UniqueItem uniqueItem;

	public ResidualValueLostCustomer() {
		super();
	}

	public ResidualValueLostCustomer(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public double getResidualValuePercentage() {
		return residualValuePercentage;
	}

	public void setResidualValuePercentage(double residualValuePercentage) {
		this.residualValuePercentage = residualValuePercentage;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}
}
