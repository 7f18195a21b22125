/*
 * Adds a product, a size definition and an integer price component to the inherited price,
 * validity and approval fields. Each row is therefore keyed by product and size. All three values
 * are plain stored references or numbers with no lookups.
 */
package obvatia.bl.customer;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * General bg protection price of the customer data, as loaded and stored by its persistence delegate.
 */
public class GeneralBgProtectionPrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	/**
	 * Held as a raw int and never interpreted here. It is 0 until set, so callers must set it
	 * before they rely on it.
	 */
	private int priceComponent;
	private Product product;
	private SizeDefinition sizeDefinition;

	public GeneralBgProtectionPrice() {
		super();
	}

	public GeneralBgProtectionPrice(long id) {
		super(id);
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
