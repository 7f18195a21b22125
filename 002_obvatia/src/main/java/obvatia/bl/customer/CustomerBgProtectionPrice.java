/*
 * Holds a customer's budget protection price as a plain data holder. It keeps the price state
 * inherited from GenericPrice and adds the customer, product, size definition and price component
 * it applies to. Each accessor reads or writes its field directly with no checks, so null
 * references and any int component value are stored as given.
 */
package obvatia.bl.customer;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Budget protection price of a customer for a product and size and one price component, valid from
 * its start date.
 */
public class CustomerBgProtectionPrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private int priceComponent;
	private Product product;
	private SizeDefinition sizeDefinition;

	public CustomerBgProtectionPrice() {
		super();
	}

	public CustomerBgProtectionPrice(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getPriceComponent() {
		return priceComponent;
	}

	public void setPriceComponent(int priceComponent) {
		this.priceComponent = priceComponent;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}
}
