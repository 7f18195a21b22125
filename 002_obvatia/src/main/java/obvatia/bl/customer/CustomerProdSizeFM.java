/*
 * Bean pairing a customer with a product, size definition, finishing method and quantity. The full
 * constructor fills all five at once, while the other constructors leave them empty.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Quantity of a product in a size and finishing method for a customer.
 */
public class CustomerProdSizeFM extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private FinishingMethod finishingMethod;
	private Product product;
	/**
	 * Plain int count; the setter replaces the value rather than adding to it.
	 */
	private int qty;
	private SizeDefinition sizeDefinition;

	public CustomerProdSizeFM() {
		super();
	}

	public CustomerProdSizeFM(long id) {
		super(id);
	}

	/**
	 * Quantity of a product in a size and finishing method for a customer.
	 */
	public CustomerProdSizeFM(Customer customer, Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod, int qty) {
		// Uses the no-argument parent constructor, so the object gets whatever default ID that
		// constructor gives rather than one passed in.
		super();
		// Arguments are stored as given: null references and zero or negative quantities are not
		// rejected.
		this.customer = customer;
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.finishingMethod = finishingMethod;
		this.qty = qty;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}
}
