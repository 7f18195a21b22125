/*
 * Keys a sales price by product, size definition and size billing group. Amount, validity,
 * priority and approval data come from GenericPrice, and nothing beyond storage happens here.
 */
package obvatia.bl.customer;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;

/**
 * General sales price of the customer data, as loaded and stored by its persistence delegate.
 */
public class GeneralSalesPrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * Independent of sizeDefinition and null until set; callers decide which of the two identifies
	 * the size.
	 */
	private SizeBillingGroup sizeBillingGroup;

	public GeneralSalesPrice() {
		super();
	}

	public GeneralSalesPrice(long id) {
		super(id);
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

	public SizeBillingGroup getSizeBillingGroup() {
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup) {
		this.sizeBillingGroup = sizeBillingGroup;
	}
}
