package obvatia.bl.customer;

import obvatia.bl.IPOChild;

/**
 * Rent price of a product list line of a customer, valid from its start date.
 */
public class CustomerRentPrice extends GenericRentPrice implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * The price and the start date live in GenericRentPrice; this class adds only the owning
	 * product list line.
	 */
	private ProductListPerCustomer productListPerCustomer;

	public CustomerRentPrice() {
		super();
	}

	public CustomerRentPrice(long id) {
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}
}
