/*
 * Ties a customer and a product to a tax group, told apart by an int type whose values are not
 * defined here. It is a plain persistent holder: the setters store the given references as they
 * are, and each reference stays null and the type 0 until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.product.Product;

/**
 * Tax group of a customer for a product and price type.
 */
public class CustomerProductTaxDef extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private Product product;
	private TaxGroup taxGroup;
	private int type;

	public CustomerProductTaxDef() {
		super();
	}

	public CustomerProductTaxDef(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public TaxGroup getTaxGroup() {
		return taxGroup;
	}

	public void setTaxGroup(TaxGroup taxGroup) {
		this.taxGroup = taxGroup;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
