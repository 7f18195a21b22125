/*
 * Stores one weighing result, a double weight, for a customer and a weighing category on a date.
 * ReferenceWeighingDetails objects point back to it and hold per-product piece weights. The code
 * fixes no unit for the weight.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.WeighingCategory;

import java.sql.Date;

/**
 * Reference weighing of a customer's weighing category on a date, from which piece weights are
 * derived.
 */
public class ReferenceWeighing extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private WeighingCategory weighingCategory;
	/**
	 * The setter keeps whatever java.sql.Date object it is given; no time part is stripped here.
	 */
	private Date weighingDate;
	private double weight;

	public ReferenceWeighing() {
		super();
	}

	public ReferenceWeighing(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public Date getWeighingDate() {
		return weighingDate;
	}

	public void setWeighingDate(Date weighingDate) {
		this.weighingDate = weighingDate;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}
}
