/*
 * Holds a customer's replacement price for a product, narrowed by a size definition and a size
 * billing group, on top of the price and start date of GenericPrice. It has the same fields as
 * CustomerSalesPrice but is a separate class, so code that tells prices apart by class, as
 * CustomerSalesPriceTableRowHelper does, does not read its product or size.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;

/**
 * Replacement price of a customer for a product and size, valid from its start date.
 */
public class CustomerReplacementPrice extends GenericPrice implements IPOChild {

	private static final long serialVersionUID = 1L;

	private long customerID;
	private Product product;
	private SizeBillingGroup sizeBillingGroup;
	private SizeDefinition sizeDefinition;

	public CustomerReplacementPrice() {
		super();
	}

	public CustomerReplacementPrice(long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeBillingGroup getSizeBillingGroup() {
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup) {
		this.sizeBillingGroup = sizeBillingGroup;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}
}
