/*
 * Holds a price together with the numeric id of the product-list-per-customer line it belongs to.
 * The no-argument constructor defers to the superclass, while the other passes an explicit id to
 * it.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Reissue price of a product list line of a customer.
 */
public class CustomerReissuePrice extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private double price;

	/**
	 * Links to the line only by its numeric id, not by an object reference, and nothing here
	 * checks that the id exists.
	 */
	private long productListPerCustomerID;

	public CustomerReissuePrice() {
		super();
	}

	public CustomerReissuePrice(long id) {
		super(id);
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public long getProductListPerCustomerID() {
		return productListPerCustomerID;
	}

	public void setProductListPerCustomerID(long productListPerCustomerID) {
		this.productListPerCustomerID = productListPerCustomerID;
	}
}
