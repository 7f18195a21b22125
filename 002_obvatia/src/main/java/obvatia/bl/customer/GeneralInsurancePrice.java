/*
 * Adds a finishing method, a product, a size definition and an integer price component to the
 * inherited price fields. One insurance price row is therefore keyed by all four values together
 * with the inherited validity dates. The class only stores values and does not check them against
 * each other.
 */
package obvatia.bl.customer;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * General insurance price of the customer data, as loaded and stored by its persistence delegate.
 */
public class GeneralInsurancePrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	private FinishingMethod finishingMethod;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * Int that defaults to 0 and has no range check. Its meaning is left to the code that reads
	 * it.
	 */
	private int priceComponent;

	public GeneralInsurancePrice() {
		super();
	}

	public GeneralInsurancePrice(long id) {
		super(id);
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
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

	public int getPriceComponent() {
		return priceComponent;
	}

	public void setPriceComponent(int priceComponent) {
		this.priceComponent = priceComponent;
	}
}
