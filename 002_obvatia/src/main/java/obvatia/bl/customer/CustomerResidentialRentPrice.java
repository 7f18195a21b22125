/*
 * Holds a customer's residential rent price for a product, size and finishing method, with an int
 * rent type, on top of the price and start date of GenericPrice. Unlike CustomerSalesPrice and
 * CustomerReplacementPrice it does not implement IPOChild, and it keeps a full Customer object
 * rather than a customer ID.
 */
package obvatia.bl.customer;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Residential rent price of a customer, valid from its start date.
 */
public class CustomerResidentialRentPrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	/**
	 * An int, unlike the byte rent type of CustomerRentDiscount; no values are defined here.
	 */
	private int typeOfRent;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * Null until set, like the product and size.
	 */
	private FinishingMethod finishingMethod;
	private Customer customer;

	public CustomerResidentialRentPrice() {
		super();
	}

	public CustomerResidentialRentPrice(long id) {
		super(id);
	}

	public int getTypeOfRent() {
		return typeOfRent;
	}

	public void setTypeOfRent(int typeOfRent) {
		this.typeOfRent = typeOfRent;
	}

	/**
	 * The rented product the price is for.
	 */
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

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	/**
	 * The customer the residential rent price belongs to.
	 */
	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
