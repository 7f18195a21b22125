/*
 * Gathers, for one customer and one product, a tax group and a list of turnover group definitions
 * for each of five kinds of charge, so one object carries what CustomerProductTaxDef and
 * CustomerProductTogDef hold row by row. The customer is kept only as its numeric ID, while the
 * product is a full object. Each tax field pairs with the list of the same kind, for example
 * rentTax with rentTurnoverGroups. All fields are plain state with no checks or derived values.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.product.Product;

import java.util.ArrayList;

/**
 * Tax groups and turnover groups of a customer for one product, per kind of charge (rent, wash,
 * wash cost of goods, replacement, sales).
 */
public class CustomerProductTaxTurnoverDef extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Product product;
	/**
	 * Only the ID, not a Customer object; 0 until set.
	 */
	private long customerID;
	/**
	 * Each tax group stays null until its setter is called; nothing here falls back from one kind
	 * of charge to another.
	 */
	private TaxGroup rentTax;
	private TaxGroup replacementTax;
	private TaxGroup salesTax;
	private TaxGroup washCOGTax;
	private TaxGroup washTax;
	/**
	 * The lists start null, not empty, so a reader must check for null before iterating; the
	 * setters keep the caller's list itself, so later changes to that list show here.
	 */
	private ArrayList<CustomerProductTogDef> rentTurnoverGroups;
	private ArrayList<CustomerProductTogDef> replacementTurnoverGroups;
	private ArrayList<CustomerProductTogDef> salesTurnoverGroups;
	private ArrayList<CustomerProductTogDef> washCOGTurnoverGroups;
	private ArrayList<CustomerProductTogDef> washTurnoverGroups;

	public CustomerProductTaxTurnoverDef() {
		super();
	}

	public CustomerProductTaxTurnoverDef(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public TaxGroup getRentTax() {
		return rentTax;
	}

	public void setRentTax(TaxGroup rentTax) {
		this.rentTax = rentTax;
	}

	public TaxGroup getReplacementTax() {
		return replacementTax;
	}

	public void setReplacementTax(TaxGroup replacementTax) {
		this.replacementTax = replacementTax;
	}

	public TaxGroup getSalesTax() {
		return salesTax;
	}

	public void setSalesTax(TaxGroup salesTax) {
		this.salesTax = salesTax;
	}

	public TaxGroup getWashCOGTax() {
		return washCOGTax;
	}

	public void setWashCOGTax(TaxGroup washCOGTax) {
		this.washCOGTax = washCOGTax;
	}

	public TaxGroup getWashTax() {
		return washTax;
	}

	public void setWashTax(TaxGroup washTax) {
		this.washTax = washTax;
	}

	/**
	 * Returns the stored list itself, so changes made through the returned list alter this object.
	 */
	public ArrayList<CustomerProductTogDef> getRentTurnoverGroups() {
		return rentTurnoverGroups;
	}

	public void setRentTurnoverGroups(ArrayList<CustomerProductTogDef> rentTurnoverGroups) {
		this.rentTurnoverGroups = rentTurnoverGroups;
	}

	public ArrayList<CustomerProductTogDef> getReplacementTurnoverGroups() {
		return replacementTurnoverGroups;
	}

	public void setReplacementTurnoverGroups(ArrayList<CustomerProductTogDef> replacementTurnoverGroups) {
		this.replacementTurnoverGroups = replacementTurnoverGroups;
	}

	public ArrayList<CustomerProductTogDef> getSalesTurnoverGroups() {
		return salesTurnoverGroups;
	}

	public void setSalesTurnoverGroups(ArrayList<CustomerProductTogDef> salesTurnoverGroups) {
		this.salesTurnoverGroups = salesTurnoverGroups;
	}

	public ArrayList<CustomerProductTogDef> getWashCOGTurnoverGroups() {
		return washCOGTurnoverGroups;
	}

	public void setWashCOGTurnoverGroups(ArrayList<CustomerProductTogDef> washCOGTurnoverGroups) {
		this.washCOGTurnoverGroups = washCOGTurnoverGroups;
	}

	public ArrayList<CustomerProductTogDef> getWashTurnoverGroups() {
		return washTurnoverGroups;
	}

	public void setWashTurnoverGroups(ArrayList<CustomerProductTogDef> washTurnoverGroups) {
		this.washTurnoverGroups = washTurnoverGroups;
	}
}
