package obvatia.bl.customer;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * General spec size charge price of the customer data, as loaded and stored by its persistence delegate.
 */
public class GeneralSpecSizeChargePrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by product and size definition only. Both are null until set.
	 */
	private Product product;
	private SizeDefinition sizeDefinition;

	public GeneralSpecSizeChargePrice() {
		super();
	}

	public GeneralSpecSizeChargePrice(long id) {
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
}
