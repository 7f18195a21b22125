/*
 * Ties a customer and a product to one turnover group with a percentage, and an int type whose
 * values are not defined here. The lists of CustomerProductTaxTurnoverDef hold objects of this
 * class, one list per kind of charge.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.product.Product;

/**
 * Turnover group of a customer for a product and price type, with the percentage booked on it.
 */
public class CustomerProductTogDef extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	/**
	 * Stored as given with no range check; 0.0 until set.
	 */
	private double percentage;
	private Product product;
	private TurnoverGroup turnoverGroup;
	/**
	 * The same kind of int type field as in CustomerProductTaxDef.
	 */
	private int type;

	public CustomerProductTogDef() {
		super();
	}

	public CustomerProductTogDef(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
