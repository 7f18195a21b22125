/*
 * Extends the generic price with the product, the size definition and the emblem template line it
 * applies to, so one row prices an emblem for one product and size. The class keeps the references
 * and does not resolve or check them.
 */
package obvatia.bl.customer;

import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * General emblem price of the customer data, as loaded and stored by its persistence delegate.
 */
public class GeneralEmblemPrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * Null until set; the inherited price fields are stored whether or not this link is present.
	 */
	private EmblemTemplateLine emblemTemplateLine;

	public GeneralEmblemPrice() {
		super();
	}

	public GeneralEmblemPrice(long id) {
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

	public EmblemTemplateLine getEmblemTemplateLine() {
		return emblemTemplateLine;
	}

	public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine) {
		this.emblemTemplateLine = emblemTemplateLine;
	}
}
