/*
 * Holds one quantity tied to a day and a customer product list line, as plain fields with getters
 * and setters and no checks between them; the id constructor passes the key to the persistent base
 * class.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Auto soil quantity of the customer data, as loaded and stored by its persistence delegate.
 */
public class AutoSoilQuantity extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Day day;
	private ProductListPerCustomer productListPerCustomer;
	/**
	 * A primitive int, so an object whose quantity was never set reads 0, not null.
	 */
	private int quantity;

	public AutoSoilQuantity() {
		super();
	}

	public AutoSoilQuantity(long id) {
		super(id);
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
