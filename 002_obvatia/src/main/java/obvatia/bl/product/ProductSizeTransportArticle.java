/*
 * Ties one product and one size definition to a transport article, together with a maximum cart
 * quantity. The class only stores these values through getters and setters. The references stay
 * null and maxCartQty stays 0 until they are set.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.TransportArticle;

/**
 * Product Size Transport Article business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class ProductSizeTransportArticle extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * An int, so it cannot hold values above 2147483647, whereas ProductSize keeps its own
	 * maxCartQty as a long.
	 */
	private int maxCartQty;
	private Product product;
	private SizeDefinition sizeDefinition;
	private TransportArticle transportArticle;

	public ProductSizeTransportArticle() {
		super();
	}

	public ProductSizeTransportArticle(long id) {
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

	public TransportArticle getTransportArticle() {
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle) {
		this.transportArticle = transportArticle;
	}

	public int getMaxCartQty() {
		return maxCartQty;
	}

	public void setMaxCartQty(int maxCartQty) {
		this.maxCartQty = maxCartQty;
	}
}
